/*
 * Builds the trade report for one security in a portfolio view, plus static helpers that turn
 * trade lots into history tables, P/L, return, trade-count and duration statistics, and
 * performance figures. When a table is attached, setTable fills the security chooser from the
 * portfolio's per-security trade map and then calls onValueChanged, which clears the parent report
 * and rebuilds every section for the selected security. The static writers share a path: lots are
 * filtered, packed into a TradeSeries of parallel per-trade arrays, and then reduced by
 * fillStatistics into four descriptive reports. TradeSeries also sums fill values by date into an
 * invested-capital series.
 */
package app.performance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.Identifier;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.platform.portfolio.processor.PortfolioReport.ReportSummary;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor.TradeLot;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor.TradeLot.Fill;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;

public class TradeReport extends Plot.AbstractPlot implements Plot{


	/**
	 * Display name of the parameter group. It is assigned while the instance is being built, so
	 * parameters must already exist when field initializers run.
	 */
	protected String label = parameters.setParameterName("STAT", "Security");
	/**
	 * Chooser holding the selected security Identifier. setTable fills its choices, and
	 * onValueChanged reads its value to choose which trades to report.
	 */
	private Parameter securityControl = parameters.addParameter("STAT:SECURITY", "Security", DataTypes.timeType, null, this);



	public TradeReport() {
		super("Trade Report");
	}


	/**
	 * Predicate used with TimeSeriesStats.filter to pick winning returns. Zero counts as neither a
	 * win nor a loss, and the index argument is ignored.
	 */
	private static boolean isPositive(double v, int ix){
		return v > 0;
	}


	private static boolean isNegative(double v, int ix){
		return v < 0;
	}

	    

	/**
	 * Turns a collection of Identifiers into an array that can be shown in the chooser. This
	 * changes the identifiers passed in: any one without a label gets its id as its label. With
	 * sort true, the array is ordered by Identifier's natural ordering.
	 */
	public static Identifier[] prepareTrades(Collection trades, boolean sort){

		Identifier[] ids = (Identifier[]) trades.toArray(new Identifier[trades.size()]);

		for (Identifier id : ids){
			if (id.getLabel() == null){
				id.setLabel(id.getId());
			}
		}

		if (sort){
			Arrays.sort(ids);
		}

		return ids;		
	}



	/**
	 * Flatten a map of trade lots by security into list.
	 */
	public static List flattenTrades(Map trades, boolean frozen){

		List flatTrades = new ArrayList();


		// Each map value must be a TradeLot[]; any other value type makes the cast fail. The flag
		// is passed on unchanged as filterTrades' showTerminated.
		for (Object elem : trades.values()){
			TradeLot[] trade = (TradeLot[])elem;

			flatTrades.addAll(filterTrades(trade, frozen));
		}

		return flatTrades;
	}



	/**
	 * With showTerminated true every lot is kept. With false, only lots whose closed flag is set
	 * are kept, in input order.
	 */
	public static List filterTrades(TradeLot[] trades, boolean showTerminated){

		List tradesFlat = new ArrayList();

		for (int k=0; k < trades.length; k++){   
			if (showTerminated || trades[k].closed){
				// add trade to trade list
				tradesFlat.add(trades[k]);
			}
		}

		return tradesFlat;
	}






