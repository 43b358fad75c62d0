/*
 * Application singleton that acts as the GlinkNetListener, turning SDK socket and message
 * callbacks into app-wide broadcasts that activities can subscribe to. It also refreshes the
 * active NetworkInfo whenever a connectivity broadcast arrives. mInstance is set in onCreate, so
 * getInstance returns null before the application has been created.
 */
package com.example.hlk_sw16_mycolud;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.example.hlk_sw16_mycolud.interFace.GlinkNetListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends Application implements GlinkNetListener {

	private static final String TAG = "MyNewApp";

	/**
	 * Set once in onCreate and kept for the process; the null check keeps a second onCreate from
	 * replacing it.
	 */
	private static MyApplication mInstance = null;

	private SharedPreferences sharedPreferences;
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private String IP = "";
	private int Port = -1;

	public static boolean IS_CONNECTION = false; // 是否建立了socket连接
	public static boolean IS_CONTROL = true;

	@Override
	public void onCreate() {
		if (mInstance == null) {
			mInstance = this;
		}
		super.onCreate();

		// 注册广播接收者
		registerReceivers();
	}

	public static MyApplication getInstance() {
		return mInstance;
	}

	// 注册监听器
	private void registerReceivers() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the application itself, so this receiver lives as long as the process.
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			/** 获取手机的连接服务管理器，这里是连接管理器类 */
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Refreshed on every connectivity change; getActiveNetworkInfo returns null when
				// no network is active.
				info = connectivityManager.getActiveNetworkInfo();
			}
		}
	};

	/*
	 * SDK返回数据，只返回APP层不处理
	 */
	@Override
	public void onOpen() {
		sendBroadcast(new Intent("SOCKET_ON_CONNECTED"));
	}

	@Override
	public void onLogin(int code, String msg) {
	}

	@Override
	public void onClose(int code, String msg) {
		String bjTime = getTime();
		// The close reason is appended after a timestamp from getTime, giving a line like
		// "13:05:09 07 ：连接失败reason".
		String msgStr = bjTime + " ：连接失败" + msg + "\r\n";
		Intent intent = new Intent("SOCKET_ON_COLSED");
		intent.putExtra("msgStr", msgStr);
		sendBroadcast(intent);
	}

	@Override
	public void onTextMessageByWan(String msg, String mac) {
		Log.e("BaseApplication", "云端,接收数据<<<<<<：" + msg.replace(" ", "") + "，DeviceMac：" + mac);
		Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_WAN");
		// WAN payloads have every space removed, so "AA BB" is delivered as "AABB"; the LAN
		// handler below passes the text as received.
		intent.putExtra("result_data", msg.replace(" ", ""));
		intent.putExtra("result_mac", mac);
		sendBroadcast(intent);
	}

	@Override
	public void onTextMessageByLan(String msg, String mac) {
		Log.e("BaseApplication", "局域网,接收数据<<<<<<：" + msg.replace(" ", "") + "，DeviceMac：" + mac);
		Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_LAN");
		intent.putExtra("result_data", msg);
		intent.putExtra("result_mac", mac);
		sendBroadcast(intent);
	}

	@Override
	public void onHexMessageByWan(byte[] msg, String mac) {
	}

	@Override
	public void onHexMessageByLan(byte[] msg, String mac) {
	}

	/*
	 * 获取当前时间
	 */
	private String getTime() {
		// k is the hour from 1 to 24, so midnight shows as 24. S is milliseconds padded to two
		// digits, so 7 ms prints "07" and 123 ms prints "123".
		String pattern = "kk:mm:ss SS";
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		Date date = new Date();
		return df.format(date);
	}

    /*
     * 获取初始化事件
     */
    @Override
    public void onInitServer() {
        sendBroadcast(new Intent("INIT_SERVER_RESULT"));
    }
}
