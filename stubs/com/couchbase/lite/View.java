// Stands in for Couchbase Lite 1.x com.couchbase.lite.View: a named map function, run over the live documents
// when a query runs (no stored index, so the version string is not needed).
package com.couchbase.lite;

public class View {
	final Database database;
	volatile Mapper mapper;

	View(Database database) {
		this.database = database;
	}

	public boolean setMap(Mapper mapBlock, String version) {
		mapper = mapBlock;
		return true;
	}

	public Query createQuery() {
		return new Query(this);
	}
}
