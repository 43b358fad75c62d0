/*
 * Gives the app one static entry point for the device and cloud operations run by GlinkTcpService.
 * init must come first: it keeps the context, starts the service and binds to it. When the binding
 * completes, serviceConnection stores the binder in tcpFacade and broadcasts
 * BUNDLE_KEY_INIT_SERVER, which a receiver registered by addXlinkListener turns into onInitServer.
 * The remaining operation methods forward their arguments and listener to tcpFacade, so they need
 * that connection and report results only through the listener, each catching and printing
 * RemoteException. stopTcpConnect asks the service to stop, then stop unregisters the receiver and
 * unbinds.
 */
package com.example.hlk_sw16_mycolud.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.example.hlk_sw16_mycolud.interFace.DeviceRelationBindListener;
import com.example.hlk_sw16_mycolud.interFace.GDevice;
import com.example.hlk_sw16_mycolud.interFace.GetBindDeviceListListener;
import com.example.hlk_sw16_mycolud.interFace.GlinkNetListener;
import com.example.hlk_sw16_mycolud.interFace.IGlinkTcpFacade;
import com.example.hlk_sw16_mycolud.interFace.LoginListener;
import com.example.hlk_sw16_mycolud.interFace.MessageEntity;
import com.example.hlk_sw16_mycolud.interFace.QueryDeviceStateListener;
import com.example.hlk_sw16_mycolud.interFace.RegisterListener;
import com.example.hlk_sw16_mycolud.interFace.SendPipeListener;
import com.example.hlk_sw16_mycolud.interFace.SubDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UnBindDeviceListener;
import com.example.hlk_sw16_mycolud.interFace.UpdatePwdDeviceListener;

import java.util.List;

/**
 * Process-wide facade over the bound GlinkTcpService; all state is static, and every call goes
 * through the binder interface held in tcpFacade.
 */
public class GlinkAgent
{
	/**
	 * Only the receiver from the latest addXlinkListener call; stop unregisters it and sets it to
	 * null so a second stop skips it.
	 */
	private GlinkBroadcastReceiver mGlinkBroadcastReceiver;
	private static Context context;
	private static IGlinkTcpFacade tcpFacade;
	/**
	 * Result of bindService; stop unbinds only while it is true, then clears it.
	 */
	private static Boolean mBinded;
	private static GlinkAgent glinkAgent;

	/**
	 * Null until init has run; ScanDeviceUDP calls through this without a check.
	 */
	public static GlinkAgent getInstance()
	{
		return glinkAgent;
	}

