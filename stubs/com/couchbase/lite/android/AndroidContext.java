// Stands in for Couchbase Lite 1.x com.couchbase.lite.android.AndroidContext: the app context's files directory.
package com.couchbase.lite.android;

import com.couchbase.lite.Context;

import java.io.File;

public class AndroidContext implements Context {
	private final android.content.Context wrappedContext;

	public AndroidContext(android.content.Context wrappedContext) {
		this.wrappedContext = wrappedContext;
	}

	@Override
	public File getFilesDir() {
		return wrappedContext.getFilesDir();
	}
}
