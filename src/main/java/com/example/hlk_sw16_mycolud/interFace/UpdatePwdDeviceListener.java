/*
 * Callback for a password change, with the MAC, the result code and a message.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface UpdatePwdDeviceListener extends IInterface {
	void onUpdatePwdDevice(String mac, int code, String result) throws RemoteException;
}
