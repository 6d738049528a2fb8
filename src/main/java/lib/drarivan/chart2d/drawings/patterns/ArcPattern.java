/*
 * Draws an ellipse inscribed in the box spanned by its first two handles, outlined in the
 * drawing's colour and filled with an alpha-scaled copy of it. A single ArcShape is reused:
 * arcBounds rebuilds it from the handles' screen positions on each draw and each hit test.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.ArcShape;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.ChartDrawing;

public class ArcPattern extends ChartDrawing {

    protected ArcShape arcShape = new ArcShape();

    private ArcShape arcBounds(ScalePair sp, PlotRect r) {

        double a1x = getHandle(0).getScreenX(sp, r);
        double a1y = getHandle(0).getScreenY(sp, r);
        double a2x = getHandle(1).getScreenX(sp, r);
        double a2y = getHandle(1).getScreenY(sp, r);

        // Taking the smaller coordinates with absolute sizes lets the handles lie in any order;
        // handles at (50,80) and (10,20) give a 40 by 60 box at (10,20).
        double left = a1x > a2x ? a2x : a1x;
        double top = a1y > a2y ? a2y : a1y;

        arcShape.setArc(left, top, Math.abs(a1x - a2x), Math.abs(a1y - a2y), 0, 360, 2);

        return arcShape;
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        ArcShape ac = arcBounds(sp, r);

        canvas.setColor(this.getColor());
        canvas.setStroke(this.getStyle());
        canvas.drawArc(ac);

        canvas.setColor(ChartDrawing.scaleAlpha(getColor(), 0.25 * 16));
        canvas.fillArc(ac);

        if (isDirty())
            getHandleList().drawSegment(canvas, sp, r, 0, 1);

        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {

        ArcShape ac = arcBounds(sp, r);

        return ac.intersects(bounds);
    }

    public ArcPattern() {
        super("Arc", "Arc");
    }

}
