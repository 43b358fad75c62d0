package com.example.hlk_sw16.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 设备表的读写；uid(MAC)的查找不区分大小写
 */
public class DeviceInfoDao {
	/** 列表开头“添加设备”一项的id */
	private static final String ADD_DEVICE_ID = "-999";

	private DBOpenHelper helper;
	private SQLiteDatabase db;

	public DeviceInfoDao(Context context) {
		helper = new DBOpenHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * 先是id为-999的“添加设备”一项，然后是所有保存的设备(按添加顺序)
	 */
	public ArrayList<DeviceInfoCache> queryAllDevice() {
		ArrayList<DeviceInfoCache> list = new ArrayList<DeviceInfoCache>();
		list.add(new DeviceInfoCache(ADD_DEVICE_ID, "", "", ""));
		Cursor c = db.query(DBOpenHelper.TABLE_DEVICE, null, null, null, null, null, "id");
		while (c.moveToNext()) {
			list.add(read(c));
		}
		c.close();
		return list;
	}

	public boolean isDeviceExist(String uid) {
		Cursor c = db.query(DBOpenHelper.TABLE_DEVICE, new String[] { "id" }, "uid = ?",
				new String[] { uid }, null, null, null);
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}

	/**
	 * 按MAC取设备，没有时返回null
	 */
	public DeviceInfoCache fetchDeviceByID(String uid) {
		DeviceInfoCache device = null;
		Cursor c = db.query(DBOpenHelper.TABLE_DEVICE, null, "uid = ?", new String[] { uid },
				null, null, "id", "1");
		if (c.moveToFirst()) {
			device = read(c);
		}
		c.close();
		return device;
	}

	public void insertSingleData(DeviceInfoCache device) {
		db.insert(DBOpenHelper.TABLE_DEVICE, null, values(device));
	}

	/** 按数据库id更新MAC、名称、密码 */
	public void updateData(DeviceInfoCache device) {
		db.update(DBOpenHelper.TABLE_DEVICE, values(device), "id = ?",
				new String[] { device.getId() });
	}

	public void deleteData(DeviceInfoCache device) {
		db.delete(DBOpenHelper.TABLE_DEVICE, "id = ?", new String[] { device.getId() });
	}

	public void closeDb() {
		helper.close();
	}

	private static ContentValues values(DeviceInfoCache device) {
		ContentValues cv = new ContentValues();
		cv.put("uid", device.getUid());
		cv.put("name", device.getName());
		cv.put("pwd", device.getPwd());
		return cv;
	}

	private static DeviceInfoCache read(Cursor c) {
		return new DeviceInfoCache(String.valueOf(c.getLong(c.getColumnIndexOrThrow("id"))),
				c.getString(c.getColumnIndexOrThrow("uid")),
				c.getString(c.getColumnIndexOrThrow("name")),
				c.getString(c.getColumnIndexOrThrow("pwd")));
	}
}
