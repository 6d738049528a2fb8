/*
 * Fibonacci retracement and extension levels: one horizontal child line per entry of the shared
 * ratios table, each placed at that fraction of the vertical handle distance from the second
 * handle's price. The data-space paint computes levels in y-scale space and converts them back to
 * prices. The canvas paint draws only children that touch the plot, can label each with its
 * percentage and price, and gives the 1.0 and 0.0 levels the full drawing color and the rest a
 * derived color. A guide segment and the handles appear only while the drawing is dirty.
 * FibonacciTimeExtensionDrawing reuses the table and the canvas paint.
 */
package app.drawings;

import java.text.NumberFormat;

import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;

import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import app.params.Parameter;
import app.style.Color2;

import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;

public class FibonacciRetracementDrawing extends CompositePattern
{

	/**
	 * Shared by all instances and by the subclass; child i is drawn and labelled with ratios[i],
	 * so children must be indexed in parallel with this array.
	 */
	protected static double[] ratios = new double[]
	{
	        4.2360679775,
	        3,
	        2.6180339887,
	        2,
	        1.6180339887,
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

	/**
	 * True here; FibonacciTimeExtensionDrawing clears it to move the labels.
	 */
	protected boolean labelsBesideLine;

	/**
	 * One static formatter for every instance; with the percent instance, 0.6180339887 prints as
	 * 62% and 4.2360679775 as 424%.
	 */
	protected static NumberFormat percentFormat = NumberFormat.getPercentInstance();

	protected static DoubleType.MoneyType formatter = new DoubleType.MoneyType();

	protected String propertiesTitle = setParameterName("P", "Properties");

	protected Parameter showLabels;

	public FibonacciRetracementDrawing()
	{
		super("FibonacciRetracements", "Fibonacci Retracements");
		showLabels = addParameter("P:L", "Show Labels", DataTypes.booleanType, Boolean.valueOf(false));
		labelsBesideLine = true;
		// The setting is applied to the shared formatter each time an instance is built.
		percentFormat.setMinimumFractionDigits(0);
	}

	@Override public void paint(ChartSeries data, AxisMapping mapping)
	{
		Scale ys = mapping.getScale().getScaleY();
		double x1 = getHandle(0).getTime();
		// The handles are read crosswise: y1 is the second handle's scaled price and y2 the
		// first's.
		double y1 = ys.toScale(getHandle(1).getPrice());
		double x2 = getHandle(1).getTime();
		double y2 = ys.toScale(getHandle(0).getPrice());
		double dy = Math.abs(y1 - y2);

		for (int i = 0; i < ratios.length; i++)
		{
			double p12 = dy * ratios[i];
			// With the first handle at 200 and the second at 100 (scaled), dy=100 and
			// level=100+100*r. Ratio 0 lands on the second handle, 1 on the first, 0.618 at 161.8,
			// and 4.236 at 523.6.
			double level = y2 < y1 ? y1 - p12 : y1 + p12;
			double price = ys.fromScale(level);
			childAt(i).setEndpoints(x1, price, x2, price);
		}
		super.paint(data, mapping);
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		// Computed once per paint and used for every level other than 1.0 and 0.0.
		Color2 lineColor = ChartDrawing.scaleAlpha(getColor(), 1.50);
		canvas.setFont(getFont());
		canvas.setStroke(getStyle());
		for (int i = 0; i < childCount(); i++)
		{
			// Children outside the plot get no label and are not painted either.
			if (childAt(i).hitTest(scales, plotRect, plotRect.toRect()) == false)
				continue;
			if (showLabels.getBoolean())
			{
				double x = 0, y = 0;
				String s = percentFormat.format(ratios[i]);
				canvas.setColor(getColor());
				if (labelsBesideLine)
				{
					// The percentage ends at the left-hand handle's x, on the level's own height.
					x = Math.min(getHandle(0).getScreenX(scales, plotRect), getHandle(1).getScreenX(scales, plotRect));
					y = childAt(i).getStartPoint().getScreenY(scales, plotRect);
					canvas.drawString(s, x - canvas.stringWidth(s), y);
					s = formatter.display(childAt(i).getStartPoint().y);
					// The price label is right-aligned a space-width short of the smaller of the
					// right-hand handle x and the plot's right edge; it is drawn below, after this
					// branch.
					x = Math.max(getHandle(0).getScreenX(scales, plotRect), getHandle(1).getScreenX(scales, plotRect));
					x = Math.min(x, plotRect.right) - canvas.stringWidth(s + " ");
				}
				else
				{
					// Without beside-line labels, the percentage ends at the child's start x, at
					// the height of whichever handle is higher on screen.
					x = childAt(i).getStartPoint().getScreenX(scales, plotRect);
					y = Math.min(getHandle(0).getScreenY(scales, plotRect), getHandle(1).getScreenY(scales, plotRect));
					x = x - canvas.stringWidth(s);
				}
				// In the beside-line branch this draws the price; otherwise it draws the
				// percentage.
				canvas.drawString(s, x, y);
			}
			childAt(i).setStyle(getStyle());
			// Exact comparisons work because 1.0 and 0.0 appear literally in the table.
			childAt(i).setColor(1.0 == ratios[i] || 0.0 == ratios[i] ? getColor() : lineColor);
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
