/*
 * Draws each visible point as a vertical line at its x from the zero level to its y value, with
 * both ends clamped into the plot rectangle. spikeBounds rebuilds that segment for one index so
 * hitTest can intersect it with the click; a null segment, returned when Renderer.isOutside
 * rejects it, counts as a miss.
 */
package chart.renderer;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import chart.renderer.Renderer;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import graph.geometry.Bounds;
import graph.geometry.LineSegment;

public class SpikeRenderer extends Renderer {

	private LineSegment spikeBounds(PlotRect clientRect, ScalePair scale, 
			ChartSeries series, int index) {
        
        double x = scale.projectX(series.getX(index), clientRect);
        double y = scale.projectY(series.getY(index), clientRect);
        double y0 = scale.projectY(0.0, clientRect);
        y = Math.max(clientRect.minY, Math.min(clientRect.maxY, y));
        y0 = Math.max(clientRect.minY, Math.min(clientRect.maxY, y0));

		return Renderer.isOutside(x, y, y0) ? null : new LineSegment(x, y0, x, y);
	}

	@Override
	public String getName() {
		return "Spike";
	}

	@Override
	protected void render(ChartCanvas canvas, PlotRect clientRect, ScalePair scale, 
			SeriesBase series, int minVisibleIndex, int maxVisibleIndex) {
		double yZero = scale.projectY(0.0, clientRect);
        // Clamping keeps the spike base on the plot edge when zero is off the visible scale.
        yZero = Math.max(clientRect.minY, Math.min(clientRect.maxY, yZero));
		
		for (int i = minVisibleIndex; i <= maxVisibleIndex; i++) {
			double x = scale.projectX(series.getSeries().getX(i), clientRect);
			double y = scale.projectY(series.getSeries().getY(i), clientRect);
	        y = Math.max(clientRect.minY, Math.min(clientRect.maxY, y));
			//draw from 0 to the y value
			canvas.drawLine(x, yZero, x, y);
		}
	}

	@Override
	public boolean hitTest(PlotRect clientRect, ScalePair scale,
			SeriesBase series, Bounds click, int index) {
		LineSegment line = spikeBounds(clientRect, scale, series.getSeries(), index);
		return line == null ? false : line.intersects(click);
	}

}
