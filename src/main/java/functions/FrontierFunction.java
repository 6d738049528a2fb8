package functions;

/**
 * A real function of one variable, e.g. the frontier return for a given risk.
 */
public interface FrontierFunction {

    public double value(double x);
}
