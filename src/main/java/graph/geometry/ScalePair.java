/*
 * Pairs an X and a Y data range with the Scale used on each axis, both scales starting as linear,
 * and converts between positions inside a PlotRect and values in those ranges. The interpolate
 * methods go from a domain position to a range value, and the project methods go from a value back
 * to a position. The Y methods pass endY as start and startY as end, so the Y axis runs opposite
 * to X.
 */
package graph.geometry;

import graph.scale.ContinuousScale;
import graph.scale.Scale;

public class ScalePair {
    private Range rangeX;
    private Range rangeY;
    private Scale scaleX = new ContinuousScale.LinearScale();
    private Scale scaleY = new ContinuousScale.LinearScale();

    public ScalePair() {
        // Both ranges start null and must be set before a ContinuousScale interpolates or
        // projects, since it reads range.min and range.max.
        this(null, null);
    }

    public ScalePair(Range rangeX, Range rangeY) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
    }

    public Range getRangeX() {
        return rangeX;
    }

    public Scale getScaleX() {
        return scaleX;
    }

    public Range getRangeY() {
        return rangeY;
    }

    public Scale getScaleY() {
        return scaleY;
    }

    public double interpolateX(double pro, PlotRect domain) {
        return scaleX.interpolate(pro, rangeX, domain.startX, domain.endX);
    }

    public double interpolateY(double pro, PlotRect domain) {
        // With a linear scale, range 0..10 and domain startY 0, endY 100, position 100 gives 0 and
        // position 0 gives 10.
        return scaleY.interpolate(pro, rangeY, domain.endY, domain.startY);
    }

    public void setRangeX(Range rangeX) {
        this.rangeX = rangeX;
    }

    public void setScaleX(Scale scaleX) {
        this.scaleX = scaleX;
    }

    public void setRangeY(Range rangeY) {
        this.rangeY = rangeY;
    }

    public void setScaleY(Scale scaleY) {
        this.scaleY = scaleY;
    }

    public double projectX(double pxX, PlotRect domain) {
        return scaleX.project(pxX, rangeX, domain.startX, domain.endX);
    }

    public double projectY(double pxY, PlotRect domain) {
        return scaleY.project(pxY, rangeY, domain.endY, domain.startY);
    }

    public double distanceX(double px, PlotRect domain) {
        // Forwards to the X scale's distance using the same startX and endX order as projectX.
        return scaleX.distance(px, rangeX, domain.startX, domain.endX);
    }
}
