/*
 * Handle point stored in the same coordinates as its drawing, starting at NaN until positioned.
 * Screen positions come from projecting x and y through the given ScalePair. Hit tests, rectangle
 * tests and drawing all use a square of side ChartDefaults.defaultHeight centred on that position.
 */
package lib.drarivan.chart2d.drawings;

import java.io.Serializable;

import graph.geometry.Bounds;
import graph.geometry.PixelPoint;
import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import app.chart.ChartDefaults;
import app.style.Color2;
import app.style.Stroke;

public class HandlePoint extends PixelPoint implements Serializable, Cloneable {

    /**
     * One-unit stroke used for the handle outlines.
     */
    private static transient Stroke handleColor = new Stroke(1.0F);

    public HandlePoint() {
        super(Double.NaN, Double.NaN);
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive: with left 45 and width 10, x
     * 45 hits and x 55 does not.
     */
    public static boolean containsPoint(double x, double y, double left, double top, double width, double height) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    /**
     * px and py are projected the same way as the handle itself, so they are given in the same
     * coordinates as x and y, not in screen pixels.
     */
    public boolean hitTest(ScalePair scale, PlotRect bounds, double px, double py) {
        double size = ChartDefaults.defaultHeight;
        double sx = scale.projectX(px, bounds);
        double sy = scale.projectY(py, bounds);
        double centerX = getScreenX(scale, bounds);
        double centerY = getScreenY(scale, bounds);
        return containsPoint(sx, sy, centerX - size / 2.0, centerY - size / 2.0, size, size);
    }

    /**
     * Returns a new point with the same coordinates, independent of this one.
     */
    public HandlePoint duplicate() {
        return new HandlePoint(getX(), getY());
    }

    /**
     * Draws an outer disc filled at quarter accent alpha and outlined at half alpha, then an inner
     * dot one sixth the size in black with a foreground outline.
     */
    public void draw(ChartCanvas canvas, ScalePair scale, PlotRect bounds) {
        Color2 base = canvas.getTheme().getAccent();
        double x = getScreenX(scale, bounds);
        double width = ChartDefaults.defaultHeight;
        double y = getScreenY(scale, bounds);
        double height = ChartDefaults.defaultHeight;
        canvas.setStroke(handleColor);
        canvas.setColor(Color2.withAlphaScale(base, 0.25));
        canvas.fillOval(x - width / 2, y - height / 2, width, height);
        canvas.setColor(Color2.withAlphaScale(base, 0.50));
        canvas.drawOval(x - width / 2, y - height / 2, width, height);
        double iwidth = width / 6.0; // in device coordinates
        double iheight = height / 6.0; // in device coordinates
        canvas.setColor(Color2.BLACK);
        canvas.fillOval(x - iwidth / 2, y - iheight / 2, iwidth, iheight);
        canvas.setColor(canvas.getTheme().getForeground());
        canvas.drawOval(x - iwidth / 2, y - iheight / 2, iwidth, iheight);
    }

    public double getScreenX(ScalePair scale, PlotRect bounds) {
        return scale.projectX(x, bounds);
    }

    public double getScreenY(ScalePair scale, PlotRect bounds) {
        return scale.projectY(y, bounds);
    }

    public boolean intersects(ScalePair scale, PlotRect bounds, Bounds rect) {
        double size = ChartDefaults.defaultHeight;
        double x = getScreenX(scale, bounds);
        double y = getScreenY(scale, bounds);
        return rect.intersects(x - size / 2.0, y - size / 2.0, size, size);
    }

    public void setPosition(double px, double py) {
        setLocation(px, py);
    }

    public void setX(double px) {
        x = px;
    }

    public void setY(double py) {
        y = py;
    }

    public HandlePoint(double x, double y) {
        super(x, y);
    }
}
