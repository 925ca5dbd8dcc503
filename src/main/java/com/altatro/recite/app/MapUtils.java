/*
 * Static helpers that create an empty HashMap and test a map for being non-null and non-empty.
 */
package com.altatro.recite.app;

import java.util.HashMap;
import java.util.Map;

public final class MapUtils {

	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && map.size() > 0;
	}
}
