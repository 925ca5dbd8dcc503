/*
 * Composes two functions into one that runs before on the input and passes its result to after,
 * calling both again on each apply.
 */
package fluent.core.collect.function;

public final class Functions
{

    private Functions()
    {
    }

    /**
     * x -> after(before(x)).
     */
    public static <A, B, C> Function<A, C> compose(final Function<? super B, ? extends C> after,
                                                   final Function<A, ? extends B> before)
    {
        return new Function<A, C>()
        {
            @Override
            public C apply(A input)
            {
                // Example: if before gives a string's length and after doubles it, "abc" gives 3,
                // then 6.
                return after.apply(before.apply(input));
            }
        };
    }
}
