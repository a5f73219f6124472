/*
 * Opens the shared qdpjzjs.db file and creates the Cookie and Cart tables the first time it is
 * opened; CartDao and CookieDao inherit their database handles from it. Every column is declared
 * varchar, so SQLite stores numbers given to it as text.
 */
package com.dordatia.qdpjzjs.common.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class helps open, create, and upgrade the database file.
 */
public class CommonDao extends SQLiteOpenHelper{
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "qdpjzjs.db";
	
	public CommonDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		final String CREATE_CART_TABLE = "CREATE TABLE IF NOT EXISTS Cart(user_id varchar(10), product_id varchar(10), product_num varchar(50), is_selected varchar(50))";
		final String CREATE_COOKIE_TABLE = "CREATE TABLE IF NOT EXISTS Cookie(version varchar(10), name varchar(50), value varchar(200), domain varchar(50), path varchar(50), expiry varchar(50))";
		
		db.execSQL(CREATE_COOKIE_TABLE);
		db.execSQL(CREATE_CART_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only Cart is dropped. onCreate then recreates Cart empty, and its IF NOT EXISTS leaves
		// Cookie and its rows in place.
		final String DROP_CART_TABLE = "DROP TABLE Cart";
		
		db.execSQL(DROP_CART_TABLE);
		onCreate(db);
	}

	
}
