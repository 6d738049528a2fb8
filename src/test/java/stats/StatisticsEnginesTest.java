/*
 * Checks the numeric engines behind the analyses against independently worked values: commons-math
 * distributions and regressions as references, closed forms worked out by hand, and a root found
 * here with a Brent solver. Each test builds its own inputs and seeds Random, so the samples and
 * the expected numbers repeat on every run, and no state is shared between tests.
 */
package stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.pca.Pca;
import app.stats.InformationCriteria;
import app.stats.distributions.FDistribution;
import app.stats.distributions.StudentTDistribution;
import java.util.Random;
import lib.drarivan.math.float64.statistics.distributions.continuous.BetaDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.ExponentialDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.GammaDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.ParetoDistribution;
import lib.drarivan.math.float64.statistics.distributions.continuous.WeibullDistribution;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.junit.Test;
import regression.RegressionResult;
import stats.kernel.TriangularKernel;
import stats.unitroot.UnitRootTest;

/** The numeric engines behind the analyses, against values computed here independently. */
public class StatisticsEnginesTest {

    @Test
    public void distributionsMatchReferenceValues() {
        // The standard normal cdf at 1.96, the familiar two-sided 5% point, is about 0.975.
        assertEquals(0.975002, new NormalDistribution(0, 1).cdf(1.96), 1e-6);
        assertEquals(new org.apache.commons.math3.distribution.TDistribution(7).cumulativeProbability(-2.1),
                new StudentTDistribution(7).cdf(-2.1), 1e-9);
        // with 1 degree of freedom (no mean, no variance) the quartile is still found: 1 as for Cauchy
        assertEquals(1.0, new StudentTDistribution(1).quantile(0.75), 1e-3);
        assertEquals(new org.apache.commons.math3.distribution.FDistribution(3, 20).cumulativeProbability(2.5),
                FDistribution.cdf(2.5, 3, 20), 1e-9);
        // Both Gamma objects get 2.5 then 1.5, so the engine must read shape and scale in the same
        // order as commons-math for the values to match.
        assertEquals(new org.apache.commons.math3.distribution.GammaDistribution(2.5, 1.5).cumulativeProbability(3.0),
                new GammaDistribution(2.5, 1.5).cdf(3.0), 1e-9);
    }

    /** Below the support a fitted cdf is 0; a grid cdf (kernels) counts the cell holding x once. */
    @Test
    public void cdfsAreProbabilitiesBelowAndInsideTheSupport() {
        // Each point lies below its distribution's support, and the tolerance is 0, so the cdf
        // must return exactly 0.
        assertEquals(0, new ExponentialDistribution(2).cdf(-0.5), 0);
        assertEquals(0, new ParetoDistribution(2, 1).cdf(0.5), 0);
        assertEquals(0, new GammaDistribution(2.5, 1.5).cdf(-0.5), 0);
        assertEquals(0, new BetaDistribution(2, 3).cdf(-0.5), 0);
        // On [-1, 1] the triangular kernel's cdf for x >= 0 is 1 - (1 - x)^2 / 2, giving 0.5 at 0
        // and 1 - 0.25 / 2 = 0.875 at 0.5.
        assertEquals(0.5, new TriangularKernel().cdf(0), 1e-9);
        assertEquals(0.875, new TriangularKernel().cdf(0.5), 1e-9);
        // prices just above their minimum fit a large power (about 67); the support still spans them
        ParetoDistribution pareto = new ParetoDistribution();
        // With minimum 100, the log ratios ln(x / 100) sum to about 0.0593, so the shape 4 /
        // 0.0593 comes out near 67. The check is only that the support's upper end lies past the
        // largest sample.
        pareto.estimate(new double[] {100, 101, 102, 103}, 0, 0);
        assertTrue(pareto.getSupport().getUpper() > 103);
    }

    @Test
    public void weibullMaximumLikelihoodThroughOptimizer() {
        Random r = new Random(3);
        double[] x = new double[400];
        for (int i = 0; i < x.length; i++) {
            // Inverse-cdf sampling: 1.5 * (-ln(1 - u))^(1/2) draws from a Weibull with shape 2 and
            // scale 1.5.
            x[i] = 1.5 * Math.pow(-Math.log(1 - r.nextDouble()), 1 / 2.0);
        }
        // Profile MLE: shape k solves sum x^k ln x / sum x^k - 1/k - mean(ln x) = 0; scale = (mean x^k)^(1/k).
        double meanLog = 0;
        for (double v : x) meanLog += Math.log(v) / x.length;
        final double ml = meanLog;
        // Brent's method finds the shape to an absolute accuracy of 1e-12 in at most 200
        // evaluations, searching the bracket [0.2, 10]. The profile equation must change sign
        // inside that bracket.
        double k = new org.apache.commons.math3.analysis.solvers.BrentSolver(1e-12).solve(200, s -> {
            double a = 0, b = 0;
            for (double v : x) { a += Math.pow(v, s) * Math.log(v); b += Math.pow(v, s); }
            return a / b - 1 / s - ml;
        }, 0.2, 10);
        double sk = 0;
        for (double v : x) sk += Math.pow(v, k) / x.length;
        WeibullDistribution w = new WeibullDistribution();
        w.estimate(x, 1e-10, 20000);
        assertEquals(k, w.getParameters()[0].getValue().doubleValue(), 1e-3);
        assertEquals(Math.pow(sk, 1 / k), w.getParameters()[1].getValue().doubleValue(), 1e-3);
    }

