/*
 * Complementary error function erfc, delegated to Apache Commons Math's Erf.
 */
package stats.special;

import org.apache.commons.math3.special.Erf;

/** Complementary error function. */
public final class Normal {
    private Normal() {
    }

    public static double erfc(double x) {
        return Erf.erfc(x);
    }
}
