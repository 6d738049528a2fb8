/*
 * Draws BoxDataset series as box plots and hit-tests them against the whisker span. box gives the
 * rectangle from the lower to the upper limit at the box width, and hitTest intersects it with the
 * click, so a click on an outlier beyond the whiskers misses. Other series go to a LineRenderer
 * for both drawing and hit testing. Each box is drawn in the series colour, with its fill at half
 * that colour's alpha.
 */
package chart.finance;

import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.style.Color2;
import boxplot.BoxDataset;
import chart.renderer.LineRenderer;
import chart.renderer.Renderer;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

/**
 * Box plots: a whisker from the lower to the upper limit, a box from Q1 to Q3, a line at the
 * median, a dot at the mean and the outliers as dots. Other series are drawn as a line.
 */
public class DistributionRenderer extends Renderer {
    private final LineRenderer line = new LineRenderer();

    @Override
    public String getName() {
        return "Distribution";
    }

    private static double width(ScalePair scale, PlotRect area, SeriesBase series) {
        // Half the minimum x step in screen units, with a floor of 3. A step of 20 gives 10, and a
        // step of 4 gives 3 instead of 2.
        return Math.max(scale.distanceX(series.getMinStep(), area) * 0.5, 3.0);
    }

    private static Bounds box(PlotRect area, ScalePair scale, SeriesBase series, int i) {
        BoxDataset d = (BoxDataset) series.getSeries();
        double w = width(scale, area, series);
        double x = scale.projectX(d.getX(i), area);
        double top = scale.projectY(d.getUpperLimit(i), area);
        double bottom = scale.projectY(d.getLowerLimit(i), area);
        if (isOutside(x, top, bottom)) {
            return null;
        }
        // The height is at least 1, so a box with equal limits can still be hit.
        return new Bounds(x - w / 2.0, Math.min(top, bottom), w, Math.max(Math.abs(bottom - top), 1.0));
    }

    @Override
    protected void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series, int min, int max) {
        if (!(series.getSeries() instanceof BoxDataset)) {
            line.render(canvas, area, scale, series, min, max);
            return;
        }
        BoxDataset d = (BoxDataset) series.getSeries();
        Color2 color = series.getColor();
        double w = width(scale, area, series);
        // The dot size is 4 canvas units converted through transformX, and it is used for both the
        // mean dot and the outlier dots.
        double dot = canvas.transformX(4.0);
        for (int i = min; i <= max; i++) {
            double x = scale.projectX(d.getX(i), area);
            double lo = scale.projectY(d.getLowerLimit(i), area);
            double hi = scale.projectY(d.getUpperLimit(i), area);
            double q1 = scale.projectY(d.getQ1(i), area);
            double q3 = scale.projectY(d.getQ3(i), area);
            double median = scale.projectY(d.getMedian(i), area);
            double mean = scale.projectY(d.getMean(i), area);
            // The mean is not part of this check. A box whose mean falls outside is still drawn
            // with only its dot dropped, and outliers are checked one by one.
            if (isOutside(x, lo, hi, q1) || isOutside(q3, median)) {
                continue;
            }
            canvas.setColor(color);
            // Each whisker runs from a limit to the nearer quartile, so it does not cross the box.
            canvas.drawLine(x, lo, x, q1);
            canvas.drawLine(x, q3, x, hi);
            // Whisker caps are half the box width, extending w/4 on either side.
            canvas.drawLine(x - w / 4.0, lo, x + w / 4.0, lo);
            canvas.drawLine(x - w / 4.0, hi, x + w / 4.0, hi);
            // The box is filled first at half alpha and then outlined in the full colour, so the
            // edge stays on top of the fill.
            canvas.setColor(Color2.withAlphaScale(color, 0.5));
            canvas.fillRect(x - w / 2.0, Math.min(q1, q3), w, Math.abs(q3 - q1));
            canvas.setColor(color);
            canvas.drawRect(x - w / 2.0, Math.min(q1, q3), w, Math.abs(q3 - q1));
            canvas.drawLine(x - w / 2.0, median, x + w / 2.0, median);
            if (!isOutside(mean)) {
                canvas.fillOval(x - dot / 2.0, mean - dot / 2.0, dot, dot);
            }
            double[] outliers = d.getOutliers(i);
            // A null outlier array means the box has no outliers.
            if (outliers != null) {
                for (double o : outliers) {
                    double y = scale.projectY(o, area);
                    if (!isOutside(y)) {
                        // Outliers are drawn as hollow circles, while the mean is a filled one.
                        canvas.drawOval(x - dot / 2.0, y - dot / 2.0, dot, dot);
                    }
                }
            }
        }
    }

    @Override
    public boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index) {
        if (!(series.getSeries() instanceof BoxDataset)) {
            return line.hitTest(area, scale, series, click, index);
        }
        Bounds b = box(area, scale, series, index);
        return b != null && b.intersects(click);
    }
}
