/*
 * Draws a kernel density estimate of one chosen series next to a distribution fitted to the same
 * values, then rebuilds a statistics report for that series. setTable offers every series of the
 * table as the input variable, selects the first one and draws with the estimators rebuilt. Later
 * parameter changes arrive through onValueChanged, which calls plotDensity and asks it to rebuild
 * the estimator list only when the input variable changed. The kernel and bandwidth parameters
 * carry state between calls: plotDensity reads the kernel back from its parameter, so it needs a
 * kernel already stored there, which a call with recalculate true provides.
 */
package app.stats3;

import stats.distribution.Distribution;
import stats.distribution.DistributionFactory;
import stats.distribution.DistributionFactory.DistributionFunction;
import app.style.Color2;
import stats.kernel.KernelEstimator;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.DistributionFitting;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.params.Parameter;
import app.params.ParameterListener;
import stats.sample.Sample;

/**
 * Class for drawing kernel density estimates and comparison with a distribution
 *
 */
public class KernelDensityPlot extends DistributionFitting implements Plot, ParameterListener {

	/**
	 * The enum's values in declaration order; the first one is the default choice of the
	 * distribution function parameter below.
	 */
	protected DistributionFunction[] distributionFunctions = DistributionFunction.values();
		
	protected String title4 = plot.setParameterName("KD", "Kernel Density");
	/**
	 * Each parameter is registered with this object as listener, so a change to any of them runs
	 * onValueChanged and redraws the chart.
	 */
	private Parameter inputVariable = plot.addParameter("KD:VAR", "Input Variable", DataTypes.timeType, "X", this);
	private Parameter distributionFunction = plot.addParameter("KD:DF", "Distribution Function", DataTypes.timeType, distributionFunctions[0], distributionFunctions, this);
	/**
	 * Starts empty; its list of choices and its value are filled only by plotDensity when it
	 * rebuilds the estimators.
	 */
	private Parameter kernel = plot.addParameter("KD:KRN", "Kernel", DataTypes.timeType, null, this);
	/**
	 * The 0.0 default is replaced by the selected kernel's own bandwidth when the estimators are
	 * built, before any curve is drawn.
	 */
	private Parameter bandwidth = plot.addParameter("KD:BND", "Bandwidth", DataTypes.doubleType, 0.0, this);
	/**
	 * Number of points at which each curve is evaluated, passed unchanged to every
	 * addDistributionFunction call.
	 */
	private Parameter gridPoints = plot.addParameter("KD:GRD", "Number of Grid Points", DataTypes.shortType, 1000, this);
	
	public KernelDensityPlot() {
		super("Kernel Density Estimation");		
	}
	@Override
	public void setTable(SeriesTable table) {
		super.setSeriesTable(table);
		
		// Assumes the table holds at least one series, since the first one is selected as the
		// starting input variable.
		inputVariable.setDefaultValues(table.getAllSeries());
		inputVariable.setValue(table.getSeriesAt(0), false);
		
		// Draws explicitly with recalculate true so that estimators exist for the newly set table
		// before any parameter change.
		plotDensity(true);
	}
	
