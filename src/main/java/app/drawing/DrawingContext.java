/*
 * Holds a chart, plot and axis binding in final fields. Derived values such as the series
 * collection, range and bounds are recomputed from them on each call.
 */
package app.drawing;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import chart.Chart;
import chart.series.SeriesCollection;
import graph.geometry.AxisMapping;
import graph.geometry.ScalePair;

public class DrawingContext {
	public final Chart context;
	public final ChartPlot chart;
	public final AxisBinding series;
	
	public DrawingContext(Chart context, ChartPlot chart, AxisBinding series) {
		this.context = context;
		this.chart = chart;
		this.series = series;
	}
	
	public AxisBinding getSeries() { return series; }
	
	public Chart getContext() { return context; }
	
	public SeriesCollection getStyle() { return series.getSeries(); }

	/**
	 * Combines the series range with the bounds of the plot's title layer. Throws
	 * NullPointerException if series or chart is null.
	 */
	public AxisMapping getBounds() { return new AxisMapping(getLineStyle(), chart.getTitleLayer().getBounds()); }
	
	public ScalePair getLineStyle() { return series.getSeries().getRange(); }
	
	public ChartPlot getChart() { return chart; }
}
