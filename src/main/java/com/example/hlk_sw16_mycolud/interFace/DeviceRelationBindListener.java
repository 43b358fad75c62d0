/*
 * Callback for deviceRelationBind, with the server code and its message text.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface DeviceRelationBindListener extends IInterface {
	void onDeviceRelationBind(int code, String result) throws RemoteException;
}