	/**
	 * Writes one table row per lot, labelled by its close date or "Open Trade". A null or empty
	 * array writes nothing. An exception thrown while building the table is printed and no table
	 * is added.
	 */
	public static void writeTradeHistory(StatisticsReport report, String currency, Identifier security, TradeLot[] trades){

		try {
			if (trades == null || trades.length == 0){
				return;
			}

			String[] tradelabels = new String[trades.length];

			String[] headers = {"Open Date", "Days Invested", "Open Price", "Close Price", "Quantity",  "Cost Basis", "Cost Basis Adj.", "Market Value", "Costs", "Taxes", "Capital P/L", "Dividend P/L", "Currency P/L", "Total P/L", "Total Return"};

			String[][] data = new String[trades.length][headers.length];


			for (int k=0; k< trades.length; k++){   


				double investment = trades[k].getInvestedCapital();
				trades[k].getDaysHeld();




				// Open lots have no close date to show, so they get a fixed label instead.
				tradelabels[k] = trades[k].closed ? StatisticsChart.formatDate(trades[k].sellDate) : "Open Trade";

				data[k][0] = StatisticsChart.formatDate(trades[k].buyDate);
				data[k][1] = StatisticsChart.formatNumber(trades[k].getDaysHeld());
				// For a short sale the entry happens at the sell price. For example, sold at 50
				// and bought back at 40 shows 50 as the open price and 40 as the close price.
				data[k][2] = StatisticsChart.formatValue(trades[k].shortSale ? trades[k].sellPrice : trades[k].buyPrice, currency);
				data[k][3] = StatisticsChart.formatValue(trades[k].shortSale ? trades[k].buyPrice : trades[k].sellPrice, currency);


				data[k][4] = DoubleType.adaptiveFormat.format(trades[k].size);
				data[k][5] = StatisticsChart.formatValue(trades[k].getInvestedCapital(), currency);
				// Shows the complement of the lot's adjustment, so an adjustment of 0.25 is shown
				// as 0.75.
				data[k][6] = StatisticsChart.formatDefault(1d - trades[k].adjustment);
				data[k][7] = StatisticsChart.formatValue(trades[k].getExchangeValue(), currency);

				data[k][8] = StatisticsChart.formatValue(trades[k].getTransactionCost(), currency);
				data[k][9] = StatisticsChart.formatValue(trades[k].getTotalCharges(), currency);

				data[k][10] = StatisticsChart.formatValue(trades[k].getCapitalGain(), currency);
				data[k][11] = StatisticsChart.formatValue(trades[k].getDividendProfit(), currency);
				data[k][12] = StatisticsChart.formatValue(trades[k].getCurrentProfit(), currency);

				data[k][13] = StatisticsChart.formatValue(trades[k].getNetResult(), currency);

				// trade holding period performance
				double holdingPeriodPerformance = trades[k].getNetResult() / investment;
				// Net result over invested capital, in percent. For example, 50 on 1000 gives
				// 0.05, shown as 5.
				data[k][14] = StatisticsChart.formatPrecise(holdingPeriodPerformance * 100d);


			}


			report.createStringTable("Trade History (" + security.getId() + ")", "Close Date", tradelabels, headers, data, MatrixSeries.Layout.Matrix).setFlags(true, false, true);

		}
		catch (Exception e){
			e.printStackTrace();
		}

	}





	/**
	 * The currency argument becomes the label argument of writeStatistics, which uses it as the
	 * TradeSeries currency. frozen decides which lots are kept, and grossProfit decides which P/L
	 * figure is used.
	 */
	public static void writeTradeReport(StatisticsReport report, String currency, Map trades, boolean frozen, boolean grossProfit, Identifier... securities){


		writeStatistics(report, currency, null, trades, frozen, grossProfit, securities);
	}




