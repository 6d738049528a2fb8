package view;

import graph.geometry.Range;

/**
 * The visible part of the x domain; its range is null until the first layout.
 */
public class Viewport {
    private Range range;

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }
}
