// Stands in for Couchbase Lite 1.x com.couchbase.lite.Manager: opens databases under the context's files directory.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Manager {
	public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

	private final File directory;
	private final Map<String, Database> databases = new HashMap<>();

	public Manager(Context context, ManagerOptions options) throws IOException {
		directory = context.getFilesDir();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create directory " + directory);
		}
	}

	public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
		Database database = databases.get(name);
		if (database == null) {
			// Any name is accepted here, while Couchbase Lite refuses a name that is not a valid
			// database name.
			database = new Database(new File(directory, name + ".cblite2"));
			databases.put(name, database);
		}
		return database;
	}

	public synchronized void close() {
		for (Database database : databases.values()) {
			database.close();
		}
		databases.clear();
	}

	public File getDirectory() {
		return directory;
	}
}
