/*
 * Adapts the UDP search's found-device reports to the caller's format. A private main-looper
 * handler receives each report and forwards a fresh Bundle to the caller's handler.
 */
package com.example.hlk_sw16_mycolud.tcp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.hlk_sw16_mycolud.helper.FindDeviceMacIp08K;
import com.example.hlk_sw16_mycolud.service.BaseServiceData;

/**
 * 局域网搜索设备：使用FindDeviceMacIp08K的UDP搜索，每找到一台设备，
 * 以UDP_IS_HAVE_IP消息（Bundle："ip"、"user"为mac）交给调用者的handler
 */
public class FindDeviceIP
{
	private FindDeviceMacIp08K findDevice = new FindDeviceMacIp08K();

	public void sendUdpCommand(Context context, final Handler handler)
	{
		// This inner handler runs on the main thread, while the caller's handler gets its message
		// on whatever thread it is bound to.
		findDevice.startFindCommand(context, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// FindDeviceMacIp08K报告找到的设备：obj为Bundle（DEVIEC_MAC、DEVIEC_IP）
				if (msg.what == -123654)
				{
					Bundle found = (Bundle) msg.obj;
					Bundle bundle = new Bundle();
					bundle.putString("ip", found.getString("DEVIEC_IP"));
					bundle.putString("user", found.getString("DEVIEC_MAC"));
					Message message = handler.obtainMessage(BaseServiceData.UDP_IS_HAVE_IP);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		});
	}
}
