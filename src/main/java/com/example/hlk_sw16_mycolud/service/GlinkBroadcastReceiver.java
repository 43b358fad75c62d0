/*
 * Turns the service layer's broadcasts into GlinkNetListener callbacks: onReceive compares the
 * Intent action with the six action names and, for a match, reads that action's extras and calls
 * one listener method. The checks are separate ifs, but the names are distinct, so one broadcast
 * fires at most one callback.
 */
package com.example.hlk_sw16_mycolud.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.hlk_sw16_mycolud.interFace.GlinkNetListener;

public class GlinkBroadcastReceiver extends BroadcastReceiver
{
	public static final String BUNDLE_KEY_ONOPEN_DATA = "BUNDLE_KEY_ONOPEN_DATA";
	public static final String BUNDLE_KEY_ONCLOSED_DATA = "BUNDLE_KEY_ONCLOSED_DATA";
	public static final String BUNDLE_KEY_ONLOGIN_DATA = "BUNDLE_KEY_ONLOGIN_DATA";
	public static final String BUNDLE_KEY_RECEIVER_DATA_WAN = "BUNDLE_KEY_RECEIVER_DATA_WAN";
	public static final String BUNDLE_KEY_RECEIVER_DATA_LAN = "BUNDLE_KEY_RECEIVER_DATA_LAN";
	public static final String BUNDLE_KEY_INIT_SERVER = "BUNDLE_KEY_INIT_SERVER";
	private GlinkNetListener mGlinkNetListener;

	public GlinkBroadcastReceiver(GlinkNetListener mGlinkNetListener)
	{
		this.mGlinkNetListener = mGlinkNetListener;
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		String action = intent.getAction();		
		if (action.equals(BUNDLE_KEY_ONOPEN_DATA))
		{
			mGlinkNetListener.onOpen();
		}
		if (action.equals(BUNDLE_KEY_ONCLOSED_DATA))
		{
			// A missing code arrives as -99, which no BaseServiceData callback code uses.
			int code = intent.getIntExtra(BaseServiceData.DATA_ERROR_CODE, -99);
			// Null when the sender put no reason.
			String reason = intent.getStringExtra(BaseServiceData.DATA_ERROR_REASON);
			mGlinkNetListener.onClose(code, reason);
		}
		if (action.equals(BUNDLE_KEY_RECEIVER_DATA_WAN))
		{
			// WAN and LAN messages use the same extra keys; only the callback differs.
			String content = intent.getStringExtra(BaseServiceData.DATA_CONTENT_RECEIVER);
			String macAdress = intent.getStringExtra(BaseServiceData.DATA_MACADRESS_RECEIVER);
			mGlinkNetListener.onTextMessageByWan(content,macAdress);
		}
		if (action.equals(BUNDLE_KEY_RECEIVER_DATA_LAN))
		{
			String content = intent.getStringExtra(BaseServiceData.DATA_CONTENT_RECEIVER);
			String macAdress = intent.getStringExtra(BaseServiceData.DATA_MACADRESS_RECEIVER);
			mGlinkNetListener.onTextMessageByLan(content,macAdress);
		}
		if (action.equals(BUNDLE_KEY_ONLOGIN_DATA))
		{
			int code = intent.getIntExtra(BaseServiceData.DATA_ERROR_CODE, -99);
			String reason = intent.getStringExtra(BaseServiceData.DATA_ERROR_REASON);
			mGlinkNetListener.onLogin(code, reason);
		}
		if(action.equals(BUNDLE_KEY_INIT_SERVER))
		{
			// Sent by GlinkAgent once its binding completes, when tcpFacade is first set.
			mGlinkNetListener.onInitServer();
		}
	}
}
