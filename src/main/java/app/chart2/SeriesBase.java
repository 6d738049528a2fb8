/*
 * Finds points of a series by x value and derives the axis ranges a plot needs. Static helpers
 * bound each search by the first and last finite x, then binary-search between them for the
 * nearest index. applyRangeTransform feeds each finite x to a scale, pads the span by the smallest
 * gap and stores that gap in minStep. addExtrapolatedPoints reuses minStep, so applyRangeTransform
 * should run first. applyDomainTransform turns an x window into the min and max y found there. The
 * range methods hold the series write lock while they read.
 */
package app.chart2;

import app.style.Color2;
import graph.geometry.ClampedRect;
import graph.geometry.Range;
import graph.scale.Scale;
import chart.renderer.PlotRenderer;

public class SeriesBase extends chart.series.ChartSeries {
    protected double minStep = 0.0;

    public SeriesBase() {
    }

    /**
     * Binary search of [lo, hi] for the two neighbours that bracket x, returning the nearer one,
     * with ties going up, or -1 if no pair brackets it. Example: with xs 0, 10, 20 and x = 4, mid
     * 1 brackets nothing and 10 is not below 4, so hi = 0. Then mid 0 brackets 0..10 and 4 < 5
     * returns 0, while x = 5 would return 1.
     */
    public static final int searchIndex(ChartSeries series, int lo, int hi, double x, boolean lock)
    {
        try {
            if (lock) series.getWriteLock().lock();
            if (lo < 0 || hi < 0) return -1;
            if (lo == 0 && hi == 0) return 0;
            while (lo <= hi) {
                double y;
                int mid;
                mid = (lo + hi) / 2;
                y = series.getX(mid);
                if (mid < series.length() - 1) {
                    double y2, y0;
                    y0 = y;
                    y2 = series.getX(mid + 1);
                    if ((y0 <= x && y2 >= x)) {
                        double x0 = y0;
                        double x1 = y2;
                        return (x < (x0 + x1) / 2) ? mid : mid + 1;
                    }
                }
                if (y < x) lo = mid + 1;
                else hi = mid - 1;
            }
            return -1;
        } finally {
            if (lock) series.getWriteLock().unlock();
        }
    }

    /**
     * Maps x to its nearest index. An x at or below the first finite x gives that index, one at or
     * above the last gives that one, and values between are searched. Returns -1 when no x is
     * finite.
     */
    public static final int indexOfValue(ChartSeries data, double x, boolean lock)
    {
        try {
            if (lock) data.getWriteLock().lock();
            int start = firstValidIndex(data);
            int end = lastValidIndex(data);
            if (start != -1 && x <= data.getX(start)) return start;
            if (end != -1 && x >= data.getX(end)) return end;
            // Any lock the caller asked for is already held here, so the search is told not to
            // take it again.
            return (end == -1 && start == -1) ? -1 : searchIndex(data, start, end, x, false);
        } finally {
            if (lock) data.getWriteLock().unlock();
        }
    }

    /**
     * Returns {index nearest range.min, index nearest range.max}, or {-1, -1} for an empty series.
     * If a lookup fails, it falls back to the first or last finite index when the range contains
     * that index's x.
     */
    public static final int[] getIndexRange(ChartSeries series, Range range, boolean lock) {
        try {
            if (lock) series.getWriteLock().lock();
            if (series == null || series.length() == 0) return new int[]{-1, -1};
            int minIndex = indexOfValue(series, range.min, false);
            int maxIndex = indexOfValue(series, range.max, false);
            if (minIndex == -1) {
                int validMin = firstValidIndex(series);
                if (validMin != -1 && range.contains(series.getX(validMin)))
                    minIndex = validMin;
            }
            if (maxIndex == -1) {
                int validMax = lastValidIndex(series);
                if (validMax != -1 && range.contains(series.getX(validMax)))
                    maxIndex = validMax;
            }
            return new int[]{minIndex, maxIndex};
        } finally {
            if (lock) series.getWriteLock().unlock();
        }
    }

    private static final int firstValidIndex(ChartSeries data) {
        for (int i = 0; i < data.length(); i++) {
            double x = data.getX(i);
            if (!isNaNOrInfinite(x)) return i;
        }
        return -1;
    }

    private static final int lastValidIndex(ChartSeries data) {
        for (int i = data.length() - 1; i >= 0; i--) {
            double x = data.getX(i);
            if (!isNaNOrInfinite(x)) return i;
        }
        return -1;
    }

    protected double getY(int i ) {
        return ((ChartSeries)getData()).getY(i);
    }

    protected double getPlotY(int i ) {
        return getY(i);
    }

    protected double getX(int i ) {
        return ((ChartSeries)getData()).getX(i);
    }

    protected double getPlotX(int i ) {
        return getX(i);
    }

    @Override
    public String getSeriesType() {
        return "SERIES";
    }

    /**
     * Returns the y range, via computeRangeBetween, of the points whose x fall in the window.
     * Returns null if either end has no index or a bound is not finite.
     */
    @Override
    public Range applyDomainTransform(Range clampedDomainWindow) {
        ChartSeries data = (ChartSeries)getData();
        try {
            data.getWriteLock().lock();
            int[] indexes = getIndexRange(data, clampedDomainWindow, false);
            int a = indexes[0];
            if (a == -1) return null;
            int b = indexes[1];
            if (b == -1) return null;
            // expand the range by 1 neighbor
            if (a > 0) indexes[0] = a - 1;
            if (b < data.length() - 1) indexes[1] = b + 1;
            // After the widening, window indexes 3..7 of a 10-point series become 2..8, so
            // segments crossing the window edges still count.
            Range rng = computeRangeBetween(data, indexes[0], indexes[1]);
            if (rng != null) {
                if (isNaNOrInfinite(rng.min)) return null;
                if (isNaNOrInfinite(rng.max)) return null;
                return rng;
            }
        } finally {
            data.getWriteLock().unlock();
        }
        return null;
    }

