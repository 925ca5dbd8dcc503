package fluent.table;

import java.util.Iterator;
import java.util.Map;

/**
 * The source iterator is taken once, in the constructor. Every iterator from one instance
 * therefore shares it and continues where the last one stopped.
 */
final class EntryWrapperIterable
        implements Iterable
{
    private EntryWrapperTable table;

    final Iterator source;

    EntryWrapperIterable(EntryWrapperTable table)
    {
        this.table = table;
        source = this.table.source.iterator();
    }

    @Override
    public final Iterator iterator()
    {
        return new Iterator()
        {
            private EntryWrapperIterable outer = EntryWrapperIterable.this;

            @Override
            public final Object next()
            {
                // A non-Map.Entry item fails here with ClassCastException.
                final Map.Entry next = (Map.Entry) outer.source.next();

                return FluentTable.Cell.of(next.getKey(),
                                           next.getValue());
            }

            @Override
            public final boolean hasNext()
            {
                return outer.source.hasNext();
            }

            @Override
            public final void remove()
            {
                outer.source.remove();
            }
        };
    }
}
