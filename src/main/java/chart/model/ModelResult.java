package chart.model;

import graph.geometry.Range;

/**
 * The x extent of all series of a chart, as found by the last refresh; null when there is none.
 */
public class ModelResult {
    private Range range;

    public Range getRange() {
        return range;
    }

    void setRange(Range range) {
        this.range = range;
    }

    /** Forgets the extent, so the next refresh fits the viewport to the data again. */
    public void reset() {
        range = null;
    }
}
