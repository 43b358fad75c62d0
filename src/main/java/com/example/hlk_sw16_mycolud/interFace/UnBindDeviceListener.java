/*
 * Callback for unsubscribing, with the MAC and the result code.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface UnBindDeviceListener extends IInterface {
	void onUnBindDevice(String mac, int ret) throws RemoteException;
}
