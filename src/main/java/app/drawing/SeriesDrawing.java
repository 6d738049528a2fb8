/*
 * A drawing backed by a ChartDrawing, which setDrawing can replace after construction. The label
 * comes from its describe method, and getModel returns it as a ChartDrawing.
 */
package app.drawing;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import chart.Chart;
import lib.drarivan.chart2d.drawings.ChartDrawing;

public class SeriesDrawing extends Drawing {
 	private ChartDrawing drawing;
	
	public String getLabel() { return drawing.describe(); }
	
	public ChartDrawing getModel() { return drawing; }
	
	public void setDrawing(ChartDrawing drawing) {
		this.drawing = drawing;
	}
	
	public SeriesDrawing(Chart c,ChartPlot cp,AxisBinding context,ChartDrawing drawing) {
		super(c,cp,context);
		this.drawing = drawing;
	}

}
