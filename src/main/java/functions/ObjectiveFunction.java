package functions;

/**
 * A real function of several variables that an optimizer minimizes.
 */
public interface ObjectiveFunction {

    /** @return the number of variables the function takes. */
    public int dimension();

    public double value(double... x);
}
