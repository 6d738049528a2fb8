/*
 * Bins values into equal-width bins starting at the minimum, then turns counts into shares or
 * densities.
 */
package histogram;

/** Equal-width binning from the smallest value. */
public final class Histogram {
    private Histogram() {
    }

    /** Returns {right edges, counts}; bins are [left, right), the last one closed. */
    public static double[][] binned(double[] values, double width) {
        // No values give an array with no rows, not the two-row result.
        if (values.length == 0) {
            return new double[0][];
        }
        double min = values[0];
        double max = values[0];
        for (double v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Example: values [0, 1, 2.5] with width 1 give 3 bins with right edges 1, 2 and 3. Equal
        // values still give one bin.
        int bins = Math.max(1, (int) Math.ceil((max - min) / width));
        double[] right = new double[bins];
        double[] counts = new double[bins];
        for (int k = 0; k < bins; k++) {
            right[k] = min + (k + 1) * width;
        }
        for (double v : values) {
            // The clamp keeps the maximum in the last bin: [0, 2] with width 1 counts 2 in bin 1.
            counts[Math.min(bins - 1, (int) ((v - min) / width))]++;
        }
        return new double[][]{right, counts};
    }

    public static double[] toRelative(double[] counts) {
        double total = 0;
        for (double c : counts) {
            total += c;
        }
        double[] r = new double[counts.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = counts[i] / total;
        }
        return r;
    }

    public static double[] toDensity(double[] left, double[] right, double[] heights) {
        double total = 0;
        for (double h : heights) {
            total += h;
        }
        double[] d = new double[heights.length];
        for (int i = 0; i < d.length; i++) {
            // Dividing by the total and the bin width makes height times width sum to 1 over all
            // bins.
            d[i] = heights[i] / (total * (right[i] - left[i]));
        }
        return d;
    }
}
