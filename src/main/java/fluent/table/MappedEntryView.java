/*
 * Lazy table with the source's keys and values computed by a two-argument mapper from each key and
 * value.
 */
package fluent.table;

import fluent.core.collect.function.BiFunction;

final class MappedEntryView
        extends FluentTable.AbstractFluentTable
{
    final FluentTable source;
    final BiFunction mapper;

    MappedEntryView(final FluentTable source, final BiFunction mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public final Iterable entries()
    {
        return new MappedEntryIterable(this);
    }
}
