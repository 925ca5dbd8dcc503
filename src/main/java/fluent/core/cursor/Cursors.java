/*
 * Converts between an Iterable or Iterator and the PeekIterator cursor. cursor() wraps one
 * iterator as a cursor whose advance moves on and stores the item. iterator() turns a cursor back
 * into an Iterator by caching the result of one advance in hasNext until next consumes it.
 */
package fluent.core.cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Cursors
{

    private Cursors()
    {
    }

    /**
     * A cursor over one iterator of source, taken here. close() does nothing.
     */
    public static <T> PeekIterator<T> cursor(final Iterable<T> source)
    {
        final Iterator<T> it = source.iterator();
        return new PeekIterator<T>()
        {
            // Null until the first successful advance; after advance returns false it still holds
            // the last item.
            private T current;

            @Override
            public T current()
            {
                return current;
            }

            @Override
            public boolean advance()
            {
                if (!it.hasNext()) {
                    return false;
                }
                current = it.next();
                return true;
            }

            @Override
            public void remove()
            {
                it.remove();
            }

            @Override
            public void close()
            {
            }
        };
    }

    /**
     * An iterator over what the cursor still gives. hasNext() advances the cursor once and keeps
     * the answer until next().
     */
    public static <T> Iterator<T> iterator(final PeekIterator<T> cursor)
    {
        return new Iterator<T>()
        {
            // Null means the cursor has not yet been advanced for the next item, so calling
            // hasNext twice advances only once.
            private Boolean pending;

            @Override
            public boolean hasNext()
            {
                if (pending == null) {
                    pending = cursor.advance();
                }
                return pending;
            }

            @Override
            public T next()
            {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clearing it makes the following hasNext advance again; a next without a
                // preceding hasNext still advances, through the call above.
                pending = null;
                return cursor.current();
            }

            @Override
            public void remove()
            {
                cursor.remove();
            }
        };
    }
}
