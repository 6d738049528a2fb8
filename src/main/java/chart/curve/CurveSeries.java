/*
 * Wraps a function model as series data and reports two ranges for it. applyRangeTransform feeds
 * the fixed [lowerBound, upperBound] interval into the given scale and returns it as the layer's x
 * extent. applyDomainTransform samples the function over the part of that interval inside an x
 * window to find the y values to show there. Data forwards every call to the wrapped model, so
 * both name accessors return the same value, and so do both set accessors.
 */
package chart.curve;

import app.model.Identifier;
import app.params.ParameterSet;
import app.style.Color2;
import chart.series.ChartSeries;
import chart.series.SeriesData;
import functionplot.FunctionModel;
import graph.geometry.Range;
import graph.scale.Scale;
import plot.function.Function2DRenderer;

/**
 * A chart layer that draws a function over [lowerBound, upperBound], sampled by the Function-2D
 * renderer over the visible part.
 */
public class CurveSeries extends ChartSeries {

    /** The function as the layer's series data. */
    public static class Data implements SeriesData, FunctionModel {
        private final FunctionModel model;

        public Data(FunctionModel model) {
            this.model = model;
        }

        @Override
        public Identifier getIdentifier() {
            return model.getIdentifier();
        }

        @Override
        public String getName2() {
            return model.getName();
        }

        @Override
        public String getName() {
            return model.getName();
        }

        @Override
        public ParameterSet[] getSets() {
            return model.getParameterSets();
        }

        @Override
        public ParameterSet[] getParameterSets() {
            return model.getParameterSets();
        }

        @Override
        public double evaluate(double x) {
            return model.evaluate(x);
        }
    }

    /** Points sampled across the visible range to find the values shown. */
    private static final int SAMPLES = 200;

    private double lowerBound;
    private double upperBound;

    public CurveSeries() {
    }

    public CurveSeries(FunctionModel model, double lowerBound, double upperBound) {
        // The color is passed as null, and this constructor always uses the Function-2D renderer.
        super(new Data(model), new Function2DRenderer(), (Color2) null);
        // Bounds given in reverse order are sorted here: (5, 1) gives lowerBound 1 and upperBound
        // 5.
        this.lowerBound = Math.min(lowerBound, upperBound);
        this.upperBound = Math.max(lowerBound, upperBound);
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    /** The most points the renderer evaluates across the plot. */
    public int getSampleCount() {
        return SAMPLES;
    }

    @Override
    public String getSeriesType() {
        return "CURVE";
    }

    /** The values of the function where [lowerBound, upperBound] meets the window x. */
    @Override
    public Range applyDomainTransform(Range x) {
        // When the data is not a function model there is nothing to sample, so no y range is
        // reported.
        if (!(getData() instanceof FunctionModel)) {
            return null;
        }
        FunctionModel f = (FunctionModel) getData();
        double start = Math.max(lowerBound, x.min);
        double end = Math.min(upperBound, x.max);
        // The negated test also rejects NaN bounds. If the window misses the interval, for example
        // bounds [0, 10] and window [12, 20], start 12 exceeds end 10 and null is returned.
        if (!(start <= end)) {
            return null;
        }
        Range r = null;
        // Evaluates SAMPLES + 1 evenly spaced points, including both ends. With start 0 and end 10
        // the step is 0.05. When start equals end, every sample is the same point.
        for (int i = 0; i <= SAMPLES; i++) {
            double y = f.evaluate(start + (end - start) * i / SAMPLES);
            // Poles and undefined points are skipped so they do not stretch the range. If every
            // sample is skipped, the result stays null.
            if (isNaNOrInfinite(y)) {
                continue;
            }
            if (r == null) {
                r = new Range(y, y);
            } else {
                r.extend(y, y);
            }
        }
        return r;
    }

    @Override
    public Range applyRangeTransform(Scale y) {
        // Both bounds are fed to the scale so it covers the whole interval, including parts
        // outside the viewport.
        y.update(lowerBound);
        y.update(upperBound);
        return new Range(lowerBound, upperBound);
    }
}
