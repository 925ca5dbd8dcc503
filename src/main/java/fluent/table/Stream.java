package fluent.table;

/**
 * StreamCursor extends this interface, so every StreamCursor is also a Stream.
 */
public interface Stream<T>
{

    StreamCursor<T> cursor();

    <R> StreamCursor<R> mapped();

    <R> StreamCursor<R> flattened();

    T first();

    <U> U collectAs();

    boolean hasValue();

    boolean isEmpty();

    boolean isDone();

}
