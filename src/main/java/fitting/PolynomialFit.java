package fitting;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

import stats.functions.UnivariateFunction;

/**
 * A polynomial c0 + c1 x + c2 x^2 + ..., fitted by least squares (commons-math3).
 */
public class PolynomialFit implements UnivariateFunction {
    private double[] coefficients;

    public PolynomialFit(double[] coefficients) {
        this.coefficients = coefficients.clone();
    }

    /** Fits a polynomial of the given degree to the points (x[i], y[i]). */
    public void fit(double[] x, double[] y, int degree) {
        WeightedObservedPoints points = new WeightedObservedPoints();
        for (int i = 0; i < x.length; i++) {
            points.add(x[i], y[i]);
        }
        coefficients = PolynomialCurveFitter.create(degree).fit(points.toList());
    }

    public double[] getCoefficients() {
        return coefficients.clone();
    }

    @Override
    public double value(double x) {
        return new PolynomialFunction(coefficients).value(x);
    }
}
