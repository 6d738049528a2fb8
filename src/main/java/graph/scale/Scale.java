/*
 * Abstract base for axis scales: each subclass transforms values with toScale and fromScale,
 * converts between positions and values with interpolate and project, and reports its own bounds.
 * Subclasses fix the name and the inverted flag when they are constructed. update does nothing
 * here; DiscreteScale overrides it to collect values.
 */
package graph.scale;

import graph.geometry.Range;

public abstract class Scale {
    protected boolean inverted;
    protected String name;

    public Scale(String name, boolean inverted) {
        this.inverted = inverted;
        this.name = name;
    }

    abstract public double distance(double x, Range range, double start, double end);

    abstract public double interpolate(double x, Range range, double start, double end);

    abstract public void clear();

    public String getName() {
        return name;
    }

    abstract public double getMaximum();

    abstract public double getMinimum();

    abstract public boolean contains(double value);

    abstract public double toScale(double value);

    abstract public double fromScale(double value);

    public void update(double value) {}

    /**
     * Both bounds are inclusive, so a value equal to getMinimum passes, while a log scale rejects
     * 0.
     */
    public boolean inBounds(double value) {
        return value >= getMinimum() && value <= getMaximum();
    }

    public boolean isInverted() {
        return inverted;
    }

    abstract public double project(double x, Range range, double start, double end);

    @Override
    public String toString() {
        return getName();
    }
}
