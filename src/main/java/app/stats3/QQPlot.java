/*
 * Draws a Q-Q plot for each series in the table that has at least two values, each on its own
 * page, and then reports the fitted distributions. For each such series a distribution is fitted,
 * the sorted values are paired with that distribution's quantiles at the probabilities given by
 * the selected quantile method, and a reference line is drawn across their span. Any parameter
 * change redraws every series, and setTable draws once through the same listener method.
 */
package app.stats3;

import stats.distribution.Distribution;
import app.style.Color2;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.DistributionFitting;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.pca.TimeSeriesStats;
import app.params.Parameter;
import app.params.ParameterListener;
import regression.RegressionResult;
import stats.sample.QuantileMethod;
import stats.sample.Sample;

/**
 * Class for drawing Quantile-Quantile plots, i.e. scatter plots of sample quantiles toward theoretical quantiles
 */
public class QQPlot extends DistributionFitting implements Plot, ParameterListener {

	private QuantileMethod[] quantileMethods = QuantileMethod.values();
	
	protected String title5 = plot.setParameterName("Q", "Q-Q Plot");
		
	/**
	 * The only parameter; a change to it repeats the whole computation for all series.
	 */
	private Parameter quantileMethod = plot.addParameter("Q:QM", "Quantile Method", DataTypes.timeType, quantileMethods[0], quantileMethods, this);

	
	public QQPlot() {
		super("Q-Q Plot");		
	}
	
	@Override
	public void setTable(SeriesTable table) {
		super.setSeriesTable(table);
        // Null arguments are enough because the redraw never looks at which parameter changed.
        onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
		reset();
		parent.clearEntries();
		
		Sample[] samples = new Sample[getSeriesCount()];
		Distribution[] distributions = new Distribution[getSeriesCount()];
		for( int i=0; i < getSeriesCount(); i++) {
			// A skipped series leaves null entries in both arrays at its index, and these arrays
			// are passed as they are to plotResults.
			if (getValues(i).length<=1) continue;
							
			distributions[i] = fitDistribution(getValues(i));	
			samples[i] = new Sample(getValues(i));
			
			final RegressionResult reference = new RegressionResult(0, 1.0);
			QuantileMethod selectedQuantileMethod = (QuantileMethod) quantileMethod.getValue();
            // generate the quantile values
            double[] sampleQuantiles = TimeSeriesStats.sorted(getValues(i));
            int divisions = sampleQuantiles.length;
            double[] theoreticalQuantiles = new double[divisions];
            double[] experimentalQuantiles = new double[sampleQuantiles.length];
            for (int j=0; j<divisions; ++j) {
                // Ranks are 1-based, so with four values the method is asked for the probabilities
                // of ranks 1 to 4 out of 4, and the j-th smallest value is paired with the fitted
                // quantile at that probability.
                double f = selectedQuantileMethod.probabilityAt(j+1, divisions);
                experimentalQuantiles[j] = sampleQuantiles[j];
                theoreticalQuantiles[j] = distributions[i].quantile(f);
            }
							
			// The page follows the series index, so a skipped series leaves its page unused.
			setPageIndex(i);
			setColor(StatisticsChart.defaultColor);
			setTitle("Sample Quantiles");
			setAxisTitle("Theoretical Quantiles");
			addPlotSeries("Quantiles of "+getSeriesAxisDescription(i), "DOT", theoreticalQuantiles, experimentalQuantiles);
			setColor(Color2.BLUE);									
			// The reference line runs from the theoretical quantile of the lowest rank to that of
			// the highest rank.
			addFunction("Reference Line", reference, theoreticalQuantiles[0], theoreticalQuantiles[theoreticalQuantiles.length-1]);
					
		}		
				
		StatisticsReport.addEntries(parent, table, true);
		plotResults(getSeriesNames(), samples, distributions);
		
	}	

	
}
