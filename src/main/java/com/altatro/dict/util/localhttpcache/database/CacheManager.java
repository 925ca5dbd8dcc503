/*
 * Keeps one shared CacheDbHelper for "cache.db", created lazily from JniApi.appcontext when init
 * or getHelper runs. close releases it and clears the field, so the next getHelper opens a new
 * one. dropTable does nothing until a helper exists. Creation, close and dropTable are
 * synchronized on the class.
 */
package com.altatro.dict.util.localhttpcache.database;

import com.altatro.dict.util.JniApi;

public final class CacheManager {
	private static final String dbName = "cache.db";
	private static final int dbVersion = 1;
	private static CacheDbHelper helper = null;

	public static void init() {		  
		ensureCreated();
	}

	private synchronized static void ensureCreated() {
		if (helper == null) {
			helper = new CacheDbHelper(JniApi.appcontext, dbName, null, dbVersion);
		}
	}

	public static CacheDbHelper getHelper() throws CacheException {
		ensureCreated();
		if (helper == null) {
			throw new CacheException("DB not created.");
		}
		return helper;
	}
	
	public synchronized static void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}
	
	public synchronized static void dropTable(final Class<?> clazz) {
		if (helper != null) {
			helper.dropTable(clazz);
		}
	}
}
