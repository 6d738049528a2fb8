/*
 * Adapts the abstract ChartCanvas drawing calls of the chart library to an Android Canvas through
 * one shared Paint, Path and RectF. The style setters (color, font, stroke) update both the
 * superclass state and the Paint, and each draw method then sets only the paint style (fill or
 * stroke) before drawing. A Canvas must be supplied with setCanvas before any draw, save, restore
 * or clip call, since all of them go to that field. The two nested themes build ChartTheme objects
 * from color resources and the user's font and color settings, and also write process-wide chart
 * defaults.
 */
package org.drarivan.app.components.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import app.chart.ChartDefaults;
import app.chart4.ChartCanvas;
import app.chart4.ChartTheme;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;

// Draws the chart library's output onto an android.graphics.Canvas
public class ChartRenderer extends ChartCanvas {
	/**
	 * Single Paint holding the current color, typeface, text size, stroke width and dash effect;
	 * draw methods only switch its style between FILL and STROKE.
	 */
	private Paint paint;
	/**
	 * Reused for every polyline and reset after each draw, so no path data carries over between
	 * calls.
	 */
	private Path path;
	/**
	 * Reused arc bounds, overwritten on each drawArc or fillArc call.
	 */
	private RectF bounds;
	/**
	 * Target of all drawing; only setCanvas gives it a Canvas.
	 */
	private Canvas canvas;
	private Typeface plainTypeface, boldTypeface, italicTypeface, boldItalicTypeface;
	private Resources resources;
	/**
	 * Whole-number multiplier for stroke widths, at least 1 once the constructor computes it.
	 */
	private float strokeScale;
	/**
	 * Ratio of the screen's densityDpi to 160, used by transformX; for example 480 dpi gives 3.0.
	 * Stays 1 if the constructor fails before computing it.
	 */
	private double densityScale;

	/**
	 * Light palette: axis, label, point, line and grid colors from light_chart resources, the
	 * third color from the dialog background theme attribute, and the drawing color and three font
	 * sizes from user settings.
	 */
	public static class LightChartTheme extends ChartTheme {
		public LightChartTheme(Context context){
			super(
					solidStyle(context.getResources().getColor(R.color.light_chart_axis)),
					solidStyle(context.getResources().getColor(R.color.light_chart_label_text)),
					solidStyle(UiHelper.getThemeColor(context, R.attr.dialog_color_background)),
					solidStyle(context.getResources().getColor(R.color.light_chart_point_color)),
					solidStyle(context.getResources().getColor(R.color.light_chart_line_color)),
					solidStyle(context.getResources().getColor(R.color.light_chart_grid_color)),
					solidStyle(((Color2) AppSettings.drawColorPref.getValue()).getArgb()),
					scaledFont(context, (Font) AppSettings.smallFontSizePref.getValue()),
					scaledFont(context, (Font) AppSettings.normalFontSizePref.getValue()),
					scaledFont(context, (Font) AppSettings.largeFontSizePref.getValue())
			);

			// Border and fill colors come from the up and down color settings, read once when the
			// theme is built; later setting changes need a new theme.
			setBorderColor(solidStyle(((Color2) AppSettings.upColorPref.getValue()).getArgb()));
			setFillColor(solidStyle(((Color2) AppSettings.downColorPref.getValue()).getArgb()));

			// These assignments change static ChartDefaults, so every theme constructed overwrites
			// them and the most recently built theme decides the defaults for all charts.
			ChartDefaults.defaultLineStyle = getLabelFont();
			ChartDefaults.defaultSecondaryColor = solidStyle(context.getResources().getColor(R.color.light_chart_point_color2));
		}
	}
	
	/**
	 * Same layout as LightChartTheme with dark_chart resources; its third color comes from a color
	 * resource instead of a theme attribute.
	 */
	public static class DarkChartTheme extends ChartTheme {
		public DarkChartTheme(Context context){
			super(
				solidStyle(context.getResources().getColor(R.color.dark_chart_axis)),
				solidStyle(context.getResources().getColor(R.color.dark_chart_label_text)),
				solidStyle(context.getResources().getColor(R.color.dark_chart_held_point_color)),
				solidStyle(context.getResources().getColor(R.color.dark_chart_point_color)),
				solidStyle(context.getResources().getColor(R.color.dark_chart_line_color)),
				solidStyle(context.getResources().getColor(R.color.dark_chart_grid_color)),
				solidStyle(((Color2) AppSettings.drawColorPref.getValue()).getArgb()),
				scaledFont(context, (Font) AppSettings.smallFontSizePref.getValue()),
				scaledFont(context, (Font) AppSettings.normalFontSizePref.getValue()),
				scaledFont(context, (Font) AppSettings.largeFontSizePref.getValue())
			);

			setBorderColor(solidStyle(((Color2) AppSettings.upColorPref.getValue()).getArgb()));
			setFillColor(solidStyle(((Color2) AppSettings.downColorPref.getValue()).getArgb()));

			ChartDefaults.defaultLineStyle = getLabelFont();
			ChartDefaults.defaultSecondaryColor = solidStyle(context.getResources().getColor(R.color.dark_chart_point_color2));
		}
	}
	
