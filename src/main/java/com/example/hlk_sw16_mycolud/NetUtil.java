/*
 * Maps the active network to 0, 1 or 2 so the caller can choose between local search and the
 * cloud.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	/**
	 * 当前网络：1 WiFi(先局域网查找)，2 移动网络(云端)，0 无网络
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		// Any other connected type, such as ethernet, falls through to 0, the same answer as no
		// connection.
		return 0;
	}
}
