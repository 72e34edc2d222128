/*
 * Creates and versions the app's local SQLite database through the SQLiteOpenHelper callbacks.
 * onCreate builds four tables: collections, read records, download info and download tasks. The
 * first two share the same comic columns and differ only in their last column. onUpgrade drops all
 * four tables and runs onCreate again, so any version bump discards every stored row. The
 * constructor fixes the file name and schema version, and the platform compares them with the
 * existing file to decide which callback to run.
 */
package com.allebex.imanhua.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the platform call onUpgrade on existing installs, which wipes all
	 * four tables.
	 */
	private static final int VERSION = 1;

	public DBOpenHelper(Context context) {
		// A null cursor factory makes the database use its default cursors.
		super(context, "imanhua.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		// IF NOT EXISTS lets onUpgrade reuse onCreate after dropping, and keeps a repeated call
		// from failing on a table that is already there.
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("imanhua_collections");
		sb.append("(id integer primary key autoincrement, ");
		sb.append("cid INTEGER , ");
		sb.append("chapter INTEGER, ");
		sb.append("page INTEGER, ");
		sb.append("title varchar(128), ");
		sb.append("litpic varchar(128), ");
		sb.append("writer varchar(128),");
		sb.append("pubdate timestamp, ");
		sb.append("click INTEGER, ");
		sb.append("description varchar(1024),");
		sb.append("status varchar(32), ");
		sb.append("area varchar(64), ");
		sb.append("lastchapter varchar(32),");
		sb.append("topcate varchar(32), ");
		sb.append("litpic2 varchar(128), ");
		sb.append("star1 INTEGER,");
		sb.append("star2 INTEGER, ");
		sb.append("star3 INTEGER, ");
		sb.append("star4 INTEGER,");
		sb.append("star5 INTEGER, ");
		sb.append("star INTEGER, ");
		sb.append("type INTEGER DEFAULT 0,");
		sb.append("readchaptertitle varchar(64), ");
		// updateflag defaults to 0, so an insert that leaves it out still stores a defined value.
		sb.append("updateflag INTEGER DEFAULT 0)");
		db.execSQL(sb.toString());
		
		StringBuffer sb2 = new StringBuffer();
		sb2.append("CREATE TABLE IF NOT EXISTS ");
		sb2.append("imanhua_read_records");
		sb2.append("(id integer primary key autoincrement, ");
		sb2.append("cid INTEGER, ");
		sb2.append("chapter INTEGER, ");
		sb2.append("page INTEGER, ");
		sb2.append("title varchar(128), ");
		sb2.append("litpic varchar(128), ");
		sb2.append("writer varchar(128),");
		sb2.append("pubdate timestamp, ");
		sb2.append("click INTEGER, ");
		sb2.append("description varchar(1024),");
		sb2.append("status varchar(32), ");
		sb2.append("area varchar(64), ");
		sb2.append("lastchapter varchar(32),");
		sb2.append("topcate varchar(32), ");
		sb2.append("litpic2 varchar(128), ");
		sb2.append("star1 INTEGER,");
		sb2.append("star2 INTEGER, ");
		sb2.append("star3 INTEGER, ");
		sb2.append("star4 INTEGER,");
		sb2.append("star5 INTEGER, ");
		sb2.append("star INTEGER, ");
		sb2.append("type INTEGER DEFAULT 0,");
		sb2.append("readchaptertitle varchar(64), ");
		// SQLite fills updatetime with the local date and time when an insert leaves it out, and
		// NOT NULL stops it from being stored empty.
		sb2.append("updatetime timestamp NOT NULL DEFAULT (datetime('now','localtime')))");
		db.execSQL(sb2.toString());
		
		StringBuffer sb3 = new StringBuffer();
		sb3.append("CREATE TABLE IF NOT EXISTS ");
		sb3.append("imanhua_downloadinfo");
		sb3.append("(id integer primary key autoincrement, ");
		sb3.append("cid INTEGER,");
		sb3.append("chapter INTEGER,");
		sb3.append("pos INTEGER,");
		sb3.append("total INTEGER, ");
		sb3.append("title varchar(128), ");
		sb3.append("litpic varchar(128), ");
		sb3.append("chaptercount INTEGER,");
		sb3.append("cname varchar(128), ");
		sb3.append("status INTEGER , ");
		// addtime gets the same local-time default on insert.
		sb3.append("addtime timestamp NOT NULL DEFAULT (datetime('now','localtime')))");
		db.execSQL(sb3.toString());
		StringBuffer sb4 = new StringBuffer();
		sb4.append("CREATE TABLE IF NOT EXISTS ");
		sb4.append("imanhua_download_task");
		sb4.append("(id integer primary key autoincrement, ");
		sb4.append("cid INTEGER,");
		sb4.append("title varchar(128),");
		sb4.append("chapter INTEGER, ");
		sb4.append("cname varchar(128),");
		sb4.append("url varchar(256), ");
		sb4.append("status INTEGER , ");
		sb4.append("addtime timestamp NOT NULL DEFAULT (datetime('now','localtime')))");
		db.execSQL(sb4.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops ignore oldVersion and newVersion, so every upgrade path loses all saved
		// collections, read history and download state.
		db.execSQL("DROP TABLE IF EXISTS imanhua_collections");
		db.execSQL("DROP TABLE IF EXISTS imanhua_read_records");
		db.execSQL("DROP TABLE IF EXISTS imanhua_downloadinfo");
		db.execSQL("DROP TABLE IF EXISTS imanhua_download_task");
		onCreate(db);

	}

}
