/*
 * Draws an area chart: the visible points are joined into a polygon closed down to the zero line
 * and filled with the series color at a quarter of its alpha, then the outline is drawn on top by
 * a LineRenderer. Hit testing uses the line segments, not the filled area.
 */
package chart.renderer;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import chart.renderer.Renderer;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import graph.geometry.Bounds;
import graph.geometry.Polyline;
import app.style.Color2;

public class AreaRenderer extends Renderer {

	private LineRenderer lineDelegate = new LineRenderer();

	@Override
	public String getName() {
		return "Area";
	}

	@Override
	protected void render(ChartCanvas canvas, PlotRect clientRect, ScalePair scale,
			SeriesBase series, int minVisibleIndex, int maxVisibleIndex) {
		canvas.setColor(Color2.withAlphaScale(series.getColor(), 0.25));

		ChartSeries chartSeries = series.getSeries();
		double yZero0 = scale.projectY(0, clientRect);
		// Clamping keeps the polygon's base inside the plot when zero is off the visible scale.
		double yZero = Math.max(clientRect.minY, Math.min(clientRect.maxY, yZero0));
		// Capacity is the visible point count plus two baseline corners, so indices 0..9 need 9 +
		// 3 = 12.
		Polyline polygon = new Polyline(maxVisibleIndex - minVisibleIndex + 3);
		for (int i = minVisibleIndex; i <= maxVisibleIndex; i++) {
			double x = scale.projectX(chartSeries.getX(i), clientRect);
			double y = scale.projectY(chartSeries.getY(i), clientRect);
			if (!isOutside(x, y)) {
				if (i == minVisibleIndex) {
					//lower left corner
					polygon.add(x, yZero);
				}
				y = Math.min(clientRect.maxY, y);
				y = Math.max(clientRect.minY, y);
				polygon.add(x, y);
				if (i == maxVisibleIndex) {
					//lower right corner
					polygon.add(x, yZero);
				}
			}
		}
		canvas.fillPolygon(polygon);
		
		canvas.setColor(series.getColor());
		lineDelegate.render(canvas, clientRect, scale, series, minVisibleIndex, maxVisibleIndex);
	}

	@Override
	public boolean hitTest(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, Bounds click, int index) {
		return LineRenderer.isSegmentHit(series, clientRect, scale, click, index, false);
	}

}
