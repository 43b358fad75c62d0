/*
 * Declares the calls the device service offers to bound clients, from login and subscription to
 * sending messages and managing the local TCP link. Stub registers itself under DESCRIPTOR so that
 * asInterface can hand back the same object.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * GlinkTcpService的绑定接口；服务与应用同进程，Stub直接返回本地实现
 */
public interface IGlinkTcpFacade extends IInterface {
	boolean isServiceConnected() throws RemoteException;

	void subDevice(String deviceMac, SubDeviceListener listener) throws RemoteException;

	void getBindDeviceList(GetBindDeviceListListener listener) throws RemoteException;

	void unBindDevice(String deviceMac, UnBindDeviceListener listener) throws RemoteException;

	void sendMsg(GDevice gDevice, MessageEntity msg, SendPipeListener listener) throws RemoteException;

	void connectDevice(List<GDevice> deviceList, QueryDeviceStateListener listener) throws RemoteException;

	void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener listener) throws RemoteException;

	void onUpdateDevice(String mac, String oldpwd, String newpwd, UpdatePwdDeviceListener listener) throws RemoteException;

	void deviceRelationBind(String macA, String macB, boolean isBind, DeviceRelationBindListener listener)
			throws RemoteException;

	void stopTcpConnect() throws RemoteException;

	void startTcpConnect() throws RemoteException;

	void registerUser(String strUser, String strPwd, RegisterListener listener) throws RemoteException;

	void loginUser(String strUser, String strPwd, LoginListener listener) throws RemoteException;

	abstract class Stub extends Binder implements IGlinkTcpFacade {
		/**
		 * This string must match between attachInterface and queryLocalInterface, or asInterface
		 * finds nothing.
		 */
		private static final String DESCRIPTOR = "com.example.hlk_sw16_mycolud.interFace.IGlinkTcpFacade";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * queryLocalInterface returns the attached object only for a binder in this process, so a
		 * binder from another process yields null here.
		 */
		public static IGlinkTcpFacade asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IGlinkTcpFacade) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
