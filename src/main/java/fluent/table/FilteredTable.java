/*
 * Lazy table view that keeps only the source entries whose key and value satisfy predicate. Each
 * iterator wraps a new cursor over the source in a FilteredCursor, which reads predicate from this
 * table, and turns it back into an Iterator, so no filtering happens until iteration.
 */
package fluent.table;

import fluent.core.collect.function.BiPredicate;
import fluent.core.cursor.Cursors;
import fluent.core.cursor.PeekIterator;

import java.util.Iterator;

final class FilteredTable
        extends FluentTable.AbstractFluentTable
{

    private FluentTable source;
    /**
     * Package-private so FilteredCursor can test each entry against it.
     */
    final BiPredicate predicate;

    FilteredTable(
            final FluentTable source,
            BiPredicate predicate
    )
    {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public final Iterable entries()
    {
        return new Iterable()
        {
            private FilteredTable outer;

            @Override
            public final Iterator iterator()
            {
                // One cursor is built per iterator, so every pass starts from the source's beginning.
                PeekIterator fc = Cursors.cursor(source);
                final PeekIterator filtered = new FilteredCursor(FilteredTable.this,
                                                                 fc);
                return Cursors.iterator(filtered);
            }
        };
    }


}
