package fluent.core.collect.function;

/**
 * A key/value pair.
 */
public interface Entry2<K, V>
{

    K key();

    V value();

}
