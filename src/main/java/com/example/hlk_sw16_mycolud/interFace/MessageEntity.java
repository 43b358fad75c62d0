/*
 * Plain holder for a message passed to listeners. The constructor sets the content, the second
 * value and the target MAC, while the type and token have setters only. HttpUtl fills the content
 * with a raw server answer.
 */
package com.example.hlk_sw16_mycolud.interFace;

/**
 * 透传消息：内容、附加参数与目标设备MAC
 */
public class MessageEntity {
	private Object msgContent;
	private String second;
	private String toMacAdress;
	private int msgType;
	private String authtoken;

	public MessageEntity(String content, String second, String toMacAdress) {
		this.msgContent = content;
		this.second = second;
		this.toMacAdress = toMacAdress;
	}

	public String getToMacAdress() {
		return toMacAdress;
	}

	public Object getMsgContent() {
		return msgContent;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setAuthtoken(String authtoken) {
		this.authtoken = authtoken;
	}
}
