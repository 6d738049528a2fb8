package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import app.pca.TimeSeriesStats;

/**
 * The Laplace probability distribution describes a random variable defined
 * by the difference between two identically distributed exponential random
 * variables; therefore, it is typically sharply peaked. Also known as
 * "Double Exponential."
 */
public class LaplaceDistribution extends AbstractDistribution {
    /**
     * Location parameter of the Laplace distribution
     */
    private double location;

    /**
     * Scale parameter of the Laplace distribution
     */
    private double scale;

    /**
     * Value at the peak of the Laplace distribution
     */
    private double peakDensity;

    /**
     * Standard Laplace distribution
     */
    public LaplaceDistribution() {
        this(0.0, 1.0);
    }

    /**
     * @return The peak position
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
        params[0] = new NamedNumber("Location", location);
        params[1] = new NamedNumber("Scale", scale);
        return params;
    }

    /**
     * Estimates the location as the sample mean and the scale as the mean
     * absolute deviation from it.
     *
     * @param data          Data for parameter estimation
     * @param epsilon       Not used
     * @param maxIterations Not used
     */
    @Override
    public void estimate(double[] data, double epsilon, int maxIterations) {
        int k = data.length;
        double m = TimeSeriesStats.mean(data);
        double v = 0;
        for (int i = 0; i < k; i++) {
            // For a Laplace variable the mean absolute deviation from the location equals the
            // scale. Data that are all equal give a scale of 0, which setParameters rejects.
            v = v + Math.abs(data[i] - m);
        }
        setParameters(m, v / k);
    }

    /**
     * @param x Value
     * @return Cumulative probability
     */
    @Override
    public double cdf(double x) {
        // Taken out because the sign factor below would be 0/0 at x == location.
        if (x == location) {
            return 0.5;
        }
        // The sign factor is +1 above the location and -1 below it: above, the result is 1 -
        // 0.5*exp(-d/scale); below, it is 0.5*exp(-d/scale).
        return 0.5 * (1.0 + (x - location) / Math.abs(x - location) *
                (1.0 - Math.exp(-Math.abs(x - location) / scale)));
    }

    /**
     * Computes the inverse cumulative distribution, at a given probability.
     *
     * @param p Probability
     * @return Corresponding random variable value
     */
    @Override
    public double quantile(double p) {
        // Probabilities at or beyond 0 and 1 map to the support bounds, since the log below would
        // be infinite there.
        if (p <= 0) {
            return getSupport().getLower();
        }
        if (p >= 1) {
            return getSupport().getUpper();
        }
        // With location 0 and scale 1, p = 0.75 gives -log(0.5) = ln 2, about 0.693; p = 0.5 gives
        // the location because signum is 0.
        return location - scale * Math.signum(p - 0.5) *
                Math.log(1.0 - Math.abs(p - 0.5) * 2.0);
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        return peakDensity * Math.exp(-Math.abs(x - location) / scale);
    }

    /**
     * @return Variance
     */
    @Override
    public double variance() {
        return 2 * scale * scale;
    }

    /**
     * Sets the location and scale parameters, and updates the parameter range
     * accordingly.
     *
     * @param location Any real value
     * @param scale    Positive number
     */
    public void setParameters(double location, double scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Scale <= 0");
        }
        this.location = location;
        this.scale = scale;
        // Density at x == location; scale 1 gives 0.5.
        this.peakDensity = 1.0 / (2.0 * scale);
        // mean() and stdDev() read the new fields, so these must be set first. The support is the
        // mean plus or minus eight standard deviations, in 100 steps.
        double ub = mean() + 8 * stdDev();
        double lb = mean() - 8 * stdDev();
        super.defineSupport(lb, ub, (ub - lb) / 100.0,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Presets the range of the support
     *
     * @param location Any real value
     * @param scale    Positive number
     */
    public LaplaceDistribution(double location, double scale) {
        super("Laplace");
        setParameters(location, scale);
    }
}
