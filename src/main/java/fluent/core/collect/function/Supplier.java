package fluent.core.collect.function;

/**
 * Gives a value on each call.
 */
public interface Supplier<T>
{

    T get();

}
