package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import lib.drarivan.math.float64.analysis.optimization.methods.ConstrainedOptimizer;
import app.pca.TimeSeriesStats;

/**
 * The Logistic distribution has an appearance very similar to the Normal
 * distribution, but with fatter tails, that is, more likely to observe
 * outliers.
 */
public class LogisticDistribution extends AbstractDistribution {
    /**
     * Center of the Logistic distribution
     */
    private double location;

    /**
     * Scale of the Logistic distribution
     */
    private double scale;

    /**
     * Standard Logistic distribution
     */
    public LogisticDistribution() {
        this(0, 1);
    }

    /**
     * @return The location
     */
    @Override
    public double mean() {
        return location;
    }

    /**
     * @return The parameters of the distribution
     */
    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = new NamedNumber[2];
        params[0] = new NamedNumber("Mean", location);
        params[1] = new NamedNumber("Scale", scale);
        return params;
    }

    /**
     * Estimates the parameters from the given data using a maximum
     * likelihood estimator.
     *
     * @param data    Data for parameter estimation
     * @param epsilon Required precision
     * @param maximum Maximum number of iterations
     */
    @Override
    public void estimate(final double[] data, final double epsilon, final int maximum) {
        // Starting point for the optimizer: location at the sample mean, scale derived from the
        // spread around it.
        double location = TimeSeriesStats.mean(data);
        double[] p = {location,
                Math.sqrt(TimeSeriesStats.varianceAround(data, location)) *
                        3.0 / Math.PI};
        if (ConstrainedOptimizer.minimize(new ConstrainedOptimizer.Objective() {
            @Override
            public double compute(int k, int index, double[] params, double[] G) {
                // A non-positive scale returns a large penalty instead of evaluating the logs,
                // which keeps the minimizer away from invalid scales.
                if (params[1] <= 0) {
                    return 1e200;
                }
                double value = 0;
                for (int i = 0; i < data.length; i++) {
                    // Adds the log density of each point; the negated sum is minimized, which
                    // maximizes the likelihood.
                    double e = Math.exp(-(data[i] - params[0]) / params[1]);
                    value = value + Math.log(e / (params[1] * (1.0 + e) * (1.0 + e)));
                }
                // Constraint: the scale must stay positive
                G[0] = params[1] - 0.0;
                // A NaN sum, for instance from e overflowing, is treated like the penalty.
                return Double.isNaN(value) ? 1e200 : -value;
            }
        }, 2, 1, p, 0.5, epsilon, 0, maximum) ==
                ConstrainedOptimizer.Status.Normal) {
            // p is updated in place by the optimizer and is applied only when the status is
            // Normal.
            setParameters(p[0], p[1]);
        } else {
            // Any other status throws and leaves the current parameters unchanged.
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
        return 1.0 / (1.0 + Math.exp(-(x - location) / scale));
    }

    /**
     * Computes the inverse cumulative distribution, at a given probability.
     *
     * @param p Probability
     * @return Corresponding random variable value
     */
    @Override
    public double quantile(double p) {
        // p at or beyond 0 and 1 maps to the support bounds, because log(p/(1-p)) is infinite
        // there.
        if (p >= 1) {
            return getSupport().getUpper();
        } else if (p <= 0) {
            return getSupport().getLower();
        }
        // With location 0 and scale 1, p = 0.75 gives ln 3, about 1.099.
        return location + scale * Math.log(p / (1.0 - p));
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        double e = Math.exp(-(x - location) / scale);
        return e / (scale * (1.0 + e) * (1.0 + e));
    }

    /**
     * @return Variance
     */
    @Override
    public double variance() {
        // (scale*pi)^2/3; scale 1 gives about 3.29.
        double scaledPi = scale * Math.PI;
        return scaledPi * scaledPi / 3.0;
    }

    /**
     * Sets the location and scale parameters, and updates the support range
     * accordingly.
     *
     * @param location Location parameter
     * @param scale    Scale parameter
     */
    public void setParameters(double location, double scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Scale <= 0");
        }
        this.location = location;
        this.scale = scale;
        // The support is the location plus or minus 12 scales, in 100 steps; location 0 and scale
        // 1 give [-12, 12] with step 0.24.
        double ub = location + scale * 12;
        double lb = location - scale * 12;
        defineSupport(lb, ub, (ub - lb) / 100.0,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Presets the range of the support
     *
     * @param location Location parameter
     * @param scale    Scale parameter
     */
    public LogisticDistribution(double location, double scale) {
        super("Logistic");
        setParameters(location, scale);
    }
}
