/*
 * Yields, for each source entry, a Cell holding the same key and the view's mapper result for that
 * key and value.
 */
package fluent.table;

import fluent.core.collect.function.Entry2;

import java.util.Iterator;

final class MappedEntryIterator
        implements Iterator
{
    private MappedEntryIterable iterable;
    private Iterator iterator;

    MappedEntryIterator(MappedEntryIterable iterable, Iterator iterator) {
        this.iterable = iterable;
        this.iterator = iterator;
    }

    @Override
    public final Object next()
    {
        final Entry2 next = (Entry2) iterator.next();
        // The mapper runs on every next call of every pass, so repeated iterations call it again.
        return FluentTable.Cell.of(next.key(),
                                   iterable.view.mapper.apply(next.key(),
                                                              next.value()));
    }

    @Override
    public final boolean hasNext()
    {
        return iterator.hasNext();
    }

    @Override
    public final void remove()
    {
        // Removal goes to the source iterator.
        iterator.remove();
    }
}
