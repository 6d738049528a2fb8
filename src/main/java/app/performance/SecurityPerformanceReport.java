/*
 * Builds per-security performance tables for a portfolio's trade lots. onValueChanged takes the
 * lots grouped by security and writes a security table through addSecurityPerformanceChart, plus a
 * trade report through TradeReport. addSecurityPerformanceChart turns each security's filtered
 * lots into a ReportSummary. addPerformanceTable lays any MetricSet array out as rows of P/L,
 * return and annualised return for the total, capital, dividend and currency parts. getDatasets
 * returns no charts, so all output goes to the parent report.
 */
package app.performance;

import static lib.drarivan.platform.portfolio.processor.PortfolioReport.ReportSummary.annualize;
import static lib.drarivan.platform.statistics.StatisticsChart.formatDate;
import static lib.drarivan.platform.statistics.StatisticsChart.formatValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import chart.Chart;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;
import lib.drarivan.platform.portfolio.processor.PortfolioReport.ReportSummary;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor.TradeLot;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import app.model.Identifier;
import app.params.Parameter;
import app.performance.TradeReport.TradeSeries;

public class SecurityPerformanceReport extends AbstractPlot implements Plot{

	static private final DataType returnDataType = DataTypes.percentType;
	static private final DataType annualReturnDataType = DataTypes.percentRiskType;

	
	
	public SecurityPerformanceReport(){
		super("Performance Report");
	}
	
	static public void addSecurityPerformanceChart(StatisticsReport report
		, String title, String idType, String tradeTitle
		, Map<Identifier, TradeLot[]>tradeLots, boolean ready, boolean frozen){
		
		List<PortfolioReport.MetricSet>list = new ArrayList<PortfolioReport.MetricSet>();
		// One row per map key, in the map's key order; keys with a null lot array are skipped, and
		// each summary is named by the security's id.
		for(Identifier security:tradeLots.keySet()){
			TradeLot[] current = tradeLots.get(security);
			if (current == null)continue;
			// filterTrades receives the ready flag, so which lots enter the summary depends on
			// whether the portfolio is ready.
			PortfolioReport.ReportSummary set = new PortfolioReport.ReportSummary(TradeReport.filterTrades(current, ready), frozen);
			set.name = security.getId();
			list.add(set);
		}
		addPerformanceTable(report, title, idType, tradeTitle, list.toArray(new PortfolioReport.ReportSummary[list.size()]));
	}
	
	static public void addPerformanceTable(StatisticsReport report
		, String title, String idType, String tradeTitle
		, PortfolioReport.MetricSet[] sets){
		try{

			
			//Overall trade security performance.
			
			if ((sets == null) || (sets.length == 0))return;
			
			// Twelve columns in four groups of three: the money amount formatted as text, that
			// amount over invested capital, and the same return annualised over days held.
			// colTypes must follow the same order.
			String colNames[] = {
				"Total P/L", "Total Return", "Total Return (p.a.)", //Summary.
				"Capital P/L", "Capital Return", "Capital Return (p.a.)", //Summary.
				"Dividend P/L", "Dividend Return", "Dividend Return (p.a.)", //Summary.
				"Currency P/L", "Currency Return", "Currency Return (p.a.)" //Summary.
				};
			String rowNames[] = new String[sets.length];
			
			DataType colTypes[] = new DataType[]{
					DataTypes.textType, returnDataType,returnDataType,
					DataTypes.textType, returnDataType,returnDataType,
					DataTypes.textType, returnDataType,returnDataType,
					DataTypes.textType, returnDataType,returnDataType
				};
				

			Object data[][] = new Object[sets.length][colNames.length];
			
			for (int i=0;i<sets.length;i++){
				// The row index is the default name; a TradeLot row is named by its sell date if
				// closed or "Open Trade" if not, and a ReportSummary row by its own name.
				rowNames[i] = "" + (i);
			
				if (sets[i] instanceof TradeLot){//Trade.
					rowNames[i] = (((TradeLot)sets[i]).closed)?formatDate(((TradeLot)sets[i]).sellDate):"Open Trade";
				}
				
				if (sets[i] instanceof ReportSummary){
					rowNames[i] = ((ReportSummary)sets[i]).getName();
				}
				
				
				double capitalInvested = sets[i].getInvestedCapital();
				double days = sets[i].getDaysHeld();
				
				
					data[i][0] = formatValue(sets[i].getNetResult(), tradeTitle);
					// Example: a net result of 50 on 1000 invested gives 0.05. These are double
					// divisions, so zero invested capital yields Infinity or NaN instead of an
					// exception.
					data[i][1] = sets[i].getNetResult() / capitalInvested;
					// annualize receives the simple return and the day count from getDaysHeld.
					data[i][2] = annualize(sets[i].getNetResult() / capitalInvested, days);
					
					data[i][3] = formatValue(sets[i].getCapitalGain(), tradeTitle);
					data[i][4] = sets[i].getCapitalGain() / capitalInvested;
					data[i][5] = annualize(sets[i].getCapitalGain() / capitalInvested, days);

					data[i][6] = formatValue(sets[i].getDividendProfit(), tradeTitle);
					data[i][7] = sets[i].getDividendProfit() / capitalInvested;
					data[i][8] = annualize(sets[i].getDividendProfit() / capitalInvested, days);
						
					data[i][9] = formatValue(sets[i].getCurrentProfit(), tradeTitle);
					data[i][10] = sets[i].getCurrentProfit() / capitalInvested;
					data[i][11] = annualize(sets[i].getCurrentProfit() / capitalInvested, days);

			}
			
			
			// Any exception while building the rows or the table is caught below and printed, and
			// no table is added.
			MatrixSeries table = report.createObjectTable(title, idType, rowNames, colNames, colTypes, data, Layout.RateOfReturnMatrix);
			table.setFlags(true, false, true);
			table.dirty = true;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setTable(SeriesTable table) {
		setSeriesTable(table);
		onValueChanged(null, null, null);
	}
	
	@Override
	public synchronized void onValueChanged(Parameter param, Object old, Object value) {
		try{
			// Clearing happens before the type check, so a table of another type leaves the report
			// empty.
			parent.clearEntries();

			
			reset();
			
			if (!(getTable() instanceof PortfolioFinancials))return;
			PortfolioFinancials portfolio = (PortfolioFinancials)getTable();
			Map<Identifier, TradeLot[]>tradeLots = portfolio.getSeriesBySecurity();
			portfolio.getBaseValues();
			portfolio.getSeriesBySecurity();
			portfolio.getBaseSeries();
			portfolio.getValueSeries();
			portfolio.getTitle();
			portfolio.getInitialBalance();
			final String title = portfolio.getTitle();

			List<TradeLot> lots = TradeReport.flattenTrades(tradeLots, portfolio.getReady());

			
			
			new TradeSeries(lots, title, true, portfolio.getFrozen());		
			
			// The security array keeps the map's key order, so the trade report follows the same
			// order as the security table.
			Identifier[] securities = tradeLots.keySet().toArray(new Identifier[tradeLots.size()]);
			
			addSecurityPerformanceChart(this.parent, "Security Performance", "Security"
				, portfolio.getTitle()
				, tradeLots, portfolio.getReady(), portfolio.getFrozen());

			TradeReport.writeTradeReport(parent, title, tradeLots, portfolio.getReady(), portfolio.getFrozen(), securities);
			
		}catch(Exception e){
			e.printStackTrace();
			parent.addError("Error", e);
		}
	
	}

	@Override
	public Chart[] getDatasets() {
			// No chart datasets; every result is written as report entries on the parent.
			return new Chart[]{};

	}
		
}
