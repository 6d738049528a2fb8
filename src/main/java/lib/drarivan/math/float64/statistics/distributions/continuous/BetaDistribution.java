package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import app.pca.TimeSeriesStats;

/**
 * The Beta probability distribution is useful for describing behavior with a
 * finite domain (like the interval [0,1]), without specifying a model for the
 * physical process behind the data. Experiment with the shape parameters to
 * see the different behaviors that are possible.
 */
public class BetaDistribution extends AbstractDistribution {
    /**
     * Left shape parameter of the Beta distribution
     */
    private double alpha;

    /**
     * Right shape parameter of the Beta distribution
     */
    private double beta;

    /**
     * Logarithm of the normalizing factor, computed from alpha and beta
     */
    private double logNormalizer;

    /**
     * Uniform distribution
     */
    public BetaDistribution() {
        // Alpha = beta = 1 makes the density 1 everywhere on [0,1].
        this(1.0, 1.0);
    }

    /**
     * @return The mean, that is, a/(a+b)
     */
    @Override
    public double mean() {
        return alpha / (alpha + beta);
    }

    /**
     * @return The parameters of the distribution
     */
    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = new NamedNumber[2];
        params[0] = new NamedNumber("Alpha", alpha);
        params[1] = new NamedNumber("Beta", beta);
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
        double s2 = TimeSeriesStats.variance(data);
        double oneMinusMean = 1.0 - m;
        // Method of moments, solved for beta from the sample mean m and variance s2. For m = 0.5
        // and s2 = 0.05: b = 0.25*0.5/0.05 - 0.5 = 2, and alpha = 0.5*2/0.5 = 2.
        double b = oneMinusMean * oneMinusMean * m / s2 - oneMinusMean;
        // If the data give a non-positive alpha or beta, setParameters throws.
        setParameters(m * b / oneMinusMean, b);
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
        return TimeSeriesStats.regularizedBeta(x, alpha, beta);
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        if ((x < 0) | (x > 1)) {
            return 0;
        }
        // The endpoints are handled before the log form below, because Math.log(0) is negative
        // infinity. With alpha = 1 the density at 0 is beta.
        if ((x == 0) & (alpha == 1)) {
            return beta;
        }
        if ((x == 0) & (alpha < 1)) {
            return Double.POSITIVE_INFINITY;
        }
        if ((x == 0) & (alpha > 1)) {
            return 0;
        }
        // Mirror of the x == 0 cases: beta decides the density at 1, and with beta = 1 it is
        // alpha.
        if ((x == 1) & (beta == 1)) {
            return alpha;
        }
        if ((x == 1) & (beta < 1)) {
            return Double.POSITIVE_INFINITY;
        }
        if ((beta > 1) & (x == 1)) {
            return 0;
        }
        // Evaluated in log space so that large shape parameters do not overflow the gamma terms.
        return Math.exp(logNormalizer + (alpha - 1.0) *
                Math.log(x) + (beta - 1.0) * Math.log(1.0 - x));
    }

    /**
     * @return Variance
     */
    @Override
    public double variance() {
        return alpha * beta /
                ((alpha + beta) * (alpha + beta) * (alpha + beta + 1.0));
    }

    /**
     * Sets the alpha and beta parameters of this distribution.
     *
     * @param alpha Positive number
     * @param beta  Positive number
     */
    public void setParameters(double alpha, double beta) {
        // Both checks run before any field changes, so a rejected call leaves the previous
        // parameters in place.
        if (alpha <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Alpha <= 0");
        }
        if (beta <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Beta <= 0");
        }
        this.alpha = alpha;
        this.beta = beta;
        // Equals minus the log of the Beta function; for alpha = beta = 1 it is 0.
        this.logNormalizer = TimeSeriesStats.logGamma(alpha + beta) -
                TimeSeriesStats.logGamma(this.alpha) -
                TimeSeriesStats.logGamma(this.beta);
        // The support is always [0,1] with step 0.01, whatever the parameters.
        super.defineSupport(0, 1, 0.01,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Presets the range of the support
     *
     * @param alpha Positive number
     * @param beta  Positive number
     */
    public BetaDistribution(double alpha, double beta) {
        super("Beta");
        setParameters(alpha, beta);
    }
}
