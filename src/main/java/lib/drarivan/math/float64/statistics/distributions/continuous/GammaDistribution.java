package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import app.pca.TimeSeriesStats;

/**
 * Gamma probability distribution with shape and scale parameters.
 */
public class GammaDistribution extends AbstractDistribution {
    /**
     * Shape factor of the gamma distribution
     */
    private double shape;

    /**
     * Scale factor of the gamma distribution
     */
    private double scale;

    /**
     * Logarithm of the normalizing factor, computed from shape and scale
     */
    private double logNormalizer;

    /**
     * Shape = scale = 1.
     */
    public GammaDistribution() {
        this(1.0, 1.0);
    }

    /**
     * Sums exponential samples when the shape is a whole number; otherwise
     * uses the generic sampler.
     *
     * @return Sampled value
     */
    @Override
    public double sample() {
        // Whole-number shape: the value is a sum of shape exponential draws with the given scale.
        // 1 - nextDouble lies in (0,1], so the log never sees 0.
        if (shape == Math.rint(shape)) {
            double value = 0;
            for (int i = 1; i <= shape; i++) {
                value += -scale * Math.log(1.0 - random.nextDouble());
            }
            return value;
        } else {
            // Non-integer shapes fall back to the inherited sampler.
            return super.sample();
        }
    }

    /**
     * @return "Gamma"
     */
    @Override
    public String getName() {
        return "Gamma";
    }

    /**
     * @return The mean, that is, shape*scale
     */
    @Override
    public double mean() {
        return shape * scale;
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
     * Estimates the parameters from the given data using the method of
     * moments.
     *
     * @param data          Data for parameter estimation
     * @param epsilon       Not used
     * @param maxIterations Not used
     */
    @Override
    public void estimate(double[] data, double epsilon, int maxIterations) {
        double m = TimeSeriesStats.mean(data);
        // Method of moments: scale = variance/mean and shape = mean^2/variance. A mean of 4 and a
        // variance of 8 give scale 2 and shape 2. A negative sample mean makes the scale negative,
        // which setParameters rejects.
        double estimatedScale = TimeSeriesStats.variance(data) / m;
        setParameters(m / estimatedScale, estimatedScale);
    }

    /**
     * @param x Value
     * @return Cumulative probability
     */
    @Override
    public double cdf(double x) {
        if (x < 0) {
            return 0;
        }
        return TimeSeriesStats.betaFunction(x / scale, shape);
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        if (x < 0) {
            return 0;
        }
        // x = 0 is handled apart from the log form below, since Math.log(0) is negative infinity.
        if ((x == 0) & (shape < 1)) {
            return Double.POSITIVE_INFINITY;
        }
        if ((x == 0) & (shape == 1)) {
            // With shape 1 the log-gamma term is 0, so this is 1/scale; scale 2 gives 0.5.
            return Math.exp(-logNormalizer);
        }
        if ((shape > 1) & (x == 0)) {
            return 0;
        }
        return Math.exp(-logNormalizer + (shape - 1.0) * Math.log(x) - x / scale);
    }

    /**
     * @return Variance
     */
    @Override
    public double variance() {
        return shape * scale * scale;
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
        // Log of scale^shape times Gamma(shape), which pdf subtracts; shape = scale = 1 gives 0.
        this.logNormalizer = shape * Math.log(scale) +
                TimeSeriesStats.logGamma(this.shape);
        // mean() and stdDev() read the fields just assigned, so the assignments must come first.
        // The support spans 0 to eight standard deviations above the mean, in 100 steps.
        double ub = mean() + 8 * stdDev();
        super.defineSupport(0, ub, (ub - 0) / 100.0,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Presets the range of the support
     *
     * @param shape Positive number
     * @param scale Positive number
     */
    public GammaDistribution(double shape, double scale) {
        super("Gamma");
        setParameters(shape, scale);
    }
}
