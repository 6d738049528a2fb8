/*
 * Fits a lag regression over a set of selected series and reports the single equation that belongs
 * to the selected result series. setTable selects all series, makes the first one the result, and
 * then calls onValueChanged, which also runs again when the parameters registered with this object
 * change. onValueChanged gets aligned columns from getSelectedColumns and fits LagRegression on a
 * matrix with one column per series. It drops the first lag rows of the result series so they line
 * up with the fitted values and residuals. Page 0 shows actual and fitted values, page 1 shows the
 * residuals, and parent receives a regression entry with lagged coefficient names.
 */
package stats.models;

import java.util.Arrays;

import app.params.Parameter;
import app.pca.TimeSeriesStats;
import app.stats.InformationCriteria;
import app.style.Color2;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.math.float64.matrix.Matrix;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import timeseries.lag.LagRegression;

/**
 * Vector autoregression model.
 */
public class VectorAutoregression extends Plot.AbstractPlot implements Plot {

    /**
     * Configuration <code>Label</code>.
     */
    protected String configurationLabel = parameters.setParameterName("C", "Vector Autoregression");

    /**
     * Intercept <code>Parameter</code>.
     */
    private Parameter includeConstant = parameters.addParameter("C:C", "Include Constant",
            DataTypes.bigDecimalType, false, this);

    /**
     * Response Time Lags <code>Parameter</code>.
     */
    private Parameter lagCount = parameters.addParameter("C:L", "Lags to include", DataTypes.shortType, 2, this);

    /**
     * Inputs <code>Label</code>.
     */
    protected String inputsLabel = parameters.setParameterName("V", "Input Variables");

    /**
     * Y <code>Parameter</code>.
     */
    private Parameter equationResult = parameters.addParameter("V:Y", "Equitation Result",
            DataTypes.timeType, null, this);

    /**
     * Endogenous Variables <code>Parameter</code>.
     */
    private Parameter endogenousVariables = parameters.addParameter("V:X", "Endogenous Variables",
            DataTypes.objectArrayType, null, this);

    /**
     * @see Plot.AbstractPlot
     */
    public VectorAutoregression() {
        super("Vector Autoregression");
    }

    /**
     * Subset of the data within the <code>table</code> containing the columns selected within
     * {@link #endogenousVariables}.
     * @return An array of {@link SeriesTable.TimeSeries} objects to be used in the estimation.
     */
    private TimeSeries[] getSelectedColumns() {
        // An empty table, or a selection that matches no column, yields an empty array, and
        // onValueChanged then clears its output.
        if (table.size() < 1)
            return new TimeSeries[0];
        TimeSeries[] selectedSeries = table.toSeriesArray(endogenousVariables.getValues());
        int[] selectedIndices = table.indexesOf(selectedSeries);
        if (selectedIndices.length == 0)
            return new TimeSeries[0];
        else
            return table.getAlignedSeries(true, selectedIndices);
    }

    @Override
    public void setTable(SeriesTable table) {
        setSeriesTable(table);
        if (table.size() >= 1) {
            // By default every series is endogenous and the first series is the equation result,
            // so at first the result is always among the selected columns.
            equationResult.setValue(table.getAllSeries()[0], false);
            endogenousVariables.setValue(table.getAllSeries(), false);
            endogenousVariables.setDefaultValues(table.getAllSeries());
            equationResult.setDefaultValues(table.getAllSeries());
        }
        onValueChanged(null, null, null);
    }

