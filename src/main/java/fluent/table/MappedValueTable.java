/*
 * Lazy table with the source's keys and values replaced by a one-argument mapper applied to each
 * value at iteration time.
 */
package fluent.table;

import fluent.core.collect.function.Function;

final class MappedValueTable
        extends FluentTable.AbstractFluentTable
{
    final FluentTable source;
    final Function mapper;

    MappedValueTable(final FluentTable source, final Function mapper)
    {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public final Iterable entries()
    {
        return new MappedValueIterable(this);
    }
}
