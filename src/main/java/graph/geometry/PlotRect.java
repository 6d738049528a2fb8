/*
 * Rectangle type passed to the scales as their domain; its constructors hand four double or int
 * coordinates straight to Bounds, and toRect copies it into a plain Bounds.
 */
package graph.geometry;

import graph.geometry.Bounds;

public class PlotRect extends Bounds {
    public PlotRect() {}

    public Bounds toRect() {
        return new Bounds(startX, startY, width, height);
    }

    public PlotRect(double startX, double startY, double endX, double endY) {
        super(startX, startY, endX, endY);
    }

    public PlotRect(int startX, int startY, int endX, int endY) {
        super(startX, startY, endX, endY);
    }
}
