/*
 * Builds performance, risk and benchmark-relative metric tables for one or more time series, all
 * computed at once in the constructor. Each input series is turned into a return series with
 * DEFAULT_SCALE, and that return series feeds the per-series performance, risk and relative
 * tables. When a benchmark is given, it is aligned with each series on common dates and regressed
 * against. Results are held in public arrays indexed like the input series, and the getters read
 * one named metric across those arrays through MetricTable's normalized keys. Any exception inside
 * a metric block is printed and swallowed, so a table may be partly filled or left null.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import lib.drarivan.platform.portfolio.DrawdownStatistics;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.Transform;
import regression.RegressionResult;
import app.pca.TimeSeriesStats;

public class PerformanceReport {

    /**
     * Shared by the series, the benchmark and every AlignedPair, so changing it changes the input
     * of every table at once.
     */
    public static final Transform DEFAULT_SCALE = new Transform.RateOfReturn();
    /**
     * The performance, relative and risk arrays, like names, returns and pairs, are parallel to
     * the input series: entry i always belongs to series i.
     */
    public MetricTable[] performance;
    public MetricTable[] relative;
    public MetricTable[] risk;
    public MetricTable benchmarkMetrics;
    public SeriesTable.TimeSeries benchmark;
    public double riskFreeRate;
    /**
     * Holds the benchmark's factor, not a series factor; the per-series factors are kept in
     * factors.
     */
    public double annualFactor;
    public SeriesTable.TimeSeries[] series;
    public double[] factors;
    public String[] names;
    public SeriesTable.TimeSeries[] returns;
    public SeriesTable.TimeSeries benchmarkReturns;

    public AlignedPair[] pairs;

    /**
     * Computed on demand and never stored in a field. The whole loop sits in one try, so an
     * exception at series i leaves entry i and all later entries null. The mean is computed once
     * and reused for the deviation, skewness and kurtosis.
     */
    public MetricTable[] descriptiveStatistics() {

        MetricTable[] descriptives = new MetricTable[returns.length];

        try {

            for (int i = 0; i < returns.length; i++) {

                descriptives[i] = new MetricTable();

                double[] r = returns[i].weights;

                double m = TimeSeriesStats.mean(r);
                double v = TimeSeriesStats.standardDeviationAround(r, m);

                descriptives[i].addPrimary("Mean", m);
                descriptives[i].addPrimary("Standard Deviation", v);
                descriptives[i].addPrimary("Minimum", TimeSeriesStats.min(r));
                descriptives[i].addPrimary("1Q", TimeSeriesStats.quantile(r, 0.25));
                descriptives[i].addPrimary("Median", TimeSeriesStats.quantile(r, 0.5));
                descriptives[i].addPrimary("3Q", TimeSeriesStats.quantile(r, 0.75));
                descriptives[i].addPrimary("Maximum", TimeSeriesStats.max(r));
                descriptives[i].addSecondary("Skewness", TimeSeriesStats.skewness(r, m));
                descriptives[i].addSecondary("Kurtosis", TimeSeriesStats.kurtosis(r, m));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return descriptives;
    }

    /**
     * The local array hides the risk field, so the constructor's historical figures stay untouched
     * and the Cornish-Fisher results are only returned. Row k of the result matches the k-th level
     * passed (0.05, 0.02, 0.01); column 0 feeds the Value at Risk entries and column 1 the
     * Expected Shortfall entries.
     */
    public MetricTable[] riskMetrics() {

        MetricTable[] risk = new MetricTable[returns.length];

        try {

            for (int i = 0; i < returns.length; i++) {

                risk[i] = new MetricTable();

                double[][] risks = DrawdownStatistics.cornishFisherRiskMeasures(returns[i].weights, false, 0.05, 0.02, 0.01);

                // Negated so that losses are reported as positive numbers, e.g. a risk value of
                // -0.04 is stored as 0.04.
                risk[i].addPrimary("Value at Risk (95%)", -risks[0][0]);
                risk[i].addPrimary("Value at Risk (98%)", -risks[1][0]);
                risk[i].addPrimary("Value at Risk (99%)", -risks[2][0]);
                risk[i].addPrimary("Expected Shortfall (95%)", -risks[0][1]);
                risk[i].addPrimary("Expected Shortfall (98%)", -risks[1][1]);
                risk[i].addPrimary("Expected Shortfall (99%)", -risks[2][1]);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return risk;

    }

    public double[] getReturns() {
        // Each getter gives NaN for a series whose table lacks the label, because getValue returns
        // NaN on a missing key.
        return metricValues("Return", performance);
    }

    public double[] getVolatilities() {
        return metricValues("Volatility", performance);
    }

    public double[] getDownsideDeviations() {
        return metricValues("Downside Deviation", performance);
    }

    public double[] getMaxDrawdowns() {
        return metricValues("Maximum Drawdown", performance);
    }

    public double[] getAverageDrawdowns() {
        return metricValues("Average Drawdown", performance);
    }

    public String[] getNames() {
        return names;
    }

    public double[] getValuesAtRisk() {
        return metricValues("Value at Risk (95%)", risk);
    }

    public double[] getExpectedShortfalls() {
        // Reads the 99% level, while getValuesAtRisk reads the 95% level.
        return metricValues("Expected Shortfall (99%)", risk);
    }

    public double[] getBetas() {
        // Beta exists only when a benchmark was given; without one, every relative table is empty
        // and each entry comes back NaN.
        return metricValues("Beta", relative);
    }

    /**
     * Output order follows the tables passed in. A null table throws NullPointerException. The
     * varargs form also accepts a single table such as benchmarkMetrics.
     */
    public static double[] metricValues(String label, MetricTable... metrics) {

        double[] values = new double[metrics.length];

        for (int i = 0; i < values.length; i++) {
            values[i] = metrics[i].getValue(label);
        }

        return values;
    }

    public PerformanceReport(SeriesTable.TimeSeries seriesObject, String seriesName,
            double annualFactor, double riskFreeRate) {
        // Passes a null benchmark and a factor of 0, so every relative table and benchmarkMetrics
        // stay empty.
        this(seriesObject, seriesName, annualFactor, null, 0, riskFreeRate);
    }

    public PerformanceReport(SeriesTable.TimeSeries seriesObject, String seriesName,
            double annualFactor, SeriesTable.TimeSeries benchmark, double benchmarkFactor,
            double riskFreeRate) {
        this(new SeriesTable.TimeSeries[]{seriesObject}, new double[]{annualFactor},
                benchmark, benchmarkFactor, riskFreeRate);
        // Replaces the axis name that the array constructor stored at index 0.
        this.names[0] = seriesName;
    }

    /**
     * seriesAnnualFactors is read by the same index as seriesObjects, so it must be at least as
     * long.
     */
    public PerformanceReport(SeriesTable.TimeSeries[] seriesObjects, double[] seriesAnnualFactors,
            SeriesTable.TimeSeries benchmark, double benchmarkFactor, double riskFreeRate) {

        int seriesNum = seriesObjects.length;

        this.series = seriesObjects;
        this.factors = seriesAnnualFactors;
        this.benchmark = benchmark;
        this.annualFactor = benchmarkFactor;
        // Stays null without a benchmark; the benchmark block at the end checks benchmark before
        // it reads this field.
        this.benchmarkReturns = benchmark != null ? benchmark.applyOperations(DEFAULT_SCALE) : null;
        this.riskFreeRate = riskFreeRate;

        this.names = new String[seriesNum];
        this.returns = new SeriesTable.TimeSeries[seriesNum];
        this.performance = new MetricTable[seriesNum];
        this.relative = new MetricTable[seriesNum];
        this.risk = new MetricTable[seriesNum];
        this.pairs = new AlignedPair[seriesNum];

        // Declared outside the loop because they are reused by every iteration and then by the
        // benchmark block.
        double[] rates, drawdowns, adjustedReturns;

        double averageDrawdown, maxDrawdown;

        for (int i = 0; i < seriesNum; i++) {

            this.names[i] = seriesObjects[i].getAxisName();

            this.returns[i] = seriesObjects[i].applyOperations(DEFAULT_SCALE);
            this.pairs[i] = new AlignedPair(this.series[i], seriesAnnualFactors[i], benchmark, benchmarkFactor);

            rates = returns[i].weights;

            try {

                // Runs before performance[i] is created, so an exception here or in shiftByGrowth
                // leaves performance[i] null.
                drawdowns = DrawdownStatistics.drawdownSeries(rates);
                adjustedReturns = DrawdownStatistics.shiftByGrowth(rates, seriesAnnualFactors[i], riskFreeRate, 0);

                // The mean of the drawdown series becomes Average Drawdown and its smallest value
                // becomes Maximum Drawdown.
                averageDrawdown = TimeSeriesStats.mean(drawdowns);
                maxDrawdown = TimeSeriesStats.min(drawdowns);

                performance[i] = new MetricTable();

                // Return, Volatility and Comulative Return use the raw rates; the ratio entries
                // below use adjustedReturns, which shiftByGrowth derives from the annual factor
                // and the risk-free rate.
                performance[i].addPrimary("Return",
                        DrawdownStatistics.annualizedReturn(rates, false, seriesAnnualFactors[i]));

                performance[i].addPrimary("Volatility",
                        DrawdownStatistics.annualizedStdDev(rates, seriesAnnualFactors[i]));

                performance[i].addPrimary("Comulative Return",
                        DrawdownStatistics.meanReturn(rates, false) - 1);

                performance[i].addSecondary("Sharpe Ratio",
                        DrawdownStatistics.sharpeRatio(adjustedReturns, seriesAnnualFactors[i]));
                // Receives maxDrawdown as its drawdown input, and the next entry receives
                // averageDrawdown.
                performance[i].addSecondary("Calmar Ratio",
                        DrawdownStatistics.martinRatio(adjustedReturns, false, seriesAnnualFactors[i], maxDrawdown));
                performance[i].addSecondary("Sterling Ratio",
                        DrawdownStatistics.calmarRatio(adjustedReturns, false, seriesAnnualFactors[i], averageDrawdown));
                performance[i].addSecondary("Omega Ratio",
                        DrawdownStatistics.omegaRatio(adjustedReturns, seriesAnnualFactors[i]));
                performance[i].addSecondary("Sortino Ratio",
                        DrawdownStatistics.sortinoRatio(adjustedReturns, seriesAnnualFactors[i]));
                performance[i].addSecondary("Upside-Potential Ratio",
                        DrawdownStatistics.upsidePotentialRatio(adjustedReturns));

                performance[i].addPrimary("Maximum Drawdown", maxDrawdown);
                performance[i].addPrimary("Average Drawdown", averageDrawdown);
                performance[i].addPrimary("Downside Deviation",
                        DrawdownStatistics.downsideDeviation(adjustedReturns, seriesAnnualFactors[i]));

                performance[i].addSecondary("Stability", DrawdownStatistics.stabilityOfTimeSeries(rates, false));
                performance[i].addSecondary("Tail Ratio", DrawdownStatistics.tailRatio(rates));
                // The int count is widened to double to fit the table.
                performance[i].addSecondary("Observations", rates.length);
                performance[i].addSecondary("Annualization Factor", seriesAnnualFactors[i]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A separate try means a failure in the performance block does not stop the risk table
            // from being built.
            try {

                risk[i] = new MetricTable();

                // Historical percentiles of the raw rates, negated: if the 5% percentile is -0.03,
                // the 95% entry is 0.03.
                risk[i].addPrimary("Value at Risk (95%)",
                        -DrawdownStatistics.percentileValue(rates, 0.05));
                risk[i].addPrimary("Value at Risk (98%)",
                        -DrawdownStatistics.percentileValue(rates, 0.02));
                risk[i].addPrimary("Value at Risk (99%)",
                        -DrawdownStatistics.percentileValue(rates, 0.01));

                risk[i].addPrimary("Expected Shortfall (95%)",
                        -DrawdownStatistics.expectedShortfall(rates, 0.05));
                risk[i].addPrimary("Expected Shortfall (98%)",
                        -DrawdownStatistics.expectedShortfall(rates, 0.02));
                risk[i].addPrimary("Expected Shortfall (99%)",
                        -DrawdownStatistics.expectedShortfall(rates, 0.01));

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // Created even without a benchmark, so relative[i] is non-null but empty in that
                // case.
                relative[i] = new MetricTable();

                if (benchmark != null) {

                    // Align the benchmark and the series on common dates before comparing them
                    SeriesTable.TimeSeries[] srs = {benchmark, seriesObjects[i]};
                    // The benchmark goes first, so copy[0] is the benchmark and copy[1] is the
                    // series.
                    SeriesTable.TimeSeries[] copy = SeriesTable.alignSeriesAll(srs, true, 0, 1);

                    double[] components = copy[1].applyOperations(DEFAULT_SCALE).weights;
                    double[] base = copy[0].applyOperations(DEFAULT_SCALE).weights;

                    // Only the series side is shifted here with the series factor; the base is
                    // shifted inline below with benchmarkFactor.
                    double[] adjustedComponents = DrawdownStatistics.shiftByGrowth(components, seriesAnnualFactors[i], riskFreeRate, 0);

                    RegressionResult rs
                            = DrawdownStatistics.fitLinearModel(adjustedComponents,
                                    DrawdownStatistics.shiftByGrowth(base, benchmarkFactor, riskFreeRate, 0));

                    // Information Ratio, Active Return and Tracking Error use the unshifted
                    // aligned returns; Alpha and Treynor come from the regression of the shifted
                    // ones.
                    relative[i].addSecondary("Information Ratio",
                            DrawdownStatistics.sharpeOfDifference(components, base, seriesAnnualFactors[i]));
                    relative[i].addPrimary("Alpha",
                            DrawdownStatistics.annualizeFromModel(rs, false, seriesAnnualFactors[i]));
                    relative[i].addSecondary("Beta",
                            DrawdownStatistics.modelStdError(rs));
                    relative[i].addPrimary("Treynor Ratio",
                            DrawdownStatistics.excessReturnOverModelError(adjustedComponents, false, seriesAnnualFactors[i], rs));
                    relative[i].addPrimary("Active Return",
                            DrawdownStatistics.excessGrowthRate(components, base, false, seriesAnnualFactors[i]));
                    relative[i].addPrimary("Tracking Error",
                            DrawdownStatistics.trackingError(components, base, seriesAnnualFactors[i]));

                    double correl = TimeSeriesStats.pearsonCorrelation(components, base);

                    relative[i].addSecondary("Benchmark Correlation", correl);
                    // The square of the correlation, e.g. a correlation of 0.8 gives 0.64.
                    relative[i].addSecondary("R-Squared", Math.pow(correl, 2));
                    // Counts the aligned returns, so it can differ from the series' own
                    // Observations entry.
                    relative[i].addSecondary("Observations", components.length);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {

            // Always assigned, so benchmarkMetrics is never null; without a benchmark it stays
            // empty.
            this.benchmarkMetrics = new MetricTable();

            if (benchmark != null) {

                rates = this.benchmarkReturns.weights;
                drawdowns = DrawdownStatistics.drawdownSeries(rates);
                // Uses the benchmark's own factor, held in annualFactor, for every entry of this
                // block.
                adjustedReturns = DrawdownStatistics.shiftByGrowth(rates, this.annualFactor, riskFreeRate, 0);

                this.benchmarkMetrics.addPrimary("Return",
                        DrawdownStatistics.annualizedReturn(rates, false, this.annualFactor));

                this.benchmarkMetrics.addPrimary("Volatility",
                        DrawdownStatistics.annualizedStdDev(rates, this.annualFactor));

                this.benchmarkMetrics.addPrimary("Comulative Return",
                        DrawdownStatistics.meanReturn(rates, false) - 1);

                this.benchmarkMetrics.addSecondary("Sharpe Ratio",
                        DrawdownStatistics.sharpeRatio(adjustedReturns, this.annualFactor));
                this.benchmarkMetrics.addSecondary("Calmar Ratio",
                        DrawdownStatistics.martinRatio(adjustedReturns, false, this.annualFactor,
                                TimeSeriesStats.min(drawdowns)));
                this.benchmarkMetrics.addSecondary("Sortino Ratio",
                        DrawdownStatistics.sortinoRatio(adjustedReturns, this.annualFactor));

                this.benchmarkMetrics.addSecondary("Observations", rates.length);
                this.benchmarkMetrics.addSecondary("Annualization Factor", this.annualFactor);
                // The risk-free rate is recorded only in the benchmark table.
                this.benchmarkMetrics.addPrimary("Risk-Free Interest Rate", riskFreeRate);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a series and the benchmark aligned on common dates, both converted with
     * DEFAULT_SCALE. Unlike the relative block, the series goes first in the array it aligns.
     */
    public static class AlignedPair {

        public SeriesTable.TimeSeries series = null;
        public SeriesTable.TimeSeries benchmark = null;
        public double seriesAnnualFactor;
        public double benchmarkAnnualFactor;

        public AlignedPair(SeriesTable.TimeSeries series, double seriesAnnualFactor,
                SeriesTable.TimeSeries benchmark, double benchmarkAnnualFactor) {

            // If either input is null, both series fields stay null and both factors stay 0.0.
            if (series != null && benchmark != null) {

                SeriesTable.TimeSeries[] pair = SeriesTable.alignSeriesAll(new SeriesTable.TimeSeries[]{series, benchmark}, true, 0, 1);

                this.series = pair[0].applyOperations(DEFAULT_SCALE);
                this.benchmark = pair[1].applyOperations(DEFAULT_SCALE);
                this.seriesAnnualFactor = seriesAnnualFactor;
                this.benchmarkAnnualFactor = benchmarkAnnualFactor;

            }

        }

    }

    public static class MetricTable {

        /**
         * Raw maps keyed by the normalized label: labels keeps the display text, flags the primary
         * marker and values the number. Only labels is a LinkedHashMap, so it alone keeps
         * insertion order.
         */
        public Map labels;
        public Map flags;
        public Map values;

        public MetricTable() {
            this.labels = new LinkedHashMap();
            this.flags = new HashMap();
            this.values = new HashMap();
        }

        /**
         * Labels that normalize to the same key overwrite each other, e.g. "Sharpe Ratio" and
         * "sharpe-ratio" share one entry; the label map keeps its first position but takes the
         * newer text.
         */
        public void put(String label, boolean primary, double value) {

            String key = normalizeKey(label);

            this.labels.put(key, label);
            this.flags.put(key, primary);
            this.values.put(key, value);
        }

        public void addPrimary(String label, double value) {
            put(label, true, value);
        }

        public void addSecondary(String label, double value) {
            put(label, false, value);
        }

        public String getLabel(String item) {
            String label = (String) this.labels.get(normalizeKey(item));
            // An unknown item gives "N/A" rather than null.
            return label == null ? "N/A" : label;
        }

        public double getValue(String item) {
            Double value = (Double) this.values.get(normalizeKey(item));
            // Unboxes the stored Double; a missing item gives NaN, which callers receive as a
            // plain number.
            return value == null ? Double.NaN : value.doubleValue();
        }

        public Boolean isPrimary(String item) {

            Boolean isPrimary = (Boolean) this.flags.get(normalizeKey(item));

            // A missing item reads as not primary; the result is returned boxed as a Boolean.
            return isPrimary == null ? false : isPrimary.booleanValue();
        }

        // Lookups ignore case, surrounding whitespace, spaces and hyphens
        public String normalizeKey(String key) {
            // "Upside-Potential Ratio" becomes "UPSIDEPOTENTIALRATIO". Tabs inside a label are
            // kept, because only space characters are removed. A null key throws
            // NullPointerException.
            return key.trim().toUpperCase().replaceAll(" ", "").replaceAll("-", "");
        }
    }
}
