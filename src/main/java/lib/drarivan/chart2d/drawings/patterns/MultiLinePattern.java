/*
 * Draws a polyline through its handles, with the Close Path parameter choosing open or closed for
 * both painting and hit testing, so what is drawn and what can be selected match.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import app.params.Parameter;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.PolylineDrawing;
import lib.drarivan.datastructure.datatype.DataTypes;

public class MultiLinePattern extends PolylineDrawing {

    protected String propertiesTitle = setParameterName("P", "Properties");

    private Parameter closePath = addParameter("P:CP", "Close Path", DataTypes.booleanType, false);

    @Override
    public int getShapeType() {
        // Passes Integer.MAX_VALUE as the shape type, unlike the fixed small values of the
        // triangle and text drawings.
        return Integer.MAX_VALUE;
    }

    public boolean isClosePath() {
        return this.closePath.getBoolean();
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setColor(this.getColor());
        canvas.setStroke(getStyle());
        super.drawPolyline(canvas, sp, r, isClosePath());
        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        return super.polylineIntersects(sp, r, bounds, isClosePath());
    }

    public MultiLinePattern() {
        super("MultiLine", "Path");
    }

}
