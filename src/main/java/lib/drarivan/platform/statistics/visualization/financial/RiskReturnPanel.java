/*
 * Builds a risk/return panel from a FinancialStatistics table. Each rebuild clears the parent
 * report and this plot, then builds PerformanceReport objects for the assets, the optional
 * portfolio value series and the benchmark. It fills the report with tables: annualized metrics,
 * calendar returns, dividend yield, VaR, correlations, allocations and risk decomposition. It then
 * draws return-versus-risk scatter charts into datasets 0 to 4, with portfolio and benchmark
 * points, a security market line on the beta chart and an efficient frontier on the volatility
 * chart. The static helpers draw into whatever chart or report is passed to them, while
 * addEfficientFrontier draws into this plot's current dataset. Most helpers print and swallow
 * their own exceptions, so one failing table does not stop the others.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import java.util.Arrays;
import java.util.HashMap;

import app.stats2.CorrelationAnalysis;
import app.stats2.CorrelationAnalysis.CorrelationResult;
import functions.FrontierFunction;
import graph.geometry.ClampedRect;
import app.params.Parameter;
import app.style.Color2;
import app.style.Stroke;
import styles.SeriesStyle;
import app.pca.TimeSeriesStats;
import lib.drarivan.chart2d.drawings.patterns.LinePattern;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries.CompanyProfile;
import lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.math.float64.finance.portfolio.EfficientFrontier;
import lib.drarivan.math.float64.matrix.MatrixUtils;
import lib.drarivan.platform.portfolio.DrawdownStatistics;
import lib.drarivan.platform.portfolio.performance.PerformanceTable;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.FinancialReport;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.FundamentalsSeries;

/**
 * A plot whose parameters trigger a full rebuild; all state lives in the parent report and the
 * plot datasets, and every rebuild recreates it from the current table.
 */
public class RiskReturnPanel extends AbstractPlot implements Plot {

	/**
	 * Risk measures that can go on the horizontal axis; plotRiskMetric and addReturnRiskCharts
	 * each map every constant to one PerformanceReport getter.
	 */
	public enum RiskMetric {
		Volatility,
		Beta,
		MaxDrawdown,
		AvgDrawdown,
		DownsideDeviation,
		ValueAtRisk,
		ExpectedShortfall // conditional VaR
	}
	
	/**
	 * Field initializers run after super() and before the constructor body, so the "STAT" group
	 * name is set before the two STAT: parameters are added.
	 */
	protected String title = parameters.setParameterName("STAT", "Advanced Statistics");
	/**
	 * Both flags default to false, so the descriptive statistics and modified VaR tables stay off
	 * until toggled; the panel passes itself to addParameter, matching the onValueChanged callback
	 * it implements.
	 */
	private Parameter descriptiveStats, valueAtRisk;
	
	public RiskReturnPanel() {
		super("Risk/Return");
		
		descriptiveStats = parameters.addParameter("STAT:DST", "Descriptive Statistics", DataTypes.bigDecimalType, Boolean.FALSE, this);
		valueAtRisk = parameters.addParameter("STAT:VaR", "Modified Value at Risk", DataTypes.bigDecimalType, Boolean.FALSE, this);
	}
	
