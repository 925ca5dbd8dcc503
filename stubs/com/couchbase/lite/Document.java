// Stands in for Couchbase Lite 1.x com.couchbase.lite.Document: a handle on one stored JSON document;
// the last writer wins (no revisions).
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Document {
	private final Database database;
	private final String documentId;

	public Document(Database database, String documentId) {
		this.database = database;
		this.documentId = documentId == null ? UUID.randomUUID().toString() : documentId;
	}

	public Object getProperty(String key) {
		Map<String, Object> properties = getProperties();
		return properties == null ? null : properties.get(key);
	}

	public Map<String, Object> getProperties() {
		return database.readProperties(documentId);
	}

	public Map<String, Object> getUserProperties() {
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> properties = getProperties();
		if (properties != null) {
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				if (!entry.getKey().startsWith("_")) {
					result.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return result;
	}

	public void putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
		try {
			database.writeProperties(documentId, properties);
		} catch (RuntimeException e) {
			throw new CouchbaseLiteException(e);
		}
	}

	public boolean delete() throws CouchbaseLiteException {
		try {
			return database.markDeleted(documentId);
		} catch (RuntimeException e) {
			throw new CouchbaseLiteException(e);
		}
	}

	public void purge() throws CouchbaseLiteException {
		try {
			database.purge(documentId);
		} catch (RuntimeException e) {
			throw new CouchbaseLiteException(e);
		}
	}
}
