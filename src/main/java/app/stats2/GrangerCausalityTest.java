/*
 * Runs pairwise Granger causality F-tests across all series in a table for a chosen lag count.
 * Because direction matters, onValueChanged fills every off-diagonal cell rather than mirroring a
 * triangle. It then publishes F-statistic, p-value, significance-star and observation-count
 * matrices. writeGrangerTable is a static helper that runs both directions for a single pair and
 * writes them as a two-row table.
 */
package app.stats2;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import stats.unitroot.GrangerTest;

public class GrangerCausalityTest extends Plot.AbstractPlot implements Plot {
	protected String title = parameters.setParameterName("G", "Granger Causality Test");

	/**
	 * Lag order used by every F-test and p-value.
	 */
	private Parameter lagSetting = parameters.addParameter("G:L", "Lags to include", DataTypes.shortType, 2L, this);

	public GrangerCausalityTest() {
		super("Granger Causality Test");
	}

	/**
	 * Row 0 tests fTestStatistic(x, y), labelled "y does not Granger Cause x"; row 1 tests the
	 * reverse. Both p-values use x.length as the sample size.
	 */
	public static void writeGrangerTable(StatisticsReport result, int lags, String xName, String yName, double[] x, double[] y) {
		MatrixSeries tableGranger = result.createEmptyTable("Granger Causality Test (lags: " + lags + ")", MatrixSeries.Layout.Table);

		try {
			double f1 = GrangerTest.fTestStatistic(x, y, lags);
			double f2 = GrangerTest.fTestStatistic(y, x, lags);
			double p1 = GrangerTest.fPValue(f1, x.length, lags);
			double p2 = GrangerTest.fPValue(f2, x.length, lags);

			// All four numbers are computed before any cell is written, so a failure in the tests
			// leaves only the Error cell.
			tableGranger.addStringValue(0L, "Null Hypothesis", yName + " does not Granger Cause " + xName);
			tableGranger.addStringValue(1L, "Null Hypothesis", xName + " does not Granger Cause " + yName);
			tableGranger.addDoubleValue(0L, "F-Statistic", f1);
			tableGranger.addDoubleValue(1L, "F-Statistic", f2);
			tableGranger.addDoubleValue(0L, "p-Value", p1);
			tableGranger.addDoubleValue(1L, "p-Value", p2);
			tableGranger.addStringValue(0L, "Signif.", TimeSeriesStats.significanceStars(p1));
			tableGranger.addStringValue(1L, "Signif.", TimeSeriesStats.significanceStars(p2));
		} catch (Exception e) {
			e.printStackTrace();
			tableGranger.addStringValue(0L, "Error", e.getMessage());
		}
	}

	@Override
	public void setTable(SeriesTable dataTable) {
		// No minimum table size; with fewer than two series every cell is diagonal and the
		// matrices hold only NaN.
		setSeriesTable(dataTable);
		onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter sender, Object oldValue, Object newValue) {
		int tableSize = table.size();
		int lags = lagSetting.getInteger();
		String[] names = table.getSeriesNames();

		double[][] fTestStatistic = new double[tableSize][tableSize];
		double[][] fTestPValue = new double[tableSize][tableSize];
		String[][] fTestSignificance = new String[tableSize][tableSize];
		double[][] observations = new double[tableSize][tableSize];

		for (int row = 0; row < tableSize; row++)
			for (int col = 0; col < tableSize; col++) {
				// Diagonal cells get NaN and an empty star string. Their observation count is left
				// at 0.
				if (row == col) {
					fTestStatistic[row][col] = fTestPValue[row][col] = Double.NaN;
					fTestSignificance[row][col] = "";
					continue;
				}

				SeriesTable.TimeSeries[] dataSeries = table.getAlignedSeries(true, row, col);
				double[] x = dataSeries[0].weights;
				double[] y = dataSeries[1].weights;

				// Going by the labels writeGrangerTable uses for the same argument order, cell
				// [row][col] tests whether the column series Granger-causes the row series. Both
				// [row][col] and [col][row] are computed separately. Unlike writeGrangerTable,
				// nothing here catches a failing test.
				fTestStatistic[row][col] = GrangerTest.fTestStatistic(x, y, lags);
				fTestPValue[row][col] = GrangerTest.fPValue(fTestStatistic[row][col], x.length, lags);
				// Stars are derived from the p-value; significanceLegend, attached below, explains
				// them.
				fTestSignificance[row][col] = TimeSeriesStats.significanceStars(fTestPValue[row][col]);
				observations[row][col] = x.length;
			}

		// The report is cleared and rebuilt only after every cell is computed.
		resetState(true);

		StatisticsReport env = parent;
		env.clearEntries();
		StatisticsReport.addEntries(env, table, true);

		DataSeries tableFTestStat = env.createTypedTable("Granger Causality Test", "F-Statistic", names, names, fTestStatistic, MatrixSeries.Layout.Matrix);
		env.createTypedTable("p-Value (F-Statistic)", "-", names, names, fTestPValue, MatrixSeries.Layout.Matrix);
		DataSeries tableFTestSignificance = env.createStringTable("Significance", "-", names, names, fTestSignificance, MatrixSeries.Layout.Matrix);
		env.createTypedTable("Included Observations", "-", names, names, observations, MatrixSeries.Layout.Matrix);

		tableFTestStat.getIdentifier().setDescription("Null Hypothesis: X does not Granger Cause Y");
		tableFTestSignificance.getIdentifier().setDescription(TimeSeriesStats.significanceLegend());
	}
}
