// Stands in for Couchbase Lite 1.x com.couchbase.lite.QueryRow: one emitted row and the document it came from.
package com.couchbase.lite;

public class QueryRow {
	private final Database database;
	final String documentId;
	private final Object key;
	private final Object value;

	QueryRow(Database database, String documentId, Object key, Object value) {
		this.database = database;
		this.documentId = documentId;
		this.key = key;
		this.value = value;
	}

	public Document getDocument() {
		return database.getDocument(documentId);
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
