/*
 * Tries to reach each saved device on the local network and subscribes through the cloud to those
 * it does not reach. addDeviceBufferFromList replaces the cached list and listener and, when
 * NetUtil.getNetworkState returns 1, starts a scan: TimeCount sends UDP queries through
 * FindDeviceIP every 500 ms for 3 s, and 4 s after the start mHandler gets code 3. Meanwhile
 * mHandler opens a TCP socket for each cached MAC reported in a UDP_IS_HAVE_IP message, and drops
 * a MAC from the cache on LAN_CONNECT_SUCCESS. At code 3 each device still without a socket is
 * subscribed via GlinkAgent, and subDeviceListener passes the outcome to the saved
 * QueryDeviceStateListener.
 */
package com.example.hlk_sw16_mycolud.tcp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.example.hlk_sw16_mycolud.NetUtil;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.service.BaseServiceData;
import com.example.hlk_sw16_mycolud.service.GlinkAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * UDP查找设备
 */
public class ScanDeviceUDP
{
	private Context mContext;
	private FindDeviceIP findIP = new FindDeviceIP();
	private static ScanDeviceUDP scanDeviceUDP = null;
	private TimeCount findCount;
	public ScanDeviceUDP(Context con)
	{
		this.mContext = con;
	}

	/**
	 * Keeps the context of the first caller; later arguments are ignored.
	 */
	public static ScanDeviceUDP sharedInstance(Context con)
	{
		if (scanDeviceUDP == null)
		{
			scanDeviceUDP = new ScanDeviceUDP(con);
		}
		return scanDeviceUDP;
	}

	private boolean isScan = false;

	/**
	 * 缓存扫描设备
	 */
	private List<GDevice> list = new ArrayList<GDevice>();

	private final int isConnect = 3;
	private QueryDeviceStateListener onQueryDeviceState = null;

	/**
	 * The listener is replaced even when no scan starts, and later subscription results go to it.
	 */
	public void addDeviceBufferFromList(List<GDevice> li, QueryDeviceStateListener listener)
	{
		list.clear();
		list.addAll(li);
		onQueryDeviceState = listener;
		if (NetUtil.getNetworkState(mContext) == 1)
		{
			startUdpFind();
		}
	}

	public boolean haveDevice(String user)
	{
		boolean isHave = false;
		for (GDevice gDevice : list)
		{
			if (gDevice.getMacAdress().equalsIgnoreCase(user))
			{
				isHave = true;
			}
		}
		return isHave;
	}

	/**
	 * With duplicates the last matching entry wins, since the loop does not stop; null if none
	 * match.
	 */
	public GDevice getGDeviceByMac(String mac)
	{
		GDevice device = null;
		for (GDevice gDevice : list)
		{
			if (gDevice.getMacAdress().equalsIgnoreCase(mac))
			{
				device = gDevice;
			}
		}
		return device;
	}

	public GDevice deleteGDeviceByMac(String mac)
	{
		GDevice device = null;
		for (GDevice gDevice : list)
		{
			if (gDevice.getMacAdress().equalsIgnoreCase(mac))
			{
				list.remove(gDevice);
				// Stopping right after remove avoids the ConcurrentModificationException the
				// for-each iterator would throw on its next step.
				break;
			}
		}
		return device;
	}

	public void startUdpFind()
	{
		// A non-null findCount means a scan is running; it is cleared only by the code 3 step, so
		// calls before then start nothing.
		if (findCount == null)
		{
			findCount = new TimeCount(3000, 500, mHandler);
			findCount.start();
			// Four seconds outlasts the three-second timer, leaving a second for late replies
			// before the cloud fallback.
			mHandler.sendEmptyMessageDelayed(isConnect, 1000 * 4);
		}
	}

	public final static int LAN_CONNECT_SUCCESS = 666;

