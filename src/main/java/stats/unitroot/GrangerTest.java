package stats.unitroot;

import app.pca.TimeSeriesStats;
import app.stats.distributions.FDistribution;
import stats.regression.LinearRegression;

/** Ganger causality test is meant to examine whether there exists a directional causality in the
 * case of a two-way causal relationship between two variables
 */

public class GrangerTest {

    /** Build a lag matrix that contains explanatory variables for time series analysis */
    public static double[][] buildLagMatrix(int lag, double[] ... sources) {
        // Each row k holds sources[i][k .. k+lag-1] for every source, followed by a constant 1.
        // Row k predicts index k+lag. All sources must be at least as long as sources[0].
        double[][] lagMatrix = new double[sources[0].length - lag][sources.length * lag + 1];
        for (int i = 0; i < sources.length; i++) {
            double[] currSeries = sources[i];
            for (int j = 0; j < lag; j++) {
                for (int k = 0; k < sources[0].length - lag; k++) {
                    lagMatrix[k][i * lag + j] = currSeries[j + k];
                }
            }
        }
        for (int i = 0; i < lagMatrix.length; i++) {
            // The last column is the intercept, which is why both regressions are fitted with the
            // intercept flag false.
            lagMatrix[i][lagMatrix[0].length - 1] = 1;
        }
        return lagMatrix;
    }

    /** Perform F-test to ascertain significance */
    public static double fTestStatistic(double[] target, double[] nonTarget, int lag) {
        // A negative lag, or a target no longer than lag, gives NaN.
        if (lag < 0 || target.length <= lag) {
            return Double.NaN;
        }
        // The first fit uses only the target's own lags. The second adds the lags of nonTarget.
        // Their residual sums of squares give the F ratio with n = rows.
        double[][] laggedMatrix = buildLagMatrix(lag, target);
        double[][] restricted = buildLagMatrix(lag, nonTarget, target);
        // The target is trimmed after the matrices are built, so row k's response is
        // target[k+lag].
        target = dropFirst(lag, target);
        LinearRegression reg = new LinearRegression(target, laggedMatrix, false);
        LinearRegression lReg = new LinearRegression(target, restricted, false);
        reg.fit();
        lReg.fit();
        // calc the restricted and unrestricted residual sums of squares
        int n = laggedMatrix.length;
        double rSS = TimeSeriesStats.sumOfSquares(reg.getResiduals());
        double uSS = TimeSeriesStats.sumOfSquares(lReg.getResiduals());
        // return the ratio
        return ((rSS - uSS)/lag)/(uSS/(n - 2 * lag - 1));
    }

    /** Compute Granger p-value corresponding to the f-test */
    public static double fPValue(double fStat, int n, int lag) {
        // The denominator degrees of freedom are n - 3*lag - 1. For example, n = 100 and lag = 2
        // give 93.
        return 1.0 - FDistribution.cdf(fStat, lag, n - lag - 2 * lag - 1);
    }

    public static double[] dropFirst(int end, double[] src) {
        // Drops the first end elements. An end larger than src.length throws.
        double[] dest = new double[src.length - end];
        System.arraycopy(src, end, dest, 0, dest.length);
        return dest;
    }
}
