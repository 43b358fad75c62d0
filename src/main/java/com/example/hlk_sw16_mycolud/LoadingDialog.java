/*
 * Dialog that shows the loading_dialog layout under the theme the caller passes and has no
 * behavior of its own.
 */
package com.example.hlk_sw16_mycolud;

import android.app.Dialog;
import android.content.Context;

/**
 * 加载中的进度框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.loading_dialog);
	}
}
