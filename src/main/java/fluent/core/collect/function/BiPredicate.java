package fluent.core.collect.function;

/**
 * A yes/no test of a key and a value.
 */
public interface BiPredicate<K, V>
{

    boolean test(K key, V value);

}
