/*
 * Static numeric routines over double arrays: element-wise transforms, order statistics and ranks,
 * sample moments, Pearson, Spearman and Kendall correlation with their tests, and lagged
 * covariance, autocorrelation and partial autocorrelation for time series. Higher-level methods
 * are built on lower ones. For example, variance feeds standardDeviation, standardize and
 * correlation, ranks feeds spearmanCorrelation, and autocorrelationRange produces the lag-indexed
 * input that partialAutocorrelations expects. The class has no fields, so calls share no state and
 * need no set-up order. Most methods return new arrays, but removeNaN and difference can return
 * the caller's own array.
 */
package app.pca;

import stats.special.BetaFunction;

import stats.special.Gamma;

import stats.special.Normal;

import app.stats.distributions.StudentTDistribution;

import stats.functions.UnivariateFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.math.float64.matrix.Matrix;

public final class TimeSeriesStats {
    /**
     * Receives both the element and its position, so filter can select by value, by index or by
     * both.
     */
    public interface IndexPredicate {
        boolean accept(double value, int index);
    }

    /**
     * Returns true at the first NaN or infinity; an empty argument list yields false.
     */
    public static boolean containsNaNOrInfinite(double... values) {
        for (double value : values) {
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null matrix counts as invalid and yields true, so callers can reject it with the same test
     * as a row holding NaN or infinity.
     */
    public static boolean containsNaNOrInfiniteRows(double[][] values) {
        if (values == null) {
            return true;
        }

        for (double[] row : values) {
            if (containsNaNOrInfinite(row)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the input array itself, not a copy, when it holds no NaN, so writing to the result
     * can change the caller's data; infinities are kept. Counting first sizes the copy exactly,
     * e.g. [1, NaN, 3] gives the two-element [1, 3].
     */
    public static double[] removeNaN(double[] x) {
        int nanCount = countNaN(x);
        if (nanCount == 0) {
            return x;
        }

        double[] copy = new double[x.length - nanCount];
        int index = 0;
        for (int i = 0; i < x.length; i++) {
            if (!Double.isNaN(x[i])) {
                copy[index++] = x[i];
            }
        }

        return copy;
    }

    public static int countNaN(double[] x) {
        int nanCount = 0;
        for (int i = 0; i < x.length; i++) {
            if (Double.isNaN(x[i])) {
                nanCount++;
            }
        }

        return nanCount;
    }

    /**
     * An empty array yields 1, the empty product; large inputs can overflow to infinity.
     */
    public static double product(double[] x) {
        double product = 1;

        for (int i = 0; i < x.length; i++) {
            product *= x[i];
        }

        return product;
    }

    /**
     * Plain left-to-right accumulation; an empty array yields 0, which makes mean of an empty
     * array 0/0 = NaN.
     */
    public static double sum(double[] x) {
        double sum = 0;

        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }

        return sum;
    }

    public static void fill(double[] x, double value) {
        for (int i = 0; i < x.length; i++) {
            x[i] = value;
        }
    }

    public static double[] power(double[] x, double powFactor) {
        double[] copy = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            copy[i] = Math.pow(x[i], powFactor);
        }

        return copy;
    }

    public static double[] absoluteValues(double[] x) {
        double[] vector = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            vector[i] = Math.abs(x[i]);
        }

        return vector;
    }

    /**
     * Math.pow rules apply per element, so a negative element with a non-integer k contributes NaN
     * and turns the whole sum into NaN.
     */
    public static double sumOfPowers(double[] x, double k) {
        double sum = 0;

        for (int i = 0; i < x.length; i++) {
            sum += Math.pow(x[i], k);
        }

        return sum;
    }

    public static double sumOfSquares(double[] x) {
        return sumOfPowers(x, 2);
    }

    public static double[] multiply(double[] x, double m) {
        double[] vector = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            vector[i] = x[i] * m;
        }

        return vector;
    }

    public static double[] addScalar(double[] x, double scalar) {
        double[] vector = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            vector[i] = x[i] + scalar;
        }

        return vector;
    }

    /**
     * Subtracts the arithmetic mean, so the result sums to zero up to rounding; e.g. [1, 2, 6] has
     * mean 3 and becomes [-2, -1, 3].
     */
    public static double[] center(double[] sample) {
        double mean = mean(sample);
        double[] vector = new double[sample.length];

        for (int i = 0; i < sample.length; i++) {
            vector[i] = sample[i] - mean;
        }

        return vector;
    }

