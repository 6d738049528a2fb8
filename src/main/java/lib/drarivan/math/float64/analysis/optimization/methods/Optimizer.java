package lib.drarivan.math.float64.analysis.optimization.methods;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Constrained minimizer with the calling convention of its callers: n variables, m inequality
 * constraints (con[j] >= 0 feasible), start x (overwritten with the solution), initial step rhoBeg,
 * final accuracy rhoEnd and at most maxFun evaluations. Runs a Nelder-Mead simplex on the objective,
 * where an infeasible point counts as 1e200.
 */
public final class Optimizer {
    public enum Status {
        Normal, MaxIterationsReached
    }

    public interface Objective {
        double evaluate(int n, int m, double[] x, double[] con);
    }

    private Optimizer() {
    }

    public static Status minimize(final Objective f, final int n, final int m, double[] x, double rhoBeg,
                                  double rhoEnd, int iprint, int maxFun) {
        final double[] con = new double[m];
        ObjectiveFunction objective = new ObjectiveFunction(p -> {
            double value = f.evaluate(n, m, p, con);
            for (double c : con) {
                if (c < 0) {
                    return 1e200;
                }
            }
            return value;
        });
        try {
            PointValuePair p = new SimplexOptimizer(rhoEnd, rhoEnd).optimize(new MaxEval(maxFun), objective,
                    GoalType.MINIMIZE, new InitialGuess(x.clone()), new NelderMeadSimplex(n, rhoBeg));
            System.arraycopy(p.getPoint(), 0, x, 0, n);
            return Status.Normal;
        } catch (TooManyEvaluationsException e) {
            return Status.MaxIterationsReached;
        }
    }
}
