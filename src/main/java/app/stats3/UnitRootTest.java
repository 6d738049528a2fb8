/*
 * Runs an augmented Dickey-Fuller test on every series of the table and writes one row per series
 * into a single table in the report. The static helpers build either that table or a one-variable
 * section, and ResidualDiagnostics uses the section form for its residuals. Each test is wrapped
 * so a failure writes an Error cell instead of stopping the report. Any parameter change rebuilds
 * the report from the current lags and test equation settings.
 */
package app.stats3;

import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractDataPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import app.pca.TimeSeriesStats;
import app.params.Parameter;
import stats.unitroot.UnitRootTest.TrendType;

public class UnitRootTest extends AbstractDataPlot implements Plot {

	protected String title = parameters.setParameterName("G", "Augmented Dickey-Fuller Test");
	
	/**
	 * Shares the "G" keys with ResidualDiagnostics, so both plots offer the same lags and test
	 * equation settings.
	 */
	private Parameter lags = parameters.addParameter("G:L", "Lags to include", DataTypes.shortType, 2L, this);
	private Parameter testEquation = parameters.addParameter("G:E", "Include in Test Equation", DataTypes.timeType, TrendType.InterceptNoTimeTrend, TrendType.values(), this);
	
	public UnitRootTest() {
		super("Unit Root Test", true);		
	}

	
	/**
	 * Each weights array is one variable, paired by index with a name in variables, which must
	 * therefore have at least as many entries; with no arrays the table holds only its
	 * description.
	 */
	public static MatrixSeries createUnitRootTable(StatisticsReport parent, TrendType includeType, int lags, String[] variables, double[] ... weights) {
		
		
		MatrixSeries series = parent.createEmptyTable("Unit Root Test", MatrixSeries.Layout.Table);
		series.getIdentifier().setDescription("Augmented Dickey\u2013Fuller Test. Null Hypothesis: Unit root.");
		
		for (int i=0; i<weights.length; ++i) {
			addUnitRootRow(series, i, includeType, lags, variables[i], weights[i] );
		}
		
		
		return series;
	}
	
	public static void addUnitRootRow(MatrixSeries report, int rowNumber, TrendType includeType, int lags, String variable, double[] weights) {
		try {
			int r = rowNumber;
			// The test is run before any cell is written, so a failure while building it leaves
			// the row with only its Error cell.
			stats.unitroot.UnitRootTest urt = new stats.unitroot.UnitRootTest(weights, lags, includeType);
			report.addStringValue(r, "Variable", variable);
			// The column label includes the lag count, so runs with different lags produce
			// differently named columns.
			report.addDoubleValue(r, "ADF Test (lags: "+lags+")", urt.getStatistic());
			report.addDoubleValue(r, "p-Value (ADF)", urt.getPValue());
			// The significance stars are derived from the same p-value shown in the previous
			// column.
			report.addStringValue(r, "Signif.", TimeSeriesStats.significanceStars(urt.getPValue()));
			report.addStringValue(r, "Test Equation Includes", includeType.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed test writes its message in the row that failed, and keeps any cells
			// already added for the row.
			report.addStringValue(rowNumber, "Error", e.getMessage());					
		}
	}

	public static void addUnitRootSection(StatisticsReport parent, TrendType includeType, int lags, String variable, double[] weights, boolean includeVariableName) {
		// For variable "x" with 2 lags the title is "Unit Root Test of 'x' (lags: 2)" when the
		// name is included and "Unit Root Test (lags: 2)" otherwise.
		DescriptiveSeries sheet = parent.createDefaultReport("Unit Root Test"+(includeVariableName?(" of '"+variable+"'"):"")+" (lags: "+lags+")");
		try {
			stats.unitroot.UnitRootTest urt = new stats.unitroot.UnitRootTest(weights, lags, includeType);
			sheet.putString(variable, "Null Hypothesis", "Unit Root");
			sheet.putDouble(variable, "Augmented Dickey-Fuller Test", urt.getStatistic());
			sheet.putDouble(variable, "p-Value (ADF)", urt.getPValue());
			sheet.putString(variable, "Test Equation Includes", includeType.toString());
		} catch (Exception e) {
			e.printStackTrace();
			sheet.putString(variable, "Error", e.getMessage());					
		}
	}

	@Override
	public void setTable(SeriesTable table) {
		super.setSeriesTable(table);
        onValueChanged(null, null, null);
	}

	@Override
	public void onValueChanged(Parameter p, Object oldValue, Object newValue) {		
		// Every series is passed to the test with its name, even ones with very few values; a
		// failing test only adds an Error cell to its own row.
		resetState(true);
		parent.clearEntries();
		StatisticsReport.addEntries(parent, table, true);
		createUnitRootTable(parent, (TrendType) testEquation.getValue(), lags.getInteger(), this.getSeriesNames(), this.getValueMatrix());
		
	}	

	
}
