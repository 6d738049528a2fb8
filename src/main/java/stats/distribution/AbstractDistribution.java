/*
 * Base for distributions defined by a pdf over a DistributionSupport grid. Subclasses implement
 * pdf and must call defineSupport or setSupport first, because cdf, quantile and the moments
 * dereference the support. From pdf it derives cdf by summing grid cells, quantile by a cumulative
 * scan or a bracketed Newton search on cdf, and moments by weighted grid sums. Random draws come
 * from passing a uniform number to quantile.
 */
package stats.distribution;

import core.Measurable;

import java.util.Random;

public abstract class AbstractDistribution implements Distribution, Measurable
{
    protected Random            random = new Random();
    private   String            name;
    private   DistributionSupport    support;

    public AbstractDistribution(String name)
    {
        this.name = name;
    }

	@Override
	public double getValue()
	{
		// Inverse-transform sampling: a uniform value in [0, 1) is mapped through quantile.
		return quantile(random.nextDouble());
	}

	public double sample()
	{
		return getValue();
	}

	// uses Newton-Raphson method of root finding
	protected double findRoot(double y, double x, double xLower, double xUpper)
	{
	      double deltaX = 1E+3;
	      int count = 0;

	      // Each pass first narrows the bracket [xLower, xUpper] by the sign of cdf(x) - y. It
	      // then takes a Newton step with pdf as the derivative, and bisects instead if that step
	      // leaves the bracket or pdf is zero. The loop stops once the step is at most 1e-12, or
	      // after 1000 passes, and returns the last x either way.
	      while (Math.abs(deltaX) > 1E-12 && count < 1000)
	      {
	    	  count++;
    		  double leftO = cdf(x) - y;
    		  // if the result of the function is negative, move lower boundary up to x
    		  if (leftO < 0.0)
                  xLower = x;
              else // otherwise move upper boundary down to x
                  xUpper = x;

    		  double dx = pdf(x);

    		  double x2;
    		  if (dx != 0.0)
    			  x2 = x - leftO/dx;
    		  else
    			  x2 = x;

    		  // if new x is out of bounds or dx is zero, use bisection method
    		  if (x2 < xLower || x2 > xUpper || dx == 0)
    		  {
    			  x2   = (xLower + xUpper) / 2.0;
    			  deltaX = x2 - x;
    		  }
    		  else
    		  {
    			  deltaX = leftO / dx;
    		  }
    		  x = x2;
	      }
	      return x;
	}

    public String getName()
    {
        return name;
    }

    public double mean()
    {
        return rawMoment(1);
    }

    public double centralMoment(double c, int n)
    {
        double momentN = 0;
        double x;
        // Discrete cells weight each pdf value by 1 and continuous cells by the cell width, so the
        // loop is a midpoint Riemann sum. With n = 1 and c = 0 it gives the mean.
        double dx = support.getType() == DistributionSupport.SupportType2.DISCRETE ? 1 : support.getStep();

        for (int i = 0; i < support.getCount(); i++)
        {
            x = support.pointAt(i);
            momentN += Math.pow(x-c, n) * pdf(x) * dx;
        }
        return momentN;
    }

    public NamedNumber[] getParameters()
    {
        return new NamedNumber[] {};
    }

	@Override
	public void estimate(double[] sample, double deltaX, int period)
	{
		String str = getName()+" Distribution: ";
		throw new ArithmeticException(str+"Estimation method not implemented.");
	}

    public double cdf(double x)
    {
        double dx = support.getStep();
        int i = support.indexOf(x);
        int size = support.getCount();
        if (support.getType() == DistributionSupport.SupportType2.DISCRETE)
            dx = 1;
        double P = 0;

        if (i < 0)
            P = 0;
        else if (i >= size)
            P = 1;
        else
        {
            // Discrete supports add pdf for cells 0 through i inclusive. Continuous supports add
            // the full cells before i, then a midpoint slice from the left edge of cell i up to x.
            // Example with support 0 to 1 and step 0.1: x = 0.33 falls in cell 3, cells 0 to 2
            // cover 0 to 0.3, and then pdf(0.315) times 0.03 is added.
            for (int j = 0; j < i || (j == i && support.getType() == DistributionSupport.SupportType2.DISCRETE); j++)
                P += (pdf(support.pointAt(j)) * dx);
            if (support.getType() == DistributionSupport.SupportType2.CONTINUOUS)
            {
                double xm1 = support.pointAt(i) - dx*0.5;
                P += (pdf((x+xm1)/2.0) * (x - xm1));
            }
        }

        return P;
    }

    /**
     * Returns the quantile associated with the given cumulative probability p
     * using simple Newton-Raphson root finding algorithm
     */
    public double quantile(double p)
    {
        if (p <= 0.0)
            return support.getFirstPoint();
        else if (p >= 1.0)
            return support.getLastPoint();

        if (support.getType() == DistributionSupport.SupportType2.DISCRETE)
        {
            int size = support.getCount();
            double xi = support.pointAt(0);
            double P = pdf(xi);
            int i = 0;
            // Adds pdf cell by cell until the running total reaches p and returns that point. If
            // rounding keeps the total below p, it returns the last point.
            while ((P < p) & (i < size - 1))
            {
                i++;
                xi = support.pointAt(i);
                P += pdf(xi);
            }

            return xi;
        }

        double xLower = support.getLower();
        double xUpper = support.getUpper();
        double x = (xLower + xUpper) / 2.0;

        if (p <= 0.0)
            return xLower;
        else if (p >= 1.0)
            return xUpper;
        else
            return findRoot(p, x, xLower, xUpper);
    }

    public double survival(double x)
    {
        return 1.0 - cdf(x);
    }

    public DistributionSupport getSupport()
    {
        return support;
    }

    public double upperQuantile(double alpha)
    {
        return quantile(1.0 - alpha);
    }

    public abstract double pdf(double x);

    public double rawMoment(int n)
    {
        return centralMoment(0, n);
    }

    public double stdDev()
    {
        return Math.sqrt(variance());
    }

    public double variance()
    {
        return centralMoment(mean(), 2);
    }

    protected void defineSupport(double lower, double upper, double step, DistributionSupport.SupportType2 supportType)
    {
        setSupport(new DistributionSupport(lower, upper, step, supportType));
    }

    protected void setSupport(DistributionSupport support)
    {
        this.support = support;
    }

    public String toString()
    {
        return getName();
    }
}