    @Test
    public void olsLineMatchesClosedForm() {
        double[] x = {1, 2, 3, 4, 5, 6, 7, 8};
        double[] y = {2.9, 5.2, 6.8, 9.1, 11.2, 12.8, 15.1, 17.2};
        // SimpleRegression fits an intercept by default. getStandardErrors must therefore list the
        // intercept's error first and the slope's second.
        SimpleRegression ref = new SimpleRegression();
        for (int i = 0; i < x.length; i++) ref.addData(x[i], y[i]);
        RegressionResult fit = new RegressionResult();
        fit.fit(x, y);
        assertEquals(ref.getIntercept(), fit.intercept(), 1e-9);
        assertEquals(ref.getSlope(), fit.slope(), 1e-9);
        assertArrayEquals(new double[] {ref.getInterceptStdErr(), ref.getSlopeStdErr()}, fit.getStandardErrors(), 1e-9);
    }

    @Test
    public void pcaEigenvaluesDescendWithProportions() {
        // The matrix splits into the block [[1, 0.5], [0.5, 1]], with eigenvalues 1 ± 0.5, and a
        // lone 1. Sorted descending they are 1.5, 1, 0.5, and dividing by the trace 3 gives the
        // proportions 1/2, 1/3, 1/6.
        Pca pca = new Pca(new double[][] {{1, 0.5, 0}, {0.5, 1, 0}, {0, 0, 1}}, null, true);
        assertArrayEquals(new double[] {1.5, 1.0, 0.5}, pca.getEigenvalues(), 1e-9);
        assertArrayEquals(new double[] {0.5, 1 / 3.0, 1 / 6.0}, pca.getProportions(), 1e-9);
        assertArrayEquals(new double[] {0.5, 5 / 6.0, 1.0}, pca.getCumulative(), 1e-9);
        // first loading column is (1, 1, 0)/sqrt 2 up to sign
        assertEquals(0.5, Math.abs(pca.getLoadings().get(0, 0) * pca.getLoadings().get(1, 0)), 1e-9);
    }

    @Test
    public void adfStatisticOfRandomWalkMatchesOls() {
        Random r = new Random(11);
        int n = 250, p = 2;
        double[] y = new double[n];
        for (int t = 1; t < n; t++) y[t] = y[t - 1] + r.nextGaussian();
        double[] d = new double[n - 1];
        for (int t = 0; t < n - 1; t++) d[t] = y[t + 1] - y[t];
        double[] resp = new double[n - 1 - p];
        double[][] reg = new double[n - 1 - p][p + 1];
        // Row i regresses d[i] = y[i+1] - y[i] on the level y[i] and the lags d[i-1] and d[i-2].
        // Rows start at i = p so both lags exist, which leaves 249 - 2 = 247 rows.
        for (int i = p; i < n - 1; i++) {
            resp[i - p] = d[i];
            reg[i - p][0] = y[i];
            for (int j = 1; j <= p; j++) reg[i - p][j] = d[i - j];
        }
        // OLSMultipleLinearRegression adds an intercept, as InterceptNoTimeTrend does, so
        // parameter 1 is the level's coefficient and tau is its t-ratio.
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.newSampleData(resp, reg);
        double tau = ols.estimateRegressionParameters()[1] / ols.estimateRegressionParametersStandardErrors()[1];

        UnitRootTest adf = new UnitRootTest(y, p, UnitRootTest.TrendType.InterceptNoTimeTrend);
        assertEquals(tau, adf.getStatistic(), 1e-9);
        // A random walk has a unit root, so the test should not reject. Independent noise, checked
        // below, should reject strongly.
        assertTrue(adf.getPValue() > 0.05);
        double[] noise = new double[n];
        for (int t = 0; t < n; t++) noise[t] = r.nextGaussian();
        assertTrue(new UnitRootTest(noise, p, UnitRootTest.TrendType.InterceptNoTimeTrend).getPValue() < 0.01);
    }

    /** Breusch-Pagan: LM = n R^2 of e^2 on the regressors, p-value from chi-square with one dof per regressor. */
    @Test
    public void breuschPaganUsesOneDegreeOfFreedomPerRegressor() {
        Random r = new Random(5);
        int n = 120, k = 3;
        double[][] x = new double[n][k];
        double[] e = new double[n];
        double[] e2 = new double[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) x[i][j] = r.nextGaussian();
            // The error's spread grows with |x[i][0]|, so the errors are heteroskedastic in the
            // first regressor only.
            e[i] = r.nextGaussian() * (1 + 0.5 * Math.abs(x[i][0]));
            e2[i] = e[i] * e[i];
        }
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.newSampleData(e2, x);
        // LM is n times the R^2 of the squared errors on the regressors, here 120 R^2. fitScore
        // must return this value from x and e.
        double lm = n * ols.calculateRSquared();
        assertEquals(lm, InformationCriteria.fitScore(x, e), 1e-8);
        // The degrees of freedom are the regressor count, x[0].length = 3, matching the chi-square
        // reference.
        assertEquals(1 - new ChiSquaredDistribution(k).cumulativeProbability(lm),
                InformationCriteria.complementOfCdf(lm, x[0].length), 1e-9);
    }
}
