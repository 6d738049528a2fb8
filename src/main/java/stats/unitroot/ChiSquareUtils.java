package stats.unitroot;

import app.stats.distributions.ChiSquareDistribution;

public class ChiSquareUtils {

    /**
     * Returns the value computed on sum of squares of coefficients multiplied by
     * their weights. This is used to calculate the statistic that asymptotically
     * follows a chi-square distribution.
     *
     * @param n the sample size
     * @param coeffs the coefficients array
     * @param m the number of coefficients to use for calculation of statistic
     *
     * @return n*(n + 2) * sum of coeffs[j]^2/(n - j) for j in range 1 to m
     */
    public static double weightedSquareSum(int n, double[] coeffs, int m) {
        double sum = 0;
        // Index 0 is skipped, so coeffs needs more than m entries. When i equals n the division is
        // by zero. For example, n = 10, m = 1 and coeffs[1] = 0.5 give 120 * 0.25 / 9 = 3.33.
        for (int i = 1; i <= m; i++) {
            sum += Math.pow(coeffs[i], 2) / (n - i);
        }
        return ((double) n * (2.0 + n) * sum);
    }

    /**
     * Estimates the p-value associated with a statistic that follows
     * a chi-square distribution
     *
     * @param statistic the computed statistic
     * @param degreesOfFreedom the degrees of freedom for the distribution
     *
     * @return the estimated p-value of the chi-square statistic
     */
    public static double chiSquarePValue(double statistic, int degreesOfFreedom) {
        // A non-positive degrees of freedom gives NaN instead of throwing.
        if (degreesOfFreedom <= 0) {
            return Double.NaN;
        }
        ChiSquareDistribution chiDist = new ChiSquareDistribution(degreesOfFreedom);
        return 1 - chiDist.cdf( statistic);
    }
}
