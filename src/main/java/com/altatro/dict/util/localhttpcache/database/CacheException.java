/*
 * Checked exception with a message, thrown when the cache database or its table cannot be created.
 */
package com.altatro.dict.util.localhttpcache.database;

public final class CacheException extends Exception
{
	private static final long serialVersionUID = 5502128780973894350L;

	public CacheException(final String info)
	{
		super(info);
	}
}
