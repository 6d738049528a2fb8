/*
 * Plots and tabulates cross-correlations between two chosen series for every lag from -N to +N.
 * onValueChanged aligns the pair and takes both means. It then asks TimeSeriesStats for
 * cross-correlations and cross-covariances, drawing the correlations as spikes with ± significance
 * bounds. It also writes one report row per lag. setTable must supply the table and default X/Y
 * choices first.
 */
package app.stats2;

import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import app.style.Color2;

public class CrossCorrelogram extends Plot.AbstractPlot implements Plot {
	protected String title = parameters.setParameterName("C", "Cross Correlogram");

	/**
	 * N, the maximum lag in each direction; the default of 36 yields 73 lags.
	 */
	private Parameter lagOrderSetting = parameters.addParameter("C:LO", "Lag order", DataTypes.shortType, 36L, this);

	protected String inputsTitle = parameters.setParameterName("V", "Input Variables");

	private Parameter xVariable = parameters.addParameter("V:X", "X Variable", DataTypes.timeType, "X", this);
	private Parameter yVariable = parameters.addParameter("V:Y", "Y Variable", DataTypes.timeType, "Y", this);

	public CrossCorrelogram() {
		super("Cross Correlogram");
	}

	@Override
	public void setTable(SeriesTable dataTable) {
		setSeriesTable(dataTable);

		// Two series are required for a pair; otherwise nothing is selected or drawn.
		if (table.size() < 2)
			return;

		xVariable.setDefaultValues(table.getAllSeries());
		yVariable.setDefaultValues(table.getAllSeries());
		xVariable.setValue(table.getSeriesAt(0), false);
		yVariable.setValue(table.getSeriesAt(1), false);
		onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter sender, Object oldValue, Object newValue) {
		int xIndex = table.indexOf((SeriesTable.TimeSeries) xVariable.getValue());
		int yIndex = table.indexOf((SeriesTable.TimeSeries) yVariable.getValue());
		SeriesTable.TimeSeries[] dataSeries = table.getAlignedSeries(true, xIndex, yIndex);
		int lag = lagOrderSetting.getInteger();

		double[] x = dataSeries[0].weights;
		double[] y = dataSeries[1].weights;

		// The ± bound drawn in red depends only on the aligned sample length.
		double criticalValue = TimeSeriesStats.autocorrelationBound(x.length);
		double mean1 = TimeSeriesStats.mean(x);
		double mean2 = TimeSeriesStats.mean(y);

		double[] crossCorrelations = TimeSeriesStats.crossCorrelations(x, y, mean1, mean2, lag);
		double[] crossCovariances = TimeSeriesStats.lagCovariances(x, y, mean1, mean2, lag);
		// Index i maps to lag i - N; with N = 2 the array is [-2, -1, 0, 1, 2]. The correlation
		// and covariance arrays are read with the same index.
		double[] lagArray = new double[lag * 2 + 1];

		for (int index = 0; index < lagArray.length; index++)
			lagArray[index] = index - lag;

		String correlogramTitle = "Cross-Correlation of '" + dataSeries[0].getAxis().getId() + "' and lagged '" + dataSeries[1].getAxis().getId() + "'";

		// Computation happens before reset, so the chart is cleared only once there are new values
		// to draw.
		reset();
		setTitle("Cross-Correlation");
		setAxisTitle("Lag");
		// Grey applies to the spike series and the zero line; red is then set for the two
		// significance bounds.
		setColor(new Color2(150, 150, 150));
		addPlotSeries(correlogramTitle, "Spike", lagArray, crossCorrelations);
		addMarkerLine(0.0);
		setColor(Color2.RED);
		addMarkerLine(criticalValue);
		addMarkerLine(-criticalValue);

		StatisticsReport env = parent;
		env.clearEntries();
		StatisticsReport.addEntries(env, table, true);
		MatrixSeries tableCorrelogram = env.createEmptyTable(correlogramTitle, MatrixSeries.Layout.Matrix);

		// Each row holds the lag as an integer next to the correlation and covariance at that lag.
		for (int index = 0; index < lagArray.length; index++) {
			long row = index;
			tableCorrelogram.addLongValue(row, "Lag", (long) lagArray[index]);
			tableCorrelogram.addDoubleValue(row, "Cross-Correlation", crossCorrelations[index]);
			tableCorrelogram.addDoubleValue(row, "Cross-Covariance", crossCovariances[index]);
		}
	}
}
