package fluent.table;

import fluent.core.collect.function.BiConsumer;
import fluent.core.collect.function.BiFunction;
import fluent.core.collect.function.BiPredicate;
import fluent.core.collect.function.Entry2;
import fluent.core.collect.function.Function;
import fluent.core.collect.function.Predicate;
import fluent.core.collect.function.Supplier;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * A key/value table whose entries are read in iteration order. Keys are not required to be unique,
 * so derived views can hold several entries with the same key.
 */
public interface FluentTable<K, V>
        extends Iterable<Entry2<K, V>>
{

    /**
     * Maps every value in this table to the result of the given function.
     */
    <W> FluentTable<K, W> mapEntries(BiFunction<K, V, W> function);

    /**
     * Wraps the {@code predicate} into a bipredicate by ignoring its second parameter (the value)
     */
    FluentTable<K, V> filterKeys(Predicate<K> predicate);

    /**
     * Maps every value in this multimap to a replacement value using the given function.
     */
    <W> FluentTable<K, W> mapValues(Function<V, W> function);

    /**
     * Wraps the {@code predicate} into a bipredicate by ignoring its first parameter (the key)
     */
    FluentTable<K, V> filterValues(Predicate<V> predicate);

    /**
     * Immutable key/value pair used as the entry type of every derived table. Null keys and values
     * are stored as given.
     */
    final class Cell<K, V>
            implements Entry2<K, V>
    {
        private final K key;
        private final V value;

        Cell(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public final K key()
        {
            return key;
        }

        @Override
        public final V value()
        {
            return value;
        }

        /**
         * Creates a new cell on every call, so identical pairs are never shared or cached.
         */
        public static <K, V> Cell<K, V> of(K key, V value)
        {
            return new Cell<>(key, value);
        }
    }

    /**
     * Copy the items of this table into a map.
     */
    <A extends Map<? super K, ? super V>> A copyTo(A collector);

    /**
     * Gather the items of this table into a multimap.
     * <p>
     * The values of this table are consumed and copied to collections, which in turn form the collection values in the
     * {@code collector} map. The {@code factory} supplies the value collections.
     */
    <A extends Map<? super K, C>, C extends Collection<? super V>> A copyToGrouped(A collector, Supplier<C> factory);

    /**
     * Calls the action with the key and value of every entry of this table.
     */
    void forEach(BiConsumer<? super K, ? super V> action);

    /**
     * Checks if this table is empty
     */
    boolean isEmpty();

    /**
     * Maps every value to an iterable produced by the given function
     */
    <W> FluentTable<K, Iterable<W>> flatMapEntries(BiFunction<? super K, ? super V, Iterable<W>> function);

    /**
     * Check if any entry matches the given bipredicate
     */
    boolean anyMatch(BiPredicate<? super K, ? super V> predicate);

    /**
     * Get a iterable of the keys of this table
     */
    Iterable<K> keys();

    /**
     * Check if no item in the table matches the given bipredicate
     */
    boolean noneMatch(BiPredicate<? super K, ? super V> predicate);

    /**
     * Get a iterable of the values of this table
     */
    Iterable<V> values();

    /**
     * Get a iterable entries in this table
     */
    Iterable<Entry2<K, V>> entries();

    /**
     * Check if this table does not contain any entry that matches the given bipredicate
     */
    boolean noMatchFound(BiPredicate<? super K, ? super V> predicate);

    /**
     * Get the first entry in the table
     */
    Entry2<K, V> firstOrNull();

    /**
     * Assumes the table has exactly one item and returns the item, or throws an error otherwise
     *
     * @throws NoSuchElementException if the table is empty
     * @throws IllegalStateException  if the table contains more than one item
     */
    Entry2<K, V> onlyEntry();

    /**
     * Same as {@link #firstOrNull()}
     */
    Entry2<K, V> head();

    /**
     * Convenience method that wraps the values in this table in a singleton iterable
     */
    FluentTable<K, Iterable<V>> wrapValues();

    /**
     * Create a new table where the keys and values create the new values and keys
     */
    FluentTable<V, K> inverse();

    /**
     * Keep only the entries of this table that match the bipredicate
     */
    FluentTable<K, V> filter(BiPredicate<? super K, ? super V> predicate);

    /**
     * Create a new table that contains the items of this table and the other table.
     * <p>
     * Entries in other will override equal entries in this.
     */
    FluentTable<K, V> flatMap(FluentTable<K, V> other);

    /**
     * Return a {@link FluentTable} with the entries of this table sorted by key according to the
     * comparator.
     */
    FluentTable<K, V> sorted(Comparator<? super K> ordering);

    /**
     * Static implementations behind AbstractFluentTable. Each takes the table as its first
     * argument so any FluentTable can reuse them.
     */
    abstract class FluentTables
    {
        /**
         * The class is abstract and its constructor private, so it is never instantiated.
         */
        private FluentTables()
        {
        }

        /**
         * Get the first entry of the table, or null if it is empty.
         */
        public static <K, V> Entry2<K, V> firstOrNull(final FluentTable<K, V> table)
        {
            // Reads at most one entry. An empty table gives null, which a present entry never does
            // unless the iterator itself yields null.
            Iterator<Entry2<K, V>> it = table.entries()
                                             .iterator();
            return it.hasNext() ? it.next() : null;
        }

        /**
         * Assumes the table has exactly one item and returns the item, or throws an error otherwise
         *
         * @throws NoSuchElementException if the table is empty
         * @throws IllegalStateException  if the table contains more than one item
         */
        public static <K, V> Entry2<K, V> onlyEntry(FluentTable<K, V> table)
        {
            // Reads at most two entries, so a large or lazy table is not walked in full just to
            // detect a second item.
            Iterator<Entry2<K, V>> it = table.entries()
                                             .iterator();
            if (!it.hasNext()) {
                throw new NoSuchElementException();
            }
            Entry2<K, V> first = it.next();
            if (it.hasNext()) {
                throw new IllegalStateException();
            }
            return first;
        }

        /**
         * Convenience method that wraps the values in this table in a singleton iterable
         */
        public static <K, V> FluentTable<K, Iterable<V>> wrapValues(FluentTable<K, V> table)
        {
            // The value is wrapped and the key kept. For example (a, 5) becomes (a, [5]).
            return table.mapValues(new SingletonWrapper());
        }

        /**
         * Calls the action with the key and value of every entry of the table, in order.
         */
        public static <K, V> void forEach(final FluentTable<K, V> table, final BiConsumer<? super K, ? super V> action)
        {
            for (Entry2<K, V> entry : table.entries()) {
                action.accept(entry.key(),
                              entry.value());
            }
        }

        /**
         * Keep only the entries of the given table that match the bipredicate
         */
        public static <K, V> FluentTable<K, V> filter(FluentTable<K, V> table,
                                                      final BiPredicate<? super K, ? super V> predicate)
        {
            // The result is a lazy view: the predicate runs while iterating, not here.
            return new FilteredTable(table,
                                     predicate);
        }

        /**
         * Create a table view that is inverted (values become the keys and vice versa)
         */
        public static <K, V> FluentTable<V, K> inverse(FluentTable<K, V> table)
        {
            // The result is a lazy view. Repeated values become repeated keys, because nothing is
            // merged.
            return new InvertedTable(table);
        }

        public static <K, V> boolean isEmpty(FluentTable<K, V> table)
        {
            // On a filtered view this runs the predicate until the first match, so it is not free.
            return !table.iterator()
                         .hasNext();
        }

        /**
         * Same as {@link FluentTable#firstOrNull()}
         */
        public static <K, V> Entry2<K, V> head(FluentTable<K, V> table)
        {
            return table.firstOrNull();
        }

        /**
         * Wraps the {@code predicate} into a bipredicate by ignoring its second parameter (the value)
         */
        public static <K, V> FluentTable<K, V> filterKeys(FluentTable<K, V> table, Predicate<K> predicate)
        {
            // The value is passed to the wrapper but never tested.
            return filter(table,
                          new KeyPredicate(predicate));
        }

        /**
         * Wraps the {@code predicate} into a bipredicate by ignoring its first parameter (the key)
         */
        public static <K, V> FluentTable<K, V> filterValues(FluentTable<K, V> table, Predicate<V> predicate)
        {
            // The key is passed to the wrapper but never tested.
            return filter(table,
                          new ValuePredicate(predicate));
        }

        /**
         * Maps every value in this multimap lazily to a replacement value using the given function.
         */
        public static <K, V, W> FluentTable<K, W> mapValues(FluentTable<K, V> table, Function<V, W> fun)
        {
            // The function runs on every iteration, not once, so side effects repeat on each pass.
            return new MappedValueTable(table,
                                        fun);
        }

        /**
         * Creates a lazy view with the same keys as this table and the results of the given function as values.
         * <p>
         * The function is applied on each access.
         */
        public static <K, V, W> FluentTable<K, Iterable<W>> flatMapEntries(FluentTable<K, V> table,
                                                                           BiFunction<? super K, ? super V, Iterable<W>> fun)
        {
            return new FlatMappedTable(table,
                                       fun);
        }

        /**
         * Maps every value in this table to the result of the given function.
         */
        public static <K, V, W> FluentTable<K, W> transformEntries(FluentTable<K, V> table, BiFunction<K, V, W> fun)
        {
            return new MappedEntryView(table,
                                       fun);
        }

        /**
         * Iterable over the keys of this table
         */
        public static <K, V> Iterable<K> keys(FluentTable<K, V> table)
        {
            // The result is a lazy view over entries(), and remove() on its iterator goes through
            // to the source.
            Iterable<Entry2<K, V>> entries = table.entries();
            return new KeyIterable(entries);
        }

        /**
         * Iterable over the values of this table
         */
        public static <K, V> Iterable<V> values(FluentTable<K, V> table)
        {
            Iterable<Entry2<K, V>> entries = table.entries();
            return new ValueIterable(entries);
        }

        /**
         * Create a new table that contains the items of this table and the other table.
         * <p>
         * Entries in other will override equal entries in this.
         */
        public static <K, V> FluentTable<K, V> flatMap(FluentTable<K, V> table, FluentTable<K, V> other)
        {
            // A HashMap drops the order of both tables and keeps one entry per key.
            HashMap<K, V> map = new HashMap<>();
            table.copyTo(map);
            // Copied second so its values replace those of table for equal keys. For example {a=1,
            // b=2} with {b=3} gives {a=1, b=3}.
            other.copyTo(map);
            // The result wraps the live entry set of a map that nothing else holds.
            return ofEntries(map.entrySet());
        }

        /**
         * Copy the items of this table into a map.
         */
        public static <K, V, A extends Map<? super K, ? super V>> A toMap(FluentTable<K, V> table,
                                                                          A collector)
        {
            // Entries are copied in iteration order, so with duplicate keys the last value wins.
            // The collector passed in is the one returned.
            for (Entry2<K, V> entry : table) {
                collector.put(entry.key(),
                              entry.value());
            }
            return collector;
        }

        /**
         * Gather the items of this table into a multimap.
         * <p>
         * The values of this table are consumed and copied to collections, which in turn form the collection values in the
         * {@code collector} map. The {@code factory} supplies the value collections.
         */
        public static <K, V, A extends Map<? super K, C>, C extends Collection<? super V>> A toMultimap(
            FluentTable<K, V> table, A collector, Supplier<C> factory)
        {
            for (Entry2<K, V> entry : table) {
                C values = collector.get(entry.key());
                if (values == null) {
                    values = factory.get();
                    collector.put(entry.key(),
                                  values);
                }
                values.add(entry.value());
            }
            return collector;
        }

        /**
         * Sort the table by key according to the given {@code comparator}
         */
        public static <K, V> FluentTable<K, V> sorted(FluentTable<K, V> table, Comparator<? super K> ordering)
        {
            // Keys that the comparator treats as equal collapse into one, with the last value
            // kept. For example b=1, a=2, b=3 gives a=2, b=3. A null comparator means the keys'
            // natural ordering.
            Map<K, V> map = new TreeMap<>(ordering);
            for (Entry2<K, V> e : table) {
                map.put(e.key(),
                        e.value());
            }

            return ofEntries(map.entrySet());
        }

        /**
         * Determine if any element in this iterable matches {@code predicate}.
         */
        public static <K, V> boolean anyMatch(FluentTable<K, V> table,
                                              BiPredicate<? super K, ? super V> predicate)
        {
            // Stops at the first match. An empty table gives false.
            for (Entry2<K, V> entry : table.entries()) {
                if (predicate.test(entry.key(),
                                   entry.value())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Determine if no elements in this iterable match {@code predicate}.
         */
        public static <K, V> boolean noneMatch(FluentTable<K, V> table,
                                               BiPredicate<? super K, ? super V> predicate)
        {
            // Stops at the first match. An empty table gives true.
            for (Entry2<K, V> entry : table.entries()) {
                if (predicate.test(entry.key(),
                                   entry.value())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each Map.Entry is copied into a Cell as it is read, so later changes to the map entry
         * are not reflected in cells already returned.
         */
        public static <K, V> FluentTable<K, V> ofEntries(Iterable<Map.Entry<K, V>> table)
        {
            return new EntryWrapperTable(table);
        }
    }

    /**
     * Subclasses supply only entries(). Every other operation is final and goes through
     * FluentTables, so all tables behave the same.
     */
    abstract class AbstractFluentTable<K, V>
            implements FluentTable<K, V>
    {
        @Override
        public final boolean isEmpty()
        {
            // Relies on iterator(), which asks entries() for a fresh iterator on each call.
            return !iterator().hasNext();
        }

        @Override
        public final FluentTable<V, K> inverse()
        {
            return FluentTables.inverse(this);
        }

        /**
         * Check if no item in the table matches the given bipredicate
         */
        @Override
        public final boolean noneMatch(BiPredicate<? super K, ? super V> predicate)
        {
            return FluentTables.noneMatch(this,
                                          predicate);
        }

        /**
         * Check if this table does not contain any entry that matches the given bipredicate
         */
        @Override
        public final boolean noMatchFound(BiPredicate<? super K, ? super V> predicate)
        {
            // Gives the same answer as noneMatch, computed as the negation of anyMatch.
            return !FluentTables.anyMatch(this,
                                          predicate);
        }

        /**
         * Get the first entry of the table, or null if it is empty.
         */
        @Override
        public final Entry2<K, V> firstOrNull()
        {
            return FluentTables.firstOrNull(this);
        }

        /**
         * Assumes the table has exactly one item and returns the item, or throws an error otherwise
         *
         * @throws NoSuchElementException if the table is empty
         * @throws IllegalStateException  if the table contains more than one item
         */
        @Override
        public final Entry2<K, V> onlyEntry()
        {
            return FluentTables.onlyEntry(this);
        }

        @Override
        public final Entry2<K, V> head()
        {
            return FluentTables.head(this);
        }

        /**
         * Convenience method that wraps the values in this table in a singleton iterable
         */
        @Override
        public final FluentTable<K, Iterable<V>> wrapValues()
        {
            return FluentTables.wrapValues(this);
        }

        @Override
        public final void forEach(final BiConsumer<? super K, ? super V> action)
        {
            FluentTables.forEach(this,
                                 action);
        }

        @Override
        public final FluentTable<K, V> filter(final BiPredicate<? super K, ? super V> predicate)
        {
            return FluentTables.filter(this,
                                       predicate);
        }

        @Override
        public final FluentTable<K, V> filterKeys(Predicate<K> predicate)
        {
            return FluentTables.filterKeys(this,
                                           predicate);
        }

        @Override
        public final FluentTable<K, V> filterValues(Predicate<V> predicate)
        {
            return FluentTables.filterValues(this,
                                             predicate);
        }

        @Override
        public final <W> FluentTable<K, W> mapValues(Function<V, W> fun)
        {
            return FluentTables.mapValues(this,
                                          fun);
        }

        @Override
        public final <W> FluentTable<K, W> mapEntries(BiFunction<K, V, W> fun)
        {
            return FluentTables.transformEntries(this,
                                                 fun);
        }

        @Override
        public final <W> FluentTable<K, Iterable<W>> flatMapEntries(BiFunction<? super K, ? super V, Iterable<W>> fun)
        {
            return FluentTables.flatMapEntries(this,
                                               fun);
        }

        @Override
        public final <A extends Map<? super K, ? super V>> A copyTo(A collector)
        {
            return FluentTables.toMap(this,
                                      collector);
        }

        @Override
        public final <A extends Map<? super K, C>, C extends Collection<? super V>> A copyToGrouped(A collector,
                                                                                                    Supplier<C> factory)
        {
            return FluentTables.toMultimap(this,
                                           collector,
                                           factory);
        }

        @Override
        public final boolean anyMatch(BiPredicate<? super K, ? super V> predicate)
        {
            return FluentTables.anyMatch(this,
                                         predicate);
        }

        @Override
        public final FluentTable<K, V> sorted(Comparator<? super K> ordering)
        {
            return FluentTables.sorted(this,
                                       ordering);
        }

        @Override
        public final FluentTable<K, V> flatMap(FluentTable<K, V> other)
        {
            return FluentTables.flatMap(this,
                                        other);
        }

        /**
         * Returns an iterator over the entries of this table.
         */
        @Override
        public Iterator<Entry2<K, V>> iterator()
        {
            // Asks entries() anew on each call, so every iteration starts from the beginning of
            // the source.
            return entries().iterator();
        }

        @Override
        public final Iterable<K> keys()
        {
            return FluentTables.keys(this);
        }

        @Override
        public final Iterable<V> values()
        {
            return FluentTables.values(this);
        }
    }

}
