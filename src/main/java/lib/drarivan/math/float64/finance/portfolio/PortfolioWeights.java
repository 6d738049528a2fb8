package lib.drarivan.math.float64.finance.portfolio;

import functions.ObjectiveFunction;
import app.pca.TimeSeriesStats;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.math.float64.analysis.optimization.methods.ConstrainedOptimizer;
import lib.drarivan.math.float64.matrix.Matrix;
import lib.drarivan.platform.portfolio.DrawdownStatistics;

/**
 * Utilities for Portfolio Optimizations.
 */
public class PortfolioWeights {

	/**
	 * Every weight is 1/n, e.g. n = 4 gives 0.25 each. n = 0 gives an empty array.
	 */
	public static double[] equalWeights( int n ) {
		
		double[] W = new double[n];
		
		for ( int i=0; i<n; i++ )
			W[i] = 1.0 / ((double)n);
		
		return W;
	}

	
	/**
	 * Calculates the value of weights that are inversely proportional to 
	 * the inputed parameter values.
	 * @param p the vector of portfolio parameters
	 * @return the weights of the portfolio.
	 */
	public static double[] inverseWeights( double[] p ) {
		
		double sum = TimeSeriesStats.sum(p);
		int n      = p.length;
		double[] W = new double[ n ];
		
		// Each raw weight equals sum/p[i], so a zero entry gives an infinite weight. Example: p =
		// {1, 2} gives {3, 1.5} before normalizeWeights.
		for ( int i=0; i<n; i++ )
			W[i] = (1.0 / p[i]) / (1.0 / sum);
		
		return DrawdownStatistics.normalizeWeights(W);
	}

	
	/**
	 * @param data a matrix of n assets of size n by m where n is the number of assets and m is the size of the return series.
	 * @param g if true, minimal variance portfolio will disallow negative weights. 
	 * @return the minimal variance portfolio, which returns the weights that have the lowest achievable variance.
	 */
	public static double[] minimumVarianceFromData( double[][] data, boolean g ) {
		double[][] cor = TimeSeriesStats.correlationMatrix(data);
		return minimumVariance(cor, g);
	}
	
	
	/**
	 * Find tangency weights for n assets.
	 * @param covariance The covariance matrix for the asset set.
	 * @param g if true, tangency portfolio will not permit any negative weights.
	 * @return the tangency portfolio weights.
	 */
	public static double[] tangencyWeights( final double[][] covariance, boolean g ) {
		
		// Wraps the caller's array without copying, and the objective reads it on every
		// evaluation.
		final Matrix cov  = new Matrix( covariance, false );
		final Matrix diag = cov.diagonal();
		
		ObjectiveFunction function = new ObjectiveFunction() {
			
			@Override
			public int dimension() {
				return covariance.length;
			}

			
			@Override
			public double value( double... W ) {

				// ratio w'diag / w'Cov w, negated so that minimizing maximizes it
				Matrix w = new Matrix(W);
				Matrix upper = w.transpose().multiply( diag );
				Matrix lower = w.transpose().multiply( cov ).multiply(w);
				return - (upper.get(0, 0) / lower.get(0, 0));
			}
		};
		
		return optimize(function, g);
	}
	
	
	/**
	 * Find the minimum variance for n assets.
	 * @param covariance The covariance matrix for the asset set.
	 * @param g if true, minimum variance portfolio will not permit any negative weights.
	 * @return the minimum variance asset set weights.
	 */
	public static double[] minimumVariance( final double[][] covariance, boolean g ) {
		
		// Same non-copying wrap as in tangencyWeights.
		final Matrix cov  = new Matrix( covariance, false );
		
		ObjectiveFunction function = new ObjectiveFunction() {
			
			@Override
			public int dimension() {
				return covariance.length;
			}
			
			
			@Override
			public double value( double... W ) {
				
				Matrix w = new Matrix(W);
				return w.transpose().multiply( cov ).multiply(w).get(0, 0);
			}
		};
		
		return optimize(function, g);
	}
	
	
	/**
	 * Minimize the objective function.
	 * @param function The function to minimize.
	 * @param g Set to true to allow for long positions only.
	 * @return The asset weights that minimize the objective function.
	 */
	public static double[] optimize( ObjectiveFunction function, boolean g ) {

		// Budget, floor and cap constraints are all enabled. With g false only the budget slot is
		// used.
		return optimizeWithConstraints(function, g, true, true, true);
	}
	
	
	/**
	 * Minimize the objective function.
	 * @param function The function to minimize.
	 * @param g Set to true to allow for long positions only.
	 * @param userBudget user access to budget constraint.
	 * @param userCover user access to max weight constraint.
	 * @param userFloor user access to lower bound constraint.
	 * @return The asset weights that minimize the objective function.
	 */
	public static double[] optimizeWithConstraints( final ObjectiveFunction function, final boolean g, final boolean userBudget, final boolean userCover, final boolean userFloor ) {
		
		ConstrainedOptimizer.Objective constraints = new ConstrainedOptimizer.Objective() {
			
			@Override
			public double compute( int n, int m, double[] W, double[] c ) {

				// Slot 0 is reserved for the budget even when userBudget is false; in that case it
				// is not written.
				if ( userBudget )
					c[0] = TimeSeriesStats.sum(W) - 1;
				
				if ( g ) {
					
					// With g, slots 1..k hold floor terms W[i] and the next k hold cap terms 1 -
					// W[i]. When userFloor is false the cap terms start at slot 1 instead.
					int k = W.length;
					// weight constraints start after the budget slot
					int j = 1;
					
					if ( userFloor )
						for ( int i=0; i<k; i++ )
							c[j++] = W[i] - 0;
					
					if ( userCover )
						for ( int i=0; i<k; i++ )
							c[j++] = 1 - W[i];
				}
				
				return function.value(W);
			}
		};
		
		int n = function.dimension();
		// m counts constraint slots: one budget slot, plus 2n weight slots when g is true.
		// Example: n = 3 with g true gives m = 7.
		int m = g ? ((n*2)+1) : 1;
		// The search starts from equal weights, which already sum to 1 and lie within [0, 1].
		double[] W = equalWeights(n);
		
		ConstrainedOptimizer.Status status = ConstrainedOptimizer.minimize(constraints, n, m, W, 1/2.0, 1e-12, 0, 10000);
		System.out.println("Status: " + status + "\nW = " + new Matrix(W) + "\nSum: " + TimeSeriesStats.sum(W));
		
		// A result is rejected if it ran out of iterations. It is also rejected if the budget is
		// enforced and the weights do not sum to 1 within 1e-8.
		if ( ( userBudget && !DoubleType.isApproxZero(TimeSeriesStats.sum(W) - 1, 1.0E-8)) || status == ConstrainedOptimizer.Status.MaxIterationsReached )
			throw new ArithmeticException("Optimal solution was not found.");
		
		return W;
	}
	
	
	/**
	 * Create the maximum entropy portfolio.
	 * @param covariance The covariance matrix for the asset set.
	 * @param prior the prior weights.
	 * @return the maximum entropy weights.
	 */
	public static double[] maxEntropyWeights( final double[][] covariance, final double[] prior ) {
		
		final Matrix cov  = new Matrix( covariance, false );
		final Matrix win = new Matrix( prior );
		
		ObjectiveFunction function = new ObjectiveFunction() {
			
			@Override
			public int dimension() {
				return covariance.length;
			}
			
			
			@Override
			public double value( double... W ) {
				
				Matrix w = new Matrix(W);
				
				double variance = w.transpose().multiply( cov ).multiply(w).get(0, 0);
				
				int n = W.length;
				double[] log = new double[ n ];
				
				// prior must have at least W.length entries. A zero weight makes Math.log return
				// -Infinity, and a negative one gives NaN.
				for ( int i=0; i<n; i++ )
					log[i] = prior[i] * Math.log(W[i]);
				
				return ( variance / 2.0 ) - TimeSeriesStats.sum(log);
			}
		};

		// Only floor constraints are active and the budget is off, so the weights are normalized
		// afterwards.
		return DrawdownStatistics.normalizeWeights( optimizeWithConstraints(function, true, false, false, true) );
	}
}
