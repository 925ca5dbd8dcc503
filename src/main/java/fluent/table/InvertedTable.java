/*
 * Lazy view that swaps the key and value of every source entry. Each iterator takes a new iterator
 * over the source's entries and, on next, builds a new Cell with the value as key and the key as
 * value; hasNext and remove pass straight through. Equal values in the source give repeated keys
 * here, since nothing merges them.
 */
package fluent.table;

import fluent.core.collect.function.Entry2;

import java.util.Iterator;

final class InvertedTable
        extends FluentTable.AbstractFluentTable
{

    final FluentTable source;

    InvertedTable(FluentTable source)
    {
        this.source = source;
    }

    @Override
    public final Iterable entries()
    {
        // Captured so the nested anonymous iterator can reach source.
        final InvertedTable outer = this;

        return new Iterable()
        {
            @Override
            public final Iterator iterator()
            {
                return new Iterator()
                {
                    // Taken once per iterator, so every pass starts from the source's beginning.
                    private Iterator delegate = outer.source.entries()
                                                            .iterator();

                    @Override
                    public final Object next()
                    {
                        Entry2 next = (Entry2) delegate.next();
                        // Example: a source entry (a, 1) comes out as (1, a).
                        return FluentTable.Cell.of(next.value(),
                                                   next.key());
                    }

                    @Override
                    public final boolean hasNext()
                    {
                        return delegate.hasNext();
                    }

                    @Override
                    public final void remove()
                    {
                        delegate.remove();
                    }
                };
            }

        };
    }
}
