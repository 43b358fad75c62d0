/*
 * Keeps the user-chosen names of the 16 buttons, plus a username and password, in the private
 * SharedPreferences file "config1". The constructor taking a Context seeds default names and
 * stores the context in a static field. Every getter and setter reads that static field, so one
 * instance must be built with a Context before the no-argument constructor's instances are used.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.content.SharedPreferences;

public class RecordData {
	private static Context context = null;
	private static String filepath = "config1";

	public RecordData(Context context) {
		RecordData.context = context;
		SharedPreferences sp = context.getSharedPreferences(filepath,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		// Keys are "0" to "15"; a missing or empty name is set to its index in upper-case hex,
		// e.g. 10 becomes "A" and 15 becomes "F", while names already set are kept.
		for (int i = 0; i < 16; i++) { // 遍历当前保存的所有用户自定义名字
			if ("".equals(sp.getString(Integer.toString(i), ""))) {
				String temp = Integer.toHexString(i).toUpperCase();
				et.putString(String.valueOf(i), temp);
			}
		}
		// One synchronous commit after the loop writes every default at once.
		et.commit();
	}

	public RecordData() {
	}

	public String getButtonName(int i) {
		String name = null;
		SharedPreferences sp = context.getSharedPreferences(filepath,
				Context.MODE_PRIVATE);
		// An index outside 0 to 15 returns null rather than an empty string.
		if (i >= 0 && i < 16) {
			name = sp.getString(String.valueOf(i), "");
		}
		return name;
	}

	public void setButtonName(int i, String name) {
		SharedPreferences sp = context.getSharedPreferences(filepath,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		// An out-of-range index stores nothing, but an empty edit is still committed.
		if (i >= 0 && i < 16) {
			et.putString(String.valueOf(i), name);
		}
		et.commit();
	}

	public String getUUID() {
		SharedPreferences sp = context.getSharedPreferences(filepath,
				Context.MODE_PRIVATE);
		return sp.getString("username", "");
	}

	public void setUUID(String name) {
		SharedPreferences sp = context.getSharedPreferences(filepath,	Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putString("username", name);
		et.commit();
	}

	public String getPWD() {
		SharedPreferences sp = context.getSharedPreferences(filepath, Context.MODE_PRIVATE);
		return sp.getString("password", "");
	}

	public void setPWD(String name) {
		SharedPreferences sp = context.getSharedPreferences(filepath, Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putString("password", name);
		et.commit();
	}
}
