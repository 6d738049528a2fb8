/*
 * Base for chart drawings that pair a model and a label, both supplied by subclasses, with a
 * DrawingContext. Every chart, plot, series and bounds getter forwards to that context.
 */
package app.drawing;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import chart.Chart;
import chart.series.SeriesCollection;
import graph.geometry.AxisMapping;

public abstract class Drawing {

	private DrawingContext context;

	/**
	 * Wraps the chart, plot and axis binding in a new DrawingContext.
	 */
	public Drawing(Chart chart,ChartPlot plot,AxisBinding axisMapping) {
	    this(new DrawingContext(chart,plot,axisMapping));
	}

	public abstract Object getModel(); 
	
	public abstract String getLabel();

	public AxisBinding getSeries() { return context.getSeries(); }
	
	public Chart getContext() { return context.getContext(); }
	
	public SeriesCollection getStyle() { return context.getStyle(); }

	/**
	 * The forwarded call builds a new AxisMapping each time.
	 */
	public AxisMapping getBounds() { return context.getBounds(); }
	
	public ChartPlot getChart() { return context.getChart(); }
	
	public DrawingContext getDrawingContext() {
		return context;
	}
	
	public String toString() { return getLabel(); }
	
	public Drawing(DrawingContext context) {
		this.context = context;
	}

}
