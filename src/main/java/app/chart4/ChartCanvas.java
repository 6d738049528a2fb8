package app.chart4;

import app.chart.ChartDefaults;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import graph.geometry.ArcShape;
import graph.geometry.Bounds;
import graph.geometry.LineSegment;

/**
 * The {@code ChartCanvas} class is an abstract model of a drawing canvas; subclasses implement
 * the primitive drawing operations.
 */

public abstract class ChartCanvas {

	/**
	 * These defaults are copied from ChartDefaults when the canvas is built; reassigning those
	 * fields later leaves existing canvases unchanged.
	 */
	private Color2 color = ChartDefaults.defaultColorC;

	private Font font = ChartDefaults.defaultLineStyle;

	private Stroke stroke = ChartDefaults.defaultPointStyle;

	/**
	 * Every canvas starts with the one shared DEFAULT instance, so setFillColor or setBorderColor
	 * on it affects all of them.
	 */
	private ChartTheme theme = ChartTheme.DEFAULT;
    
    /**
	 * Save the state of the canvas.
	 */
	public abstract void save();

	/**
	 * Restore the state of the canvas.
	 */
	public abstract void restore();;
	
	/**
	 * Draws an arc onto the {@code ChartCanvas} with the given bounds, start angle and
	 * angular span in degrees.
	 */
	public abstract void drawArc(double x, double y, double w, double h, double radialOffset, double radialSpan);

	/**
	 * Draws the given arc onto the {@code ChartCanvas}; does nothing for {@code null}.
	 */
	public void drawArc(final ArcShape arc) {
		if (arc!=null) {
			drawArc(arc.x,arc.y,arc.width,arc.height,arc.startAngle,arc.sweepAngle);
		}
	}

	/**
	 * Draws a line on the {@code ChartCanvas} from (x1,y1) to (x2,y2).
	 * 
	 */
	public abstract void drawLine(double x1, double y1, double x2, double y2);

	/**
	 * Draws a line on the {@code ChartCanvas} from (x1,y1) to (x2,y2).
	 * 
	 */
	public void drawLine(final LineSegment line) {
		if (line!=null) {
			drawLine(line.x1,line.y1,line.x2,line.y2);
		}
	}

	/**
	 * Draws an oval on the {@code ChartCanvas} as a full 360-degree arc.
	 * 
	 */
	public void drawOval(double x, double y, double w, double h) {
		// Draws a full 360-degree arc starting at 0, so subclasses only have to implement arcs.
		drawArc(x,y,w,h,0,360);
	}