	/**
	 * Wraps a packed ARGB int in a Color2.
	 */
	public static Color2 solidStyle(int color){
		return new Color2(color);
	}
	
	/**
	 * Keeps the font's family and style and converts its size with UiHelper.spToPx, so setFont can
	 * pass the size straight to Paint.setTextSize.
	 */
	public static Font scaledFont(Context context, Font font){
		return new Font(font.getFamily(), font.getStyle(), UiHelper.spToPx(context, font.getSize()));
	}

	/**
	 * Dash intervals in pixels as on/off pairs with zero phase; for example {5, 10} draws 5 pixels
	 * then skips 10. They are not multiplied by strokeScale, so dash lengths stay the same on
	 * dense screens while line widths grow.
	 */
	private static final DashPathEffect dotPathEffect = new DashPathEffect(new float[]{5, 10}, 0);
	private static final DashPathEffect spacedDotPathEffect = new DashPathEffect(new float[]{5, 20}, 0);
	private static final DashPathEffect dashPathEffect = new DashPathEffect(new float[]{10, 10}, 0);
	private static final DashPathEffect shortDashPathEffect = new DashPathEffect(new float[]{20, 20}, 0);
	private static final DashPathEffect longDashPathEffect = new DashPathEffect(new float[]{20, 30}, 0);

