/*
 * Draws each visible point as a small square centered on its projected position, one square per y
 * value when the series is an XYDataSource. Square size follows the pixel distance of the smallest
 * x step, clamped between a minimum and maximum that render recomputes from the canvas scale.
 * hitTest reuses those stored limits, so it matches the sizes of the last render, or the 2 and 6
 * defaults before any render.
 */
package chart.renderer;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import chart.XYDataSource;
import chart.renderer.Renderer;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import graph.geometry.Bounds;
import app.style.Color2;

public class DotRenderer extends Renderer {

	//dot size limits, rescaled by the canvas on each render
	private double minDotSize = 2.0;
	private double maxDotSize = 6.0;

	private boolean hitDot(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, double yVal, int index, Bounds click) {
		double width = scale.distanceX(series.getMinStep(), clientRect);
		// Same clamp as render: a 10-pixel step with limits 2 and 6 gives a 6-pixel dot, and a
		// 1-pixel step gives a 2-pixel dot.
		width = Math.min(Math.max(width, minDotSize), maxDotSize);
        double x = scale.projectX(series.getSeries().getX(index), clientRect);
        x = x - width / 2.0;
        double y = scale.projectY(yVal, clientRect);
        y = y - width / 2.0;
		return Renderer.isOutside(x, y, width) ? false 
				: new Bounds(x, y, width, width).intersects(click);
	}

	@Override
	public String getName() {
		return "Dot";
	}

	@Override
	protected void render(ChartCanvas canvas, PlotRect clientRect, ScalePair scale,
			SeriesBase series, int minVisibleIndex, int maxVisibleIndex) {

		Color2 color = series.getColor();
		Color2 border = Color2.withAlphaScale(color, 0.25);
		double width = scale.distanceX(series.getMinStep(), clientRect);
		// Storing these in the fields is what lets hitDot and drawDot use the canvas-scaled
		// limits.
		minDotSize = canvas.transformX(2);
		maxDotSize = canvas.transformX(6);
		width = Math.min(Math.max(width, minDotSize), maxDotSize);

		ChartSeries chartSeries = series.getSeries();
        for (int i = minVisibleIndex; i <= maxVisibleIndex; i++) {
            
            double x = scale.projectX(chartSeries.getX(i), clientRect);
            x = x - width / 2.0;
            if (chartSeries instanceof XYDataSource) {
	        	double[] yValues = ((XYDataSource) chartSeries).getYValues(i);
	            for (int j = 0; j < yValues.length; j++) {
	                double y = scale.projectY(yValues[j], clientRect);
	                y = y - width / 2.0;
	                this.drawDot(canvas, color, border, x, y, width);
	            }
	        } 
	        else {
	            double y = scale.projectY(chartSeries.getY(i), clientRect);
	            y = y - width / 2.0;
	            this.drawDot(canvas, color, border, x, y, width);
	        }
        }
	}

	protected void drawDot(ChartCanvas canvas, Color2 color, Color2 border, 
			double x, double y, double width) {
        // The translucent border rectangle is drawn only when the dot is larger than the minimum
        // size; the filled square in the full series color follows it.
        if (width > minDotSize) {
            canvas.setColor(border);
  			canvas.drawRect(x, y, width, width);
        }
        canvas.setColor(color);
		canvas.fillRect(x, y, width, width);
	}

	@Override
	public boolean hitTest(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, Bounds click, int index) {
		ChartSeries chartSeries  = series.getSeries();
		if (chartSeries instanceof XYDataSource) {
			double[] values = ((XYDataSource) chartSeries).getYValues(index);
			for (int i=0; i < values.length; i++) {
				// For multi-valued points, a hit on any of the index's y values counts.
				if (this.hitDot(clientRect, scale, series, values[i], index, click)) {
					return true;
				}
			}
			return false;
		}
		else if (this.hitDot(clientRect, scale, series, chartSeries.getY(index), index, click)) {
			return true;
		}
		return false;
	}

}
