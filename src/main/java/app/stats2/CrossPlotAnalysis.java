/*
 * Draws a scatter plot of one selected series against another, with an OLS line, and fills the
 * parent report with correlation, Granger causality and regression tables for the pair. setTable
 * stores the table, picks its first two series as X and Y, and triggers onValueChanged. That
 * method recomputes everything from the current parameter values, whichever parameter changed: it
 * aligns the pair, applies the lag, fits, draws, then writes the report through the two static
 * helpers. The Granger table gets the aligned but unlagged values, while the correlations and the
 * regression use the lagged pairs.
 */
package app.stats2;

import regression.RegressionResult;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import app.stats.InformationCriteria;
import app.style.Color2;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;

public class CrossPlotAnalysis extends Plot.AbstractPlot implements Plot {

    protected String title = parameters.setParameterName("C", "Cross-Plot");

    /**
     * Shift handed to TimeSeriesStats.laggedPairs; the default 0 pairs X and Y at the same index,
     * and a shift whose magnitude reaches the number of aligned X values makes onValueChanged stop
     * before drawing.
     */
    private Parameter lagOption = parameters.addParameter("C:L", "Lag", DataTypes.shortType, 0L, this);

    protected String grangerTitle = parameters.setParameterName("G", "Granger Causality Test");
    private Parameter lagsOption = parameters.addParameter("G:L", "Lags to include", DataTypes.shortType, 2L, this);

    protected String inputTitle = parameters.setParameterName("V", "Input Variables");

    private Parameter xVariable = parameters.addParameter("V:X", "X-Axis Variable", DataTypes.timeType, "X", this);
    private Parameter yVariable = parameters.addParameter("V:Y", "Y-Axis Variable", DataTypes.timeType, "Y", this);

    public CrossPlotAnalysis() {
        super("Cross-Plot");
    }

    /**
     * Builds one table comparing Pearson, Spearman and Kendall coefficients for equally long
     * arrays, with n taken from xValues. Pearson and Spearman share the correlation-based standard
     * error, t-statistic and t-test p-value, while Kendall uses its own n-only standard error,
     * z-score and p-value.
     */
    public static void addCorrelations(StatisticsReport parent, double[] xValues, double[] yValues) {

        int n = xValues.length;

        String[] rowLabels = {"Pearson", "Spearman", "Kendall"};
        String[] colLabels = {"Correlation", "Standard Error", "t/t/z-Statistic", "p-Value"};

        double[] correlations = {
                TimeSeriesStats.pearsonCorrelation(xValues, yValues),
                TimeSeriesStats.spearmanCorrelation(xValues, yValues),
                TimeSeriesStats.kendallCorrelation(xValues, yValues)
        };

        // Grouped by statistic: each inner array is one statistic (coefficient, standard error,
        // test statistic, p-value) holding one value per method in Pearson, Spearman, Kendall
        // order.
        double[][] values = {
                {correlations[0], correlations[1], correlations[2]},
                {
                        TimeSeriesStats.correlationStandardError(correlations[0], n),
                        TimeSeriesStats.correlationStandardError(correlations[1], n),
                        TimeSeriesStats.kendallStandardError(n)
                },
                {
                        TimeSeriesStats.tStatistic(correlations[0], n),
                        TimeSeriesStats.tStatistic(correlations[1], n),
                        TimeSeriesStats.kendallZScore(correlations[2], n)
                },
                {
                        TimeSeriesStats.tTestPValue(correlations[0], n),
                        TimeSeriesStats.tTestPValue(correlations[1], n),
                        TimeSeriesStats.kendallPValue(correlations[2], n)
                }
        };
        parent.createTypedTable("Correlation", "Method", colLabels, rowLabels, values, MatrixSeries.Layout.Table);
    }

