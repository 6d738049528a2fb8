/*
 * Holds an elliptic arc as public fields and hit-tests it by replacing the curve with straight
 * chords. Each chord is checked with Bounds.intersectsLine. The test then adds the closing chord,
 * or the two radii to the centre.
 */
package graph.geometry;

/**
 * An elliptic arc inside the box (x, y, width, height), from startAngle over sweepAngle degrees
 * (counter-clockwise, 0 = 3 o'clock). The closure is OPEN, CHORD or PIE.
 */
public class ArcShape {
    public static final int OPEN = 0;
    public static final int CHORD = 1;
    public static final int PIE = 2;

    public double x, y, width, height;
    public double startAngle, sweepAngle;
    public int closure;

    public void setArc(double x, double y, double width, double height, int startAngle, int sweepAngle,
            int closure) {
        setArc(x, y, width, height, (double) startAngle, (double) sweepAngle, closure);
    }

    public void setArc(double x, double y, double width, double height, double startAngle, double sweepAngle,
            int closure) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.closure = closure;
    }

    private double pointX(double deg) {
        return x + width / 2.0 + Math.cos(Math.toRadians(deg)) * width / 2.0;
    }

    private double pointY(double deg) {
        // The sine is subtracted because canvas y grows downward, so positive angles turn
        // counter-clockwise on screen. Example: 90 degrees gives the top edge y.
        return y + height / 2.0 - Math.sin(Math.toRadians(deg)) * height / 2.0;
    }

    /** True if the outline of the arc (with its closing lines) touches the rectangle. */
    public boolean intersects(Bounds b) {
        if (b == null) {
            return false;
        }
        // Uses at least 8 chords, otherwise one per 5 degrees of sweep: a 90 degree sweep gives 18
        // chords and a 20 degree sweep gives 8.
        int steps = Math.max(8, (int) Math.ceil(Math.abs(sweepAngle) / 5.0));
        double px = pointX(startAngle), py = pointY(startAngle);
        for (int i = 1; i <= steps; i++) {
            double a = startAngle + sweepAngle * i / steps;
            double nx = pointX(a), ny = pointY(a);
            if (b.intersectsLine(px, py, nx, ny)) {
                return true;
            }
            px = nx;
            py = ny;
        }
        // px and py now hold the arc's end point. An OPEN arc, or any other closure value, has no
        // closing lines.
        double sx = pointX(startAngle), sy = pointY(startAngle);
        if (closure == CHORD) {
            return b.intersectsLine(px, py, sx, sy);
        }
        if (closure == PIE) {
            // A pie closes through the ellipse centre: from the end to the centre, then from the
            // centre back to the start.
            double cx = x + width / 2.0, cy = y + height / 2.0;
            return b.intersectsLine(px, py, cx, cy) || b.intersectsLine(cx, cy, sx, sy);
        }
        return false;
    }
}
