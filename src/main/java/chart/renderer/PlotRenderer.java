package chart.renderer;

import app.chart4.ChartCanvas;
import chart.series.ChartSeries;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import plot.domain.PlotDomain;

/**
 * Draws a chart series in one style; the name is the style's key in the layout XML. Subclasses
 * need a public no-argument constructor.
 */
public abstract class PlotRenderer {

    public abstract String getName();

    public abstract void render(ChartCanvas canvas, PlotRect area, ScalePair scale, PlotDomain domain,
            ChartSeries series);

    /** True if the series as drawn in area touches the click rectangle. */
    public abstract boolean intersects(PlotRect area, ScalePair scale, ChartSeries series, Bounds click);

    @Override
    public String toString() {
        return getName();
    }
}
