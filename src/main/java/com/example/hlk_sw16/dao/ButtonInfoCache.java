package com.example.hlk_sw16.dao;

import java.io.Serializable;

/**
 * 设备的一个按钮：编号(0-15)、名称、所属设备MAC
 */
public class ButtonInfoCache implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String deviceUid;

	public ButtonInfoCache(int id, String name, String deviceUid) {
		this.id = id;
		this.name = name;
		this.deviceUid = deviceUid;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceUid() {
		return deviceUid;
	}
}
