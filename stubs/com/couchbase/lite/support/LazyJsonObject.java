// Stands in for Couchbase Lite 1.x com.couchbase.lite.support.LazyJsonObject: only its type and Map.get are used;
// the project never makes one.
package com.couchbase.lite.support;

import java.util.AbstractMap;

public abstract class LazyJsonObject<K, V> extends AbstractMap<K, V> {
}