	/**
	 * Reduces one TradeSeries to a column named label in each of the four reports. Trades with P/L
	 * exactly zero count in the total but as neither winners nor losers. For example, P/L of 200,
	 * -100, 0 and 100 gives a total of 200, profit 300, loss -100, 2 winners and 1 loser out of 4,
	 * an average of 50, a profit factor of 3, a payoff ratio of 150/100 = 1.5, and an expected
	 * payoff of 0.5*150 + 0.25*(-100) = 50.
	 */
	private static void fillStatistics(DescriptiveSeries plStats, DescriptiveSeries tradeStats, DescriptiveSeries durationStats, DescriptiveSeries returnStats, String label, TradeSeries tradeSeries) {

		// An empty series adds nothing, so no column is written for it.
		if (tradeSeries.closeDates != null && tradeSeries.closeDates.length == 0){
			return;
		}

		try{



			String currency = tradeSeries.currency;

			long tradeCount = tradeSeries.closeDates.length;


			double[] profitTradeReturns = TimeSeriesStats.filter(tradeSeries.returns, TradeReport::isPositive);
			double[] lossTradeReturns = TimeSeriesStats.filter(tradeSeries.returns, TradeReport::isNegative);


			// These per-trade cost ratios are averaged later. That gives a mean of ratios, not
			// total costs over total cost basis.
			double[] txcosts_percentage = new double[tradeSeries.closeDates.length];
			double[] taxes_percentage = new double[tradeSeries.closeDates.length];
			double[] chargesandtaxes_percentage = new double[tradeSeries.closeDates.length];

			double[] atradepl = tradeSeries.profitLoss;
			double[] txcosts = tradeSeries.txCosts;
			double[] taxes = tradeSeries.taxes;
			double[] costbases = tradeSeries.costBasis;


			double[] tradeDuration = tradeSeries.durations;


			long tradesProfit = 0;
			long tradesLoss = 0;
			double thistradeLoss = 0;
			double thistradeProfit = 0;
			double thisTr = 0;
			double trpl_sum = 0;
			double txcosts_sum = 0;
			double taxes_sum = 0;


			double losingDuration = 0;
			double profitDuration = 0;

			for (int k=0; k< tradeCount; k++){   

				thisTr = atradepl[k];

				trpl_sum += thisTr;   			
				txcosts_sum += txcosts[k];
				taxes_sum += taxes[k];  


				// The arrays start at zero, so += acts as plain assignment here.
				txcosts_percentage[k] += (txcosts[k]) / costbases[k];
				taxes_percentage[k] += (taxes[k]) / costbases[k];
				chargesandtaxes_percentage[k] += (txcosts[k] + taxes[k]) / costbases[k];


				if (thisTr > 0){
					thistradeProfit += thisTr;
					tradesProfit++;
					profitDuration += tradeDuration[k];
				}

				if (thisTr < 0){
					thistradeLoss += thisTr;
					losingDuration += tradeDuration[k];
					tradesLoss++;
				}  			


			}


			// fill plStats table

			plStats.putString(label, "Total P/L", StatisticsChart.formatValue(trpl_sum, currency));
			plStats.putString(label, "Profit", StatisticsChart.formatValue(thistradeProfit, currency));		
			plStats.putString(label, "Loss", StatisticsChart.formatValue(thistradeLoss, currency));


			plStats.putString(label, "Avg. Trade Profit ", StatisticsChart.formatValue(trpl_sum / tradeCount, currency));		
			// With no winners or no losers, these averages divide by zero and come out as NaN or
			// Infinity under double arithmetic.
			plStats.putString(label, "Avg. Winning Trade", StatisticsChart.formatValue(thistradeProfit / tradesProfit, currency));  		
			plStats.putString(label, "Avg. Losing Trade", StatisticsChart.formatValue(thistradeLoss / tradesLoss, currency)); 
			// thistradeLoss is never positive, so its magnitude is used. For example, 300 / |-100| = 3.
			plStats.putDouble(label, "Profit Factor", thistradeProfit / Math.abs(thistradeLoss)); 		
			plStats.putDouble(label, "Payoff Ratio", (thistradeProfit / tradesProfit) / Math.abs(thistradeLoss / tradesLoss ));  
			// fill-in average P/L per trade : overall expectancy in monetary terms
			plStats.putString(label, "Expected Payoff", StatisticsChart.formatValueOptions(((double) tradesProfit / tradeCount) * (thistradeProfit / tradesProfit) + ((double) tradesLoss / tradeCount) * (thistradeLoss / tradesLoss), currency, true));

			plStats.putString(label, "Avg. TX-Costs", StatisticsChart.formatValue(txcosts_sum / tradeCount, currency)); 
			plStats.putString(label, "Avg. Taxes", StatisticsChart.formatValue(taxes_sum / tradeCount, currency));   	
			plStats.putString(label, "Avg. Costs & Taxes", StatisticsChart.formatValue((txcosts_sum + taxes_sum) / tradeCount, currency));



			// fill returnStats table
			returnStats.putBigDecimal(label, "Avg. Trade Return", TimeSeriesStats.mean(tradeSeries.returns));
			returnStats.putBigDecimal(label, "Avg. Winning Return", TimeSeriesStats.mean(profitTradeReturns));
			returnStats.putBigDecimal(label, "Avg. Losing Return", TimeSeriesStats.mean(lossTradeReturns));  


			returnStats.putBigDecimal(label, "Median Trade Return", TimeSeriesStats.median(tradeSeries.returns));
			returnStats.putBigDecimal(label, "Median Winning Return", TimeSeriesStats.median(profitTradeReturns));
			returnStats.putBigDecimal(label, "Median Losing Return", TimeSeriesStats.median(lossTradeReturns));

			returnStats.putBigDecimal(label, "Avg. TX-Costs (%)", TimeSeriesStats.mean(txcosts_percentage));
			returnStats.putBigDecimal(label, "Avg. Taxes (%)", TimeSeriesStats.mean(taxes_percentage));
			returnStats.putBigDecimal(label, "Avg. Costs & Taxes (%)", TimeSeriesStats.mean(chargesandtaxes_percentage));



			tradeStats.putLong(label, "Total Trades", tradeCount);
			tradeStats.putLong(label, "Winning Trades", tradesProfit);
			// These counts are stored as exact longs, while the rates below are ratios of them.
			tradeStats.putLong(label, "Losing Trades", tradesLoss); 

			tradeStats.putBigDecimal(label, "Winning Trades (%)", (double) tradesProfit / tradeCount);
			tradeStats.putBigDecimal(label, "Losing Trades (%)", (double) tradesLoss / tradeCount);  
			// Winners per loser, for example 2 winners and 1 loser gives 2.0.
			tradeStats.putDouble(label, "Winning Trades Factor", (double) tradesProfit / tradesLoss);


			// Durations are in days and are cast to long, so fractions are truncated: a mean of
			// 12.8 days is shown as 12.
			durationStats.putLong(label, "Avg. Duration", (long) TimeSeriesStats.mean(tradeDuration));
			durationStats.putLong(label, "Median Duration", (long) TimeSeriesStats.median(tradeDuration));

			durationStats.putLong(label, "Longest Duration", (long) TimeSeriesStats.max(tradeDuration));
			durationStats.putLong(label, "Shortest Duration", (long) TimeSeriesStats.min(tradeDuration));

			// Each average is computed only over the trades that won or that lost.
			durationStats.putLong(label, "Avg. Duration Winners", (long) (profitDuration / tradesProfit));
			durationStats.putLong(label, "Avg. Duration Losers", (long) (losingDuration / tradesLoss));


		}
		catch (Exception e){
			e.printStackTrace();
		}
	}







