/*
 * Shared constants for the Glink service layer: callback status codes, numeric message and frame
 * types, the cloud host and port, and the string names used as broadcast actions and Intent extra
 * keys, which GlinkBroadcastReceiver and ScanDeviceUDP read.
 */
package com.example.hlk_sw16_mycolud.service;

/**
 * Values repeat across groups, for example 1 is both CALL_BACK_SUCCESS and DATA_LOGIN_RESULT, so a
 * code only has meaning together with the callback or broadcast it arrives in.
 */
public class BaseServiceData {
	/**
	 * 与云端连接成功
	 */
	public static final int  CALL_BACK_SUCCESS = 1;
	/**
	 * 用户名或密码错误
	 */
	public static final int  CALL_BACK_PWD_FAULT = -1;

	/**
	 * 网络异常
	 */
	public static final int  CALL_BACK_NETWORK_ERROR = -2;

	/**
	 * 与云端异常，尝试重连
	 */
	public static final int  CALL_BACK_ERROR = 2;
	
	/**
	 * 设备列表为空
	 */
	public static final int  CALL_BACK_DEVICE_NULL = 0;
	
	public static final int  CALL_BACK_THREE = 3;
	
	public static final int  CALL_BACK_FOUR = 4;
	
	public static final int  CALL_BACK_FIVE = 5;

	public final static int  DATA_TYPE_LOGIN  = 111;

	public final static int  DATA_TYPE_HEART  = 222;

	public final static int  DATA_TYPE_SEND   = 333;

	/**
	 * ScanDeviceUDP opens its LAN sockets on port 8080, not on this port.
	 */
	public static final int  DEVICE_PORT      = 9999;

	/**
	 * 云端地址：系统属性glink.host可改指向，默认为给定地址
	 */
	public static final String DEVICE_IP      = System.getProperty("glink.host", "203.0.113.10");
	
	/**
	 * UDP_IS_HAVE_IP below is a case in ScanDeviceUDP's handler switch next to that class's own
	 * codes 3 and 666, so it must differ from both.
	 */
	public static final int  MESSAGE          = 444;

	// udp是否寻找到ip
	public static final int  UDP_IS_HAVE_IP   = 123;
	public static final int  MSG_STATUS       = 7;
	
	/**
	 * String keys hold their own names as values; a sender and a receiver match only if they use
	 * the same constant.
	 */
	public static final String UPDATE_URL            = "UPDATE_URL";

	// 网络类型{wan: 外网（移动网络、非本局域网的wifi网络）; lan: 局域网}
	public static final int  NET_IS_LAN       = 135;
	public static final int  NET_IS_WAN       = 246;
	
	/**
	 * xlink云数据头
	 */
	public static final String  DATA_HEAD     = "67696369736b79";
	/**
	 * Xlink广播作用：登录回调
	 */
	public static final int  DATA_LOGIN_RESULT=1;
	/**
	 * Xlink广播作用：心跳回调
	 */
	public static final int  DATA_HEART_RESULT=2;

	/**
	 * Xlink广播作用：业务请求回调
	 */
	public static final int  SERVICE_RESULT=3;

	public static final int  DEVICE_RESULT=4;
	
	public static final int  DEVICE_STATUS_CHANGE=6;

	//Socket广播label数据
	public static final String  LAN_CONNECT_DEVICE_OK="CONNECT_DEVICE_OK";

	/**
	 * 外网Xlink广播作用：信息分类
	 */
	public static final String  DEVICE_STATUS_WAN     = "DEVICE_STATUS_WAN";

	/**
	 * 局域网Xlink广播作用：信息分类
	 */
	public static final String  DEVICE_STATUS_LAN     = "DEVICE_STATUS_LAN";

	/**
	 * Xlink广播作用：信息分类
	 */
	public static final String  DEVICE_MAC            = "DEVICE_MAC";

	/**
	 * 内容意思
	 */
	public static final String  DATA_ERROR_REASON     = "DATA_ERROR_REASON";

	/**
	 * 传递错误码
	 */
	public static final String  DATA_ERROR_CODE       = "DATA_ERROR_CODE";
	
	/**
	 * 接收到的传感器的mac地址
	 */
	public static final String  DATA_MACADRESS_RECEIVER = "DATA_MACADRESS_RECEIVER";
	/**
	 * 接收到的传感器返回值
	 */
	public static final String  DATA_CONTENT_RECEIVER  = "DATA_CONTENT_RECEIVER";
}
