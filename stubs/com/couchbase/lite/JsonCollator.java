// Part of the Couchbase Lite 1.x stand-in: CouchDB view collation of JSON values
// (null < false < true < numbers < strings < arrays < objects).
package com.couchbase.lite;

import java.util.List;
import java.util.Map;

final class JsonCollator {
	private JsonCollator() {
	}

	static int compare(Object a, Object b) {
		int typeA = rank(a);
		int typeB = rank(b);
		if (typeA != typeB) {
			return typeA < typeB ? -1 : 1;
		}
		switch (typeA) {
			case 3:
				return compareNumbers((Number) a, (Number) b);
			case 4:
				return compareStrings((String) a, (String) b);
			case 5:
				List<?> listA = (List<?>) a;
				List<?> listB = (List<?>) b;
				for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
					int result = compare(listA.get(i), listB.get(i));
					if (result != 0) {
						return result;
					}
				}
				return Integer.compare(listA.size(), listB.size());
			// Two maps always tie here, whatever their contents, unlike CouchDB view collation,
			// which orders objects by comparing their keys and then their values pair by pair.
			default:
				return 0;
		}
	}

	private static int rank(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 2 : 1;
		}
		if (value instanceof Number) {
			return 3;
		}
		if (value instanceof String) {
			return 4;
		}
		if (value instanceof List) {
			return 5;
		}
		if (value instanceof Map) {
			return 6;
		}
		throw new IllegalArgumentException("Not a JSON value: " + value.getClass());
	}

	private static int compareNumbers(Number a, Number b) {
		boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
		return whole ? Long.compare(a.longValue(), b.longValue()) : Double.compare(a.doubleValue(), b.doubleValue());
	}

	/**
	 * Unicode-collation order for the text the app keys on: punctuation before digits before letters, letters
	 * compared without case first, then lower case before upper case.
	 */
	private static int compareStrings(String a, String b) {
		int tieBreak = 0;
		for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
			char ca = a.charAt(i);
			char cb = b.charAt(i);
			if (ca == cb) {
				continue;
			}
			int result = Integer.compare(weight(ca), weight(cb));
			if (result != 0) {
				return result;
			}
			if (tieBreak == 0) {
				tieBreak = Character.isLowerCase(ca) ? -1 : 1;
			}
		}
		return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : tieBreak;
	}

	private static int weight(char c) {
		if (Character.isLetter(c)) {
			return 0x20000 + Character.toLowerCase(c);
		}
		if (Character.isDigit(c)) {
			return 0x10000 + c;
		}
		return c;
	}
}
