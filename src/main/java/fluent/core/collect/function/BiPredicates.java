package fluent.core.collect.function;

public final class BiPredicates
{

    private BiPredicates()
    {
    }

    /**
     * Base of the bipredicates that adapt another test.
     */
    public abstract static class BiPredicateAdapter<K, V>
            implements BiPredicate<K, V>
    {
    }
}
