package plot.domain;

import graph.geometry.Range;

/**
 * The x range currently visible in a chart, handed to the renderers.
 */
public interface PlotDomain {
    Range getRange();
}
