package fluent.core.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fluent.core.collect.function.BiPredicate;
import fluent.core.collect.function.Function;
import fluent.core.collect.function.Predicate;

/**
 * An ordered sequence of items. Every operation returns a new sequence and leaves this one as it
 * is.
 */
public class Sequence<T> {

	final List<T> items;

	Sequence(List<T> items) {
		this.items = items;
	}

	public static <T> Sequence<T> from(Iterable<? extends T> source) {
		List<T> list = new ArrayList<T>();
		for (T item : source) {
			list.add(item);
		}
		return new Sequence<T>(list);
	}

	public static <T> Sequence<T> from(T[] source) {
		return new Sequence<T>(new ArrayList<T>(Arrays.asList(source)));
	}

	/** Keeps the items that pass the test. */
	public Sequence<T> filter(Predicate<? super T> test) {
		List<T> list = new ArrayList<T>();
		for (T item : items) {
			if (test.test(item)) {
				list.add(item);
			}
		}
		return new Sequence<T>(list);
	}

	/** Keeps the items that pass the test, given each item and its index. */
	public Sequence<T> filterWithIndex(BiPredicate<? super T, ? super Integer> test) {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < items.size(); i++) {
			if (test.test(items.get(i), i)) {
				list.add(items.get(i));
			}
		}
		return new Sequence<T>(list);
	}

	public int size() {
		return items.size();
	}

	/** A new modifiable list of the items. */
	public List<T> toList() {
		return new ArrayList<T>(items);
	}

	/** Sorted ascending by the key each item gives; items with equal keys keep their order. */
	public Sequence<T> sortedBy(final Function<? super T, ? extends Comparable> key) {
		List<T> list = toList();
		Collections.sort(list, new Comparator<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(T x, T y) {
				return key.apply(x).compareTo(key.apply(y));
			}
		});
		return new Sequence<T>(list);
	}

	/** One group per key, in order of the key's first item; each group keeps its items' order. */
	public <K> Sequence<Group<K, T>> groupBy(Function<? super T, ? extends K> key) {
		Map<K, List<T>> groups = new LinkedHashMap<K, List<T>>();
		for (T item : items) {
			K k = key.apply(item);
			List<T> group = groups.get(k);
			if (group == null) {
				group = new ArrayList<T>();
				groups.put(k, group);
			}
			group.add(item);
		}
		List<Group<K, T>> list = new ArrayList<Group<K, T>>();
		for (Map.Entry<K, List<T>> e : groups.entrySet()) {
			list.add(new Group<K, T>(e.getKey(), e.getValue()));
		}
		return new Sequence<Group<K, T>>(list);
	}
}
