/*
 * Waits for a newly configured device, passed in as the "DEVICE" extra, to come online and then
 * records it locally. A one-second ticker advances a circular progress bar, and reaching 100 ends
 * the wait with the failure dialog. A "SOCKET_ON_CONNECTED" broadcast starts a GlinkAgent
 * subscription; failures are retried through the handler, and success starts a state query that is
 * re-sent every two seconds until the device reports online (stored in the database, success
 * dialog) or a failure status. Every tick, retry and re-query passes through the single handler,
 * while isQueryState decides whether query callbacks may queue another query. Back and the delete
 * button ask for confirmation, then unbind the device and close.
 */
package com.example.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UnBindDeviceListener;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;
import com.example.hlk_sw16_view.AreaAddWindowHint;
import com.example.hlk_sw16_view.AreaAddWindowHintToast;
import com.example.hlk_sw16_view.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 等待设备连接的界面
 */
public class WaitConnectActivity extends BaseActivity {

    private CircleProgressBar circleProgressBar;
    private int[] colors = {R.color.text_blue_color, R.color.red};

    /**
     * 连接设备过来的数据
     */
    private DeviceInfoCache nowDevice;

    private boolean isConnect = false;
    /**
     * Counts subscribe retries and state queries together; only the subscribe callback compares it
     * with its limit of 5.
     */
    private int iConnectCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitconnect_device);
        // Every later subscribe, query and unbind call uses this device's uid, so the rest of the
        // activity relies on this extra being present.
        nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");
        initUI();
        registerReceivers();
        // Starts the ticker at once; it then reposts itself every second until its callbacks are
        // removed.
        handler.post(runnableTime);
    }

    private void registerReceivers() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("SOCKET_ON_CONNECTED");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 接收者接受广播信息
     **/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SOCKET_ON_CONNECTED")) {
                Log.e("WaitConnectActivity", "开始订阅设备！！！");
                // Subscription starts only once the socket reports connected; each such broadcast
                // starts a new subscribe attempt.
                GlinkAgent.getInstance().gotoSubDevice(nowDevice.getUid(), subDeviceListener);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isQueryState stops query callbacks that arrive after this point from queuing
        // further queries.
        isQueryState = false;
        handler.removeCallbacks(runnableTime);
        this.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * 每秒推进一次进度的定时任务
     */
    Runnable runnableTime = new Runnable() {
        @Override
        public void run() {
            // The tick code -999 advances the bar by one; reposting after sending keeps a
            // one-second period.
            handler.sendEmptyMessage(-999);
            handler.postDelayed(this, 1 * 1000);
        }
    };


    /**
     * Message codes for a subscribe retry and a state query, kept apart from the tick code -999.
     */
    private final int SUB_DEVICE = 999;
    private final int CONNECT_DEVICE = 888;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checked before the message type: once the bar reaches 100 the wait ends in the
            // failure dialog, and the subscribe retries and queries still queued are dropped with
            // the tick, so that dialog is shown once.
            if (circleProgressBar.getNowValue() == 100) {
                //超时了
                handler.removeCallbacksAndMessages(null);
                // Clearing the flag also keeps any query callback still in flight from scheduling
                // another query.
                isQueryState = false;
                onShowToast(false);
            } else {
                if (msg.what == -999) {
                    int iValue = circleProgressBar.getNowValue();
                    // Each tick adds 1, so a bar starting at 0 reaches 100 after 100 ticks, about
                    // 100 seconds, and the next message of any kind shows the failure dialog.
                    iValue++;
                    circleProgressBar.setProgress(iValue);
                } else if (msg.what == SUB_DEVICE) {
                    Log.e("WaitConnectActivity", "重新订阅设备！！！");
                    iConnectCount++;
                    GlinkAgent.getInstance().gotoSubDevice(nowDevice.getUid(), subDeviceListener);
                } else if (msg.what == CONNECT_DEVICE) {
                    Log.e("WaitConnectActivity", "开始连接设备！！！");

                    // Only values below 100 send a query; otherwise the ticker is stopped and the
                    // timeout confirmation is shown instead of the result dialog.
                    if (circleProgressBar.getNowValue() < 100) {
                        iConnectCount++;
                        List<GDevice> list = new ArrayList<GDevice>();
                        GDevice gDevice = new GDevice();
                        gDevice.setMacAdress(nowDevice.getUid());
                        // The query targets only this device, using its uid as the MAC address and
                        // a fixed password string.
                        gDevice.setDevicePswd("888888");
                        list.add(gDevice);
                        GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceStateListener);
                    } else {
                        Log.e("WaitConnectActivity", "倒计时都结束了，还没查到在线，则提示连接失败了！");
                        handler.removeCallbacks(runnableTime);
                        showHintDialog(mContext.getString(R.string.xi_tong), mContext.getString(R.string.lianjie_chaoshi));
                    }
                }
            }
        }
    };

    /**
     * Sets the bar's colours and stroke width and wires the title bar; the delete button asks for
     * confirmation rather than closing directly, and the title and bar listeners do nothing when
     * clicked.
     */
    private void initUI() {
        circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
        circleProgressBar.setFirstColor(getResources().getColor(
                R.color.text_blue_color));
        circleProgressBar.setColorArray(colors);
        circleProgressBar.setCircleWidth(4);
        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHintDialog(mContext.getString(R.string.xi_tong), mContext.getString(R.string.zhengzai_jieshu));
            }
        });
        findViewById(R.id.tvTitleName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        circleProgressBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Confirming stops the ticker, stops further queries, asks GlinkAgent to unbind the device and
     * closes. The dialog is shown only when BaseVolume.isForeground reports this activity in
     * front, so a call made while it is in the background shows nothing.
     */
    private void showHintDialog(String name, String content) {
        AreaAddWindowHint hintDialog = new AreaAddWindowHint(
                WaitConnectActivity.this, R.style.dialog_style, name,
                new AreaAddWindowHint.PeriodListener() {

                    @Override
                    public void refreshListener(String str) {
                        handler.removeCallbacks(runnableTime);
                        isQueryState = false;
                        GlinkAgent.getInstance().unBindDevice(nowDevice.getUid(), unBindDeviceListener);
                        finish();
                    }
                }, content);
        boolean isForeground = BaseVolume.isForeground(mContext, "com.example.hlk_sw16_mycolud.WaitConnectActivity");
        if (isForeground) {
            hintDialog.show();
        }
    }

    /**
     * The result dialog can't be cancelled, so the user must confirm it. On success, confirming
     * broadcasts BaseVolume.UPDATE_DEVICE and closes; on failure it unbinds the device, reopens
     * SmartLinkActivity to configure again and closes. As with showHintDialog, nothing is shown
     * unless the activity is in the foreground.
     */
    public void onShowToast(boolean isResult) {
        AreaAddWindowHintToast resultDialog = new AreaAddWindowHintToast(WaitConnectActivity.this, R.style.dialog_style,
                new AreaAddWindowHintToast.PeriodListener() {
                    @Override
                    public void refreshListener() {
                        if (isResult) {//成功的跳转
                            sendBroadcast(new Intent(BaseVolume.UPDATE_DEVICE));
                            finish();
                        } else {//连接失败后的操作
                            GlinkAgent.getInstance().unBindDevice(nowDevice.getUid(), unBindDeviceListener);
                            startActivity(new Intent(WaitConnectActivity.this, SmartLinkActivity.class));
                            finish();
                        }
                    }
                }, isResult);
        resultDialog.setCancelable(false);
        boolean isForeground = BaseVolume.isForeground(mContext, "com.example.hlk_sw16_mycolud.WaitConnectActivity");
        if (isForeground) {
            resultDialog.show();
        }
    }

    /**
     * Receives unbind results without acting on them.
     */
    private UnBindDeviceListener unBindDeviceListener = new UnBindDeviceListener() {
        @Override
        public void onUnBindDevice(String devWifiMac, int msgRet) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * True from a successful subscription until onDestroy, the timeout or a confirmed exit; each
     * query callback checks it before queuing another query.
     */
    private boolean isQueryState = false;
    SubDeviceListener subDeviceListener = new SubDeviceListener() {

        @Override
        public void onSubDevice(String devWifiMac, int status, int errorID) throws RemoteException {
            // A status of 1 counts as subscribed; the query is started through the handler rather
            // than called here, so it runs on the handler's thread.
            if (status == 1) {
                //订阅成功后开始查询设备状态
                isQueryState = true;
                handler.sendEmptyMessage(CONNECT_DEVICE);
            } else {
                // With the counter at 0, the first attempt and five retries one second apart run
                // before the failure dialog: retries are queued at counts 0 to 4, and the sixth
                // failure finds the count at 5.
                if (iConnectCount < 5) {//最多订阅5次
                    handler.sendEmptyMessageDelayed(SUB_DEVICE, 1000);
                } else {
                    //竟然五次订阅都失败了！！！是哪里出了问题吧！
                    Log.e("WaitConnectActivity", "竟然五次订阅都失败了！！！是哪里出了问题吧！");
                    handler.removeCallbacks(runnableTime);
                    onShowToast(false);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };


    QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {

        @Override
        public void onQueryDeviceState(final List<GDevice> gDevices, int errorID) throws RemoteException {
            // An errorID of -2 skips the device list and re-queries after two seconds, provided
            // isQueryState is still true.
            if (errorID == -2) {
                Log.e("WaitConnectActivity", "");
                if (isQueryState) {
                    handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                }
            } else {
                // Entries are handled only while their MAC matches this device's uid, ignoring
                // case; the first entry for another device ends the loop, so later entries are not
                // read.
                for (GDevice gDevice : gDevices) {
                    Log.e("WaitConnectActivity", "QueryDeviceStateListener：" + gDevice.getMacAdress() + "，status：" + gDevice.getDeviceStatus());
                    if (gDevice.getMacAdress().equalsIgnoreCase(nowDevice.getUid())) {
                        // Status -2, 2, 3 and 4 re-query after two seconds; -1 and 5 end in
                        // failure; 1 ends in success. Any other status schedules nothing, so the
                        // bar's timeout ends the wait.
                        if (gDevice.getDeviceStatus() == -2) {
                            if (isQueryState) {
                                handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                            }
                        } else if (gDevice.getDeviceStatus() == -1 || gDevice.getDeviceStatus() == 5) {
                            handler.removeCallbacks(runnableTime);
                            onShowToast(false);
                        } else if (gDevice.getDeviceStatus() == 1) {
                            //设备在线，保存到本地数据库
                            DeviceInfoDao deviceInfoDao = new DeviceInfoDao(WaitConnectActivity.this);
                            // Inserting only when the uid is absent avoids a duplicate row; the
                            // row is then read back so the stored record, given the live device
                            // state and its password, is what gets updated.
                            if (!deviceInfoDao.isDeviceExist(nowDevice.getUid())) {
                                deviceInfoDao.insertSingleData(nowDevice);
                            }
                            nowDevice = deviceInfoDao.fetchDeviceByID(nowDevice.getUid());
                            nowDevice.setGDevice(gDevice);
                            nowDevice.setPwd(gDevice.getDevicePswd());
                            deviceInfoDao.updateData(nowDevice);
                            deviceInfoDao.closeDb();
                            handler.removeCallbacks(runnableTime);
                            onShowToast(true);
                        } else if (gDevice.getDeviceStatus() == 2 || gDevice.getDeviceStatus() == 3) {
                            if (isQueryState) {
                                handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                            }
                        } else if (gDevice.getDeviceStatus() == 4) {
                            if (isQueryState) {
                                handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                            }
                        }
                    } else {
                        //遇到不是当前设备的数据则停止处理
                        break;
                    }
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Only the key-down of Back is intercepted: it shows the exit confirmation and returns true,
     * consuming the event; every other event goes to the base class.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            showHintDialog(mContext.getString(R.string.xi_tong), mContext.getString(R.string.zhengzai_jieshu));
        } else {
            // 不处理的事件要分发调用基类方法。
            dispatch = super.dispatchKeyEvent(event);
        }

        return dispatch;
    }
}
