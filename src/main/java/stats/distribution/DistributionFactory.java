/*
 * Builds fixed lists of distributions. getContinuousDistributions returns default-constructed
 * parametric families, getDefaultDistributions returns kernel shapes, and createCalculators wraps
 * each kernel shape around one Sample in a KernelEstimator. Each call creates new instances, so
 * separate callers get separate distribution objects.
 */
package stats.distribution;

import app.stats.distributions.ChiSquareDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.BetaDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.ExponentialDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.GammaDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.LaplaceDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.LogisticDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.ParetoDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.WeibullDistribution;
import stats.kernel.BetaSymmetricKernel;
import stats.kernel.CosineKernel;
import stats.kernel.KernelEstimator;
import stats.kernel.TriangularKernel;
import stats.sample.Sample;

public class DistributionFactory
{
    /**
     * Kinds of distribution function, each carrying a display label. toString returns the label
     * instead of the constant name, so code that prints or lists these constants shows the label
     * text.
     */
    public enum DistributionFunction
    {
        PDF     ("Probability"),
        CDF     ("Cumulative"),
        ICDF    ("Invese"),
        SDF     ("Survivor"),
        LogSDF  ("Log Survivor");

        String label;

        private DistributionFunction(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    public static Distribution[] getContinuousDistributions()
    {
        return new Distribution[]
        {
            new NormalDistribution(),
            new BetaDistribution(),
            new ChiSquareDistribution(),
            new ExponentialDistribution(),
            new GammaDistribution(),
            new LaplaceDistribution(),
            new LogisticDistribution(),
            new ParetoDistribution(),
            new WeibullDistribution()
        };
    }

    /**
     * Builds one KernelEstimator per entry of getDefaultDistributions, in the same order, so the
     * two arrays line up index by index. Every estimator receives the same sample reference.
     */
    public static KernelEstimator[] createCalculators(Sample sample)
    {
        Distribution[] kernels = getDefaultDistributions();
        KernelEstimator[] calculators = new KernelEstimator[kernels.length];
        for (int i = 0; i < kernels.length; i++)
            calculators[i] = new KernelEstimator(sample, kernels[i]);
        return calculators;
    }

    public static Distribution[] getDefaultDistributions()
    {
        return new Distribution[]
        {
            new NormalDistribution(0.0, 1.0),
            new BetaSymmetricKernel(BetaSymmetricKernel.UNIFORM),
            new BetaSymmetricKernel(BetaSymmetricKernel.EPANECHNIKOV),
            new BetaSymmetricKernel(BetaSymmetricKernel.BIWEIGHT),
            new BetaSymmetricKernel(BetaSymmetricKernel.TRIWEIGHT),
            new TriangularKernel(),
            new LogisticDistribution(0.0, 1.0),
            new CosineKernel()
        };
    }
}
