/*
 * Produces a MappedEntryView's entries by pairing a new iterator over the view's source with a
 * MappedEntryIterator.
 */
package fluent.table;

import java.util.Iterator;

final class MappedEntryIterable
        implements Iterable
{
    final MappedEntryView view;

    MappedEntryIterable(MappedEntryView view) {
        this.view = view;
    }

    @Override
    public final Iterator iterator()
    {
        Iterator it = view.source.iterator();
        return new MappedEntryIterator(this,
                                       it);
    }
}
