package com.altatro.dict.util.localhttpcache.store;

import com.altatro.dict.util.localhttpcache.database.CacheManager;
import com.altatro.dict.util.localhttpcache.entities.HttpCacheEntity;
import com.j256.ormlite.dao.Dao;

/**
 * Reads and writes cached response texts in cache.db, one row per URL.
 */
public final class HttpCacheDao {

	private static Dao<HttpCacheEntity, String> dao() throws Exception {
		return CacheManager.getHelper().getDao(HttpCacheEntity.class);
	}

	public static void save(HttpCacheEntity entity) throws Exception {
		dao().createOrUpdate(entity);
	}

	/**
	 * The stored text, or null when nothing is cached for the URL.
	 */
	public static String getJsonByUrl(String url) throws Exception {
		HttpCacheEntity entity = dao().queryForId(url);
		return entity == null ? null : entity.json;
	}
}
