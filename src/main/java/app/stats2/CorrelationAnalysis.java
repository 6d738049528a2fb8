/*
 * Builds a correlation report for every pair of series in a table, using Pearson, Spearman rank or
 * Kendall rank correlation as selected. onValueChanged fills six square matrices over the upper
 * triangle and mirrors each value below the diagonal. The published matrices are correlation,
 * observation counts, standard error, test statistic and p-value. A static helper,
 * computeCorrelations, also offers a Pearson-only matrix plus per-series means and standard
 * deviations for reuse elsewhere. publishCorrelationMatrix can then write that matrix into a
 * report.
 */
package app.stats2;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.Transform;
import app.params.Parameter;
import app.pca.TimeSeriesStats;

public class CorrelationAnalysis extends Plot.AbstractPlot implements Plot {
	/**
	 * Cached enum values; the method parameter uses them both as its default (Pearson) and as its
	 * list of choices.
	 */
	public static final CorrelationMethod[] methods = CorrelationMethod.values();
	/**
	 * Per-pair result matrices, indexed [row][col] by series position in the table. Each refresh
	 * reallocates them at the current table size.
	 */
	private String[] names = new String[0];
	private double[][] correlations = new double[0][0];
	private double[][] rawValues = new double[0][0];
	private double[][] observationCounts = new double[0][0];
	private double[][] standardErrors = new double[0][0];
	private double[][] statistics = new double[0][0];
	private double[][] pValues = new double[0][0];
	private CorrelationMethod method = CorrelationMethod.Pearson;

	/**
	 * Bundle returned by computeCorrelations. matrix holds the correlation matrix, and data is
	 * filled only when includeData was requested.
	 */
	public static class CorrelationResult {
		public String[] names;
		public double[][] data;
		public double[][] matrix;
		public double[] means;
		public double[] stdDevs;

		public CorrelationResult(String[] names, double[][] data, double[] means, double[] stdDevs, double[][] covarianceMatrix) {
			this.names = names;
			this.data = data;
			this.matrix = covarianceMatrix;
			this.means = means;
			this.stdDevs = stdDevs;
		}
	}

	public enum CorrelationMethod {
		/**
		 * The labels returned by toString are the text shown for each choice of the method
		 * parameter.
		 */
		Pearson("Pearson"), Spearman("Spearman's rank"), Kendall("Kendall's rank");

		private String label;

