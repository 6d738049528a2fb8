/*
 * Gives the base series a y span for each box that covers the whiskers and any outliers beyond
 * them. The main plot y is the largest of the upper limit and the outliers, and the alternate y is
 * the smallest of the lower limit and the outliers.
 */
package chart.distribution;

import app.chart2.SeriesBase;
import app.style.Color2;
import boxplot.BoxDataset;
import chart.renderer.PlotRenderer;

/**
 * A chart layer of box plots, one per category; its value range spans the whiskers and the outliers.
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
        double y = ((BoxDataset) getData()).getUpperLimit(i);
        // For example, upper limit 10 with outliers {12, 3} gives 12, while the low side gives the
        // smaller of the lower limit and 3.
        for (double o : outliers(i)) {
            if (o > y) {
                y = o;
            }
        }
        return y;
    }

    @Override
    protected double getPlotYAlt(int i) {
        double y = ((BoxDataset) getData()).getLowerLimit(i);
        for (double o : outliers(i)) {
            if (o < y) {
                y = o;
            }
        }
        return y;
    }

    private double[] outliers(int i) {
        double[] outliers = ((BoxDataset) getData()).getOutliers(i);
        // A null outlier array is treated as empty, so both loops fall back to the limits alone.
        return outliers == null ? new double[0] : outliers;
    }
}
