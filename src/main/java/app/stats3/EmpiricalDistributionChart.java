/*
 * Plots, on a separate page per series, an empirical distribution function chosen by parameter
 * (CDF, inverse CDF or survival function), with confidence bounds for the CDF and SDF, and
 * overlays in blue the matching function of a distribution fitted to the same values. Three
 * parameters choose the function, the quantile method and the confidence level, and any change
 * reruns onValueChanged, which clears and redraws all pages. The samples and fitted distributions
 * collected per series are finally handed to plotResults, after the report's general entries.
 */
package app.stats3;

import app.params.Parameter;
import app.params.ParameterListener;
import app.pca.TimeSeriesStats;
import app.style.Color2;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.DistributionFitting;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import stats.binomial.ProportionInterval;
import stats.distribution.Distribution;
import stats.distribution.DistributionFactory;
import stats.sample.QuantileMethod;
import stats.sample.Sample;

/**
 * Class EmpiricalDistributionChart produces plots of the empirical functions (cdf, sdf, inverse cdf) of the selected series.
 */
public class EmpiricalDistributionChart extends DistributionFitting
   implements Plot, ParameterListener {

   protected String title2 = this.plot.
      setParameterName("E", "Empirical Distribution");
   private QuantileMethod[] distributionTypes
      = QuantileMethod.getMethods();
   /**
    * The first entry, CDF, is the default choice.
    */
   private DistributionFactory.DistributionFunction[] distributionChoices2
      = {DistributionFactory.DistributionFunction.CDF, DistributionFactory.DistributionFunction.ICDF,
         DistributionFactory.DistributionFunction.SDF};
   private Parameter distributionOption = this.plot.
      addParameter("E:DM", "Distribution Function",
         DataTypes.objectType, EmpiricalDistributionChart.this.distributionChoices2[0],
         distributionChoices2, this);
   /**
    * The first method returned by QuantileMethod.getMethods is the default.
    */
   private Parameter quantileOption = this.plot.
      addParameter("E:QM", "Quantile Method",
         DataTypes.objectType, EmpiricalDistributionChart.this.distributionTypes[0],
         distributionTypes, this);
   /**
    * Confidence level for the per-point bounds, defaulting to 0.95.
    */
   private Parameter confidenceOption = this.plot.
      addParameter("E:CI", "Confidence Interval [ Wilson ]",
         DataTypes.doubleType, 0.95, this);

   /**
    * Constructor Empirical class
    */
   public EmpiricalDistributionChart() {
      super("Empirical Distribution");
   }

   /**
    * methods setTable - Set the new selected table in the table list
    *
    * @param table SeriesTable class with the selected table data
    */
   @Override
   public void setTable(final SeriesTable
         table) {
      setSeriesTable(table);
      // Passing nulls triggers the same full rebuild as a parameter change.
      onValueChanged(null, null, null);
   }

   /**
    * Listener for notification of selected parameters changes
    *
    * @param parameter Selected parameter in the interface
    * @param oldValue  The Parameter class old value
    * @param newValue  The Parameter class new or current value
    */
   @Override
   public void onValueChanged(final Parameter parameter, final Object
      oldValue,
                              final Object newValue) {
      // Plots and report entries are cleared first, so each call redraws from an empty state.
      reset();
      parent.clearEntries();

      DistributionFactory.DistributionFunction distributionFunction
         = ((DistributionFactory.DistributionFunction) distributionOption.
            getValue());

      // Plot empirical results for each selected data set.
      Sample[] tableEmpirical = new Sample[getSeriesCount()];
      Distribution[] tableEmpiricalDistributions
         = new Distribution[getSeriesCount()];
      for (int i = 0; i < getSeriesCount(); ++i) {
         // Series with fewer than two values get no page, and their slots in both arrays stay null
         // when passed to plotResults.
         if (getValues(i).length > 1) {
            tableEmpirical[i] = new Sample(getValues(i));
            // Compute the empirical function values.
            double confidence = confidenceOption.getDouble();
            QuantileMethod type =
                (QuantileMethod) (quantileOption.getValue());
            // X holds the sorted sample; the function values in Fx line up with it point for
            // point.
            double[] X = tableEmpirical[i].getSortedValues();
            double[] Fx = new double[X.length];
            if (distributionFunction == DistributionFactory.DistributionFunction.CDF) {
               Fx = tableEmpirical[i].cdf(type);
            }
            if (distributionFunction == DistributionFactory.DistributionFunction.ICDF) {
               Fx = tableEmpirical[i].cdf(type);
            }
            if (distributionFunction == DistributionFactory.DistributionFunction.SDF) {
               Fx = tableEmpirical[i].sdf(type);
            }
            if (distributionFunction == DistributionFactory.DistributionFunction.LogSDF) {
               Fx = tableEmpirical[i].sdf(type);
            }

            // Compute the confidence bounds.
            double[] Fl = new double[Fx.length];
            double[] Fu = new double[Fx.length];
            ProportionInterval prop =
                new ProportionInterval(confidence);
            // Each point's interval uses the function value as the proportion and the number of
            // points as the count, so every point shares the same n.
            for (int ix = 0; ix < Fx.length; ++ix) {
               prop.computeBounds(Fx[ix], Fx.length);
               Fl[ix] = prop.getLower();
               Fu[ix] = prop.getUpper();
            }

            // Each series is drawn on its own page, indexed by its position in the table.
            setPageIndex(i);

            if (distributionFunction == DistributionFactory.DistributionFunction.CDF) {
               setTitle("Cumulative Probability");
               setAxisTitle("X");
               setColor(Color2.RED);
               addStatisticsSeries(getSeriesAxisDescription(i) + " Empirical CDF", X, Fx,
                  Fl, Fu);
            }
            if (distributionFunction == DistributionFactory.DistributionFunction.ICDF) {
               setTitle("X");
               setAxisTitle("Probability");
               setColor(Color2.RED);
               // The inverse CDF is drawn as a step series with the probabilities on the
               // horizontal axis and the sorted values on the vertical one, with no bounds.
               addPlotSeries(getSeriesAxisDescription(i) + " Empirical ICDF", "STEP", Fx, X);
            }
            if (distributionFunction == DistributionFactory.DistributionFunction.SDF) {
               setTitle("Probability");
               setAxisTitle("X");
               setColor(Color2.RED);
               addStatisticsSeries(getSeriesAxisDescription(i) + " Empirical SDF", X, Fx,
                  Fl, Fu);
            }
            if (distributionFunction == DistributionFactory.DistributionFunction.LogSDF) {
               setTitle("Probability");
               setAxisTitle("X");
               setColor(Color2.RED);
               addStatisticsSeries(getSeriesAxisDescription(i) + " Empirical Log SDF", X,
                  TimeSeriesStats.logValues(Fx, false), TimeSeriesStats.logValues(Fl, false),
                  TimeSeriesStats.logValues(Fu, false));
            }
            // The fitted curve is drawn after the empirical series, in blue, using the same
            // function choice.
            setColor(Color2.BLUE);
            tableEmpiricalDistributions[i] =
                fitDistribution(getValues(i));
            plotFunction(distributionFunction, getSeriesName(i),
               tableEmpiricalDistributions[i]);
         }
      }
      // The report entries are added once, after all series are plotted.
      StatisticsReport.addEntries(parent, table, true);
      plotResults(getSeriesNames(), tableEmpirical,
         tableEmpiricalDistributions);
   }
}
