/*
 * Plots the autocorrelation and partial autocorrelation of one chosen series against lag, on pages
 * 0 and 1, each with a zero line and symmetric significance lines. It also builds a report table
 * giving, for each lag, the ACF, PACF, a Q-statistic and its p-value. Changing either parameter,
 * or setting a new table, reruns onValueChanged, which clears and redraws everything.
 */
package app.stats3;

import app.params.Parameter;
import app.pca.TimeSeriesStats;
import app.style.Color2;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import stats.unitroot.ChiSquareUtils;

/**
 * A <em>correlogram</em> is a graph of the sample auto- or cross-correlation function of an independent variable.
 */
public class CorrelogramChart extends Plot.AbstractDataPlot implements Plot {

   protected String title = parameters.setParameterName("C", "Correlogram");
   private Parameter inputVariable = parameters.addParameter("C:IV", "Input Variable", DataTypes.objectType, "X", this);
   /**
    * The lag count defaults to 36 and is capped by the series length in onValueChanged.
    */
   private Parameter lagsOption = parameters.addParameter("C:LA", "Lags for Autocorrelation", DataTypes.longType, 36L, this);


   /**
    * Constructor for CorrelogramChart class.
    */
   public CorrelogramChart() {
      super("Correlogram");
   }

   /**
    * Sets the current plotter table.
    *
    * @param table Table to plot.
    */
   @Override
   public void setTable(final SeriesTable table) {
      setSeriesTable(table);
      inputVariable.setDefaultValues(table.getAllSeries());
      // Selecting the first series as the input variable passes true to setValue.
      inputVariable.setValue(table.getSeriesAt(0),true);
   }

   @Override
   public void onValueChanged(final Parameter parameter, final Object oldValue, final Object newValue) {
      reset();
      final SeriesTable.TimeSeries series = (SeriesTable.TimeSeries) inputVariable.getValue();
      double[] values = series.weights;
      // Lags are capped at one less than the number of values: 20 values with the option at 36
      // give 19 lags.
      int maxLag = Math.min(lagsOption.getLong().intValue(), values.length - 1);
      // With fewer than three values the plots stay cleared, and the report keeps only the general
      // entries, without a correlogram table.
      if (values.length <= 2) {
         parent.clearEntries();
         StatisticsReport.addEntries(parent, table, true);
         return;
      }

      // Calculate the significance bound.
      double bound = TimeSeriesStats.significanceBound(values.length);
      // acf and pacf are indexed by lag with index 0 unused below, so they need at least maxLag +
      // 1 entries.
      double[] acf = TimeSeriesStats.autocorrelations(values, maxLag);
      double[] pacf = TimeSeriesStats.partialAutocorrelations(values, acf, maxLag);
      double[] spikesA = new double[maxLag];
      double[] spikesP = new double[maxLag];
      double[] lags = new double[maxLag];
      double[] q = new double[maxLag];
      double[] pval = new double[maxLag];
      for (int lag = 1; lag <= maxLag; ++lag) {
         lags[lag - 1] = lag;
         spikesA[lag - 1] = acf[lag];
         spikesP[lag - 1] = pacf[lag];
         // The statistic for each lag is paired with a p-value whose degrees of freedom equal that
         // lag.
         q[lag - 1] = ChiSquareUtils.weightedSquareSum(values.length, acf, lag);
         pval[lag - 1] = ChiSquareUtils.chiSquarePValue(q[lag - 1], lag);
      }

      
      // Plot ACF values.
      setAxisTitle("Lag");
      setPageIndex(0);
      setTitle("ACF");
      Color2 color = StatisticsChart.defaultColor;
      setColor(color);
      addPlotSeries(series.getAxisDescription() + " ACF ", "Spike", lags, spikesA);
      addMarkerLine(0.0);
      setColor(new Color2(255, 0, 0, 127.0F));
      // The significance lines are drawn at plus and minus the bound, so they are symmetric about
      // zero.
      final double lineValue1 = bound;
      addMarkerLine(lineValue1);
      final double lineValue2 = -bound;
      addMarkerLine(lineValue2);

      // Plot PACF values.
      setPageIndex(1);
      setTitle("PACF");
      setColor(color);
      addPlotSeries(series.getAxisDescription() + " PACF ", "Spike", lags, spikesP);
      addMarkerLine(0.0);
      setColor(new Color2(255, 0, 0, 127.0F));
      addMarkerLine(lineValue1);
      addMarkerLine(lineValue2);

      // The report entries are rebuilt only after both plots are drawn.
      parent.clearEntries();
      StatisticsReport.addEntries(parent, table, true);
      MatrixSeries tableIndex = parent.createEmptyTable("Correlogram of " + series.getAxis().getId(),
           MatrixSeries.Layout.Matrix);

      tableIndex.getIdentifier().setDescription("Null Hypothesis: No autocorrelation.");

      // Table rows are numbered from 0 while the Lag column holds lags from 1.
      for (int lag = 0; lag < maxLag; ++lag) {
         tableIndex.addLongValue(lag, "Lag", (long) lags[lag]);
         tableIndex.addDoubleValue(lag, "ACF", spikesA[lag]);
         tableIndex.addDoubleValue(lag, "PACF", spikesP[lag]);
         tableIndex.addDoubleValue(lag, "Q-Statistic", q[lag]);
         tableIndex.addDoubleValue(lag, "p-Value", pval[lag]);
      }
   }
}
