package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import lib.drarivan.chart2d.drawings.HandlePoint;
import lib.drarivan.chart2d.drawings.PolylineDrawing;

/**
 * A chart pattern drawn as an open polyline through its points, each point named by a label
 * (placed by the MultiPointTool, one point per release).
 */
public abstract class LabelledPolylinePattern extends PolylineDrawing {

    private final String[] labels;

    protected LabelledPolylinePattern(String name, String caption, String... labels) {
        super(name, caption);
        this.labels = labels;
    }

    @Override
    public int getShapeType() {
        return labels.length;
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setColor(this.getColor());
        canvas.setStroke(getStyle());
        super.drawPolyline(canvas, sp, r, false);
        drawExtras(canvas, sp, r);
        int n = Math.min(labels.length, getHandleList().size());
        for (int i = 0; i < n; i++) {
            HandlePoint h = getHandle(i);
            double x = h.getScreenX(sp, r);
            double y = h.getScreenY(sp, r);
            // Peaks are labelled above the point, troughs below it.
            boolean above = isPeak(i, sp, r);
            canvas.drawString(labels[i], x - canvas.stringWidth(labels[i]) / 2.0,
                    above ? y - canvas.getSpan() / 2.0 : y + canvas.getSpan());
        }
        super.drawHandles(canvas, sp, r);
    }

    /** True if point i lies higher on screen than its neighbours. */
    private boolean isPeak(int i, ScalePair sp, PlotRect r) {
        double y = getHandle(i).getScreenY(sp, r);
        int n = getHandleList().size();
        double prev = i > 0 ? getHandle(i - 1).getScreenY(sp, r) : Double.NaN;
        double next = i + 1 < n ? getHandle(i + 1).getScreenY(sp, r) : Double.NaN;
        double other = Double.isNaN(prev) ? next : prev;
        return Double.isNaN(other) || y <= other;
    }

    /** Lines beyond the polyline itself; none by default. */
    protected void drawExtras(ChartCanvas canvas, ScalePair sp, PlotRect r) {
    }

    /** Hit test of the lines drawn by drawExtras; none by default. */
    protected boolean extrasIntersect(ScalePair sp, PlotRect r, Bounds bounds) {
        return false;
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        return super.polylineIntersects(sp, r, bounds, false) || extrasIntersect(sp, r, bounds);
    }
}
