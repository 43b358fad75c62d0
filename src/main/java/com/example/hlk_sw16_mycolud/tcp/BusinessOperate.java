/*
 * Sends raw bytes to one device through its LAN socket, looked up by MAC in SocketThreadManager's
 * socketMap, on a new thread per call.
 */
package com.example.hlk_sw16_mycolud.tcp;

import android.content.Context;

import com.example.hlk_sw16_mycolud.interFace.SendPipeListener;

public class BusinessOperate
{
	public BusinessOperate()
	{
	}

	public void sendCommand(Context context, final String deviceMac, final byte[] sendBytes,
			SendPipeListener mSendPipeListener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// No socket for the MAC means the bytes are dropped with no callback.
				if (SocketThreadManager.sharedInstance(context).socketMap.get(deviceMac) != null)
					SocketThreadManager.sharedInstance(context).socketMap.get(deviceMac).sendHexText(sendBytes);
			}
		}).start();
	}
}
