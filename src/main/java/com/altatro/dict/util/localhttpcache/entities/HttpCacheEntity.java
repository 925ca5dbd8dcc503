/*
 * Maps one row of the http_cache table that HttpCacheDao reads and writes: the request URL as key
 * and the response text stored for it.
 */
package com.altatro.dict.util.localhttpcache.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One cached response text, keyed by the full request URL.
 */
@DatabaseTable(tableName = "http_cache")
public class HttpCacheEntity {
	/**
	 * Primary key, so saving an entity for a URL already stored replaces that row.
	 */
	@DatabaseField(id = true)
	public String url;

	@DatabaseField(dataType = DataType.LONG_STRING)
	public String json;

	public HttpCacheEntity() {
	}

	public HttpCacheEntity(String url, String json) {
		this.url = url;
		this.json = json;
	}
}
