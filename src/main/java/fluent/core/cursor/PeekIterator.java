package fluent.core.cursor;

/**
 * A cursor: advance() moves to the next item and says whether there was one; current() is that
 * item.
 */
public interface PeekIterator<T>
{

    T current();

    boolean advance();

    /**
     * Removes the current item from the source.
     */
    void remove();

    /**
     * Releases the source.
     */
    void close();

}