	/**
	 * Builds the paint state from the superclass's current font, color and stroke, then applies
	 * the theme and the device scale.
	 */
	public ChartRenderer(ChartTheme theme, Context context){
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.path = new Path();
		this.bounds = new RectF(0,0,0,0);
		this.canvas = canvas;
		this.densityScale = 1; 
		this.strokeScale = 1;
		
		this.resources = context.getResources();
		// Any exception here is printed and swallowed, leaving the renderer with whatever fields
		// were set before it, such as scale factors of 1.
		try {
			// Update style
			setFont(super.getFont());
			setColor(super.getColor2());
			setStroke(super.getStroke());
			
			// Update theme colors
			setTheme(theme);

			// Update device scale
			this.densityScale = resources.getDisplayMetrics().densityDpi / 160.0;
			// Floors the display density and clamps it to at least 1: density 2.625 gives 2,
			// density 0.75 gives 1.
			strokeScale = (float)Math.max(1,Math.floor(getMetrics().density));
			// Replaces the width that setStroke applied above with one unit at the new scale.
			paint.setStrokeWidth(1 * strokeScale);
			
			// Update fonts 
			String family = UiHelper.getThemeString(context, R.attr.font_family);
			// Each style variant is created once from the theme's font family name; setFont
			// chooses among these by the font's style string.
			plainTypeface = Typeface.create(family, Typeface.NORMAL);
			italicTypeface = Typeface.create(family, Typeface.ITALIC);
			boldTypeface = Typeface.create(family, Typeface.BOLD);
			boldItalicTypeface = Typeface.create(family, Typeface.BOLD_ITALIC);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	private DisplayMetrics getMetrics(){
		return resources.getDisplayMetrics();
	}
	
	/**
	 * save and restore go straight to the Canvas, so calls must be paired as Canvas requires.
	 */
	@Override
	public void restore(){
		canvas.restore();
	}
	
	@Override
	public void save(){
		canvas.save();
	}
	
	@Override
	public void setColor(Color2 value) {
		super.setColor(value);
		paint.setColor(value.toInt());
	}

	/**
	 * Matches the style string exactly; any other value selects the plain typeface. The font size
	 * is used directly as the pixel text size.
	 */
	@Override
	public void setFont(Font value) {
		super.setFont(value);
		switch(value.getStyle()){
			case "Bold Italic":
				paint.setTypeface(boldItalicTypeface);
				break;
			case "Italic":
				paint.setTypeface(italicTypeface);
				break;
			case "Bold":
				paint.setTypeface(boldTypeface);
				break;
			default:
				paint.setTypeface(plainTypeface);
				break;
		}
		paint.setTextSize(value.getSize());
	}
	
	/**
	 * Width is scaled by strokeScale, e.g. width 1.5 at scale 2 gives 3 pixels; an unknown style
	 * name clears the path effect so lines draw solid.
	 */
	@Override
	public void setStroke(Stroke value) {
		super.setStroke(value);
		paint.setStrokeWidth(value.getWidth() * strokeScale);
		switch(value.getStyle()){
			case "Dot":
				paint.setPathEffect(dotPathEffect);
				break;
			case "Spaced Dot":
				paint.setPathEffect(spacedDotPathEffect);
				break;
			case "Dash":
				paint.setPathEffect(dashPathEffect);
				break;
			case "Short Dash":
				paint.setPathEffect(shortDashPathEffect);
				break;
			case "Long Dash":
				paint.setPathEffect(longDashPathEffect);
				break;
			default:
				paint.setPathEffect(null);
				break;
		}
	}
	
	/**
	 * Measured with the current paint typeface and text size, so set the font first.
	 */
	@Override
	public double stringWidth(String str) {
		return paint.measureText(str, 0, str.length());
	}
	
	// Points rejected by hasNonFinite are left out of the path
	public void drawPolyline(double[] x, double[] y, int nPoints, boolean filled, Paint.Style style){
		// Only empty arrays return early; nPoints must not exceed either array's length.
		if (x.length == 0 || y.length == 0){
			return;
		}
		
		// Moves to the first point with finite coordinates; if there is none, no moveTo happens
		// and the later loops add nothing.
		for(int i = 0; i < nPoints; i++){
			if (!hasNonFinite(x[i], y[i])){
				path.moveTo((float)x[i], (float)y[i]);
				break;
			}
		}
		// Adds a segment to every finite point, including the first one again as a zero-length
		// segment. Example: x {0, NaN, 10}, y {0, 5, 10} gives moveTo(0,0), lineTo(0,0),
		// lineTo(10,10).
		for(int i = 0; i < nPoints; i++){
			if (!hasNonFinite(x[i], y[i])){
				path.lineTo((float)x[i], (float)y[i]);
			}
		}
		// For filled shapes, returns to the first finite point to close the outline; in the
		// example above this adds lineTo(0,0).
		for(int i = 0; i < nPoints; i++){
			if (!hasNonFinite(x[i], y[i])){
				if (filled){
					path.lineTo((float)x[i], (float)y[i]);
				}
				break;
			}
		}
		paint.setStyle(style);
		canvas.drawPath(path, paint);
		// Clearing the shared path here keeps the next polyline from starting with these points.
		path.reset();
	}
	
	/**
	 * Must be called before drawing; the renderer can be pointed at a new Canvas for each frame.
	 */
	public void setCanvas(Canvas canvas){
		this.canvas = canvas;
	}
	
	@Override
	public void clipRectangle(double x, double y, double width, double height){
		canvas.clipRect((float)x, (float)y, (float)(x + width), (float)(y + height));
	}
	
	/**
	 * Scales by densityScale, so at 480 dpi a value of 10 becomes 30.
	 */
	@Override
	public double transformX(double value) {
		return value * densityScale;
	}
	
	/**
	 * Android measures the sweep clockwise from the start angle, so the sweep is negated to make
	 * positive sweeps run counter-clockwise; the start angle is passed unchanged.
	 */
	@Override
	public void drawArc(double x, double y, double width, double height, double startAngle, double sweepAngle) {
		paint.setStyle(Paint.Style.STROKE);
		bounds.set((float)x, (float)y, (float)(x + width), (float)(y + height));
		canvas.drawArc(bounds, (float)startAngle, (float)-sweepAngle, false, paint);
	}	

	@Override
	public void drawLine(double x1, double y1, double x2, double y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
	}

	@Override
	public void drawPolyline(double[] x, double[] y, int nPoints) {
		drawPolyline(x, y, nPoints, false, Paint.Style.STROKE);
	}
	
	@Override
	public void drawRect(double x, double y, double width, double height) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect((float)x, (float)y, (float)(x + width), (float)(y + height), paint);
	}

	@Override
	public void drawString(String str, double x, double y){
		drawStringOriented(str, x, y, Orientation.HORIZONTAL);
	}

	/**
	 * Horizontal text lifts the baseline by half the font descent; any other orientation rotates
	 * the canvas -90 degrees about (x, y), so text reads bottom to top, then restores the canvas.
	 */
	@Override
	public void drawStringOriented(String str, double x, double y, Orientation orientation){
		paint.setStyle(Paint.Style.FILL);
		if (orientation == Orientation.HORIZONTAL){
			canvas.drawText(str, (float)x, (float)(y - getDescent() / 2.0), paint);
		} else {
			canvas.save();
			canvas.rotate(-90, (float) x, (float) y);
			canvas.drawText(str, (float)x, (float)y, paint);
			canvas.restore();
		}
	}

	/**
	 * With useCenter false and FILL style, the filled region is bounded by the arc and its chord,
	 * not a pie wedge.
	 */
	@Override
	public void fillArc(double x, double y, double width, double height, double startAngle, double sweepAngle) {
		paint.setStyle(Paint.Style.FILL);
		bounds.set((float)x, (float)y, (float)(x + width), (float)(y + height));
		canvas.drawArc(bounds, (float)startAngle, (float)-sweepAngle, false, paint);
	}

	@Override
	public void fillPolygonPoints(double[] x, double[] y, int nPoints) {
		drawPolyline(x, y, nPoints, true, Paint.Style.FILL);
	}

	@Override
	public void fillRect(double x, double y, double width, double height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect((float)x, (float)y, (float)(x + width), (float)(y + height), paint);
	}
	
	/**
	 * Paint reports ascent as a negative offset above the baseline; the absolute value gives a
	 * positive height, as do the descent and leading getters below.
	 */
	@Override
	public double getAscent() {
		return Math.abs(paint.getFontMetrics().ascent);
	}

	@Override
	public double getDescent() {
		return Math.abs(paint.getFontMetrics().descent);
	}

	@Override
	public double getLeading() {
		return Math.abs(paint.getFontMetrics().leading);
	}

}
