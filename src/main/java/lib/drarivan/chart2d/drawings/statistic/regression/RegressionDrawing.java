/*
 * Draws a fitted model of the series between two handles as polyline children, optionally with a
 * band one standard deviation above and below it. paint calls drawFit, which finds the handle
 * indices, asks the subclass createModel for the model, and replaces the children with sampled
 * DataContainer lines. draw renders those children in the drawing's color and style and adds
 * handle guides and a label while dirty. Hit testing uses only the children.
 */
package lib.drarivan.chart2d.drawings.statistic.regression;

import stats.functions.UnivariateFunction;
import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.DataContainer;
import lib.drarivan.chart2d.drawings.patterns.TextPattern;
import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart2.SeriesData;
import app.pca.TimeSeriesStats;
import app.style.Color2;

public abstract class RegressionDrawing extends ChartDrawing
    {
    private String lineLabel;

    protected String propertiesLabel;
    protected Parameter stdDevChannel;

    protected RegressionDrawing(String label, String caption)
        {
        super(label, caption);
        this.lineLabel = "-";
        this.propertiesLabel = setParameterName("P", "Properties");
        this.stdDevChannel = addParameter("P:SDC",
                "Standard Deviation Chennel", DataTypes.booleanType, false);
        }

    /**
     * Creates a model based on the given data.
     * 
     * @param series
     *            Time series.
     * @param lockStartIndex
     *            Index of first data point.
     * @param lockEndIndex
     *            Index of last data point.
     * @return Model which has been fitted with the given data.
     */
    protected abstract UnivariateFunction createModel(ChartSeries series,
            int lockStartIndex, int lockEndIndex);

    /**
     * Samples the model at evenly spaced x values starting from the start index's x. The step
     * divides that range's x span by the whole series length, and the loop runs len * 1.5 steps.
     * With start 10, end 20 and 100 points, the step is 0.1 and x runs from 10 to 25. k shifts the
     * band lines up and down, and line and band choose which containers are filled and added.
     */
    private void drawBand(ChartSeries series, UnivariateFunction model, double k,
            int startIndex, int endIndex, boolean line, boolean band)
        {
        if (series == null)
            {
            return;
            }

        DataContainer upper = new DataContainer();
        DataContainer lower = new DataContainer();
        DataContainer fit = new DataContainer();

        double start = series.getX(startIndex);
        double end = series.getX(endIndex);

        double step = (end - start) / series.length();
        double len = series.length();

        for (int i = 0; i <= (len + len / 2d); i++)
            {
            double x = start + i * step;
            double y = model.value(x);

            if (band)
                upper.addPoint(x, y + k);
            if (band)
                lower.addPoint(x, y - k);
            if (line)
                fit.addPoint(x, y);
            }

        if (band)
            super.addChild(upper);
        if (band)
            super.addChild(lower);
        if (line)
            super.addChild(fit);
        }

    public boolean hasStdDevChannel()
        {
        return this.stdDevChannel.getBoolean();
        }

    protected void drawFit(boolean lockData, ChartSeries series, double start,
            double end)
        {
        if (series == null)
            {
            return;
            }

        try
            {
            // The lock is taken only when lockData is true. The early return below still reaches
            // the unlock in finally.
            if (lockData) series.getWriteLock().lock();

            int startIndex = SeriesBase.indexOfValue(series, start, false);
            int endIndex = SeriesBase.indexOfValue(series, end, false);

            // If either handle x is not found in the series, the previous children stay in place.
            if (startIndex == -1 || endIndex == -1)
                {
                return;
                }

            // Sorted copies for drawBand, so reversed handles still sample left to right.
            // SeriesData and createModel get the indices in handle order.
            int lockStartIndex = Math.min(startIndex, endIndex);
            int lockEndIndex = Math.max(startIndex, endIndex);

            SeriesData data = new SeriesData(series, startIndex, endIndex, false);

            UnivariateFunction model = this.createModel(series, startIndex, endIndex);

            // Clearing first makes each paint replace the lines rather than pile them up. The fit
            // line is added before the band lines.
            super.clearChildren();

            this.drawBand(series, model, 0.0d, lockStartIndex, lockEndIndex,
                    true, false);

            if (hasStdDevChannel())
                {
                // The band half-width is the standard deviation of the y values in the range; for
                // example, 2.5 gives lines at model ± 2.5.
                double k = TimeSeriesStats.standardDeviation(data.getYValues());
                this.drawBand(series, model, k, lockStartIndex, lockEndIndex,
                        false, true);
                }

            // Snaps each handle to the x of the data point found for it.
            this.getHandle(0).setX(series.getX(startIndex));
            this.getHandle(1).setX(series.getX(endIndex));
            }
        finally
            {
            if (lockData) series.getWriteLock().unlock();
            }
        }

    @Override
    public void paint(ChartSeries series, AxisMapping mapping)
        {
        final double start = this.getHandle(0).getX();
        final double end = this.getHandle(1).getX();

        this.drawFit(true, series, start, end);
        }

    @Override
    public void draw(ChartCanvas canvas, ScalePair scales, PlotRect bounds)
        {
        // Children take this drawing's color and style on every draw, so a change to either shows
        // without refitting.
        for (int i = 0; i < super.childCount(); i++)
            {
            getChild(i).setColor(this.getColor());
            getChild(i).setStyle(this.getStyle());
            getChild(i).draw(canvas, scales, bounds);
            }

        if (this.isDirty())
            {
            // While dirty, both handles move to the plot's mid-height, and vertical lines in the
            // theme base color at half alpha mark their x.
            getHandle(0).setY((scales.interpolateY(bounds.getTop()
                    + bounds.height / 2, bounds)));
            getHandle(1).setY((scales.interpolateY(bounds.getTop()
                    + bounds.height / 2, bounds)));

            canvas.setColor(Color2.withAlphaScale(canvas.getTheme()
                    .getBaseColor(), 0.5d));
            double p1 = getHandle(0).getScreenX(scales, bounds);
            double p2 = getHandle(1).getScreenX(scales, bounds);
            canvas.drawLine(p1, bounds.top, p1,
                    bounds.top + bounds.height);
            canvas.drawLine(p2, bounds.top, p2,
                    bounds.top + bounds.height);
            }

        if (this.isDirty())
            {
            TextPattern ln = new TextPattern();
            ln.setColor(this.getColor());
            ln.setText(this.lineLabel);
            // The text is laid out first so its height can be used: the position y is the plot
            // bottom minus the text height minus 5, and x is 5 right of the left edge.
            Bounds box = ln.layoutText(canvas, scales, bounds);
            ln.setPosition(
                    scales,
                    bounds,
                    (int) bounds.left + 5,
                    (int) (bounds.top + bounds.height - box.height - 5));

            ln.draw(canvas, scales, bounds);
            }

        super.drawHandles(canvas, scales, bounds);
        }

    @Override
    public boolean intersects(ScalePair scales, PlotRect bounds,
            Bounds screenBounds)
        {
        // Only the fitted lines are hit-tested; the label and guides are not.
        return super.anyChildIntersects(scales, bounds, screenBounds);
        }
    }
