package app.drawings;

import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;

import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import fibonacci.FibonacciSequence;
import app.params.Parameter;

import graph.geometry.AxisMapping;
import graph.geometry.PixelPoint;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;

public class FibonacciLevelsDrawing extends CompositePattern
{

	/**
	 * Static, so every instance of this drawing formats prices with the same object.
	 */
	protected static DoubleType.MoneyType formatter = new DoubleType.MoneyType();

	protected String propertiesTitle = setParameterName("P", "Properties");

	private Parameter extension;

	private Parameter showLabels;

	public FibonacciLevelsDrawing()
	{
		super("FibonacciLevels", "Fibonacci Levels");
		extension = addParameter("P:E", "Extension", DataTypes.booleanType, Boolean.valueOf(false));
		showLabels = addParameter("P:L", "Show Labels", DataTypes.booleanType, Boolean.valueOf(false));
	}

	@Override public void paint(ChartSeries data, AxisMapping mapping)
	{
		Scale ys = mapping.getScale().getScaleY();
		PixelPoint p1 = getHandle(0);
		PixelPoint p2 = getHandle(1);

		double x1 = p1.getTime();
		double y1 = ys.toScale(p1.getPrice());
		double x2 = p2.getTime();
		double y2 = ys.toScale(p2.getPrice());
		double dy = Math.abs(y1 - y2);
		double low = Math.min(y1, y2);

		// The first two children use the raw handle prices without a scale round trip.
		childAt(0).setEndpoints(x1, p1.getPrice(), x2, p1.getPrice());
		childAt(1).setEndpoints(x1, p2.getPrice(), x2, p2.getPrice());

		// Fills children 2 through 24, which is 23 levels.
		for (int i = 2; i < 25; i++)
		{
			// The factor is one less than fibonacci(i - 1): a result of 1 places the level at low,
			// and a result of 2 places it at low + dy.
			double factor = FibonacciSequence.fibonacci(i - 1) - 1.0;
			// low is the smaller scaled value, so every level is a whole or scaled multiple of dy
			// away from the lower handle.
			double y = low + factor * dy;
			double py = ys.fromScale(y);
			// A level whose converted price is invalid is skipped, so that child keeps whatever
			// endpoints it held before.
			if (ChartDrawing.hasInvalid(x1, py, x2, py))
				continue;
			childAt(i).setEndpoints(x1, py, x2, py);
		}

		super.paint(data, mapping);
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		boolean extend = extension.getBoolean();
		super.drawChildren(canvas, scales, plotRect, extend, extend);
		canvas.setFont(getFont());
		canvas.setColor(getColor());
		
		for (int i = 0; i < childCount(); i++)
		{
			// hitTest against the whole plot rectangle limits labels to levels that touch the
			// visible plot.
			if (childAt(i).hitTest(scales, plotRect, plotRect.toRect()) && showLabels.getBoolean())
			{
				// This is the right-hand handle's screen x, whichever handle that is.
				double x_1 = Math.max(getHandle(0).getScreenX(scales, plotRect), getHandle(1).getScreenX(scales, plotRect));
				double y = childAt(i).getStartPoint().getScreenY(scales, plotRect);
				String max = formatter.display(childAt(i).getStartPoint().y);

				// The text ends one space-width before the smaller of that x and the plot's right
				// edge, so it stays inside the plot.
				canvas.drawString(max, Math.min(x_1, plotRect.right) - canvas.stringWidth(max + " "), y);
				
			}
		}
	}

}
