/*
 * Produces a FlatMappedTable's entries, pairing a new iterator over the table's source with a
 * FlatMappedIterator per call.
 */
package fluent.table;

import java.util.Iterator;

final class FlatMappedIterable
        implements Iterable
{

    final FlatMappedTable table;

    FlatMappedIterable(FlatMappedTable table)
    {
        this.table = table;
    }

    @Override
    public final Iterator iterator()
    {
        Iterator it = table.source.iterator();
        return new FlatMappedIterator(this,
                                      it);
    }
}
