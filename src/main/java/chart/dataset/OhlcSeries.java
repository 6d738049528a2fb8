/*
 * Lets the base series treat each OHLC bar as a span from its low to its high. The high is the
 * main plot y and the low the alternate y, and the alternate y is used only when the data is an
 * OhlcDataset.
 */
package chart.dataset;

import app.chart2.SeriesBase;
import app.style.Color2;
import chart.renderer.PlotRenderer;
import rangeplot.OhlcDataset;

/**
 * A chart layer of open/high/low/close bars; its value range spans the lows and highs.
 */
public class OhlcSeries extends SeriesBase {

    public OhlcSeries() {
    }

    public OhlcSeries(OhlcDataset data, PlotRenderer renderer, Color2 color) {
        super(data, renderer, color);
    }

    @Override
    public String getSeriesType() {
        return "OHLC";
    }

    @Override
    protected boolean usesAlternateY() {
        return getData() instanceof OhlcDataset;
    }

    @Override
    protected double getPlotY(int i) {
        return ((OhlcDataset) getData()).getHigh(i);
    }

    @Override
    protected double getPlotYAlt(int i) {
        return ((OhlcDataset) getData()).getLow(i);
    }
}
