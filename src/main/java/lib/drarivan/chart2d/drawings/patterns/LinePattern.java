/*
 * Draws a segment between the first two handles and can extend it, in an alpha-scaled colour, to
 * the left and right plot edges. An extension end is found by turning the edge's screen x into a
 * data x, evaluating the line there with interpolateY in the axes' scale space, and projecting the
 * segment from the first handle to that point back to screen. Hit testing tries the segment, then
 * each enabled extension. The returned segment is a field reused by every call, so its values only
 * hold until the next extension is computed.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import app.params.Parameter;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;
import graph.geometry.Bounds;
import graph.geometry.LineSegment;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.HandlePoint;
import lib.drarivan.datastructure.datatype.DataTypes;

public class LinePattern extends ChartDrawing {

    protected String propertiesTitle = setParameterName("P", "Properties");

    private Parameter rightExtension = addParameter("P:RE", "Right extension", DataTypes.booleanType, false);
    private Parameter leftExtension = addParameter("P:LE", "Left extension", DataTypes.booleanType, false);

    private LineSegment rightSegment = new LineSegment();
    private LineSegment leftSegment = new LineSegment();

    /**
     * Overwrites the segment's data coordinates with their screen projections and returns the same
     * object.
     */
    private LineSegment transformSegment(LineSegment ls, ScalePair sp, PlotRect r) {
        ls.set(
                sp.projectX(ls.x1, r),
                sp.projectY(ls.y1, r),
                sp.projectX(ls.x2, r),
                sp.projectY(ls.y2, r));

        return ls;
    }

    /**
     * tx arrives as a screen x and is converted to data x before the line is evaluated; the result
     * runs from the first handle to that edge point.
     */
    public LineSegment extendSegment(ScalePair sp, PlotRect r, LineSegment ls, double tx) {
        tx = sp.interpolateX(tx, r);
        double ty = interpolateY(tx, sp.getScaleX(), sp.getScaleY());

        // cache calculation results
        rightSegment.set(getHandle(0).getX(), getHandle(0).getY(), tx, ty);
        return transformSegment(rightSegment, sp, r);
    }

    public LineSegment computeLeftExtension(ScalePair sp, PlotRect r) {
        double tx = r.x;
        return extendSegment(sp, r, leftSegment, tx);
    }

    public LineSegment computeRightExtension(ScalePair sp, PlotRect r) {
        double tx = r.x + r.width;
        return extendSegment(sp, r, rightSegment, tx);
    }

    /**
     * Works on scaled values, so the extension follows the line as the axes' scales place it:
     * scaled x values 0 and 10, scaled y values 2 and 4, and tx scaling to 20 give fromScale(2 +
     * 0.2 * 20) = fromScale(6). Equal handle x values make the slope infinite or NaN.
     */
    protected double interpolateY(double tx, Scale sx, Scale sy) {

        double x1 = sx.toScale(getHandle(0).getX());
        double x2 = sx.toScale(getHandle(1).getX());

        double y1 = sy.toScale(getHandle(0).getY());
        double y2 = sy.toScale(getHandle(1).getY());

        return sy.fromScale(y1 + ((y2 - y1) / (x2 - x1)) * (sx.toScale(tx) - x1));
    }

    public HandlePoint getStartPoint() {
        return getHandle(0);
    }

    public boolean isLeftExtended() {
        return this.leftExtension.getBoolean();
    }

    public boolean isRightExtended() {
        return this.rightExtension.getBoolean();
    }

    public void setLeftExtended(boolean valueOf) {
        this.leftExtension.setValue(valueOf);
    }

    public void setRightExtended(boolean valueOf) {
        this.rightExtension.setValue(valueOf);
    }

    @Override
    public void draw(ChartCanvas g1, ScalePair sp, PlotRect r) {
        g1.setStroke(this.getStyle());
        g1.setColor(this.getColor());

        getHandleList().drawSegment(g1, sp, r, 0, 1);

        super.drawHandles(g1, sp, r);

        // Extensions are drawn after the segment and handles, so they appear on top of them.
        if (isRightExtended() || isLeftExtended()) {
            g1.setColor(ChartDrawing.scaleAlpha(getColor(), 0.25 * 8));
            g1.setStroke(this.getStyle());
            if (isRightExtended()) {
                g1.drawLine(computeRightExtension(sp, r));
            }
            if (isLeftExtended()) {
                g1.drawLine(computeLeftExtension(sp, r));
            }
        }
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        // The handles' own segment is tested first; an extension is only computed when that misses
        // and its flag is on.
        if (bounds.intersectsLine(getHandle(0).getScreenX(sp, r), getHandle(0).getScreenY(sp, r),
                getHandle(1).getScreenX(sp, r), getHandle(1).getScreenY(sp, r))) {
            return true;
        }

        if (isRightExtended()) {
            if (computeRightExtension(sp, r).intersects(bounds)) {
                return true;
            }
        }
        if (isLeftExtended()) {
            if (computeLeftExtension(sp, r).intersects(bounds)) {
                return true;
            }
        }
        return false;
    }

    public LinePattern() {
        super("Line", "Line");
    }

}
