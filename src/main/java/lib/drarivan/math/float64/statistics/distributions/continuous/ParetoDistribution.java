package lib.drarivan.math.float64.statistics.distributions.continuous;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;
import app.pca.TimeSeriesStats;

/**
 * Pareto probability distribution
 */
public class ParetoDistribution extends AbstractDistribution {
    /**
     * Power parameter of the Pareto distribution
     */
    private double power;

    /**
     * Shift parameter of the Pareto distribution
     */
    private double shift;

    /**
     * Power = shift = 1
     */
    public ParetoDistribution() {
        // Delegates to the unit-shift constructor, giving power 1 and shift 1.
        this(1.0);
    }

    /**
     * @return The mean, that is, power*shift/(power-1) provided that
     * power is greater than 1
     */
    @Override
    public double mean() {
        // For power at or below 1 the mean diverges, so infinity is returned.
        if (power > 1) {
            return power * shift / (power - 1.0);
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * @return The parameters of the distribution
     */
    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = new NamedNumber[2];
        params[0] = new NamedNumber("Power", power);
        params[1] = new NamedNumber("Shift", shift);
        return params;
    }

    /**
     * Estimates the parameters from the given data, taking the smallest
     * value as the shift.
     *
     * @param data          Data for parameter estimation
     * @param epsilon       Not used
     * @param maxIterations Not used
     */
    @Override
    public void estimate(double[] data, double epsilon, int maxIterations) {
        double area = 0;
        double shift = TimeSeriesStats.min(data);
        for (int i = 0; i < data.length; i++) {
            // Maximum likelihood: power = n / sum of ln(x/shift), with shift taken as the sample
            // minimum. Data {1, e} give area 1 and power 2.
            area = area + (Math.log(data[i]) - Math.log(shift));
        }
        setParameters(data.length / area, shift);
    }

    /**
     * @param x Value
     * @return Cumulative probability
     */
    @Override
    public double cdf(double x) {
        // With shift 1 and power 2, x = 2 gives 1 - 0.25 = 0.75.
        if (x < shift) {
            return 0;
        }
        return 1.0 - Math.pow(shift / x, power);
    }

    /**
     * Computes the inverse cumulative distribution, at a given probability.
     *
     * @param p Probability
     * @return Corresponding random variable value
     */
    @Override
    public double quantile(double p) {
        // Inverse of the cdf: the same parameters map p = 0.75 back to 2, and p = 1 gives
        // infinity.
        return shift / Math.pow(1.0 - p, 1.0 / power);
    }

    /**
     * @param x Value
     * @return Probability density
     */
    @Override
    public double pdf(double x) {
        if (x < shift) {
            return 0;
        } else {
            return power * Math.pow(shift, power) / Math.pow(x, power + 1.0);
        }
    }

    /**
     * @return Variance
     */
    @Override
    public double variance() {
        // Powers of exactly 1 or 2 give infinity, powers above 2 use the closed form, and every
        // other power gives NaN.
        if ((power == 1) | (power == 2)) {
            return Double.POSITIVE_INFINITY;
        } else if (power > 2) {
            // Power 3 and shift 1 give 3/(4*1) = 0.75.
            return power * Math.pow(shift, 2.0) /
                    ((power - 1.0) * (power - 1.0) * (power - 2.0));
        } else {
            return Double.NaN;
        }
    }

    /**
     * Sets the parameters and updates the support range accordingly.
     *
     * @param power Positive number
     * @param shift Positive number
     */
    public void setParameters(double power, double shift) {
        if (power <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Power <= 0");
        }
        if (shift <= 0) {
            throw new IllegalArgumentException(this + " Distribution: " +
                    "Shift <= 0");
        }
        this.power = power;
        this.shift = shift;
        // The upper bound shrinks towards the shift as power grows; power 1 and shift 1 give
        // support [1, 20] with step 0.19.
        double ub = shift * (1.0 + 19.0 / power);
        super.defineSupport(shift, ub, (ub - shift) / 100.0,
                DistributionSupport.SupportType2.CONTINUOUS);
    }

    /**
     * Creates a Pareto distribution with unit shift
     *
     * @param power Positive number
     */
    public ParetoDistribution(double power) {
        this(power, 1);
    }

    /**
     * Presets the range of the support
     *
     * @param power Positive number
     * @param shift Positive number
     */
    public ParetoDistribution(double power, double shift) {
        super("Pareto");
        setParameters(power, shift);
    }
}
