/*
 * Adapts a one-argument predicate to a key-value test by passing only the key;
 * FluentTables.filterKeys builds it.
 */
package fluent.table;

import fluent.core.collect.function.BiPredicates;
import fluent.core.collect.function.Predicate;

final class KeyPredicate
        extends BiPredicates.BiPredicateAdapter
{
    private Predicate predicate;

    KeyPredicate(final Predicate predicate)
    {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(final Object key, final Object value)
    {
        return predicate.test(key);
    }

}
