/*
 * Serializable holder of one device's MAC, password, status and network type. doQueryDeviceState
 * reads the MAC and password into its request and writes the answered status back.
 */
package com.example.hlk_sw16_mycolud.interFace;

import java.io.Serializable;

/**
 * 设备：MAC地址、密码、状态与网络类型
 */
public class GDevice implements Serializable {
	/**
	 * A fixed UID keeps serialized devices readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String macAdress;
	private String devicePswd;
	private int deviceStatus;
	private int netType;

	public String getMacAdress() {
		return macAdress;
	}

	public void setMacAdress(String macAdress) {
		this.macAdress = macAdress;
	}

	public String getDevicePswd() {
		return devicePswd;
	}

	public void setDevicePswd(String devicePswd) {
		this.devicePswd = devicePswd;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}
}
