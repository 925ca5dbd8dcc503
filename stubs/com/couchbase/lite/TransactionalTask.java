// Stands in for Couchbase Lite 1.x com.couchbase.lite.TransactionalTask: false rolls the transaction back.
package com.couchbase.lite;

public interface TransactionalTask {
	boolean run();
}
