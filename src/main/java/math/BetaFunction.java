package math;

import org.apache.commons.math3.special.Beta;

/** Complete beta function B(a, b). */
public final class BetaFunction {
    private BetaFunction() {
    }

    public static double beta(double a, double b) {
        return Math.exp(Beta.logBeta(a, b));
    }
}
