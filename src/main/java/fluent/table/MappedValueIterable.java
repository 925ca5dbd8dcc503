/*
 * Builds a MappedValueTable's entries, pairing a new iterator over the table's source with a
 * MappedValueIterator per call.
 */
package fluent.table;

import java.util.Iterator;

final class MappedValueIterable
        implements Iterable
{

    final MappedValueTable table;

    MappedValueIterable(MappedValueTable table)
    {
        this.table = table;
    }

    @Override
    public final Iterator iterator()
    {
        Iterator it = table.source.iterator();
        return new MappedValueIterator(this,
                                       it);
    }
}
