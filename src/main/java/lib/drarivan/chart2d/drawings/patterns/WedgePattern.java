package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

/**
 * Wedge: four alternating touches; the upper line joins points 0 and 2, the lower line points 1
 * and 3, so the two lines converge.
 */
public class WedgePattern extends LabelledPolylinePattern {

    public WedgePattern() {
        super("Wedge", "Wedge", "1", "2", "3", "4");
    }

    @Override
    protected void drawExtras(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        if (getHandleList().size() > 2) {
            drawSegment(canvas, sp, r, 0, 2);
        }
        if (getHandleList().size() > 3) {
            drawSegment(canvas, sp, r, 1, 3);
        }
    }

    @Override
    protected boolean extrasIntersect(ScalePair sp, PlotRect r, Bounds bounds) {
        return (getHandleList().size() > 2 && segmentIntersects(sp, r, bounds, 0, 2))
                || (getHandleList().size() > 3 && segmentIntersects(sp, r, bounds, 1, 3));
    }
}
