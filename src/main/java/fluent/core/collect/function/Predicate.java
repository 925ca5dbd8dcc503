package fluent.core.collect.function;

/**
 * A yes/no test of one value.
 */
public interface Predicate<T>
{

    boolean test(T value);

}
