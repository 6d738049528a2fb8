package chart.model;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import chart.axis.Axis;
import chart.series.ChartSeries;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import graph.geometry.ClampedRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import graph.scale.ContinuousScale;
import graph.scale.Scale;
import model.ScaleOwner;
import plot.domain.PlotDomain;
import view.Viewport;

import java.util.List;

/**
 * The x viewport shared by all plots of a chart, and the y range of each plot's bindings.
 * refresh() finds the x extent of the data (fitting the viewport to it until it is zoomed or
 * panned);
 * updateLayout() hands the viewport and the x scale to every binding and auto-ranges y.
 */
public class ChartModel implements ScaleOwner {

    public static class Options {
        /** Fraction of the x extent added on both sides when the viewport is fitted to the data. */
        public double margin;
    }

    public static class Margins {
        /** Extra fraction of the viewport width on the left/right when fitted. */
        public double left;
        public double right;
    }

    private final List plots;
    private final Options options = new Options();
    private final Margins margins = new Margins();
    private final Viewport viewport = new Viewport();
    private final ModelResult result = new ModelResult();
    /** A fixed x range; while min equals max the data extent is used. */
    private final Range range = new Range(0, 0);
    /** The viewport resetDomain() last set; while the viewport still equals it, it follows the data. */
    private final Range fitted = new Range(0, 0);
    private Scale xScale = new ContinuousScale.LinearScale();

    private final PlotDomain painter = new PlotDomain() {
        @Override
        public Range getRange() {
            return viewport.getRange();
        }
    };

    private final Axis domainAxis = new Axis() {
        @Override
        public Range getInterval() {
            return viewport.getRange();
        }
    };

    public ChartModel(List plots) {
        this.plots = plots;
    }

    public Options getOptions() {
        return options;
    }