		CorrelationMethod(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private String title = parameters.setParameterName("CA", "Correlation Analysis");
	private Parameter methodSetting = parameters.addParameter("CA:M", "Method", DataTypes.timeType, methods[0], methods, this);

	public CorrelationAnalysis() {
		super("Correlation Analysis");
	}

	/**
	 * Each row series is transformed on its own to get its name, mean and standard deviation.
	 * Correlations are computed per pair on the aligned, then transformed, copies. Because of
	 * that, each pair can use a different sample from the one behind the per-series means.
	 */
	public static CorrelationResult computeCorrelations(SeriesTable.TimeSeries[] seriesList, Transform transform, boolean includeData) {
		int seriesCount = seriesList.length;
		String[] names = new String[seriesCount];
		double[] means = new double[seriesCount];
		double[] stdDevs = new double[seriesCount];
		double[][] correlationMatrix = new double[seriesCount][seriesCount];
		double[][] data = new double[seriesCount][0];

		for (int row = 0; row < seriesCount; row++) {
			double[] weightsRow = seriesList[row].applyOperations(transform).weights;

			// Without includeData each row of data stays a zero-length array, so callers must not
			// index into it.
			if (includeData)
				data[row] = weightsRow;

			names[row] = seriesList[row].getAxisName();
			means[row] = TimeSeriesStats.mean(weightsRow);
			stdDevs[row] = TimeSeriesStats.standardDeviationAround(weightsRow, means[row]);

			for (int col = 0; col < seriesCount; col++) {
				if (row > col)
					continue;

				SeriesTable.TimeSeries[] dataSeries = SeriesTable.alignSeriesAll(seriesList, true, row, col);
				double[] weightsRowAligned = dataSeries[0].applyOperations(transform).weights;
				double[] weightsColAligned = dataSeries[1].applyOperations(transform).weights;
				// The 2×2 covariance matrix of the pair is turned into a correlation matrix;
				// element [1][0] is the off-diagonal Pearson coefficient.
				double[][] covarianceMatrix = TimeSeriesStats.covarianceMatrix(weightsRowAligned, weightsColAligned);
				correlationMatrix[row][col] = TimeSeriesStats.correlationMatrix(covarianceMatrix)[1][0];

				// The diagonal is set to exactly 1.0 whatever the computed value was.
				if (row == col)
					correlationMatrix[row][col] = 1.0;

				correlationMatrix[col][row] = correlationMatrix[row][col];
			}
		}

		return new CorrelationResult(names, data, means, stdDevs, correlationMatrix);
	}

	/**
	 * Writing to the report is optional; with a null env the matrix is still returned, so callers
	 * can use this just to extract it.
	 */
	public static double[][] publishCorrelationMatrix(StatisticsReport env, CorrelationResult result) {
		if (env != null)
			env.createTypedTable("Correlation", "-", result.names, result.names, result.matrix, MatrixSeries.Layout.CorrelationMatrix);

		return result.matrix;
	}

	@Override
	public void setTable(SeriesTable dataTable) {
		// Unlike the two-variable plots, there is no minimum table size here; every series takes
		// part.
		setSeriesTable(dataTable);
		onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter sender, Object oldValue, Object newValue) {
		int tableSize = table.size();
		names = table.getSeriesNames();
		correlations = new double[tableSize][tableSize];
		rawValues = new double[tableSize][tableSize];
		observationCounts = new double[tableSize][tableSize];
		standardErrors = new double[tableSize][tableSize];
		statistics = new double[tableSize][tableSize];
		pValues = new double[tableSize][tableSize];
		method = (CorrelationMethod) methodSetting.getValue();
		boolean isKendall = (method == CorrelationMethod.Kendall);
		// Kendall's significance test uses a normal z-score, while the other two methods use a
		// t-test; the label names the published statistic table.
		String statLabel = (isKendall ? "z" : "t") + "-Statistic";

		// only the upper triangle is computed; each value is mirrored below the diagonal
		for (int row = 0; row < tableSize; row++) {
			for (int col = 0; col < tableSize; col++) {
				if (row > col)
					continue;

				SeriesTable.TimeSeries[] dataSeries = table.getAlignedSeries(true, row, col);
				double[] x = dataSeries[0].weights;
				double[] y = dataSeries[1].weights;
				// Alignment is done per pair, so observation counts can differ from cell to cell.
				int observations = x.length;
				observationCounts[row][col] = observations;

				if (method == CorrelationMethod.Pearson) {
					double[][] covarianceMatrix1 = TimeSeriesStats.covarianceMatrix(x, y);
					double[][] correlationMatrixPearson = TimeSeriesStats.correlationMatrix(covarianceMatrix1);
					rawValues[row][col] = covarianceMatrix1[1][0];
					correlations[row][col] = correlationMatrixPearson[1][0];
				}

				if (method == CorrelationMethod.Spearman) {
					// Spearman is Pearson applied to the ranks of each aligned series.
					double[] rankX = TimeSeriesStats.ranks(x);
					double[] rankY = TimeSeriesStats.ranks(y);
					double[][] covarianceMatrix2 = TimeSeriesStats.covarianceMatrix(rankX, rankY);
					double[][] correlationMatrix2 = TimeSeriesStats.correlationMatrix(covarianceMatrix2);
					rawValues[row][col] = covarianceMatrix2[1][0];
					correlations[row][col] = correlationMatrix2[1][0];
				}

				if (method == CorrelationMethod.Kendall) {
					// Kendall's tau has no covariance counterpart, so the raw value is NaN.
					rawValues[row][col] = Double.NaN;
					correlations[row][col] = TimeSeriesStats.kendallCorrelation(x, y);
				}

				// A series against itself gets correlation 1, zero standard error and no test (NaN
				// statistic and p-value).
				if (row == col) {
					correlations[row][col] = 1.0;
					statistics[row][col] = pValues[row][col] = Double.NaN;
					standardErrors[row][col] = 0.0;
				} else if (method == CorrelationMethod.Kendall) {
					// For Kendall the standard error depends only on the observation count; the
					// z-score and p-value use tau and that count.
					standardErrors[row][col] = TimeSeriesStats.kendallStandardError(observations);
					statistics[row][col] = TimeSeriesStats.kendallZScore(correlations[row][col], observations);
					pValues[row][col] = TimeSeriesStats.kendallPValue(correlations[row][col], observations);
				} else {
					// For Pearson and Spearman, the standard error, t-statistic and p-value are
					// all derived from r and the number of aligned observations.
					standardErrors[row][col] = TimeSeriesStats.correlationStandardError(correlations[row][col], observations);
					statistics[row][col] = TimeSeriesStats.tStatistic(correlations[row][col], observations);
					pValues[row][col] = TimeSeriesStats.tTestPValue(correlations[row][col], observations);
				}

				rawValues[col][row] = rawValues[row][col];
				correlations[col][row] = correlations[row][col];
				observationCounts[col][row] = observationCounts[row][col];
				statistics[col][row] = statistics[row][col];
				standardErrors[col][row] = standardErrors[row][col];
				pValues[col][row] = pValues[row][col];
			}
		}

		// Results are fully computed before the report is cleared and rebuilt, so the old entries
		// stay until the new tables are ready.
		resetState(true);

		StatisticsReport env = parent;
		env.clearEntries();
		StatisticsReport.addEntries(env, table, true);

		env.createTypedTable("Correlation", "-", names, names, correlations, MatrixSeries.Layout.CorrelationMatrix);
		env.createMatrixTable("Included Observations", "-", names, names, observationCounts);
		env.createMatrixTable("Standard Error", "-", names, names, standardErrors);
		DataSeries tableTStatistic = env.createMatrixTable(statLabel, "-", names, names, statistics);
		String statPValueLabel = "p-Value (" + statLabel + ")";
		env.createMatrixTable(statPValueLabel, "-", names, names, pValues);

		// Only the statistic table carries the null-hypothesis note; the p-value table is the one
		// paired with it.
		tableTStatistic.getIdentifier().setDescription("Null Hypothesis: Correlation coefficient is not significantly different from zero.");
	}

}
