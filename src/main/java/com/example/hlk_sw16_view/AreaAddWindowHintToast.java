/*
 * Result dialog whose one success flag picks both the image and the message resource; its only
 * button closes the dialog and then calls the listener.
 */
package com.example.hlk_sw16_view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.hlk_sw16_mycolud.R;

/**
 * 结果提示框：显示成功或失败，按钮通知监听者
 */
public class AreaAddWindowHintToast extends Dialog {

	public interface PeriodListener {
		void refreshListener();
	}

	public AreaAddWindowHintToast(Context context, int theme, final PeriodListener listener, boolean success) {
		super(context, theme);
		setContentView(R.layout.window_area_hint_toast);
		((ImageView) findViewById(R.id.imgView))
				.setImageResource(success ? R.drawable.img_toast_good : R.drawable.img_toast_error);
		((TextView) findViewById(R.id.message))
				.setText(success ? R.string.lianjie_chenggong : R.string.lianjie_shibai);
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Runs after dismiss, and the listener must not be null because nothing checks it.
				listener.refreshListener();
			}
		});
	}
}
