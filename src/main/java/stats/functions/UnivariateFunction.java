/*
 * A real function of one real variable, evaluated by value.
 */
package stats.functions;

public interface UnivariateFunction {
    double value(double x);
}
