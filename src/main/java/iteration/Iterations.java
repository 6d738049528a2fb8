package iteration;

import java.io.IOException;

import functions.BiFunction;
import functions.Function;

public final class Iterations
{
    // Maps and combines repeatedly until the combiner yields null or the count runs out;
    // returns the last mapped value.
    public static Object iterate(int iterationCount, Object seed,
                                 Function mapper, BiFunction combiner ) throws IOException
    {
        // A count below 1 still maps the seed once, and the combiner is never called.
        if( iterationCount < 1)
        {
            return mapper.apply( seed);
        }
        int count = iterationCount;
        Object value = seed;
        while( true)
        {
            Object newValue = mapper.apply( value);
            value = combiner.combine( value, newValue);
            // With a count of 3, at most three rounds run; a null from the combiner stops the loop
            // early.
            if( (value == null) || (--count < 1))
            {
                return newValue;
            }
        }
    }

    private Iterations() {}
}
