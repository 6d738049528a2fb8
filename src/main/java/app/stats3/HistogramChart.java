/*
 * Draws a histogram of each series on its own page, using a bin width rule and a scaling chosen by
 * two parameters, and for density scaling overlays the PDF of a distribution fitted to the same
 * values. Changing either parameter, or setting a new table, reruns onValueChanged, which clears
 * everything, plots each series with at least two values, fixes the axis range when there is
 * exactly one series, then adds the report entries and passes the samples and fitted distributions
 * to plotResults.
 */
package app.stats3;

import app.params.Parameter;
import app.params.ParameterListener;
import app.pca.TimeSeriesStats;
import app.style.Color2;
import chart.Chart;
import chart.model.ChartModel;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.DistributionFitting;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import stats.distribution.Distribution;
import stats.distribution.DistributionFactory;
import stats.sample.BinWidths;
import stats.sample.Sample;

/**
 * Class HistogramChart extends DistributionFitting and implements Plot
 */
public class HistogramChart extends DistributionFitting
   implements Plot, ParameterListener {

   protected String title3 = this.plot.
      setParameterName("H", "Histogram");
   /**
    * The entry at index 1, "Normal (IQR)", is the default bin width method.
    */
   private static String[] binWidthMethods = {
      "Normal (Sigma)",
      "Normal (IQR)",
      "Freedman-Diaconis",
      "Silverman"
   };
   private Parameter binWidthOption = this.plot.
      addParameter("H:BW", "Bin Width Method",
         DataTypes.objectType, HistogramChart.binWidthMethods[1],
         binWidthMethods, this);
   /**
    * Density, the last option, is the default scaling.
    */
   private static String[] scalingOptions = {"Frequency", "Relative frequency", "Density"};
   private Parameter scalingOption = this.plot.
      addParameter("H:SL", "Scaling",
         DataTypes.objectType, HistogramChart.scalingOptions[2],
         scalingOptions, this);

   /**
    * Constructor for HistogramChart
    */
   public HistogramChart() {
      super("Histogram");
   }

    /**
     * Sets the chart's range to the mean plus or minus four standard deviations and refreshes the
     * layout; mean 10 and deviation 2 give 2 to 18.
     */
    public static void setAxisRange(Chart plot2d, double[] values) {
      double mean = TimeSeriesStats.mean(values);
      double sd = TimeSeriesStats.standardDeviation(values);
      ChartModel model = plot2d.getModel();
      double range = sd * 4;
      model.setRange(mean - range, mean + range);
      plot2d.refreshLayout();
   }
   
   /**
    * Set the new selected table in the table list
    *
    * @param table SeriesTable class with the selected table data
    */
   @Override
   public void setTable(final SeriesTable table) {
      setSeriesTable(table);
      onValueChanged(null, null, null);
   }

   /**
    * Listens for notification of selected parameters changes
    *
    * @param parameter Selected parameter in the interface
    * @param oldValue  The old Parameter value
    * @param newValue  The new Parameter value
    */
   @Override
   public void onValueChanged(final Parameter parameter,
                              final Object oldValue, final Object newValue) {

      reset();
      parent.clearEntries();

      Sample[] tableVariables = new Sample[getSeriesCount()];
      Distribution[] tableVariableDistributions
         = new Distribution[getSeriesCount()];

      // Bin width.
      // Plot results.
      for (int i = 0; i < getSeriesCount(); ++i) {
         // Series with fewer than two values are skipped, leaving null slots in both arrays.
         if (getValues(i).length > 1) {
            tableVariableDistributions[i] =
                fitDistribution(getValues(i));
            tableVariables[i] = new Sample(getValues(i));
            double binWidth = 0;
            // The method is picked by comparing the option value with each array entry using ==;
            // if none matches, binWidth stays 0.
            if (binWidthOption.getValue() == HistogramChart.binWidthMethods[0]) {
               binWidth = BinWidths.normalSigma(getValues(i));
            }
            if (binWidthOption.getValue() == HistogramChart.binWidthMethods[1]) {
               binWidth = BinWidths.normalIqr(getValues(i));
            }
            if (binWidthOption.getValue() == HistogramChart.binWidthMethods[2]) {
               binWidth = BinWidths.freedmanDiaconis(getValues(i));
            }
            if (binWidthOption.getValue() == HistogramChart.binWidthMethods[3]) {
               binWidth = BinWidths.silverman(getValues(i));
            }

            // Histogram type
            StatisticsChart.HistogramType type =
                StatisticsChart.HistogramType.Frequency;
            // Scaling stays Frequency unless the option matches the relative frequency or density
            // entry.
            if (scalingOption.getValue()
                == HistogramChart.scalingOptions[1]) {
               type = StatisticsChart.HistogramType.RelativeFrequency;
            }
            if (scalingOption.getValue() == HistogramChart.scalingOptions[2]) {
               type = StatisticsChart.HistogramType.Density;
            }
            
            // Each series gets its own page, indexed by its position in the table.
            setPageIndex(i);
            setColor(StatisticsChart.defaultColor);

            // Label y axis.
            setTitle(scalingOption.getStringOrNull());
            
            // The y axis title is the scaling name, so it reads Frequency, Relative frequency or
            // Density.
            setAxisTitle("X");
            addHistogram(
                getSeriesAxisDescription(i) + " Histogram", type, getValues(i),
               binWidth);

                // Plot density.
               if (type == StatisticsChart.HistogramType.Density) {
                  // Only density scaling gets the fitted PDF overlay, since the other scalings are
                  // not on the same scale as a density.
                  setColor(Color2.BLUE);
                  plotFunction(DistributionFactory.DistributionFunction.PDF, getSeriesName(i),
                     tableVariableDistributions[i]);
               }
         }
      }

      // Fix range.
      if (getSeriesCount() == 1 && getValues(0).length != 0 ) {
        // The range is fixed only for a single series with values, and it applies to the current
        // dataset.
        setAxisRange(getCurrentDataset(), getValues(0));
      }
      // Add the summary stats
      StatisticsReport.addEntries(parent, table, true);
      // The samples and fitted distributions go to plotResults with nulls for any series that were
      // skipped.
      plotResults(getSeriesNames(),
         tableVariables,
         tableVariableDistributions);
   }

}
