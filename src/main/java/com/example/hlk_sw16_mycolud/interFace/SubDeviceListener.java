/*
 * Callback for a subscription, with the MAC, a status and an error code.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface SubDeviceListener extends IInterface {
	void onSubDevice(String mac, int status, int error) throws RemoteException;
}
