/*
 * Cursor over a FilteredTable's source that steps past entries the table's predicate rejects;
 * current, remove and close act on the source directly.
 */
package fluent.table;

import fluent.core.collect.function.Entry2;
import fluent.core.cursor.PeekIterator;

final class FilteredCursor
        implements PeekIterator
{

    private FilteredTable table;
    private PeekIterator source;

    FilteredCursor(FilteredTable table, final PeekIterator source)
    {

        this.table = table;
        this.source = source;
    }

    @Override
    public final Object current()
    {
        return source.current();
    }

    /**
     * Advances the source until an entry matches the predicate.
     */
    @Override
    public final boolean advance()
    {
        // Each source step is tested in turn; once the source runs out, false is returned and this
        // cursor is finished too.
        while (source.advance()) {
            // Source elements must be Entry2, otherwise this cast throws.
            Entry2 peek = (Entry2) source.current();
            if (table.predicate.test(peek.key(),
                                     peek.value())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void remove()
    {
        source.remove();
    }

    @Override
    public final void close()
    {
        source.close();
    }
}