	/**
	 * Creates four matrix reports: P/L, returns, trade counts and durations. With no securities
	 * given, it writes one aggregate column "-". It uses the given tradeSeries, or else builds one
	 * from every lot in tradeMap after filtering. Otherwise it writes one column per security,
	 * keyed by its id. label is the currency text for the TradeSeries it builds.
	 */
	private static void writeStatistics(StatisticsReport report, String label, TradeSeries tradeSeries, Map tradeMap, boolean showTerminated,  boolean grossProfit, Identifier... securities) {

		DescriptiveSeries plStats = report.createDefaultReport("P/L Statistics");
		plStats.format = MatrixSeries.Layout.Matrix;
		plStats.showMean = true;
		DescriptiveSeries returns = report.createDefaultReport("Return Statistics");
		returns.format = MatrixSeries.Layout.Matrix;
		returns.showMean = true;
		DescriptiveSeries tradeStats = report.createDefaultReport("Trades Statistics");
		tradeStats.format = MatrixSeries.Layout.Matrix;
		tradeStats.showMean = true;
		DescriptiveSeries durationStats = report.createDefaultReport("Duration Statistics (Days)");
		durationStats.format = MatrixSeries.Layout.Matrix;
		durationStats.showMean = true;


		if (securities.length == 0){


			try{
				if (tradeSeries == null){

					// flatten & filter map
					List trades = flattenTrades(tradeMap, showTerminated);


					// instantiate tradeSeries
					tradeSeries = new TradeSeries(trades, label, true, grossProfit);
				}

				// The aggregate column always uses "-" as its key, whatever label holds.
				fillStatistics(plStats, tradeStats, durationStats, returns, "-", tradeSeries);
				

			}
			catch (Exception e){
				e.printStackTrace();
			}

			return;
		}


		for (Identifier security : securities) {


			try {

				String securityLabel = security.getId();

				// Map keys must match the given Identifier. A security with no lots, or only an
				// empty array, is skipped and gets no column.
				TradeLot[] securityTrades = (TradeLot[]) tradeMap.get(security);

				if (securityTrades == null || securityTrades.length == 0){
					continue;
				}

				// A Name row is added only when several securities are compared side by side.
				if (securities.length > 1){
					// fill-in security name
					plStats.putString(securityLabel, "Name", securityLabel);
					tradeStats.putString(securityLabel, "Name", securityLabel);
					durationStats.putString(securityLabel, "Name", securityLabel);
					returns.putString(securityLabel, "Name", securityLabel);
				}
				
				// instantiate tradeSeries for security trades
				TradeSeries tSeries = new TradeSeries(Arrays.asList(securityTrades), label, true, grossProfit);

				// fill-in statistics
				fillStatistics(plStats, tradeStats, durationStats, returns, securityLabel,  tSeries);

			}
			catch (Exception e) {				
				// A failure for one security is printed, and the loop continues with the rest.
				e.printStackTrace();
			}
		}

	}






