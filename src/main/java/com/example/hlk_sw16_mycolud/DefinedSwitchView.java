/*
 * Shows one relay switch as a vertical, centered LinearLayout with a name label and a state label.
 * setSwitch keeps the state flag, the background and the state text in step, and the constructor
 * calls it with false so every new view starts off.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一路继电器开关：显示名称与开关状态，开时绿色背景，关时灰色背景
 */
public class DefinedSwitchView extends LinearLayout {
	private int id;
	private boolean state;
	private TextView m_tvName;
	private TextView m_tvState;

	public DefinedSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Attaching the inflated layout to this view is what lets the two findViewById calls below
		// find the labels.
		LayoutInflater.from(context).inflate(R.layout.defined_view, this, true);
		m_tvName = (TextView) findViewById(R.id.tvName);
		m_tvState = (TextView) findViewById(R.id.tvAction);
		setSwitch(false);
	}

	/** 按钮编号(0-15)，即发给设备的通道号 */
	public void setID(int id, Context context) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setName(String name) {
		m_tvName.setText(name);
	}

	public void setSwitch(boolean on) {
		state = on;
		setBackgroundResource(on ? R.drawable.define_open : R.drawable.define_close);
		m_tvState.setText(on ? R.string.sKai : R.string.sGuan);
	}

	public boolean isState() {
		return state;
	}
}
