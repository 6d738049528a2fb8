/*
 * Computes a Wilson score interval for a binomial proportion. setConfidence fixes the z quantile,
 * and computeBounds stores the bounds that getLower and getUpper return.
 */
package stats.binomial;

import lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution;

public class ProportionInterval
{
    private double                alpha;
    private double                zScore;
    private double                lower;
    private double                upper;
    private NormalDistribution    normal = new NormalDistribution(0.0, 1.0);

    public ProportionInterval(double confidence)
    {
        setConfidence(confidence);
    }

    /**
     * sampleSize must be positive, because n = 0 divides by zero. The bounds are overwritten on
     * each call.
     */
    public void computeBounds(double proportion, long sampleSize)
    {
        double n = sampleSize;
        double z = zScore;
        double midPoint = proportion + z*z/(2.0*n);
        double halfWidth = z * Math.sqrt(proportion*(1.0-proportion)/n + z*z/(4.0*n*n));
        double norm = 1.0 / (1.0 + z*z/n);
        lower = (midPoint - halfWidth) * norm;
        upper = (midPoint + halfWidth) * norm;
    }

    public double getLower()
    {
        return lower;
    }

    public double getUpper()
    {
        return upper;
    }

    public void setConfidence(double confidence)
    {
        alpha = 1.0 - confidence;
        // The interval is two-sided. For confidence 0.95, alpha is 0.05 and zScore is the 0.975
        // standard normal quantile, about 1.96.
        zScore = normal.quantile(1.0 - alpha/2.0);
    }
}
