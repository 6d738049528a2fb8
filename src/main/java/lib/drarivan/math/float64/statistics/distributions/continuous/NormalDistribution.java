package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import app.pca.TimeSeriesStats;

/**
 * The normal, or Gaussian, probability distribution is often used to
 * represent physical processes because of the central limit theorem -
 * roughly, averaged over many observations, no matter what the underlying
 * distribution, they should tend toward a normal distribution.
 */
public class NormalDistribution extends AbstractDistribution {
    /**
     * Mean of the normal distribution
     */
    private double mean;

    /**
     * Standard Deviation of the normal distribution
     */
    private double standardDeviation;

    /**
     * Standard normal
     */
    public NormalDistribution() {
        this(0.0, 1.0);
    }

    /**
     * @return A random sample from the distribution
     */
    @Override
    public double sample() {
        // Box-Muller transform: two uniform draws give one normal value per call.
        return mean + standardDeviation * Math.sqrt(-2.0 * Math.log(random.nextDouble())) *
                Math.cos(2.0 * Math.PI * random.nextDouble());
    }

    /**
     * @return The mean of this distribution
     */
    @Override
    public double mean() {
        return mean;
    }

    /**
     * @param k     Order
     * @param alpha Focus
     * @return Central moment of a given order k, around a given focus alpha
     * (for translational invariance of the deviates)
     */
    @Override
    public double centralMoment(double alpha, int k) {
        // Binomial expansion of (X - alpha)^k around the mean: the sum over i of C(k,i) times the
        // i-th central moment times (mean - alpha)^(k-i). With alpha = 0 and k = 2 the terms give
        // the variance plus the mean squared.
        double value = 0;
        for (int i = 0; i <= k; i++) {
            value += TimeSeriesStats.binomialCoefficient(k, i) * centralMoment(i) *
                    Math.pow(mean - alpha, k - i);
        }
        return value;
    }

    /**
     * @return The parameters of the distribution
     */
    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = new NamedNumber[2];
        params[0] = new NamedNumber("Mean", mean);
        params[1] = new NamedNumber("Standard Deviation", standardDeviation);
        return params;
    }

    /**
     * Estimates the parameters from the given data.
     *
     * @param data          Data for parameter estimation
     * @param epsilon       Not used
     * @param maxIterations Not used
     */
    @Override
    public void estimate(double[] data, double epsilon, int maxIterations) {
        // Constant data give a standard deviation of 0, which setParameters rejects.
        setParameters(TimeSeriesStats.mean(data), TimeSeriesStats.standardDeviation(data));
    }

    /**
     * @param x Value
     * @return Cumulative probability
     */
    @Override
    public double cdf(double x) {
        double z = (x - mean) / standardDeviation;
        double sum = 0.5 * TimeSeriesStats.betaFunction(z * z / 2.0, 0.5);
        // The result is built symmetrically around 0.5 from z squared. The sign of z picks the
        // side, and z = 0 takes the lower branch.
        if (z > 0) {
            return sum + 0.5;
        }
        return 0.5 - sum;
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        double z = (x - mean) / standardDeviation;
        // At z = 0 with standard deviation 1 this is 1/sqrt(2*pi), about 0.399.
        return Math.exp(-z * z / 2.0) / (Math.sqrt(2.0 * Math.PI) * standardDeviation);
    }

    /**
     * @return Variance defined as standardDeviation^2
     */
    @Override
    public double variance() {
        return standardDeviation * standardDeviation;
    }

    /**
     * @param k Order
     * @return Central moment of a given order about the mean.
     */
    public double centralMoment(int k) {
        // Integer division makes this true only for even k; odd central moments of a symmetric
        // distribution are 0. For even k, the k/2 in Math.pow is exact.
        if (k == (k / 2) * 2) {
            return TimeSeriesStats.factorial(k) * Math.pow(standardDeviation, k) /
                    (TimeSeriesStats.gammaPlusOne(k / 2.0) * Math.pow(2.0, k / 2));
        } else {
            return 0;
        }
    }

    /**
     * Sets the mean and standard deviation, and updates the support range
     * accordingly.
     *
     * @param mean              Mean of the normal distribution
     * @param standardDeviation Standard Deviation must be positive
     */
    public void setParameters(double mean, double standardDeviation) {
        // Checked before any field changes, so a rejected call keeps the previous parameters.
        if (standardDeviation <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Scale <= 0");
        }
        this.mean = mean;
        this.standardDeviation = standardDeviation;
        // The support is the mean plus or minus eight standard deviations, in 100 steps; the
        // standard normal gives [-8, 8] with step 0.16.
        double ub = mean + 8 * standardDeviation;
        double lb = mean - 8 * standardDeviation;
        defineSupport(lb, ub, (ub - lb) / 100.0,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Creates a normal distribution with the given mean and standard
     * deviation.
     *
     * @param mean              Mean of the normal distribution
     * @param standardDeviation Standard Deviation must be positive
     */
    public NormalDistribution(double mean, double standardDeviation) {
        super("Normal");
        setParameters(mean, standardDeviation);
    }
}
