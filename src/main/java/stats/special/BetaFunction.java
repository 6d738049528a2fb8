package stats.special;

import org.apache.commons.math3.special.Beta;

/** Regularized incomplete beta function I_x(a, b). */
public final class BetaFunction {
    private BetaFunction() {
    }

    public static double regularizedBeta(double x, double a, double b) {
        return Beta.regularizedBeta(x, a, b);
    }
}
