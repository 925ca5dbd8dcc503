// Stands in for Couchbase Lite 1.x com.couchbase.lite.Predicate: a query's post filter.
package com.couchbase.lite;

public interface Predicate<T> {
	boolean apply(T type);
}
