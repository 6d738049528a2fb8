/*
 * Fisher's F distribution, set by numerator and denominator degrees of freedom. setDofs validates
 * both counts, stores them, caches the log normalising constant used by pdf, and defines a
 * plotting support whose upper end depends on mean and standard deviation. The static cdf
 * validates its own arguments, while the instance cdf relies on values already checked in setDofs.
 * sample builds each variate from two sums of squared Box-Muller normals.
 */
package app.stats.distributions;

import app.pca.TimeSeriesStats;
import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class FDistribution extends AbstractDistribution
{
	/**
	* Cumulative distribution function
	* @param x value
	* @param numeratorDeg numerator degrees of freedom
	* @param demoninatorDeg denominator degrees of freedom
	* @return double
	* @see #cdf(double)
	*/
	public static double cdf(double x, int numeratorDeg, int demoninatorDeg)
	{
		checkDofs(numeratorDeg, demoninatorDeg);
		// x is a double, so this is floating division; at x = 0, y is 1 and the result is 1 minus
		// the regularized beta at 1, which is 0.
		double y = demoninatorDeg / (demoninatorDeg + numeratorDeg * x);

		return x < 0.0 ? 0.0 : 1.0 - TimeSeriesStats.regularizedBeta(y, 0.5 * demoninatorDeg, 0.5 * numeratorDeg);
	}

	private static void checkDofs(int numeratorDeg, int demoninatorDeg)
	{
		if (numeratorDeg <= 0)
			throw new IllegalArgumentException(numeratorDeg + " Distribution: Numerator <= 0");
		else if (demoninatorDeg <= 0) throw new IllegalArgumentException(demoninatorDeg + " Distribution: Denomenator <= 0");
	}

	private int numeratorDof;
	private int denominatorDof;

	private double logConstant;

	public FDistribution() { this(5, 5); }

	@Override
	public double sample()
	{
		double u = 0.0;
		double v = 0.0;

		for (int i = 1; i <= numeratorDof; i++)
		{
			double z = Math.sqrt(-2.0 * Math.log(random.nextDouble())) * Math.cos(2.0 * Math.PI * random.nextDouble());
			v += z * z;
		}

		for (int i = 1; i <= denominatorDof; i++)
		{
			double z = Math.sqrt(-2.0 * Math.log(random.nextDouble())) * Math.cos(2.0 * Math.PI * random.nextDouble());
			u += z * z;
		}

		// Each sum is a chi-square variate; dividing each by its own count gives the F ratio.
		return (v / numeratorDof) / (u / denominatorDof);
	}

	@Override
	public double mean()
	{
		return denominatorDof <= 2 ? Double.POSITIVE_INFINITY : (double) denominatorDof / (denominatorDof - 2);
	}

	@Override
	public NamedNumber[] getParameters()
	{
		return new NamedNumber[] { new NamedNumber("Numerator", numeratorDof), new NamedNumber("Denomenator", denominatorDof) };
	}

	@Override
	public double cdf(double x)
	{
		double y = denominatorDof / (denominatorDof + numeratorDof * x);

		return x < 0.0 ? 0.0 : 1.0 - TimeSeriesStats.regularizedBeta(y, 0.5 * denominatorDof, 0.5 * numeratorDof);
	}

	@Override
	public double pdf(double x)
	{
		// With one numerator degree the density term x^(-1/2) diverges at zero, so that point
		// returns infinity instead of evaluating log(0).
		return x < 0.0
			? 0.0
			: x == 0.0 & numeratorDof == 1
				? Double.POSITIVE_INFINITY
				: Math.exp(logConstant + (0.5 * numeratorDof - 1.0) * Math.log(x) - 0.5 * (numeratorDof + denominatorDof) * Math
					.log(1.0 + (numeratorDof * x) / denominatorDof));
	}

	@Override
	public double variance()
	{
		// Variance is undefined for denominator 2 or less and infinite for 3 or 4.
		if (denominatorDof <= 2)
			return Double.NaN;
		else if (denominatorDof <= 4) return Double.POSITIVE_INFINITY;

		return 2.0 * (denominatorDof / (Double) (denominatorDof - 2.0)) * (denominatorDof / (Double) (denominatorDof - 2.0)) *
			(numeratorDof + denominatorDof - 2.0) / (numeratorDof * (denominatorDof - 4.0));
	}

	public void setDofs(int numeratorDeg, int demoninatorDeg)
	{
		checkDofs(numeratorDeg, demoninatorDeg);
		this.numeratorDof = numeratorDeg;
		this.denominatorDof = demoninatorDeg;

		// Cached so pdf adds only the x-dependent terms; must be recomputed whenever either count
		// changes.
		logConstant =
			TimeSeriesStats.logGamma(0.5 * (numeratorDeg + demoninatorDeg)) - TimeSeriesStats.logGamma(0.5 * numeratorDeg) -
			TimeSeriesStats.logGamma(0.5 * demoninatorDeg) +
			0.5 * numeratorDeg * (Math.log(numeratorDeg) - Math.log(demoninatorDeg));

		// For denominator 4 or less the variance is not finite, so the upper end is fixed at 20;
		// for 10, the mean is 10/8 = 1.25 plus four standard deviations.
		double l = demoninatorDeg <= 4 ? 20.0 : mean() + 4.0 * stdDev();

		// The step divides the range from 0 into 100 intervals.
		super.defineSupport(0.0,
							   l,
							   (l - 0.0) / 100.0,
							   DistributionSupport.SupportType2.CONTINUOUS);
	}

	public FDistribution(int numeratorDegOfFreedom, int denomenatorDegOfFreedom)
	{
		super("Fisher's F");
		setDofs(numeratorDegOfFreedom, denomenatorDegOfFreedom);
	}
}
