/*
 * Extends a peek iterator with a reset step and a result value.
 */
package fluent.table;

import fluent.core.cursor.PeekIterator;

public interface Collector<T, V>
        extends PeekIterator<T>
{

    void reset();

    V result();

}
