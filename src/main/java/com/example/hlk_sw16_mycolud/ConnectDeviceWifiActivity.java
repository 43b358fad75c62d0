package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16_mycolud.helper.AKeyConfiguration08K;
import com.example.hlk_sw16_mycolud.helper.FindDeviceMacIp08K;

/**
 * 给设备配置wifi：手机已连上设备自身的热点，先搜出设备MAC，再把路由器的SSID和密码以AT命令发给设备
 */
public class ConnectDeviceWifiActivity extends BaseActivity {
	private String strSSID, strPwd;
	/**
	 * 搜到的设备MAC，未搜到时为null
	 */
	private String strMac = null;
	private TextView m_tvState;
	private FindDeviceMacIp08K findDevice = new FindDeviceMacIp08K();
	private AKeyConfiguration08K configuration = null;
	/**
	 * 设备已回复Apply命令
	 */
	private boolean blApplyReply = false;

	/**
	 * 每2秒搜索一次设备，直到搜到MAC
	 */
	Runnable findRunnable = new Runnable() {
		@Override
		public void run() {
			findDevice.startFindCommand(ConnectDeviceWifiActivity.this, handler);
			handler.postDelayed(this, 2000);
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 界面关闭后，搜索与配置线程迟到的回复不再处理
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case -123654:
				// 搜到设备：记下MAC，开始发送wifi配置
				if (strMac == null) {
					strMac = ((Bundle) msg.obj).getString("DEVIEC_MAC");
					Log.e("ConnectDeviceWifi", "找到设备：" + strMac);
					removeCallbacks(findRunnable);
					m_tvState.setText(getResources().getString(R.string.pei_zhi_zhong));
					configuration = new AKeyConfiguration08K(strSSID, strPwd,
							(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE),
							ConnectDeviceWifiActivity.this);
					configuration.setHandler(handler);
					configuration.startConfiguration();
				}
				break;
			case 0xde:
				// 设备对AT命令的回复
				if (((String) msg.obj).indexOf("at+RApply=1") >= 0) {
					blApplyReply = true;
				}
				break;
			case 666:
				// 666与0x29a是同一个值：设备确认Apply(紧跟在含"at+RApply=1"的回复之后)，
				// 或五次发送都没有得到确认
				if (blApplyReply) {
					// 停止发送，等待设备连上云端
					configuration.stopSend();
					startActivity(new Intent(ConnectDeviceWifiActivity.this, WaitConnectActivity.class)
							.putExtra("DEVICE", new DeviceInfoCache("", strMac, "HLK-SW16K", "888888")));
					finish();
				} else {
					m_tvState.setText(getResources().getString(R.string.peizhi_shibai));
					Toast.makeText(ConnectDeviceWifiActivity.this, getResources().getString(R.string.peizhi_shibai), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connectdevice_wifi);
		strSSID = getIntent().getStringExtra("ssid");
		strPwd = getIntent().getStringExtra("pwd");

		((TextView) findViewById(R.id.ssid)).setText(strSSID);
		m_tvState = (TextView) findViewById(R.id.tvConnecting);
		m_tvState.setText(getResources().getString(R.string.jian_suo_zhong));
		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		handler.post(findRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(findRunnable);
		if (configuration != null) {
			configuration.stopSend();
		}
	}
}
