/*
 * Keeps one process-wide map from device MAC to TCPClient. createSocket registers a client and
 * starts its thread, deleteTCPClient removes and closes one, and a client that fails or drops
 * takes itself out of the map.
 */
package com.example.hlk_sw16_mycolud.tcp;

import android.content.Context;
import android.os.Handler;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * 局域网TCP连接管理：每台设备（以mac为键，不区分大小写）一个TCPClient
 */
public class SocketThreadManager
{
	private static SocketThreadManager socketThreadManager = null;
	private Context mContext;

	/**
	 * 已建立（或正在建立）的局域网连接，键为设备mac，不区分大小写
	 */
	public Map<String, TCPClient> socketMap = Collections.synchronizedMap(new TreeMap<String, TCPClient>(String.CASE_INSENSITIVE_ORDER));

	private SocketThreadManager(Context context)
	{
		// Holding the application context keeps the singleton from holding on to an Activity.
		this.mContext = context.getApplicationContext();
	}

	public static synchronized SocketThreadManager sharedInstance(Context context)
	{
		if (socketThreadManager == null)
		{
			socketThreadManager = new SocketThreadManager(context);
		}
		return socketThreadManager;
	}

	public TCPClient getTCPClient(String mac)
	{
		return socketMap.get(mac);
	}

	/**
	 * 在自己的线程里连接设备，结果通过handler（LAN_CONNECT_SUCCESS）和DEVICE_STATUS_LAN广播告知
	 */
	public void createSocket(String mac, String ip, int port, Handler handler)
	{
		TCPClient client = new TCPClient(mContext, this, mac, ip, port, handler);
		// The client is in the map before it connects, so getTCPClient returns it at once, but
		// sends are dropped until the connection opens. A second call for the same MAC, in any
		// letter case, replaces the entry without closing the older client.
		socketMap.put(mac, client);
		new Thread(client, "TCPClient-" + mac).start();
	}

	/**
	 * 关闭并移除设备的局域网连接
	 */
	public void deleteTCPClient(String mac)
	{
		TCPClient client = socketMap.remove(mac);
		if (client != null)
		{
			// close marks the client closed first, so its thread ends without broadcasting status
			// 0.
			client.close();
		}
	}
}
