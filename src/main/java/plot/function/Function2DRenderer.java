/*
 * Draws a curve series whose data is a FunctionModel as a chain of straight segments. render
 * samples the function at evenly spaced x values lying inside both the function's own bounds and
 * the domain range, projects each neighbouring pair through the scale pair, and draws a line
 * between them. intersects hit-tests a clip box against the single chord between the function's
 * values at the box's left and right edges.
 */
package plot.function;

import app.chart4.ChartCanvas;
import chart.series.ChartSeries;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import functionplot.FunctionModel;
import chart.curve.CurveSeries;
import plot.domain.PlotDomain;
import chart.renderer.PlotRenderer;

public class Function2DRenderer extends PlotRenderer {

    @Override
    public void render(ChartCanvas chartCanvas, PlotRect plotArea, ScalePair scale, PlotDomain range,
                       ChartSeries series) {
        // Nothing is drawn without a domain range, or when the series is not an CurveSeries.
        if (range == null || range.getRange() == null) return;
        if (!(series instanceof CurveSeries)) return;
        // get the function to plot
        CurveSeries function = (CurveSeries) series;
        // The function's data must be FunctionModel, or the cast throws ClassCastException.
        FunctionModel pages = (FunctionModel) function.getData();
        // get sampling points
        int numPoints = Math.min(function.getSampleCount(), (int)plotArea.getWidth());
        // Sampling spans the overlap of the function bounds and the domain range, e.g. bounds [0,
        // 10] with range [2, 20] gives start 2 and end 10.
        double start = Math.max(function.getLowerBound(), range.getRange().min);
        double end = Math.min(function.getUpperBound(), range.getRange().max);
        // With 4 points over [2, 10] the step is 2.0; with 0 points the loop below draws nothing.
        double increment = (end - start) / numPoints;
        // set drawing tools for each

        chartCanvas.setColor(series.getColor());
        chartCanvas.setStroke(series.getStyle());
        double lastPt, evalPt, lastVal, evalVal;
        // Index 0 is skipped, so numPoints segments are drawn, each joining sample i-1 to sample
        // i.
        for (int i = 0; i <= numPoints; i++) {
            if (i == 0) {
                continue;
            }
            lastPt = start + (i - 1) * increment;
            evalPt = start + i * increment;
            lastVal = pages.evaluate(lastPt);
            evalVal = pages.evaluate(evalPt);
            // A segment with a NaN or infinite endpoint is dropped, leaving a gap in the curve.
            if(Double.isNaN(lastVal) || Double.isInfinite(lastVal) ||
                    Double.isNaN(evalVal) || Double.isInfinite(evalVal))
                continue;
            chartCanvas.drawLine((int) scale.projectX(lastPt, plotArea),
                    (int) scale.projectY(lastVal, plotArea), (int) scale.projectX(evalPt, plotArea),
                    (int) scale.projectY(evalVal, plotArea));
        }
    }

    @Override
    public String getName() {
        return "Function-2D";
    }

    @Override
    public boolean intersects(PlotRect plotArea, ScalePair scale, ChartSeries series, Bounds clipBox) {
        if( !( series.getData() instanceof  FunctionModel)){
            return false;
        }
        FunctionModel pages = (FunctionModel) series.getData();
        double startX = scale.interpolateX(clipBox.getX(), plotArea);
        double endX = scale. interpolateX(clipBox.getX() + clipBox.getWidth(), plotArea);
        double yStart = pages.evaluate(startX);
        double yEnd = pages.evaluate(endX);
        // Only the chord between the two edge points is tested, so a curve that bends into the box
        // between its edges can still return false.
        return clipBox.intersectsLine(scale.projectX(startX, plotArea), scale.projectY(yStart, plotArea),
                scale.projectX(endX, plotArea), scale.projectY(yEnd, plotArea));
    }
}