	/**
	 * Draws a hollow polyline on the {@code ChartCanvas} through the given points of (x,y) pairs.
	 * 
	 */
	public void drawPolyline(final double[] xPoints, final double[] yPoints,
			int nPoints) {
		// Starting at 1 pairs each point with its predecessor, so 3 points draw 2 segments and
		// fewer than 2 draw nothing. An nPoints larger than either array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 1; i < nPoints; i++) {
			drawLine(xPoints[i-1],yPoints[i-1],xPoints[i],yPoints[i]);
		}
	}

	/**
	 * Draws a rectangle outline on the {@code ChartCanvas} with the given position and size.
	 * 
	 */
	public abstract void drawRect(double x, double y, double w, double h);

	/**
	 * Draws a rectangle outline on the {@code ChartCanvas}; does nothing for {@code null}.
	 * 
	 */
	public void drawRect(final Bounds b) {
		if (b!=null) {
			drawRect(b.x,b.y,b.width,b.height);
		}
	}

	/**
	 * Clips drawing to the rectangle with the given position and size until the next restore.
	 * 
	 */
	public abstract void clipRectangle(double x, double y, double w, double h);

	public abstract double getAscent();

	public abstract double getDescent();

	public abstract double getLeading();

	/**
	 * Sum of ascent, descent and leading.
	 */
	public double getSpan() { return getAscent()+getDescent()+getLeading(); }

	public abstract double transformX(double coord);

	/**
	 * Fills an arc on the {@code ChartCanvas} with the given bounds, start angle and
	 * angular span in degrees.
	 */
	public abstract void fillArc(double x, double y, double w, double h,
			double startAngle, double arcAngle);

	/**
	 * Fills the given arc on the {@code ChartCanvas}; does nothing for {@code null}.
	 */
	public void fillArc(final ArcShape arc) {
		if (arc!=null) {
			fillArc(arc.x,arc.y,arc.width,arc.height,arc.startAngle,arc.sweepAngle);
		}
	}

	/**
	 * Fills an oval on the {@code ChartCanvas} as a full 360-degree arc.
	 * 
	 */
	public void fillOval(double x, double y, double w, double h) {
		fillArc(x,y,w,h,0,360);
	}

	/**
	 * Fills a polygon on the {@code ChartCanvas} through the given points of (x,y) pairs.
	 * 
	 */
	public void fillPolygon(final graph.geometry.Polyline fillables) {
		if (fillables!=null) {
			// Only the first count points of the polygon are used.
			fillPolygonPoints(fillables.xs,fillables.ys,fillables.count);
		}
	}

	/**
	 * Fills a polygon on the {@code ChartCanvas} through the given points of (x,y) pairs.
	 * 
	 */
	public abstract void fillPolygonPoints(final double[] xPoints, final double[] yPoints,
			int nPoints);

	/**
	 * Draw a {@code String} on the {@code ChartCanvas}.
	 * 
	 */
	public abstract void drawString(String str, double x, double y);

	/**
	 * Draw a {@code String} on the {@code ChartCanvas} with the given orientation.
	 * 
	 */
	public abstract void drawStringOriented(String str, double a, double b, Orientation orient);

	/**
	 * Fills a rectangle on the {@code ChartCanvas} with the given position and size.
	 * 
	 */
	public abstract void fillRect(double x, double y, double w, double h);

	/**
	 * Fills a rectangle on the {@code ChartCanvas}; does nothing for {@code null}.
	 * 
	 */
	public void fillRect(final Bounds b) {
		if (b!=null) {
			fillRect(b.x,b.y,b.width,b.height);
		}
	}

	/**
	 * Measure the width of a text on this canvas.
	 */
	public abstract double stringWidth(String text);

	/**
	 * Snapshot of the canvas font and extents.
	 */

	public static class Layout {
		public double span=0D;
		public double left=0D;
		public double right=0D;
		public double top=0D;
		public Font font;
	}

	/**
	 * Shorten the text to be visible withn a granted number of pixels.
	 */
	public String ellipsizeText(String value,double width) {
		// Measures the whole text once, then estimates the cut from the average character width.
		return ellipsizeTextTo(value,stringWidth(value),width);
	}

	/**
	 * Shorten the text to be visible within a granted number of pixels, using text estimated width.
	 */
	public String ellipsizeTextTo(final String value,final double datumWidth,final double datumRegion) {
		String shortened=value;
		if (shortened!=null) {
			// The negated test also takes the shortening path when either width is NaN.
			if (!(datumWidth<=datumRegion)) {
				// Example: a 12-character text 120 wide gives 10 per character; a region of 55
				// allows 5 characters, which becomes "He...".
				final double approximateCharacterWidth=datumWidth/shortened.length();
				final int approximateCharacterRegion=(int)Math.floor(datumRegion/approximateCharacterWidth);
				shortened=truncateString(shortened,approximateCharacterRegion);
			}
		}
		return shortened;
	}

	private static String truncateString(String value,int span) {
		String truncated=value;
		if (truncated!=null) {
			// texts shorter than three characters are left as they are
			if (value.length()>span && value.length()>=3) {
				final String elipsis="...";
				// Reserves three places for the ellipsis. A span below 3 leaves just "...", which
				// can be wider than the span.
				span=span-3;
				if (span>=0) {
					truncated=value.substring(0,span)+elipsis;
				} else {
					truncated=elipsis;
				}
			}
		}
		return truncated;
	}

	public static enum Orientation {
		HORIZONTAL,VERTICAL;
	}

	public Color2 getColor2() { return color; }

	public Font getFont() { return font; }

	/**
	 * Returns a new snapshot on each call; later canvas changes do not update it.
	 */
	public Layout getLayout() { 
		Layout t=new Layout();
		t.font=getFont();
		t.left=getAscent();
		t.right=getDescent();
		t.top=getLeading();
		t.span=getSpan();
		return t;
	}

	public Stroke getStroke() { return stroke; }

	public ChartTheme getTheme() { return theme; }

	public void setColor(Color2 value) { color=value; }

	public void setFont(Font value) { font=value; }

	public void setStroke(Stroke value) { stroke=value; }

	public void setTheme(ChartTheme value) { theme=value; }

	/**
	 * Returns true at the first NaN or infinite argument and false for no arguments.
	 */
	protected static boolean hasNonFinite(double... args) {
		for (int i=0; i<args.length; i++) {
			if (Double.isNaN(args[i])) {
				return true;
			}
			if (Double.isInfinite(args[i])) {
				return true;
			}
		}
		return false;
	}

}
