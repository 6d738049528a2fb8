/*
 * Fits a user-chosen continuous distribution to data and plots its functions, as a base for
 * concrete plots. The distribution, tolerance and iteration limit sit as parameters in one "PLOT"
 * container, which getSets exposes. fitDistribution reads the chosen type and both settings, and
 * plotResults writes statistics, distribution and goodness-of-fit reports to the parent.
 */
package lib.drarivan.platform.statistics.visualization;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import lib.drarivan.datastructure.datatype.DataTypes;
import stats.distribution.Distribution;
import stats.distribution.DistributionFactory;
import stats.sample.Sample;

@SuppressWarnings("serial")
public abstract class DistributionFitting extends Plot.AbstractDataPlot
{
    /**
     * The list of choices offered by the distribution parameter; its first entry is the default
     * selection.
     */
    private Distribution[] distributions = DistributionFactory.getContinuousDistributions();
    protected ParameterContainer plot = new ParameterContainer("PLOT");
    protected String title = plot.setParameterName("D", "Theoretical Distribution Fitting");
    private Parameter distributionChoice = plot.addParameter("D:TD", "Theoretical Distribution", DataTypes.timeType, distributions[0], distributions, this);
    /**
     * The default tolerance of .0001 and the default limit of 1000 iterations are handed to
     * estimate on each fit.
     */
    private Parameter tolerance = plot.addParameter("D:CT", "Convergence Tolerance", DataTypes.doubleType, .0001, this);
    private Parameter maxIterations = plot.addParameter("D:MI", "Maximum Iterations", DataTypes.shortType, 1000, this);
    
    public DistributionFitting(String name)
    {
        super(name);
    }
    
    /**
     * Picks the x range by function. PDF, CDF and SDF run from the lower to the upper bound of the
     * distribution's support, while ICDF and LogSDF run over 0.0 to 1.0. Each passes 1000 to
     * addDistributionFunction, and any other function value adds nothing.
     */
    public void plotFunction(DistributionFactory.DistributionFunction function, String name, Distribution distribution)
    {
        double start = distribution.getSupport().getLower();
        double end = distribution.getSupport().getUpper();
        if (function == DistributionFactory.DistributionFunction.PDF)
        {
            addDistributionFunction(function, distribution.getName() + " PDF (" + name + ")", 
                    distribution, start,  end,  1000);
        }
        if (function == DistributionFactory.DistributionFunction.CDF)
        {
            addDistributionFunction(function, distribution.getName() + " CDF (" + name + ")", 
                    distribution, start,  end,  1000);
        }
        if (function == DistributionFactory.DistributionFunction.SDF)
        {
            addDistributionFunction(function, distribution.getName() + " SDF (" + name + ")", 
                    distribution, start,  end,  1000);
        }
        if (function == DistributionFactory.DistributionFunction.ICDF)
        {
            addDistributionFunction(function, distribution.getName() + " ICDF (" + name + ")", 
                    distribution, 0.0,  1.0,  1000);
        }
        if (function == DistributionFactory.DistributionFunction.LogSDF)
        {
            addDistributionFunction(function, distribution.getName() + " ISDF (" + name + ")", 
                    distribution, 0.0,  1.0,  1000);
        }
    }
    
    /**
     * Builds a new object of the selected distribution's class by reflection, so that class needs
     * a public no-argument constructor. The estimate runs on that new object, not on the selected
     * one.
     */
    protected Distribution fitDistribution(double[] data)
    {
        try
        {
            Distribution f = (Distribution) getDistribution().getClass().newInstance();
            // The iteration limit is read as a long and cut to int before it reaches estimate.
            f.estimate(data, tolerance.getDouble(), maxIterations.getLong().intValue());
            return f;
        }catch (Exception ex)
        {
            // Any failure, from construction or from estimate, is rethrown as
            // IllegalArgumentException carrying the cause's message.
            throw new IllegalArgumentException("Unable to fit distribution: " + ex.getMessage());      
        }
    }
    
    
    @Override
    public ParameterSet[] getSets() {return plot.getSets();}
    
    public Distribution getDistribution()
    {
        return (Distribution) distributionChoice.getValue();
    }
    
    protected void plotResults(String[] labels, Sample[] samples, Distribution[] distributions)
    {
        // Descriptive statistics come from this plot's own value matrix, while the goodness-of-fit
        // report pairs the given distributions with the given samples.
        StatisticsReport.addDescriptiveStatistics(parent, labels, getValueMatrix());
        StatisticsReport.addDistributionReport(parent, labels, distributions);
        StatisticsReport.addGoodnessOfFitReport(parent, labels, distributions, samples); 
    }
}
