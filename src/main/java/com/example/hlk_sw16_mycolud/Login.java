/*
 * Login screen where the user types a device MAC as the account plus its password to connect to
 * that device. The login button sends one GDevice to GlinkAgent.connectDevice, and the outcome
 * comes back by two routes. One is onQueryDeviceStateListener, which carries remote status codes.
 * The other is mReceiver, which handles the LAN broadcasts DEVICE_STATUS_LAN and
 * CONNECT_DEVICE_ERROR. On success, either route stores the device through DeviceInfoDao if it is
 * new, opens ControlDeviceActivity with the stored record and closes this screen. The receiver is
 * registered in onCreate and unregistered in onDestroy, so the two must stay paired.
 */
package com.example.hlk_sw16_mycolud;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16.dao.DeviceInfoDao;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.service.BaseServiceData;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class Login extends BaseActivity {
    /**
     * Status line that every result path writes to, alongside a Toast, so the last outcome stays
     * visible after the Toast fades.
     */
    TextView tvStatus = null;// 显示窗口信息
    TextView tv3 = null;
    byte[] receivebuf = new byte[512];
    String udpresult;// udp信息
    /**
     * _txtUser holds the device MAC. It is sent to the SDK as typed but stored and looked up
     * lower-cased.
     */
    EditText _txtPwd, _txtUser;// 账号密码
    InetAddress addr;// ip地址
    DatagramPacket datapacket;

    InetAddress address;
    private WifiAdmin mWifiAdmin;
    private ConnectivityManager connectMgr;

    int intWaitTime = 0;// 延时
    DatagramPacket pack = null;// 数据包
    MulticastSocket ms;// 组播套接字
    String ip = null;

    ArrayList<DeviceInfoCache> list = new ArrayList<DeviceInfoCache>();
    private PopupWindow m_popupWindowLong;
    private LinearLayout m_llParent;
    private LoadingDialog loading = null;

    /**
     * Callback from GlinkAgent.connectDevice; it shows status through tvStatus and Toast, so it
     * assumes it runs where UI calls are allowed.
     */
    QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {
        // Returns null; nothing in this file asks the listener for a binder.
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onQueryDeviceState(List<GDevice> gDevices, int code) throws RemoteException {
            /**
             * 注意：只判断 code == -2 网络异常，其他情况则获取 list 当中的GDevice设备状态
             * -2 网络异常，-1 密码错误，0 非法设备，1 远程在线，2 远程离线，
             * 3 未激活，4 未订阅，5 密码错误
             */
            if (code == -2) {
                Toast.makeText(Login.this, mContext.getString(R.string.wangluo_yichang), Toast.LENGTH_SHORT).show();
                tvStatus.setText(mContext.getString(R.string.wangluo_yichang));
            } else {
                for (GDevice gDevice : gDevices) {

                    Log.e("DeviceListActivity", "QueryDeviceStateListener：" + gDevice.getMacAdress() + "，status："
                            + gDevice.getDeviceStatus());
                    // Statuses outside -2..5 match no case and show nothing, leaving tvStatus at
                    // the "connecting" text.
                    switch (gDevice.getDeviceStatus()) {
                    case -2:
                        Toast.makeText(Login.this, mContext.getString(R.string.wangluo_yichang), Toast.LENGTH_SHORT)
                                .show();
                        tvStatus.setText(mContext.getString(R.string.wangluo_yichang));
                        break;
                    case -1:
                        Toast.makeText(Login.this, mContext.getString(R.string.mi_ma_cuo), Toast.LENGTH_SHORT).show();
                        tvStatus.setText(mContext.getString(R.string.mi_ma_cuo));
                        break;
                    case 0:
                        Toast.makeText(Login.this, mContext.getString(R.string.feifa_shebei), Toast.LENGTH_SHORT).show();
                        tvStatus.setText(mContext.getString(R.string.feifa_shebei));
                        break;
                    case 1:
                        tvStatus.setText(mContext.getString(R.string.yuancheng_zaixian));
                        Toast.makeText(Login.this, mContext.getString(R.string.yuancheng_zaixian), Toast.LENGTH_SHORT)
                                .show();

                        // The DAO is opened here and closed only after the fetch below, so insert,
                        // lookup and fetch share one open database.
                        DeviceInfoDao dao = new DeviceInfoDao(Login.this);
                        // Insert only when this lower-cased MAC is not stored yet, so repeated
                        // logins do not create duplicate records.
                        boolean flg = dao.isDeviceExist(gDevice.getMacAdress().toLowerCase());
                        if (!flg) {
                            DeviceInfoCache device = new DeviceInfoCache();
                            device.setGDevice(gDevice);
                            device.setName("HLK-SW16K");
                            // The uid is stored lower-cased so the fetch below finds it; typing
                            // "AB12CD" stores and fetches "ab12cd".
                            device.setUid(_txtUser.getText().toString().toLowerCase());
                            device.setPwd(_txtPwd.getText().toString());
                            dao.insertSingleData(device);
                            // UPDATE_DEVICE goes out only when a record was actually added.
                            sendBroadcast(new Intent(BaseVolume.UPDATE_DEVICE));
                        }
                        DeviceInfoCache nowDevice = dao.fetchDeviceByID(_txtUser.getText().toString().toLowerCase());
                        nowDevice.setState(DeviceInfoCache.WAN_ONLINE);
                        dao.closeDb();
                        // Finishing after the launch removes the login screen, so Back from the
                        // control screen does not return here.
                        startActivity(new Intent(Login.this, ControlDeviceActivity.class).putExtra("device", nowDevice));
                        finish();
                        break;
                    // Offline, not activated and not subscribed only report the state; the user
                    // stays on this screen and may retry.
                    case 2:
                        tvStatus.setText(mContext.getString(R.string.yuancheng_lixian));
                        Toast.makeText(Login.this, mContext.getString(R.string.yuancheng_lixian), Toast.LENGTH_SHORT)
                                .show();

                        break;
                    case 3:
                        tvStatus.setText(mContext.getString(R.string.wei_jihuo));
                        Toast.makeText(Login.this, mContext.getString(R.string.wei_jihuo), Toast.LENGTH_SHORT).show();

                        break;
                    case 4:
                        tvStatus.setText(mContext.getString(R.string.wei_dingyue));
                        Toast.makeText(Login.this, mContext.getString(R.string.wei_dingyue), Toast.LENGTH_SHORT).show();

                        break;
                    // Status 5 shows the same wrong-password message as -1.
                    case 5:
                        Toast.makeText(Login.this, mContext.getString(R.string.mi_ma_cuo), Toast.LENGTH_SHORT).show();
                        tvStatus.setText(mContext.getString(R.string.mi_ma_cuo));
                        break;

                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
        connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiAdmin = new WifiAdmin(this);

        tvStatus = (TextView) findViewById(R.id.textView2);
        _txtUser = (EditText) findViewById(R.id.login_edit_account);
        _txtPwd = (EditText) findViewById(R.id.login_edit_pwd);

        Button btn_login = (Button) findViewById(R.id.login_btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("btn_login", "你点击了登陆按钮");
                // Only fully empty fields are rejected; a field of spaces passes this check.
                if (_txtUser.getText().toString().equals("") || _txtPwd.getText().toString().equals("")) {
                    Toast.makeText(Login.this, getResources().getString(R.string.zhang_mi_bu_neng), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(Login.this, getResources().getString(R.string.kai_shi_lian), Toast.LENGTH_SHORT)
                            .show();
                    tvStatus.setText(mContext.getString(R.string.kai_shi_lian));
                    // 调用sdk连接
                    List<GDevice> list = new ArrayList<GDevice>();
                    GDevice gdevice = new GDevice();
                    // The MAC is passed exactly as typed, without the lower-casing used when the
                    // record is stored.
                    gdevice.setMacAdress(_txtUser.getText().toString());
                    gdevice.setDevicePswd(_txtPwd.getText().toString());
                    list.add(gdevice);

                    // Returns without a result; the outcome arrives later through the listener or
                    // the LAN broadcasts handled by mReceiver.
                    GlinkAgent.getInstance().connectDevice(list, onQueryDeviceStateListener);
                }
            }
        });

        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        m_llParent = (LinearLayout) findViewById(R.id.llParent);
        // Tapping the background dismisses the soft keyboard opened by the two text fields.
        m_llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        findViewById(R.id.tvTitleRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 注册广播接收者
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("DEVICE_STATUS_LAN");
        mFilter.addAction("RETURN_MESSAGE");
        mFilter.addAction("CONNECT_DEVICE_ERROR");
        // RECEIVER_NOT_EXPORTED exists from API 33 and stops other apps from delivering these
        // actions; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mFilter);
        }
    }

    /**
     * Builds the record for a device reached on the LAN, where no GDevice from the SDK exists;
     * status 1 and net type NET_IS_LAN are fixed values.
     */
    private GDevice createNewGDevice(){
        // Lower-cased like the stored uid, so the MAC in the record matches the key used by
        // isDeviceExist and fetchDeviceByID.
        GDevice gdevice = new GDevice();
        gdevice.setMacAdress(_txtUser.getText().toString().toLowerCase());
        gdevice.setDevicePswd(_txtPwd.getText().toString());
        // Status 1 marks the device as online, as the LAN path reaches here only after the device
        // reported a connection.
        gdevice.setDeviceStatus(1);
        gdevice.setNetType(BaseServiceData.NET_IS_LAN);
        return gdevice;
    }

    public void hidePop(View v) {
        // The null check covers the case where no popup was ever created.
        if (null != m_popupWindowLong && m_popupWindowLong.isShowing()) {
            m_popupWindowLong.dismiss();

        }
    }

    // 广播接收者结果
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Comparing on the literal keeps a null action from a string call; getAction is
			// matched against the registered filter's actions.
			if (action.equals("DEVICE_STATUS_LAN")) {
				// 设备返回本地mac地址
				String mac = intent.getStringExtra("DEVICE_MAC");
				// Compares with the account text ignoring case, as the MAC may be typed in another
				// case than the device reports; a broadcast lacking DEVICE_MAC throws here.
				if (mac.equalsIgnoreCase(_txtUser.getText().toString())) {
					// 本地网连接状态
					int connectStatus = intent.getIntExtra("DEVICE_STATUS_LAN", -1);
					// A missing DEVICE_STATUS_LAN extra defaults to -1 and so takes the failure
					// branch.
					if (connectStatus == 1) {
						//本地直连作为激活
						tvStatus.setText(mContext.getString(R.string.juyuwang_zaixian));
						Toast.makeText(Login.this, mContext.getString(R.string.juyuwang_zaixian),
								Toast.LENGTH_SHORT).show();
						DeviceInfoDao dao = new DeviceInfoDao(Login.this);
						boolean flg = dao.isDeviceExist(mac.toLowerCase());
						if (!flg) {
							DeviceInfoCache device = new DeviceInfoCache();
							device.setName("HLK-SW16K");
							// No SDK GDevice exists on this path, so the record's device is built
							// from the typed fields.
							device.setGDevice(createNewGDevice());
							device.setUid(_txtUser.getText().toString().toLowerCase());
							device.setPwd(_txtPwd.getText().toString());
							dao.insertSingleData(device);
							sendBroadcast(new Intent(BaseVolume.UPDATE_DEVICE));
						}
						// Fetched by the lower-cased account, the same key the insert above used
						// as uid.
						DeviceInfoCache nowDevice = dao.fetchDeviceByID(_txtUser.getText().toString().toLowerCase());
						// LAN_ONLINE here versus WAN_ONLINE in the remote path tells
						// ControlDeviceActivity which route reached the device.
						nowDevice.setState(DeviceInfoCache.LAN_ONLINE);
						dao.closeDb();
						startActivity(new Intent(Login.this, ControlDeviceActivity.class).putExtra("device", nowDevice));
						finish();
					} else {
						tvStatus.setText("设备在局域网内，但连接失败");
						Toast.makeText(Login.this, mContext.getString(R.string.juyuwang_lixian),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (action.equals("CONNECT_DEVICE_ERROR")) {
				intent.getStringExtra("DEVICE_USER");
				tvStatus.setText("设备在局域网内，但连接失败");
				Toast.makeText(Login.this, mContext.getString(R.string.juyuwang_lixian),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; each activity instance registers once and
		// unregisters once.
		unregisterReceiver(mReceiver);
	}
}
