/*
 * Fibonacci fan: lines that start at the first handle and end at the second handle's time, each at
 * a fraction of the vertical handle distance taken from the ratios table. The data-space paint
 * works in the y-scale's scaled space, sets the endpoints of one child line per ratio, and then
 * hands over to the superclass. The canvas paint draws the children with the optional right
 * extension, a guide segment while dirty, and the handles.
 */
package app.drawings;

import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DataTypes;

import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import app.params.Parameter;
import app.style.Color2;

import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;

public class FibonacciFanDrawing extends CompositePattern
{

	protected double[] ratios;

	protected String propertiesTitle = setParameterName("P", "Properties");

	/**
	 * Defaults to true; it is passed as the last flag to drawChildren, with false before it.
	 */
	private Parameter rightExtension;

	public FibonacciFanDrawing()
	{
		super("FibonacciFanLines", "Fibonacci Fan Lines");
		ratios = new double[]
		{
			1, 0.8541019662, 0.7639320225, 0.6180339887, 0.5, 0.3819660113, 0.2360679775, 0.1458980338
		};
		rightExtension = addParameter("P:RE", "Right extension", DataTypes.booleanType, Boolean.valueOf(true));
	}

	@Override public void paint(ChartSeries data, AxisMapping mapping)
	{
		Scale ys = mapping.getScale().getScaleY();
		double x1 = getHandle(0).getTime();
		double y1 = ys.toScale(getHandle(0).getPrice());
		// j advances in step with i, so child k gets ratio k.
		int j = 0;
		double x2 = getHandle(1).getTime();
		double y2 = ys.toScale(getHandle(1).getPrice());
		// Distances are taken after toScale, so ratios divide the scaled axis rather than raw
		// prices.
		double dy = Math.abs(y1 - y2);

		for (int i = 0; i < ratios.length; i++)
		{
			// With y1=100 and y2=60 in scaled units, dy=40; ratio 0.5 gives s12=20 and, since y2
			// is below y1, toy=80, half way toward the second handle.
			double s12 = dy * ratios[i];
			double toy = y2 < y1 ? y1 - s12 : y1 + s12;
			// Both y values are converted back with fromScale, so children receive prices; the
			// start stays at the first handle.
			childAt(j++).setEndpoints(x1, ys.fromScale(y1), x2, ys.fromScale(toy));
		}
		super.paint(data, mapping);
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		super.drawChildren(canvas, scales, plotRect, false, rightExtension.getBoolean());
		
		if (isDirty())
		{
			canvas.setStroke(getStyle());
			canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getBaseColor(), 0.5));
			getHandleList().drawSegment(canvas, scales, plotRect, 0, 1);
		}
		super.drawHandles(canvas, scales, plotRect);
	}

}