    @Override
    public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {
        TimeSeries[] inputColumns = getSelectedColumns();
        boolean includeIntercept = includeConstant.getBoolean();
        // resultIndex locates the result series among the aligned selected columns, and -1 means
        // the result is not selected. The check below tests for -1 before it indexes inputColumns
        // with resultIndex.
        int resultIndex = SeriesTable.indexOfSeries(inputColumns, (TimeSeries) equationResult.getValue(), true);
        int laggedValues = lagCount.getInteger();
        // Invalid input clears both chart and report instead of leaving old output. The lag must be
        // at least 1 and below the series length.
        if (resultIndex == -1 || inputColumns.length < 1 || laggedValues < 1
                || laggedValues >= inputColumns[resultIndex].weights.length) {
            reset();
            parent.clearEntries();
        } else {
            TimeSeries y = inputColumns[resultIndex];
            int p = inputColumns.length;
            int m = y.weights.length;
            // Every selected series, including the result series, becomes one column of the same m
            // by p matrix, so the lagged regressors cover all selected series.
            Matrix predictorMatrix = new Matrix(m, p);
            String[] variableNames = new String[inputColumns.length];
            for (int j = 0; j < inputColumns.length; ++j) {
                predictorMatrix.setColumn(j, inputColumns[j].weights);
                variableNames[j] = inputColumns[j].getAxisName();
            }
            LagRegression var = new LagRegression(predictorMatrix.getData(), laggedValues, includeIntercept);
            // The first laggedValues rows have no full lag history, so the axis values and y start
            // at row laggedValues; with m = 10 and two lags, rows 2 to 9 give 8 points.
            Object[] aXvalues = Arrays.copyOfRange(y.values, laggedValues, m);
            double[] aYNumericValues = Arrays.copyOfRange(y.weights, laggedValues, m);
            // The lagged regressors of rows laggedValues..m-1 (lag-major, as in the fit) match the
            // trimmed y and serve only the residual summary.
            double[][] predictors = new double[m - laggedValues][p * laggedValues];
            // With p = 3 and two lags, row t - 2 of predictors holds the three series at time t -
            // 1 in columns 0 to 2 and at time t - 2 in columns 3 to 5.
            for (int t = laggedValues; t < m; ++t)
                for (int lag = 1; lag <= laggedValues; ++lag)
                    for (int j = 0; j < p; ++j)
                        predictors[t - laggedValues][(lag - 1) * p + j] = predictorMatrix.get(t - lag, j);
            // Fitted values and residuals are taken for the result equation only and are plotted
            // against the trimmed axis values.
            double[] fittedValues = var.predict(predictorMatrix.getData(), resultIndex);
            double[] residuals = var.residuals(fittedValues, resultIndex);
            reset();
            super.initDatasetType(y.dataType);
            setPageIndex(0);
            Color2 defaultColor = StatisticsChart.defaultColor;
            setColor(defaultColor);
            super.addMixedSeries(y.getAxisName(), "Line", y.dataType, aXvalues, aYNumericValues);
            setColor(Color2.RED);
            super.addMixedSeries("Regression", "Line", y.dataType, aXvalues, fittedValues);
            setPageIndex(1);
            setColor(defaultColor);
            super.addMixedSeries("Residuals", "Dot", y.dataType, aXvalues, residuals);
            parent.clearEntries();
            StatisticsReport.addEntries(parent, table, true);
            double[] betas = var.coefficientRow(resultIndex);
            double[] se = var.stdErrorRow(resultIndex);
            // coefficientNames turns the plain series names into labels for the lagged
            // coefficients in betas and se.
            String[] laggedNames = var.coefficientNames(variableNames);
            // R squared compares the residual sum of squares with the trimmed y, because the first
            // laggedValues values have no fitted counterpart.
            double r2 = InformationCriteria.rSquaredFromSse(aYNumericValues, TimeSeriesStats.sumOfSquares(residuals));
            // The observation count is the number of residuals rather than m.
            StatisticsReport.RegressionEntry fit = new StatisticsReport.RegressionEntry("Vector Autoregression",
                    laggedNames, betas, se, residuals.length, betas.length);
            fit.addRegressionSummary("Residual Statistics", y.getAxisName(), y.dataType, aXvalues,
                    residuals, predictors, r2);
            parent.getEntries().add(fit);
        }
    }
}
