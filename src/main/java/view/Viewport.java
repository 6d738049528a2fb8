package view;

import graph.geometry.Range;

/**
 * The visible part of the x domain; its range is empty (min = max) until the first layout or a
 * stored layout sets it.
 */
public class Viewport {
    private Range range = new Range(0, 0);

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public boolean isEmpty() {
        return !(range.max > range.min);
    }
}
