package lib.drarivan.math.float64.finance.portfolio;

import app.pca.TimeSeriesStats;
import lib.drarivan.math.float64.matrix.Matrix;

/**
 * Frontier weights are affine in the target return: w(r) = weightMap + r * slope. Both terms come
 * from the inverse of the bordered matrix [[2*Cov, 1], [1', 0]] built in the constructor.
 */
public class EfficientFrontier{

	/*
	 * (Omega^-1)u
	 */
	private Matrix slope;
	
	
	/*
	 * u'(Omega^-1)u
	 */
	private double scalar;
	
	
	/*
	 * Last column of the inverted bordered covariance matrix.
	 */
	private Matrix weightMap;
	
	
	private Matrix expectedReturns;
	
	
	private Matrix covariance;
	
	
	// when false, target returns are clamped to the range reachable without short positions
	private boolean applyBounds = true;
	
	
	public functions.FrontierFunction riskFunction() {
		return new RiskFunction();
	}

	
	/**
	 * @return the weight map row.
	 */
	public double[] getWeightRow() {
		return weightMap.getColumn(0);
	}
	
	
	public double expectedReturn( double[] w ) {
		Matrix W = new Matrix(w);
		return expectedReturns.transpose().multiply(W).get(0,0);
	}

	
	public double risk( double[] w ) {
		Matrix W = new Matrix(w);
		double var = W.transpose().multiply(covariance).multiply(W).get(0,0);
		return Math.sqrt(var);
	}

	
	/**
	 * Calculate the weights of a portfolio on the Markowitz efficient frontier 
	 * by inputting the targeted portfolio return.
	 * @param targetReturn the expected return of the portfolio on the efficient frontier
	 * @return Weights of the portfolio on the efficient frontier.
	 */
	public double[] weightsForReturn( double targetReturn ) {
		
		// Clamping applies only when short positions were disallowed at construction, that is,
		// when applyBounds is false.
		if ( !applyBounds ) {
			double based = lowerBound();
			double cased = upperBound();
			if ( targetReturn < based ) targetReturn = based;
			if ( targetReturn > cased ) targetReturn = cased;
		}
		
		Matrix m1 = slope.scale(targetReturn);
		Matrix m2 = weightMap.add(m1);
		return m2.getColumn(0);
	}
	
	
	public double frontierRisk( double targetReturn ) {
		// 2(r^2 - a) / b
		double a = Math.pow(risk(weightMap.getColumn(0)), 2);
		// If targetReturn squared is below a, the argument is negative and Math.sqrt returns NaN.
		double scaled = 2 * (Math.pow(targetReturn, 2) - a) / scalar;
		return Math.sqrt(scaled);
	}

	
	/**
	 * Find the minimum expected return without allowing for 
	 * short positions in any of the assets for the portfolio.
	 * @return lower bound on return of an unlevered portfolio.
	 */
	public double lowerBound() {
		double[] W = getWeightRow();
		double[] s = slope.getColumn(0);
		// With no positive slope entry nothing limits r from below, and -Double.MAX_VALUE is
		// returned.
		double bound = -Double.MAX_VALUE;
		
		for ( int i=0; i<W.length; i++ ) {
			
			// Weight i is W[i] + s[i]*r, which stays non-negative for r >= -W[i]/s[i] when s[i] >
			// 0. Example: W[i] = 0.2, s[i] = 4 gives r >= -0.05. A zero s[i] makes the quotient
			// infinite or NaN, but it is then never used.
			double value = -W[i] / s[i];
			
			if ( s[i] > 0 )
				bound = Math.max(bound, value);
		}
		
		return bound;
	}

	
	/**
	 * Find the maximum expected return without allowing for 
	 * short positions in any of the assets for the portfolio.
	 * @return upper bound on return of an unlevered portfolio.
	 */
	public double upperBound() {
		double[] W = getWeightRow();
		double[] s = slope.getColumn(0);
		// This mirrors lowerBound: only negative slopes cap r, and Double.MAX_VALUE means there is
		// no cap.
		double bound = Double.MAX_VALUE;
		
		for ( int i=0; i<W.length; i++ ) {
			
			double value = -W[i] / s[i];
			
			if ( s[i] < 0 )
				bound = Math.min(bound, value);
		}
		
		return bound;
	}


	/**
	 * @param c the correlation matrix
	 * @param s the standard deviation of the assets
	 * @param r the expected returns for each asset
	 * @param g if true, short positions are allowed and target returns are not bounded
	 */
	public EfficientFrontier( double[][] c, double[] s, double[] r, boolean g ) {
		
		if ( c.length != r.length || r.length != s.length )
			throw new IllegalArgumentException("Invalid Parameter Matrix Dimension.");
		
		for ( int i=0; i<s.length; i++ )
			if ( s[i] <= 0 )
				throw new IllegalArgumentException("Expected risk must be greater than zero.");
		
		boolean allZero = true;
		
		for ( int i=0; i<r.length; i++ )
			if ( r[i] != 0 ) {
				allZero = false;
				break;
			}
		
		if ( allZero )
			throw new IllegalArgumentException("At least one expected return must be non-zero.");
		
		double[][] a = TimeSeriesStats.scaleMatrix(c, s);
		expectedReturns = new Matrix(r);
		covariance = new Matrix(a);
		boolean allowedShort = g;
		// applyBounds holds g directly, so g true means target returns are never clamped.
		applyBounds = allowedShort;
		int n = covariance.getRowCount();
		Matrix C = covariance.scale(2);
		Matrix Omega = new Matrix(n+1, n+1);
		Omega.fill(1.0);
		// Matrix.set takes the value first, so this writes 0 into the corner (n, n); the rest of
		// the border stays 1.
		Omega.set(0,n, n);
		Omega.setSubMatrix(C.toArray(), 0, 0);
		Matrix mu = Omega.inverse();
		// Rows 0..n-1 of the last column. End indices are inclusive, so this is an n-by-1 column.
		Matrix numZ = mu.subMatrix(0, n-1, n, n);
		// The top-left n-by-n block. Each of its rows times the expected returns gives one slope
		// entry.
		Matrix nuZ = mu.subMatrix(0, n-1, 0, n-1);
		slope = new Matrix(n, 1);
		
		for ( int i=0; i<n; i++ ) {
			Matrix Z = nuZ.getRowMatrix(i).multiply(expectedReturns);
			slope.set(Z.get(0,0), i, 0);
		}
		
		scalar = expectedReturns.transpose().multiply(slope).get(0, 0);
		weightMap = numZ;
	}
	
	
	
	private class RiskFunction implements functions.FrontierFunction {

		@Override
		public double value( double n ) {
			n = frontierRisk(n);
			double[] W = weightsForReturn(n);
			return expectedReturn(W);
		}
	}
}
