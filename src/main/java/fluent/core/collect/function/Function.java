package fluent.core.collect.function;

/**
 * Maps one value to another.
 */
public interface Function<F, T>
{

    T apply(F input);

    /**
     * A function that applies before, then this one.
     */
    default <A> Function<A, T> compose(Function<A, ? extends F> before)
    {
        return Functions.compose(this,
                                 before);
    }

}
