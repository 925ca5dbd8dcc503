package fluent.table;

import fluent.core.collect.function.Cursor;

/**
 * Adds reset() and result() to a cursor over T items.
 */
public interface Collector<T, V>
        extends Cursor<T>
{

    void reset();

    V result();

}
