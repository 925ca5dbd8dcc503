// Stands in for Couchbase Lite 1.x com.couchbase.lite.QueryEnumerator: the rows of one run, fixed when it ran.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterator<QueryRow> {
	private final List<QueryRow> rows;
	private int nextRow;

	QueryEnumerator(List<QueryRow> rows) {
		this.rows = rows;
	}

	public int getCount() {
		return rows.size();
	}

	public QueryRow getRow(int index) {
		return rows.get(index);
	}

	@Override
	public boolean hasNext() {
		return nextRow < rows.size();
	}

	@Override
	public QueryRow next() {
		return rows.get(nextRow++);
	}
}
