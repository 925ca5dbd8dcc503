/*
 * Projects an iterable of Entry2 objects onto their keys, taking a new delegate iterator on every
 * iterator call so each pass restarts from the source.
 */
package fluent.table;

import fluent.core.collect.function.Entry2;

import java.util.Iterator;

final class KeyIterable
        implements Iterable
{

    final Iterable source;

    KeyIterable(Iterable source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator()
    {
        return new Iterator()
        {
            private Iterator delegate = source.iterator();

            @Override
            public final boolean hasNext()
            {
                return delegate.hasNext();
            }

            @Override
            public final Object next()
            {
                // Elements must be Entry2, otherwise this cast throws.
                Entry2 e = (Entry2) delegate.next();
                return e.key();
            }

            @Override
            public final void remove()
            {
                // Deletes the whole entry from the source, not just the key.
                delegate.remove();
            }
        };
    }
}
