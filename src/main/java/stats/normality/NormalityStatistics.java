package stats.normality;

import app.stats.distributions.ChiSquareDistribution;

public class NormalityStatistics {

    // ===============
    // Jarque-Bera
    // ===============

    /** The Jarque-Bera test statistic. */
    public static double jointMoment(double sampleSize, double skewness, double kurtosis) {
        // Zero when skewness is 0 and kurtosis is 3. For example, n = 60, skewness 1 and kurtosis
        // 3 give 60/6 * 1 = 10.
        return (sampleSize/6.0)*(skewness*skewness + Math.pow(kurtosis-3.0, 2.0)/4.0);
    }

    /** The p-value of the JB test assuming asymptotic chi-square distribution. */
    public static double jarqueBeraPValue(double jbStatistic) {
        // Two degrees of freedom: one for skewness and one for kurtosis.
        return 1.0 - new ChiSquareDistribution(2).cdf(jbStatistic);
    }

}
