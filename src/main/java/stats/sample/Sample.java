/*
 * Sorts the values once with TimeSeriesStats.sorted, and every query reads that ascending array.
 * Ranks give the empirical cdf and the plotting-position cdf and sdf of a QuantileMethod; the ends
 * give the min/max summary; spread comes from the IQR and the standard deviation.
 */
package stats.sample;

import app.pca.TimeSeriesStats;

/** A sample of values kept in ascending order. */
public class Sample {
    private final double[] sorted;

    public Sample(double[] values) {
        this.sorted = TimeSeriesStats.sorted(values);
    }

    public int size() {
        return sorted.length;
    }

    /** The i-th smallest value. */
    public double getValue(int i) {
        // i counts from 0; an index outside the sample throws ArrayIndexOutOfBoundsException.
        return sorted[i];
    }

    public double valueAt(int i) {
        return getValue(i);
    }

    public double[] getSortedValues() {
        // A clone, so callers cannot reorder the internal array.
        return sorted.clone();
    }

    /** Share of values at or below x. */
    public double empiricalCdf(double x) {
        int count = 0;
        // The scan stops at the first value above x, which works only because the array is
        // ascending; ties count as at or below. E.g. [1, 2, 2, 5] with x = 2 gives 3 / 4 = 0.75,
        // and an empty sample gives 0 / 0 = NaN.
        while (count < sorted.length && sorted[count] <= x) {
            count++;
        }
        return (double) count / sorted.length;
    }

    /** Cumulative probabilities at the sorted values by the method's plotting positions. */
    public double[] cdf(QuantileMethod method) {
        double[] p = new double[sorted.length];
        for (int i = 0; i < p.length; i++) {
            // Ranks start at 1; e.g. WEIBULL with n = 3 gives 0.25, 0.5 and 0.75.
            p[i] = method.probabilityAt(i + 1, sorted.length);
        }
        return p;
    }

    public double[] sdf(QuantileMethod method) {
        double[] p = cdf(method);
        for (int i = 0; i < p.length; i++) {
            // The survival value is the complement of the cdf at the same rank.
            p[i] = 1.0 - p[i];
        }
        return p;
    }

    public Summary getSummary() {
        // An empty sample throws ArrayIndexOutOfBoundsException here.
        return new Summary(sorted[0], sorted[sorted.length - 1]);
    }

    public Summary getRange() {
        return getSummary();
    }

    public double getInterquartileRange() {
        return TimeSeriesStats.interquartileRange(sorted);
    }

    public double getStandardDeviation() {
        return TimeSeriesStats.standardDeviation(sorted);
    }

    public static class Summary {
        private final double min;
        private final double max;

        Summary(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }
}
