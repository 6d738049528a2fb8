/*
 * Draws one categorical box plot covering every series in the selected table and fills the report
 * with general entries and descriptive statistics. Each table change rebuilds everything from
 * scratch.
 */
package app.stats3;

import app.params.Parameter;
import app.style.Color2;
import charting.ChartElement;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;

/**
 * A box plot is a method for graphically depicting groups of numerical data through their quartiles.
 */
public class BoxPlotChart extends Plot.AbstractDataPlot implements Plot {

   /**
    * Constructor for BoxPlotChart class.
    */
   public BoxPlotChart() {
      super("Box Plot");
   }

   /**
    * Sets the current plotter table.
    *
    * @param table Table to plot.
    */
   @Override
   public void setTable(final SeriesTable table) {
      setSeriesTable(table);
      // Passing nulls triggers the same full rebuild as a parameter change.
      onValueChanged(null, null, null);
   }

   @Override
   public void onValueChanged(final Parameter parameter, final Object oldValue, final Object newValue) {
      reset();
      parent.clearEntries();
      
      String[] categories = new String[getSeriesCount()];
      double[][] values = new double[getSeriesCount()][];
      // Each series contributes one category, named by its axis description, with its weights as
      // the values.
      for (int i = 0; i < getSeriesCount(); ++i) {
         SeriesTable.TimeSeries s = table.getSeriesAt(i);
         categories[i] = s.getAxisDescription();
         values[i] = s.getWeights();
      }
      
      ((ChartElement) getCurrentDataset().getAxis()).setVisible(false);
      Color2 color = StatisticsChart.defaultColor;
      setColor(color);
      // All categories go into a single series named "Box Plot".
      addCategoricalSeries("Box Plot", categories, values);

      StatisticsReport.addEntries(parent, table, true);
      StatisticsReport.addDescriptiveStatistics(parent, getSeriesNames(), getValueMatrix());
   }
}
