package chart.distribution;

import app.chart2.SeriesBase;
import app.style.Color2;
import boxplot.BoxDataset;
import chart.renderer.PlotRenderer;

/**
 * A chart layer of box plots, one per category; its value range spans the whiskers.
 */
public class DistributionSeries extends SeriesBase {

    public DistributionSeries() {
    }

    public DistributionSeries(BoxDataset data, PlotRenderer renderer, Color2 color) {
        super(data, renderer, color);
    }

    @Override
    public String getSeriesType() {
        return "DISTRIBUTION";
    }

    @Override
    protected boolean usesAlternateY() {
        return getData() instanceof BoxDataset;
    }

    @Override
    protected double getPlotY(int i) {
        return ((BoxDataset) getData()).getUpperLimit(i);
    }

    @Override
    protected double getPlotYAlt(int i) {
        return ((BoxDataset) getData()).getLowerLimit(i);
    }
}
