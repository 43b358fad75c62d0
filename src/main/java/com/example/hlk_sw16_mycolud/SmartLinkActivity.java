/*
 * Shows the SSID of the phone's current Wi-Fi network, takes a password for it, and passes both to
 * ConnectDeviceWifiActivity as the "ssid" and "pwd" extras before closing itself. An empty
 * password is not rejected: it opens a confirmation dialog whose confirm action makes the same
 * hand-off. A connectivity broadcast receiver, registered at the end of onCreate and unregistered
 * in onDestroy, rewrites the SSID label whenever the active network becomes Wi-Fi. Because the
 * button reads the SSID back from that label, the value sent is whatever onCreate or the receiver
 * wrote last.
 */
package com.example.hlk_sw16_mycolud;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.hlk_sw16_view.AreaAddWindowHint;

/**
 * 智能配对的界面
 */
public class SmartLinkActivity extends BaseActivity {
    private EditText m_edPwd;
    private Button m_btnConfig;
    private ImageView m_imgPwd;
    private TextView m_tvSSID, m_tvChangeWifi;
    private LinearLayout m_llParent;
    private boolean showPwd = false;//密码设置隐藏
    private LoadingDialog loadingDialog = null;
    //用来存储需要配置的wifi的ssid和密码
    private String SSID, PWD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airkiss);

        loadingDialog = new LoadingDialog(SmartLinkActivity.this, R.style.LoadingDialogStyle);
        loadingDialog.setCancelable(false);

        m_imgPwd =  findViewById(R.id.imgPwdState);
        m_tvSSID =  findViewById(R.id.tvSSID);
        m_edPwd =  findViewById(R.id.edPwd);
        m_btnConfig =  findViewById(R.id.tvConfig);
        m_llParent =  findViewById(R.id.llParent);

        //以下设置wifi的SSID
        WifiManager wifiManager = (WifiManager)
                getSystemService(Context.WIFI_SERVICE);
        //获取当前wifi的相关信息
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo",wifiInfo.toString());
        //获取当前连接的ssid
        String ssid = wifiInfo.getSSID();
        // getSSID can return the name wrapped in double quotes, so they are stripped when the
        // parsed SDK level is above 13; for example "\"HomeNet\"" becomes HomeNet. If the level
        // can't be parsed, getAndroidSDKVersion returns 0 and the quotes stay.
        if (getAndroidSDKVersion() > 13) {
            ssid = ssid.replaceAll("\"", "");
        }
        m_tvSSID.setText(ssid);

        // 添加
        m_btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SSID comes from the label rather than from WifiManager, so it reflects the
                // latest update made by myNetReceiver.
                SSID =  m_tvSSID.getText().toString();
                PWD =  m_edPwd.getText().toString();
                // Both fields are set before this check because showHintDialog's confirm callback
                // reads SSID and PWD from the fields later, not from the views.
                if (PWD.equals("")) {//密码为空，弹出提示
                    showHintDialog(mContext.getResources().getString(R.string.xi_tong), mContext.getResources().getString(R.string.weikong_shifoupeizhi));
                } else {
                    Log.e("AKeyConfigActivity", "开始配置！");
                    Intent intent=new Intent(SmartLinkActivity.this,ConnectDeviceWifiActivity.class);
                    intent.putExtra("ssid",SSID);
                    intent.putExtra("pwd",PWD);
                    startActivity(intent);
                    // Finishing removes this screen, so going back from the next screen does not
                    // return here.
                    finish();
                }
            }
        });

        //返回
        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //点击界面任意区域，键盘能够收回
        findViewById(R.id.llParent).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // Any tap on the parent layout hides the soft keyboard for that view's window;
                // flag 0 asks for no special hide behaviour.
                InputMethodManager imm =
                        (InputMethodManager)SmartLinkActivity.this.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }
        });

        //显示密码
        View.OnClickListener togglePassword = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label and the icon share this toggle: showPwd holds the current visibility,
                // and the icon is set to match it.
                if (!showPwd) {
                    m_edPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPwd = true;
                    m_imgPwd.setImageResource(R.drawable.img_pwd_show);
                } else {
                    m_edPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPwd = false;
                    m_imgPwd.setImageResource(R.drawable.img_pwd_hide);
                }
            }
        };
        findViewById(R.id.tvPwdShow).setOnClickListener(togglePassword);
        findViewById(R.id.imgPwdState).setOnClickListener(togglePassword);

        //点击跳转网络设置界面
        m_tvChangeWifi = (TextView) findViewById(R.id.tvChangeWifi);
        // Html.fromHtml with a u tag renders the localized label underlined, so it reads as a
        // link.
        m_tvChangeWifi.setText(Html.fromHtml("<u>" + mContext.getString(R.string.genghuan_wifi) + "</u>"));
        m_tvChangeWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings screen; if the user switches network there,
                // myNetReceiver updates the SSID label.
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(wifiSettingsIntent);
            }
        });

        //监听网络变化的广播接收器
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //监听网络连接变化
        // This registration and the unregister call in onDestroy must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(myNetReceiver, mFilter);
    }

    //密码为空时的确认提示
    private void showHintDialog(String name, String content) {
        AreaAddWindowHint pwdDialog = new AreaAddWindowHint(SmartLinkActivity.this, R.style.dialog_style,
                name,
                new AreaAddWindowHint.PeriodListener() {
                    @Override
                    public void refreshListener(String str) {
                        Log.e("AKeyConfigActivity", "开始配置！");
                        Intent intent=new Intent(SmartLinkActivity.this,ConnectDeviceWifiActivity.class);
                        intent.putExtra("ssid",SSID);
                        intent.putExtra("pwd",PWD);
                        startActivity(intent);
                        finish();
                    }
                }, content);
        pwdDialog.show();
    }

    /**
     * 为监听网络改变的广播接收器
     */
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no active network; in that case,
                // or when the network is not available, the label keeps its last SSID.
                if (netInfo != null && netInfo.isAvailable()) {

                    /////////////网络连接
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        /////WiFi网络
                        WifiManager wifiManager = (WifiManager) getSystemService(SmartLinkActivity.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        // Same quote stripping as in onCreate, so the label shows the same form of
                        // the name whichever path set it.
                        if (getAndroidSDKVersion() > 13) {
                            ssid = ssid.replaceAll("\"", "");
                        }
                        Log.e("网络监测", "当前网络为wifi，ssid=" + ssid);
                        m_tvSSID.setText(ssid);
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        ////有线网络
                        Log.e("网络监测", "当前网络2G");
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        ////数据流量
                        Log.e("网络监测", "当前网络3G");
                    }

                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销监听网络变化的广播接收器
        unregisterReceiver(myNetReceiver);
    }

    /**
     * Parses the Build.VERSION.SDK string, so "28" gives 28; a string that is not a number leaves
     * the result at 0, which makes both quote-stripping checks fail.
     */
    private int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }
}
