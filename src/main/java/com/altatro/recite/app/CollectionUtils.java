/*
 * Static helpers that create ArrayLists, test a collection for being non-null and non-empty, and
 * join a collection into quoted text, giving null for null or empty input.
 */
package com.altatro.recite.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class CollectionUtils {
	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}

	public static <E> ArrayList<E> newArrayListOf(E... elements) {
		// initial capacity with about 10% headroom plus 5
		int capacity = (elements.length * 110) / 100 + 5;
		ArrayList<E> list = new ArrayList<E>(capacity);
		Collections.addAll(list, elements);
		return list;
	}

	public static String joinQuoted(Collection<?> collection) {
		if (isNotEmpty(collection)) {
			// Example: [a, b] loses its brackets, each comma becomes quote-comma-quote, and then
			// every space goes, giving 'a','b'. Spaces inside elements are dropped too.
			return ("'" + collection.toString().replaceAll("^\\[|\\]$", "").replaceAll(",", "','") + "'").replaceAll(" ", "");
		} else {
			return null;
		}
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && collection.size() > 0;
	}
}
