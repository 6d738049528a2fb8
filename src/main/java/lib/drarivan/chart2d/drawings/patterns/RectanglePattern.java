/*
 * Keeps a composite's first four children on the edges of the axis-aligned rectangle whose
 * opposite corners are the two handles, updating them on each paint before the composite paints
 * them.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart2.ChartSeries;
import graph.geometry.AxisMapping;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;

public class RectanglePattern extends CompositePattern {

    @Override
    public void paint(ChartSeries series, AxisMapping mapping) {
        double x1 = getHandle(0).getX();
        double y1 = getHandle(0).getY();
        double x2 = getHandle(1).getX();
        double y2 = getHandle(1).getY();

        ChartDrawing lp;

        // Children 0 to 3 take the edges at y1, x1, y2 and x2 in that order.
        lp = childAt(0);
        lp.setEndpoints(x1, y1, x2, y1);
        lp = childAt(1);
        lp.setEndpoints(x1, y1, x1, y2);
        lp = childAt(2);
        lp.setEndpoints(x2, y2, x1, y2);
        lp = childAt(3);
        lp.setEndpoints(x2, y2, x2, y1);

        super.paint(series, mapping);
    }

    public RectanglePattern() {
        super("Rectangle", "Rectangle");
    }

}