	/**
	 * Passes an empty map and no securities, so only the aggregate branch runs on the given
	 * tradeSeries. A null tradeSeries gives an empty series, and fillStatistics then writes
	 * nothing.
	 */
	public static void writeSummary(StatisticsReport report, String currency, TradeSeries tradeSeries, boolean grossProfit) {

		writeStatistics(report, currency, tradeSeries, new HashMap(), true, grossProfit);
	}




	/**
	 * Each return is a fraction of invested capital, annualized over summary.getDaysHeld(). The
	 * startDate variable holds that year count. Zero investment gives Infinity or NaN.
	 */
	public static void writePerformance(StatisticsReport report, String label, String currency, List trades, boolean showTerminated) {

		DescriptiveSeries performanceReport = report.createDefaultReport("Performance");
		performanceReport.format = MatrixSeries.Layout.Matrix;
		performanceReport.showMean = true;

		// ReportSummary gets the flag to choose which lots it includes. All ratios below share its
		// invested capital as their denominator.
		ReportSummary summary = new ReportSummary(trades, showTerminated);


		double investment = summary.getInvestedCapital();
		double startDate = summary.getDaysHeld();

		// Each P/L component is written three times: as a money amount, as a fraction of
		// investment, and as that fraction annualized.
		performanceReport.putString(label, "Total P/L", StatisticsChart.formatValue(summary.getNetResult(), currency));
		performanceReport.putBigDecimal(label, "Total Return", summary.getNetResult() / investment);
		performanceReport.putBigDecimal(label, "Total Return (p.a.)", ReportSummary.annualize(summary.getNetResult() / investment, startDate));

		performanceReport.putString(label, "Capital P/L", StatisticsChart.formatValue(summary.getCapitalGain(), currency));
		performanceReport.putBigDecimal(label, "Capital Return", summary.getCapitalGain() / investment);
		performanceReport.putBigDecimal(label, "Capital Return (p.a.)", ReportSummary.annualize(summary.getCapitalGain() / investment, startDate));

		performanceReport.putString(label, "Dividend P/L", StatisticsChart.formatValue(summary.getDividendProfit(), currency));
		performanceReport.putBigDecimal(label, "Dividend Return", summary.getDividendProfit() / investment);
		performanceReport.putBigDecimal(label, "Dividend Return (p.a.)", ReportSummary.annualize(summary.getDividendProfit() / investment, startDate));

		performanceReport.putString(label, "Currency P/L", StatisticsChart.formatValue(summary.getCurrentProfit(), currency));
		performanceReport.putBigDecimal(label, "Currency Return", summary.getCurrentProfit() / investment);
		performanceReport.putBigDecimal(label, "Currency Return (p.a.)", ReportSummary.annualize(summary.getCurrentProfit() / investment, startDate));

		performanceReport.putString(label, "Taxes", StatisticsChart.formatValue(summary.getTotalCharges(), currency));
		performanceReport.putBigDecimal(label, "Taxes (%)", summary.getTotalCharges() / investment);
		performanceReport.putBigDecimal(label, "Taxes (% p.a.)", ReportSummary.annualize(summary.getTotalCharges() / investment, startDate));

		performanceReport.putString(label, "TX-Costs", StatisticsChart.formatValue(summary.getTransactionCost(), currency));
		performanceReport.putBigDecimal(label, "TX-Costs (%)", summary.getTransactionCost() / investment);
		performanceReport.putBigDecimal(label, "TX-Costs (% p.a.)", ReportSummary.annualize(summary.getTransactionCost() / investment, startDate));


	}





