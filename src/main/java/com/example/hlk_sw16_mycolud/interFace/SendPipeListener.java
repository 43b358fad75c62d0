/*
 * Callback for sendMsg results, with the message, an error code and a reason text.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface SendPipeListener extends IInterface {
	void onSendLocalPipeData(MessageEntity msg, int errorCode, String reason) throws RemoteException;
}
