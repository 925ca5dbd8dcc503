/*
 * Tests FluentTable over a LinkedHashMap whose entry set each table wraps, so entries come out in
 * insertion order and later changes to the map show through the table. Each test builds its table
 * with table(...), reads it back as text or lists, and asserts order and values. For views, it
 * also checks that iteration re-reads the map. Removal through the table's iterators is checked to
 * reach the map, as are sorting, inversion with repeated keys, merging, copying, grouping and the
 * single-entry accessors with their exceptions.
 */
package fluent.table;

import fluent.core.collect.function.BiConsumer;
import fluent.core.collect.function.BiFunction;
import fluent.core.collect.function.BiPredicate;
import fluent.core.collect.function.Entry2;
import fluent.core.collect.function.Function;
import fluent.core.collect.function.Predicate;
import fluent.core.collect.function.Supplier;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FluentTableTest
{
    /**
     * Backing map shared by table() and the tests; JUnit makes a new test instance per test
     * method, so it starts empty each time, and its insertion order fixes the order of every
     * table.
     */
    private final Map<String, Integer> map = new LinkedHashMap<>();

    private FluentTable<String, Integer> table(Object... kv)
    {
        // Arguments alternate key, value; an odd count would read past the end of kv and throw.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], (Integer) kv[i + 1]);
        }
        // The table wraps the live entry set, not a copy, which the later map.put and map.clear
        // checks depend on.
        return FluentTable.FluentTables.ofEntries(map.entrySet());
    }

    private static <T> List<T> list(Iterable<T> items)
    {
        List<T> out = new ArrayList<>();
        for (T item : items) {
            out.add(item);
        }
        return out;
    }

    private static String text(FluentTable<?, ?> table)
    {
        StringBuilder out = new StringBuilder();
        for (Entry2<?, ?> e : table) {
            out.append(e.key()).append('=').append(e.value()).append(' ');
        }
        // Entries print as key=value separated by spaces; trim drops the trailing space, and an
        // empty table gives "".
        return out.toString().trim();
    }

    private static final Predicate<Integer> ODD = new Predicate<Integer>()
    {
        @Override
        public boolean test(Integer value)
        {
            // Java's % keeps the sign, so a negative odd value gives -1 and fails this test; the
            // data here is all positive.
            return value % 2 == 1;
        }
    };

    @Test
    public void ofEntriesReadsTheMapAndRemovesThroughIt()
    {
        FluentTable<String, Integer> t = table("a", 1, "b", 2);
        assertEquals("a=1 b=2", text(t));
        Iterator<Entry2<String, Integer>> it = t.iterator();
        it.next();
        // Removing a through the table's iterator must remove it from the backing map.
        it.remove();
        assertEquals("{b=2}", map.toString());
    }

    @Test
    public void keysAndValuesFollowTheEntries()
    {
        FluentTable<String, Integer> t = table("a", 1, "b", 2, "c", 3);
        assertEquals(Arrays.asList("a", "b", "c"), list(t.keys()));
        assertEquals(Arrays.asList(1, 2, 3), list(t.values()));
        // counted, then read: each pass starts from the first entry
        Iterable<String> keys = t.keys();
        assertEquals(3, list(keys).size());
        assertEquals(Arrays.asList("a", "b", "c"), list(keys));
        Iterator<Integer> values = t.values().iterator();
        values.next();
        // Removing through the values iterator also reaches the map, dropping the entry for a.
        values.remove();
        assertEquals("[b, c]", map.keySet().toString());
    }

    @Test
    public void mapValuesAndWrapValues()
    {
        FluentTable<String, Integer> t = table("a", 3, "b", 4);
        // Doubling gives 3 to 6 and 4 to 8 with the keys unchanged; wrapValues then puts each
        // value in a one-item collection, printed as [3].
        assertEquals("a=6 b=8", text(t.mapValues(new Function<Integer, Integer>()
        {
            @Override
            public Integer apply(Integer input)
            {
                return input * 2;
            }
        })));
        assertEquals("a=[3] b=[4]", text(t.wrapValues()));
    }

    @Test
    public void mapEntriesGivesTheMapperKeyAndValue()
    {
        FluentTable<String, Integer> t = table("a", 1, "b", 2);
        BiFunction<String, Integer, String> join = new BiFunction<String, Integer, String>()
        {
            @Override
            public String apply(String key, Integer value)
            {
                return key + value;
            }
        };
        assertEquals("a=a1 b=b2", text(t.mapEntries(join)));
        assertEquals("a=a1 b=b2", text(FluentTable.FluentTables.transformEntries(t, join)));
        // The mapper's list becomes the entry's value, so a=1 becomes a=[a, 1].
        assertEquals("a=[a, 1] b=[b, 2]", text(t.flatMapEntries(
                new BiFunction<String, Integer, Iterable<Object>>()
                {
                    @Override
                    public Iterable<Object> apply(String key, Integer value)
                    {
                        return Arrays.<Object>asList(key, value);
                    }
                })));
    }

    @Test
    public void filterKeepsMatchesAndRetestsOnEachPass()
    {
        FluentTable<String, Integer> t = table("a", 1, "b", 2, "c", 3);
        assertEquals("a=1 c=3", text(t.filterValues(ODD)));
        Iterable<String> odd = t.filterValues(ODD).keys();
        // Counting and then listing the same filtered keys must give the two odd keys both times,
        // so the filter is applied again on each pass.
        assertEquals(2, list(odd).size());
        assertEquals(Arrays.asList("a", "c"), list(odd));
        assertEquals("b=2", text(t.filterKeys(new Predicate<String>()
        {
            @Override
            public boolean test(String key)
            {
                return key.equals("b");
            }
        })));
        FluentTable<String, Integer> big = t.filter(new BiPredicate<String, Integer>()
        {
            @Override
            public boolean test(String key, Integer value)
            {
                return value > 1;
            }
        });
        assertEquals("b=2 c=3", text(big));
        // Added after big was built, d=4 passes value > 1 and must appear, so the filtered table
        // reads the map at iteration time.
        map.put("d", 4);
        assertEquals("b=2 c=3 d=4", text(big));
    }

    @Test
    public void inverseSwapsKeysAndValues()
    {
        FluentTable<Integer, String> inverse = table("a", 1, "b", 1).inverse();
        // Both entries map to 1, so the inverse has two entries with key 1; repeated keys are
        // kept, not merged.
        assertEquals("1=a 1=b", text(inverse));
        // counted, then read: each pass starts from the first entry
        Iterable<Integer> keys = inverse.keys();
        assertEquals(2, list(keys).size());
        assertEquals(Arrays.asList(1, 1), list(keys));
    }

    @Test
    public void sortedOrdersByKeyAndCollapsesEqualKeys()
    {
        FluentTable<String, Integer> t = table("b", 1, "a", 2, "B", 3);
        // With a null comparator keys use natural String order, where uppercase B sorts before a
        // and b.
        assertEquals("B=3 a=2 b=1", text(t.sorted(null)));
        // Ignoring case, b and B are one key: the first key b is kept and the later value 3
        // replaces 1.
        assertEquals("a=2 b=3", text(t.sorted(String.CASE_INSENSITIVE_ORDER)));
    }

    @Test
    public void flatMapLetsTheOtherTableWin()
    {
        FluentTable<String, Integer> other = FluentTable.FluentTables.ofEntries(
                Collections.singletonMap("b", 3).entrySet());
        // Where both tables have b, the other table's 3 replaces 2; the TreeMap prints keys
        // sorted.
        assertEquals("{a=1, b=3}", table("a", 1, "b", 2).flatMap(other).copyTo(new TreeMap<String, Integer>()).toString());
    }

    @Test
    public void copyToFillsTheGivenMap()
    {
        TreeMap<String, Integer> target = new TreeMap<>();
        // copyTo must return the very map it was given, checked by identity.
        assertTrue(table("b", 2, "a", 1).copyTo(target) == target);
        assertEquals("{a=1, b=2}", target.toString());
    }

    @Test
    public void copyToGroupedKeepsEveryValueOfARepeatedKey()
    {
        // Inverting a=1, b=2, c=1 gives 1=a, 2=b, 1=c; copyToGrouped makes one list per new key
        // from the supplier and appends each value, so key 1 gets [a, c].
        FluentTable<Integer, String> t = table("a", 1, "b", 2, "c", 1).inverse();
        Map<Integer, List<String>> grouped = t.copyToGrouped(new TreeMap<Integer, List<String>>(),
                                                             new Supplier<List<String>>()
                                                             {
                                                                 @Override
                                                                 public List<String> get()
                                                                 {
                                                                     return new ArrayList<>();
                                                                 }
                                                             });
        assertEquals("{1=[a, c], 2=[b]}", grouped.toString());
    }

    @Test
    public void forEachCallsTheActionForEveryEntry()
    {
        final StringBuilder seen = new StringBuilder();
        table("a", 1, "b", 2).forEach(new BiConsumer<String, Integer>()
        {
            @Override
            public void accept(String key, Integer value)
            {
                seen.append(key).append(value);
            }
        });
        // The action sees entries in map order.
        assertEquals("a1b2", seen.toString());
    }

    @Test
    public void matchQueries()
    {
        FluentTable<String, Integer> t = table("a", 2, "b", 3);
        BiPredicate<String, Integer> odd = new BiPredicate<String, Integer>()
        {
            @Override
            public boolean test(String key, Integer value)
            {
                return ODD.test(value);
            }
        };
        // Value 3 is odd, so anyMatch is true and both noneMatch and noMatchFound are false.
        assertTrue(t.anyMatch(odd));
        assertFalse(t.noneMatch(odd));
        assertFalse(t.noMatchFound(odd));
        assertFalse(t.isEmpty());
        // Only b=3 is odd and its key is not a, so the chained filters leave nothing.
        assertTrue(t.filterValues(ODD).filterKeys(new Predicate<String>()
        {
            @Override
            public boolean test(String key)
            {
                return key.equals("a");
            }
        }).isEmpty());
    }

    @Test
    public void takeOneEntry()
    {
        FluentTable<String, Integer> t = table("a", 1, "b", 2);
        assertEquals("a", t.firstOrNull().key());
        assertEquals("a", t.head().key());
        assertEquals(Integer.valueOf(2), t.filterKeys(new Predicate<String>()
        {
            @Override
            public boolean test(String key)
            {
                return key.equals("b");
            }
        }).onlyEntry().value());
        try {
            // Two entries are too many for onlyEntry, which must throw IllegalStateException.
            t.onlyEntry();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Clearing the backing map empties the table, so firstOrNull gives null and onlyEntry now
        // throws NoSuchElementException instead.
        map.clear();
        assertNull(t.firstOrNull());
        try {
            t.onlyEntry();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }
}
