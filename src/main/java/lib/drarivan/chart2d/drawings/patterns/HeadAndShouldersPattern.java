package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

/**
 * Head and Shoulders: start, left shoulder, trough, head, trough, right shoulder, end; the
 * neckline joins the two troughs (points 2 and 4).
 */
public class HeadAndShouldersPattern extends LabelledPolylinePattern {

    public HeadAndShouldersPattern() {
        super("HeadAndShoulders", "Head and Shoulders", "", "LS", "", "H", "", "RS", "");
    }

    @Override
    protected void drawExtras(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        if (getHandleList().size() > 4) {
            drawSegment(canvas, sp, r, 2, 4);
        }
    }

    @Override
    protected boolean extrasIntersect(ScalePair sp, PlotRect r, Bounds bounds) {
        return getHandleList().size() > 4 && segmentIntersects(sp, r, bounds, 2, 4);
    }
}
