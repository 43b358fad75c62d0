package com.example.hlk_sw16.dao;

/**
 * 按钮的一条定时：开或关、时、分、星期位串、槽位号
 */
public class ButtonTimerInfoCache {
	private boolean blAction;
	private String strHour;
	private String strMinute;
	private String strWeek;
	private int number;

	public boolean isBlAction() {
		return blAction;
	}

	public void setBlAction(boolean blAction) {
		this.blAction = blAction;
	}

	public String getStrHour() {
		return strHour;
	}

	public void setStrHour(String strHour) {
		this.strHour = strHour;
	}

	public String getStrMinute() {
		return strMinute;
	}

	public void setStrMinute(String strMinute) {
		this.strMinute = strMinute;
	}

	public String getStrWeek() {
		return strWeek;
	}

	public void setStrWeek(String strWeek) {
		this.strWeek = strWeek;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
