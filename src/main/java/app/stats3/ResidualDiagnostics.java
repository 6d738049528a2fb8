/*
 * Examines the first series of the table as residuals: it plots the values and their squares over
 * the series' own x values on two pages, each with a marker line at zero. It then reports
 * descriptive statistics, a Breusch-Pagan section only when the series is a MatrixSeries carrying
 * regressors, a Durbin-Watson section with correlograms, and an augmented Dickey-Fuller section
 * using the lags and test equation parameters. The two static report helpers take any report and
 * series, so they can also be called from outside this plot.
 */
package app.stats3;

import app.stats.InformationCriteria;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.Transform.Square;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractDataPlot;
import lib.drarivan.platform.statistics.visualization.Plot.SeriesSpec;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.MatrixSeries;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.pca.TimeSeriesStats;
import app.params.Parameter;
import stats.unitroot.UnitRootTest.TrendType;

public class ResidualDiagnostics extends AbstractDataPlot implements Plot {

	/**
	 * Uses the parameter group "G" with the same keys as UnitRootTest, so both plots offer the
	 * same lags and test equation settings.
	 */
	protected String title = parameters.setParameterName("G", "Augmented Dickey-Fuller Test");
	
	/**
	 * The default is given as a long and read back with getInteger.
	 */
	private Parameter lags = parameters.addParameter("G:L", "Lags to include", DataTypes.shortType, 2L, this);
	private Parameter testEquation = parameters.addParameter("G:E", "Include in Test Equation", DataTypes.timeType, TrendType.InterceptNoTimeTrend, TrendType.values(), this);
	
	
	
	public ResidualDiagnostics() {
		super("Residual Diagnostics");
	}
	
	/** 
	 * Test for autocorrelation of residuals
	 */
		
	public static void addAutocorrelationTest(StatisticsReport sheet, TimeSeries series) {
		/* compute the Durbin-Watson test */	
		TimeSeries squaredErrors = series.applyOperations(new Square());
		// The report carries two correlogram charts, one of the residuals and one of the residuals
		// squared through the Square operation.
		DescriptiveSeries report = sheet.createDefaultReport("Autocorrelation Test", 
				new SeriesSpec("Correlogram of Residuals",    CorrelogramChart.class, series),
				new SeriesSpec("Correlogram of Squared Residuals", CorrelogramChart.class, squaredErrors)				
		);
		// The value reported as the Durbin-Watson statistic is computed by vonNeumannRatio from
		// the raw residuals, and both rows are keyed by the series axis description.
		double score = InformationCriteria.vonNeumannRatio(series.weights);
		report.putString(series.getAxisDescription(), "Null Hypothesis", "No first order autocorrelation");
		report.putDouble(series.getAxisDescription(), "Durbin-Watson Statistic", score);
	}
	/**
	 * Test for heteroscedasticity using the Breusch-Pagan test	
	 * @param regressors
	 * @param errors
	 */
	public static void addHeteroskedasticityTest(StatisticsReport sheet, String variable, double[][] regressors, double[] errors) {
		DescriptiveSeries report = sheet.createDefaultReport("Heteroskedasticity Test");
		// Any exception, such as one from an empty regressor array when its first row is read, is
		// printed and stored as an Error row; rows put before the failure remain in the report.
		try {
			int samples = errors.length;
			// The parameter count is the column count of the first regressor row.
			int parameters = regressors[0].length;
			/* compute the Breusch-Pagan test of heteroscedasticity */
			double score = InformationCriteria.fitScore(regressors, errors);
			double pValue = InformationCriteria.complementOfCdf(score, parameters);
			double fStatistic = InformationCriteria.aiccStep(score, samples, parameters);
			double fPValue = InformationCriteria.aiccCorrected(score, samples, parameters);
			report.putString(variable, "Null Hypothesis", "Homoscedasticity");
			report.putDouble(variable, "Breush-Pagan Test", score);
			report.putDouble(variable, "p-Value (Breush-Pagan)", pValue);
			// R-squared is reported as the score divided by the number of residuals.
			report.putDouble(variable, "R-Squared", score/samples);
			report.putDouble(variable, "F-Statistic", fStatistic);
			report.putDouble(variable, "p-Value (F-Statistic)", fPValue);
		} catch (Exception e) {
			e.printStackTrace();
			report.putString(variable, "Error", e.getMessage());
		}
	}

	@Override
	public void setTable(SeriesTable table) {
		super.setSeriesTable(table);
        onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
		reset();
		parent.clearEntries();
		
		// Only the first series is examined; with no series, or with fewer than two values, the
		// chart and report stay empty after the reset above.
		if (getSeriesCount()==0) return;
		if (getValues(0).length<=1) return;
						
		TimeSeries series = table.getSeriesAt(0);
		String seriesName = series.getAxisDescription();
		double[] values = series.getWeights();
		
		// The dataset type must be set from the series before the mixed series are added.
		initDatasetType(series.dataType);
		
		setPageIndex(0);
		addMixedSeries(seriesName, "Dot", series.dataType, series.values, values);
		addMarkerLine(0.0);
		
		setPageIndex(1);
		// The second page shows each residual raised to the power 2 against the same x values as
		// the first page.
		addMixedSeries("Squared "+seriesName, "Dot", series.dataType, series.values, TimeSeriesStats.power(values, 2.0));
		addMarkerLine(0.0);
				
		
		
		StatisticsReport.addEntries(parent, table, true);
		StatisticsReport.addDescriptiveStatistics(parent, getSeriesNames(), getValueMatrix());		
		
		/* Breusch-Pagan test for Heteroskedasticity */
		if (series instanceof MatrixSeries) {
			// The regressor matrix comes from the series itself, and its residual values act as
			// the errors of the test.
			double[][] regressors = ((MatrixSeries) series).getMatrix();
			addHeteroskedasticityTest(parent, seriesName, regressors, values);
		}

		/* Durbin-Watson test for Autocorrelation */
		addAutocorrelationTest(parent, series);

		
		/* Dickey-Fuller test on error terms */
		UnitRootTest.addUnitRootSection(parent, (TrendType) testEquation.getValue(), lags.getInteger(), seriesName, values, false);
		
	}
}
