/*
 * Maps each point of a labelled dataset to plot coordinates. The main y is the upper y bound and
 * the alternate y is the lower bound, while the x pair spans the lower to the upper x bound. The
 * alternate y is used only when the data is a LabelledDataset.
 */
package chart.dataset;

import app.chart2.SeriesBase;
import app.style.Color2;
import chart.label.LabelModel;
import chart.renderer.PlotRenderer;
import rangeplot.LabelledDataset;

/**
 * A chart layer of intervals (boxes from the lower to the upper x and y bounds of each point).
 */
public class LabelledSeries extends SeriesBase implements LabelModel {

    public LabelledSeries() {
    }

    public LabelledSeries(LabelledDataset data, PlotRenderer renderer, Color2 color) {
        super(data, renderer, color);
    }

    @Override
    public String getSeriesType() {
        return "LABELLED";
    }

    @Override
    protected boolean usesAlternateY() {
        return getData() instanceof LabelledDataset;
    }

    @Override
    protected double getPlotY(int i) {
        return ((LabelledDataset) getData()).getYUpperBound(i);
    }

    @Override
    protected double getPlotYAlt(int i) {
        return ((LabelledDataset) getData()).getYLowerBound(i);
    }

    @Override
    protected double getPlotX(int i) {
        // Unlike the y accessors, the x accessors check the data type and fall back to the point's
        // own x for other data.
        return getData() instanceof LabelledDataset ? ((LabelledDataset) getData()).getXLowerBound(i) : getX(i);
    }

    @Override
    protected double getPlotXAlt(int i) {
        return getData() instanceof LabelledDataset ? ((LabelledDataset) getData()).getXUpperBound(i) : getX(i);
    }
}
