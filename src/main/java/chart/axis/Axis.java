package chart.axis;

import graph.geometry.Range;

/**
 * The domain axis of a chart model: the x interval currently shown.
 */
public interface Axis {
    Range getInterval();
}
