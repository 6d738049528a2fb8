/*
 * Builds a set of risk and performance charts and a sequence of report tables from a
 * FinancialStatistics table. setTable stores the table and calls onValueChanged. That method
 * clears the plot and the parent report. It takes the primary value series and its starting value
 * from a SingleSeriesFinancials or PortfolioFinancials table, then wraps them with the benchmark
 * in a PerformanceReport. The instance methods draw onto datasets 0 to 6, calling setPageIndex and
 * setColor before each add call, so that drawing state carries over from one call to the next. The
 * static methods write tables into a StatisticsReport, and several of them catch and print their
 * own exceptions so that one failing table does not stop the others.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import static app.stats.InformationCriteria.meanOfValues;
import static app.stats.InformationCriteria.rSquaredFromSse;
import static lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout.Matrix;
import static lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout.RateOfReturnMatrix;
import static lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout.RateOfReturnTable;
import static lib.drarivan.datastructure.datatype.ArrayDataType.insert;
import static lib.drarivan.math.float64.matrix.MatrixUtils.insertColumn;
import static lib.drarivan.math.float64.matrix.MatrixUtils.transpose;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.annualizedStdDev;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.cagr;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.downsideDeviation;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.expectedShortfall;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.logLinearGrowth;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.maxDrawdown;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.meanReturn;
import static lib.drarivan.platform.portfolio.DrawdownStatistics.percentileValue;
import static lib.drarivan.platform.statistics.StatisticsChart.defaultColor;
import static app.pca.TimeSeriesStats.max;
import static app.pca.TimeSeriesStats.min;
import static app.pca.TimeSeriesStats.residuals;
import static stats.distribution.DistributionFactory.DistributionFunction.PDF;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import time.DateUtils;
import stats.sample.BinWidths;
import app.stats3.HistogramChart;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution;
import graph.geometry.ClampedRect;
import lib.drarivan.platform.portfolio.DrawdownStatistics;
import lib.drarivan.platform.portfolio.DrawdownStatistics.DrawdownPeriod;
import lib.drarivan.platform.portfolio.performance.PerformanceTable;
import lib.drarivan.platform.portfolio.performance.PerformanceTable.LastValueReducer;
import lib.drarivan.platform.portfolio.performance.PerformanceTable.MaxReducer;
import lib.drarivan.platform.portfolio.performance.PerformanceTable.MinReducer;
import lib.drarivan.platform.portfolio.performance.PerformanceTable.MeanReducer;
import lib.drarivan.platform.portfolio.performance.PerformanceTable.SumReducer;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.StatisticsChart.HistogramType;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.ReturnData;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.SingleSeriesFinancials;
import lib.drarivan.platform.statistics.visualization.financial.PerformanceReport.AlignedPair;
import lib.drarivan.platform.statistics.visualization.financial.PerformanceReport.MetricTable;
import app.params.Parameter;
import lib.drarivan.chart2d.drawings.statistic.regression.CurveModel;
import regression.RegressionResult;
import styles.SeriesStyle;
import app.style.Color2;
import app.pca.TimeSeriesStats;

/**
 * Generates a statistics report for a financial series.
 *
 * <p>A report is created by calling setTable(SeriesTable) with a FinancialStatistics table. It contains charts
 * and tables with:</p>
 *
 * <ul>
 *   <li>Cumulative returns and drawdowns</li>
 *   <li>Rolling Sharpe Ratio and volatility</li>
 *   <li>Rolling Value at Risk and Expected Shortfall</li>
 *   <li>Rolling alpha and beta and the security characteristic line</li>
 *   <li>Return distribution</li>
 *   <li>Dividend growth</li>
 *   <li>Descriptive statistics</li>
 *   <li>Annualized performance and trailing performance: 1M, 3M, 6M, 1Y, 2Y, 3Y, 5Y</li>
 *   <li>Benchmark comparison</li>
 *   <li>Calendar performance</li>
 *   <li>Dividend yield history</li>
 *   <li>Daily historical and modified VaR</li>
 *   <li>Worst drawdowns and stress events</li>
 * </ul>
 */

public class RiskMetrics extends AbstractPlot implements Plot {
	/**
	 * Column types for the return columns of the stress-event, trailing-performance and dividend
	 * tables.
	 */
	private static final DataType returnDataType = DataTypes.percentType;
	/**
	 * Column types for the volatility, drawdown and risk columns of the same tables.
	 */
	private static final DataType drawdownDataType = DataTypes.percentRiskType;

	/**
	 * Each flag below defaults to FALSE and is read in onValueChanged to decide whether one
	 * optional report table is added.
	 */
	protected String title = parameters.setParameterName("STAT", "Advanced Statistics");
	private Parameter descriptiveStatsOption = parameters.addParameter("STAT:DST", "Descriptive Statistics", DataTypes.bigDecimalType, Boolean.FALSE, this);
	private Parameter varOption = parameters.addParameter("STAT:VaR", "Modified Value at Risk", DataTypes.bigDecimalType, Boolean.FALSE, this);
	private Parameter benchmarkOption = parameters.addParameter("STAT:BPM", "Benchmark Performance (Trailing)", DataTypes.bigDecimalType, Boolean.FALSE, this);

	public RiskMetrics() {
		super("Risk Metrics");
	}

	public RiskMetrics(String label) {
		super(label);
	}

