package com.example.hlk_sw16_mycolud;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 输入框对话框：标题、预填内容的输入框，确定时把输入内容交给监听者
 */
public class AreaAddWindow extends Dialog {

	public interface PeriodListener {
		void refreshListener(String newValue);
	}

	public AreaAddWindow(Context context, int theme, String title, final PeriodListener listener,
			String initial) {
		super(context, theme);
		setContentView(R.layout.window_area_add);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		final EditText edit = (EditText) findViewById(R.id.areaName);
		edit.setText(initial);
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.refreshListener(edit.getText().toString());
				dismiss();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
