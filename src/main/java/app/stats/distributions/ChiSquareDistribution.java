/*
 * Chi-square distribution built on a gamma parent: setDof stores the degrees of freedom and pushes
 * matching gamma parameters, while sampling and fitting work directly from the stored count.
 */
package app.stats.distributions;

import app.pca.TimeSeriesStats;
import lib.drarivan.math.float64.statistics.distributions.continuous.GammaDistribution;
import stats.distribution.NamedNumber;

public class ChiSquareDistribution extends GammaDistribution
{
	private int dof;

	public ChiSquareDistribution() { this(1); }

	@Override
	public double sample()
	{
		double x = 0.0;

		// Each draw is a sum of dof squared standard normals, each made by the Box-Muller
		// transform from two uniforms.
		for (int i = 1; i <= dof; i++)
		{
			double z = Math.sqrt(-2.0 * Math.log(random.nextDouble())) * Math.cos(2.0 * Math.PI * random.nextDouble());
			x += z * z;
		}

		return x;
	}

	@Override
	public String getName() { return "Chi Square"; }

	@Override
	public NamedNumber[] getParameters() { return new NamedNumber[] { new NamedNumber("Degrees of Freedom", dof) }; }

	@Override
	public void estimate(double[] data, double tolerance, int limit)
	{
		// The sample mean is truncated toward zero, so a mean of 3.9 gives 3; results below 1 are
		// raised to 1.
		int dof = (int) TimeSeriesStats.mean(data);

		setDof(dof < 1 ? 1 : dof);
	}

	public void setDof(int dof)
	{
		if (dof <= 0)
		{
			throw new IllegalArgumentException(this + " Distribution: N <= 0");
		}
		else
		{
			this.dof = dof;
			// Passes dof/2 and 2 to the gamma parent, e.g. dof 4 gives 2.0 and 2.0.
			super.setParameters(dof * 0.5, 2.0);
		}
	}

	public ChiSquareDistribution(int degreesOfFreedom)
	{
		super(1.0, 1.0);
		setDof(degreesOfFreedom);
	}
}
