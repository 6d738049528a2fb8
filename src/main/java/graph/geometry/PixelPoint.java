/*
 * A mutable point whose x and y can also be read through the time, price and value aliases, and
 * set through three setters that each assign both fields.
 */
package graph.geometry;

/**
 * A point with double coordinates: pixels on the canvas, or time/value in data space.
 */
public class PixelPoint {
    public double x;
    public double y;

    public PixelPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * This is an alias of x for data-space use; getPrice and getValue are both aliases of y.
     */
    public double getTime() {
        return x;
    }

    public double getPrice() {
        return y;
    }

    public double getValue() {
        return y;
    }

    public void setLocation(double x, double y) {
        set(x, y);
    }

    public void moveTo(double x, double y) {
        set(x, y);
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
