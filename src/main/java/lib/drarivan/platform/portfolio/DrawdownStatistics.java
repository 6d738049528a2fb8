/*
 * Static helpers turn arrays of periodic returns, simple or log as a flag says, into annualized
 * figures, ratios, tail-risk estimates and drawdowns; `periods` always means return periods per
 * year. Drawdown work is a chain: cumulativeWealth compounds returns into a wealth path, drawdowns
 * measures each point against its running peak, and findDrawdownPeriods and maxDrawdown read that
 * series. The Cornish-Fisher methods shift normal quantiles by sample skewness and excess
 * kurtosis. The portfolio methods combine a weight vector with a covariance matrix or with prices.
 * A list of dated events is built once at class load and can be filtered to the span of a date
 * array.
 */
package lib.drarivan.platform.portfolio;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import time.DateUtils;
import app.stats.InformationCriteria;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.math.float64.matrix.Matrix;
import regression.RegressionResult;
import app.pca.TimeSeriesStats;

/**
 * Return, risk and drawdown statistics for return series, plus a list of historical market crises.
 */
public final class DrawdownStatistics {
    /**
     * Raw list of CrisisEvent, filled once by the static initializer and shared by every caller;
     * crisesInRange only reads it.
     */
    public static final List CRISES;
    /**
     * Log returns add, so they scale linearly; simple returns compound. Example: 0.01 monthly with
     * periods 12 gives 1.01^12 - 1, about 0.1268, against 0.12 on the log branch.
     */
    public static double annualize(double value, boolean isLog, double periods) {
        if (isLog) {
            return value * periods;
        }
        return (Math.pow(1.0 + value, periods) - 1.0);
    }
    public static double annualizeFromModel(RegressionResult model, boolean isLog, double periods) {
        return (annualize(model.getIntercept(), isLog, periods));
    }
    /**
     * years is the sample length in years, for example 504 daily returns at 252 periods gives 2.
     * On the simple branch, meanReturn yields the total growth factor, so its years-th root minus
     * one is the yearly compound rate.
     */
    public static double annualizedReturn(double[] values, boolean isLog, double periods) {
        double years = (values.length / periods);
        if (isLog) {
            return TimeSeriesStats.sum(values) / years;
        }
        return Math.pow(meanReturn(values, false), 1.0d / years) - 1.0;
    }
    /**
     * Square-root-of-time scaling, which treats returns as independent from period to period.
     */
    public static double annualizedStdDev(double[] values, double periods) {
        return (scaleByRootTime(TimeSeriesStats.standardDeviation(values), periods));
    }
    public static double scaleByRootTime(double value, double periods) {
        return value * Math.sqrt(periods);
    }
    /**
     * Returns NaN unless the drawdown is strictly negative, so a zero drawdown cannot cause a
     * division by zero; the absolute value keeps the ratio's sign equal to the return's sign.
     */
    public static double calmarRatio(double[] values, boolean isLog, double periods, double maxDrawdown) {
        if (maxDrawdown < 0) {
            return (annualizedReturn(values, isLog, periods) / Math.abs(maxDrawdown));
        }
        return (Double.NaN);
    }
    /**
     * Plain end/start ratio; with a negative start the power of a negative base gives NaN.
     */
    public static double cagr(double start, double end, double years) {
        return ((Math.pow(end / start, 1.0d / years) - 1.0));
    }
    /**
     * For a positive start this equals cagr. Dividing the change by |start| keeps the base
     * positive when start is negative: start -100, end -50, 1 year gives (50 + 100) / 100 - 1 =
     * 0.5.
     */
    public static double compoundGrowthRate(double start, double end, double years) {
        return ((Math.pow(((end - start) + Math.abs(start)) / Math.abs(start), 1.0d / years) - 1.0));
    }
    /**
     * Cornish-Fisher adjustment of a standard normal quantile z: the skewness term uses 1/6, the
     * excess-kurtosis term 1/24 and the squared-skewness term 1/36. With zero skewness and zero
     * excess kurtosis it returns z unchanged.
     */
    public static double cornishFisherExpansion(double z, double mean, double stdDev, double excessKurtosis, double skewness) {
        return (z + ((Math.pow(z, 2.0d) - 1.0) * 0.16666666666666666d * skewness) + ((Math.pow(z, 3.0d) - (z * 3.0)) * 0.041666666666666664d * excessKurtosis) - (((Math.pow(z, 3.0d) * 2.0) - (5.0 * z)) * 0.027777777777777776d * Math.pow(skewness, 2.0)));
    }
    /**
     * Gets the standard normal quantile of p, adjusts it, then rescales it to the sample's
     * distribution with stdDev and mean.
     */
    public static double cornishFisherQuantile(double p, double mean, double stdDev, double excessKurtosis, double skewness) {
        double d = p;
        return ((cornishFisherExpansion(new lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution(0.0d, 1.0d).quantile(d), mean, stdDev, excessKurtosis, skewness) * stdDev) + mean);
    }
    /** Expected shortfall with the standard normal tail term adjusted by the Cornish-Fisher expansion. */
    public static double cornishFisherExpectedShortfall(double p, double mean, double stdDev, double excessKurtosis, double skewness) {
        lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution normal = new lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution(0.0d,
                1.0d);
        // phi(z_p) / p is the magnitude of the standard normal tail mean. For p = 0.05, z is about
        // -1.645, and 0.1031 / 0.05 is about 2.063. The argument is negated so that it lies on the
        // loss side.
        return mean + cornishFisherExpansion(-1.0 / p * normal.pdf(normal.quantile(p)), mean, stdDev, excessKurtosis, skewness) * stdDev;
    }
    /** For each level, returns {value at risk, expected shortfall} as simple returns, computed on log returns. */
    public static double[][] cornishFisherRiskMeasures(double[] values, boolean isLog, double... levels) {
        // Moments are estimated on log returns; the results are mapped back to simple returns at
        // the end.
        double[] logValues;
        if (isLog) {
            logValues = values;
        } else {
            logValues = toLogReturns(values);
        }
        double mean = TimeSeriesStats.mean(logValues);
        double stdDev = TimeSeriesStats.standardDeviationAround(logValues, mean);
        double excessKurtosis = TimeSeriesStats.excessKurtosis(logValues, mean);
        double skewness = TimeSeriesStats.skewness(logValues, mean);
        // One row per requested level, in the order given; an empty level list gives an empty
        // array.
        double[][] result = new double[levels.length][2];
        for (int i2 = 0; i2 < result.length; i2++) {
            double quantile = cornishFisherQuantile(levels[i2], mean, stdDev, excessKurtosis, skewness);
            double shortfall = cornishFisherExpectedShortfall(levels[i2], mean, stdDev, excessKurtosis, skewness);
            // exp(x) - 1 turns the log-return quantile and shortfall into simple returns, so a log
            // quantile of -0.05 becomes about -0.0488.
            result[i2] = new double[]{Math.exp(quantile) - 1.0, Math.exp(shortfall) - 1.0};
        }
        return result;
    }
    /**
     * First pass builds the running product of (1 + r); second pass scales it. Example: returns
     * 0.1, -0.05 give 1.1, 1.045, which become 110, 104.5 with initial 100.
     */
    public static double[] cumulativeWealth(double[] values, double initial) {
        int n1 = values.length;
        double[] result = new double[n1];
        for (int i2 = 0; i2 < n1; i2++) {
            result[i2] = values[i2] + 1.0;
            if (i2 != 0) {
                result[i2] = result[i2 - 1] * result[i2];
            }
        }
        for (int i3 = 0; i3 < n1; i3++) {
            // An initial of zero yields cumulative returns (0.1, 0.045) instead of wealth.
            result[i3] = initial == 0.0 ? result[i3] - 1.0 : result[i3] * initial;
        }
        return (result);
    }
    /**
     * Square root of the second lower partial moment below zero, annualized by the square root of
     * periods.
     */
    public static double downsideDeviation(double[] values, double periods) {
        return ((Math.sqrt(lowerPartialMoment(values, 0.0, 2)) * Math.sqrt(periods)));
    }
    /**
     * Annualizes the period-by-period difference of the two series, not the difference of their
     * separate annual returns.
     */
    public static double excessGrowthRate(double[] a1, double[] b1, boolean isLog, double periods) {
        return (annualizedReturn(subtractSeries(a1, b1), isLog, periods));
    }
    /**
     * Historical shortfall: sorts ascending and averages every value up to and including the
     * value-at-risk position.
     */
    public static double expectedShortfall(double[] values, double level) {
        double rs = 0.0;
        if (level < 0 || level > 1) {
            throw new IllegalArgumentException("Quantil is not in range of (0,1): " + level);
        }
        if (values.length == 0) {
            return (Double.NaN);
        }
        double[] a1 = TimeSeriesStats.sorted(values);
        // Position of the quantile in the sorted array, rounded with Math.rint. Example: 101
        // values at level 0.05 gives position 5, so the 6 smallest values are averaged.
        double vaRPosition = Math.rint((values.length - 1) * level);
        for (int i2 = 0; i2 <= vaRPosition; i2++) {
            rs = rs + a1[i2];
        }
        return rs / (vaRPosition + 1.0);
    }
    /**
     * Standard deviation of active returns, annualized by the square root of periods.
     */
    public static double trackingError(double[] portfolioReturns, double[] benchmarkReturns, double periods) {
        return (TimeSeriesStats.standardDeviation(subtractSeries(portfolioReturns, benchmarkReturns)) * Math.sqrt(periods));
    }
    /**
     * dates and values are read at the same indexes, so both arrays must be equally long.
     */
    public static List findDrawdownPeriods(Date[] dates, double[] values) {
        double[] dds = drawdownSeries(values);
        List periods = new ArrayList();
        // -1 means no drawdown is open; otherwise it holds the index where the current drawdown
        // began.
        int previousTroughIndex = -1;
        for (int i2 = 0; i2 < dds.length; i2++) {
            boolean isLast = false;
            if (i2 == dds.length - 1) {
                isLast = true;
            }
            // A drawdown opens at the first point below its running peak.
            if (dds[i2] < 0 && previousTroughIndex == -1) {
                previousTroughIndex = i2;
            }
            // It closes when wealth regains its peak or the series ends; a drawdown that opens on
            // the last point closes there too.
            if (previousTroughIndex != -1 && (dds[i2] == 0||isLast)) {
                double worstPeriod = dds[previousTroughIndex];
                int stopIndex = previousTroughIndex;
                // The trough is the most negative drawdown from the opening index up to the closing
                // index (the last point of a series that ends inside a drawdown counts).
                for (int i3 = previousTroughIndex; i3 <= i2; i3++) {
                    if (dds[i3] < worstPeriod) {
                        worstPeriod = dds[i3];
                        stopIndex = i3;
                    }
                }
                DrawdownPeriod period = new DrawdownPeriod();
                period.startDate = (dates[previousTroughIndex]);
                period.troughDate = (dates[stopIndex]);
                // recoveryDate stays null for a drawdown still open at the end of the series.
                period.recoveryDate = dds[i2] == 0 ? dates[i2] : null;
                period.depth = dds[stopIndex];
                periods.add(period);
                previousTroughIndex = -1;
            }
        }
        return periods;
    }
    /**
     * The initial of 100 only sets the scale; relative drawdowns do not depend on it.
     */
    public static double[] drawdownSeries(double[] values) {
        return drawdowns(cumulativeWealth(values, 100.0));
    }
    /**
     * Drawdown at each point is (wealth - running peak) / peak, always zero or negative. Example:
     * wealth 110, 104.5 gives peaks 110, 110 and drawdowns 0, -0.05.
     */
    public static double[] drawdowns(double[] wealth) {
        int n1 = wealth.length;
        double[] highWatermark = new double[n1];
        for (int i2 = 0; i2 < n1; i2++) {
            highWatermark[i2] = wealth[i2];
            if (i2 != 0) {
                highWatermark[i2] = Math.max(highWatermark[i2 - 1], highWatermark[i2]);
            }
        }
        for (int i3 = 0; i3 < n1; i3++) {
            // The peak array is overwritten in place with the drawdowns it is used to compute.
            highWatermark[i3] = (wealth[i3] - highWatermark[i3]) / highWatermark[i3];
        }
        return highWatermark;
    }
    public static double excessReturnOverModelError(double[] values, boolean isLog, double periods, RegressionResult model) {
        return annualizedReturn(values, isLog, periods) / modelStdError(model);
    }
    /**
     * As with calmarRatio, only a negative index gives a value; zero or positive gives NaN.
     */
    public static double martinRatio(double[] values, boolean isLog, double periods, double ulcerPerformanceIndex) {
        if (ulcerPerformanceIndex < 0) {
            return (annualizedReturn(values, isLog, periods) / Math.abs(ulcerPerformanceIndex));
        }
        return (Double.NaN);
    }
    /**
     * The most negative drawdown, or 0 when wealth never falls below its running peak.
     */
    public static double maxDrawdown(double[] values) {
        return TimeSeriesStats.min(drawdownSeries(values));
    }
    /**
     * Log returns: their sum is the total log return. Simple returns: the product of (1 + r), the
     * total growth factor, for example 1.1 * 0.95 = 1.045.
     */
    public static double meanReturn(double[] values, boolean isLog) {
        if (isLog) {
            return (TimeSeriesStats.sum(values));
        }
        return TimeSeriesStats.product(TimeSeriesStats.addScalar(values, 1.0));
    }
    public static double modelStdError(RegressionResult model) {
        return (model.getSlope());
    }
    /**
     * Weights are divided by their sum. A long-short vector summing to about zero would divide by
     * almost nothing, so the positive weights' sum is used instead: {0.5, -0.5} becomes {1, -1}.
     */
    public static double[] normalizeWeights(double[] weights) {
        int n1 = weights.length;
        double[] result = new double[n1];
        double sum = TimeSeriesStats.sum(weights);
        if (DoubleType.isApproxZero(sum, 1.0E-7d)) {
            sum = 0.0d;
            for (double d : weights) {
                sum = sum + (d > 0.0d ? d : 0.0d);
            }
        }
        for (int i2 = 0; i2 < n1; i2++) {
            result[i2] = weights[i2] / sum;
        }
        return (result);
    }
    /**
     * First upper partial moment over the magnitude of the first lower partial moment, both taken
     * around zero; the lower moment is negative, hence the sign flip.
     */
    public static double omegaRatio(double[] values, double threshold) {
        double a1 = lowerPartialMoment(values, 0.0, 1);
        double b1 = upperPartialMoment(values, 0.0, 1);
        return b1 / (a1 * -1.0);
    }
    public static double percentileValue(double[] values, double percentile) {
        return TimeSeriesStats.quantile(values, percentile);
    }
    /**
     * Converts an annual rate plus adjustment to a per-period rate by compounding, then subtracts
     * it from each value. Example: 0.02 with periods 12 gives 1.02^(1/12) - 1, about 0.00165.
     */
    public static double[] shiftByGrowth(double[] values, double periods, double rf, double periodicAdjustment) {
        double mean = Math.pow(rf + periodicAdjustment + 1.0, 1.0 / periods) - 1.0;
        return shiftSeries(values, mean, 0.0);
    }
    /**
     * Subtracts both offsets from every value and returns a new array, leaving the input
     * unchanged.
     */
    public static double[] shiftSeries(double[] values, double meanDrift, double target) {
        int l1 = values.length;
        double[] result = new double[l1];
        for (int i2 = 0; i2 < l1; i2++) {
            result[i2] = values[i2] - meanDrift - target;
        }
        return (result);
    }
    /**
     * Mean active return over its standard deviation, annualized by the square root of periods.
     */
    public static double sharpeOfDifference(double[] a1, double[] b1, double periods) {
        double[] diff = subtractSeries(a1, b1);
        double me1 = TimeSeriesStats.mean(diff);
        return me1 / TimeSeriesStats.standardDeviationAround(diff, me1) * Math.sqrt(periods);
    }
    /**
     * Mean over standard deviation times the square root of periods; no risk-free rate is
     * subtracted here, so callers pass excess returns if needed.
     */
    public static double sharpeRatio(double[] returns, double periods) {
        double mu = TimeSeriesStats.mean(returns);
        double sd2 = TimeSeriesStats.standardDeviationAround(returns, mu);
        return (mu / sd2 * Math.sqrt(periods));
    }
    /** Returns the values between the first date not before d1 and the last date not after d2. */
    public static double[] sliceByDateRange(Date[] dates, double[] values, Date d1, Date d2, boolean verbose) {
        if (verbose) {
            System.out.println("-----------------");
        }
        if (verbose) {
            System.out.println("Input Range: " + TimeType.dayFormat.format(d1) + " - " + TimeType.dayFormat.format(d2));
        }
        // Empty output when the range is inverted or lies wholly before or after the dates.
        // Arrays.binarySearch below needs dates sorted ascending.
        if (d1.after(d2) || dates.length == 0 || d1.after(dates[dates.length - 1]) || d2.before(dates[0])) {
            return new double[0];
        }
        int i1 = Arrays.binarySearch(dates, d1);
        int i2 = Arrays.binarySearch(dates, d2);
        // A miss gives -(insertion point) - 1; converting yields the first index whose date is
        // after the searched date.
        if (i1 < 0) {
            i1 = (-i1) - 1;
        }
        if (i2 < 0) {
            i2 = (-i2) - 1;
        }
        // An insertion point past the end is clamped to the last index.
        if (i2 == dates.length) {
            i2 = dates.length - 1;
        }
        if (i1 == dates.length) {
            i1 = dates.length - 1;
        }
        if (verbose) {
            System.out.println("Index: " + i1 + " - " + i2 + "   n=  " + dates.length);
        }
        if (i1 < 0 || i2 < 0 || i2 >= dates.length || i1 > i2) {
            if (verbose) {
                System.out.println("------------------> Out of range!");
            }
            return new double[0];
        }
        if (verbose) {
            System.out.println("Out Range: " + TimeType.dayFormat.format(dates[i1]) + " - " + TimeType.dayFormat.format(dates[i2]));
        }
        // For d2 the insertion point can land on the first date after d2; stepping back one index
        // gives the last date not after d2.
        if (dates[i2].compareTo(d2) > 0 && dates[i2 - 1].compareTo(d2) <= 0 && i2 - 1 >= 0) {
            i2--;
        }
        // Final guard: the chosen start must not precede d1, the end must not pass d2, and at
        // least one index must remain.
        if (dates[i1].compareTo(d1) < 0 || dates[i2].compareTo(d2) > 0 || i1 > i2) {
            if (verbose) {
                System.out.println("------------------> Out of range!");
            }
            return new double[0];
        }
        if (verbose) {
            System.out.println("------------------> OK");
        }
        return (TimeSeriesStats.subArray(values, i1, i2));
    }
    /**
     * Arguments arrive as (y, x) but are passed to fit as (x, y).
     */
    public static RegressionResult fitLinearModel(double[] y1, double[] x1) {
        RegressionResult rs = new RegressionResult();
        rs.fit(x1, y1);
        return rs;
    }
    /**
     * Annualized arithmetic mean over annualized downside deviation; a series with no negative
     * returns has zero downside deviation.
     */
    public static double sortinoRatio(double[] returns, double periods) {
        return TimeSeriesStats.mean(returns) * periods / downsideDeviation(returns, periods);
    }
    /**
     * Size of the 95th percentile relative to the 5th, in absolute values; 0.04 over -0.02 gives
     * 2.
     */
    public static double tailRatio(double[] values) {
        return Math.abs(TimeSeriesStats.quantile(values, 0.95)) / Math.abs(TimeSeriesStats.quantile(values, 0.05));
    }
    /** R-squared of a linear fit to the cumulative log returns. */
    public static double stabilityOfTimeSeries(double[] values, boolean isLog) {
        // Simple returns are converted first so that the cumulative sum is a log wealth path.
        double[] logValues = isLog ? values : toLogReturns(values);
        double[] x = TimeSeriesStats.range(0, values.length - 1);
        double[] y = TimeSeriesStats.cumulativeSum(logValues);
        RegressionResult model = new RegressionResult();
        model.fit(x, y);
        // R-squared comes from the residual sum of squares of that fit; values near 1 mean the log
        // wealth grows along a steady line.
        return InformationCriteria.rSquaredFromSse(y, TimeSeriesStats.sumOfSquares(TimeSeriesStats.residuals(x, y, model)));
    }
    public static double[] subtractSeries(double[] a1, double[] b1) {
        return TimeSeriesStats.subtract(a1, b1);
    }
    /**
     * log1p keeps precision for small returns; a return of -1 gives negative infinity.
     */
    public static double[] toLogReturns(double[] values) {
        double[] result = new double[values.length];
        for (int i2 = 0; i2 < values.length; i2++) {
            result[i2] = Math.log1p(values[i2]);
        }
        return result;
    }
    public static double[] toPercentages(double[] values) {
        return TimeSeriesStats.multiply(values, 100.0d);
    }
    /**
     * Sums the values dated within the twelve months ending at the current clock time.
     */
    public static double trailingAverage(Date[] dates, double[] values) {
        return TimeSeriesStats.sum(sliceRecentYears(dates, values, new Date(), 12));
    }
    public static double upsidePotentialRatio(double[] values) {
        double a1 = lowerPartialMoment(values, 0.0, 2);
        double b1 = upperPartialMoment(values, 0.0, 1);
        return b1 / Math.sqrt(a1);
    }
    static {
        // A ParseException is printed and the events added before it are kept, so CRISES is always
        // assigned and class loading goes on.
        List result = new ArrayList();
        try {
            result.add(new CrisisEvent("Russian Invasion of Ukraine", "2022-02-24"));
            result.add(new CrisisEvent("Coronavirus Crash", "2020-02-20"));
            result.add(new CrisisEvent("Cryptocurrency Crash", "2017-12-18"));
            result.add(new CrisisEvent("Chinese Stock Market Crash", "2015-06-12"));
            result.add(new CrisisEvent("US Downgrade", "2011-07-25"));
            result.add(new CrisisEvent("Fukushima Disaster", "2011-03-16"));
            result.add(new CrisisEvent("European Debt Crisis", "2010-04-27"));
            result.add(new CrisisEvent("Lehman Brothers Bankruptcy", "2008-09-15"));
            result.add(new CrisisEvent("Chinese Stock Bubble", "2008-01-15"));
            result.add(new CrisisEvent("Global Financial Crisis", "2007-08-09"));
            result.add(new CrisisEvent("US Housing Bubble", "2003-01-08"));
            result.add(new CrisisEvent("September 11 Attacks", "2001-09-11"));
            result.add(new CrisisEvent("Dot-com Bubble", "2000-03-10"));
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        CRISES = result;
    }
    /**
     * The window runs from one day after latestDate minus the months up to latestDate, so
     * consecutive windows do not share a boundary day. A negative month count is treated as
     * positive.
     */
    public static double[] sliceRecentYears(Date[] dates, double[] values, Date latestDate, int lookInMonths) {
        lookInMonths = Math.abs(lookInMonths);
        return sliceByDateRange(dates, values, DateUtils.plusDays(DateUtils.minusMonths(latestDate, lookInMonths), 1), latestDate, false);
    }
    /**
     * Mean of min(0, r - threshold)^degree over every value, values above the threshold counting
     * as zero; an odd degree gives a negative result, and an empty array gives NaN from 0 / 0.
     */
    public static double lowerPartialMoment(double[] values, double threshold, int degree) {
        double[] x = shiftSeries(values, 0.0, threshold);
        for (int i2 = 0; i2 < x.length; i2++) {
            x[i2] = Math.pow(Math.min(0.0d, x[i2]), degree);
        }
        return TimeSeriesStats.sum(x) / x.length;
    }
    /**
     * Fits y against indexes 0 to n-1 and turns the second coefficient into a per-step growth
     * rate: 0.01 gives exp(0.01) - 1, about 0.01005. Any failure in the fit gives NaN.
     */
    public static double logLinearGrowth(double[] y1) {
        double gr = 1.0d;
        try {
            RegressionResult model = new RegressionResult();
            model.fit(TimeSeriesStats.range(0, y1.length - 1), y1);
            gr = Math.exp(model.getCoefficients()[1]) - 1.0d;
        } catch (Exception e2) {
            e2.printStackTrace();
            gr = Double.NaN;
        }
        return gr;
    }
    /**
     * The span is the first and last date, so dates must be in ascending order; an empty array
     * gives an empty list.
     */
    public static List crisesInRange(Date[] dates) {
        List result = new ArrayList();
        if (dates.length == 0) {
            return result;
        }
        Date start = dates[0];
        Date end = dates[dates.length - 1];
        Iterator iterator2 = CRISES.iterator();
        while (iterator2.hasNext()) {
            CrisisEvent crisisEvent = (CrisisEvent) iterator2.next();
            if (TimeType.isWithin(crisisEvent.date, start, end)) {
                result.add(crisisEvent);
            }
        }
        return result;
    }
    /**
     * Mirror of lowerPartialMoment: only values above the threshold contribute, so the result is
     * never negative for even or odd degrees.
     */
    public static double upperPartialMoment(double[] values, double threshold, int degree) {
        double[] x = shiftSeries(values, 0.0, threshold);
        for (int i2 = 0; i2 < x.length; i2++) {
            x[i2] = Math.pow(Math.max(0.0d, x[i2]), degree);
        }
        return TimeSeriesStats.sum(x) / x.length;
    }
    /** Covariance of each asset with the portfolio, divided by the portfolio volatility. */
    public static double[] weightsFromCovariance(double[] weights, double[][] cov) {
        // Each result is row i of cov times the weights, over portfolio volatility: the change in
        // volatility per unit change in weight i.
        double px2 = portfolioVolatility(weights, cov);
        int n12 = weights.length;
        double[] result = new double[n12];
        for (int i2 = 0; i2 < n12; i2++) {
            double sum = 0.0;
            for (int j2 = 0; j2 < n12; j2++) {
                sum += weights[j2] * cov[i2][j2];
            }
            result[i2] = sum / px2;
        }
        return result;
    }
    /**
     * Builds both arrays as matrices and takes the (0, 0) entry of b01 transposed times b00; with
     * the column layout that portfolioVolatility relies on, this is their dot product.
     */
    public static double quadraticForm(double[] b00, double[] b01) {
        Matrix m00 = new Matrix(b00);
        Matrix m01 = new Matrix(b01);
        Matrix m10 = m01.transpose();
        return m10.multiply(m00).get(0, 0);
    }
    /**
     * Portfolio variance w' * cov * w; its square root is the volatility in the return units of
     * cov.
     */
    public static double portfolioVolatility(double[] weights, double[][] cov) {
        Matrix w = new Matrix(weights);
        Matrix s = new Matrix(cov);
        return Math.sqrt(w.transpose().multiply(s).multiply(w).get(0, 0));
    }
    /**
     * Allocates by absolute weights so short positions get a share of the amount, then restores
     * signs. Example: weights {0.6, -0.4}, prices {10, 20}, amount 1000 give 60 and -20 units.
     */
    public static double[] roundedAllocations(double[] weights, double[] price, double amount, boolean roundFractions) {
        double[] proportions = normalizeWeights(TimeSeriesStats.absoluteValues(weights));
        int n2 = weights.length;
        double[] nomial = new double[n2];
        for (int i2 = 0; i2 < n2; i2++) {
            // Fractional mode keeps four decimals of units; otherwise units are rounded to whole
            // numbers with Math.rint.
            nomial[i2] = roundFractions ? DoubleType.round((proportions[i2] * amount) / price[i2], 4) : Math.rint((proportions[i2] * amount) / price[i2]);
        }
        for (int i3 = 0; i3 < proportions.length; i3++) {
            nomial[i3] = nomial[i3] * Math.signum(weights[i3]);
        }
        return nomial;
    }
    /**
     * A named event with a date; instances are immutable once built.
     */
    public static class CrisisEvent {
        public final Date date;
        public final String name;
        public CrisisEvent(String name, Date date) {
            this.name = name;
            this.date = date;
        }
        /**
         * Parses the day string with TimeType.dayFormat and passes a failure on as a
         * ParseException.
         */
        public CrisisEvent(String string, String string2) throws ParseException {
            this(string, TimeType.dayFormat.parse(string2));
        }
    }
    /**
     * Fields are public and filled in directly by findDrawdownPeriods; depth is the most negative
     * drawdown of the period.
     */
    public static class DrawdownPeriod implements Comparable{
        public Date startDate, troughDate, recoveryDate;
        public double depth;
        public DrawdownPeriod() {
            super();
            this.startDate = null;
            this.troughDate = null;
            this.recoveryDate = null;
            this.depth = 0.0d;
        }
        /**
         * Ascending order puts the deepest (most negative) drawdowns first. compareTo casts its
         * argument, so anything other than a DrawdownPeriod throws ClassCastException.
         */
        public int compareDepth(DrawdownPeriod period) {
            return Double.compare(this.depth, period.depth);
        }
        @Override
        public int compareTo(Object o1) {
            return compareDepth((DrawdownPeriod) o1);
        }
    }
}
