/*
 * Callback with the queried devices, each carrying its status, and the batch code.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface QueryDeviceStateListener extends IInterface {
	void onQueryDeviceState(List<GDevice> deviceList, int code) throws RemoteException;
}
