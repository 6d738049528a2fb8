/*
 * Kolmogorov distribution of the one-sample statistic D for a sample size n. setDof stores n and
 * defines a support from 0.5/n to 1; cdf evaluates a finite sum of binomial-style terms in log
 * space, and pdf is not available.
 */
package app.stats.distributions;

import app.pca.TimeSeriesStats;
import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class KolmogorovDistribution extends AbstractDistribution
{
	private int dof;

	public KolmogorovDistribution() { this(1); }

	@Override
	public NamedNumber[] getParameters() { return new NamedNumber[] { new NamedNumber("Degrees of Freedom", dof) }; }

	@Override
	public double cdf(double D)
	{
		// D is a distance between distribution functions, so only values in [0, 1] are accepted.
		if (D < 0.0 | D > 1.0)
		{
			throw new IllegalArgumentException("Kolmogorov Distribution: Invalid D value.");
		}
		else if (dof < 1)
		{
			throw new IllegalArgumentException("Kolmogorov Distribution: Ivalid degree: n < 1.");
		}
		else if (dof == 1 | D == 0 | D == 1)
		{
			return 1 - D;
		}
		else
		{
			double sum = 0.0;
			double x = dof;
			// Log of n!, combined with the log factorials of i and n - i to form the log of the
			// binomial coefficient without overflow.
			double n = TimeSeriesStats.logGammaPlusOne(dof);

			// The sum stops once i reaches n(1 - D), where the 1 - D - i/n factor would become
			// non-positive and its logarithm undefined.
			for (int i = 0; i < dof * (1 - D) && i < dof; ++i)
				sum += Math
					.exp(n - TimeSeriesStats.logGammaPlusOne(i) - TimeSeriesStats.logGammaPlusOne(dof - i) +
						 (dof - i) * Math.log(1 - D - i / x) + (i - 1) * Math.log(D + i / x));

			return D * sum;
		}
	}

	@Override
	public double pdf(double D) { throw new RuntimeException("Unimplemented Method."); }

	public void setDof(int n)
	{
		if (n <= 0)
		{
			throw new IllegalArgumentException(this + " Distribution: DOF <= 0");
		}
		else
		{
			dof = n;
			// For n = 10 the support starts at 0.05 with a step of 0.95/100 = 0.0095.
			double min = 0.5 / n;

			defineSupport(min,
						  1.0,
						  (1.0 - min) / 100.0,
						  DistributionSupport.SupportType2.CONTINUOUS);
		}
	}

	public KolmogorovDistribution(int n)
	{
		super("Kolmogorov");
		setDof(n);
	}
}
