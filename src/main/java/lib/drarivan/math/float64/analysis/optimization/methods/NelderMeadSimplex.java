package lib.drarivan.math.float64.analysis.optimization.methods;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Downhill simplex minimization of a functions.ObjectiveFunction (the work is done by commons-math3).
 */
public class NelderMeadSimplex {

    private double[] solution;

    private boolean converged;

    /**
     * @param function the function to minimize
     * @param start the start point
     * @param tolerance the convergence tolerance on the function value
     * @param maxIterations the maximum number of function evaluations
     */
    public void minimize(final functions.ObjectiveFunction function, double[] start, double tolerance, int maxIterations) {
        solution = start.clone();
        converged = false;
        SimplexOptimizer optimizer = new SimplexOptimizer(tolerance, tolerance);
        try {
            PointValuePair result = optimizer.optimize(new MaxEval(maxIterations),
                    new ObjectiveFunction(new MultivariateFunction() {
                        @Override
                        public double value(double[] x) {
                            return function.value(x);
                        }
                    }),
                    GoalType.MINIMIZE, new InitialGuess(start), new org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex(start.length));
            solution = result.getPoint();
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
