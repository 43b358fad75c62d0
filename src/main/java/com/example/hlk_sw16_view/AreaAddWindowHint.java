/*
 * Confirmation dialog with a title and a message; confirm closes it and passes the content string
 * back to the listener, while cancel only closes it.
 */
package com.example.hlk_sw16_view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.hlk_sw16_mycolud.R;

/**
 * 确认提示框：标题与内容，确定时通知监听者，取消时只关闭
 */
public class AreaAddWindowHint extends Dialog {

	public interface PeriodListener {
		void refreshListener(String str);
	}

	public AreaAddWindowHint(Context context, int theme, String title, final PeriodListener listener,
			final String content) {
		super(context, theme);
		setContentView(R.layout.window_area_hint);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		((TextView) findViewById(R.id.message)).setText(content);
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The value passed back is the content string given to the constructor, unchanged.
				listener.refreshListener(content);
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel never calls the listener.
				dismiss();
			}
		});
	}
}
