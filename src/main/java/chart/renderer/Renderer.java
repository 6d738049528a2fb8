/*
 * Turns a SeriesBase into drawn points. visibleIndexes maps an x range to the series indexes it
 * covers, widened by one index on each side. Both render and intersects walk only that span.
 * render sets the series colour and stroke before passing the span to the subclass's render.
 * intersects calls hitTest for each index and stops at the first hit. paintPoint is a separate
 * pass that projects each in-range point through the drawing's scale and marks it with
 * LineRenderer.
 */
package chart.renderer;

import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.drawing.StyledDrawing;
import chart.series.ChartSeries;
import graph.geometry.AxisMapping;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import plot.domain.PlotDomain;

/**
 * Renderer of a SeriesBase point by point: the base works out the visible index range and sets
 * the series colour and stroke; subclasses draw and hit-test the indexes.
 */
public abstract class Renderer extends PlotRenderer {

    /** Canvas coordinates beyond this are treated as off-screen. */
    private static final double LIMIT = 1.0e6;

    /**
     * Returns true as soon as any coordinate is NaN, infinite or more than 1e6 from zero; with no
     * arguments it returns false.
     */
    public static boolean isOutside(double... coords) {
        for (double c : coords) {
            if (Double.isNaN(c) || Double.isInfinite(c) || Math.abs(c) > LIMIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks each visible point of the selected series.
     */
    public static void paintPoint(ChartCanvas canvas, StyledDrawing point) {
        SeriesBase series = point.getModel();
        AxisMapping mapping = point.getBounds();
        ScalePair scale = mapping.getScale();
        PlotRect area = mapping.getDomain();
        // Without both axis ranges nothing can be projected, so nothing is drawn.
        if (scale.getRangeX() == null || scale.getRangeY() == null) {
            return;
        }
        app.chart2.ChartSeries data = series.getSeries();
        int[] idx = SeriesBase.getIndexRange(data, scale.getRangeX(), true);
        // An index of -1 at either end is treated as no points in the x range.
        if (idx[0] == -1 || idx[1] == -1) {
            return;
        }
        canvas.setColor(series.getColor());
        for (int i = idx[0]; i <= idx[1]; i++) {
            LineRenderer.drawPoint(canvas, scale.projectX(data.getX(i), area), scale.projectY(data.getY(i), area));
        }
    }

    /** The visible indexes, widened by one neighbour on each side; null if none. */
    private static int[] visibleIndexes(SeriesBase series, Range range) {
        if (range == null) {
            return null;
        }
        app.chart2.ChartSeries data = series.getSeries();
        int[] idx = SeriesBase.getIndexRange(data, range, true);
        if (idx[0] == -1 || idx[1] == -1) {
            return null;
        }
        // Example: indexes 3..7 of a 10-point series become 2..8, while 0..9 stays 0..9 because of
        // the clamping.
        idx[0] = Math.max(idx[0] - 1, 0);
        idx[1] = Math.min(idx[1] + 1, data.length() - 1);
        return idx;
    }

    @Override
    public void render(ChartCanvas canvas, PlotRect area, ScalePair scale, PlotDomain domain, ChartSeries series) {
        if (!(series instanceof SeriesBase) || domain == null) {
            return;
        }
        SeriesBase sb = (SeriesBase) series;
        // Drawing takes its x range from the domain, whereas intersects takes it from the scale's
        // x range.
        int[] idx = visibleIndexes(sb, domain.getRange());
        if (idx == null) {
            return;
        }
        canvas.setColor(series.getColor());
        canvas.setStroke(series.getStyle());
        // Colour and stroke are already set, so the subclass only draws indexes min to max
        // inclusive.
        render(canvas, area, scale, sb, idx[0], idx[1]);
    }

    @Override
    public boolean intersects(PlotRect area, ScalePair scale, ChartSeries series, Bounds click) {
        if (!(series instanceof SeriesBase)) {
            return false;
        }
        SeriesBase sb = (SeriesBase) series;
        int[] idx = visibleIndexes(sb, scale.getRangeX());
        if (idx == null) {
            return false;
        }
        for (int i = idx[0]; i <= idx[1]; i++) {
            if (hitTest(area, scale, sb, click, i)) {
                return true;
            }
        }
        return false;
    }

    protected abstract void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series,
            int minVisibleIndex, int maxVisibleIndex);

    public abstract boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index);
}
