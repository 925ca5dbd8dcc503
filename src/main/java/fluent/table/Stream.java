package fluent.table;

/**
 * Cursor2 extends this interface, so every Cursor2 is also a Stream.
 */
public interface Stream<T>
{

    Cursor2<T> cursor();

    <R> Cursor2<R> mapped();

    <R> Cursor2<R> flattened();

    T first();

    <U> U collectAs();

    boolean hasValue();

    boolean isEmpty();

    boolean isDone();

}
