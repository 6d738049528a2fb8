/*
 * Charts portfolio value over time from a PortfolioFinancials table. In the default mode it draws
 * one candle bar per date, built from the base statistics, plus a marker line at the short-risk
 * level. With returnsMode set, it draws rate-of-return lines, the value series scaled to its first
 * point, and compounded growth of the base series, with return spikes on a second page. setTable
 * stores the table and triggers onValueChanged, which resets and redraws everything.
 */
package app.performance;

import static lib.drarivan.platform.statistics.StatisticsChart.defaultColor;

import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractDataPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.Transform;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials.PortfolioSeries;
import app.params.Parameter;
import chart.finance.CandleRenderers.ChartTool;
import graph.scale.DiscreteScale;
import app.style.Color2;

public class PortfolioGrowthReport  extends AbstractDataPlot implements Plot{

	/**
	 * False selects the balance candle chart; true selects the returns charts. Only onValueChanged
	 * reads it.
	 */
	protected boolean returnsMode = false;
	
	public PortfolioGrowthReport(){
		super("Portfolio Growth");
	}
	
	public PortfolioGrowthReport(String type){
		super(type);
	}
	
	@Override
	public void setTable(SeriesTable table) {
		setSeriesTable(table);
		onValueChanged(null, null, null);
	}
	
	
	
	@Override
	public synchronized void onValueChanged(Parameter param, Object old, Object value) {
		// The type check runs before reset, so a table of another type leaves the earlier drawing
		// in place.
		if (!(getTable() instanceof PortfolioFinancials))return;

		reset();

		parent.clearEntries();
		PortfolioFinancials portfolio = (PortfolioFinancials)getTable();
		this.initDatasetType(DataTypes.dateType);
		this.getCurrentDataset().getModel().addScale(new DiscreteScale());
		this.setPageIndex(0);

		
		if (returnsMode == false){
			PortfolioSeries port = portfolio.getBaseStatistics();

			OhlcvSeries current = new OhlcvSeries();
			current.setName(port.name + " Portfolio Balance");
			for(int j=0;j<port.dates.length;j++){
				// One bar per date from the four parallel arrays, with volume fixed at 0.0; all
				// arrays are indexed by the length of port.dates.
				current.putBar(port.dates[j]
					, port.totals[j], port.upperValues[j], port.lowerValues[j], port.adjustedValues[j], 0.0);
			}
			this.setColor(defaultColor);
			this.addCustomSeries(port.name, ChartTool.NAME, current);

			this.setColor(Color2.RED);
			this.addMarkerLine(portfolio.getShortRisk());
			
			return;	
		}
		
		Transform trans = new Transform.RateOfReturn();
		
		TimeSeries current2 = portfolio.getBaseSeries();
		// Both sources go through the RateOfReturn transform; a null source gives null, and the
		// charts that depend on it are skipped.
		TimeSeries current1 = (current2 ==null)?null:portfolio.getBaseSeries().applyOperations(trans);
		
		TimeSeries current3 = (portfolio.getValueSeries() == null)?null:portfolio.getValueSeries().applyOperations(trans);
		TimeSeries adjusted = portfolio.getValueSeries();
		
		this.addMarkerLine(1.0f);
		
		if ((current1 != null) && (current3 != null)){
			// The aligned copies replace both series, so the returns line and spikes below use the
			// aligned current3.
			TimeSeries[] align = SeriesTable.alignSeriesAll(new TimeSeries[]{current1, current3}, true, 0, 1);
			current1 = align[0];
			current3 = align[1];
		}
		
		if (current3 != null){
			int len = current3.weights.length;
			double vals[] = new double[len];
			for(int j=0;j<len;j++){
				vals[j] = current3.weights[j];
			}
			this.setColor(defaultColor);
			this.addMixedSeries("Portfolio Returns", "Line", current3.dataType, current3.values, vals);
		}
		
		//Portfolio value, relative to the first value.
		if (adjusted != null){
			int len = adjusted.weights.length;
			double vals[] = new double[len];
			for(int j=0;j<len;j++){
				// Values are divided by the first value; e.g. [200, 220] gives [1.0, 1.1]. A
				// negative first value flips the sign and adds 1, so [-100, -50] gives [0.0, 0.5].
				vals[j] = adjusted.weights[j] / adjusted.weights[0] * ((adjusted.weights[0]<0)?-1:1)
					+ ((adjusted.weights[0]<0)?1:0);
			}
			this.setColor(Color2.WHITE);
			this.addMixedSeries("Portfolio by PV", "Line", adjusted.dataType, adjusted.values, vals);
		}
		
		if (current1 != null){
			int len = current1.weights.length;
			double vals[] = new double[len];
			double sum = 1.0;//Compounded growth, starting at 1.
			for(int j=0;j<len;j++){
				// Compounds per-period returns from 1.0; returns 0.1 and -0.05 give 1.1 and then
				// 1.045.
				sum *= (1.0d + current1.weights[j]);
				vals[j] = sum;
			}
			this.setColor(Color2.RED);
			this.addMixedSeries(current1.getAxisDescription(), "Line", current1.dataType, current1.values, vals);
		}
		if (current3 != null){
			// Page 1 shows each period's return as a spike, apart from the growth lines on page 0.
			this.setPageIndex(1);
			this.setColor(defaultColor);
			this.addMixedSeries("Portfolio Returns", "Spike", current3.dataType, current3.values, current3.weights);
		}
	}
}