	/**
	 * Adds a year-by-year return table with rows in the order benchmark, portfolio, then each
	 * asset. It returns early when both the asset series and the benchmark are empty. Only the
	 * first portfolio return series is used.
	 */
	public static void addCalendarPerformance(final StatisticsReport report, final PerformanceReport performance, final PerformanceReport portfolioPerformance) {
		
		try {
			if (TimeSeries.allEmpty(performance.series) && TimeSeries.allEmpty(performance.benchmark)) return;
			
			PerformanceTable table = new PerformanceTable();
			
			 // The benchmark row is added first so it heads the table; its presence is tested on
			 // performance.benchmark, but its data comes from benchmarkReturns.
			 if (performance.benchmark != null)
				 table.addSeries("Benchmark", performance.benchmarkReturns.getDates(), performance.benchmarkReturns.weights, false);
			
			if (portfolioPerformance != null && portfolioPerformance.series.length != 0)
				table.addSeries("Portfolio", portfolioPerformance.returns[0].getDates(), portfolioPerformance.returns[0].weights, false);
			
			for (int i = 0; i < performance.series.length; ++i)
				table.addSeries(performance.names[i], performance.returns[i].getDates(), performance.returns[i].weights, false);
			
			String title = "Calendar Performance";
			String rowTitle = "-";
			report.createNumericTable(title, rowTitle, table.getNames(), table.getYearLabels(), table.getValues(), true, Layout.RateOfReturnMatrix).setFlags(false, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Computes a yearly dividend yield per asset. The first pass adds payout rows summed per year,
	 * and the second adds price rows averaged per year, skipping null or empty entries the same
	 * way in both passes. Each yield is payout divided by mean price. Does nothing for tables that
	 * are not FinancialStatistics.
	 */
	public static void addDividendYield(final StatisticsReport report, SeriesTable financials) {
		
		try {
			if (!(financials instanceof FinancialStatistics))
				return;
			
			FinancialStatistics.ReturnData[] series = ((FinancialStatistics)financials).getHistoricalReturns();
			
			PerformanceTable table = new PerformanceTable();
			 
			 for (int i = 0; i < series.length; ++i)
				 if (series[i] != null && !TimeSeries.allEmpty(series[i].primary))
					 table.putSeries(series[i].primary.getAxisName() + " Payout", series[i].primary.getDates(), series[i].primary.weights, false, new PerformanceTable.SumReducer());
			 
			 for (int i = 0; i < series.length; ++i)
				 if (series[i] != null && !TimeSeries.allEmpty(series[i].primary))
					 table.putSeries(series[i].primary.getAxisName(), series[i].secondary.getDates(), series[i].secondary.weights, false, new PerformanceTable.MeanReducer());
			 
			 double[][] data = table.getValues();
			 String[] names  = new String[data.length/2];
			 
			 // Row i is paired with row i - n/2, which relies on getValues keeping insertion
			 // order. For example, with two assets, rows 2 and 3 become row0/row2 and row1/row3.
			 // The names come from the second pass, so they carry no " Payout" suffix.
			 for (int i = data.length/2; i < data.length; ++i) {
				 names[i - data.length/2] = table.getNames()[i];
				 for (int j = 0; j < data[i].length; ++j) {
					 data[i][j] = data[i - data.length/2][j] / data[i][j];
					 // Only NaN is zeroed, for example 0/0 in a year with neither payout nor
					 // price.
					 data[i][j] = Double.isNaN(data[i][j]) ? 0 : data[i][j];
				 }
			 }
			 
			 // Guards the data[0] access; after the loop, only the lower half, holding the yields,
			 // is kept for the table.
			 if (data.length != 0) {
				 data = MatrixUtils.subMatrix(data, data.length/2, data.length - 1, 0, data[0].length - 1);
				 report.createNumericTable("Dividend Yield History", "Average Yield", names, table.getYearLabels(), data, true, Layout.RateOfReturnMatrix).setFlags(false, false, true);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws one point at (risk, return) in the selected colour, then switches to NEUTRAL before
	 * the label, so the colour stays NEUTRAL after the call.
	 */
	public static void plotMetricPoint(final AbstractPlot chart, String series, String selectedLabel, Color2 selectedStyle, double portfolioReturn, double risk) {
		chart.setColor(selectedStyle);
		chart.addScatter(series, new double[] {risk}, new double[] {portfolioReturn});
		chart.setColor(SeriesStyle.NEUTRAL);
		chart.addLabel(selectedLabel, risk, portfolioReturn);
	}
	
	/**
	 * Converts return and risk to percent, for example 0.07 to 7.0. Beta is a ratio and stays
	 * unscaled. At most one branch matches, and a null metric draws nothing.
	 */
	public static void plotRiskMetric(final AbstractPlot chart, final PerformanceReport performance, int asset, String selectedLabel, RiskMetric riskMetric, String series, Color2 selectedStyle) {
		double portfolioReturn = performance.getReturns()[asset]*100;
		
		if (RiskMetric.Volatility           == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getVolatilities()[asset]*100);
		if (RiskMetric.MaxDrawdown          == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getMaxDrawdowns()[asset]*100);
		if (RiskMetric.AvgDrawdown          == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getAverageDrawdowns()[asset]*100);
		if (RiskMetric.DownsideDeviation    == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getDownsideDeviations()[asset]*100);
		if (RiskMetric.ValueAtRisk          == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getValuesAtRisk()[asset]*100);
		if (RiskMetric.ExpectedShortfall    == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getExpectedShortfalls()[asset]*100);
		if (RiskMetric.Beta                 == riskMetric) plotMetricPoint(chart, series, selectedLabel, selectedStyle, portfolioReturn, performance.getBetas()[asset]);
	}
	
	/**
	 * The titles and arrays are passed to drawAssetScatter in swapped positions, so risk goes on
	 * the x axis and return on the y axis, matching plotMetricPoint. Only risk is converted here,
	 * because the callers already give returns in percent.
	 */
	public static void addReturnRiskChart(final AbstractPlot chart, int dataset, String label, String returnTitle, String riskTitle, String[] names, double[] returns, double[] risk, double portfolioReturn, boolean asPercentages) {
		drawAssetScatter(chart, dataset, label, riskTitle, returnTitle, names, asPercentages ? DrawdownStatistics.toPercentages(risk) : risk, returns, portfolioReturn);
	}
	
	/**
	 * Uses the risk-free rate in percent as the marker-line position. Every metric is converted to
	 * percent except Beta, whose asPercentages flag is false.
	 */
	public static void addReturnRiskCharts(final AbstractPlot chart, int dataset, PerformanceReport performance, RiskMetric risk) {
		
		String[] names       = performance.getNames();
		double portfolioReturn = performance.riskFreeRate*100;
		double[] returnSeries  = DrawdownStatistics.toPercentages(PerformanceReport.metricValues("Return", performance.performance));
		
		if (RiskMetric.Volatility           == risk) addReturnRiskChart(chart, dataset, "Return vs. Volatility"           , "Annualized Return in %", "Annualized Volatility in %"              , names, returnSeries, performance.getVolatilities()      , portfolioReturn, true);
		if (RiskMetric.MaxDrawdown          == risk) addReturnRiskChart(chart, dataset, "Return vs. Maximum Drawdown"    , "Annualized Return in %", "Maximum Drawdown in %"                   , names, returnSeries, performance.getMaxDrawdowns()      , portfolioReturn, true);
		if (RiskMetric.AvgDrawdown          == risk) addReturnRiskChart(chart, dataset, "Return vs. Average Drawdown"    , "Annualized Return in %", "Average Drawdown in %"                   , names, returnSeries, performance.getAverageDrawdowns()      , portfolioReturn, true);
		if (RiskMetric.DownsideDeviation    == risk) addReturnRiskChart(chart, dataset, "Return vs. Downside Deviation"  , "Annualized Return in %", "Annualized Downside Deviation in %"         , names, returnSeries, performance.getDownsideDeviations(), portfolioReturn, true);
		if (RiskMetric.ValueAtRisk          == risk) addReturnRiskChart(chart, dataset, "Return vs. Value at Risk"       , "Annualized Return in %", "Historical Value at Risk (CL=95%) in %"   , names, returnSeries, performance.getValuesAtRisk()      , portfolioReturn, true);
		if (RiskMetric.ExpectedShortfall    == risk) addReturnRiskChart(chart, dataset, "Return vs. Expected Shortfall"  , "Annualized Return in %", "Historical Expected Shortfall (CL=95%) in %", names, returnSeries, performance.getExpectedShortfalls(), portfolioReturn, true);
		if (RiskMetric.Beta                 == risk) addReturnRiskChart(chart, dataset, "Return vs. Beta"                , "Annualized Return in %", "Beta (Systematic Risk)"                , names, returnSeries, performance.getBetas()             , portfolioReturn, false);
	}

	/**
	 * Despite the parameter names, returns holds the x values and risk holds the y values, as
	 * addReturnRiskChart passes them. The names array must not be longer than either array. The
	 * marker line is drawn in ALERT colour after the labels.
	 */
	public static void drawAssetScatter(final AbstractPlot chart, int dataset, String label, String xAxisTitle, String yAxisTitle, String[] names, double[] returns, double[] risk, double portfolioReturn) {
		chart.selectDataset(dataset, label);
		chart.setColor(StatisticsChart.defaultColor);
		chart.setAxisTitles(xAxisTitle, yAxisTitle);
		chart.getCurrentPlot().getTolerance().setClamped(0.15, 0.15, 0.15, 0.15);
		chart.addScatter("Assets", returns, risk);
		
		for (int i = 0; i < names.length; ++i)
			chart.addLabel(names[i], returns[i], risk[i]);
		
		chart.setColor(SeriesStyle.ALERT);
		chart.addMarkerLine(portfolioReturn);
		
	}

	/**
	 * Draws the asset scatter, then the portfolio's first series in SECONDARY colour, then the
	 * benchmark in ALERT colour. On the Beta chart the benchmark is placed at beta 1, its beta
	 * against itself, and the security market line is added.
	 */
	public static void addMetricSection(final AbstractPlot chart, int dataset, RiskMetric metric, PerformanceReport performance, PerformanceReport portfolioPerformance, PerformanceReport benchmark) {
		addReturnRiskCharts(chart, dataset, performance, metric);
		if (portfolioPerformance != null) plotRiskMetric(chart, portfolioPerformance, 0, "Portfolio", metric, "Portfolio", SeriesStyle.SECONDARY);
		if (benchmark            != null) {
			if (metric != RiskMetric.Beta)
				plotRiskMetric(chart, benchmark, 0, benchmark.getNames()[0], metric, "Benchmark", SeriesStyle.ALERT);
			else {
				plotMetricPoint(chart, "Benchmark", benchmark.getNames()[0], SeriesStyle.ALERT, benchmark.getReturns()[0] * 100, 1);
				addSecurityMarketLine(chart, benchmark);
			}
		}
	}
	
	/**
	 * Draws a line from (0, risk-free %) to (1, benchmark return %), extended to the right. For
	 * example, rf 0.02 and return 0.08 give the points (0,2) and (1,8), a slope of 6 per unit
	 * beta. The empty addLine call creates a named series with no points in PRIMARY colour.
	 */
	public static void addSecurityMarketLine(final AbstractPlot chart, PerformanceReport bench)  {
		try {
			// Also returns early for a benchmark whose first series has no weights; an empty
			// series array throws and is caught below.
			if (bench == null || bench.series[0].weights.length == 0)
				return;
			
			chart.setColor(SeriesStyle.PRIMARY);
			chart.addLine("Security Market Line", new double[] {}, new double[] {});
			
			LinePattern line = chart.addRectangle(0, bench.riskFreeRate*100, 1, bench.getReturns()[0]*100);
			line.setStyle(new Stroke(2.0F));
			line.setRightExtended(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Samples 16 frontier points. x starts at the risk of the frontier's weight row and steps
	 * evenly up to the largest asset risk, and y is riskFunction evaluated at each x. For example,
	 * start 0.10 and max 0.25 give a step of 0.01 over 15 intervals. There is no selectDataset
	 * call, so the line lands on whatever dataset is current.
	 */
	public void addEfficientFrontier(Color2 style, String method, double[][] covarianceMatrix, double[] risk, double[] returns) {
		try {
			EfficientFrontier frontier = new EfficientFrontier(covarianceMatrix, risk, returns, true);
			FrontierFunction riskFunction = frontier.riskFunction();
			double[] weights = frontier.getWeightRow();
			
			double[] frontierX = new double[16];
			double[] frontierY = new double[16];
			
			double targetPortfolioReturn = frontier.risk(weights);
			// Math.abs keeps the step positive even when the starting risk is above the largest
			// asset risk.
			double step = Math.abs(TimeSeriesStats.max(risk) - targetPortfolioReturn)/(frontierX.length - 1);
			
			for (int i = 0; i < frontierX.length; ++i) {
				frontierX[i] = targetPortfolioReturn;
				frontierY[i] = riskFunction.value(targetPortfolioReturn);
				targetPortfolioReturn += step;
			}
			
			setColor(style);
			addLine(method, DrawdownStatistics.toPercentages(frontierX), DrawdownStatistics.toPercentages(frontierY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one row per asset plus a final Portfolio row. The matrix is scaled by the asset
	 * volatilities before the variance terms and the portfolio volatility are taken, and the
	 * portfolio return comes from quadraticForm of the weights with the returns. The Return (%)
	 * and Volatility (%) columns divide each weighted term by those portfolio figures.
	 */
	public static void addRiskDecomposition(final StatisticsReport report, double[] assetWeights, double[][] covarianceMatrix, PerformanceReport portfolio) {
		try {
			String[] cols = {"Weight", "Return", "Volatility", "Return (%)", "Volatility (%)"};
			String[] rows = new String[assetWeights.length + 1];
			double[][] data = new double[assetWeights.length + 1][cols.length];
			
			double[] assetReturn = portfolio.getReturns();
			double[] assetRisk   = portfolio.getVolatilities();
			double[][] scaledCovariance = TimeSeriesStats.scaleMatrix(covarianceMatrix, assetRisk);
			double[] variance    = DrawdownStatistics.weightsFromCovariance(assetWeights, scaledCovariance);
			double portfolioRisk = DrawdownStatistics.portfolioVolatility(assetWeights, scaledCovariance);
			double portfolioReturn = DrawdownStatistics.quadraticForm(assetWeights, assetReturn);
			
			// Stops before the last row, which is reserved for totals; portfolio.names needs at
			// least assetWeights.length entries.
			for (int i = 0; i < rows.length - 1; ++i) {
				rows[i] = portfolio.names[i];
				data[i][0] = assetWeights[i];
				data[i][1] = assetWeights[i]*assetReturn[i];
				data[i][2] = assetWeights[i]*variance[i];
				data[i][3] = assetWeights[i]*assetReturn[i]/portfolioReturn;
				data[i][4] = assetWeights[i]*variance[i]/portfolioRisk;
			}
			rows[rows.length - 1] = "Portfolio";
			// Each column still holds 0 in the last row while it is summed, so the total is
			// unaffected; for example, weights 0.6 and 0.4 give a Weight total of 1.0.
			for (int j = 0; j < cols.length; ++j) {
				double[] column = MatrixUtils.getColumn(data, j);
				data[data.length - 1][j] = TimeSeriesStats.sum(column);
			}
			
			report.createNumericTable("Portfolio Risk Decomposition", "Contribution", rows, cols, data, true, Layout.Matrix).dirty = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Helpers
	public static void addAllocationTable(final StatisticsReport report, String modelName, String rowTitle, String[] rows, double[] assetInitialWeight, double[] assetWeight, double[] assetInitialValue, double[] assetActualValue) {
		// Writes one row per name. Weight change is actual/initial - 1, so 0.25 to 0.30 gives 0.2,
		// and return is actual/initial value - 1, so 1000 to 1100 gives 0.1. A zero initial weight
		// or value yields an infinite or NaN cell. The first four columns are percent types and
		// the last two are money types.
		try {
			DataType[] dataTypes = new DataType[] {DataTypes.percentType, DataTypes.percentType, DataTypes.percentType, DataTypes.percentType, DataTypes.moneyType, DataTypes.moneyType};
			String[] cols = {"Initial Weight", "Actual Weight", "Weight Change", "Return", "Initial Value", "Actual Value"};
			double[][] data = new double[rows.length][cols.length];
			
			for (int i = 0; i < rows.length; ++i) {
				data[i][0] = assetInitialWeight[i];
				data[i][1] = assetWeight[i];
				data[i][2] = assetWeight[i]/assetInitialWeight[i] - 1;
				data[i][3] = assetActualValue[i]/assetInitialValue[i] - 1;
				data[i][4] = assetInitialValue[i];
				data[i][5] = assetActualValue[i];
			}
			
			report.createTable(modelName, rowTitle, rows, cols, dataTypes, data, false, Layout.Matrix).dirty = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Names come from the price return series. Net returns, gross returns, short values and long
	 * values fill the initial weight, actual weight, initial value and actual value columns, in
	 * that order.
	 */
	public static void addAssetAllocation(final StatisticsReport report, PortfolioFinancials portfolio) {
		TimeSeries[] components = portfolio.getPriceReturns();
		if (components == null || components.length == 0) return;
		
		String[] names = new String[components.length];
		for (int i = 0; i < names.length; ++i)
			names[i] = components[i].getAxisName();
		
		addAllocationTable(report, "Asset Allocation", "Components", names, portfolio.getNetReturns(), portfolio.getGrossReturns(), portfolio.getShortValues(), portfolio.getLongValues());
	}
	
	/**
	 * Sums each input per sector, keyed by the trimmed upper-case name, and a missing or blank
	 * sector counts as "Other". For example, "Tech" and "tech " share the key TECH, and the
	 * displayed name is the untrimmed spelling of the last company in that group. Only the
	 * actualValues length is checked, so the other arrays must be at least as long.
	 */
	public static void addSectorAllocation(final StatisticsReport report, FinancialReport[] financialReports, double[] netReturns, double[] grossReturns, double[] initialValues, double[] actualValues) {
		try {
			if (financialReports == null || financialReports.length == 0 || financialReports.length != actualValues.length) return;
			String[] sectors;
			
			java.util.Map<String, Double> netReturnsMap  = new HashMap<>();
			java.util.Map<String, Double> grossReturnsMap = new HashMap<>();
			java.util.Map<String, Double> valueMap = new HashMap<>();
			java.util.Map<String, Double> initialMap = new HashMap<>();
			java.util.Map<String, String> sectorTable = new HashMap<>();
			
			for (int i = 0; i < financialReports.length; ++i) {
				FundamentalsSeries info = financialReports[i].getResource("PROFILE");
				String sector = FundamentalsSeries.isEmpty(info) ? null : info.getStringValue(CompanyProfile.SECTOR);
				if (sector == null || sector.trim().isEmpty()) sector = "Other";
				// sectors are grouped case-insensitively, the original spelling is kept for display
				String key = sector.trim().toUpperCase();
				
				initialMap    .put(key, !initialMap.containsKey(key) ? initialValues[i] : initialMap.get(key) + initialValues[i]);
				valueMap      .put(key, !valueMap.containsKey(key) ? actualValues[i] : valueMap.get(key) + actualValues[i]);
				netReturnsMap .put(key, !netReturnsMap .containsKey(key) ? netReturns [i] : netReturnsMap.get(key) + netReturns [i]);
				grossReturnsMap.put(key, !grossReturnsMap.containsKey(key) ? grossReturns[i] : grossReturnsMap.get(key) + grossReturns[i]);
				sectorTable.put(key, sector);
			}
			
			// Every iteration puts the same key into all five maps, so the sizes of sectorTable
			// and valueMap agree.
			sectors = new String[sectorTable.size()];
			
			String[] sectorKeys = valueMap.keySet().toArray(new String[valueMap.size()]);
			double[] initialVals = new double[sectors.length];
			double[] actualVals = new double[sectors.length];
			double[] netRet = new double[sectors.length];
			double[] grossRet = new double[sectors.length];
			
			// HashMap order is unspecified; sorting the keys gives a stable alphabetical row
			// order.
			Arrays.sort(sectorKeys);
			
			for (int i = 0; i < sectorKeys.length; ++i) {
				sectors[i] = sectorTable.get(sectorKeys[i]);
				initialVals[i] = initialMap.get(sectorKeys[i]);
				actualVals [i] = valueMap  .get(sectorKeys[i]);
				netRet [i] = netReturnsMap .get(sectorKeys[i]);
				grossRet[i] = grossReturnsMap.get(sectorKeys[i]);
			}
			
			// A single sector gets no table.
			if (sectors.length > 1) addAllocationTable(report, "Sector Allocation", "Sector", sectors, netRet, grossRet, initialVals, actualVals);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the table and rebuilds at once; onValueChanged ignores its arguments, so nulls are
	 * passed.
	 */
	@Override
	public void setTable(SeriesTable table) {
		setSeriesTable(table);
		this.onValueChanged(null, null, null);
	}
	
	@Override
	public synchronized void onValueChanged(Parameter key, Object old, Object value) {
		try {
			// Clearing happens before the type check, so a non-financial table leaves both the
			// report and the plot empty.
			parent.clearEntries();
			reset();
			
			if (!(getTable() instanceof FinancialStatistics))
				return;
			
			FinancialStatistics financial = (FinancialStatistics)getTable();
			double baseScale    = financial.getScale();
			TimeSeries[] series     = financial.getPriceReturns();
			TimeSeries   benchmark  = financial.getBaseSeries();
			double[] benchWeights = financial.getBaseValues();
			double   baseValue  = financial.getBaseValue();
			
			TimeSeries   portfolio        = null;
			double   initialBalance   = 0;
			
			// Only PortfolioFinancials supplies a value series; otherwise portfolio stays null,
			// the portfolio report is skipped and benchmark performance is shown instead.
			if (financial instanceof PortfolioFinancials) {
				PortfolioFinancials asset = (PortfolioFinancials)financial;
				portfolio        = asset.getValueSeries();
				initialBalance   = asset.getInitialBalance();
			}
			
			// 1. Descriptive Statistics
			PerformanceReport performance = new PerformanceReport(series, benchWeights, benchmark, baseValue, baseScale);
			PerformanceReport portfolioPerformance = TimeSeries.allEmpty(portfolio) ? null : new PerformanceReport(portfolio, "Portfolio", initialBalance, benchmark, baseValue, baseScale);
			PerformanceReport benchmarkPerformance = TimeSeries.allEmpty(benchmark) ? null : new PerformanceReport(benchmark, benchmark.getAxisName(), baseValue, baseScale);
			
			RiskMetrics.addAnnualized(parent, performance);
			if (descriptiveStats.getBoolean()) RiskMetrics.addDescriptiveStatistics(parent, performance);
			RiskMetrics.addBenchmarkComparison(parent, performance);
			
			if (portfolio == null)
				RiskMetrics.addBenchmarkPerformance(parent, performance);
			
			addCalendarPerformance(parent, performance, portfolioPerformance);
			addDividendYield(parent, financial);
			RiskMetrics.addDailyVar(parent, performance);
			if (this.valueAtRisk.getBoolean()) RiskMetrics.addModifiedVar(parent, performance);
						
			// The matrix computed here is reused as the covariance input for both the risk
			// decomposition and the efficient frontier.
			CorrelationResult correlationMatrix = CorrelationAnalysis.computeCorrelations(performance.series, PerformanceReport.DEFAULT_SCALE, false);
			if (!TimeSeries.allEmpty(performance.series)) CorrelationAnalysis.publishCorrelationMatrix(parent, correlationMatrix);
			
			if (getTable() instanceof PortfolioFinancials) {
				PortfolioFinancials info = (PortfolioFinancials)getTable();
				if (info.getPriceReturns() != null) addAssetAllocation (parent, info);
				// Sector allocation uses the same column mapping as addAssetAllocation, and the
				// risk decomposition takes the gross returns as its asset weights.
				addSectorAllocation   (parent, info.getReports(), info.getNetReturns(), info.getGrossReturns(), info.getShortValues(), info.getLongValues());
				addRiskDecomposition  (parent, info.getGrossReturns(), correlationMatrix.matrix, performance);
			}
			
			// 2. Standard Risk/Return Graphs
			addMetricSection (this, 0, RiskMetric.Volatility      , performance, portfolioPerformance, benchmarkPerformance);
			// Must follow the dataset 0 section, because addEfficientFrontier draws into the
			// currently selected dataset.
			addEfficientFrontier(SeriesStyle.PRIMARY, "Efficient Frontier", correlationMatrix.matrix, performance.getVolatilities(), performance.getReturns());
			
			addMetricSection (this, 1, RiskMetric.DownsideDeviation, performance, portfolioPerformance, benchmarkPerformance);
			addMetricSection (this, 2, RiskMetric.AvgDrawdown, performance, portfolioPerformance, benchmarkPerformance);
			addMetricSection(this, 3, RiskMetric.ValueAtRisk, performance, portfolioPerformance, benchmarkPerformance);
			
			// The beta chart needs a benchmark both for the benchmark point and for the security
			// market line.
			if (benchmarkPerformance != null) addMetricSection (this, 4, RiskMetric.Beta, performance, portfolioPerformance, benchmarkPerformance);
			
		} catch (Exception e) {
			e.printStackTrace();
			// After printing, the failure is also passed to the report so the user sees it.
			parent.addError("Error", e);
		}
	}
	
}
