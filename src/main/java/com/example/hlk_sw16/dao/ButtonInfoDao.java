package com.example.hlk_sw16.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 按钮表的读写：每个设备(MAC，不区分大小写)16个按钮，编号0-15
 */
public class ButtonInfoDao {
	private DBOpenHelper helper;
	private SQLiteDatabase db;

	public ButtonInfoDao(Context context) {
		helper = new DBOpenHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * 一个设备的所有按钮，按编号排序
	 */
	public ArrayList<ButtonInfoCache> queryAllDevice(String uid) {
		ArrayList<ButtonInfoCache> list = new ArrayList<ButtonInfoCache>();
		Cursor c = db.query(DBOpenHelper.TABLE_BUTTON, new String[] { "btn_id", "name", "device_uid" },
				"device_uid = ?", new String[] { uid }, null, null, "btn_id");
		while (c.moveToNext()) {
			list.add(new ButtonInfoCache(c.getInt(0), c.getString(1), c.getString(2)));
		}
		c.close();
		return list;
	}

	public void insertSingleData(ButtonInfoCache button) {
		ContentValues cv = new ContentValues();
		cv.put("btn_id", button.getId());
		cv.put("name", button.getName());
		cv.put("device_uid", button.getDeviceUid());
		db.insert(DBOpenHelper.TABLE_BUTTON, null, cv);
	}

	/** 更新按钮名称 */
	public void updateData(ButtonInfoCache button) {
		ContentValues cv = new ContentValues();
		cv.put("name", button.getName());
		db.update(DBOpenHelper.TABLE_BUTTON, cv, "device_uid = ? AND btn_id = ?",
				new String[] { button.getDeviceUid(), String.valueOf(button.getId()) });
	}

	public void closeDb() {
		helper.close();
	}
}