    /**
     * Returns the x span padded on both sides by minStep. Example: xs 0, 2, 3, 7 give gaps 2, 1
     * and 4, so minStep is 1 and the result is (-1, 8). Returns null for an empty series, a series
     * with no finite x, or one whose first finite x is above its last.
     */
    @Override
    public Range applyRangeTransform(Scale rangeScale) {
        ChartSeries data = (ChartSeries) getData();
        try {
            data.getWriteLock().lock();
            if (data.length() == 0) return null;
            double firstX = Double.NaN;
            double lastX = Double.NaN;
            for (int i = 0; i < data.length(); i++) {
                firstX = getPlotX(i);
                if (!isNaNOrInfinite(firstX)) break;
            }
            for (int i = data.length() - 1; i >= 0; i--) {
                lastX = getPlotXAlt(i);
                if (!isNaNOrInfinite(lastX)) break;
            }
            if (isNaNOrInfinite(firstX) ||
                    isNaNOrInfinite(lastX)) return null;
            if (firstX > lastX) {
                (new IllegalArgumentException("Series '" + data.getName2() + "' is unsorted."))
                        .printStackTrace();
                return null;
            }
            double x0 = 0.0;
            double x1;
            minStep = 0.0;
            for (int j = 0; j < data.length(); j++) {
                x1 = getX(j);
                if (!isNaNOrInfinite(x1)) {
                    rangeScale.update(x1);
                    if (j > 0) {
                        if (!isNaNOrInfinite(x0)) {
                            // A zero gap from a repeated x leaves minStep at 0, so the next gap
                            // replaces it instead of being compared against it.
                            if (minStep == 0.0) minStep = x1 - x0;
                            minStep = Math.min(x1 - x0, minStep);
                        }
                    }
                }
                // x0 takes non-finite values too, so the gap just after a NaN is skipped.
                x0 = x1;
            }
            // A single x has no gap to step by; a unit step gives its range a width.
            if (firstX == lastX) minStep = 1.0;
            rangeScale.update(lastX + minStep);
            rangeScale.update(firstX - minStep);
            return new Range(firstX - minStep, lastX + minStep);
        } finally {
            data.getWriteLock().unlock();
        }
    }

    /**
     * Returns the lowest and highest y over indexes a..b inclusive, or null if none is finite.
     * With usesAlternateY, the low side reads getPlotYAlt and the high side reads getPlotY.
     * Example: ys 5, NaN, 2, 9 seed at 5, skip NaN because comparisons with it are false, and give
     * (2, 9).
     */
    protected Range computeRangeBetween(ChartSeries data, int a, int b) {

        double l = Double.NaN;
        double u = Double.NaN;
        boolean useAlt = usesAlternateY();

        int i = a;
        for (; i <= b; i++) {
            if (useAlt) {
                l = getPlotYAlt(i);
                u = getPlotY(i);
            } else {
                l = getY(i);
                u = l;
            }
            if (!isNaNOrInfinite(l) && !isNaNOrInfinite(u)) break;
        }
        if (i > b) {
            // no valid starting pair in the range
            l = Double.NaN;
            u = Double.NaN;
        }
        for (int j = a + 1; j <= b; j++) {
            double mid = Double.NaN;
            double mid2 = Double.NaN;
            if (useAlt) {
                mid = getPlotYAlt(j);
                mid2 = getPlotY(j);
            } else {
                mid = getY(j);
                mid2 = mid;
            }

            if (mid2 > u) {
                if (!Double.isInfinite(mid2)) u = mid2;
            }

            if (mid < l) {
                if (!Double.isInfinite(mid)) l = mid;
            }
        }

        if (isNaNOrInfinite(l) || isNaNOrInfinite(u)) return null;
        return new Range(l, u);
    }

    /**
     * Feeds rangeScale extra x values stepped by minStep beyond the first and last x. The count
     * per side is the length times expand.startX on the left, or times expand.startY on the right,
     * with a minimum of 1. Example: 10 points with startX 0.2 add x0 - minStep and x0 - 2 *
     * minStep.
     */
    public void addExtrapolatedPoints(
            Scale rangeScale, ClampedRect expand, boolean leftSide, boolean rightSide) {
        ChartSeries data = (ChartSeries) getData();
        try {
            data.getWriteLock().lock();


            if (data.length() < 2) return;

            if (leftSide) {
                double y0 = data.getX(0);

                for (int i = 1; i <= Math.max(data.length() * expand.startX, 1); i++) {
                    rangeScale.update((y0) - (((double) i) * minStep));
                }
            }
            if (rightSide) {
                double y1 = data.getX(data.length() - 1);
                for (int i = 1; i <= Math.max(data.length() * expand.startY, 1); i++) {
                    rangeScale.update((y1) + (((double) i) * minStep));
                }
            }
        } finally {
            data.getWriteLock().unlock();
        }
    }

    public double getMinStep() {
        return minStep;
    }

    public ChartSeries getSeries() {
        return (ChartSeries) getData();
    }

    /**
     * Subclasses return true to make computeRangeBetween use separate low and high y values.
     */
    protected boolean usesAlternateY() {
        return false;
    }

    protected double getPlotXAlt(int i) {
        return getX(i);
    }

    protected double getPlotYAlt(int i) {
        return getY(i);
    }

    public SeriesBase(ChartSeries data, PlotRenderer renderer, Color2 pen) {
        super(data, renderer, pen);
    }
}