	/**
	 * Attaches the table and, if it is a PortfolioFinancials, loads its securities in sorted order
	 * into the chooser and selects the first one, or none if there are none. It then rebuilds the
	 * report directly instead of waiting for a value change.
	 */
	@Override
	public void setTable(SeriesTable table) {

		super.setSeriesTable(table);


		if (getTable() instanceof PortfolioFinancials){


			PortfolioFinancials master = (PortfolioFinancials) table;

			Map<Identifier, TradeLot[]> tradeMap = master.getSeriesBySecurity();


			//  add master instruments to security drop-down chooser
			Identifier[] scontrols = prepareTrades((Collection) tradeMap.keySet(), true);

			securityControl.setDefaultValues(scontrols);

			securityControl.setValue(scontrols.length == 0 ? null : scontrols[0], false);

		}

		this.onValueChanged(null, null, null);
	}



	@Override
	public Parameter[] getAnnotations() {
		// Only the security chooser is offered as a user control.
		return new Parameter[] {securityControl};
	}


	/**
	 * Update charts.
	 */
	@Override
	public synchronized void onValueChanged(Parameter parameter, Object oValue, Object nValue) {

		// Rebuilds every report section for the selected security. Everything is cleared first, so
		// a call that returns early leaves an empty report. Any exception is printed and added to
		// the parent as an error entry.
		try {


			parent.clearEntries();
			reset();

			if (!(getTable() instanceof PortfolioFinancials)){
				return;
			}


			PortfolioFinancials master = (PortfolioFinancials) getTable();



			master.getScale();
			master.getPriceReturns();
			master.getBaseSeries();
			master.getBaseValues();
			master.getBaseValue();
			master.getInitialBalance();



			// The table's title is used as the currency text in every section below.
			String currency = master.getTitle();



			//	 update active security selection	 		 		 
			Identifier security = (Identifier) securityControl.getValue();


			// retrieve security trades
			TradeLot[] securityTrades = (TradeLot[]) master.getSeriesBySecurity().get(security);


			// Nothing is drawn when no security is selected or the selected one has no lots in the
			// map.
			if (security == null || securityTrades == null){
				return;
			}



			// sort trades
			Arrays.sort(securityTrades);


			// filter trades
			List tradesFlat = filterTrades(securityTrades, master.getReady());



			// The lots are already sorted above, so no further sort is asked for.
			// master.getFrozen() is passed as the grossProfit choice.
			TradeSeries tradeSeries = new TradeSeries(tradesFlat, currency, false, master.getFrozen());




			// add trade profit distribution statistics 
			AccountPerformanceReport.addProfitLossChart(this, tradeSeries);

			// performance report
			writePerformance(parent, "-", currency, tradesFlat, master.getFrozen());


			// write general trading statistics
			writeTradeReport(parent, currency, master.getSeriesBySecurity(), master.getReady(), master.getFrozen(), security);


			// Sections are added in this order: P/L chart, performance, trading statistics,
			// calendar, then the trade history table.
			AccountPerformanceReport.addCalendarChart(parent, tradeSeries, true);


			// write security trade report
			writeTradeHistory(parent, currency, security, securityTrades);





		}

		catch (Exception e){
			e.printStackTrace();
			parent.addError("Error", e);
		}


	}






	/**
	 * Bundle a series of trades for analysis.
	 */
	public static class TradeSeries {



		public String currency;


