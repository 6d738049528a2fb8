/*
 * Runs the library's Nelder–Mead simplex search from x_start, passing tolerance and iteration
 * limit straight through.
 */
package optimization;

import functions.ObjectiveFunction;

public class NelderMead {
    public static double[] minimize(ObjectiveFunction object, double[] x_start, double tolerance, int nb_max_iter) {
        lib.drarivan.math.float64.analysis.optimization.methods.NelderMeadSimplex seeker_MinimumByNelderMead = new lib.drarivan.math.float64.analysis.optimization.methods.NelderMeadSimplex();
        seeker_MinimumByNelderMead.minimize(object, x_start, tolerance, nb_max_iter);

        // A search that stops without meeting its convergence criterion raises ArithmeticException
        // instead of returning its last point.
        if (!seeker_MinimumByNelderMead.isConverged()) {
            throw new ArithmeticException("Nelder and Mead simplex method: The convergence criterion was not met.");

        }
        return seeker_MinimumByNelderMead.getSolution();
    }
}
