/*
 * Builds a profit/loss report for a portfolio's trade lots, narrowed to one securities account or
 * covering all of them. setTable collects every account found in the lots into the selector's
 * choices, selects the "All" entry, then calls onValueChanged. onValueChanged clears the parent
 * report, gathers the matching lots, wraps them in a TradeSeries and passes it to the chart,
 * summary and table writers. addProfitLossChart draws daily cumulative P/L curves on two datasets,
 * and addCalendarChart adds a per-year table of monthly or quarterly sums with an annual column in
 * front.
 */
package app.performance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.math.float64.matrix.MatrixUtils;
import lib.drarivan.platform.portfolio.performance.PerformanceTable;
import lib.drarivan.platform.portfolio.performance.PerformanceTable.SeriesResult;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor.TradeLot;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import app.model.Identifier;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import app.performance.TradeReport.TradeSeries;
import app.style.Color2;
import time.Periodicity;
import time.TimeUnit;

public class AccountPerformanceReport extends AbstractPlot implements Plot{

	protected String title = parameters.setParameterName("STAT", "Securities Account");
	/**
	 * The selected value is either allAccounts or one of the account identifiers gathered in
	 * setTable; onValueChanged reads it back to filter lots.
	 */
	private Parameter accountSelector = parameters.addParameter("STAT:SA", "Securities Account", DataTypes.timeType, null, this);
	/**
	 * Entry meaning "no account filter"; onValueChanged compares it by identity (==), so this same
	 * instance must be the one placed in the selector's choices and value.
	 */
	private Identifier allAccounts = new Identifier("ALL", "ACCOUNTS", "All");
	
