/*
 * Plots and tests an Engle–Granger cointegration check between two user-chosen series from the
 * table. A change to any parameter reruns the whole analysis through onValueChanged. The analysis
 * aligns the pair and fits OLS in both directions. It plots each residual series on its own page
 * and writes a report with a four-row unit-root table and both regressions. setTable must run
 * first, since it supplies the table and the default X/Y choices that onValueChanged reads.
 */
package app.stats2;

import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import regression.RegressionResult;
import app.style.Color2;
import app.stats3.UnitRootTest;
import stats.unitroot.UnitRootTest.TrendType;

public class CointegrationAnalysis extends Plot.AbstractPlot implements Plot {
	protected String title = parameters.setParameterName("G", "Augmented Dickey-Fuller Test");

	/**
	 * Lag count passed to every unit-root row. It also sets the minimum sample size checked in
	 * onValueChanged.
	 */
	private Parameter lagSetting = parameters.addParameter("G:L", "Lags to include", DataTypes.shortType, 2L, this);
	/**
	 * Deterministic terms for the unit-root tests on the two raw input series only; the residual
	 * rows ignore this setting.
	 */
	private Parameter trendSetting = parameters.addParameter("G:E", "Include in Test Equation", DataTypes.timeType, TrendType.InterceptNoTimeTrend, TrendType.values(), this);

	protected String inputsTitle = parameters.setParameterName("V", "Input Variables");

	private Parameter xVariable = parameters.addParameter("V:X", "X-Variable", DataTypes.timeType, "X", this);
	private Parameter yVariable = parameters.addParameter("V:Y", "Y-Variable", DataTypes.timeType, "Y", this);

	public CointegrationAnalysis() {
		super("CointegrationAnalysis");
	}

	/**
	 * Fills the current page with one regression's residuals: the residual line, a marker at the
	 * residual mean, and a band one standard deviation either side. For example, mean 0.1 and SD 2
	 * give a band from 2.1 down to -1.9. The panel label shows the fitted equation with yName as
	 * the dependent variable.
	 */
	private void addRegressionOutput(String xName, String yName, RegressionResult regression, DataType timeType, Object[] times, double[] v2) {
		double residualMean = TimeSeriesStats.mean(v2);
		double residualSd = TimeSeriesStats.standardDeviation(v2);

		// Colour is set before the residual series and again before the mean marker; the band
		// takes its colour as an argument instead.
		setColor(StatisticsChart.defaultColor);
		addMixedSeries("Residuals '" + yName + "' vs. '" + xName + "'", "Line", timeType, times, v2);
		setColor(Color2.RED);
		addMarkerLine(residualMean);
		addRangeBand(residualMean + residualSd, residualMean - residualSd, Color2.BLUE);
		setPanelLabel("'" + yName + "' = " + format.format(regression.intercept()) + " + " + format.format(regression.slope()) + " * '" + xName + "'");
	}

