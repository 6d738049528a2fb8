package lib.drarivan.math.float64.analysis.optimization.methods;

import de.xypron.jcobyla.Calcfc;
import de.xypron.jcobyla.Cobyla;
import de.xypron.jcobyla.CobylaExitStatus;

/**
 * Minimizes a function of n variables subject to m inequality constraints c[i] >= 0
 * (Constrained Optimization BY Linear Approximations; the work is done by jcobyla).
 */
public class ConstrainedOptimizer {

    public enum Status {
        Normal,
        MaxIterationsReached,
        DivergingRoundingErrors
    }

    /**
     * Computes the objective value at x and writes the m constraint values into c.
     */
    public interface Objective {
        double compute(int n, int m, double[] x, double[] c);
    }

    /**
     * @param objective the function and its constraints
     * @param n number of variables
     * @param m number of constraints
     * @param x start point on entry, solution on return
     * @param rhobeg initial size of the trust region
     * @param rhoend final size of the trust region
     * @param iprint amount of output (0 = none)
     * @param maxfun maximum number of function evaluations
     */
    public static Status minimize(final Objective objective, int n, int m, double[] x, double rhobeg, double rhoend, int iprint, int maxfun) {
        Calcfc calcfc = new Calcfc() {
            @Override
            public double compute(int n, int m, double[] x, double[] c) {
                return objective.compute(n, m, x, c);
            }
        };
        CobylaExitStatus status = Cobyla.findMinimum(calcfc, n, m, x, rhobeg, rhoend, iprint, maxfun);
        switch (status) {
            case MAX_ITERATIONS_REACHED:
                return Status.MaxIterationsReached;
            case DIVERGING_ROUNDING_ERRORS:
                return Status.DivergingRoundingErrors;
            default:
                return Status.Normal;
        }
    }
}
