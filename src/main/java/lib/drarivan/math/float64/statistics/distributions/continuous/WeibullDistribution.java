package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import lib.drarivan.math.float64.analysis.optimization.methods.ConstrainedOptimizer;
import app.pca.TimeSeriesStats;

/**
 * The Weibull distribution. Like the Gamma, it has shape and scale parameters
 * that can give a wide range of different shapes.
 */
public class WeibullDistribution extends AbstractDistribution {
    /**
     * Shape factor of the Weibull distribution
     */
    private double shape;

    /**
     * Scale factor of the Weibull distribution
     */
    private double scale;

    /**
     * Shape = scale = 1.
     */
    public WeibullDistribution() {
        this(1.0, 1.0);
    }

    /**
     * @return The mean, that is, scale*gamma(1/shape+1)
     */
    @Override
    public double mean() {
        // Shape 1 and scale 1 give gamma(2) = 1, the unit exponential mean.
        return scale * TimeSeriesStats.gamma(1.0 / shape + 1.0);
    }

    /**
     * @return The parameters of the distribution
     */
    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = new NamedNumber[2];
        params[0] = new NamedNumber("Shape", shape);
        params[1] = new NamedNumber("Scale", scale);
        return params;
    }

    /**
     * Estimates the parameters from the given data using a maximum
     * likelihood estimator.
     *
     * @param data          Data for parameter estimation
     * @param epsilon       Required precision
     * @param maxIterations Maximum number of iterations
     */
    @Override
    public void estimate(final double[] data, final double epsilon, final int maxIterations) {
        // Starting point shape = scale = 1, the unit exponential.
        double[] p = {1.0, 1.0};
        if (ConstrainedOptimizer.minimize(new ConstrainedOptimizer.Objective() {
            @Override
            public double compute(int k, int index, double[] params, double[] G) {
                // A non-positive shape or scale returns a large penalty instead of evaluating the
                // logs, keeping the minimizer inside the valid region.
                if ((params[0] <= 0) | (params[1] <= 0)) {
                    return 1e200;
                }
                double value = 0;
                for (int i = 0; i < data.length; i++) {
                    // Log density of each point, ln(k/lambda) + (k-1) ln(x/lambda) - (x/lambda)^k,
                    // with k = params[0] and lambda = params[1]; the negated sum is minimized.
                    // Non-positive data make the log NaN, and a NaN sum is mapped to the penalty.
                    value = value + Math.log(params[0] / params[1]) +
                            (params[0] - 1.0) * Math.log(data[i] / params[1]) -
                            Math.pow(data[i] / params[1], params[0]);
                }
                // Constraints: shape and scale must stay positive
                G[0] = params[0] - 0.0;
                G[1] = params[1] - 0.0;
                if (Double.isNaN(value)) {
                    return 1e200;
                } else {
                    return value != value ? 1e200 : -value;
                }
            }
        }, 2, 2, p, 0.5, epsilon, 0, maxIterations) ==
                ConstrainedOptimizer.Status.Normal) {
            // p is updated in place by the optimizer and is applied only when the status is
            // Normal. Any other status throws and leaves the current parameters.
            setParameters(p[0], p[1]);
        } else {
            throw new ArithmeticException(
                    "The convergence criterion was not met.");
        }
    }

    /**
     * @param x Value
     * @return Cumulative probability
     */
    @Override
    public double cdf(double x) {
        return 1.0 - Math.exp(-Math.pow(x / scale, shape));
    }

    /**
     * Computes the inverse cumulative distribution, at a given probability.
     *
     * @param p Probability
     * @return Corresponding random variable value
     */
    @Override
    public double quantile(double p) {
        // Inverse of the cdf: shape 1 and scale 1 map p = 0.5 to ln 2, about 0.693, and p = 1
        // gives infinity.
        return scale * Math.pow(-Math.log(1.0 - p), 1.0 / shape);
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        // At x = 0 the power term is infinite for shape below 1. For shape 1, Math.pow(0, 0) is 1,
        // giving 1/scale.
        return shape / Math.pow(scale, shape) * Math.pow(x, shape - 1.0) *
                Math.exp(-Math.pow(x / scale, shape));
    }

    /**
     * @return Variance
     */
    @Override
    public double variance() {
        double m = mean();
        // scale^2*gamma(1 + 2/shape) - mean^2; shape 1 and scale 1 give 2 - 1 = 1.
        return scale * scale * TimeSeriesStats.gamma(2.0 / shape + 1.0) - m * m;
    }

    /**
     * Sets the shape and scale parameters of this distribution.
     *
     * @param shape Positive number
     * @param scale Positive number
     */
    public void setParameters(double shape, double scale) {
        if (shape <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Shape <= 0");
        }
        if (scale <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Scale <= 0");
        }
        this.shape = shape;
        this.scale = scale;
        // mean() and stdDev() read the new fields, so these must be set first. Math.ceil rounds
        // the upper bound up to a whole number, and the support is cut into 100 steps.
        double ub = Math.ceil(mean() + 8 * stdDev());
        super.defineSupport(0, ub, (ub - 0) / 100.0,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Presets the range of the support
     *
     * @param shape Positive number
     * @param scale Positive number
     */
    public WeibullDistribution(double shape, double scale) {
        super("Weibull");
        setParameters(shape, scale);
    }
}
