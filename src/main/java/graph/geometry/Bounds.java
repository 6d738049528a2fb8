/*
 * A rectangle whose edge aliases are recomputed by setRect, which every setter and constructor
 * goes through. Writing the public fields directly leaves the aliases out of step. The point and
 * rectangle tests use half-open or strict comparisons, while intersectsLine clips a segment and
 * counts contact with an edge.
 */
package graph.geometry;

/**
 * A rectangle in canvas units. The edge fields (start/end, left/right/top/bottom, min/max) are
 * kept in step with x, y, width and height by every setter.
 */
public class Bounds {
    public double x;
    public double y;
    public double width;
    public double height;

    public double startX, startY, endX, endY;
    public double left, top, right, bottom;
    public double minX, minY, maxX, maxY;

    public Bounds() {
        this(0.0, 0.0, 0.0, 0.0);
    }

    public Bounds(double x, double y, double width, double height) {
        setRect(x, y, width, height);
    }

    public Bounds(int x, int y, int width, int height) {
        this((double) x, (double) y, (double) width, (double) height);
    }

    public void setRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        startX = left = minX = x;
        startY = top = minY = y;
        endX = right = maxX = x + width;
        endY = bottom = maxY = y + height;
    }

    public void set(double x, double y, double width, double height) {
        setRect(x, y, width, height);
    }

    public void setBounds(double x, double y, double width, double height) {
        setRect(x, y, width, height);
    }

    public void setPosition(double x, double y) {
        setRect(x, y, width, height);
    }

    public void setSize(double width, double height) {
        setRect(x, y, width, height);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getTop() {
        return top;
    }

    public double getCenterX() {
        return x + width / 2.0;
    }

    public double getCenterY() {
        return y + height / 2.0;
    }

    public boolean contains(double px, double py) {
        // Left and top edges are inside, right and bottom edges are not: Bounds(0, 0, 10, 10)
        // contains (0, 0) but not (10, 5).
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public boolean contains(int px, int py) {
        return contains((double) px, (double) py);
    }

    /** True if this rectangle and the rectangle (rx, ry, rw, rh) overlap. */
    public boolean intersects(double rx, double ry, double rw, double rh) {
        // A rectangle of zero or negative size on either side never overlaps anything.
        if (width <= 0 || height <= 0 || rw <= 0 || rh <= 0) {
            return false;
        }
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        return rx + rw > x && ry + rh > y && rx < x + width && ry < y + height;
    }

    public boolean intersects(Bounds b) {
        return b != null && intersects(b.x, b.y, b.width, b.height);
    }

    /** True if the segment from (x1, y1) to (x2, y2) touches this rectangle. */
    public boolean intersectsLine(double x1, double y1, double x2, double y2) {
        // Liang-Barsky clipping of the segment against the rectangle.
        double t0 = 0.0, t1 = 1.0;
        double dx = x2 - x1, dy = y2 - y1;
        // p holds the segment's direction against the left, right, top and bottom edges, and q
        // holds the start point's distance inside each. A p of 0 means the segment is parallel to
        // that edge and lies wholly outside it when q is negative.
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x1 - x, x + width - x1, y1 - y, y + height - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                // A negative p is where the segment enters and raises t0; a positive p is where it
                // leaves and lowers t1. Example: (-5, 5) to (5, 5) against (0, 0, 10, 10) gives t0
                // = 0.5 and t1 = 1, so it hits.
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
                if (t0 > t1) {
                    return false;
                }
            }
        }
        // Edges count as inside here, and a zero-length segment hits when its point is inside the
        // rectangle or on its edge.
        return true;
    }

    public boolean intersectsSegment(double x1, double y1, double x2, double y2) {
        return intersectsLine(x1, y1, x2, y2);
    }

    @Override
    public String toString() {
        return "Bounds[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
