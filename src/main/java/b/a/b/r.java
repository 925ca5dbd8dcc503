package b.a.b;

import java.util.List;

/**
 * A group of items that share a key.
 */
public final class r<K, V> extends t<V> {

	private final K key;

	r(K key, List<V> items) {
		super(items);
		this.key = key;
	}

	public K getKey() {
		return key;
	}
}
