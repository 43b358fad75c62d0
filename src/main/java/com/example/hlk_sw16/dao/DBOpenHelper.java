package com.example.hlk_sw16.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：设备表与按钮表。MAC列不区分大小写
 */
class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "hlk_sw16.db";
	private static final int DB_VERSION = 1;

	static final String TABLE_DEVICE = "device_info";
	static final String TABLE_BUTTON = "button_info";

	DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " uid TEXT COLLATE NOCASE, name TEXT, pwd TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_BUTTON + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " btn_id INTEGER, name TEXT, device_uid TEXT COLLATE NOCASE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