	/**
	 * Each call keeps the existing instance but replaces context and starts and binds the service
	 * again.
	 */
	public static void init(Context mContext)
	{
		if (glinkAgent == null)
		{
			glinkAgent = new GlinkAgent();
		}

		context = mContext;
		Intent it = new Intent(mContext, GlinkTcpService.class);
		// Starting as well as binding keeps the service running after stop unbinds, until it is
		// stopped or stops itself.
		mContext.startService(it);
		// If bindService returns false, onServiceConnected never runs and tcpFacade stays unset.
		mBinded = mContext.bindService(new Intent(mContext, GlinkTcpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 通道接口返回
	 * 
	 * @param mGlinkNetListener
	 */
	public void addXlinkListener(GlinkNetListener mGlinkNetListener)
	{
		mGlinkBroadcastReceiver = new GlinkBroadcastReceiver(mGlinkNetListener);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(GlinkBroadcastReceiver.BUNDLE_KEY_ONCLOSED_DATA);
		mFilter.addAction(GlinkBroadcastReceiver.BUNDLE_KEY_ONOPEN_DATA);
		mFilter.addAction(GlinkBroadcastReceiver.BUNDLE_KEY_RECEIVER_DATA_WAN);
		mFilter.addAction(GlinkBroadcastReceiver.BUNDLE_KEY_RECEIVER_DATA_LAN);
		mFilter.addAction(GlinkBroadcastReceiver.BUNDLE_KEY_INIT_SERVER);
		// Needs init to have set context first. The login action is not in this filter, so onLogin
		// is never delivered through this receiver. From API 33 NOT_EXPORTED limits it to
		// broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= 33)
		{
			context.registerReceiver(mGlinkBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(mGlinkBroadcastReceiver, mFilter);
		}
	}

	/**
	 * Returns false both when the service reports no connection and when the binder call fails.
	 */
	public boolean isServiceConnected()
	{
		boolean isOpen = false;
		try
		{
			isOpen = tcpFacade.isServiceConnected();
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * 订阅GLINK设备
	 * 
	 * @param mac
	 * @param listener
	 */
	public void gotoSubDevice(String mac,final SubDeviceListener listener)
	{
		try
		{
			tcpFacade.subDevice(mac, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	public void getBindDeviceList(final GetBindDeviceListListener listener)
	{
		try
		{
			tcpFacade.getBindDeviceList(listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	public void unBindDevice(String mac, final UnBindDeviceListener listener)
	{
		try
		{
			tcpFacade.unBindDevice(mac, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 透传请求(发送)
	 * @param gdevice
	 * @param mMessage
	 * @param listener
	 */
	public void sendPipeData(GDevice gdevice, MessageEntity mMessage,final SendPipeListener listener)
	{
		try
		{
			tcpFacade.sendMsg(gdevice,mMessage, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 *添加Socket设备，连接Socket
	 */
	public void connectDevice(List<GDevice> list,final QueryDeviceStateListener listener)
	{
		try
		{
			tcpFacade.connectDevice(list, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 查询设备状态(用户名，密码)
	 */
	public void queryDeviceState(List<GDevice> list, QueryDeviceStateListener listener)
	{
		try
		{
			tcpFacade.queryDeviceState(list, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	public void UpdatePwdDevice(String macAdress, String oldPwd, String newPwd, UpdatePwdDeviceListener listener)
	{
		try
		{
			tcpFacade.onUpdateDevice(macAdress, oldPwd, newPwd,listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 *设备绑定（绑定设备之间的连接关系）
	 * @param mac1	关联mac
	 * @param mac2	被关联mac
	 * @param isMainDevice	mac是否为主设备地址
	 * @param listener
	 */
	public void deviceRelationBind(String mac1, String mac2, boolean isMainDevice,DeviceRelationBindListener listener)
	{
		try
		{
			tcpFacade.deviceRelationBind(mac1, mac2, isMainDevice, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * 程序关闭Xlink
	 */
	public void stopTcpConnect()
	{
		try
		{
			tcpFacade.stopTcpConnect();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		// Runs after the remote call even if it threw RemoteException, so the receiver and the
		// binding are released.
		stop();
	}

	/**
	 * 启动类型：网络变化、登录认证失败等
	 */
	public void startTcpConnect()
	{
		try
		{
			tcpFacade.startTcpConnect();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 注册
	 * @param userName
	 * @param pwd
	 * @param listener
	 */
	public  void registerUser(String userName,String pwd,final RegisterListener listener)
	{
		try 
		{
			tcpFacade.registerUser(userName, pwd, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 登录
	 * @param userName
	 * @param pwd
	 * @param listener
	 */
	public   void loginUser(String userName,String pwd,final LoginListener listener)
	{
		try 
		{
			tcpFacade.loginUser(userName, pwd, listener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	// 停止服务；监听器已注销时不再注销
	public void stop()
	{
		if (mGlinkBroadcastReceiver != null)
		{
			context.unregisterReceiver(mGlinkBroadcastReceiver);
			mGlinkBroadcastReceiver = null;
		}
		if (mBinded)
		{
			context.unbindService(serviceConnection);
			mBinded = false;
			Log.e("GlinkAgent", "解除绑定");
		}
	}
	/**
	 * Static so that the very instance given to bindService is the one later passed to
	 * unbindService, which Android requires.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// asInterface gives the local object or a proxy over the binder; from here on the
			// forwarding methods have a target.
			tcpFacade = IGlinkTcpFacade.Stub.asInterface(service);
			// Reaches GlinkBroadcastReceiver only if addXlinkListener registered it before the
			// binding completed; otherwise onInitServer is missed.
			context.sendBroadcast(new Intent(GlinkBroadcastReceiver.BUNDLE_KEY_INIT_SERVER));

		}
		// tcpFacade keeps the old proxy; calls on a dead binder then throw DeadObjectException, a
		// RemoteException, which the methods print and drop.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}

	};
}
