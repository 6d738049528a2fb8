package stats.normality;

import stats.sample.Sample;
import app.stats.distributions.KolmogorovDistribution;
import comparison.Comparison;
import stats.distribution.Distribution;
import stats.distribution.DistributionSupport;

public class FitDiagnostics {

    protected Comparison tailType;
    protected Sample sample;
    protected Distribution distribution;

    protected double statistic;
    protected double maxAbsError;
    protected double maxPositive;
    protected double maxNegative;

    public FitDiagnostics(Sample sample, Distribution distribution, Comparison tailType) {
        this.sample = sample;
        this.distribution = distribution;
        this.tailType = tailType;
        double x, empiricalCDF, CDF, upperError, lowerError, absError, diffEmpirical;
        double prevEmp = 0;
        for (int i = 0; i < sample.size(); i++) {
            x = sample.valueAt(i);
            empiricalCDF = sample.empiricalCdf(x);
            CDF = distribution.cdf(x);
            // For a discrete support the gap just below x is not counted, so only the distance at
            // x itself matters.
            if (distribution.getSupport().getType() == DistributionSupport.SupportType2.DISCRETE) {
                upperError = 0;
            }
            else {
                // For a continuous CDF the step of the empirical CDF is also measured from its
                // lower side, using the previous point's empirical value.
                upperError = prevEmp - CDF;
            }
            absError = Math.abs(upperError);
            diffEmpirical = empiricalCDF - CDF;
            absError = Math.max(absError, Math.abs(diffEmpirical));
            // The lower-side distance counts CDF - prevEmp as well as CDF - empiricalCDF. It reads
            // upperError before that variable is overwritten on the next line.
            lowerError = Math.max(-upperError, CDF - empiricalCDF);
            upperError = Math.max(upperError, diffEmpirical);
            // The maxima start at the field default of 0, so none is ever negative. An empty
            // sample leaves all three at 0.
            if (absError > maxAbsError) {
                maxAbsError = absError;
            }
            if (upperError > maxPositive) {
                maxPositive = upperError;
            }
            if (lowerError > maxNegative) {
                maxNegative = lowerError;
            }
            prevEmp = empiricalCDF;
        }
        // If tailType is none of the three constants, statistic stays 0.
        if (tailType == Comparison.UNEQUAL) {
            statistic = maxAbsError;
        }
        if (tailType == Comparison.LARGER) {
            statistic = maxPositive;
        }
        if (tailType == Comparison.SMALLER) {
            statistic = maxNegative;
        }
    }

    /** @return the max negative distance beyond the fitted CDF */
    public double getMaxNegative() {
        return maxNegative;
    }

    /** @return the max positive distance beyond the fitted CDF */
    public double getMaxPositive() {
        return maxPositive;
    }

    /** @return the computed p-value w.r.t. passed tail type */
    public double computePValue() {
        // For LARGER and SMALLER the Kolmogorov CDF of the statistic is returned unchanged.
        KolmogorovDistribution kolmDist = new KolmogorovDistribution(sample.size());
        double pValue = kolmDist.cdf(statistic);
        // check the tail-type and compute p-value corresponding to Q for given tail type
        if (tailType == Comparison.UNEQUAL) {
            // For a two-sided test the one-sided tail is doubled, at most to 1. For example, 0.2
            // becomes 0.4 and 0.8 becomes 1.
            pValue = Math.min(1.0, 2.0 * pValue);
        }
        return pValue;
    }

    /** @return the computed statistic */
    public double getStatistic() {
        return statistic;
    }

}
