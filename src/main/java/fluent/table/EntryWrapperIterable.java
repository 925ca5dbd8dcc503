/*
 * Adapts an iterable of Map.Entry objects into table entries. Each next call reads one map entry
 * from the wrapped table's source and returns a new Cell with the same key and value. hasNext and
 * remove go straight to the source iterator, so a removal acts on the underlying source.
 */
package fluent.table;

import java.util.Iterator;
import java.util.Map;

/**
 * Each iterator takes its own source iterator, so every pass starts from the source's beginning.
 */
final class EntryWrapperIterable
        implements Iterable
{
    private EntryWrapperTable table;

    EntryWrapperIterable(EntryWrapperTable table)
    {
        this.table = table;
    }

    @Override
    public final Iterator iterator()
    {
        return new Iterator()
        {
            private EntryWrapperIterable outer = EntryWrapperIterable.this;

            private final Iterator source = outer.table.source.iterator();

            @Override
            public final Object next()
            {
                // An element that is not a Map.Entry fails this cast with ClassCastException.
                final Map.Entry next = (Map.Entry) source.next();

                return FluentTable.Cell.of(next.getKey(),
                                           next.getValue());
            }

            @Override
            public final boolean hasNext()
            {
                return source.hasNext();
            }

            @Override
            public final void remove()
            {
                source.remove();
            }
        };
    }
}
