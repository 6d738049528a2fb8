package graph.geometry;

import java.util.Arrays;

/**
 * Growing list of points, used as an open polyline or a filled polygon.
 */
public class Polyline {
    public double[] xs;
    public double[] ys;
    public int count;

    public Polyline(int capacity) {
        xs = new double[Math.max(capacity, 1)];
        ys = new double[Math.max(capacity, 1)];
    }

    public void add(double x, double y) {
        if (count == xs.length) {
            xs = Arrays.copyOf(xs, count * 2);
            ys = Arrays.copyOf(ys, count * 2);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }
}
