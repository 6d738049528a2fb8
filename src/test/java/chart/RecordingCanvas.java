/*
 * Stands in for a real drawing surface: each drawing or clipping call becomes one text entry in
 * calls, giving the call name, its coordinates rounded to whole numbers and the colour set at that
 * moment. Text metrics are fixed numbers, so layout done against it does not depend on any
 * installed font.
 */
package chart;

import app.chart4.ChartCanvas;

import java.util.ArrayList;
import java.util.List;

/** A chart canvas that records the calls made on it, for tests of the chart engine. */
class RecordingCanvas extends ChartCanvas {
    /**
     * Entries are appended in call order and never cleared, so one canvas holds the whole record
     * of every paint done on it.
     */
    final List<String> calls = new ArrayList<>();

    private void log(String call, double... v) {
        StringBuilder b = new StringBuilder(call);
        for (double d : v) {
            // Math.round gives a long, so 12.5 is written as 13 and tests compare whole pixels.
            b.append(' ').append(Math.round(d));
        }
        // The colour comes last, so for drawLine it is the sixth space-separated field; drawString
        // puts its text in the call name, which shifts its fields by the words in the text.
        calls.add(b.append(' ').append(getColor2()).toString());
    }

    @Override public void save() { calls.add("save"); }
    @Override public void restore() { calls.add("restore"); }
    /**
     * Only the bounding box is recorded; the start and sweep angles are dropped.
     */
    @Override public void drawArc(double x, double y, double w, double h, double a, double s) { log("drawArc", x, y, w, h); }
    @Override public void drawLine(double x1, double y1, double x2, double y2) { log("drawLine", x1, y1, x2, y2); }
    @Override public void drawRect(double x, double y, double w, double h) { log("drawRect", x, y, w, h); }
    @Override public void clipRectangle(double x, double y, double w, double h) { log("clip", x, y, w, h); }
    @Override public double getAscent() { return 9; }
    @Override public double getDescent() { return 3; }
    @Override public double getLeading() { return 1; }
    @Override public double transformX(double coord) { return coord; }
    @Override public void fillArc(double x, double y, double w, double h, double a, double s) { log("fillArc", x, y, w, h); }
    /**
     * Only the point count is recorded, not the coordinates.
     */
    @Override public void fillPolygonPoints(double[] xs, double[] ys, int n) { log("fillPolygon", n); }
    @Override public void drawString(String str, double x, double y) { log("drawString " + str, x, y); }
    @Override public void drawStringOriented(String str, double a, double b, Orientation o) { log("drawString", a, b); }
    @Override public void fillRect(double x, double y, double w, double h) { log("fillRect", x, y, w, h); }
    /**
     * Every character is six units wide, so "RSI" measures 18, and null measures 0.
     */
    @Override public double stringWidth(String text) { return text == null ? 0 : 6 * text.length(); }
}