	@Override
	/**
	 * ParameterListener interface method, invoked when a parameter value is changed
	 */
	public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
		boolean recalculate = false;
		if ((p==kernel) || (p==inputVariable)) {
			// Choosing a kernel resets the bandwidth parameter to that kernel's own bandwidth, so
			// a bandwidth typed in by hand is replaced; the null check covers the time before any
			// estimators exist.
			KernelEstimator selectedKernel = (KernelEstimator) this.kernel.getValue();
			if (selectedKernel != null) this.bandwidth.setValue(selectedKernel.getBandwidth(), false);
		} 
		// the kernel estimators are only rebuilt when the input variable changes
		recalculate = (p == inputVariable);		
		// A change of bandwidth, grid points or distribution function only redraws with the kernel
		// already selected.
		plotDensity(recalculate);
	}
	
	

	public void plotDensity(boolean recalculate) {

		// The input variable must hold a TimeSeries; its weights are the values that get estimated
		// and fitted.
		final TimeSeries series = (TimeSeries) this.inputVariable.getValue();
		final double[] data = series.getWeights();
		
		// The chart is cleared before the size check, so a series with zero or one value ends with
		// an empty chart and a report of the general entries only.
		reset();
		if (data.length<=1) {
			parent.clearEntries();
			StatisticsReport.addEntries(parent, table, true);
			return;
		}
				
		// The sample and the fitted distribution are rebuilt on every call, because both the
		// curves and the report below use them.
		final Sample sample = new Sample(data);
		final Distribution fittedDistribution = fitDistribution(data);		
	
		// recalculate the kernel estimator only when the data changes
		if (recalculate) {
			KernelEstimator[] estimators = DistributionFactory.createCalculators(sample);
			this.kernel.setDefaultValues(estimators);
			// The first estimator becomes the default, and the bandwidth parameter takes its value
			// so that applying the parameter two lines down leaves it unchanged.
			KernelEstimator kernel = estimators[0];
			this.kernel.setValue(kernel, false);			
			this.bandwidth.setValue(kernel.getBandwidth(), false);
		} 
		KernelEstimator kernel = (KernelEstimator) this.kernel.getValue();
		// Writes the bandwidth parameter into the estimator object itself, so that value stays
		// with the estimator across later redraws.
		kernel.setBandwidth(this.bandwidth.getDouble());
		// PDF, CDF and SDF curves span the kernel sample's range from smallest to largest value;
		// the ICDF and LogSDF curves use the probability range 0 to 1 instead.
		final double lowerLimit 		= kernel.getSample().getRange().getMin();
        final double upperLimit 		= kernel.getSample().getRange().getMax();
              
        int gridPoints = this.gridPoints.getInteger();
        
		// The kernel curve is drawn in red and the fitted distribution in blue, as each color
		// applies to the curves added after it.
		setColor(Color2.RED);
		// At most one of these branches matches the selected function, and each draws the kernel
		// curve first and then the fitted curve over the same range and grid.
		if (distributionFunction.getValue() == DistributionFunction.PDF) {
			setAxisTitle("X");
			setTitle("Probability Density");
			addDistributionFunction(DistributionFunction.PDF, series.getAxisDescription() + " " + "Kernel PDF", kernel, lowerLimit, upperLimit, gridPoints);
			setColor(Color2.BLUE);
			addDistributionFunction(DistributionFunction.PDF, fittedDistribution.getName() + " PDF", fittedDistribution, lowerLimit, upperLimit, gridPoints);		
		} 
		if (distributionFunction.getValue() == DistributionFunction.CDF) {
			setAxisTitle("X");
			setTitle("Cumulative Probability");
			addDistributionFunction(DistributionFunction.CDF, series.getAxisDescription() + " " + "Kernel CDF", kernel, lowerLimit, upperLimit, gridPoints);		
			setColor(Color2.BLUE);
			addDistributionFunction(DistributionFunction.CDF, fittedDistribution.getName() + " CDF", fittedDistribution, lowerLimit, upperLimit, gridPoints);		
		} 
		if (distributionFunction.getValue() == DistributionFunction.ICDF) {
			setTitle("X");
			setAxisTitle("Probability");
			addDistributionFunction(DistributionFunction.ICDF, series.getAxisDescription() + " " + "Kernel ICDF", kernel, 0.0, 1.0, gridPoints);		
			setColor(Color2.BLUE);
			addDistributionFunction(DistributionFunction.ICDF, fittedDistribution.getName() + " ICDF", fittedDistribution, 0.0, 1.0, gridPoints);		
		} 
		if (distributionFunction.getValue() == DistributionFunction.SDF) {
			setAxisTitle("X");
			setTitle("Probability");
			addDistributionFunction(DistributionFunction.SDF, series.getAxisDescription() + " " + "Kernel SDF", kernel, lowerLimit, upperLimit, gridPoints);		
			setColor(Color2.BLUE);
			addDistributionFunction(DistributionFunction.SDF, fittedDistribution.getName() + " SDF", fittedDistribution, lowerLimit, upperLimit, gridPoints);		
		} 
		if (distributionFunction.getValue() == DistributionFunction.LogSDF) {
			setTitle("X");
			setAxisTitle("Probability");
			addDistributionFunction(DistributionFunction.LogSDF, series.getAxisDescription() + " " + "Kernel ISDF", kernel, 0.0, 1.0, gridPoints);		
			setColor(Color2.BLUE);
			addDistributionFunction(DistributionFunction.LogSDF, fittedDistribution.getName() + " ISDF", fittedDistribution, 0.0, 1.0, gridPoints);		
		} 
		// The report is rebuilt from scratch: general entries, descriptive statistics, then the
		// fitted distribution and its goodness of fit for this single series, labelled by the
		// series axis id.
		parent.clearEntries();
		StatisticsReport.addEntries(parent, table, true);
		StatisticsReport.addDescriptiveStatistics(parent, getSeriesNames(), getValueMatrix());		
		String[] varName = new String[] {series.axis.getId()};
		StatisticsReport.addDistributionReport(parent, varName, new Distribution[] {fittedDistribution} );
		StatisticsReport.addGoodnessOfFitReport(parent, varName , new Distribution[] {fittedDistribution}, new Sample[] {sample} );
	}
	
}