    /**
     * Rejects arrays of different lengths through checkSameLength before anything is allocated.
     */
    public static double[] subtract(double[] x, double[] y) {
        checkSameLength(x, y);
        double[] vector = new double[x.length];

        for (int i = 0; i < vector.length; i++) {
            vector[i] = x[i] - y[i];
        }

        return vector;
    }

    /**
     * With checkPositive false no check is made, and Math.log yields -Infinity for zero and NaN
     * for negatives. With true, the first such element aborts with IllegalArgumentException and no
     * partial result is returned.
     */
    public static double[] logValues(double[] x, boolean checkPositive) {
        int m = x.length;
        double[] vector = new double[m];
        for (int i = 0; i < m; i++) {
            if (checkPositive && x[i] <= 0.0) {
                throw new IllegalArgumentException("Logarithm of a zero or a negative number is not possible.");
            }

            vector[i] = Math.log(x[i]);
        }

        return vector;
    }

    public static double[] log(double[] x) {
        return logValues(x, true);
    }

    public static double gamma(double x) {
        return Gamma.gamma(x);
    }

    public static double logGamma(double x) {
        return Gamma.logGamma(x);
    }

    /**
     * Both ends are inclusive, so range(2, 5) gives [2, 3, 4, 5] and range(3, 2) gives an empty
     * array; a stop below start minus one makes the length negative and allocation throws
     * NegativeArraySizeException.
     */
    public static double[] range(int startInt, int stopInt) {
        int n = stopInt - startInt + 1;
        double[] range = new double[n];
        for (int i = startInt; i <= stopInt; i++) {
            range[i - startInt] = i;
        }
        return range;
    }

    public static double[] reverse(double[] x) {
        int n = x.length;
        double[] vector = new double[n];
        for (int i = 0; i < n; i++) {
            vector[i] = x[n - 1 - i];
        }
        return vector;
    }

    public static double[] copy(double[] x) {
        double[] copy = new double[x.length];
        System.arraycopy(x, 0, copy, 0, x.length);

        return copy;
    }

    public static double[] sorted(double[] x) {
        return sortedCopy(x, false);
    }

    /**
     * Sorts a copy so the caller's order is kept; Arrays.sort places NaN after every number and
     * -0.0 before 0.0, and reversing then moves NaN to the front.
     */
    public static double[] sortedCopy(double[] x, boolean reverse) {
        double[] sortedValues = copy(x);
        Arrays.sort(sortedValues);

        if (reverse) {
            sortedValues = reverse(sortedValues);
        }

        return sortedValues;
    }

    /**
     * Each index must lie in [0, x.length), so an empty array rejects every index.
     */
    private static void checkIndices(double[] x, int... indices) {
        for (int i = 0; i < indices.length; i++) {
            int n = x.length;
            if (indices[i] < 0) {
                throw new IllegalArgumentException("Invalid index selection.");
            } else if (indices[i] >= n) {
                throw new IllegalArgumentException("Invalid index selection.");
            }
        }
    }

    /**
     * Checks the order first, then that both ends are valid indices, so subArray always copies at
     * least one element.
     */
    private static void checkRange(double[] x, int startIndex, int endIndex) {
        if (startIndex > endIndex) {
            throw new IllegalArgumentException("Invalid index range: " + startIndex + " > " + endIndex);
        }

        checkIndices(x, startIndex);
        checkIndices(x, endIndex);
    }

    /**
     * endIndex is inclusive: subArray(x, 1, 3) returns the three elements x[1], x[2], x[3].
     */
    public static double[] subArray(double[] x, int startIndex, int endIndex) {
        checkRange(x, startIndex, endIndex);

        double[] subVector = new double[endIndex - startIndex + 1];
        System.arraycopy(x, startIndex, subVector, 0, subVector.length);

        return subVector;
    }

    /**
     * Applies first differencing lag times by recursion, and each level shortens the array by one:
     * [1, 4, 9, 16] with lag 2 becomes [3, 5, 7] and then [2, 2]. A lag below 1 returns the input
     * array itself, and an empty input stays empty because the size is clamped at zero.
     */
    public static double[] difference(double[] x, int lag) {
        int m = x.length - 1;
        if (lag < 1) {
            return x;
        }

        double[] vector = new double[m < 0 ? 0 : m];
        for (int i = 1; i < x.length; i++) {
            int v = i - 1;
            vector[v] = x[i] - x[v];
        }

        return difference(vector, lag - 1);
    }

