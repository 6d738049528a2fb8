/*
 * Draws a closed polyline through its handles with shape type 3, and hit-tests it as closed so the
 * closing edge is selectable as well as drawn.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.PolylineDrawing;

public class TrianglePattern extends PolylineDrawing {

    @Override
    public int getShapeType() {
        return 3;
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setColor(this.getColor());
        canvas.setStroke(getStyle());
        // true closes the path back to its first point.
        super.drawPolyline(canvas, sp, r, true);
        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        return super.polylineIntersects(sp, r, bounds, true);
    }

    public TrianglePattern() {
        super("Triangle", "Triangle");
    }

}
