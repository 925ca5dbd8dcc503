/*
 * Adapts a one-argument predicate to a key-value test by passing only the value;
 * FluentTables.filterValues builds it.
 */
package fluent.table;

import fluent.core.collect.function.BiPredicates;
import fluent.core.collect.function.Predicate;

final class ValuePredicate
        extends BiPredicates.BiPredicateAdapter
{
    private Predicate predicate;

    ValuePredicate(final Predicate predicate)
    {

        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object key, Object value)
    {
        return predicate.test(value);
    }
}