	@Override
	public void setTable(SeriesTable dataTable) {
		setSeriesTable(dataTable);

		// With fewer than two series there is no valid X/Y pair, so the parameters keep their old
		// values and nothing is drawn.
		if (table.size() < 2)
			return;

		xVariable.setDefaultValues(table.getAllSeries());
		yVariable.setDefaultValues(table.getAllSeries());
		// Defaults pick the first series as X and the second as Y. The explicit onValueChanged
		// call then renders the first result.
		xVariable.setValue(table.getSeriesAt(0), false);
		yVariable.setValue(table.getSeriesAt(1), false);
		onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter sender, Object oldValue, Object newValue) {
		// Clears the plot before validation, so an early return below leaves an empty chart rather
		// than a stale one.
		reset();

		SeriesTable.TimeSeries xSeries = (SeriesTable.TimeSeries) xVariable.getValue();
		SeriesTable.TimeSeries ySeries = (SeriesTable.TimeSeries) yVariable.getValue();
		int xIndex = table.indexOf(xSeries);
		int yIndex = table.indexOf(ySeries);
		// The aligned copies feed the regressions. The unaligned xRaw/yRaw arrays feed the
		// unit-root tests on the inputs themselves.
		SeriesTable.TimeSeries[] dataSeries = table.getAlignedSeries(true, xIndex, yIndex);
		double[] x = dataSeries[0].weights;
		double[] y = dataSeries[1].weights;
		double[] xRaw = xSeries.weights;
		double[] yRaw = ySeries.weights;
		int lag = lagSetting.getInteger();

		// Needs more aligned points than the lag magnitude; with lag 2, at least 3 aligned
		// observations are required.
		if (x.length < 1 || x.length <= Math.abs(lag))
			return;

		RegressionResult ols1 = new RegressionResult();
		RegressionResult ols2 = new RegressionResult();
		// Both directions are fitted because the Engle–Granger result can depend on which series
		// is the regressor: ols1 is Y on X, ols2 is X on Y.
		ols1.fit(x, y);
		ols2.fit(y, x);

		double[] residuals1 = TimeSeriesStats.residuals(x, y, ols1);
		double[] residuals2 = TimeSeriesStats.residuals(y, x, ols2);

		initDatasetType(xSeries.dataType);
		setPageIndex(0);

		String xName = xSeries.getAxisName();
		String yName = ySeries.getAxisName();

		SeriesTable.TimeSeries series = dataSeries[0];

		// Page 0 holds Y-on-X residuals and page 1 holds X-on-Y residuals. Both are plotted
		// against the aligned X series' time values.
		addRegressionOutput(xName, yName, ols1, series.dataType, series.values, residuals1);
		setPageIndex(1);
		addRegressionOutput(yName, xName, ols2, series.dataType, series.values, residuals2);

		StatisticsReport env = parent;
		env.clearEntries();
		StatisticsReport.addEntries(env, table, true);
		MatrixSeries tableUnitRoot = env.createEmptyTable("Unit Root Test", MatrixSeries.Layout.Table);

		tableUnitRoot.getIdentifier().setDescription("Engle\u2013Granger two-step method. Null Hypothesis: No cointegration exists.\nAssumption 1: Unit root in '" + xSeries.getAxisName() + "' and '" + ySeries.getAxisName() + "'.\nAssumption 2: No unit root in residuals of regression.");

		// Rows 0 and 1 check the assumption that each input has a unit root, using the user's
		// trend choice. Rows 2 and 3 test the residuals with no intercept or trend, since each
		// regression already fitted an intercept.
		UnitRootTest.addUnitRootRow(tableUnitRoot, 0, (TrendType) trendSetting.getValue(), lag, xSeries.getAxisName(), xRaw);
		UnitRootTest.addUnitRootRow(tableUnitRoot, 1, (TrendType) trendSetting.getValue(), lag, ySeries.getAxisName(), yRaw);
		UnitRootTest.addUnitRootRow(tableUnitRoot, 2, TrendType.NoInterceptNoTimeTrend, lag, "'" + ySeries.getAxisName() + "' vs. '" + xSeries.getAxisName() + "'", residuals1);
		UnitRootTest.addUnitRootRow(tableUnitRoot, 3, TrendType.NoInterceptNoTimeTrend, lag, "'" + xSeries.getAxisName() + "' vs. '" + ySeries.getAxisName() + "'", residuals2);

		CrossPlotAnalysis.addRegression(env, "'" + ySeries.getAxisName() + "' vs. '" + xSeries.getAxisName() + "'", ols1, "OLS(X,Y)", series.dataType, series.values, x, y);
		CrossPlotAnalysis.addRegression(env, "'" + xSeries.getAxisName() + "' vs. '" + ySeries.getAxisName() + "'", ols2, "OLS(Y,X)", series.dataType, series.values, y, x);
	}
}
