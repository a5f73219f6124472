/*
 * Holds the cookie store shared by all requests as static state and moves it to and from storage
 * through CookieDao.
 */
package com.dordatia.qdpjzjs.common.http;

import android.content.Context;

import com.dordatia.qdpjzjs.common.dao.CookieDao;

import org.apache.http.client.CookieStore;

public class Session {
	public static String NAME = "JSESSIONID";
	public static String ID;
	/**
	 * AsyncNetRequest reads it before each request and replaces it after a 200 response that
	 * carries cookies.
	 */
	public static CookieStore cookieStore;

	public static void saveCookieStore(Context context, CookieStore cookieStore) {
		CookieDao cookieDao = new CookieDao(context);
		cookieDao.insertCookie(cookieStore);
	}

	/**
	 * Replaces the shared store with whatever CookieDao returns.
	 */
	public static void initCookieStore(Context context) {
		CookieDao cookieDao = new CookieDao(context);
		cookieStore = cookieDao.getCookieStore();
	}
}
