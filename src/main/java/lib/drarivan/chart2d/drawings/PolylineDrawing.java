/*
 * Base for drawings made of consecutive handle segments. Drawing and hit testing walk the same
 * pairs, from handle i-1 to handle i. Both add a segment from the last handle back to the first
 * when their flag is set and there are more than two handles.
 */
package lib.drarivan.chart2d.drawings;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

/*
 * Abstract shape with 2 or more handles, which describes the
 * geometry of the shape.
 */
public abstract class PolylineDrawing extends ChartDrawing {

    public abstract int getShapeType();

    /**
     * Same effect as the inherited version, written through setHandle.
     */
    @Override
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        setHandle(0, x1, y1);
        setHandle(1, x2, y2);
    }

    public void drawSegment(ChartCanvas canvas, ScalePair scale, PlotRect bounds, int i, int j) {
        HandleList list = getHandleList();
        HandlePoint h1 = list.getHandle(i);
        HandlePoint h2 = list.getHandle(j);
        canvas.drawLine(h1.getScreenX(scale, bounds),
                h1.getScreenY(scale, bounds),
                h2.getScreenX(scale, bounds),
                h2.getScreenY(scale, bounds));
    }

    /**
     * Zero or one handle draws nothing, and two draw one segment. Three with the flag set draw
     * 0-1, 1-2 and the closing 0-2.
     */
    public void drawPolyline(ChartCanvas canvas, ScalePair scale, PlotRect bounds, boolean open) {
        HandleList list = getHandleList();
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                continue;
            }
            drawSegment(canvas, scale, bounds, i - 1, i);
        }
        // draw a closed figure?
        if (open && list.size() > 2) {
            drawSegment(canvas, scale, bounds, 0, list.size() - 1);
        }
    }

    public boolean segmentIntersects(ScalePair scale, PlotRect bounds, Bounds rect, int i, int j) {
        HandleList list = getHandleList();
        HandlePoint h1 = list.getHandle(i);
        HandlePoint h2 = list.getHandle(j);
        return rect.intersectsLine(h1.getScreenX(scale, bounds),
                h1.getScreenY(scale, bounds),
                h2.getScreenX(scale, bounds),
                h2.getScreenY(scale, bounds));
    }

    /**
     * Returns on the first segment that meets rect, checking the closing segment last.
     */
    public boolean polylineIntersects(ScalePair scale, PlotRect bounds, Bounds rect, boolean closed) {
        HandleList list = getHandleList();
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                continue;
            }
            if (segmentIntersects(scale, bounds, rect, i - 1, i)) {
                return true;
            }
        }

        // draw a closed figure?
        if (closed && list.size() > 2) {
            return segmentIntersects(scale, bounds, rect, 0, list.size() - 1);
        }
        return false;
    }

    /**
     * Goes through getHandle, so an index past the end adds NaN handles up to it.
     */
    public void setHandle(int i, double x, double y) {
        getHandleList().getHandle(i).setLocation(x, y);
    }

    protected PolylineDrawing(String displayName, String caption) {
        super(displayName, caption);
    }
}
