/*
 * Student's t distribution with an integer degrees-of-freedom count. setDof stores the count,
 * caches the log normalising constant that pdf relies on, and defines a symmetric support around
 * zero. Moments come from closed forms for even orders, and estimate fits the count by minimising
 * a negative log-likelihood with Nelder-Mead, then rounds the result. The nested objective reuses
 * the same constant formula as the distribution itself.
 */
package app.stats.distributions;

import app.pca.TimeSeriesStats;
import optimization.NelderMead;
import functions.ObjectiveFunction;
import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class StudentTDistribution extends AbstractDistribution
{
	private int dof;
	private double logConstant;

	public StudentTDistribution() { this(1); }

	/**
	 * Log of Gamma((v+1)/2) / (sqrt(v*pi) * Gamma(v/2)); it takes a double so the likelihood can
	 * evaluate fractional degrees of freedom.
	 */
	private static double computeLogConstant(double v)
	{
		double logGammaVPlus = TimeSeriesStats.logGamma((v + 1.0) * 0.5);
		double logGammaV = TimeSeriesStats.logGamma(v * 0.5);

		return logGammaVPlus - Math.log(v) * 0.5 - Math.log(Math.PI) * 0.5 - logGammaV;
	}

	@Override
	public double sample()
	{
		double v = 0.0;

		for (int i = 1; i <= dof; i++)
		{
			double z = Math.sqrt(-2.0 * Math.log(random.nextDouble())) * Math.cos(2.0 * Math.PI * random.nextDouble());
			v += z * z;
		}

		// A fresh standard normal divided by the square root of a chi-square variate over its
		// count.
		return (Math.sqrt(-2.0 * Math.log(random.nextDouble())) * Math.cos(2.0 * Math.PI * random.nextDouble())) / Math.sqrt(v / dof);
	}

	@Override
	public double mean() { return dof == 1 ? Double.NaN : 0.0; }

	@Override
	public double centralMoment(double mean, int order)
	{
		// E[(x-u)^n] = \sum_{i=0}^n C(n,i) * E[x^i] * (-u)^(n-i)
		double sum = 0.0;

		for (int i = 0; i <= order; i++)
			sum += TimeSeriesStats.binomialCoefficient(order, i) * rawMoment(i) * Math.pow(-mean, order - i);

		return sum;
	}

	@Override
	public NamedNumber[] getParameters() { return new NamedNumber[] {new NamedNumber("Degrees of Freedom", dof)}; }

	@Override
	public void estimate(double[] data, double tolerance, int limit)
	{
		StudentTLogLikelihood l = new StudentTLogLikelihood(data);
		double[] x = {3.0};
		// Nelder-Mead starts from 3 degrees of freedom; the fitted value is rounded and kept at
		// least 1.
		x = NelderMead.minimize(l, x, tolerance, limit);

		setDof(Math.max(1, (int) Math.round(x[0])));
	}

	@Override
	public double cdf(double x)
	{
		// At x = 0 the beta argument is 1, so this gives 0.5; positive x takes the upper
		// complement by symmetry.
		double cdf = 0.5 * TimeSeriesStats.regularizedBeta(dof / (dof + x * x), 0.5 * dof, 0.5);

		return x > 0.0 ? 1.0 - cdf : cdf;
	}

	@Override
	public double pdf(double x) { return Math.exp(logConstant - (dof + 1) * 0.5 * Math.log((x * x) / dof + 1)); }

	@Override
	public double rawMoment(int order)
	{
		if (order > dof)
		{
			return Double.NaN;
		}
		else
		{
			// Integer division drops the remainder, so odd orders differ from n: order 3 gives n =
			// 2 and a zero moment.
			int n = order / 2 * 2;

			if (order != n)
				return 0.0;
			else
				return TimeSeriesStats.gamma(0.5 * (order + 1)) * TimeSeriesStats.gamma(0.5 * (dof - order)) * Math.pow(dof, 0.5 * order) /
					(TimeSeriesStats.gamma(0.5) * TimeSeriesStats.gamma(0.5 * dof));
		}
	}

	@Override
	public double variance() { return dof == 1 ? Double.NaN : dof == 2 ? Double.POSITIVE_INFINITY : dof / (dof - 2.0); }

	public void setDof(int degreesOfFreedom)
	{
		if (degreesOfFreedom <= 0)
		{
			throw new IllegalArgumentException(this + " Distribution: DOF <= 0");
		}
		else
		{
			dof = degreesOfFreedom;
			logConstant = computeLogConstant(degreesOfFreedom);

			// Must run after dof and logConstant are set, because getMean reads dof. For dof <= 2
			// the variance is not finite, so the bound is fixed at 20.
			double a = dof <= 2 ? 20.0 : Math.ceil(mean() + 4.0 * stdDev());

			// The support spans -a to a with step a/100, giving 200 intervals.
			defineSupport(-a,
						  a,
						  a / 100.0,
						  DistributionSupport.SupportType2.CONTINUOUS);
		}
	}

	public StudentTDistribution(int degreesOfFreedom)
	{
		super("Student's T");
		setDof(degreesOfFreedom);
	}

	public static class StudentTLogLikelihood implements ObjectiveFunction
	{
		private double[] data;

		public StudentTLogLikelihood(double[] data) { this.data = data; }

		@Override
		public double value(double... x)
		{
			// Non-positive degrees of freedom get a huge penalty so the minimiser moves back into
			// the valid region.
			if (x[0] <= 0.0) return 1e200;

			double f = 0.0;
			double logConstant = computeLogConstant(x[0]);

			for (int i = 0; i < data.length; i++)
				f += Math.log(Math.exp(logConstant - (x[0] + 1.0) * 0.5 * Math.log(data[i] * data[i] / x[0] + 1.0)));

			return -f;
		}

		@Override
		public int dimension() { return 1; }
	}
}