	public AccountPerformanceReport(){
		super("Performance Report");
	}
	/**
	Render the performance table. 
	*/
	static public void addCalendarChart(StatisticsReport report, TradeSeries series, boolean quarters){
		// Lots are summed by close date in a PerformanceTable; the first row of getValues() is
		// inserted as column 0 ahead of the monthly or quarterly columns, and the rows are
		// labelled by year. Any exception is printed and the table is not added.
		try{
			PerformanceTable table2 = new PerformanceTable();
			table2.putSeries("Annual", series.closeDates, series.profitLoss, true, new PerformanceTable.SumReducer() );
			double[][] annual = table2.getValues();
			double[][] mydata = (quarters)?table2.getQuarterlyValues(0):table2.getMonthlyValues(0);
			String[] years = (quarters)?table2.getQuarterLabels():table2.getMonthLabels();
			// Inserting "Annual" at index 0 keeps the column labels in step with the column
			// inserted at index 0 on the next step.
			years = (String[]) ArrayDataType.insert(years, "Annual", 0);

			double [][] mydata2 = MatrixUtils.insertColumn(mydata, 0, annual[0]);
			report.createNumericTable("Performance (Calendar)", "-", table2.getYearLabels(), years, mydata2, false, MatrixSeries.Layout.Matrix).setFlags(true, false, true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each component series gets a leading 0.0 at the earliest open date so curves start from
	 * zero; aggregateByPeriod then sums values into one-day buckets and cumulativeSum turns those
	 * daily sums into a running total.
	 */
	static public void addProfitLossChart(AbstractPlot report, TradeSeries series){
		try{
			// An empty close-date array returns before any dataset is created, so nothing is
			// drawn.
			if( (series.closeDates != null) && (series.closeDates.length == 0) ){
				return;
			}
			
			// Earliest open date across all lots becomes the zero anchor at index 0; for open days
			// 5, 2 and 9 it ends as day 2.
			Date lower = series.openDates[0];
			for(int i=0;i<series.openDates.length;i++){
				if(series.openDates[i].before(lower)){
					lower = series.openDates[i];
				}
			}
			
			Periodicity period = new Periodicity(TimeUnit.Day, 1);
				
			// Example: close dates [d1, d2] with profitLoss [10, -4] become [lower, d1, d2] and
			// [0, 10, -4]; after daily summing and cumulativeSum the curve reads 0, 10, 6.
			Date dates[] = (Date[]) ArrayDataType.insert(series.closeDates, lower, 0);
			double totalPL[] = TimeSeriesStats.insertAt(series.profitLoss, 0.0, 0);
			double capitalPL[] = TimeSeriesStats.insertAt(series.capitalPl, 0.0, 0);
			TimeSeriesStats.insertAt(series.dividendPl, 0.0, 0);
			double currencyPL[] = TimeSeriesStats.insertAt(series.currencyPl, 0.0, 0);

			double taxesPL[] = TimeSeriesStats.insertAt(series.taxes, 0.0, 0);
			double costsPL[] = TimeSeriesStats.insertAt(series.txCosts, 0.0, 0);
			
			
			// Dataset 0 holds the profit/loss curves; the costs dataset is created further down.
			report.initDataset(DataTypes.dateType, 0, "Profit/Loss", false);
			
			report.setColor(Color2.RED);
			report.addMarkerLine(0.0f);
			SeriesResult result = PerformanceTable.aggregateByPeriod(period, new PerformanceTable.SumReducer()
				, dates, totalPL
				);
			report.addMixedSeries("Total P/L", "Area"
				, DataTypes.dateType
				, result.dates, TimeSeriesStats.cumulativeSum(result.values));
				
			report.setColor(Color2.BLUE);
			result = PerformanceTable.aggregateByPeriod(period, new PerformanceTable.SumReducer()
				,dates, capitalPL);
			report.addMixedSeries("Capital P/L", "Area"
				, DataTypes.dateType, result.dates, TimeSeriesStats.cumulativeSum(result.values));
					
			
			report.setColor(Color2.GRAY);
			result = PerformanceTable.aggregateByPeriod(period, new PerformanceTable.SumReducer()
				, dates, currencyPL);
			report.addMixedSeries("Currency P/L", "Area"
				, DataTypes.dateType, result.dates, TimeSeriesStats.cumulativeSum(result.values));
			
			// The dividend series (dividend P/L per lot at its close date) are drawn on axis 1.
			// Taxes then go back to axis 0 and transaction costs to axis 1.
			report.setPageIndex(1);

			// Dividend series use the raw close dates and dividend values, without the leading
			// zero or daily aggregation, so there is one point per lot.
			report.setColor(Color2.GREEN);
			report.addMixedSeries("Dividend P/L", "Area"
				, DataTypes.dateType, series.closeDates, TimeSeriesStats.cumulativeSum(series.dividendPl));
			report.setColor(Color2.GRAY);
			report.addMixedSeries("Dividend Payments", "Spike"
				, DataTypes.dateType, series.closeDates, series.dividendPl);

			//Costs.

			report.initDataset(DataTypes.dateType, 1, "Costs and Taxes", false);
			
			
			report.setPageIndex(0);
			
			report.setColor(Color2.RED);
			result = PerformanceTable.aggregateByPeriod(period, new PerformanceTable.SumReducer()
				, dates, taxesPL );
			report.addMixedSeries("Taxes", "Area"
				, DataTypes.dateType, result.dates, TimeSeriesStats.cumulativeSum(result.values));

			
			report.setPageIndex(1);
			report.setColor(Color2.RED);
			result = PerformanceTable.aggregateByPeriod(period, new PerformanceTable.SumReducer()
				, dates, costsPL);
			report.addMixedSeries("Transaction Costs", "Area"
				, DataTypes.dateType, result.dates, TimeSeriesStats.cumulativeSum(result.values));

		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
		
	@Override
	public void setTable(SeriesTable table) {
		setSeriesTable(table);

		if (getTable() instanceof PortfolioFinancials){
			PortfolioFinancials port = (PortfolioFinancials)table;
			LinkedHashSet<Identifier> lookup = new LinkedHashSet<Identifier>();
			lookup.add(allAccounts);
			Collection<TradeLot[]> result = port.getSeriesBySecurity().values();
			for(TradeLot[] lots : result){
				for(TradeLot lot: lots){
					lookup.add(lot.account);
				}
			}
			
			this.accountSelector.setDefaultValues(lookup.toArray(new Identifier[lookup.size()]));
			this.accountSelector.setValue(allAccounts);

		}
		onValueChanged(null, null, null);
	}
	
	@Override
	public Parameter[] getAnnotations() {
		return new Parameter[]{this.accountSelector};
	}
	
	@Override
	public synchronized void onValueChanged(Parameter param, Object old, Object value) {

		try{
			// The report is cleared before the type check, so a table of another type leaves the
			// report empty.
			parent.clearEntries();

			
			reset();
			
			if (!(getTable() instanceof PortfolioFinancials))return;
			PortfolioFinancials portfolio = (PortfolioFinancials)getTable();
			portfolio.getBaseValues();
			portfolio.getSeriesBySecurity();
			portfolio.getBaseSeries();
			portfolio.getValueSeries();
			portfolio.getTitle();
			portfolio.getInitialBalance();
			final String title = portfolio.getTitle();

			List<TradeLot>lots = new ArrayList<TradeLot>();
			// A null selection leaves the lot list empty, and every chart and table is built from
			// no lots.
			Identifier account = (Identifier)this.accountSelector.getValue();
			if (account!= null){
				for(TradeLot[] toAdd : (Collection<TradeLot[]>) portfolio.getSeriesBySecurity().values()){
					for(TradeLot lot: toAdd){
						if ((account == this.allAccounts) || (account.equals(lot.account))){
							// While the portfolio is not ready, open lots are skipped and only
							// closed trades are reported.
							if ((portfolio.getReady() == false) && (lot.closed == false))continue;
	
							lots.add(lot);
						}
					}
				}
			}
			
			// The same TradeSeries feeds the P/L chart, the summary and the calendar table;
			// writePerformance receives the raw lot list instead.
			TradeSeries seriess = new TradeSeries(lots, title, true, portfolio.getFrozen());		
			addProfitLossChart(this, seriess);
			
			TradeReport.writePerformance(this.parent, "-", title, lots, portfolio.getFrozen());
			 
			String port2 = title;
			
			TradeReport.writeSummary(parent, port2, seriess, portfolio.getFrozen());
			AccountPerformanceReport.addCalendarChart(parent, seriess, false);
		}catch(Exception e){
			e.printStackTrace();
			// The error is printed and also shown as an entry in the parent report.
			parent.addError("Error", e);
		}
	
	}
	
		
}
