/*
 * Draws a vertical line over the full plot height at the first handle's x value; handle moves keep
 * only x, and setEndpoints takes the second point's x. While dirty, the handle's y is reset to the
 * data value at the plot's vertical centre, so the handle is drawn mid-height. Hit testing checks
 * the same full-height line.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.HandlePoint;

public class VLinePattern extends ChartDrawing {

    @Override
    public void setHandlePosition(HandlePoint handle, double x, double y) {
        handle.setX(x);
    }

    @Override
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        getHandle(0).setX(x2);
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setStroke(this.getStyle());
        canvas.setColor(this.getColor());
        canvas.drawLine(
                getHandle(0).getScreenX(sp, r),
                r.y,
                getHandle(0).getScreenX(sp, r),
                r.y + r.height);

        if (isDirty()) {
            getHandle(0).setY(sp.interpolateY(r.getY() + r.height / 2.0, r));
        }
        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        return bounds.intersectsLine(getHandle(0).getScreenX(sp, r), r.y, getHandle(0).getScreenX(sp, r), r.y + r.height);
    }

    public VLinePattern() {
        super("VLine", "Vertical Line");
    }

}