	public void addLineSeries(int page, String header, String key, Color2 style, Object[] x, double[] y) {
		// The page index must be set before the title, color and series, because each of those
		// calls applies to the page selected here.
		setPageIndex(page);

		// A null header leaves the title already set on the page, which lets several series share
		// one titled page.
		if(header != null)
			this.setTitle(header);

		setColor(style);
		// The x values are plotted as dates, so callers pass time points such as a TimeSeries
		// values array.
		addMixedSeries(key, "Line", DataTypes.dateType, x, y);
	}

	public void addBarSeries(int page, String key, Color2 style, Object[] x, double[] y) {
		// Delegates with a null header, so the series is added under whatever title the page
		// already has.
		addLineSeries(page, null, key, style, x, y);
	}

	/**
	 * Adds a line series with rolling Value at Risk/Expected Shortfall for the given return series.
	 *
	 * @param series time series and rates of return
	 * @param factor rolling window size
	 */

	private void addRollingVar(boolean benchmark, TimeSeries series, double factor) {
		// The window is the factor truncated to an int, and never less than 1. With 10 values and
		// a width of 3 there are 8 windows. The loop runs i from 2 to 9 and writes each result at
		// index next, from 0 to 7.
		int width = Math.max(1, (int)factor);
		int length = series.values.length;
		int count = (length < width) ? 0 : length - width + 1;

		Object[] x = new Object[count];
		double[] var = new double[count];
		double[] es = new double[count];

		for(int i=width-1;i<length;i++) {
			int next = i - width + 1;
			// The window covers the returns held in weights from next up to i. The x value is the
			// time point at the window's end.
			double[] returns = TimeSeriesStats.subArray(series.weights, next, i);

			x[next] = series.values[i];
			// The 5% percentile is negated and multiplied by 100, so that a loss appears as a
			// positive percentage. For example, a percentile of -0.021 is plotted as 2.1.
			var[next] = -DrawdownStatistics.percentileValue(returns, 0.05) * 100;
			es[next] = -DrawdownStatistics.expectedShortfall(returns, 0.05) * 100;
		}

		addLineSeries(0, "Historical VaR in %", (benchmark ? "Benchmark " : "") + "Value at Risk (CL=95%, " + width + ")", benchmark ? SeriesStyle.secondary : SeriesStyle.primary, x, var);
		// The marker line shows the same measure over the whole series, as a reference level for
		// the rolling values.
		addMarkerLine(-DrawdownStatistics.percentileValue(series.weights, 0.05) * 100);

		// Expected Shortfall goes on page 1 with the same windows and x values as the VaR on page
		// 0. Primary and benchmark calls share both pages and are told apart by style.
		addLineSeries(1, "Historical ES in %", (benchmark ? "Benchmark " : "") + "Expected Shortfall (CL=95%, " + width + ")", benchmark ? SeriesStyle.secondary : SeriesStyle.primary, x, es);
		addMarkerLine(-DrawdownStatistics.expectedShortfall(series.weights, 0.05) * 100);
	}

