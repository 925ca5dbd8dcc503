package fluent.core.collect.function;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FunctionsTest
{
    @Test
    public void composeAppliesBeforeThenAfter()
    {
        Function<Integer, Integer> plusOne = new Function<Integer, Integer>()
        {
            @Override
            public Integer apply(Integer input)
            {
                return input + 1;
            }
        };
        Function<Integer, String> show = new Function<Integer, String>()
        {
            @Override
            public String apply(Integer input)
            {
                return "<" + input + ">";
            }
        };
        assertEquals("<3>", show.compose(plusOne).apply(2));
        assertEquals(Integer.valueOf(3), Functions.compose(plusOne, plusOne).apply(1));
    }
}
