/*
 * One of the 16 relay buttons on the first page of the direct panel SW16. Its label is the name
 * RecordData keeps for its index, and pressing it makes it the button whose settings the second
 * page shows (getLastPressButton). UpdateTimeShow gives the lines of its time list.
 */
package com.example.hlk_sw16_mycolud;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class ButtonClass implements View.OnClickListener {
	private static int lastPressButton = 0; // 最后按下的按钮序号(0-15)
	private int index;
	private List<String> timeList = new ArrayList<String>(); // 时间段显示内容

	public ButtonClass(Button button, int index) {
		this.index = index;
		button.setText(new RecordData().getButtonName(index));
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		lastPressButton = index;
	}

	public static int getLastPressButton() {
		return lastPressButton;
	}

	/**
	 * 当前的时间段列表(副本)
	 */
	public List<String> UpdateTimeShow() {
		return new ArrayList<String>(timeList);
	}
}