    /**
     * Each entry adds the previous running total, e.g. [1, 2, 3] gives [1, 3, 6]; index 0 is
     * copied unchanged because it has no predecessor.
     */
    public static double[] cumulativeSum(double[] x) {
        int vectorSize = x.length;
        double[] vector = new double[vectorSize];

        for (int i = 0; i < vectorSize; i++) {
            vector[i] = x[i];
            if (i == 0) {
                continue;
            }

            vector[i] += vector[i - 1];
        }

        return vector;
    }

    /**
     * Zero elements give a signed infinity rather than an exception, following double division.
     */
    public static double[] reciprocals(double[] x) {
        int vectorSize = x.length;
        double[] vector = new double[vectorSize];

        for (int i = 0; i < vectorSize; i++) {
            vector[i] = 1.0 / x[i];
        }
        return vector;
    }

    /**
     * index may range from 0 to vector.length, where vector.length appends; elements at and after
     * index shift right by one, e.g. inserting 9 at 1 in [1, 2] gives [1, 9, 2].
     */
    public static double[] insertAt(double[] vector, double item, int index) {
        double[] copy = new double[vector.length + 1];
        System.arraycopy(vector, 0, copy, 0, index);
        copy[index] = item;
        System.arraycopy(vector, index, copy, index + 1, vector.length - index);

        return copy;
    }

    /**
     * Computes the falling factorial setSize·(setSize-1)···(setSize-subSetSize+1) in double, so
     * results beyond the int range stay approximately representable: permutations(5, 2) = 5·4 =
     * 20. An out-of-range subset size gives 0, and subSetSize 0 gives the empty product 1.
     */
    public static double permutations(int setSize, int subSetSize) {
        if ((subSetSize < 0) | (subSetSize > setSize)) {
            return 0;
        }

        double product = 1;
        for (long i = 1; i <= subSetSize; i++) {
            product *= setSize - i + 1;
        }

        return product;
    }

    /**
     * n!/(k!(n-k)!) written as the falling factorial over k!: (5, 2) gives 20 / 2 = 10; an invalid
     * k yields 0 through permutations.
     */
    public static double binomialCoefficient(int n, int k) {
        return permutations(n, k) / factorial(k);
    }

    /**
     * n! as the falling factorial of n over n terms, so 0! = 1 and a negative n yields 0.
     */
    public static double factorial(int n) {
        return permutations(n, n);
    }

    /**
     * Compares each neighbouring pair, which forces all arrays to equal length; zero or one array
     * always passes.
     */
    private static void checkSameLength(double[]... x) {
        for (int i = 1; i < x.length; i++) {
            if (x[i - 1].length != x[i].length) {
                throw new IllegalArgumentException("Input array dimensions disagree.");
            }
        }
    }

    /**
     * Divides by the sample standard deviation with divisor n - 1, so a constant sample divides by
     * zero and gives non-finite entries.
     */
    public static double[] standardize(double[] sample) {
        double[] standardizedSeq = new double[sample.length];
        double mean = mean(sample);
        double stdDev = standardDeviation(sample);

        for (int i = 0; i < sample.length; i++) {
            standardizedSeq[i] = (sample[i] - mean) / stdDev;
        }

        return standardizedSeq;
    }

    /**
     * Γ(x+1) equals x! for non-negative integers, which extends factorial to real arguments.
     */
    public static double gammaPlusOne(double x) {
        return gamma(x + 1.0);
    }

    /**
     * The log form lets large arguments be combined without the overflow that gammaPlusOne would
     * hit.
     */
    public static double logGammaPlusOne(double x) {
        return logGamma(x + 1.0);
    }

    /**
     * NaN elements never win a > comparison and are skipped, except that a NaN at index 0 remains
     * the result; an empty sample gives NaN.
     */
    public static double max(double[] sample) {
        if (sample.length == 0) {
            return Double.NaN;
        }

        double max = sample[0];
        for (int i = 0; i < sample.length; i++) {
            if (sample[i] > max) {
                max = sample[i];
            }
        }

        return max;
    }

