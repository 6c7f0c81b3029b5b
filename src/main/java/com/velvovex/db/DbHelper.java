/*
 * Creates five tables (user, openrecord, notice, repair and addr) when the database file is first
 * made. onUpgrade only logs, so moving to a higher version leaves the existing tables and rows
 * unchanged.
 */
package com.velvovex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper
{
	public final static String datatableName = "qingniu";
	/**
	 * The constructor passes its own version argument to the superclass, so this constant matters
	 * only where callers pass it in.
	 */
	public final static int version = 2;
	/**
	 * Each phone number can appear at most once, and it keys the row.
	 */
	public final static String usersql = "create table if not exists user("
			+ "phone varchar not null unique primary key,"
			+ "name varchar,"
			+ "password varchar not null ,"
			+ "img varchar,"
			+ "local_img varchar,"
			+ "falg int default 0,"
			+ "addr_id int default 1"
			+ ")";

	/**
	 * year and month are stored as integers next to the time text.
	 */
	public final static String openrecordsql = "create table if not exists openrecord("
			+ "id integer primary key autoincrement,"
			+ "city varchar,"
			+ "area varchar,"
			+ "village varchar,"
			+ "building varchar,"
			+ "unit varchar,"
			+ "time varchar,"
			+ "phone varchar,"
			+ "addrId varchar,"
			+ "falg int default 0,"
			+ "year int ,"
			+ "month int "
			+ ")";
	public final static String notice = "create table if not exists notice("
	+ "no varchar,"
	+ "content varchar,"
	+ "title varchar,"
	+ "date varchar,"
	+ "state int default 0"
	+ ")";
	public final static String repair = "create table if not exists repair("
	+ "no varchar,"
	+ "comment_persion varchar,"
	+ "content varchar,"
	+ "date varchar,"
	+ "repair_content varchar,"
	+ "repair_img varchar,"
	+ "url varchar,"
	+ "state int default 0,"
	+ "falg int"
	+ ")";	
	/**
	 * Each address row carries a bluetooth_name and a card_num next to its location fields.
	 */
	public final static String addr = "create table if not exists addr("
	+ "id integer primary key autoincrement,"
	+ "city varchar,"
	+ "area varchar,"
	+ "village varchar,"
	+ "building varchar,"
	+ "unit varchar,"
	+ "bluetooth_name varchar,"
	+ "card_num varchar,"
	+ "status int default 0,"
	+ "use_time varchar"
	+ ")";
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		System.out.println(">>>>>dakaishujuku");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		System.out.println(">>>>>创建数据库");
		// Because every statement uses "if not exists", running them again on an existing schema
		// does not fail.
		db.execSQL(usersql);
		db.execSQL(openrecordsql);
		db.execSQL(notice);
		db.execSQL(repair);
		db.execSQL(addr);
	}

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	System.out.println(">>>>>升级数据库");
    }
}