    public Margins getMargins() {
        return margins;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public ModelResult getResult() {
        return result;
    }

    public PlotDomain getPainter() {
        return painter;
    }

    public Axis getDomainAxis() {
        return domainAxis;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(double min, double max) {
        range.setBounds(min, max);
        resetDomain();
    }

    public void resetRange() {
        range.setBounds(0, 0);
        refresh();
        resetDomain();
    }

    public Scale getXScale() {
        return xScale;
    }

    public void setXScale(Scale scale) {
        if (scale != null) {
            xScale = scale;
        }
    }

    public void setDomainScale(Scale scale) {
        setXScale(scale);
    }

    public void addScale(Scale scale) {
        setXScale(scale);
    }

    @Override
    public Scale getScale() {
        return xScale;
    }

    @Override
    public void applyScale(Scale scale) {
        setXScale(scale);
        updateLayout();
    }

    private Iterable<ChartPlot> plots() {
        return (List<ChartPlot>) plots;
    }

    /**
     * Finds the x extent of all series; fits the viewport to it when there is no viewport yet or
     * the viewport is still the fitted one (series added later, data refreshed).
     */
    public void refresh() {
        xScale.clear();
        Range extent = null;
        for (ChartPlot plot : plots()) {
            for (AxisBinding binding : (List<AxisBinding>) plot.getBindings()) {
                for (SeriesGroup group : (List<SeriesGroup>) binding.getSeries().getGroups()) {
                    for (ChartSeries series : (List<ChartSeries>) group.getSeries()) {
                        Range r = series.applyRangeTransform(xScale);
                        if (r == null) {
                            continue;
                        }
                        if (extent == null) {
                            extent = new Range(r.min, r.max);
                        } else {
                            extent.extend(r.min, r.max);
                        }
                    }
                }
            }
        }
        if (range.min != range.max) {
            extent = new Range(range.min, range.max);
        }
        result.setRange(extent);
        Range view = viewport.getRange();
        boolean followsData = view.min == fitted.min && view.max == fitted.max;
        if ((viewport.isEmpty() || followsData) && extent != null) {
            resetDomain();
        }
    }

    /** Fits the viewport to the x extent plus the margins and the widest x tolerance of the plots. */
    public void resetDomain() {
        Range extent = (range.min != range.max) ? new Range(range.min, range.max) : result.getRange();
        if (extent == null) {
            return;
        }
        double toleranceLeft = 0, toleranceRight = 0;
        for (ChartPlot plot : plots()) {
            for (AxisBinding binding : (List<AxisBinding>) plot.getBindings()) {
                ClampedRect tolerance = binding.getSeries().getTolerance();
                toleranceLeft = Math.max(toleranceLeft, tolerance.startX);
                toleranceRight = Math.max(toleranceRight, tolerance.endX);
            }
        }
        double len = extent.max - extent.min;
        double left = len * (options.margin + margins.left + toleranceLeft);
        double right = len * (options.margin + margins.right + toleranceRight);
        fitted.setBounds(extent.min - left, extent.max + right);
        setDomainRange(fitted.min, fitted.max);
    }

    public void setDomainRange(double min, double max) {
        viewport.getRange().setBounds(min, max);
        layoutViewport();
    }

    /**
     * Finds the x extent and scale again from the data (also under a stored viewport), then lays
     * out the viewport. Without a viewport yet (data loaded after the chart was shown), the
     * viewport is fitted to the data.
     */
    public void updateLayout() {
        refresh();
        layoutViewport();
    }

    /**
     * Hands the viewport and the x scale to every binding and auto-ranges their y. A domain range
     * set (zooming, panning, scrolling to the latest bars) only moves the viewport, so it is laid
     * out without scanning the data again.
     */
    private void layoutViewport() {
        Range view = viewport.getRange();
        if (viewport.isEmpty()) {
            return;
        }
        for (ChartPlot plot : plots()) {
            for (AxisBinding binding : (List<AxisBinding>) plot.getBindings()) {
                SeriesCollection collection = binding.getSeries();
                ScalePair pair = collection.getRange();
                pair.setScaleX(xScale);
                pair.setRangeX(new Range(view.min, view.max));
                if (collection.isVisible() || pair.getRangeY() == null) {
                    Range y = valueRange(collection, view);
                    if (y != null) {
                        pair.setRangeY(y);
                    }
                }
            }
        }
    }

    private static Range valueRange(SeriesCollection collection, Range view) {
        Range y = null;
        for (SeriesGroup group : (List<SeriesGroup>) collection.getGroups()) {
            for (ChartSeries series : (List<ChartSeries>) group.getSeries()) {
                Range r = series.applyDomainTransform(view);
                if (r == null) {
                    continue;
                }
                if (y == null) {
                    y = new Range(r.min, r.max);
                } else {
                    y.extend(r.min, r.max);
                }
            }
        }
        if (y == null) {
            return null;
        }
        ClampedRect tolerance = collection.getTolerance();
        double len = y.max - y.min;
        if (len == 0) {
            len = (y.max == 0) ? 1 : Math.abs(y.max) * 0.1;
        }
        return new Range(y.min - len * tolerance.startY, y.max + len * tolerance.endY);
    }

    public void zoomTo(double min, double max) {
        setDomainRange(Math.min(min, max), Math.max(min, max));
    }

    /** Narrows the viewport by the fraction f of its width, around its centre. */
    public void zoomIn(double f) {
        Range view = viewport.getRange();
        if (viewport.isEmpty()) {
            return;
        }
        double d = (view.max - view.min) * f / 2.0;
        zoomTo(view.min + d, view.max - d);
    }

    /** Widens the viewport by the fraction f of its width, around its centre. */
    public void zoomOut(double f) {
        Range view = viewport.getRange();
        if (viewport.isEmpty()) {
            return;
        }
        double d = (view.max - view.min) * f / 2.0;
        zoomTo(view.min - d, view.max + d);
    }

    /** Shows the whole data extent again. */
    public void zoomOut() {
        resetDomain();
        updateLayout();
    }

    /** Moves the content left (the viewport toward later x) by the fraction f of its width. */
    public void panLeft(double f) {
        Range view = viewport.getRange();
        if (viewport.isEmpty()) {
            return;
        }
        double d = (view.max - view.min) * f;
        zoomTo(view.min + d, view.max + d);
    }

    /** Moves the content right (the viewport toward earlier x) by the fraction f of its width. */
    public void panRight(double f) {
        Range view = viewport.getRange();
        if (viewport.isEmpty()) {
            return;
        }
        double d = (view.max - view.min) * f;
        zoomTo(view.min - d, view.max - d);
    }
}
