package lib.drarivan.math.float64.analysis.optimization.methods;

import objective.ObjectiveFunction;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/** Nelder-Mead downhill simplex minimizer. */
public class NelderMeadSimplex {
    private double[] solution;
    private boolean converged;

    public void minimize(final ObjectiveFunction function, double[] start, double tolerance, int maxIterations) {
        solution = start.clone();
        converged = false;
        try {
            PointValuePair p = new SimplexOptimizer(tolerance, tolerance).optimize(
                    new MaxEval(Math.max(1, maxIterations)),
                    new org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction(x -> function.value(x)),
                    GoalType.MINIMIZE, new InitialGuess(start), new org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex(start.length, 0.5));
            solution = p.getPoint();
            converged = true;
        } catch (TooManyEvaluationsException e) {
            converged = false;
        }
    }

    public boolean isConverged() {
        return converged;
    }

    public double[] getSolution() {
        return solution;
    }
}
