/*
 * Defines the local SQLite schema for drafts, their picture paths and search history, and hands it
 * to SQLiteOpenHelper. SQLiteOpenHelper calls onCreate the first time the file is opened and
 * onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.rendavan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "rendavan.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on devices holding an older file.
	 */
	private static final int DATABASE_VERSION = 2;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The drops run before the creates so that each CREATE below meets no existing object of
		// the same name.
		db.execSQL("DROP TABLE IF EXISTS pic_adr");
		db.execSQL("DROP TABLE IF EXISTS draft_detail");
		db.execSQL("DROP TABLE IF EXISTS search");
		db.execSQL("DROP TRIGGER IF EXISTS del_draft_pic_id");
		db.execSQL("CREATE TABLE draft_detail (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id VARCHAR, title VARCHAR, sys_time VARCHAR , content VARCHAR, theme_id INTEGER ,theme_name VARCHAR , type INTEGER, time VARCHAR, topic_id INTEGER , topic_title VARCHAR, reply_id INTEGER , reply_name VARCHAR , topic_name VARCHAR, reply_comment_id INTEGER, vote_id INTEGER);");
		db.execSQL("CREATE TABLE pic_adr (_id INTEGER PRIMARY KEY AUTOINCREMENT, pic_index VARCHAR, pic_adr VARCHAR ,draft_id INTEGER NOT NULL , FOREIGN KEY (draft_id) REFERENCES draft_detail (_id));");
		// After each draft_detail delete, this removes every pic_adr row whose draft_id equals the
		// deleted _id. DBManager.deleteDrafts deletes only draft_detail rows and leaves the
		// pictures to this trigger.
		db.execSQL("CREATE TRIGGER del_draft_pic_id AFTER DELETE ON draft_detail BEGIN DELETE FROM pic_adr WHERE draft_id = old._id; END");
		db.execSQL("CREATE TABLE search (_id INTEGER PRIMARY KEY AUTOINCREMENT, content VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE draft_detail ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE draft_detail ADD vote_id INTEGER");
		db.execSQL("ALTER TABLE pic_adr ADD COLUMN other STRING");
	}

}