	/**
	 * Created without a Looper, so it binds to the thread that constructs this object, which needs
	 * one.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case isConnect:
				findCount.cancel();
				// Clearing findCount lets the next startUdpFind begin a new scan.
				findCount=null;
				// 局域网内未找到的设备改为通过外网订阅
				List<GDevice> gDeviceList = new ArrayList<GDevice>();
				for (GDevice gDevice : list)
				{
					String macAdress = gDevice.getMacAdress();
					if (SocketThreadManager.sharedInstance(mContext).getTCPClient(macAdress) == null)
					{
						Log.e("ScanDeviceUDP", "\ufffd?\u57df\u7f51\u6ca1\u641c\u5230\uff0c\ufffd?\u59cb\u5916\u7f51\u8fde\u63a5\uff1a" + macAdress);
						GDevice gDevice1 = new GDevice();
						gDevice1.setMacAdress(gDevice.getMacAdress());
						gDevice1.setDevicePswd(gDevice.getDevicePswd());
						gDeviceList.add(gDevice1);
						GlinkAgent.getInstance().gotoSubDevice(gDevice.getMacAdress(), subDeviceListener);
					}
				}
				break;
			case BaseServiceData.UDP_IS_HAVE_IP:
				Bundle bundle = msg.getData();
				String ip = bundle.getString("ip");
				String user = bundle.getString("user");

				if (haveDevice(user))
				{
					if (SocketThreadManager.sharedInstance(mContext).getTCPClient(user) == null)
					{
						SocketThreadManager.sharedInstance(mContext).createSocket(user, ip, 8080, mHandler);
						
						// Also subscribes through the cloud, with no listener, so that result is
						// not reported.
						GlinkAgent.getInstance().gotoSubDevice(user, null);
					}
					else
					{
						// Already connected: drop it from the cache so the code 3 step skips it,
						// and announce the MAC as DEVICE_USER.
						deleteGDeviceByMac(user);
						mContext.sendBroadcast(new Intent(BaseServiceData.LAN_CONNECT_DEVICE_OK).putExtra("DEVICE_USER", user));
					}
				}
				break;
			case LAN_CONNECT_SUCCESS:
				String strMac = (String) msg.obj;
				deleteGDeviceByMac(strMac);
				break;
			}
		}

	};

	public class TimeCount extends CountDownTimer
	{
		Handler handler = null;

		public TimeCount(long millisInFuture, long countDownInterval, Handler handler)
		{
			super(millisInFuture, countDownInterval);
			this.handler = handler;
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			Log.e("设备", "UDP\u67e5\u627e\ufffd?");
			findIP.sendUdpCommand(mContext, mHandler);
		}

		@Override
		public void onFinish()
		{
			cancel();
			Log.e("设备", "\u505c\u6b62\u67e5\u627e\ufffd?");
		}
	}

	SubDeviceListener subDeviceListener = new SubDeviceListener()
	{

		@Override
		public IBinder asBinder()
		{
			return null;
		}

		@Override
		public void onSubDevice(String deviceMac, int status, int error) throws RemoteException
		{
			// Status 1: query the state of the upper-cased MAC with the fixed device password,
			// reporting to the saved listener.
			if (status == 1)
			{
				Log.e("ScanDeviceUDP", deviceMac + "设备订阅成功，开始查询当前状态！");
				String s = deviceMac.toUpperCase();
				List<GDevice> list = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(s);
				gDevice.setDevicePswd("888888");
				list.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceState);

			}
			else
			{
				// On failure, error -1 reports the device with status 0 and code -2, error 119
				// reports status 0 and code 1, and any other error reports nothing.
				if (error == -1)
				{
					List<GDevice> list = new ArrayList<GDevice>();
					GDevice gDevice = new GDevice();
					gDevice.setMacAdress(deviceMac);
					gDevice.setDevicePswd("888888");
					gDevice.setDeviceStatus(0);
					list.add(gDevice);
					onQueryDeviceState.onQueryDeviceState(list, -2);
				}
				else if (error == 119)
				{
					List<GDevice> list = new ArrayList<GDevice>();
					GDevice gDevice = new GDevice();
					gDevice.setMacAdress(deviceMac);
					gDevice.setDevicePswd("888888");
					gDevice.setDeviceStatus(0);
					list.add(gDevice);
					onQueryDeviceState.onQueryDeviceState(list, 1);
				}
			}

		}
	};
}
