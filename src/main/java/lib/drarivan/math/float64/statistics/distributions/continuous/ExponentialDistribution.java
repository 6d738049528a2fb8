package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.NamedNumber;
import app.pca.TimeSeriesStats;

/**
 * The Exponential distribution describes intervals between events following a
 * Poisson process with a fixed rate parameter; the distribution also arises
 * naturally in physical systems, like in the Boltzman distribution.
 */
public class ExponentialDistribution extends GammaDistribution {
    /**
     * Rate parameter of the Exponential distribution
     */
    private double rate = 1;

    /**
     * Rate = 1
     */
    public ExponentialDistribution() {
        this(1.0);
    }

    /**
     * @return "Exponential"
     */
    @Override
    public String getName() {
        return "Exponential";
    }

    /**
     * @return The parameters of the distribution
     */
    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = new NamedNumber[1];
        params[0] = new NamedNumber("Rate", rate);
        return params;
    }

    /**
     * Estimates the parameter from the given data using the method of
     * moments.
     *
     * @param data          Data for parameter estimation
     * @param epsilon       Not used
     * @param maxIterations Not used
     */
    @Override
    public void estimate(double[] data, double epsilon, int maxIterations) {
        // A negative sample mean yields a negative rate, which setRate rejects.
        setRate(1.0 / TimeSeriesStats.mean(data));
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
        return 1.0 - Math.exp(-rate * x);
    }

    /**
     * Computes the inverse cumulative distribution, at a given probability.
     *
     * @param p Probability
     * @return Corresponding random variable value
     */
    @Override
    public double quantile(double p) {
        // Inverse of the cdf; p = 0 gives 0 and p = 1 gives positive infinity. With rate 1 and p =
        // 0.5 the result is ln 2, about 0.693.
        return -Math.log(1.0 - p) / rate;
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
        return rate * Math.exp(-rate * x);
    }

    /**
     * @param k Order
     * @return Raw moment of a given order, about zero.
     */
    @Override
    public double rawMoment(int k) {
        // k!/rate^k; with k = 2 and rate 2 this is 2/4 = 0.5.
        return TimeSeriesStats.factorial(k) / Math.pow(rate, k);
    }

    /**
     * Sets the rate of this distribution, and updates the parameter range
     * accordingly.
     *
     * @param rate Positive number
     */
    public void setRate(double rate) {
        if (rate <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Rate <= 0");
        }
        this.rate = rate;
        // An exponential is a Gamma with shape 1 and scale 1/rate, so the inherited sampling and
        // support follow from this call. Rate 2 gives scale 0.5 and mean 0.5.
        super.setParameters(1, 1 / rate);
    }

    /**
     * Sets the rate of this distribution, and updates the parameter range
     * accordingly.
     *
     * @param rate Mean = 1/rate
     */
    public ExponentialDistribution(double rate) {
        // The implicit superclass constructor first sets up a unit Gamma, and setRate then
        // replaces its parameters.
        setRate(rate);
    }
}
