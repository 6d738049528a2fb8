/*
 * Plots each x at both its largest and its smallest finite y, so the value range spans every value
 * at that x. The alternate y is used only when the data is an XYDataSource, which extreme also
 * casts to.
 */
package chart.scatter;

import app.chart2.SeriesBase;
import app.style.Color2;
import chart.XYDataSource;
import chart.renderer.PlotRenderer;

/**
 * A chart layer of x/y points where each x may carry several values; its value range spans all
 * of them.
 */
public class ScatterSeries extends SeriesBase {

    public ScatterSeries() {
    }

    public ScatterSeries(XYDataSource data, PlotRenderer renderer, Color2 color) {
        super(data, renderer, color);
    }

    @Override
    public String getSeriesType() {
        return "SCATTER";
    }

    @Override
    protected boolean usesAlternateY() {
        return getData() instanceof XYDataSource;
    }

    private double extreme(int i, boolean max) {
        double[] values = ((XYDataSource) getData()).getYValues(i);
        double r = Double.NaN;
        for (double v : values) {
            // NaN and infinite values are skipped, and NaN is returned if none remain. Example:
            // [3, NaN, 7] gives 7 for max and 3 for min.
            if (!isNaNOrInfinite(v) && (Double.isNaN(r) || (max ? v > r : v < r))) {
                r = v;
            }
        }
        return r;
    }

    @Override
    protected double getPlotY(int i) {
        return extreme(i, true);
    }

    @Override
    protected double getPlotYAlt(int i) {
        return extreme(i, false);
    }
}
