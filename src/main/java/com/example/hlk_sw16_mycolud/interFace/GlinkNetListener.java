/*
 * Event callbacks for the cloud channel: open, login, close, and text or byte messages from the
 * cloud or the local network, each tagged with a device MAC.
 */
package com.example.hlk_sw16_mycolud.interFace;

/**
 * 云端通道事件
 */
public interface GlinkNetListener {
	void onOpen();

	void onLogin(int code, String msg);

	void onClose(int code, String msg);

	void onTextMessageByWan(String msg, String mac);

	void onTextMessageByLan(String msg, String mac);

	void onHexMessageByWan(byte[] msg, String mac);

	void onHexMessageByLan(byte[] msg, String mac);

	void onInitServer();
}
