/*
 * Yields, for each source entry, a Cell with the same key and the table's mapper applied to the
 * value alone.
 */
package fluent.table;

import fluent.core.collect.function.Entry2;

import java.util.Iterator;

final class MappedValueIterator
        implements Iterator
{
    private MappedValueIterable iterable;
    private Iterator iterator;

    MappedValueIterator(MappedValueIterable iterable, final Iterator iterator)
    {

        this.iterable = iterable;
        this.iterator = iterator;
    }

    @Override
    public final Object next()
    {
        final Entry2 next = (Entry2) iterator.next();
        Object fk = next.key();
        Object fv = next.value();
        // The key is not passed to mapper; with a doubling mapper, entry (a, 2) becomes (a, 4).
        return FluentTable.Cell.of(fk,
                                   iterable.table.mapper.apply(fv));
    }

    @Override
    public final boolean hasNext()
    {
        return iterator.hasNext();
    }

    @Override
    public final void remove()
    {
        // Removal deletes the entry from the source.
        iterator.remove();
    }
}
