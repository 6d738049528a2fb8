/*
 * Draws one bar per visible point, centered on its x and spanning from the zero line to its y
 * value, with both ends clamped into the plot rectangle. barBounds rebuilds the same rectangle for
 * a single index so that hit testing matches what render drew.
 */
package chart.renderer;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import chart.renderer.Renderer;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import graph.geometry.Bounds;

public class BarRenderer extends Renderer {

	private Bounds barBounds(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, int index) {

        // Same width as render: the pixel distance of the smallest x step less a 2-pixel gap,
        // never under 1, so a 10-pixel step gives 8-pixel bars.
        double width = Math.max(scale.distanceX(series.getMinStep(), clientRect) - 2.0, 1.0);
        double left = scale.projectX(series.getSeries().getX(index), clientRect) - width / 2.0;

        
        double y = scale.projectY(series.getSeries().getY(index), clientRect);
        double yZero = scale.projectY(0.0, clientRect);
        
        double top = Math.max(clientRect.minY, Math.min(clientRect.maxY, y));
        double bottom = Math.max(clientRect.minY, Math.min(clientRect.maxY, yZero));

		// Returns null when Renderer.isOutside rejects the geometry, and hitTest treats that as a
		// miss.
		return Renderer.isOutside(left, top, width, bottom) ? null 
				: new Bounds(left, Math.min(bottom, top), width, Math.abs(bottom - top));
	}

	@Override
	public String getName() {
		return "Bar";
	}

	@Override
	protected void render(ChartCanvas canvas, PlotRect clientRect, ScalePair scale, 
			SeriesBase series, int minVisibleIndex, int maxVisibleIndex) {

		ChartSeries chartSeries = series.getSeries();

		//width of the bar is based on the minimum distance between adjacent points
		double width = Math.max(scale.distanceX(series.getMinStep(), clientRect) - 2.0, 1.0);
	
        //the y axis position of 0 will be the base of the bar
        double yZero = scale.projectY(0.0, clientRect);
        yZero = Math.max(clientRect.minY, Math.min(clientRect.maxY, yZero));
		
        for (int i = minVisibleIndex; i <= maxVisibleIndex; i++) {
            double left = scale.projectX(chartSeries.getX(i), clientRect) - width / 2.0;
            double y = scale.projectY(chartSeries.getY(i), clientRect);
            double top = Math.max(clientRect.minY, Math.min(clientRect.maxY, y));
            // Taking the smaller of base and top as the rectangle's y and their absolute
            // difference as its height draws bars for values on either side of zero.
            canvas.drawRect(left, Math.min(yZero, top), width, Math.abs(yZero - top));
        }
	}

	@Override
	public boolean hitTest(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, Bounds click, int index) {
		Bounds rect = barBounds(clientRect, scale, series, index);
		return rect == null ? false : rect.intersects(click);
	}

}
