/*
 * Draws a horizontal line across the full plot width at the first handle's y value, optionally
 * labelled with that value formatted as money. Handle moves keep only y. While the drawing is
 * dirty, the first handle's x is reset to the data value at the plot's horizontal centre, so the
 * handle is drawn mid-plot. Hit testing checks the same full-width line.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import app.params.Parameter;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.HandlePoint;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;

public class HLinePattern extends ChartDrawing {

    protected static DoubleType.MoneyType formatter = new DoubleType.MoneyType();

    protected Parameter showLabels = addParameter("P:L", "Show Labels", DataTypes.booleanType, false);

    @Override
    public void setHandlePosition(HandlePoint handle, double x, double y) {
        handle.setY(y);
    }

    /*
     * Only the y coordinate of the first handle is taken over.
     */
    @Override
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        getHandle(0).setY(y2);
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setColor(getColor());
        canvas.setStroke(this.getStyle());

        canvas.drawLine(r.x, getHandle(0).getScreenY(sp, r), r.x + r.width, getHandle(0).getScreenY(sp, r));

        if (showLabels.getBoolean()) {
            canvas.setColor(this.getColor());
            double tx = Math.max(getHandle(0).getScreenX(sp, r), getHandle(1).getScreenX(sp, r));
            double y = getHandle(0).getScreenY(sp, r);
            String str = formatter.display(getHandle(0).y);
            // The label is right-aligned against the further-right handle, clamped to the plot's
            // right edge, and ends one space's width short of that point.
            canvas.drawString(str, Math.min(tx, r.right) - canvas.stringWidth(str + " "), y);
        }

        if (isDirty()) {
            getHandle(0).setX(sp.interpolateX(r.getX() + r.width / 2.0, r));
        }
        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {

        return bounds.intersectsLine(r.x, getHandle(0).getScreenY(sp, r), r.x + r.width,
                getHandle(0).getScreenY(sp, r));
    }

    public HLinePattern() {
        super("HLine", "Horizontal Line");
    }

}
