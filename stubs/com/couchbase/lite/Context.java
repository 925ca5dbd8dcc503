// Stands in for Couchbase Lite 1.x com.couchbase.lite.Context: where the manager keeps its files.
package com.couchbase.lite;

import java.io.File;

public interface Context {
	File getFilesDir();
}
