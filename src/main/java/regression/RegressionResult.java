/*
 * Holds a line as intercept and slope, either given directly or fitted to x and y by a
 * LinearRegression with one predictor, and evaluates it as a + b x through both function
 * interfaces. Standard errors are NaN until fit runs.
 */
package regression;

import function.DoubleFunction;
import stats.functions.UnivariateFunction;
import stats.regression.LinearRegression;

/** Straight line y = a + b x, given or fitted by least squares. */
public class RegressionResult implements DoubleFunction, UnivariateFunction {
    /**
     * Index 0 is the intercept and index 1 the slope; every getter and apply rely on that order.
     */
    private double[] coefficients;
    private double[] standardErrors;

    public RegressionResult() {
        this(0.0, 0.0);
    }

    public RegressionResult(double intercept, double slope) {
        this.coefficients = new double[]{intercept, slope};
        // NaN marks the errors as unknown for a line that was not fitted.
        this.standardErrors = new double[]{Double.NaN, Double.NaN};
    }

    public void fit(double[] x, double[] y) {
        // Builds a one-column predictor matrix from x, one row per point, matching y entry by
        // entry.
        double[][] predictors = new double[x.length][1];
        for (int i = 0; i < x.length; i++) {
            predictors[i][0] = x[i];
        }
        LinearRegression regression = new LinearRegression(y, predictors, true);
        regression.fit();
        coefficients = regression.getCoefficients();
        // After a fit both arrays come from the regression, and the getters return these arrays
        // themselves, not copies.
        standardErrors = regression.getStandardErrors();
    }

    public double intercept() {
        return coefficients[0];
    }

    public double slope() {
        return coefficients[1];
    }

    public double getIntercept() {
        return intercept();
    }

    public double getSlope() {
        return slope();
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    public double[] getStandardErrors() {
        return standardErrors;
    }

    @Override
    public double apply(double x) {
        // E.g. intercept 1 and slope 2 at x = 3 give 1 + 2 * 3 = 7.
        return coefficients[0] + coefficients[1] * x;
    }

    @Override
    public double value(double x) {
        return apply(x);
    }
}
