package stats.special;

/**
 * Gamma function family. {@link #beta(double, double)} is the regularized lower incomplete gamma
 * P(a, x), as the distributions call it (NormalDistribution and GammaDistribution cdf).
 */
public final class Gamma {
    private Gamma() {
    }

    public static double gamma(double x) {
        return org.apache.commons.math3.special.Gamma.gamma(x);
    }

    public static double logGamma(double x) {
        return org.apache.commons.math3.special.Gamma.logGamma(x);
    }

    public static double beta(double x, double a) {
        return org.apache.commons.math3.special.Gamma.regularizedGammaP(a, x);
    }
}
