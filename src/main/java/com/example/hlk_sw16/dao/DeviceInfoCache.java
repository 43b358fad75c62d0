package com.example.hlk_sw16.dao;

import com.example.hlk_sw16_mycolud.interFace.GDevice;

import java.io.Serializable;

/**
 * 设备信息：数据库id、MAC(uid)、名称、密码、连接状态与云端设备
 */
public class DeviceInfoCache implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int NOT_CONNECTING = 0;
	public static final int IS_CONNECTING = 1;
	public static final int LAN_ONLINE = 2;
	public static final int WAN_ONLINE = 3;
	public static final int LAN_AND_WAN_ONLINE = 4;

	private String id;
	private String uid;
	private String name;
	private String pwd;
	private int state = NOT_CONNECTING;
	private GDevice gDevice;

	public DeviceInfoCache() {
	}

	public DeviceInfoCache(String id, String uid, String name, String pwd) {
		this.id = id;
		this.uid = uid;
		this.name = name;
		this.pwd = pwd;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public GDevice getGDevice() {
		return gDevice;
	}

	public void setGDevice(GDevice gDevice) {
		this.gDevice = gDevice;
	}
}
