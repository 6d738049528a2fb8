/*
 * Turns the retracement ratios into vertical lines along the time axis. Each ratio places a line
 * at that fraction of the horizontal handle distance, measured from the first handle in x-scale
 * space, and the line spans the two handle prices. The inherited canvas paint does the drawing;
 * because labelsBesideLine is false, each percentage sits to the left of its line at the height of
 * the handle that is higher on screen.
 */
package app.drawings;

import lib.drarivan.chart2d.drawings.ChartDrawing;

import app.chart2.ChartSeries;

import graph.geometry.AxisMapping;
import graph.scale.Scale;

public class FibonacciTimeExtensionDrawing extends FibonacciRetracementDrawing
{

	public FibonacciTimeExtensionDrawing()
	{
		// The implicit super() has already set the flag to true, so this assignment overrides it.
		labelsBesideLine = false;
	}

	@Override public void paint(ChartSeries data, AxisMapping mapping)
	{
		Scale xs = mapping.getScale().getScaleX();
		double x1 = xs.toScale(getHandle(0).getTime());
		double y1 = getHandle(0).getPrice();
		double x2 = xs.toScale(getHandle(1).getTime());
		double y2 = getHandle(1).getPrice();
		double dx = Math.max(x1, x2) - Math.min(x1, x2);

		for (int i = 0; i < ratios.length; i++)
		{
			double extension = dx * ratios[i];
			// With x1=10 and x2=30 scaled, dx=20; ratio 1.6180339887 gives tx=42.36, and lines
			// extend toward and past the second handle.
			double tx = x2 < x1 ? x1 - extension : x1 + extension;
			double ms = xs.fromScale(tx);
			// Lines outside the scale's visible range, or with invalid values, collapse to
			// all-zero endpoints.
			if (xs.contains(tx) && ChartDrawing.hasInvalid(ms, y1, ms, y2) == false)
			{
				// range is visible so draw it
				childAt(i).setEndpoints(ms, y1, ms, y2);
			}
			else
			{
				// don't draw it because it is not in the visible
				// region or not valid
				childAt(i).setEndpoints(0, 0, 0, 0);
			}
		}
		// super.paint would run the retracement's horizontal-level computation and overwrite these
		// endpoints, so paintChildren is called directly.
		super.paintChildren(data, mapping);
	}

	/**
	 * The superclass constructor registered retracement names, so both identifiers are overridden
	 * here.
	 */
	@Override public String describe()
	{
		return "Fibonacci Time Extensions";
	}

	@Override public String getName()
	{
		return "FibonacciTimeExtensions";
	}

}
