package stats.sample;

import app.pca.TimeSeriesStats;

/** Histogram bin widths by the usual reference rules. */
public final class BinWidths {
    private BinWidths() {
    }

    /** Scott's normal reference rule, 3.49 sd n^(-1/3). */
    public static double normalSigma(double[] x) {
        return 3.49 * TimeSeriesStats.standardDeviation(x) * Math.pow(x.length, -1.0 / 3.0);
    }

    /** Normal reference rule with the sd estimated as IQR / 1.349. */
    public static double normalIqr(double[] x) {
        return 3.49 * TimeSeriesStats.interquartileRange(x) / 1.349 * Math.pow(x.length, -1.0 / 3.0);
    }

    /** 2 IQR n^(-1/3). */
    public static double freedmanDiaconis(double[] x) {
        return 2.0 * TimeSeriesStats.interquartileRange(x) * Math.pow(x.length, -1.0 / 3.0);
    }

    /** 0.9 min(sd, IQR / 1.349) n^(-1/5). */
    public static double silverman(double[] x) {
        double s = Math.min(TimeSeriesStats.standardDeviation(x), TimeSeriesStats.interquartileRange(x) / 1.349);
        return 0.9 * s * Math.pow(x.length, -0.2);
    }
}
