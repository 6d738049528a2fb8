/*
 * Contract for a univariate distribution: density, cumulative, inverse and survival functions over
 * a DistributionSupport, plus named parameters and an estimation hook.
 */
package stats.distribution;

public interface Distribution
{
	public NamedNumber[] getParameters();

	public void estimate(double[] values, double deltaX, int length);

	public String getName();

	public double pdf(double x);

	public double cdf(double x);

	public double quantile(double a);

	public double upperQuantile(double alpha);

	public double survival(double a);

	public DistributionSupport getSupport();
}
