/*
 * Callback for registration, with the server answer, its code and a reason text.
 */
package com.example.hlk_sw16_mycolud.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface RegisterListener extends IInterface {
	void onRegisterUser(MessageEntity msg, int code, String reason) throws RemoteException;
}
