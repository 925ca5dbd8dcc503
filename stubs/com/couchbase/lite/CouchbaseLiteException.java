// Stands in for Couchbase Lite 1.x com.couchbase.lite.CouchbaseLiteException (the native library can't run here).
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
	public CouchbaseLiteException(String message) {
		super(message);
	}

	public CouchbaseLiteException(Throwable cause) {
		super(cause);
	}
}
