/*
 * Vertical lines at Fibonacci-spaced times, each spanning between the two handle prices. The
 * data-space paint puts children 0 and 1 at the handle times and children 2 through 24 at offsets
 * from the handle with the smaller scaled x. Any line that falls outside the scale or is invalid
 * collapses to zero endpoints. The canvas paint only draws the children, extended at both ends
 * when the Extension parameter is on.
 */
package app.drawings;

import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DataTypes;

import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import fibonacci.FibonacciSequence;
import app.params.Parameter;

import graph.geometry.AxisMapping;
import graph.geometry.PixelPoint;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;

public class FibonacciTimeZonesDrawing extends CompositePattern
{

	protected String propertiesTitle = setParameterName("P", "Properties");

	private Parameter extension;

	public FibonacciTimeZonesDrawing()
	{
		super("FibonacciTimeZones", "Fibonacci Time Zones");
		extension = addParameter("P:E", "Extension", DataTypes.booleanType, Boolean.valueOf(false));
	}

	@Override public void paint(ChartSeries data, AxisMapping mapping)
	{
		Scale xscale = mapping.getScale().getScaleX();

		PixelPoint p1 = getHandle(0);
		PixelPoint p2 = getHandle(1);

		double x1 = xscale.toScale(p1.getTime());
		double y1 = p1.getPrice();
		double x2 = xscale.toScale(p2.getTime());
		double y2 = p2.getPrice();
		// Spacing is measured after toScale, so offsets are multiples of the scaled handle
		// distance.
		double dx = Math.abs(x1 - x2);
		double low = Math.min(x1, x2);

		// The first two lines use the raw handle times without a scale round trip.
		childAt(0).setEndpoints(p1.getTime(), y1, p1.getTime(), y2);
		childAt(1).setEndpoints(p2.getTime(), y1, p2.getTime(), y2);

		for (int i = 2; i < 25; i++)
		{
			// As with the levels drawing, a fibonacci result of 1 puts the line at low and a
			// result of 2 at low + dx.
			double factor = FibonacciSequence.fibonacci(i - 1) - 1.0;
			double xValue = low + factor * dx;
			double localMap = xscale.fromScale(xValue);
			// Both conditions must hold; otherwise the line is collapsed below instead of drawn.
			if (xscale.contains(xValue) && ChartDrawing.hasInvalid(localMap, y1, localMap, y2) == false)
			{
				childAt(i).setEndpoints(localMap, y1, localMap, y2);
			}
			else
			{
				childAt(i).setEndpoints(0, 0, 0, 0);
			}
		}
		super.paint(data, mapping);
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		boolean extend = extension.getBoolean();
		// The same flag controls both extension arguments.
		super.drawChildren(canvas, scales, plotRect, extend, extend);
	}

}
