/*
 * A segment held in four public fields. Its hit test defers to Bounds.intersectsLine, so touching
 * an edge counts.
 */
package graph.geometry;

/**
 * A line segment from (x1, y1) to (x2, y2).
 */
public class LineSegment {
    public double x1, y1, x2, y2;

    public LineSegment() {}

    public LineSegment(double x1, double y1, double x2, double y2) {
        set(x1, y1, x2, y2);
    }

    public void set(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * A null rectangle never intersects.
     */
    public boolean intersects(Bounds b) {
        return b != null && b.intersectsLine(x1, y1, x2, y2);
    }
}
