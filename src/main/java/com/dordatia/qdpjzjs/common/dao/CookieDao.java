/*
 * Saves an Apache HttpClient cookie store in the Cookie table and rebuilds a store from that
 * table. insertCookie replaces the whole table with the cookies the store holds at that moment.
 * getCookieStore reads every row back into a new BasicCookieStore. Only version, name, value,
 * domain, path and expiry are kept, so other cookie attributes are not restored.
 */
package com.dordatia.qdpjzjs.common.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 本地存储Cookie
 *
 */
public class CookieDao extends CommonDao{
	//表名
	private final String TABLE_NAME = "Cookie";
	
	public CookieDao(Context context) {
		super(context);
	}
	
	/**
	 * 插入新的Cookie
	 * @param cookieStore
	 */
	public void insertCookie(CookieStore cookieStore) {
		SQLiteDatabase db = getWritableDatabase();
		//先删除数据库中的Cookie，再重新插入数据
		db.execSQL("DELETE FROM "+TABLE_NAME);
		
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			ContentValues values = new ContentValues();
			values.put("version", cookie.getVersion());
			values.put("name", cookie.getName());
			values.put("value", cookie.getValue());
			values.put("domain", cookie.getDomain());
			values.put("path", cookie.getPath());
			// A cookie without an expiry date leaves the column NULL, and getCookieStore then
			// skips parsing for that row.
			if(cookie.getExpiryDate() != null) {
				values.put("expiry", cookie.getExpiryDate().toString());
			}
			db.insert(TABLE_NAME, null, values);
		}
		
		db.close();
	}
	
	/**
	 * 获取本地保存的Cookie
	 * @return
	 */
	public BasicCookieStore getCookieStore() {
		BasicCookieStore cookieStore = new BasicCookieStore();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(sql, null);
		// Expiry is written with Date.toString() and parsed with that same pattern. A value that
		// fails to parse is printed, and the cookie is still added without an expiry date.
		DateFormat df1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		while(cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			// Name and value are read as stored; a row written by insertCookie always has both
			// columns set.
			BasicClientCookie cookie = new BasicClientCookie(name, value);
			cookie.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
			cookie.setPath(cursor.getString(cursor.getColumnIndex("path")));
			cookie.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
			try {
				String expiry = cursor.getString(cursor.getColumnIndex("expiry"));
				// A NULL expiry gives a cookie with no expiry date set.
				if(expiry !=null ) {
					cookie.setExpiryDate(df1.parse(expiry));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cookieStore.addCookie(cookie);
		}
		
		cursor.close();
		db.close();
		
		return cookieStore;
	}
}
