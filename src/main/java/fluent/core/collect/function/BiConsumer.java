package fluent.core.collect.function;

/**
 * An action on a key and a value.
 */
public interface BiConsumer<K, V>
{

    void accept(K key, V value);

}
