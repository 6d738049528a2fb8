package lib.drarivan.math.float64.finance.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Portfolio optimizations: weights sum to 1 and meet their constraints. */
public class PortfolioWeightsTest {

    @Test
    public void minimumVarianceLongOnlyMatchesClosedForm() {
        // two assets: w1 = (s2^2 - c) / (s1^2 + s2^2 - 2c)
        double[][] cov = {{0.04, 0.006}, {0.006, 0.09}};
        double[] w = PortfolioWeights.minimumVariance(cov, true);
        assertEquals(1.0, w[0] + w[1], 1e-8);
        assertEquals(0.084 / 0.118, w[0], 1e-4);
        for (double x : w) assertTrue(x >= -1e-9 && x <= 1 + 1e-9);
    }

    @Test
    public void longOnlyConstraintHoldsWhereShortsWouldLowerVariance() {
        // the unconstrained minimum shorts asset 2 (w2 = (0.04 - 0.05) / (0.04 + 0.09 - 0.1) < 0)
        double[][] cov = {{0.04, 0.05}, {0.05, 0.09}};
        double[] w = PortfolioWeights.minimumVariance(cov, true);
        assertEquals(1.0, w[0] + w[1], 1e-8);
        assertEquals(1.0, w[0], 1e-4);
        assertTrue(w[1] >= -1e-9);
    }
}
