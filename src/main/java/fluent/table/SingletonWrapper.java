/*
 * Function that wraps any object, null included, in a one-element list; wrapValues uses it to turn
 * each value into an iterable.
 */
package fluent.table;

import fluent.core.collect.function.Function;
import fluent.core.collect.function.Functions;

import java.util.Collections;

final class SingletonWrapper
        implements Function
{
    @Override
    public final Object apply(Object obj)
    {
        return singletonIterable(obj);
    }

    public static Iterable singletonIterable(Object obj)
    {
        // The returned list is immutable, so adding to it or removing from it throws.
        return Collections.singletonList(obj);
    }

    @Override
    public final Function compose(final Function before)
    {
        return Functions.compose(this,
                                 before);
    }
}
