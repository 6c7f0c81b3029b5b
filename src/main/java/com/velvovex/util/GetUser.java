/*
 * Reads the address parts, phone, Bluetooth name and img of the user record joined to its address
 * from the local SQLite database. Each getter reruns sqlite first, so several getter calls mean
 * several queries, and each value comes from the query made for that call.
 */
package com.velvovex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovex.db.DbHelper;

public class GetUser {
	private String city, area, village, building, unit;
	public String getPhone(Context context) {
		sqlite(context);
		return phone;
	}

	/**
	 * These fields are declared between methods but are filled by sqlite like the fields above.
	 */
	private String phone,bluetooth_name,img;
	
	public String getCity(Context context) {
		sqlite(context);
		return city;
	}

	public String getArea(Context context) {
		sqlite(context);
		return area;
	}

	public String getVillage(Context context) {
		sqlite(context);
		
		return village;
	}

	public String getBuilding(Context context) {
		sqlite(context);
		return building;
	}

	public String getUnit(Context context) {
		sqlite(context);
		return unit;
	}
	
	

	
	public String getBluetooth_name(Context context) {
		sqlite(context);
		return bluetooth_name;
	}

	public String getImg(Context context) {
		sqlite(context);
		return img;
	}

	/**
	 * The stored value does not last: the next getImg call reruns sqlite and replaces it with the
	 * database column whenever the join returns a row.
	 */
	public void setImg(String img) {
		this.img = img;
	}

	// Reloads the fields from the user row joined with its address; the last row wins.
	private void sqlite(Context context) {
		DbHelper dbHelper = new DbHelper(context, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getReadableDatabase();
		String sql = "select * from user inner join addr on addr.id=user.addr_id";
		Cursor cursor = dbwrite.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			city = cursor.getString(cursor.getColumnIndex("city"));
			area = cursor.getString(cursor.getColumnIndex("area"));
			village = cursor.getString(cursor.getColumnIndex("village"));
			building = cursor.getString(cursor.getColumnIndex("building"));
			unit = cursor.getString(cursor.getColumnIndex("unit"));
			bluetooth_name = cursor.getString(cursor.getColumnIndex("bluetooth_name"));
			phone= cursor.getString(cursor.getColumnIndex("phone"));
			// img is read from the img column of the join, whereas GetPhone reads local_img.
			img= cursor.getString(cursor.getColumnIndex("img"));
		}
		if (cursor != null)
			cursor.close();
		if (dbwrite != null)
			dbwrite.close();
		if (dbHelper != null)
			dbHelper.close();
	}
}
