/*
 * Fetches the system WifiManager through the application context and holds it. The class has only
 * this field and its constructor.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 持有手机的WifiManager
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