    /**
     * Adds an OLS entry with intercept and slope, their standard errors, x.length as the
     * observation count and the coefficient count, then attaches residual statistics. Residuals
     * against y give the SSE, and R² comes from y and that SSE; ts must line up with x and y so
     * that each residual gets its time stamp.
     */
    public static void addRegression(StatisticsReport parent, String name, RegressionResult regression, String testedTitle, DataType xType, Object[] ts, double[] x, double[] y) {
        String[] rowLabels = {"Intercept", "Slope"};
        double[] coef = regression.getCoefficients();
        double[] ses = regression.getStandardErrors();
        var table = new StatisticsReport.RegressionEntry("OLS-Regression: " + name, rowLabels, coef, ses, x.length, coef.length);
        StatisticsReport.RegressionEntry entry = table;

        double[] te = TimeSeriesStats.residuals(x, y, regression);
        double sse = TimeSeriesStats.sumOfSquares(te);
        double rsq = InformationCriteria.rSquaredFromSse(y, sse);
        String title = name + " Statistics";
        entry.addRegressionFromVector(title, testedTitle, xType, ts, te, x, rsq);
        parent.getEntries().add(entry);
    }



    @Override
    public void setTable(SeriesTable table) {
        super.setSeriesTable(table);

        // With fewer than two series no X/Y pair can be chosen, so the table is stored but nothing
        // is selected or computed.
        if(table.size() < 2) {
            return;
        }

        xVariable.setDefaultValues(table.getAllSeries());
        yVariable.setDefaultValues(table.getAllSeries());
        xVariable.setValue(table.getSeriesAt(0), false);
        yVariable.setValue(table.getSeriesAt(1), false);
        onValueChanged(null, null, null);
    }

    @Override
    public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {

        reset();

        // series[0] is the X selection and series[1] the Y selection; weights supply the numbers
        // and values the matching time stamps.
        SeriesTable.TimeSeries[] series = table.getAlignedSeries(true,
                table.indexOf((SeriesTable.TimeSeries) xVariable.getValue()),
                table.indexOf((SeriesTable.TimeSeries) yVariable.getValue())
        );

        int shift = lagOption.getInteger();

        double[] xValues = series[0].weights;
        double[] yValues = series[1].weights;

        Object[] ts = series[0].values;
        // Stops when Y is empty or the lag would leave no X observation, e.g. 5 aligned values
        // with a lag of 5 or -5.
        if(yValues.length < 1 || xValues.length <= Math.abs(shift)) {
            return;
        }

        // Apply the lag to the pair of series
        double[][] lagged = TimeSeriesStats.laggedPairs(xValues, yValues, shift);
        xValues = lagged[0];
        yValues = lagged[1];
        // The dates start at index max(0, shift): with shift 2 and n pairs they are ts[2] to
        // ts[n+1], while a negative shift starts at ts[0].
        final int n = xValues.length;
        // The residuals belong to the lagged Y observations, so keep Y's dates of the pairs.
        ts = java.util.Arrays.copyOfRange(ts, Math.max(0, shift), Math.max(0, shift) + n);

        // Fit regression
        RegressionResult regression = new RegressionResult();
        regression.fit(xValues, yValues);

        setAxisTitle(series[0].getAxisDescription());
        setTitle(series[1].getAxisDescription());

        // Draw
        setColor(StatisticsChart.defaultColor);
        addMarkerLine(0);
        addPointMarker(0);
        addScatter("Data", xValues, yValues);
        setColor(Color2.RED);
        addFunction("OLS Regression", regression, TimeSeriesStats.min(xValues), TimeSeriesStats.max(xValues));

        setColor(Color2.BLUE);

        // Output
        parent.clearEntries();
        StatisticsReport.addEntries(parent, table, true);

        String title = "'" + series[1].getAxisName() + "' vs. '" + series[0].getAxisName() + "'";

        // Correlations
        addCorrelations(parent, xValues, yValues);

        // Granger
        GrangerCausalityTest.writeGrangerTable(parent, lagsOption.getInteger(), series[0].getAxisName(), series[1].getAxisName(), series[0].weights, series[1].weights);

        // Regression
        addRegression(parent, title, regression, title, series[0].dataType, ts, xValues, yValues);
    }
}
