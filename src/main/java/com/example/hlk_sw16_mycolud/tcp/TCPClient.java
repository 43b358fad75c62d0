/*
 * Runs one device connection on its own thread. run connects with a 3 s limit, then loops on 500
 * ms reads so it can notice close() and a missed answer. sendHexText starts the answer timer if
 * none is running, and any received data clears it. Every way out of the loop goes through lost(),
 * which broadcasts status 0 once, unless close() came first.
 */
package com.example.hlk_sw16_mycolud.tcp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.example.hlk_sw16_mycolud.BaseVolume;
import com.example.hlk_sw16_mycolud.service.BaseServiceData;
import com.example.hlk_sw16_mycolud.service.GlinkBroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 与一台设备的局域网TCP连接（设备端口8080）：连接成功后广播DEVICE_STATUS_LAN为1，
 * 收到的数据以BUNDLE_KEY_RECEIVER_DATA_LAN广播（十六进制）；连接失败、断开，
 * 或发出的命令超过ANSWER_TIMEOUT无应答时，广播DEVICE_STATUS_LAN为0
 */
public class TCPClient implements Runnable
{
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int ANSWER_TIMEOUT = 3000;

	private final Context mContext;
	private final SocketThreadManager manager;
	private final String mac;
	private final String ip;
	private final int port;
	private final Handler handler;
	private Socket socket;
	private OutputStream out;
	/**
	 * closed is volatile because close() and lost() set it from other threads while the read loop
	 * polls it.
	 */
	private volatile boolean closed = false;
	/** 最早一条未应答命令的发送时间，0为没有等待中的命令 */
	private volatile long waitingSince = 0;

	TCPClient(Context context, SocketThreadManager manager, String mac, String ip, int port, Handler handler)
	{
		this.mContext = context;
		this.manager = manager;
		this.mac = mac;
		this.ip = ip;
		this.port = port;
		this.handler = handler;
	}

	@Override
	public void run()
	{
		InputStream in;
		try
		{
			Socket s = new Socket();
			// The socket is published before connect, so close() from another thread can abort a
			// connect still in progress.
			synchronized (this)
			{
				socket = s;
			}
			s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			s.setSoTimeout(500);
			in = s.getInputStream();
			synchronized (this)
			{
				out = s.getOutputStream();
			}
		}
		catch (IOException e)
		{
			Log.e("TCPClient", "连接失败：" + mac + "，" + e);
			lost();
			return;
		}
		handler.sendMessage(handler.obtainMessage(ScanDeviceUDP.LAN_CONNECT_SUCCESS, mac));
		sendStatus(1);

		byte[] buffer = new byte[1024];
		while (!closed)
		{
			try
			{
				int n = in.read(buffer);
				if (n < 0)
				{
					break;
				}
				// Any bytes count as the answer, even part of one, and clear the timer.
				waitingSince = 0;
				Intent intent = new Intent(GlinkBroadcastReceiver.BUNDLE_KEY_RECEIVER_DATA_LAN);
				intent.putExtra(BaseServiceData.DATA_CONTENT_RECEIVER, BaseVolume.bytesToHexString(BaseVolume.subBytes(buffer, 0, n)));
				intent.putExtra(BaseServiceData.DATA_MACADRESS_RECEIVER, mac);
				mContext.sendBroadcast(intent);
			}
			catch (SocketTimeoutException e)
			{
				long since = waitingSince;
				// Loss is detected at the first 500 ms wake more than 3000 ms after the oldest
				// unanswered send, so between about 3 and 3.5 s after it.
				if (since != 0 && System.currentTimeMillis() - since > ANSWER_TIMEOUT)
				{
					Log.e("TCPClient", "设备无应答：" + mac);
					break;
				}
			}
			catch (IOException e)
			{
				// This includes the socket being closed by close() or by a failed send.
				break;
			}
		}
		lost();
	}

	/**
	 * 发送数据到设备
	 */
	public synchronized void sendHexText(byte[] data)
	{
		if (out == null || closed)
		{
			return;
		}
		try
		{
			// Only the oldest unanswered send starts the clock, so later sends before a reply do
			// not push the deadline back.
			if (waitingSince == 0)
			{
				waitingSince = System.currentTimeMillis();
			}
			out.write(data);
			out.flush();
		}
		catch (IOException e)
		{
			Log.e("TCPClient", "发送失败：" + mac + "，" + e);
			// The socket is closed but closed stays false, so the read loop fails next and lost()
			// broadcasts status 0.
			closeSocket();
		}
	}

	/**
	 * 主动关闭，不再广播状态
	 */
	synchronized void close()
	{
		// Setting closed first makes lost() return early, so no status is broadcast.
		closed = true;
		closeSocket();
	}

	/**
	 * 连接失败或断开：移出连接表，广播DEVICE_STATUS_LAN为0
	 */
	private void lost()
	{
		synchronized (this)
		{
			// The check and the set happen under one lock, so status 0 is broadcast at most once.
			if (closed)
			{
				return;
			}
			closed = true;
			closeSocket();
		}
		// Collections.synchronizedMap locks on itself, so this check-then-remove is atomic. The
		// identity test keeps a newer client for the same MAC in the map.
		synchronized (manager.socketMap)
		{
			if (manager.socketMap.get(mac) == this)
			{
				manager.socketMap.remove(mac);
			}
		}
		sendStatus(0);
	}

	private synchronized void closeSocket()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void sendStatus(int status)
	{
		Intent intent = new Intent(BaseServiceData.DEVICE_STATUS_LAN);
		intent.putExtra(BaseServiceData.DEVICE_MAC, mac);
		// The action and the extra key share the same constant; 1 means connected and 0 means
		// lost.
		intent.putExtra(BaseServiceData.DEVICE_STATUS_LAN, status);
		mContext.sendBroadcast(intent);
	}
}
