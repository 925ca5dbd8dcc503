package fluent.core.collect.function;

/**
 * Maps a key and a value to a result.
 */
public interface BiFunction<K, V, R>
{

    R apply(K key, V value);

}
