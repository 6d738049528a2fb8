/*
 * Draws a series as a step graph by calling a LineRenderer's drawLine with the step flag, and hit
 * tests with the same flag, so clicks are matched against the horizontal-then-vertical path that
 * was drawn.
 */
package chart.renderer;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import chart.renderer.Renderer;
import app.chart2.SeriesBase;
import graph.geometry.Bounds;

public class StepRenderer extends Renderer {

	private LineRenderer lineDelegate = new LineRenderer();

	@Override
	public String getName() {
		return "Step";
	}

	@Override
	public void render(ChartCanvas canvas, PlotRect clientRect, ScalePair scale, 
			SeriesBase series, int minVisibleIndex, int maxVisibleIndex) {
		this.lineDelegate.drawLine(canvas, clientRect, scale, series, 
    		minVisibleIndex, maxVisibleIndex, true);
	}

	@Override
	public boolean hitTest(PlotRect clientRect, ScalePair scale, 
			SeriesBase series, Bounds click, int index) {
		return LineRenderer.isSegmentHit(series, clientRect, scale, click, index, true);
	}
}
