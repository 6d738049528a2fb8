/*
 * Background decoration that shades a band between two data values, either as a vertical strip
 * across the domain axis or as a horizontal strip across the range axis. paint projects both
 * values to screen space and orders them so that the rectangle has a non-negative size. It draws
 * nothing when the band lies wholly outside the plot rectangle. hitTest reports a hit for any
 * bounds.
 */
package app.chart3;

import charting.ChartDecoration;

import lib.drarivan.chart2d.drawings.ChartDrawing;

import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;

import app.chart4.ChartCanvas;

public class RangeMarker extends ChartDecoration
{

	private double startValue;
	private double endValue;
	private RangeMarker.MarkerAxis axis;

	public RangeMarker(double start, double end, RangeMarker.MarkerAxis axis)
	{
		this.endValue = end;
		this.startValue = start;
		this.axis = axis;
		// Background placement keeps the shading behind other chart content.
		setPlacement(Placement.BACKGROUND);
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		canvas.setColor(ChartDrawing.scaleAlpha(getColor(), 10.0));

		// DOMAIN and RANGE are exclusive, so at most one block runs and the early returns only end
		// paint.
		if (axis == MarkerAxis.DOMAIN)
		{
			double a = scales.projectX(startValue, plotRect);
			double b = scales.projectX(endValue, plotRect);
			// The ordering works whichever value is larger or whether the scale is inverted:
			// a=120, b=80 gives x=80 and wd=40.
			double x = a > b ? b : a;
			double y = plotRect.top;
			double wd = a < b ? b - a : a - b;
			double ht = plotRect.height;
			// Skips the band only when it is entirely left or right of the plot; a band that
			// partly overlaps is drawn at its full size.
			if (plotRect.left > x + wd || x > plotRect.left + plotRect.width)
				return;
			canvas.drawRect(x, y, wd, ht);
		}

		if (axis == MarkerAxis.RANGE)
		{
			double a = scales.projectY(startValue, plotRect);
			double b = scales.projectY(endValue, plotRect);
			double x = plotRect.left;
			double y = a > b ? b : a;
			double wd = plotRect.width;
			double ht = a < b ? b - a : a - b;
			// Same test on the vertical extent: the band must end above the plot's top or begin
			// below its bottom to be skipped.
			if (plotRect.top > y + ht || y > plotRect.top + plotRect.height)
				return;
			canvas.drawRect(x, y, wd, ht);
		}
	}

	@Override public boolean hitTest(ScalePair chartScales, PlotRect plotRect, Bounds bounds)
	{
		// Returns true whatever the scales, plot or bounds are.
		return true;
	}

	public static enum MarkerAxis
	{
		DOMAIN, RANGE
	}

}
