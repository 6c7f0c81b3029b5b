/*
 * Reads the user record joined to its address from the local SQLite database and returns each
 * column through a getter. Every getter first calls sqlite. sqlite opens the database, reruns the
 * query, overwrites all fields and closes it again, so each call costs a full query and nothing is
 * cached between calls. When the join yields no rows, the fields keep their previous values, which
 * on a new instance are null or 0. Two fields, addr and villages, are built by concatenating
 * address columns into one string.
 */
package com.velvovex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvovex.db.DbHelper;

public class GetPhone {
	private String phone,pass,city,area,village,building,unit,bluetooth_name,card_num;
	private int status,addr_id;
	/**
	 * addr and villages have no column of their own; sqlite fills them by concatenating address
	 * columns.
	 */
	private String name,use_time,local_img,addr,villages;
	public String getLocal_img(Context context) {
		sqlite(context);
		return local_img;
	}

	public String getVillages(Context context) {
		sqlite(context);
		return villages;
	}

	public String getAddr(Context context) {
		sqlite(context);
		return addr;
	}

	public String getUse_time(Context context) {
		sqlite(context);
		return use_time;
	}
	public int getAddr_id(Context context) {
		sqlite(context);
		return addr_id;
	}



	public String getName(Context context) {
		sqlite(context);
		return name;
	}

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



	public String getCard_num(Context context) {
		sqlite(context);
		return card_num;
	}
	public String getBluetooth_name(Context context) {
		sqlite(context);
		return bluetooth_name;
	}
	public String getPhone(Context context) {
		sqlite(context);
		return phone;
	}

	public String getPass(Context context) {
		sqlite(context);
		return pass;
	}

	public int getStatus(Context context) {
		sqlite(context);
		return status;
	}

	// Reloads the fields from the user row joined with its address; the last row wins.
	private void sqlite(Context context) {
		// A fresh helper is built on each call and closed at the end, so no connection outlives a
		// getter.
		DbHelper dbHelper = new DbHelper(context, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getReadableDatabase();
		// The inner join drops any user whose addr_id matches no addr row; if that leaves no rows,
		// every field keeps its old value.
		String sql = "select * from user inner join addr on addr.id=user.addr_id";
		Cursor cursor = dbwrite.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			phone = cursor.getString(cursor.getColumnIndex("phone"));
			pass = cursor.getString(cursor.getColumnIndex("password"));
			city = cursor.getString(cursor.getColumnIndex("city"));
			area = cursor.getString(cursor.getColumnIndex("area"));
			village = cursor.getString(cursor.getColumnIndex("village"));
			building = cursor.getString(cursor.getColumnIndex("building"));
			unit = cursor.getString(cursor.getColumnIndex("unit"));
			bluetooth_name = cursor.getString(cursor.getColumnIndex("bluetooth_name"));
			card_num = cursor.getString(cursor.getColumnIndex("card_num"));
			status = cursor.getInt(cursor.getColumnIndex("status"));
			name = cursor.getString(cursor.getColumnIndex("name"));
			addr_id = cursor.getInt(cursor.getColumnIndex("addr_id"));
			use_time = cursor.getString(cursor.getColumnIndex("use_time"));
			local_img = cursor.getString(cursor.getColumnIndex("local_img"));
			// Parts are concatenated with no separator, so city A, area B, village C, building D
			// and unit E give ABCDE; a null column appears as the text null.
			addr = cursor.getString(cursor.getColumnIndex("city"))+cursor.getString(cursor.getColumnIndex("area"))+cursor.getString(cursor.getColumnIndex("village"))+cursor.getString(cursor.getColumnIndex("building"))+cursor.getString(cursor.getColumnIndex("unit"));
			villages = cursor.getString(cursor.getColumnIndex("village"))+cursor.getString(cursor.getColumnIndex("building"))+cursor.getString(cursor.getColumnIndex("unit"));
		}
		// Cursor, database and helper are released in that order, the reverse of how they were
		// opened.
		if (cursor != null)
			cursor.close();
		if (dbwrite != null)
			dbwrite.close();
		if (dbHelper != null)
			dbHelper.close();
	}
}
