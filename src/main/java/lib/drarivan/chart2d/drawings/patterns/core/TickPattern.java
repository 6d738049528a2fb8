package lib.drarivan.chart2d.drawings.patterns.core;

import java.util.List;

import stats.functions.UnivariateFunction;
import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.DiscreteScale;
import app.chart2.ChartSeries;
import app.style.Color2;

/**
 *         A pattern which is rendered across the entire horizontal axis
 *         by sampling a function at regularly spaced steps. A helper function
 *         which returns the minimum and maximum allowed values for the
 *         interior of the bounds must be implemented.
 * 
 */
public abstract class TickPattern extends ChartDrawing
	{
	/**
	 * A function which defines a minimum and maximum for its x values.
	 */
	public static interface BoundedFunction extends UnivariateFunction
		{
		public double getMin();

		public double getMax();

		@Override
		public double value(double x);
		};

	protected String label2;
	protected double step;
	protected boolean centerValues;
	protected boolean showGuides;

	protected TickPattern(String label, String caption)
		{
		super(label, caption);
		this.label2 = setParameterName("F", "Function Parameter");
		this.step = 16;
		this.centerValues = false;
		this.showGuides = false;
		}

	/**
	 * Returns the pattern function together with its minimum and maximum
	 * bounds.
	 * 
	 * @return Bounded pattern function
	 */
	public abstract BoundedFunction getRange();

	/**
	 * Refresh parameter data from series.
	 * 
	 * @param series
	 *            Data series
	 * @param startX
	 *            Values smaller that startX will be ignored.
	 * @param endX
	 *            Values bigger that endX will be ignored.
	 */
	protected abstract void updateBounds(ChartSeries series, double startX, double endX);

	/**
	 * Refits only the data between the two handles. A null series leaves the current bounds
	 * untouched.
	 */
	@Override
	public void paint(ChartSeries series, AxisMapping mapping)
		{
		if (series != null)
			{
			double start = this.getHandle(0).getX();
			double end = this.getHandle(1).getX();

			this.updateBounds(series, start, end);
			}
		}

	/**
	 * Outputs continuos ticks for the given range. Values will be rendered over
	 * the given x-range.
	 * 
	 * @param canvas
	 *            Current canvas.
	 * @param sp
	 *            Plot axis mapping.
	 * @param bounds
	 *            Plot bounds.
	 * @param func
	 *            Function which represents the range.
	 */
	public void drawTicks(ChartCanvas canvas, ScalePair sp,
			PlotRect bounds, BoundedFunction func)
		{
		// Extent always orders its bounds, so this only fails for other BoundedFunction
		// implementations that report min above max.
		if ( func.getMin() > func.getMax() )
			throw new IllegalArgumentException("min > max");

		// Samples are spaced by the canvas-scaled width of 4 units and rounded up to whole units.
		// This is finer than the spacing hitTest uses.
		final double step = Math.ceil(canvas.transformX(4));
		final double xstart = sp.projectX(func.getMin(), bounds);
		final double xend = sp.projectX(func.getMax(), bounds);

		// Quick exit if completely outside of plot bounds
		if ( (xend < bounds.left) || (xstart > bounds.right) )
			{
			return;
			}

		// The sampled span is clipped to the visible plot, so an infinite min or max only ever
		// covers the plot width.
		double x = Math.max(xstart, bounds.left);
		double xMax = Math.min(xend, bounds.right);
		// Both ends are counted. For x = 10, xMax = 102 and step = 4 this gives ceil(92 / 4) + 1 =
		// 24 samples, and the last one lands at x = 102.
		double numTicks = Math.ceil(Math.abs(x - xMax) / step) + 1;

		// On a discrete scale the curve is evaluated only at the scale's own values whose indices
		// cover the visible span. The read lock keeps that value list stable during the walk.
		if ( sp.getScaleX() instanceof DiscreteScale )
			{
			DiscreteScale sd = (DiscreteScale) sp.getScaleX();

			try
				{
				sd.getReadLock().lock();
				List<Double> values = sd.getValues();

				int min = sd.indexFor(sp.interpolateX(x, bounds));
				int max = sd.indexFor(sp.interpolateX(xMax, bounds));

				// -1 means that no previous point exists yet, so the first value only starts the
				// polyline.
				double x1 = -1, y1 = -1;
				while ( min <= max )
					{
					double x2 = sp.projectX((values.get(min)), bounds);
					double y2 = sp.projectY(func.value(values.get(min)),
							bounds);

					if ( x1 != -1 )
						canvas.drawLine(x1, y1, x2, y2);

					x1 = x2;
					y1 = y2;
					min++;
					}
				}
			finally
				{
				sd.getReadLock().unlock();
				}
			}
		else
			{
			double i = 0;
			double x0 = Double.NaN, y0 = 0;
			while ( i < numTicks )
				{
				// A sample at the same x as the previous one is skipped, which avoids a
				// zero-length segment. The counter still advances, so the loop stays bounded by
				// numTicks.
				if ( x != x0 )
					{
					double y = sp.projectY(func.value(sp.interpolateX(x, bounds)),
							bounds);

					if ( i != 0 )
						canvas.drawLine(x0, y0, x, y);

					x0 = x;
					x += step;
					y0 = y;
					}

				i++;
				}
			}
		}

	/**
	 * Handle points count as hits only while isDirty(). The curve value at each handle's x always
	 * counts.
	 */
	protected boolean hitTest(ScalePair scales,
			PlotRect bounds,
			Bounds cursorBounds, BoundedFunction func)
		{
		final double x1 = this.getHandle(0).getScreenX(scales, bounds);
		final double x2 = this.getHandle(1).getScreenX(scales, bounds);

		if ( this.isDirty() && cursorBounds.contains(x1, this.getHandle(0).getScreenY(scales, bounds)) )
			return true;
		else if ( this.isDirty() && cursorBounds.contains(x2, this.getHandle(1).getScreenY(scales, bounds)) )
			return true;
		else if ( cursorBounds.contains(x1, scales.projectY(func.value(this.getHandle(0).getX()), bounds)) )
			return true;
		else if ( cursorBounds.contains(x2, scales.projectY(func.value(this.getHandle(1).getX()), bounds)) )
			return true;

		if ( func.getMin() > func.getMax() )
			throw new IllegalArgumentException("min > max");

		final double xstart = scales.projectX(func.getMin(), bounds);
		final double xend = scales.projectX(func.getMax(), bounds);

		// Quick exit if completely outside of plot bounds
		if ( (xend < bounds.left) || (xstart > bounds.right) )
			{
			return false;
			}

		// Uses the field step, which draw sets to the canvas-scaled 16 units. Until the first draw
		// it is the constructor default of 16, so hits are checked more coarsely than the curve is
		// drawn.
		final double step = Math.ceil(this.step);
		final double start = Math.max(xstart, bounds.left);
		final double checkRange = Math.abs(start - Math.min(xend, bounds.right));
		final double numTicks = Math.ceil(checkRange / step) + 1;

			double x = start;
			double x0 = 0, y0 = 0;
			double i = 0;
			while ( i < numTicks )
				{
				double y = scales.projectY(func.value(scales.interpolateX(x, bounds)),
						bounds);

				if ( cursorBounds.contains(x, y) )
					return true;

				if ( i != 0 )
					{
					// Segments between samples are tested too, so a cursor lying between two
					// samples still hits.
					if ( cursorBounds.intersectsSegment(x0, y0, x, y) )
						return true;
					}

				x0 = x;
				x += step;
				y0 = y;

				i++;
				}

		return false;
		}

	@Override
	public void draw(ChartCanvas canvas,
			ScalePair scales,
			PlotRect plotBounds)
		{
		// Refreshed on every draw so that hitTest uses the spacing of the last canvas.
		this.step = canvas.transformX(16);

		if ( this.isDirty() )
			{
			// Both handles move to the vertical middle of the plot. The middle is converted back
			// to a data y with interpolateY.
			if ( centerValues )
				{
				final double screenY = scales.interpolateY(plotBounds.top + plotBounds.height / 2,
						plotBounds);

				this.getHandle(0).setY((screenY));
				this.getHandle(1).setY((screenY));
				}

			if ( showGuides )
				{
				final double x0 = this.getHandle(0).getScreenX(scales, plotBounds);
				final double x1 = this.getHandle(1).getScreenX(scales, plotBounds);
				// Guides are a faint band spanning the distance between the handles, plus a
				// half-alpha vertical line at each handle.
				canvas.setStroke(this.getStyle());
				canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getBaseColor(), 0.1));
				canvas.drawRect(Math.min(x0, x1), plotBounds.top, Math.abs(x1 - x0), plotBounds.height);

				canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getBaseColor(), 0.5));
				canvas.drawLine(x0, plotBounds.top, x0, plotBounds.bottom);
				canvas.drawLine(x1, plotBounds.top, x1, plotBounds.bottom);
				}
			}

		canvas.setStroke(this.getStyle());
		canvas.setColor(this.getColor());

		this.drawTicks(canvas, scales, plotBounds, getRange());
		super.drawHandles(canvas, scales, plotBounds);
		}

	@Override
	public boolean intersects(ScalePair scales,
			PlotRect bounds,
			Bounds screenBounds)
		{
		return hitTest(scales, bounds, screenBounds, getRange());
		}
	}
