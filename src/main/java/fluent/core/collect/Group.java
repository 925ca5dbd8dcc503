package fluent.core.collect;

import java.util.List;

/**
 * A group of items that share a key.
 */
public final class Group<K, V> extends Sequence<V> {

	private final K key;

	Group(K key, List<V> items) {
		super(items);
		this.key = key;
	}

	public K getKey() {
		return key;
	}
}
