package app.stats;

import app.pca.TimeSeriesStats;

import app.stats.distributions.ChiSquareDistribution;
import app.stats.distributions.StudentTDistribution;

import stats.regression.LinearRegression;

public class InformationCriteria
{
	/**
	 * Returns NaN when sampleSize < 1, coefficientCount < 2 or both are equal, which also avoids
	 * dividing by zero. Example: rSquared 0.9, n 11, k 3 gives 1 - 0.1 * 10 / 8 = 0.875.
	 */
	public static double adjustedRSquared(final double rSquared, final int sampleSize, final int coefficientCount) {
		if (sampleSize<1 || coefficientCount<2 || sampleSize==coefficientCount) {
			return Double.NaN; // invalid input
		}

		return 1 - (1 - rSquared) * (sampleSize - 1) / (sampleSize - coefficientCount);
	}

	/**
	 * Calculates the Akaike information criterion (AIC) per sample.
	 */
	public static double aicPerSample(final double SSE, final int sampleCount, final int parameterCount) {
		return (-2 * logLikelihoodTerm(SSE, sampleCount) + (2 * parameterCount)) / sampleCount;
	}

	/**
	 * Applies the incompleteBetaTerm to the F statistic derived from the given value.
	 */
	public static double aiccCorrected(final double errorSquared, final int sampleSize, final int degreesOfFreedom) {
		return incompleteBetaTerm(aiccStep(errorSquared, sampleSize, degreesOfFreedom), sampleSize, degreesOfFreedom + 1);
	}

	/**
	 * Information criterion per sample with a penalty of 2 * log(log(n)) for each coefficient.
	 */
	public static double bicPenalized(final double SSE, final int pointCount, final int coeffCount) {
		// The penalty is 2 * k * ln(ln n). It is negative for n = 2, and for n = 1 ln(ln 1) is
		// negative infinity.
		return (-2 * logLikelihoodTerm(SSE, pointCount) + (2 * coeffCount * Math.log(Math.log(pointCount)))) / pointCount;
	}

	public static double aicTerm(final double SSE, final int pointCount, final int coeffCount) {
		// The penalty per coefficient here is ln(n), not the constant 2 used by aicPerSample.
		return (-2 * logLikelihoodTerm(SSE, pointCount) + (coeffCount * Math.log(pointCount))) / pointCount;
	}
	
	public static double fitScore(final double[][] basis, final double[] target) {
		// The target is squared before fitting, and the result is R squared scaled by the sample
		// count.
		final double[] y = TimeSeriesStats.power(target, 2.0);

		final LinearRegression lr = new LinearRegression(y, basis, true);
		lr.fit();

		// meanOfValues delegates to TimeSeriesStats.sumOfSquares, so the residuals enter
		// rSquaredFromSse as an SSE.
		return rSquaredFromSse(y, meanOfValues(lr.getResiduals())) * y.length;
	}

	public static double aiccStep(final double value, final int stride, final int count) {
		final double ratio = value / (double) stride;

		// The coefficient count passed on is count + 1.
		return pValueRatio(ratio, stride, count + 1);
	}

	public static double complementOfCdf(final double coeffValue, final int degreesOfFreedom) {
		// Chi-square distribution with one degree of freedom per regressor.
		return 1 - new ChiSquareDistribution(degreesOfFreedom).cdf(coeffValue);
	}

	/**
	 * Calculates Von Neumann's ratio: the sum of squared successive differences divided by the sum of squares.
	 */
	public static double vonNeumannRatio(final double[] score) {
		final int len = score.length;
		if (len < 2) {
			return 0;
		}

		// "term" accumulates the squared differences between subsequent scores
		// "norm" accumulates the squared scores
		double term = 0.0;
		// The first score is squared here because the loop starts at 1. Example: {1, 2} gives 1 /
		// 5 = 0.2, and all-zero scores give 0 / 0 = NaN.
		double norm = Math.pow(score[0], 2.0);

		for (int i = 1; i < len; i++) {
			term += Math.pow(score[i] - score[i - 1], 2.0);
			norm += Math.pow(score[i], 2.0);
		}

		return term / norm;
	}

	/**
	 * Converts a coefficient of determination into the corresponding F statistic.
	 *
	 * @param residualRatio
	 *            The coefficient of determination.
	 * @param sampleSize
	 *            The sample size.
	 * @param coefficientCount
	 *            The number of coefficients in the regression model.
	 */
	public static double pValueRatio(final double residualRatio, final int sampleSize, final int coefficientCount) {
		if (sampleSize<1 || coefficientCount<2 || sampleSize==coefficientCount) {
			return Double.NaN; // invalid input
		}

		// F = (R² / (k - 1)) / ((1 - R²) / (n - k)). Example: R² 0.5, n 12, k 3 gives 0.25 / (0.5
		// / 9) = 4.5. R² 1 gives infinity.
		return residualRatio / (coefficientCount - 1d) / ((1 - residualRatio) / (sampleSize - coefficientCount));
	}

	public static double incompleteBetaTerm(final double x, final int sampleSize, final int coefficientCount) {
		if (coefficientCount < 1) {
			return Double.NaN;
		}

		final double p = sampleSize - coefficientCount;
		final double q = coefficientCount - 1;

		// For a non-negative x, p / (p + q * x) lies in [0, 1]. The halves p / 2 and q / 2 are
		// passed as the shape arguments.
		return TimeSeriesStats.regularizedBeta(p / (p + q * x), p * 0.5, q * 0.5);
	}

	public static double logLikelihoodTerm(final double errorSquared, final int sampleSize) {
		// This is the Gaussian log-likelihood at variance SSE / n. An SSE of 0 makes the log term
		// negative infinity.
		return -(sampleSize / 2d) * (Math.log(2 * Math.PI) + 1 + Math.log(errorSquared / sampleSize));
	}

	public static double rSquaredFromSse(final double[] target, final double sse) {
		final double meanOfTarget = TimeSeriesStats.mean(target);

		double ssTot = 0.0;

		for (int i = 0; i < target.length; i++) {
			ssTot += Math.pow(target[i] - meanOfTarget, 2);
		}

		// A constant target gives ssTot 0, so the result is infinite or NaN.
		return 1 - sse / ssTot;
	}

	public static double standardError(final double sumSquaredError, final int sampleCount, final int regressorCount) {
		// NaN when sampleCount equals regressorCount and the SSE is 0, infinity for any other SSE.
		return Math.sqrt(sumSquaredError / (sampleCount - regressorCount));
	}

	public static double meanOfValues(final double[] arr) {
		return TimeSeriesStats.sumOfSquares(arr);
	}

	public static double[] elementwiseRatio(final double[] left, final double[] right) {
		final double[] quotient = new double[left.length];

		for (int i = 0; i < left.length; i++) {
			// right must be at least as long as left, or this throws
			// ArrayIndexOutOfBoundsException.
			quotient[i] = left[i] / right[i];
		}

		return quotient;
	}

	/**
	 * Calculates two-sided p-values of the given t scores.
	 */
	public static double[] weightedExpDecay(final double[] score, final int sampleSize, final int coefficientCount) {
		final StudentTDistribution t = new StudentTDistribution(sampleSize - coefficientCount);

		final int len = score.length;
		final double[] result = new double[len];

		for (int i = 0; i < len; i++) {
			// The t distribution is symmetric, so twice the lower tail at -|t| is the two-sided
			// p-value. It uses n - k degrees of freedom.
			result[i] = t.cdf(-Math.abs(score[i])) * 2.0;
		}

		return result;
	}
}