	private void addSecurityCharacteristicLine(AlignedPair series, double scale) {
		try	{
			// Both return series are adjusted by shiftByGrowth with their own annual factors and
			// the shared scale before the regression, so both axes use the same adjustment.
			double[] basePrimary = DrawdownStatistics.shiftByGrowth(series.series.weights, series.seriesAnnualFactor, scale, 0);
			double[] baseBenchmark = DrawdownStatistics.shiftByGrowth(series.benchmark.weights, series.benchmarkAnnualFactor, scale, 0);

			RegressionResult line = new RegressionResult();
			// Fits the primary returns as y against the benchmark returns as x, so the slope is
			// the line's coefficient on the benchmark.
			line.fit(baseBenchmark, basePrimary);

			// The R-square passed to the panel label comes from rSquaredFromSse, applied to the
			// primary returns and the mean of the regression residuals.
			double r = meanOfValues(residuals(baseBenchmark, basePrimary, line));
			double rsquare = rSquaredFromSse(basePrimary, r);

			setPageIndex(0);
			setAxisTitles("Benchmark Rate of Return", "Rate of Return");

			setColor(defaultColor);
			// A zero marker line and a zero point marker draw the axes through the origin under
			// the scatter.
			addMarkerLine(0);

			this.addPointMarker(0);
			this.addScatter("Data", baseBenchmark, basePrimary);

			setColor(SeriesStyle.primary);
			// The regression line is drawn only across the observed range of benchmark returns.
			addFunction("OLS Regression", line, min(baseBenchmark), max(baseBenchmark));
			this.setColor(SeriesStyle.secondary);

			NumberFormat format = AbstractPlot.format;
			// The panel label shows the fitted equation as intercept plus slope times X, followed
			// by the R-square, using the plot's shared number format.
			setPanelLabel("Y = " + format.format(line.intercept()) + " + " + format.format(line.slope()) + " * X" +
					"\nR-Square: " + format.format(rsquare));
		}

		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Computes a measure of the returns around an event date for each offset in months.
	 *
	 * A negative offset covers the months before the event, any other offset the months after it.
	 *
	 * @param event event date
	 * @param offsets array of offsets in months
	 * @param dates time series
	 * @param values time series
	 * @param scale scale used for the volatility
	 * @param measure 0: total return, 1: volatility, 2: maximum drawdown
	 */

	private static double[] eventReturns(Date event, int[] offsets, Date[] dates, double[] values, double scale, int measure) {
		double[] returns = new double[offsets.length];

		for(int i=0;i<offsets.length;i++) {
			// For a negative offset, the window ends one day after the event and starts |offset|
			// months before that end, minus one more day. With offset -3 it runs from three months
			// before the event, less a day, to the day after the event.
			Date end = DateUtils.plusDays(event, 1);
			Date start = (offsets[i] < 0) ? DateUtils.plusDays(DateUtils.minusMonths(end, -offsets[i]), -1) : event;

			// For an offset of zero or more, the window starts at the event and ends offset months
			// later plus one day. With offset 6 it spans the event up to six months and a day
			// afterwards.
			end = (offsets[i] >= 0) ? DateUtils.plusDays(DateUtils.addMonths(event, offsets[i]), 1) : end;

			double[] value = DrawdownStatistics.sliceByDateRange(dates, values, start, end, false);
			// The result starts as NaN, so a measure code other than 0, 1 or 2 leaves NaN in that
			// slot.
			returns[i] = Double.NaN;

			// Code 0 stores meanReturn of the slice minus 1. Code 1 stores the annualized standard
			// deviation using scale. Code 2 stores the maximum drawdown of the slice.
			if(measure == 0)
				returns[i] = DrawdownStatistics.meanReturn(value, false) - 1;
			if(measure == 1)
				returns[i] = DrawdownStatistics.annualizedStdDev(value, scale);
			if(measure == 2)
				returns[i] = DrawdownStatistics.maxDrawdown(value);

			int count = value.length;
			int offset = offsets[i];
		}

		return returns;
	}

	public static void writeStatistics(DescriptiveSeries table, TimeSeries series, MetricTable report, boolean addSeriesNameCol, boolean addDates) {
		try	{
			int length = series.weights.length;
			// The axis name is the row key for every value written, so series with the same axis
			// name write into the same row.
			String key = series.getAxisName();

			// The Name column is optional. addSeriesTable asks for it only when more than one
			// series shares the table.
			if(addSeriesNameCol)
				table.putString(key, "Name", key);

			// Labels the MetricTable marks as primary are stored as BigDecimal and all others as
			// double, which decides how each cell is typed and shown.
			for(String statLabel : (Set<String>)report.labels.keySet()) {
				if(report.isPrimary(statLabel))
					table.putBigDecimal(key, report.getLabel(statLabel), report.getValue(statLabel));
				else
					table.putDouble(key, report.getLabel(statLabel), report.getValue(statLabel));
			}

			// Start and end dates come from the first and last values of the series, and are
			// written only when those values are Date instances.
			if(addDates) {
				Object start = series.values[0];

				if(start instanceof Date)
					table.putDate(key, "Start Date", (Date)start);

				Object end = series.values[length - 1];

				if(end instanceof Date)
					table.putDate(key, "End Date", (Date)end);
			}
		}

		catch(Exception e) {
			e.printStackTrace();
			// On failure the message goes into an Error column of the same row, so a broken series
			// still appears in the table.
			table.putString(series.getAxisName(), "Error", e.getMessage());
		}
	}

	public static void addSeriesTable(StatisticsReport report, String header, TimeSeries[] series, MetricTable[] stats, boolean addDates, boolean createMatrix) {
		DescriptiveSeries table = null;

		// In matrix mode the series are first grouped into a SeriesTable so that their attributes
		// can serve as the table's column specification. Otherwise a plain default report is
		// created.
		if(createMatrix) {
			SeriesTable group = new SeriesTable();

			for(TimeSeries instance : series)
				group.applySeries(instance);

			Plot.SeriesSpec[] groupNames = StatisticsReport.buildAttributes(group);
			table = report.createDefaultReport(header, groupNames);
		}

		else {
			table = report.createDefaultReport(header);
		}

		// The format is forced to Matrix in both cases, after the table is created.
		table.format = Matrix;

		for(int i=0;i<series.length;i++) {
			// A series with no returns is skipped entirely and gets no row. Its entry in stats is
			// ignored, so the two arrays must still be index-aligned.
			if(series[i].weights.length == 0)
				continue;

			writeStatistics(table, series[i], stats[i], series.length > 1, addDates);
		}
	}

	public static void addStressEvents(StatisticsReport report, TimeSeries series, double scale) {
		try	{
			if(TimeSeries.allEmpty(series))
				return;

			Date[] dates = series.getDates();
			// Only crises whose dates fall within the series' date range are listed. With none, no
			// table is added.
			List<DrawdownStatistics.CrisisEvent> events = DrawdownStatistics.crisesInRange(dates);

			if(events.size() == 0)
				return;

			// The six return offsets fill columns 1 to 6 and the four drawdown offsets fill
			// columns 7 to 10. Both arrays must stay in the same order as the column labels and
			// types below.
			int[] offsets = new int[] { -3, -1, 1, 3, 6, 12 };
			int[] drawdownOffsets = new int[] { 1, 3, 6, 12 };

			String[] columns = new String[] { "Event Date", "-3M", "-1M", "+1M", "+3M", "+6M", "+1Y", "+1M (MDD)", "+3M (MDD)", "+6M (MDD)", "+1Y (MDD)" };
			DataType[] columnTypes = new DataType[] { DataTypes.dateType, returnDataType, returnDataType, returnDataType, returnDataType, returnDataType, returnDataType, drawdownDataType, drawdownDataType, drawdownDataType, drawdownDataType };
			String[] rows = new String[events.size()];

			// Each row holds 11 cells: the event date in cell 0, then the six returns, then the
			// four drawdowns.
			Object[][] data = new Object[events.size()][11];

			for(int i=0;i<events.size();i++) {
				Date date = events.get(i).date;

				// The returns use measure 0 and the drawdowns measure 2. The scale argument only
				// matters for measure 1, which is not requested here.
				double[] rates = eventReturns(date, offsets, dates, series.weights, scale, 0);
				double[] drawdowns = eventReturns(date, drawdownOffsets, dates, series.weights, scale, 2);

				for(int j=0;j<rates.length;j++)
					data[i][j+1] = rates[j];

				for(int j=0;j<drawdowns.length;j++)
					data[i][j+1+rates.length] = drawdowns[j];

				data[i][0] = date;
				rows[i] = events.get(i).name;
			}

			MatrixSeries table = report.createObjectTable("Stress Events", "Return / Max.Drawdown", rows, columns, columnTypes, data, RateOfReturnMatrix);
			table.dirty = true;
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}


	public static void addTrailingPerformance(StatisticsReport report, PerformanceReport table, boolean benchmark) {
		try	{
			TimeSeries primary = table.returns[0];
			TimeSeries secondary = table.benchmarkReturns;

			// The table is skipped when the primary returns are empty, or when the benchmark
			// version is requested but the benchmark returns are empty.
			if(TimeSeries.allEmpty(primary) || (benchmark && TimeSeries.allEmpty(secondary)))
				return;

			// Periods are in months and pair with the labels by index. For example, 24 pairs with
			// "2Y".
			int[] periods = new int[] { 1, 3, 6, 12, 24, 36, 60 };
			String[] labels = new String[] { "1M", "3M", "6M", "1Y", "2Y", "3Y", "5Y" };
			String[] metrics = new String[] { "Total Return", "Volatility", "Maximum Drawdown", "Downside Deviation", "Value at Risk (95%)", "Expected Shortfall (95%)" };
			DataType[] metricTypes = new DataType[] { returnDataType, drawdownDataType, drawdownDataType, drawdownDataType, drawdownDataType, drawdownDataType };

			// The benchmark version uses the report's annual factor, and the primary version uses
			// the first series' factor. Both pass the risk-free rate as the shift.
			double[][] data = benchmark ? trailingReturns(periods, secondary.getDates(), secondary.weights, table.annualFactor, table.riskFreeRate) : trailingReturns(periods, primary.getDates(), primary.weights, table.factors[0], table.riskFreeRate);

			// The period labels are given as rows and the metric names as columns, matching the
			// six values per row that trailingReturns produces.
			MatrixSeries data2 = report.createTable((benchmark ? "Benchmark " : "") + "Performance (Trailing)", benchmark ? secondary.getAxisName() : "-", labels, metrics, metricTypes, data, false, RateOfReturnMatrix);
			data2.dirty = true;
			data2.setFlags(true, false, false);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static double[][] trailingReturns(int[] offsets, Date[] dates, double[] returns, double scale, double shift) {
		// Each row holds the six metrics in the order of addTrailingPerformance's metric labels.
		// The dates array must not be empty, because its last entry is the common end date.
		double[][] data = new double[offsets.length][6];
		int last = -1;

		for(int i=0;i<offsets.length;i++) {
			Date end = dates[dates.length - 1];

			// Offsets of 12 months or more are converted to whole years by integer division, so 24
			// becomes 2 years and 60 becomes 5. Shorter offsets subtract months. An offset of 18
			// would become 1 year.
			Date start = (offsets[i]/12 >= 1) ? DateUtils.addYears(end, -(offsets[i]/12)) : DateUtils.minusMonths(end, offsets[i]);
			// Moving the start back one day widens the range so that the boundary date is
			// included.
			start = DateUtils.plusDays(start, -1);

			double[] values = DrawdownStatistics.sliceByDateRange(dates, returns, start, end, false);
			// Only the downside deviation uses the shifted returns. The other five metrics use the
			// raw slice.
			double[] grown = DrawdownStatistics.shiftByGrowth(values, scale, shift, 0);

			// A period with the same number of values as the previous one adds no data
			if(last != values.length)
				data[i] = new double[] { meanReturn(values, false) - 1, annualizedStdDev(values, scale), maxDrawdown(values), downsideDeviation(grown, scale), -percentileValue(values, 0.05), -expectedShortfall(values, 0.05) };
			else
				TimeSeriesStats.fill(data[i], Double.NaN);

			// For example, on a two-month history the 3M and 6M slices both hold every value, so
			// the 6M row is filled with NaN.
			last = values.length;
		}

		return data;
	}

	public static void addDailyVar(StatisticsReport report, PerformanceReport stats) {
		// Uses the historical risk tables, without date columns and without matrix grouping.
		addSeriesTable(report, "Daily Value at Risk (Historical)", stats.series, stats.risk, false, false);
	}

	public static void addBenchmarkComparison(StatisticsReport report, PerformanceReport stats) {
		// When there is no benchmark, the relative-metric table is not added at all.
		if(stats.benchmark != null)
			addSeriesTable(report, "Benchmark Comparison (" + stats.benchmark.getAxisName() + ")", stats.series, stats.relative, false, false);
	}

	public static void addBenchmarkPerformance(StatisticsReport report, PerformanceReport stats) {
		if(stats.benchmark != null) {
			DescriptiveSeries table = report.createDefaultReport("Benchmark Performance (" + stats.benchmark.getAxisName() + ")");
			writeStatistics(table, stats.benchmark, stats.benchmarkMetrics, false, false);
		}
	}

	public static void addCalendarPerformance(StatisticsReport report, TimeSeries series, TimeSeries benchmark, boolean quarterly, boolean matrix) {
		try	{
			PerformanceTable table2 = new PerformanceTable();

			// The primary series is added with true and the benchmark with false. Rows of
			// getValues follow this order, which the annualData indices below rely on.
			if(series != null)
				table2.addSeries("Annual", series.getDates(), series.weights, true);

			if(benchmark != null)
				table2.addSeries("Benchmark", benchmark.getDates(), benchmark.weights, false);

			double[][] annualData = table2.getValues();
			// Only the first series, index 0, gets monthly or quarterly columns. The benchmark
			// contributes only its annual column.
			double[][] data = quarterly ? table2.getQuarterlyValues(0) : table2.getMonthlyValues(0);
			String[] columns = quarterly ? table2.getQuarterLabels() : table2.getMonthLabels();

			// Labels are prepended so that their order matches the data columns. When both series
			// are present, the two insertColumn calls at index 0 leave the benchmark annual column
			// first and the primary annual column second, matching the label order "Benchmark",
			// "Annual", then the periods.
			if(series != null)
				columns = (String[]) insert(columns, "Annual", 0);

			String[] rows = (benchmark != null) ? (String[]) insert(columns, "Benchmark", 0) : columns;

			if(series != null)
				data = insertColumn(data, 0, annualData[0]);

			if(benchmark != null)
				data = insertColumn(data, 0, annualData[1]);

			// The year labels and the label array built above go to createNumericTable together
			// with the data. matrix chooses between the matrix and table return layouts.
			MatrixSeries table = report.createNumericTable("Performance (Calendar)", "-", table2.getYearLabels(), rows, data, true, matrix ? RateOfReturnMatrix : RateOfReturnTable);
			table.setFlags(true, false, true);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void addAnnualPerformance(StatisticsReport report, PerformanceReport table2) {
		try	{
			// Always builds the monthly layout as a matrix, for the first return series and the
			// benchmark.
			addCalendarPerformance(report, table2.returns[0], table2.benchmarkReturns, false, true);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void addDescriptiveStatistics(StatisticsReport report, PerformanceReport stats) {
		addSeriesTable(report, "Descriptive Statistics", stats.series, stats.descriptiveStatistics(), false, false);
	}

	public static void addDividendYield(StatisticsReport report, TimeSeries dividends, TimeSeries prices, boolean addAggregateColumns) {
		try	{
			if(TimeSeries.allEmpty(dividends) || TimeSeries.allEmpty(prices))
				return;

			// The current year is taken from the system clock. Its growth cell is blanked below,
			// and the CAGR runs up to the year before it.
			int currentYear = DateUtils.getYear(new Date());
			int previousYear = currentYear - 1;

			int length = dividends.getValues().length;

			PerformanceTable table = new PerformanceTable();

			// Rows follow putSeries order: 0 is the annual payout sum; 1 to 4 are the last, mean,
			// minimum and maximum of the second series per year; 5 and 6 are placeholder rows. The
			// placeholders get zero arrays of the dividend length so they exist, and they are
			// overwritten later.
			table.putSeries("Annual Payout", dividends.getDates(), dividends.weights, false, new SumReducer());
			table.putSeries("Year End Yield", prices.getDates(), prices.weights, false, new LastValueReducer());

			table.putSeries("Average Yield", prices.getDates(), prices.weights, false, new MeanReducer());
			table.putSeries("Max. Yield", prices.getDates(), prices.weights, false, new MinReducer());
			table.putSeries("Min. Yield", prices.getDates(), prices.weights, false, new MaxReducer());

			table.putSeries("Growth (YoY)", dividends.getDates(), new double[length], false, new SumReducer());
			table.putSeries("CAGR to " + previousYear, dividends.getDates(), new double[length], false, new SumReducer());

			int[] years = table.getYears();

			// Yields: the annual payout divided by the yearly values of the second series

			double[][] data = table.getValues();

			// Rows 1 to 4 are replaced by payout divided by the yearly value. For positive values,
			// dividing by the year's minimum gives the largest ratio, which is why "Max. Yield"
			// uses MinReducer and "Min. Yield" uses MaxReducer. For example, a payout of 2 over
			// values 40 and 50 gives 5% and 4%.
			for(int i=1;i<=4;i++) {
				for(int j=0;j<data[i].length;j++)
					data[i][j] = data[0][j] / data[i][j];
			}

			// Year-over-Year growth

			for(int i=0;i<data[5].length;i++) {
				// Growth is blank for the first column, which has no previous year, and for the
				// current year. Otherwise it is payout over the previous payout, minus 1. For
				// example, 2.10 after 2.00 gives 0.05.
				data[5][i] = (i == 0 || years[i] == currentYear) ? Double.NaN : data[0][i] / data[0][i - 1] - 1;
			}

			TimeSeriesStats.fill(data[6], Double.NaN);

			// binarySearch assumes getYears returns the years in ascending order. A negative index
			// means the previous year has no column, and the CAGR row stays NaN.
			int index = Arrays.binarySearch(years, previousYear);

			// Compound annual growth rates up to the previous year

			if(index >= 0) {
				// c is the number of years back from the previous year's column, so index - c is i
				// itself. With index 3, column 1 gets cagr(payout[1], payout[3], 2). Columns from
				// index onward stay NaN.
				for(int i=index-1;i>=0;i--) {
					int c = index - i;

					if(index - c >= 0)
						data[6][i] = cagr(data[0][index - c], data[0][index], c);
				}
			}

			// Transposing makes the years the rows and the seven measures the columns. The type
			// array therefore lists money first for the payout, then the six ratio columns.
			data = transpose(data);
			DataType[] types = new DataType[] { DataTypes.moneyType, returnDataType, returnDataType, returnDataType, returnDataType, returnDataType, returnDataType };

			MatrixSeries table2 = report.createTable("Dividend Yield History", "-", table.getYearLabels(), table.getNames(), types, data, false, RateOfReturnMatrix);
			table2.setFlags(true, false, true);
			table2.dirty = true;
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void addDividendGrowth(StatisticsReport report, ReturnData returns) {
		// The dividend table uses the primary and tertiary series of the historical returns. A
		// null argument adds nothing.
		if(returns != null)
			addDividendYield(report, returns.primary, returns.tertiary, false);
	}

	public static void addWorstDrawdowns(StatisticsReport report, TimeSeries series) {
		try {
			if(series == null || series.weights.length == 0)
				return;

			List<DrawdownPeriod> dds = DrawdownStatistics.findDrawdownPeriods(series.getDates(), series.weights);
			// Periods are ordered by DrawdownPeriod's natural ordering before the first eight are
			// taken. The depth labels become the row names.
			Collections.sort(dds);

			int count = Math.min(dds.size(), 8);
			String[] values = new String[count];
			String[] names = new String[] { "From", "Trough", "To", "Length", "Recovery" };
			String[][] data = new String[count][names.length];

			for(int i=0;i<count;i++) {
				DrawdownPeriod dd = dds.get(i);
				values[i] = DataTypes.percentType.display(dd.depth);

				data[i][0] = dd.startDate == null ? "-" : TimeType.dayFormat.format(dd.startDate);
				data[i][1] = dd.troughDate == null ? "-" : TimeType.dayFormat.format(dd.troughDate);
				data[i][2] = dd.recoveryDate == null ? "-" : TimeType.dayFormat.format(dd.recoveryDate);

				// When any of the three dates is missing, the row keeps its "-" date cells and its
				// Length and Recovery cells stay null.
				if(dd.startDate == null || dd.troughDate == null || dd.recoveryDate == null)
					continue;

				// Length runs from start to recovery, and Recovery from trough to recovery. Both
				// are absolute millisecond spans.
				long length = Math.abs(dd.recoveryDate.getTime() - dd.startDate.getTime());
				long recovery = Math.abs(dd.recoveryDate.getTime() - dd.troughDate.getTime());

				// TimeUnit.convert truncates toward zero, so a span of 36 hours is shown as 1 day.
				data[i][3] = String.valueOf(TimeUnit.DAYS.convert(length, TimeUnit.MILLISECONDS));
				data[i][4] = String.valueOf(TimeUnit.DAYS.convert(recovery, TimeUnit.MILLISECONDS));
			}

			report.createStringTable("Worst Drawdowns", "Depth", values, names, data, Matrix);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void addModifiedVar(StatisticsReport report, PerformanceReport stats) {
		// Uses the modified risk metrics that PerformanceReport computes, in the same non-matrix
		// layout as the historical VaR table.
		addSeriesTable(report, "Daily Value at Risk (Modified)", stats.series, stats.riskMetrics(), false, false);
	}

	public static void addAnnualized(StatisticsReport report, PerformanceReport stats) {
		// Unlike the other series tables, this one is built in matrix mode and includes start and
		// end dates.
		addSeriesTable(report, "Performance (Annualized)", stats.series, stats.performance, true, true);
	}

	/**
	 * Adds a chart with the cumulative returns for 100% dividend reinvestment and a bar chart of the
	 * dividends per share with an exponential trend.
	 *
	 * @param returns dividends and returns
	 */

	private void addCumulativeDividendReturns(ReturnData returns) {
		try {
			// Skipped when there is no return data or no dividend series. The dividend page is
			// then simply left empty.
			if(returns == null || TimeSeries.allEmpty(returns.primary))
				return;

			// The dividend bars and the trend are plotted against millisecond timestamps, so the
			// exponential fit is in milliseconds.
			double[] years = StatisticsChart.toMillis(returns.primary.getDates());
			double[] payouts = returns.primary.weights;

			// Page 0 shows cumulative wealth starting from 1, with a marker line at 1 as the
			// break-even level.
			addBarSeries(0, "Cumulative Returns (100% Dividend Reinvestment)", SeriesStyle.highlight, returns.primary.values, DrawdownStatistics.cumulativeWealth(returns.result.weights, 1));

			setColor(SeriesStyle.primary);
			addMarkerLine(1);

			setPageIndex(1);

			setColor(defaultColor);
			addMarkerLine(0);

			addPlotSeries("Dividend per Share", "Bar", years, payouts);
			addExponentialTrend(this, SeriesStyle.primary, "Exponential Trend", years, payouts);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}


	public static void addExponentialTrend(AbstractPlot chart, Color2 color, String label, double[] dates, double[] values) {
		try	{
			// Fits an exponential curve to the values against the x values. It can draw on any
			// AbstractPlot, using whatever page that plot has selected.
			CurveModel curve = new CurveModel(CurveModel.CurveType.Exponential, 0, 0);
			curve.fit(dates, values);

			// The R-square comes from rSquaredFromSse applied to the values and the mean of the
			// curve's residuals. The growth figure comes separately, from logLinearGrowth of the
			// values alone.
			double r = meanOfValues(residuals(dates, values, curve));
			double rsquare = rSquaredFromSse(values, r);
			double increase = logLinearGrowth(values);

			chart.setColor(color);
			// The curve is drawn only across the observed x range.
			chart.addFunction(label, curve::value, min(dates), max(dates));

			NumberFormat format = AbstractPlot.format;
			chart.setPanelLabel("R-Square: " + format.format(rsquare) + "\n Growth: " + format.format(increase * 100) + "%");
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void addReturnDistribution(TimeSeries series) {
		try	{
			// The page is selected before the empty check, so an empty series still leaves dataset
			// 5 on page 0.
			setPageIndex(0);

			if(TimeSeries.allEmpty(series))
				return;

			setColor(defaultColor);

			double[] p = DrawdownStatistics.toPercentages(series.weights);
			// Returns are converted to percentages first, so the bin width, the histogram and the
			// normal fit all share that unit.
			double weight = BinWidths.normalIqr(p);

			setAxisTitle("Return in %");
			this.addHistogram("Return Density", HistogramType.Density, p, weight);

			setColor(SeriesStyle.secondary);
			NormalDistribution normal = new NormalDistribution();

			// The normal distribution is fitted to the same percentage data, so its density
			// overlays the histogram directly.
			normal.estimate(p, 0.0001, 1000);
			addDistribution(PDF, "Normal PDF", normal, 500);

			// The axis range is set from the data after both layers are added.
			HistogramChart.setAxisRange(getCurrentDataset(), p);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void addPerformanceChart(TimeSeries series, TimeSeries benchmark) {
		try	{
			// The primary cumulative wealth starts at 1, and the marker line at 1 marks
			// break-even.
			addLineSeries(0, "Cumulative Returns", "Historical Performance", defaultColor, series.values, DrawdownStatistics.cumulativeWealth(series.weights, 1));

			setColor(SeriesStyle.primary);
			addMarkerLine(1);

			// The length check guards the first and last value lookups used for the filter range.
			if(benchmark != null && series.weights.length != 0) {
				// A new TimeSeries is built from the benchmark and cut to the primary's first and
				// last time points, so both curves cover the same span.
				TimeSeries compare = new TimeSeries(benchmark, benchmark.values, benchmark.weights);
				compare.filterRange(series.values[0], series.values[series.values.length - 1]);

				addBarSeries(0, "Benchmark (" + compare.getAxisName() + ")", SeriesStyle.secondary, compare.values, DrawdownStatistics.cumulativeWealth(compare.weights, 1));
			}

			setPageIndex(1);

			this.setColor(SeriesStyle.primary);
			this.setTitle("Drawdown in %");
			// The drawdown area on page 1 uses the series' own data type for x, not the fixed date
			// type of addLineSeries.
			addMixedSeries("Drawdown", "Area", series.dataType, series.values, DrawdownStatistics.toPercentages(DrawdownStatistics.drawdownSeries(series.weights)));

			// the drawdown plot's value range gets the margin; the time axis keeps the chart's own
			ClampedRect margin = this.getCurrentPlot().getTolerance();
			margin.setClamped(margin.startX, 0.2, margin.endX, 0.2);
			// The model is refreshed so that the new clamped margin takes effect for the drawdown
			// plot.
			this.getCurrentDataset().getModel().refresh();
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adds a line series with rolling alpha and beta for the given (aligned) return series.
	 *
	 * @param series aligned time series and rates of return; its factor is the rolling window size
	 */

	private void addRollingAlphaBeta(AlignedPair series, double scale) {
		try	{
			// The window is the primary series' annual factor truncated to an int, at least 1. The
			// window count is computed as in addRollingVar, from the benchmark length, since the
			// pair is aligned.
			int width = Math.max(1, (int)series.seriesAnnualFactor);
			int length = series.benchmark.weights.length;
			int count = (length < width) ? 0 : length - width + 1;

			Object[] x = new Object[count];
			double[] beta = new double[count];
			double[] alpha = new double[count];

			for(int i=width-1;i<length;i++) {
				int next = i - width + 1;

				// Each window of both series is adjusted by shiftByGrowth with its own annual
				// factor before the fit.
				double[] pxPrim = DrawdownStatistics.shiftByGrowth(TimeSeriesStats.subArray(series.series.weights, next, i), series.seriesAnnualFactor, scale, 0);
				double[] pxBench = DrawdownStatistics.shiftByGrowth(TimeSeriesStats.subArray(series.benchmark.weights, next, i), series.benchmarkAnnualFactor, scale, 0);

				RegressionResult line = DrawdownStatistics.fitLinearModel(pxPrim, pxBench);

				x[next] = series.benchmark.values[i];
				// Alpha is annualized from the fitted model with the primary series' factor and
				// shown as a percentage. The beta series stores modelStdError of the same fit.
				alpha[next] = DrawdownStatistics.annualizeFromModel(line, false, series.seriesAnnualFactor) * 100;
				beta[next] = DrawdownStatistics.modelStdError(line);
			}

			// Beta goes on page 0 under its existing title, and alpha on page 1 under "Return in
			// %".
			addBarSeries(0, "Beta (" + width + ")", SeriesStyle.secondary, x, beta);
			addLineSeries(1, "Return in %", "Alpha (" + width + ")", SeriesStyle.primary, x, alpha);
		}

		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void addRollingSharpe(boolean benchmark, TimeSeries series, double factor, double scale) {
		int width = Math.max(1, (int)factor);
		int length = series.values.length;
		int count = (length < width) ? 0 : length - width + 1;

		Object[] x = new Object[count];
		double[] std = new double[count];
		double[] sharpe = new double[count];

		for(int i=width-1;i<length;i++) {
			int next = i - width + 1;

			// Each window is adjusted by shiftByGrowth with the factor and scale. The factor also
			// serves as the annualization factor and, truncated, as the window width.
			double[] returns = DrawdownStatistics.shiftByGrowth(TimeSeriesStats.subArray(series.weights, next, i), factor, scale, 0);

			x[next] = series.values[i];
			std[next] = DrawdownStatistics.annualizedStdDev(returns, factor);
			// The Sharpe ratio is annualized return over annualized standard deviation. It is
			// computed before std is multiplied by 100; the other order would make the ratio 100
			// times too small.
			sharpe[next] = DrawdownStatistics.annualizedReturn(returns, false, factor) / std[next];

			std[next] *= 100;
		}

		addBarSeries(0, (benchmark ? "Benchmark " : "") + "Sharpe Ratio (" + width + ")", benchmark ? SeriesStyle.secondary : defaultColor, x, sharpe);
		addBarSeries(1, (benchmark ? "Benchmark " : "") + "Volatility (" + width + ") in %", benchmark ? SeriesStyle.secondary : SeriesStyle.primary, x, std);
	}

	@Override
	public void setTable(SeriesTable group) {
		// Stores the table, then rebuilds everything through the same path a parameter change
		// takes.
		setSeriesTable(group);
		onValueChanged(null, null, null);
	}

	@Override
	public synchronized void onValueChanged(Parameter key, Object prev, Object value) {
		// Everything is cleared first, so each change rebuilds all charts and report tables from
		// scratch instead of adding to old output.
		reset();
		parent.clearEntries();

		if(!(getTable() instanceof FinancialStatistics))
			return;

		FinancialStatistics table = (FinancialStatistics)getTable();

		TimeSeries benchmark = table.getBaseSeries();
		double benchmarkBase = table.getBaseValue();

		double scale = table.getScale();
		TimeSeries first = null;

		double initialValue = 0;
		ReturnData returns = null;

		// A single-series table replaces the benchmark with its own base series and supplies the
		// dividend return data. A portfolio table supplies neither, so returns stays null and no
		// dividend page or table is built.
		if(getTable() instanceof SingleSeriesFinancials) {
			SingleSeriesFinancials single = (SingleSeriesFinancials)getTable();

			first = single.getFirstSeries();
			benchmark = single.getBaseSeries();

			initialValue = single.getFirstValue();
			returns = single.getHistoricalReturns()[0];
		}

		if(getTable() instanceof PortfolioFinancials) {
			PortfolioFinancials portfolio = (PortfolioFinancials)getTable();

			first = portfolio.getValueSeries();
			initialValue = portfolio.getInitialBalance();
		}

		// Returns early when neither known subtype set up a primary series, or when that series is
		// empty.
		if(TimeSeries.allEmpty(first))
			return;

		PerformanceReport stats = new PerformanceReport(first, first.getAxisName(), initialValue, benchmark, benchmarkBase, scale);

		TimeSeries primary = stats.returns[0];
		TimeSeries secondary = stats.benchmarkReturns;

		initDataset(DataTypes.dateType, 0, "Performance", true);
		addPerformanceChart(primary, secondary);

		initDataset(DataTypes.dateType, 1, "Rolling Sharpe Ratio", true);

		// The primary window and factor come from initialValue, and the benchmark's from
		// benchmarkBase, in both the Sharpe and VaR charts.
		if(primary != null)
			addRollingSharpe(false, primary, initialValue, scale);

		if(secondary != null)
			addRollingSharpe(true, secondary, benchmarkBase, scale);

		initDataset(DataTypes.dateType, 2, "Rolling Value at Risk", true);

		if(primary != null)
			addRollingVar(false, primary, initialValue);

		if(secondary != null)
			addRollingVar(true, secondary, benchmarkBase);

		// Rolling alpha and beta and the characteristic line need both return series and use the
		// first aligned pair. Without a benchmark, datasets 3 and 4 are not created.
		if(primary != null && secondary != null) {
			AlignedPair aligned = stats.pairs[0];

			initDataset(DataTypes.dateType, 3, "Rolling Alpha and Beta", true);
			addRollingAlphaBeta(aligned, scale);

			selectDataset(4, "Security Characteristic Line");
			addSecurityCharacteristicLine(aligned, scale);
		}

		// Dataset 5 is selected without initDataset, which differs from the date-based datasets,
		// and it holds the histogram.
		selectDataset(5, "Return Distribution");
		addReturnDistribution(primary);

		if(returns != null && !TimeSeries.allEmpty(returns.primary)) {
			initDataset(DataTypes.dateType, 6, "Dividend Growth", false);
			addCumulativeDividendReturns(returns);
		}

		// Report tables

		if(descriptiveStatsOption.getBoolean())
			addDescriptiveStatistics(parent, stats);

		// Tables are added in this order, which sets their order in the report. The three option
		// flags each gate one table.
		addAnnualized(parent, stats);
		addTrailingPerformance(parent, stats, false);

		if(benchmarkOption.getBoolean())
			addTrailingPerformance(parent, stats, true);

		addBenchmarkComparison(parent, stats);
		addBenchmarkPerformance(parent, stats);

		addAnnualPerformance(parent, stats);

		addDividendGrowth(parent, returns);

		addDailyVar(parent, stats);

		if(varOption.getBoolean())
			addModifiedVar(parent, stats);

		addWorstDrawdowns(parent, primary);
		// initialValue is passed as the scale argument. eventReturns only uses scale for
		// volatility, which the stress table does not request.
		addStressEvents(parent, primary, initialValue);
	}
}