    /**
     * Same NaN behaviour as max: skipped unless it sits at index 0.
     */
    public static double min(double[] sample) {
        if (sample.length == 0) {
            return Double.NaN;
        }

        double min = sample[0];
        for (int i = 0; i < sample.length; i++) {
            if (sample[i] < min) {
                min = sample[i];
            }
        }

        return min;
    }

    public static double median(double[] sample) {
        return quantile(sample, 0.5);
    }

    // Linear interpolation between the neighbouring order statistics
    public static double quantile(double[] sample, double p) {
        // Uses position p·(n-1) on a sorted copy. With four values and p = 0.5 the position is
        // 1.5, so the result averages sorted[1] and sorted[2]. With five values and p = 0.25 the
        // position is exactly 1, giving sorted[1].
        if (sample.length < 1) {
            return Double.NaN;
        }

        if (p < 0.0 || p > 1.0) {
            throw new IllegalArgumentException("Quantil is not in range of (0,1): " + p);
        }

        double[] sortedValues = sorted(sample);
        int lastIndex = sortedValues.length - 1;
        double position = p * lastIndex;
        int lowerIndex = (int) Math.floor(position);
        double fraction = position - Math.floor(position);

        // p = 1 puts the position on the last index, where there is no upper neighbour to
        // interpolate with.
        if (lowerIndex == lastIndex) {
            return sortedValues[lastIndex];
        }

        return sortedValues[lowerIndex] * (1.0 - fraction) + sortedValues[lowerIndex + 1] * fraction;
    }

    /**
     * An empty sample gives 0/0 = NaN.
     */
    public static double mean(double[] sample) {
        return sum(sample) / sample.length;
    }

    public static double standardDeviation(double[] sample) {
        return Math.sqrt(variance(sample));
    }

    public static double standardDeviationAround(double[] sample, double mean) {
        return Math.sqrt(varianceAround(sample, mean));
    }

    /**
     * Both quartiles use quantile's interpolation, and each call sorts its own copy.
     */
    public static double interquartileRange(double[] sample) {
        return quantile(sample, 0.75) - quantile(sample, 0.25);
    }

    /**
     * Dividing by the square root of the product of variances turns covariance into correlation;
     * both inputs must use the same divisor, as variance and covariance here both use n - 1.
     */
    public static double correlationFromCovariance(double covXY, double varX, double varY) {
        return covXY / Math.sqrt(varX * varY);
    }

    public static double correlation(double covXY, double[] x, double[] y) {
        double varX = variance(x);
        double varY = variance(y);
        double corXY = correlationFromCovariance(covXY, varX, varY);

        return corXY;
    }

    public static double pearsonCorrelation(double[] x, double[] y) {
        return correlation(covariance(x, y), x, y);
    }

    /**
     * Pearson correlation of the rank vectors, with tied values given average ranks by ranks.
     */
    public static double spearmanCorrelation(double[] x, double[] y) {
        double[] ranksX = ranks(x);
        double[] ranksY = ranks(y);
        double covXY = covariance(ranksX, ranksY);

        return correlation(covXY, ranksX, ranksY);
    }

