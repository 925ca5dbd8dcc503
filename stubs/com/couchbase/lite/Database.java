// Stands in for Couchbase Lite 1.x com.couchbase.lite.Database: documents kept as JSON rows in SQLite
// (android.database), views computed from their map functions at query time.
package com.couchbase.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.couchbase.lite.replicator.Replication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database {
	private static final Gson GSON = new GsonBuilder().serializeNulls()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private final SQLiteDatabase db;
	private final Map<String, View> views = new HashMap<>();

	Database(File directory) throws CouchbaseLiteException {
		try {
			directory.mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(new File(directory, "db.sqlite3"), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS docs (id TEXT PRIMARY KEY, json TEXT, deleted INTEGER DEFAULT 0)");
		} catch (RuntimeException e) {
			throw new CouchbaseLiteException(e);
		}
	}

	public boolean close() {
		db.close();
		return true;
	}

	public synchronized View getView(String name) {
		View view = views.get(name);
		if (view == null) {
			view = new View(this);
			views.put(name, view);
		}
		return view;
	}

	public boolean runInTransaction(TransactionalTask task) {
		boolean ok = false;
		db.beginTransaction();
		try {
			ok = task.run();
			if (ok) {
				db.setTransactionSuccessful();
			}
		} catch (RuntimeException e) {
			ok = false;
		} finally {
			db.endTransaction();
		}
		return ok;
	}

	public Replication createPullReplication(URL remote) {
		return new Replication(this, remote, true);
	}

	public Replication createPushReplication(URL remote) {
		return new Replication(this, remote, false);
	}

	public Document getExistingDocument(String documentId) {
		return readProperties(documentId) == null ? null : new Document(this, documentId);
	}

	public Document getDocument(String documentId) {
		return new Document(this, documentId);
	}

	/** The stored body with "_id" added, or null when missing or deleted. */
	Map<String, Object> readProperties(String documentId) {
		if (documentId == null) {
			return null;
		}
		Cursor c = db.rawQuery("SELECT json FROM docs WHERE id = ? AND deleted = 0", new String[]{documentId});
		try {
			return c.moveToFirst() ? withId(documentId, c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/** Every live document as its map-function input, in id order. */
	List<Map<String, Object>> allDocuments() {
		List<Map<String, Object>> documents = new ArrayList<>();
		Cursor c = db.rawQuery("SELECT id, json FROM docs WHERE deleted = 0 ORDER BY id", null);
		try {
			while (c.moveToNext()) {
				documents.add(withId(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return documents;
	}

	void writeProperties(String documentId, Map<String, Object> properties) {
		Map<String, Object> body = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (!entry.getKey().startsWith("_")) {
				body.put(entry.getKey(), entry.getValue());
			}
		}
		ContentValues values = new ContentValues();
		values.put("id", documentId);
		values.put("json", GSON.toJson(body));
		values.put("deleted", 0);
		db.insertWithOnConflict("docs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	boolean markDeleted(String documentId) {
		ContentValues values = new ContentValues();
		values.put("json", "{}");
		values.put("deleted", 1);
		return db.update("docs", values, "id = ?", new String[]{documentId}) > 0;
	}

	void purge(String documentId) {
		db.delete("docs", "id = ?", new String[]{documentId});
	}

	private static Map<String, Object> withId(String documentId, String json) {
		@SuppressWarnings("unchecked")
		Map<String, Object> properties = (Map<String, Object>) normalize(GSON.fromJson(json, Object.class));
		properties.put("_id", documentId);
		return properties;
	}

	/** JSON numbers come back as Integer when they fit, else Long, else Double; arrays as List, objects as Map. */
	@SuppressWarnings("unchecked")
	static Object normalize(Object value) {
		if (value instanceof Long) {
			long l = (Long) value;
			return l == (int) l ? Integer.valueOf((int) l) : value;
		}
		if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, normalize(list.get(i)));
			}
		} else if (value instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				entry.setValue(normalize(entry.getValue()));
			}
		}
		return value;
	}

	/** A key or value passed through JSON, as a stored document would give it back. */
	static Object roundTrip(Object value) {
		return value == null ? null : normalize(GSON.fromJson(GSON.toJson(value), Object.class));
	}
}
