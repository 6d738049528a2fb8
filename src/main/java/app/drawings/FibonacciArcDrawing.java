/*
 * Draws Fibonacci arcs: concentric half-ellipses centred on the first handle, each sized by one
 * entry of the ratios table times the distance between the handles on screen. computeArcs rebuilds
 * a reusable ArcShape array from the current screen positions of both handles, and both draw and
 * intersects call it, so the shapes follow the latest scales. draw strokes and fills every arc,
 * adds guide lines while the drawing is dirty, and then draws the handles.
 */
package app.drawings;

import lib.drarivan.chart2d.drawings.ChartDrawing;

import app.chart4.ChartCanvas;
import app.style.Color2;

import graph.geometry.ArcShape;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

public class FibonacciArcDrawing extends ChartDrawing
{

	/**
	 * Its length is fixed at ratios.length in the constructor, and computeArcs loops over
	 * arcs.length, indexing ratios with the same index.
	 */
	protected ArcShape[] arcs;

	protected double[] ratios = {1, 0.8541019662, 0.7639320225, 0.6180339887, 0.5, 0.3819660113, 0.2360679775, 0.1458980338};

	public FibonacciArcDrawing()
	{
		super("FibonacciArc", "Fibonacci Arc");
		arcs = new ArcShape[ratios.length];
	}

	private ArcShape[] computeArcs(ScalePair scales, PlotRect r)
	{

		// Handle positions are read in screen coordinates, so arc sizes are in pixels, not data
		// units.
		double xs = getHandle(0).getScreenX(scales, r);
		double ys = getHandle(0).getScreenY(scales, r);
		double xe = getHandle(1).getScreenX(scales, r);
		double ye = getHandle(1).getScreenY(scales, r);

		double dx = Math.abs(xs - xe);
		double dy = Math.abs(ys - ye);
		// The start angle is 0 when the second handle is higher on screen (smaller y) and 180
		// otherwise; every arc sweeps 180 degrees from it.
		int originAngle = ye < ys ? 0 : 180;

		for (int j = 0; j < arcs.length; j++)
		{
			// Each shape is allocated once and then only reset, so repeated paints do not
			// allocate.
			if (arcs[j] == null)
				arcs[j] = new ArcShape();
			// With dx=50, dy=30 and ratio 0.5, wd=50 and ht=30, so the box spans xs-25 to xs+25
			// and ys-15 to ys+15, centred on the first handle.
			double wd = (2 * dx) * ratios[j];
			double ht = (2 * dy) * ratios[j];
			double x0 = xs - wd / 2;
			double y0 = ys - ht / 2;
			arcs[j].setArc(x0, y0, wd, ht, originAngle, 180, 0);
		}

		return arcs;
	}

	@Override public void draw(ChartCanvas canvas, ScalePair scales, PlotRect plotRect)
	{
		ArcShape[] arcs = computeArcs(scales, plotRect);
		canvas.setStroke(getStyle());
		Color2 fillColor = ChartDrawing.scaleAlpha(getColor(), 20);
		for (ArcShape arc : arcs)
		{
			// The color is reset every pass because the fill call below leaves the fill color on
			// the canvas.
			canvas.setColor(getColor());
			canvas.drawArc(arc);
			canvas.setColor(fillColor);
			canvas.fillArc(arc);
		}

		if (isDirty())
		{
			// draw handles at points
			canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getBaseColor(), 1.0));
			getHandleList().drawSegment(canvas, scales, plotRect, 0, 1);

			canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getBaseColor(), 0.5));
			
			double x1 = getHandle(0).getScreenX(scales, plotRect);
			double y1 = getHandle(0).getScreenY(scales, plotRect);
			double x2 = getHandle(1).getScreenX(scales, plotRect);
			// The guides are 45-degree diagonals from the first handle to the second handle's x:
			// x1=100, y1=200, x2=160 gives ends at (160,260) and (160,140).
			double d2 = x2 - x1;
			canvas.drawLine(x1, y1, x2, y1 + 1.0 * d2);
			canvas.drawLine(x1, y1, x2, y1 + -1.0 * d2);

		}
		super.drawHandles(canvas, scales, plotRect);
	}

	@Override public boolean intersects(ScalePair scales, PlotRect plotRect, Bounds r)
	{
		// Recomputing here makes hit tests match what would be drawn now; the first arc that meets
		// r ends the loop.
		ArcShape[] arcs = computeArcs(scales, plotRect);
		for (ArcShape arc : arcs)
			if (arc.intersects(r))
				return true;
		return false;
	}

}
