/*
 * Draws one straight line at a fixed data value across the whole plot, behind other content:
 * vertical when the kind is Domain and horizontal when it is Range. The Attributes2 accessors
 * expose the value, kind, inversion flag and three colors. getDefaultStyle returns the line color,
 * getMinimum the label color and getMaximum the fill color. hitTest rebuilds the same segment that
 * paint draws and asks the bounds whether they intersect it.
 */
package app.chart3;

import charting.ChartDecoration;

import lib.drarivan.chart2d.drawings.ChartDrawing;

import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;

import app.chart4.ChartCanvas;
import app.style.Color2;

public class ValueLine extends ChartDecoration implements ChartDecoration.Attributes2
{

	/**
	 * Default is black; it is returned by getDefaultStyle, not applied in paint here.
	 */
	private Color2 lineColor = Color2.BLACK;

	/**
	 * Default is white; it is exposed only through getMaximum.
	 */
	private Color2 fillColor = Color2.WHITE;

	/**
	 * Default is blue; it is exposed only through getMinimum.
	 */
	private Color2 labelColor = Color2.BLUE;

	private double value;

	/**
	 * Stored and reported by isInverted; projection in paint and hitTest does not read it.
	 */
	private boolean reversed;

	/**
	 * Only Domain and Range produce output; any other kind makes paint draw nothing and hitTest
	 * return false.
	 */
	private ChartDecoration.Attributes2.AxisType rangeType;

	public ValueLine(double value, AxisType markerType)
	{
		// Defaults the inversion flag to false.
		this(value, markerType, false);
	}

	public ValueLine(double value, AxisType markerType, boolean reverseMapping)
	{
		this.value = value;
		this.rangeType = markerType;
		this.reversed = reverseMapping;
		setPlacement(Placement.BACKGROUND);
	}

	@Override public Color2 getDefaultStyle()
	{
		return lineColor;
	}

	@Override public void paint(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		canvas.setStroke(getStyle());
		// The stroke comes from getStyle, and the color is getColor passed through scaleAlpha.
		canvas.setColor(ChartDrawing.scaleAlpha(getColor(), 2.0));

		if (rangeType == ChartDecoration.Attributes2.AxisType.Domain)
		{
			// A vertical line at the projected x, running the full plot height from its top.
			double x = scales.projectX(value, plotRect);
			double y = plotRect.top;
			double ht = plotRect.height;
			canvas.drawLine(x, y, x, y + ht);
		}

		if (rangeType == ChartDecoration.Attributes2.AxisType.Range)
		{
			// A horizontal line at the projected y, running the full plot width from its left
			// edge.
			double y = scales.projectY(value, plotRect);
			double x = plotRect.left;
			double wd = plotRect.width;
			canvas.drawLine(x, y, x + wd, y);
		}
	}

	@Override public double getValue()
	{
		return value;
	}

	@Override public Color2 getMinimum()
	{
		return labelColor;
	}

	@Override public boolean hitTest(ScalePair scales, PlotRect plotRect, Bounds bounds)
	{
		double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		if (rangeType == ChartDecoration.Attributes2.AxisType.Range)
		{
			// Builds a degenerate zero-height segment that spans the plot width; the Domain branch
			// mirrors this as a zero-width segment spanning the height.
			y2 = y1 = scales.projectY(value, plotRect);
			x1 = plotRect.left;
			x2 = x1 + plotRect.width;
		}
		else if (rangeType == ChartDecoration.Attributes2.AxisType.Domain)
		{
			x2 = x1 = scales.projectX(value, plotRect);
			y1 = plotRect.top;
			y2 = y1 + plotRect.height;
		}
		else
			return false;
		return bounds.intersects(x1, y1, x2, y2);
	}

	@Override public Color2 getMaximum()
	{
		return fillColor;
	}

	@Override public boolean isInverted()
	{
		return reversed;
	}

	@Override public ChartDecoration.Attributes2.AxisType getKind()
	{
		return rangeType;
	}

	public void setLineColor(Color2 c)
	{
		this.lineColor = c;
	}

	public void setLabelColor(Color2 c)
	{
		this.labelColor = c;
	}

	public void setFillColor(Color2 c)
	{
		this.fillColor = c;
	}

	/**
	 * Nothing is cached, so the next paint or hitTest projects the new value.
	 */
	public void setValue(double v)
	{
		this.value = v;
	}

}
