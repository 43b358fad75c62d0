/*
 * Callback for login, with the server answer, a result code and a reason text.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface LoginListener extends IInterface {
	void onLoginUser(MessageEntity msg, int code, String reason) throws RemoteException;
}
