/*
 * Fits an ordinary least squares regression of one selected series on one or more other selected
 * series and shows the result as a chart and a report. setTable seeds the selections from a new
 * table and then calls onValueChanged, which also runs again when the parameters registered with
 * this object change. onValueChanged gets the aligned columns from getSelectedColumns and fits a
 * LinearRegression. It draws actual and fitted values on page 0 and residuals on page 1, then
 * rebuilds the report entries of parent.
 */
package stats.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import stats.regression.LinearRegression;

/**
 * Multiple linear regression with Ordinary Least Squares estimation.
 */
public class MultipleLinearRegression extends Plot.AbstractPlot implements Plot {

    /**
     * Configuration <code>Label</code>.
     */
    protected String configurationLabel = parameters.setParameterName("C", "Multiple Linear Regression");

    /**
     * Method options.
     */
    private final String[] methodOptions = new String[] {
            "Ordinary Least Squares",
    };

    /**
     * Method Selection <code>Parameter</code>.
     */
    private Parameter methodSelector = parameters.addParameter("C:M", "Method", DataTypes.timeType,
            methodOptions[0], methodOptions, this);

    /**
     * Intercept <code>Parameter</code>.
     */
    private Parameter includeConstant = parameters.addParameter("C:C", "Include Constant",
            DataTypes.bigDecimalType, false, this);

    /**
     * Inputs <code>Label</code>.
     */
    protected String inputsLabel = parameters.setParameterName("V", "Input Variables");

    /**
     * Y <code>Parameter</code>.
     */
    private Parameter dependentVariable = parameters.addParameter("V:Y", "Dependent Variable",
            DataTypes.timeType, null, this);

    /**
     * X <code>Parameter</code>.
     */
    private Parameter independentVariables = parameters.addParameter("V:X", "Independent Variables",
            DataTypes.objectArrayType, null, this);

    /**
     * @see Plot.AbstractPlot
     */
    public MultipleLinearRegression() {
        super("Multiple Linear Regression");
    }

    /**
     * Subset of the data within the <code>table</code> containing the columns selected within
     * {@link #dependentVariable} and {@link #independentVariables}.
     * @return An array of {@link SeriesTable.TimeSeries} objects to be used in the estimation.
     */
    private TimeSeries[] getSelectedColumns() {
        // A regression needs a dependent series and at least one independent series, so a table
        // with fewer than two series yields an empty array, which onValueChanged treats as invalid
        // input.
        if (table.size() < 2)
            return new TimeSeries[0];
        List<TimeSeries> columns = new ArrayList<>();
        // The dependent series is added first because onValueChanged reads element 0 of the
        // aligned result as y and the remaining elements as predictors, so this order must be
        // kept.
        columns.add((TimeSeries) dependentVariable.getValue());
        columns.addAll(Arrays.asList(table.toSeriesArray(independentVariables.getValues())));
        int[] indices = table.indexesOf(columns.toArray(new TimeSeries[columns.size()]));
        // The columns go through getAlignedSeries so that onValueChanged can place their weights
        // side by side in one matrix with as many rows as y has values.
        return table.getAlignedSeries(true, indices);

    }

    @Override
    public void setTable(SeriesTable table) {
        setSeriesTable(table);
        int size = table.size();
        if (size >= 2) {
            // By default the first series becomes y and every other series a predictor; for a
            // table with series A, B and C that gives y = A and X = {B, C}.
            dependentVariable.setValue(table.getAllSeries()[0]);
            independentVariables.setValue(Arrays.copyOfRange(table.getAllSeries(), 1, size), false);
            independentVariables.setDefaultValues(table.getAllSeries());
            dependentVariable.setDefaultValues(table.getAllSeries());
        }
        // The recompute is passed null arguments because the body of onValueChanged never reads
        // which parameter changed or its values.
        onValueChanged(null, null, null);
    }

    @Override
    public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {
        TimeSeries[] series =  getSelectedColumns();
        boolean includeIntercept = includeConstant.getBoolean();
        // Without enough series, the previous chart and report are cleared before returning.
        if (series.length < 2) {
            reset();
            parent.clearEntries();
            return;
        }
        else {
            TimeSeries y = series[0];
            Object[] xValues = y.values;
            double[] yNumeric = y.weights;
            // k counts the predictors and m the observations; each predictor column fills one
            // column of an m by k matrix, so it must hold m values.
            int k = series.length - 1;
            int m = yNumeric.length;
            // With a constant, the predictor names shift one slot right and "Constant" takes index
            // 0, so predictors B and C give {Constant, B, C}; without a constant they give {B, C}.
            String[] variableNames = new String[k + (includeIntercept ? 1 : 0)];
            Matrix predictors = new Matrix(m, k);
            for (int j = 1; j < series.length; ++j) {
                predictors.setColumn(j - 1, series[j].weights);
                variableNames[includeIntercept ? j : j - 1] = series[j].getAxisName();
            }
            if (includeIntercept)
                variableNames[0] = "Constant";
            LinearRegression model =
                    new LinearRegression(yNumeric, predictors.getData(), includeIntercept);
            model.fit();
            reset();
            super.initDatasetType(y.dataType);
            double[] fittedValues = new double[yNumeric.length];
            double[] redisuals = model.getResiduals();
            // Fitted values are computed row by row through predict on the predictor matrix, which
            // gives one value per observation to plot against the same x values as y.
            for (int i = 0; i < fittedValues.length; ++i)
                fittedValues[i] = model.predict(predictors.getRow(i));
            setPageIndex(0);
            Color2 defaultColor = StatisticsChart.defaultColor;
            setColor(defaultColor);
            super.addMixedSeries(y.getAxisName(), "Line", y.dataType, xValues, yNumeric);
            setColor(Color2.RED);
            super.addMixedSeries("Regression", "Line", y.dataType, xValues, fittedValues);
            setPageIndex(1);
            setColor(defaultColor);
            // Page 1 holds the residuals as dots on the same x axis as the actual and fitted lines
            // on page 0.
            super.addMixedSeries("Residuals", "Dot", y.dataType, xValues, redisuals);
            parent.clearEntries();
            StatisticsReport.addEntries(parent, table, true);
            double[] coefs = model.getCoefficients();
            double[] se = model.getStandardErrors();
            StatisticsReport.RegressionEntry fit = new StatisticsReport.RegressionEntry("Linear Regression",
                    variableNames, coefs, se, yNumeric.length, coefs.length);
            // R squared is derived from the residual sum of squares measured against y.
            double r2 = InformationCriteria.rSquaredFromSse(yNumeric, TimeSeriesStats.sumOfSquares(redisuals));
            fit.addRegressionSummary("Residual Statistics", y.getAxisName(), y.dataType, xValues,
                    redisuals, model.getPredictors(), r2);
            parent.getEntries().add(fit);
        }
    }
}
