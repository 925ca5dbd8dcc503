/*
 * Lazy table whose values are the iterables the mapper returns for each source key and value;
 * FlatMappedIterable does the work.
 */
package fluent.table;

import fluent.core.collect.function.BiFunction;

final class FlatMappedTable
        extends FluentTable.AbstractFluentTable
{
    final FluentTable source;
    final BiFunction mapper;

    FlatMappedTable(final FluentTable source, final BiFunction mapper)
    {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public final Iterable entries()
    {
        return new FlatMappedIterable(this);
    }
}
