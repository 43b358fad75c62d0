package com.example.hlk_sw16_mycolud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * 所有界面的基类：mContext在子类使用前设为当前界面，并记下前台界面的类名
 */
public class BaseActivity extends Activity {
	protected Context mContext;
	static String foregroundClass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		foregroundClass = getClass().getName();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (foregroundClass.equals(getClass().getName())) {
			foregroundClass = "";
		}
	}
}