    // Kendall's tau-b over all pairs, ties excluded from the respective denominators
    public static double kendallCorrelation(double[] x, double[] y) {
        checkSameLength(x, y);

        int n = x.length;
        int score = 0;
        int nonTiedX = 0;
        int nonTiedY = 0;

        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                double dx = x[i] - x[j];
                double dy = y[i] - y[j];
                if (Math.abs(dx) <= 0.0) {
                    dx = 0.0;
                }
                if (Math.abs(dy) <= 0.0) {
                    dy = 0.0;
                }

                // A nonzero product means neither coordinate is tied: a positive product marks a
                // concordant pair and a negative one a discordant pair.
                double product = dx * dy;
                if (product != 0.0) {
                    nonTiedX++;
                    nonTiedY++;
                    if (product > 0.0) {
                        score++;
                    } else {
                        score--;
                    }
                } else {
                    // Tied in one coordinate only: the pair still counts toward the other
                    // coordinate's non-tied total.
                    if (dx != 0.0) {
                        nonTiedX++;
                    }
                    if (dy != 0.0) {
                        nonTiedY++;
                    }
                }
            }
        }

        // Example x = [1, 2, 3], y = [1, 3, 2]: pairs (0,1) and (0,2) are concordant and (1,2) is
        // discordant, so score 1 over sqrt(3)·sqrt(3) gives 1/3. If every pair is tied in some
        // coordinate, the result is 0/0 = NaN.
        return score / (Math.sqrt(nonTiedX) * Math.sqrt(nonTiedY));
    }

    /**
     * Standard error of tau under independence, sqrt(2(2n+5)/(9n(n-1))), written through C(n,2).
     * For n = 10 it is sqrt(25/45)/3 ≈ 0.248.
     */
    public static double kendallStandardError(int sampleSize) {
        return Math.sqrt((sampleSize * 2.0 + 5.0) / binomialCoefficient(sampleSize, 2)) / 3.0;
    }

    public static double kendallZScore(double tau, int sampleSize) {
        return tau / kendallStandardError(sampleSize);
    }

    /**
     * erfc(|z|/√2) is the two-sided standard normal tail probability, with 1.4142136 approximating
     * √2; z = 1.96 gives about 0.05.
     */
    public static double kendallPValue(double tau, int sampleSize) {
        return Normal.erfc(Math.abs(kendallZScore(tau, sampleSize)) / 1.4142136);
    }

    /**
     * sqrt((1-r²)/(n-2)), which needs n > 2; n = 2 divides by zero.
     */
    public static double correlationStandardError(double correlationCoeff, int sampleSize) {
        return Math.sqrt((1.0 - correlationCoeff * correlationCoeff) / (sampleSize - 2.0));
    }

    /**
     * Returns |r|·sqrt((n-2)/(1-r²)) as an absolute value, so tTestPValue can take the lower tail
     * at -t and double it; r = ±1 makes the denominator zero.
     */
    public static double tStatistic(double correlationCoeff, int sampleSize) {
        return Math.abs(correlationCoeff * Math.sqrt((sampleSize - 2.0) / (1.0 - correlationCoeff * correlationCoeff)));
    }

    public static double variance(double[] sample) {
        return varianceAround(sample, mean(sample));
    }

    /**
     * Sums squared deviations from the supplied centre and divides by n - 1; a single element
     * gives 0/0 = NaN.
     */
    public static double varianceAround(double[] sample, double mean) {
        double var = 0;

        for (int i = 0; i < sample.length; i++) {
            var += Math.pow(sample[i] - mean, 2);
        }

        var /= sample.length - 1.0; // Bessel correction
        return var;
    }

    public static double covariance(double[] x, double[] y) {
        return covarianceAround(x, y, mean(x), mean(y));
    }

    /**
     * Uses the same n - 1 divisor as varianceAround, so the two combine consistently in
     * correlation.
     */
    public static double covarianceAround(double[] x, double[] y, double meanX, double meanY) {
        return crossDeviationSum(x, y, meanX, meanY) / (x.length - 1.0); // Bessel correction
    }

    /**
     * Entry (i,j) is cov(i,j)/sqrt(var(i)·var(j)), so the diagonal becomes 1; a zero variance on
     * the diagonal makes entries in its row and column non-finite.
     */
    public static double[][] correlationMatrix(double[][] covMatrix) {
        int vecLength = covMatrix.length;
        double[][] corMatrix = new double[vecLength][vecLength];

        for (int i = 0; i < vecLength; i++) {
            for (int j = 0; j < vecLength; j++) {
                corMatrix[i][j] = covMatrix[i][j] / Math.sqrt(covMatrix[i][i] * covMatrix[j][j]);
            }
        }

        return corMatrix;
    }

    public static double[][] covarianceMatrix(double[] x, double[] y) {
        return covarianceMatrixAround(x, y, mean(x), mean(y));
    }

    /**
     * Builds the symmetric 2x2 matrix [[var x, cov], [cov, var y]] around the supplied means.
     */
    public static double[][] covarianceMatrixAround(double[] x, double[] y, double meanX, double meanY) {
        checkSameLength(x, y);

        double[][] covMatrix = new double[2][2];
        covMatrix[0][0] = varianceAround(x, meanX);
        covMatrix[1][1] = varianceAround(y, meanY);
        covMatrix[0][1] = covMatrix[1][0] = covarianceAround(x, y, meanX, meanY);

        return covMatrix;
    }

    public static double crossDeviationSum(double[] x, double[] y, double meanX, double meanY) {
        checkSameLength(x, y);

        double covarianceSum = 0;
        for (int i = 0; i < x.length; i++) {
            covarianceSum += (x[i] - meanX) * (y[i] - meanY);
        }

        return covarianceSum;
    }

    /**
     * Pairs x[l+lag] with y[l], and the bounds keep both indices inside the arrays. For n = 5 and
     * lag 2, l runs 0..2, matching x[2..4] with y[0..2]. For lag -2, l runs 2..4, matching x[0..2]
     * with y[2..4].
     */
    public static double lagCovariance(double[] x, double[] y, double meanX, double meanY, int lag) {
        checkSameLength(x, y);

        int lmin = Math.max(0, -lag);
        int lmax = Math.min(x.length, x.length - lag);

        double lagCovariance = 0;
        for (int l = lmin; l < lmax; l++) {
            lagCovariance += (x[l + lag] - meanX) * (y[l] - meanY);
        }

        // Divides by the full length n, not by the number of overlapping pairs, so larger lags
        // shrink toward zero.
        lagCovariance /= x.length; // biased
        return lagCovariance;
    }

    /**
     * Entry lag + lagMax holds that lag: with lagMax 2 the array has 5 entries, index 0 is lag -2
     * and index 2 is lag 0.
     */
    public static double[] lagCovariances(double[] x, double[] y, double meanX, double meanY, int lagMax) {
        double[] covariances = new double[2 * lagMax + 1];
        for (int lag = -lagMax; lag <= lagMax; lag++) {
            covariances[lag + lagMax] = lagCovariance(x, y, meanX, meanY, lag);
        }

        return covariances;
    }

    /**
     * Normalizes by the lag-0 covariances, which use the same n divisor, so the divisors cancel;
     * when y is x, lag 0 gives 1.
     */
    public static double[] crossCorrelations(double[] x, double[] y, double meanX, double meanY, int lagMax) {
        double[] correlations = new double[2 * lagMax + 1];
        double varX = lagCovariance(x, x, meanX, meanX, 0);
        double varY = lagCovariance(y, y, meanY, meanY, 0);

        for (int lag = -lagMax; lag <= lagMax; lag++) {
            double crossVarXY = lagCovariance(x, y, meanX, meanY, lag);
            correlations[lag + lagMax] = crossVarXY / (Math.sqrt(varX) * Math.sqrt(varY));
        }

        return correlations;
    }

    /**
     * Pairs each element with the one lag steps earlier and divides by n, so lag 0 gives the
     * variance with divisor n, not n - 1.
     */
    public static double autocovariance(double[] sample, double mean, int lag) {
        if (lag >= sample.length)
            throw new IllegalArgumentException("Lag is too large");

        double autocovariance = 0;
        for (int i = lag; i < sample.length; i++) {
            autocovariance += (sample[i] - mean) * (sample[i - lag] - mean);
        }

        autocovariance /= sample.length; // biased
        return autocovariance;
    }

    /**
     * varianceAt0 is passed in so that a whole range of lags reuses one lag-0 value.
     */
    public static double autocorrelationAt(double[] sample, double mean, double varianceAt0, int lag) {
        return autocovariance(sample, mean, lag) / varianceAt0;
    }

    public static double[] autocorrelations(double[] sample, int maxLag) {
        return autocorrelationRange(sample, 0, maxLag);
    }

    /**
     * Entry i holds lag minLag + i, and with minLag 0 the first entry is 1. Every lag must stay
     * below sample.length, or autocovariance throws.
     */
    public static double[] autocorrelationRange(double[] sample, int minLag, int maxLag) {
        if (minLag > maxLag)
            throw new IllegalArgumentException("Max Lag < Min Lag");

        double mean = mean(sample);
        double varianceAt0 = autocovariance(sample, mean, 0);
        int lagRange = maxLag - minLag + 1;
        double[] vector = new double[lagRange];

        for (int i = 0; i < lagRange; i++) {
            vector[i] = autocorrelationAt(sample, mean, varianceAt0, i + minLag);
        }

        return vector;
    }

    // Durbin-Levinson recursion on the given autocorrelations
    public static double[] partialAutocorrelations(double[] sample, double[] autocorrelations, int maxLag) {
        if (maxLag >= sample.length)
            throw new IllegalArgumentException("Lag is too large");

        double[][] phi = new double[maxLag + 1][maxLag + 1];
        phi[1][1] = autocorrelations[1];

        // Row k of phi holds the order-k coefficients built from row k - 1. The new last
        // coefficient phi[k][k] is the partial autocorrelation at lag k, and the earlier ones are
        // corrected by phi[k][k] times the reversed previous row.
        for (int k = 2; k <= maxLag; k++) {
            double numeratorSum = 0.0;
            double denominatorSum = 0.0;
            for (int j = 1; j < k; j++) {
                double previous = phi[k - 1][j];
                numeratorSum += autocorrelations[k - j] * previous;
                denominatorSum += previous * autocorrelations[j];
            }

            phi[k][k] = (autocorrelations[k] - numeratorSum) / (1.0 - denominatorSum);
            for (int j = 1; j < k; j++) {
                phi[k][j] = phi[k - 1][j] - phi[k][k] * phi[k - 1][k - j];
            }
        }

        // Entry 0 is fixed at 1 by convention, and entry k is phi[k][k].
        double[] vector = new double[maxLag + 1];
        for (int k = 0; k <= maxLag; k++) {
            vector[k] = k == 0 ? 1.0 : phi[k][k];
        }

        return vector;
    }

    /**
     * Column 0 holds each element's original index and column 1 its value. Rows are ordered by
     * value, ranks then overwrite the values, and ordering back by column 0 returns the ranks in
     * input order.
     */
    public static double[] ranks(double[] x) {
        Matrix m = new Matrix(x.length, 2);
        for (int i = 0; i < x.length; i++) {
            m.set(i, i, 0);
            m.set(x[i], i, 1);
        }

        m.sortByColumn(1, false);

        int vecLength = x.length;
        int i = 1;
        // Ranks are 1-based: row i-1 receives rank i. A row is overwritten only after the
        // comparisons that need its value, because the scan compares row i with row i-1 and
        // assigns ranks only to rows behind that front.
        while (i < vecLength) {
            if (m.get(i, 1) != m.get(i - 1, 1)) {
                m.set(i, i - 1, 1);
                i++;
            } else {
                // j advances past every row equal to row i-1, so the tied block spans rows i-1 to
                // j-2 and covers ranks i to j-1.
                int j = i + 1;
                while (j <= vecLength && m.get(j - 1, 1) == m.get(i - 1, 1)) {
                    j++;
                }

                // tied values share their average rank
                double w = 0.5 * (i + j - 1);
                // For values [10, 20, 20, 30] the block at rows 1 and 2 has i = 2 and j = 4, so
                // both get 0.5·(2 + 4 - 1) = 2.5.
                while (i <= j - 1) {
                    m.set(w, i - 1, 1);
                    i++;
                }
            }
        }

        // The loop stops once i equals vecLength, so a last row outside any tie block is never
        // reached and gets rank n here. After a final tie block, i is n + 1 and nothing is
        // written. A single element also takes this path and gets rank 1.
        if (i == vecLength) {
            m.set(vecLength, vecLength - 1, 1);
        }

        m.sortByColumn(0, false);

        return m.getColumn(1);
    }

    /**
     * Ratio of the fourth central moment to the squared second moment, both with divisor n; a
     * normal sample gives about 3, which excessKurtosis subtracts.
     */
    public static double kurtosis(double[] sample, double mean) {
        return moment(sample, 4, mean) / Math.pow(Math.sqrt(moment(sample, 2, mean)), 4);
    }

    public static double excessKurtosis(double[] sample, double mean) {
        return kurtosis(sample, mean) - 3;
    }

    /**
     * Third central moment over the second moment raised to 1.5, both about the supplied mean with
     * divisor n.
     */
    public static double skewness(double[] sample, double mean) {
        return moment(sample, 3, mean) / Math.pow(Math.sqrt(moment(sample, 2, mean)), 3);
    }

    /**
     * Divides by n, so k = 2 gives the variance with divisor n; rawMoment passes 0 as the centre.
     */
    public static double moment(double[] sample, int k, double mean) {
        double variance = 0;
        double sampleSize = sample.length;

        for (int i = 0; i < sample.length; i++) {
            variance += Math.pow(sample[i] - mean, k);
        }

        variance /= sampleSize;
        return variance;
    }

    public static double rawMoment(double[] sample, int k) {
        return moment(sample, k, 0);
    }

    /**
     * 1.96/√n is the approximate 95% two-sided bound for a sample correlation near zero; n = 100
     * gives 0.196.
     */
    public static double significanceBound(int sampleSize) {
        return 1.96 / Math.sqrt(sampleSize);
    }

    public static double autocorrelationBound(int sampleSize) {
        return 1.96 / Math.sqrt(sampleSize);
    }

    /**
     * Pairs x[i] with y[i+lag] and returns both columns trimmed to n - |lag| entries. For length 5
     * and lag -1, i runs 1..4, so laggedX is x[1..4] and laggedY is y[0..3].
     */
    public static double[][] laggedPairs(double[] x, double[] y, int lag) {
        if (Math.abs(lag) >= x.length) {
            throw new IllegalArgumentException("Lag is too large");
        }

        checkSameLength(x, y);

        int n = x.length - Math.abs(lag);
        int lmin = Math.max(0, -lag);
        int lmax = Math.min(x.length, y.length - lag);
        double[] laggedX = new double[n];
        double[] laggedY = new double[n];

        for (int i = lmin; i < lmax; i++) {
            laggedX[i - lmin] = x[i];
            laggedY[i - lmin] = y[i + lag];
        }

        return new double[][]{laggedX, laggedY};
    }

    /**
     * Computes y[i] minus the fitted value at x[i]; x sets the result length, so y must be at
     * least as long as x.
     */
    public static double[] residuals(double[] x, double[] y, UnivariateFunction func) {
        int n = x.length;
        double[] errors = new double[n];

        for (int i = 0; i < n; i++) {
            errors[i] = y[i] - func.value(x[i]);
        }

        return errors;
    }

    /**
     * Thresholds are strict, so a p-value of exactly 0.05 gets '.' rather than '*'; NaN matches no
     * branch and gives an empty string.
     */
    public static String significanceStars(double pValue) {
        if (pValue < 0.001) {
            return "***";
        } else if (pValue < 0.01) {
            return "**";
        } else if (pValue < 0.05) {
            return "*";
        } else if (pValue < 0.1) {
            return ".";
        }

        return "";
    }

    public static String significanceLegend() {
        return "Significance codes:  0 '***' 0.001 '**' 0.01 '*' 0.05 '.' 0.1 ' ' 1";
    }

    /**
     * Two-sided test of zero correlation with n - 2 degrees of freedom: the lower-tail CDF at
     * -|t|, doubled; n ≤ 2 leaves no degrees of freedom and yields NaN.
     */
    public static double tTestPValue(double correlationCoeff, int sampleSize) {
        if (sampleSize <= 2) {
            return Double.NaN;
        }

        return new StudentTDistribution(sampleSize - 2).cdf(-tStatistic(correlationCoeff, sampleSize)) * 2;
    }

    /**
     * Computes D·Σ·D for D = diag(d); with d[i] = 1/sqrt(Σ[i][i]) the result is the correlation
     * matrix. d needs at least sigma.length entries.
     */
    public static double[][] scaleMatrix(double[][] sigma, double[] d) {
        int n = sigma.length;
        double[][] p = new double[n][n];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                p[i][j] = sigma[i][j] * d[i] * d[j];
            }
        }

        return p;
    }

    // ---------------------------------------------------------------------------------------------
    // Beta functions
    // ---------------------------------------------------------------------------------------------
    public static double betaFunction(double z, double w) {
        return Gamma.beta(z, w);
    }

    /**
     * The regularized incomplete beta I_x(alpha, beta), delegated to BetaFunction.
     */
    public static double regularizedBeta(double x, double alpha, double beta) {
        return BetaFunction.regularizedBeta(x, alpha, beta);
    }

    // ---------------------------------------------------------------------------------------------
    // Concurrency
    // ---------------------------------------------------------------------------------------------
    public static List invokeAllInParallel(List tasks, boolean cached) throws InterruptedException {
        int n = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = cached ? Executors.newCachedThreadPool() : Executors.newFixedThreadPool(n);

        try {
            return executor.invokeAll(tasks);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Keeps the elements that pred accepts by value and index, in their original order, boxing
     * them into a list before converting back to a primitive array.
     */
    public static double[] filter(double[] x, IndexPredicate pred) {
        List<Double> filtered = new ArrayList<Double>();
        for (int i = 0; i < x.length; i++) {
            double item = x[i];
            if (pred.accept(item, i)) {
                filtered.add(item);
            }
        }

        return DoubleType.toDoubleArray(filtered.toArray());
    }
}
