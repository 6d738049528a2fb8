/*
 * Draws a series as straight segments between consecutive visible points, or as
 * horizontal-then-vertical steps when drawLine gets the step flag, and hit tests the segment under
 * a click with the same shape. isSegmentHit is also called directly by other renderers.
 */
package chart.renderer;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import chart.renderer.Renderer;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import graph.geometry.Bounds;

public class LineRenderer extends Renderer {

	int hitTestCount = 0;

	public static void drawPoint(ChartCanvas canvas, double x, double y) {
        if (!isOutside(x, y)) {
            // The 6-unit square is scaled by the canvas and centered on the point.
            double ctPtWidth = canvas.transformX(6.0);
            double ctPtOffset = ctPtWidth / 2.0;
            canvas.fillRect(x - ctPtOffset, y - ctPtOffset, ctPtWidth, ctPtWidth);
        }
	}
	
	public static boolean isSegmentHit(SeriesBase series, PlotRect clientRect, 
			ScalePair scale, Bounds click, int index, boolean isStep) {
		ChartSeries chartSeries  = series.getSeries();
		//ignore the last value of the series
		if (index < 0 || index == (chartSeries.length() - 1)) {
			return false;
		}
		// Converts the click's x back to data space; if the point at index lies right of the
		// click, the segment before it is tested instead, with index 0 left as is.
		double left = scale.interpolateX(click.getX(), clientRect);
		if (chartSeries.getX(index) > left) {
			index = Math.max(index - 1, 0);
		}
	
		//line segment (x1, y1) to (x2, y2)
		double x1 = scale.projectX(chartSeries.getX(index), clientRect);
		double y1 = scale.projectY(chartSeries.getY(index), clientRect);
		double x2 = scale.projectX(chartSeries.getX(index+1), clientRect);
		double y2 = scale.projectY(chartSeries.getY(index+1), clientRect);
		if (!isStep) {
			return click.intersectsSegment(x1, y1, x2, y2);
		}
		else {
			//step graph
			boolean hit = click.intersectsSegment(x1, y1, x2, y1);
			hit |= click.intersectsSegment(x2, y1, x2, y2);
			return hit;
		}
	}

	@Override
	public String getName() {
		return "Line";
	}

	@Override
	public void render(ChartCanvas canvas, PlotRect clientRect, ScalePair scale, 
			SeriesBase series, int minVisibleIndex, int maxVisibleIndex) {
		this.drawLine(canvas, clientRect, scale, series, 
    		minVisibleIndex, maxVisibleIndex, false);
	}

	@Override
	public boolean hitTest(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, Bounds click, int index) {
		hitTestCount++;
		return isSegmentHit(series, clientRect, scale, click, index, false);
	}

	public void drawLine(ChartCanvas canvas, PlotRect ctRect, ScalePair scale, 
			SeriesBase series, int firstIndex, int lastIndex, boolean isStep) {
		double px = 0, py = 0;
		ChartSeries chartSeries = series.getSeries();
    	for (int i = firstIndex; i <= lastIndex; i++) {
        	double x = scale.projectX(chartSeries.getX(i), ctRect);
            double y = scale.projectY(chartSeries.getY(i), ctRect);
    		//add the segment from i - 1 to i
    		if (i == firstIndex) {
    			// Only a series with exactly one point gets a dot; the first point of a longer
    			// series just seeds px and py for the next segment.
    			if (chartSeries.length() == 1) {
    				//a single point is rendered as a dot
    		        drawPoint(canvas, x, y);
    			}
    		}
    		else if (!isOutside(x, y, px, py)) {
    			if (!isStep) {
    				canvas.drawLine(px, py, x, y);
    			}
    			else {
    				//step graph
    				canvas.drawLine(px, py, x, py);
    				canvas.drawLine(x, py, x, y);
    			}
    		}
    		px = x;
    		py = y;
    	}
	}
}
