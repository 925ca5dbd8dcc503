// Stands in for Couchbase Lite 1.x com.couchbase.lite.Query: rows of a view in CouchDB key order (then by
// document id), inclusive key range, descending, post filter, then limit.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
	private final View view;
	private Object startKey;
	private Object endKey;
	private boolean descending;
	private int limit = Integer.MAX_VALUE;
	private Predicate<QueryRow> postFilter;

	Query(View view) {
		this.view = view;
	}

	public void setStartKey(Object startKey) {
		this.startKey = Database.roundTrip(startKey);
	}

	public void setEndKey(Object endKey) {
		this.endKey = Database.roundTrip(endKey);
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPostFilter(Predicate<QueryRow> postFilter) {
		this.postFilter = postFilter;
	}

	public QueryEnumerator run() throws CouchbaseLiteException {
		final List<QueryRow> rows = new ArrayList<>();
		Mapper mapper = view.mapper;
		if (mapper == null) {
			throw new CouchbaseLiteException("View has no map function");
		}
		try {
			// Each run maps every document again, so it costs a pass over all documents, whereas
			// Couchbase Lite keeps emitted rows in the view's index and maps only documents
			// changed since the index was last updated.
			for (final Map<String, Object> document : view.database.allDocuments()) {
				final String documentId = (String) document.get("_id");
				try {
					mapper.map(document, new Emitter() {
						@Override
						public void emit(Object key, Object value) {
							rows.add(new QueryRow(view.database, documentId, Database.roundTrip(key), Database.roundTrip(value)));
						}
					});
				} catch (RuntimeException e) {
					// a map function that fails on one document leaves that document out
				}
			}
		} catch (RuntimeException e) {
			throw new CouchbaseLiteException(e);
		}
		Comparator<QueryRow> order = new Comparator<QueryRow>() {
			@Override
			public int compare(QueryRow a, QueryRow b) {
				int result = JsonCollator.compare(a.getKey(), b.getKey());
				return result != 0 ? result : JsonCollator.compare(a.documentId, b.documentId);
			}
		};
		Collections.sort(rows, descending ? Collections.reverseOrder(order) : order);
		Object low = descending ? endKey : startKey;
		Object high = descending ? startKey : endKey;
		List<QueryRow> result = new ArrayList<>();
		for (QueryRow row : rows) {
			if (result.size() >= limit) {
				break;
			}
			if (low != null && JsonCollator.compare(row.getKey(), low) < 0
					|| high != null && JsonCollator.compare(row.getKey(), high) > 0) {
				continue;
			}
			if (postFilter == null || postFilter.apply(row)) {
				result.add(row);
			}
		}
		return new QueryEnumerator(result);
	}
}
