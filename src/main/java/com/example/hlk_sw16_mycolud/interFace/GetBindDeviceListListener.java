/*
 * Callback for the subscribed-device list, with a code and then either the list JSON or an error
 * text.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface GetBindDeviceListListener extends IInterface {
	void onGetBindDeviceList(int code, String result) throws RemoteException;
}
