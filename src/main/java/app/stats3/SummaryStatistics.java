/*
 * Plots each series of the table that has at least two values as a line on its own page, using the
 * data type of the first series for the dataset, and then rebuilds the report with general entries
 * and descriptive statistics. setTable and every parameter change run the same full redraw.
 */
package app.stats3;

import app.style.Color2;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractDataPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.params.Parameter;

public class SummaryStatistics extends AbstractDataPlot implements Plot {

	public SummaryStatistics() {
		super("Summary Statistics");
	}

	@Override
	public void setTable(SeriesTable table) {
		super.setSeriesTable(table);
        onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
		reset();
		parent.clearEntries();
		
		// Only the first series decides the dataset type; an empty table skips this and draws
		// nothing.
		if (getSeriesCount()!=0) {
			initDatasetType(getSeries(0).dataType);
		}
		
		for( int i=0; i < getSeriesCount(); i++) {
			// A series with fewer than two values gets no page but still appears in the
			// descriptive statistics below.
			if (getValues(i).length<=1) continue;
						
			setPageIndex(i);
			setColor(StatisticsChart.defaultColor);
			
			addMixedSeries(getSeriesAxisDescription(i), "Line", getSeries(i).dataType, getSeries(i).values, getValues(i));

			setColor(Color2.BLUE);
		}
		
		StatisticsReport.addEntries(parent, table, true);
		StatisticsReport.addDescriptiveStatistics(parent, getSeriesNames(), getValueMatrix());		
		
		
	}	
}
