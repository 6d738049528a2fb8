/*
 * Holds a numeric interval together with a cached length that every setter recomputes as max minus
 * min.
 */
package graph.geometry;

public class Range {
    public double min;
    public double max;
    public double length;

    public Range(double start, double end) {
        // setBounds orders its arguments, so Range(5, 2) stores min 2, max 5 and length 3.
        setBounds(start, end);
    }

    public boolean contains(double value) {
        return value >= min && value <= max;
    }

    /**
     * Only widens the interval: first can lower min and second can raise max; the arguments are
     * not sorted, so a first above max leaves min as it was.
     */
    public void extend(double first, double second) {
        if (first < min) {
            setMin(first);
        }
        if (second > max) {
            setMax(second);
        }
    }

    public double getLength() {
        return length;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public boolean encloses(Range range) {
        // Both ends are inclusive, and a null range is never enclosed.
        return range != null && contains(range.min) && contains(range.max);
    }

    public void setBounds(double first, double second) {
        setMin(Math.min(first, second));
        setMax(Math.max(first, second));
        length = max - min;
    }

    public void set(Range range) {
        setBounds(range.min, range.max);
    }

    /**
     * setMax and setMin do not check order, so a max below min gives a negative length.
     */
    public void setMax(double max) {
        this.max = max;
        this.length = max - this.min;
    }

    public void setMin(double min) {
        this.min = min;
        this.length = this.max - min;
    }

    @Override
    public String toString() {
        return "Range{ " + min + " : " + max + " }";
    }
}
