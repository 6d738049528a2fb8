/*
 * Draws LabelledDataset series as translucent rectangles from each interval's lower to upper x and
 * y bounds, each with a full-colour outline. The same rectangle from box serves both drawing and
 * hit testing. Series without labelled data are drawn by a LineRenderer and hit-tested against
 * line segments.
 */
package chart.finance;

import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.style.Color2;
import chart.renderer.LineRenderer;
import chart.renderer.Renderer;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import rangeplot.LabelledDataset;

/**
 * Draws each interval of a labelled series as a box from its lower to its upper x and y bounds;
 * other series as a line.
 */
public class LabelRenderer extends Renderer {
    private final LineRenderer line = new LineRenderer();

    @Override
    public String getName() {
        return "Label";
    }

    /** The box of interval i on screen, or null if it is off the canvas. */
    static Bounds box(PlotRect area, ScalePair scale, LabelledDataset d, int i) {
        double x1 = scale.projectX(d.getXLowerBound(i), area);
        double x2 = scale.projectX(d.getXUpperBound(i), area);
        double y1 = scale.projectY(d.getYLowerBound(i), area);
        double y2 = scale.projectY(d.getYUpperBound(i), area);
        // An interval with any corner coordinate outside is dropped whole rather than clipped.
        if (isOutside(x1, x2, y1, y2)) {
            return null;
        }
        // The min calls and the 1-unit floors accept bounds in either order. An interval from x 3
        // to 3 and y 5 to 8 becomes a box 1 unit wide and 3 units tall in data terms before
        // projection.
        return new Bounds(Math.min(x1, x2), Math.min(y1, y2), Math.max(Math.abs(x2 - x1), 1.0),
                Math.max(Math.abs(y2 - y1), 1.0));
    }

    @Override
    protected void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series, int min, int max) {
        ChartSeries data = series.getSeries();
        if (!(data instanceof LabelledDataset)) {
            line.render(canvas, area, scale, series, min, max);
            return;
        }
        Color2 color = series.getColor();
        for (int i = min; i <= max; i++) {
            Bounds b = box(area, scale, (LabelledDataset) data, i);
            if (b == null) {
                continue;
            }
            // The fill comes first at half alpha so the outline stays visible on top. The colour
            // is set again on each pass because the outline step changed it.
            canvas.setColor(Color2.withAlphaScale(color, 0.5));
            canvas.fillRect(b);
            canvas.setColor(color);
            canvas.drawRect(b);
        }
    }

    @Override
    public boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index) {
        if (!(series.getSeries() instanceof LabelledDataset)) {
            return LineRenderer.isSegmentHit(series, area, scale, click, index, false);
        }
        Bounds b = box(area, scale, (LabelledDataset) series.getSeries(), index);
        return b != null && b.intersects(click);
    }
}
