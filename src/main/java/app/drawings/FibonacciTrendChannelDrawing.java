/*
 * Fibonacci trend channel: parallel sloped child lines, one per entry of the ratios table, each
 * running from the lower handle's time to the higher handle's time in y-scale space. Each line is
 * shifted by its ratio times a band height, the vertical handle distance scaled by
 * FibonacciSequence.goldenRatio minus one. The canvas paint draws only children that touch the
 * plot, colors the 1.0 and 0.0 lines with the full drawing color, applies the right-extension
 * parameter to each, and adds a guide and handles while dirty.
 */
package app.drawings;

import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DataTypes;

import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import fibonacci.FibonacciSequence;
import app.params.Parameter;
import app.style.Color2;

import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;

public class FibonacciTrendChannelDrawing extends CompositePattern
{

	protected double[] ratios;

	protected String propertiesTitle;

	private Parameter rightExtension;

	public FibonacciTrendChannelDrawing()
	{
		super("FibonacciTrendChannel", "Fibonacci Trend Channel");
		ratios = new double[]
		{
		        1.0,
		        0.8541019662,
		        0.7639320225,
		        0.6180339887,
		        0.5,
		        0.3819660113,
		        0.2360679775,
		        0.1458980338,
		        0.0
		};
		propertiesTitle = setParameterName("P", "Properties");
		// Defaults to true; it is read through isRightExtension at every canvas paint.
		rightExtension = addParameter("P:RE", "Right extension", DataTypes.booleanType, Boolean.valueOf(true));
	}

	@Override public void paint(ChartSeries data, AxisMapping mapping)
	{
		Scale ys = mapping.getScale().getScaleY();
		double x1 = getHandle(0).getTime();
		double y1 = ys.toScale(getHandle(0).getPrice());
		double x2 = getHandle(1).getTime();
		double y2 = ys.toScale(getHandle(1).getPrice());
		double dy = Math.abs(y1 - y2);

		double initY = dy * (FibonacciSequence.goldenRatio - 1.0);
		// Despite its name, low holds the larger scaled value.
		double low = Math.max(y1, y2);
		double limy1 = low - initY;
		for (int i = 0; i < ratios.length; i++)
		{
			double deltaY = initY * ratios[i];
			// Every line starts at the smaller scaled value plus its offset and ends at the larger
			// value minus the band plus the same offset, so all lines share one slope. If the band
			// is 60 with handles at 100 and 200, ratio 0.5 runs from 130 to 170, ratio 0 from 100
			// to 140, and ratio 1 from 160 to 200.
			double tmpy1 = y1 >= y2 ? y2 + deltaY : y1 + deltaY;
			double deltaY2 = ratios[i] * initY;
			double tmpy2 = limy1 + deltaY2;
			// The start takes the time of the handle with the smaller scaled price and the end the
			// other handle's time; equal prices give x2 for both.
			double tmpx1 = y1 < y2 ? x1 : x2;
			double tmpx2 = y1 > y2 ? x1 : x2;
			double v1 = ys.fromScale(tmpy1);
			double v2 = ys.fromScale(tmpy2);
			// A line with invalid values is skipped, leaving that child's earlier endpoints in
			// place.
			if (ChartDrawing.hasInvalid(tmpx1, v1, tmpx2, v2) == false)
				childAt(i).setEndpoints(tmpx1, v1, tmpx2, v2);
		}
		super.paint(data, mapping);
	}

	public boolean isRightExtension()
	{
		return rightExtension.getBoolean();
	}

	public void setRightExtended(boolean b)
	{
		// The new value reaches the children on the next canvas paint through setRightExtended.
		rightExtension.setValue(b);
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		// Computed once per paint for the inner lines.
		Color2 lineColor = ChartDrawing.scaleAlpha(getColor(), 1.5);
		
		for (int i = 0; i < childCount(); i++)
		{
			if (childAt(i).hitTest(scales, plotRect, plotRect.toRect()) == false)
				continue;
				
			childAt(i).setStyle(getStyle());
			// Ratios and children share indexes, so the channel edges at 1.0 and 0.0 get the full
			// color.
			childAt(i).setColor(1.0 == ratios[i] || 0.0 == ratios[i] ? getColor() : lineColor);
			childAt(i).setRightExtended(isRightExtension());
			childAt(i).paint(canvas, scales, plotRect);
		}

		if (isDirty())
		{
			canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getBaseColor(), 0.5));
			getHandleList().drawSegment(canvas, scales, plotRect, 0, 1);
			super.drawHandles(canvas, scales, plotRect);
		}
	}

}
