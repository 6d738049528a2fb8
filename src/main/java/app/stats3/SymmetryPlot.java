/*
 * Draws a symmetry plot for each series with at least two values: the distances of the smallest
 * values below the median are paired with those of the largest values above it, so a symmetric
 * sample lies near the reference line. Each series gets its own page, followed by general entries
 * and descriptive statistics in the report.
 */
package app.stats3;

import app.style.Color2;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractDataPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.pca.TimeSeriesStats;
import app.params.Parameter;
import regression.RegressionResult;

public class SymmetryPlot  extends AbstractDataPlot implements Plot {
		
	public SymmetryPlot() {
		super("Symmetry Plot");		
	}
	@Override
	public void setTable(SeriesTable table) {
		super.setSeriesTable(table);
        onValueChanged(null, null, null);
	}
	
	@Override
	/**
	 * ParameterListener interface method, invoked when a parameter value is changed
	 */
	public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
		reset();
		parent.clearEntries();
		for( int i=0; i < getSeriesCount(); i++) {
			if (getValues(i).length<=1) continue;
				
				double[] sorted = TimeSeriesStats.sorted(getValues(i));
				double[] reverse = TimeSeriesStats.reverse(sorted);
				double median = TimeSeriesStats.quantile(sorted, 0.5);
				// With sorted values 1, 2, 3, 4, 10 and a median of 3, half is 2, dv is 2, 1, 0
				// and uv is 7, 1, 0, giving the points (2, 7), (1, 1) and (0, 0).
				int half = sorted.length / 2;
				double[] dv = new double[half + 1];
				double[] uv = new double[sorted.length / 2 + 1];
				for (int j=0; j<half+1; ++j) {
					dv[j] = Math.abs(median - sorted[j]);					
					// The reversed array makes index j the j-th largest value, so the pair at j
					// compares the j-th value from each end.
					uv[j] = Math.abs(median - reverse[j]);
				}
				final RegressionResult reference = new RegressionResult(0, 1.0);
								
				setPageIndex(i);
				setColor(StatisticsChart.defaultColor);
				setTitle("Distance above median");
				setAxisTitle("Distance below median");
				addPlotSeries(getSeriesAxisDescription(i), "DOT", dv, uv);
				setColor(Color2.BLUE);									
				// The line spans from the largest lower distance at index 0 to the smallest at
				// index half.
				addFunction("Reference Line", reference, dv[0], dv[half]);
						
		}		
		StatisticsReport.addEntries(parent, table, true);
		StatisticsReport.addDescriptiveStatistics(parent, getSeriesNames(), getValueMatrix());		
		
	}	


	
}