		public Date[] openDates;
		public Date[] closeDates;

		/**
		 * Gross profit or net P/L per trade, depending on the grossProfit flag given to the
		 * constructor. returns and dailyReturns are derived from it.
		 */
		public double[] profitLoss;

		public double[] capitalPl;
		public double[] dividendPl;
		public double[] currencyPl;


		public double[] txCosts;
		public double[] taxes;
		/**
		 * P/L divided by that trade's invested capital. For example, 50 on 1000 gives 0.05.
		 */
		public double[] returns;

		public double[] durations;
		public double[] costBasis;
		/**
		 * Cumulative P/L divided by cumulative cost basis at each trade index.
		 */
		public double[] dailyReturns;
		/**
		 * Dates and summed signed fill values of the invested-capital series. Both stay null if
		 * reading the series throws.
		 */
		public Date[] valuationDates;
		public double[] equityValues;



		/**
		 * Fills every array from the trade list. With sortByDate true, the caller's list is sorted
		 * in place by TradeLot's natural ordering before indexing.
		 */
		public TradeSeries(List<TradeLot> trades, String currency, boolean sortByDate, boolean grossProfit){


			if (sortByDate){
				Collections.sort(trades);
			}



			this.currency = currency;

			openDates = new Date[trades.size()];
			closeDates = new Date[trades.size()];

			profitLoss = new double[closeDates.length];
			capitalPl = new double[closeDates.length];
			dividendPl = new double[closeDates.length];
			currencyPl = new double[closeDates.length];
			txCosts = new double[closeDates.length];
			taxes = new double[closeDates.length];
			returns = new double[closeDates.length];

			durations = new double[closeDates.length];
			costBasis = new double[closeDates.length];



			XYTimeSeries equityInvestmentSeries = new XYTimeSeries();



			// collect per-trade figures and accumulate fill values by date
			for (int i = 0; i< closeDates.length; i++){


				openDates[i] = trades.get(i).buyDate;
				closeDates[i] = trades.get(i).sellDate;

				profitLoss[i] = grossProfit ? (trades.get(i).getGrossProfit()) : (trades.get(i).getProfitLoss());
				capitalPl[i] = trades.get(i).getCapitalGain();
				dividendPl[i] = trades.get(i).getDividendProfit();
				currencyPl[i] = trades.get(i).getCurrentProfit();
				txCosts[i] = trades.get(i).getTransactionCost();
				taxes[i] = trades.get(i).getTotalCharges();
				// Invested capital of zero gives Infinity or NaN for that trade's return.
				returns[i] = profitLoss[i] / trades.get(i).getInvestedCapital();

				durations[i] = trades.get(i).getDaysHeld();
				costBasis[i] = trades.get(i).getInvestedCapital();




				ArrayList<Fill> fills = trades.get(i).fills;


				for (int f = 0; f < fills.size(); f++){


					Date d = fills.get(f).date;
					double position = fills.get(f).getSignedValue();

					// Fills sharing a date are merged into one point. For example, +1000 and -400
					// on the same day give 600.
					int i0 = equityInvestmentSeries.indexOf(d);

					if (i0 >= 0){
						equityInvestmentSeries.setValue(i0, equityInvestmentSeries.getValueAt(i0) + position);
					}
					else {
						equityInvestmentSeries.addValue(d, position);			
					}					
				}
			}




			dailyReturns = divide(TimeSeriesStats.cumulativeSum(profitLoss), TimeSeriesStats.cumulativeSum(costBasis));


			// reconstruct invested capital time series
			try {

				valuationDates = equityInvestmentSeries.getDates();

				equityValues = equityInvestmentSeries.getValues();

			}
			catch (Exception e){
				e.printStackTrace();
			}

		}



		/**
		 * Element-wise quotient x[i] / y[i] over x's length, so y must be at least as long as x.
		 * For example, [3, 6] divided by [2, 4] gives [1.5, 1.5].
		 */
		public static double[] divide(double[] x, double[] y){

			double[] div = new double[x.length];

			for (int i=0; i<div.length; i++){
				div[i] = x[i] / y[i];
			}

			return div;
		}



	}


}
