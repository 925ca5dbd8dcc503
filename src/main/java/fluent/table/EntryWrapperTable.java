/*
 * Wraps an iterable of Map.Entry as a table, building a new EntryWrapperIterable on every entries
 * call.
 */
package fluent.table;

final class EntryWrapperTable
        extends FluentTable.AbstractFluentTable
{
    final Iterable source;

    EntryWrapperTable(final Iterable source)
    {
        this.source = source;
    }

    @Override
    public final Iterable entries()
    {
        return new EntryWrapperIterable(this);
    }
}
