/*
 * Builds the output of a statistical analysis as an ordered list of report entries, each wrapping
 * one series or table together with the follow-up analyses (Plot.SeriesSpec attributes) that may
 * be run on it. Instance create methods construct a new series, register it as an entry at once
 * and hand it back, so callers fill the returned object in place afterwards. Static helpers take a
 * report plus raw arrays, distributions or a SeriesTable and fill such series with one row per
 * variable key. RegressionEntry works on its own: its constructor builds the coefficient table,
 * and addRegressionSummary later adds the fit summary and the residual diagnostics attribute.
 * Lookup methods scan the list in insertion order and return the first entry of the requested
 * kind.
 */
package lib.drarivan.platform.statistics.visualization;

import app.model.Identifier;
import app.pca.TimeSeriesStats;
import app.stats.InformationCriteria;
import app.stats3.ResidualDiagnostics;
import comparison.Comparison;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries.SummaryColumns;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.AnalysisCatalog;
import stats.distribution.Distribution;
import stats.distribution.NamedNumber;
import stats.normality.FitDiagnostics;
import stats.normality.NormalityStatistics;
import stats.sample.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the output entries (tables and descriptive series) of a statistical
 * analysis.
 */
public class StatisticsReport {
	/**
	 * Entries for the table output (descriptive outputs, input series, tables)
	 */
    private List<ReportEntry> entries;

    /**
     * Entry holding the descriptive statistics series
     */
    public static class DescriptiveEntry extends SeriesEntry {
        /**
         * Marks the series as the descriptive statistics table so getDescriptiveOutput can find it
         * by type; createDescriptiveStatistics is where the shown code builds one.
         */
        public DescriptiveEntry(DescriptiveSeries series) {
            super(series);
        }
    }

    /**
     * Parent class defining attributes applicable to the analyses
     */
    public static abstract class ReportEntry {

        /**
         * Attributes for other analyses
         */
        protected Plot.SeriesSpec attributes[];

        /**
         * Starts with an empty array rather than null, so getAttributes can be iterated on an
         * entry that never had setAttributes called.
         */
        public ReportEntry() {
            this.attributes = new Plot.SeriesSpec[0];
        }

        public Plot.SeriesSpec[] getAttributes() {
            return attributes;
        }

        /**
         * Keeps the given array itself and replaces any earlier attributes; a call with no
         * arguments leaves an empty array.
         */
        public void setAttributes(Plot.SeriesSpec... attributes) {
            this.attributes = attributes;
        }
    }

    /**
     * Regression output: coefficient table and summary statistics
     */
    public static class RegressionEntry extends ReportEntry {
        /**
         * Fit summary; it stays null until addRegressionSummary runs, and each later call replaces
         * it.
         */
        private DescriptiveSeries summary;
        private MatrixSeries coefficients;
        /**
         * Sample size and parameter count come from the constructor; addRegressionSummary uses
         * them for every degrees-of-freedom based statistic, so they are fixed before any summary
         * is built.
         */
        private int observations;
        private int parameters;

        /**
         * coeffID, deviation and the derived arrays must be at least coeffs.length long, since the
         * loop indexes them at every coefficient position.
         */
        public RegressionEntry(String descrID, String[] coeffID, double[] coeffs,
                               double[] deviation, int obsNum, int paramsNum) {
            observations = obsNum;
            parameters = paramsNum;

            coefficients = new MatrixSeries(descrID);
            // The table description carries the significance legend that explains the stars
            // written in the Signif. column.
            coefficients.getIdentifier()
                    .setDescription(TimeSeriesStats.significanceLegend());
            coefficients.setLayout(Layout.Table);

            // t-statistics are derived per coefficient from coeffs and deviation, and the p-values
            // below are computed from them with obsNum and paramsNum, so this order of steps is
            // required.
            double[] t_stat = InformationCriteria.elementwiseRatio(coeffs,
                    deviation);

            double[] pval = InformationCriteria.weightedExpDecay(t_stat, obsNum,
                    paramsNum);

            // insert [coef,std_dev,t_stat,pval] by row index
            for (int i = 0; i < coeffs.length; i++) {
                // The row key is the coefficient's position, so rows keep input order: with
                // coeffID {"const","x"} row 0 is const and row 1 is x, each holding name,
                // estimate, error, t, p and stars.
                long idx = (long) i;
                coefficients.addStringValue(idx, "Coefficient", coeffID[i]);
                coefficients.addDoubleValue(idx, "Estimate", coeffs[i]);
                coefficients.addDoubleValue(idx, "Std. Error", deviation[i]);
                coefficients.addDoubleValue(idx, "t-Statistic", t_stat[i]);
                coefficients.addDoubleValue(idx, "p-Value", pval[i]);
                coefficients.addStringValue(idx, "Signif.",
                        TimeSeriesStats.significanceStars(pval[i]));
            }
        }

        /**
         * Produce a columnar series with many summary statistics (including:
         * R-Squared (adjusted), Standard Error, F-Statistic and p-value,
         * Jarque-Bera test, Durbin-Watson, AIC, Schwarz, Hannan-Quinn)
         */
        public void addRegressionSummary(String varKey, String refName,
                                         DataType dataType, Object[] rowNames, double[] valueData, double[][] residualDeriv, double rsquared) {
            // The residual data goes into a SeriesTable.MatrixSeries labelled from this
            // identifier, with valueData as values under rowNames and residualDeriv as its matrix.
            Identifier id = new Identifier("Residuals", "Regression",
                    "Residuals");
            SeriesTable.MatrixSeries seriesData = new SeriesTable.MatrixSeries(id, id.getLabel(), null, dataType,
                    rowNames, valueData);
            seriesData.setMatrix(residualDeriv);
            // Replaces any attributes on this entry with the single Residual Diagnostics analysis,
            // so the residual series can be opened with ResidualDiagnostics.
            setAttributes(new Plot.SeriesSpec("Residual Diagnostics",
                    ResidualDiagnostics.class, seriesData));

            // varKey names the summary table, and refName is the single row key under which all
            // the statistics below are stored.
            summary = new DescriptiveSeries(varKey);

            // Mean and sum of squares are taken over valueData, the same values given to the
            // residual series above, and feed the skewness, kurtosis, standard error and
            // information criteria.
            double mean = TimeSeriesStats.mean(valueData);
            double ss = TimeSeriesStats.sumOfSquares(valueData);
            double rsqr_adj = InformationCriteria.adjustedRSquared(rsquared,
                    observations, parameters);
            double se = InformationCriteria.standardError(ss, observations,
                    parameters);
            double fStat = InformationCriteria.pValueRatio(rsquared,
                    observations, parameters);
            double pval = InformationCriteria.incompleteBetaTerm(fStat,
                    observations, parameters);

            // Jarque-Bera here uses the observation count stored by the constructor, not
            // valueData.length, so the two should agree.
            double jbSkew = TimeSeriesStats.skewness(valueData, mean);
            double jbKurt = TimeSeriesStats.kurtosis(valueData, mean);
            double jbStat = NormalityStatistics.jointMoment(observations, jbSkew, jbKurt);
            double jbPval = NormalityStatistics.jarqueBeraPValue(jbStat);
            double dbstat = InformationCriteria.vonNeumannRatio(valueData);

            // The variable id column repeats refName so the row is labelled by it.
            summary.setValue(refName, DescriptiveSeries.variableIdColumn, refName);
            summary.putLong(refName, "Observations", (long) observations);
            summary.putDouble(refName, "R-Squared", rsquared);
            summary.putDouble(refName, "R-Squared (adj.)", rsqr_adj);
            summary.putDouble(refName, "Standard Error", se);
            // The column label embeds the degrees of freedom: with parameters 3 and observations
            // 50 it reads F-Statistic(2, 47).
            summary.putDouble(refName, "F-Statistic(" + (parameters - 1) + ", "
                    + (observations - parameters) + ")", fStat);
            summary.putDouble(refName, "p-Value (F-Statistic)", pval);
            summary.putDouble(refName, "Jarque-Bera Test", jbStat);
            summary.putDouble(refName, "p-Value (Jarque-Bera)", jbPval);
            summary.putDouble(refName, "Durbin-Watson Statistic", dbstat);
            summary.putDouble(refName, "Akaike Info Criterion",
                    InformationCriteria.aicPerSample(ss, observations, parameters));
            summary.putDouble(refName, "Schwarz Info Criterion",
                    InformationCriteria.aicTerm(ss, observations, parameters));
            summary.putDouble(refName, "Hannan-Quinn Info Criterion ",
                    InformationCriteria.bicPenalized(ss, observations, parameters));

        }

        public MatrixSeries getCoefficients() {
            return coefficients;
        }

        public DescriptiveSeries getSummary() {
            return summary;
        }

        /**
         * Handles a single residual column: descrID becomes the summary table name and varKey its
         * row key when passed on to addRegressionSummary.
         */
        public void addRegressionFromVector(String descrID, String varKey,
                                            DataType dataType, Object[] rowNames,
                                            double[] valueData, double[] residualDeriv, double rsquared) {
            // Wraps the vector as an n-by-1 matrix, e.g. {0.5, -0.2} becomes {{0.5}, {-0.2}},
            // matching the matrix form addRegressionSummary takes.
            double[][] resid = new double[residualDeriv.length][1];
            for (int i = 0; i < resid.length; i++) {
                resid[i][0] = residualDeriv[i];
            }
            addRegressionSummary(descrID, varKey, dataType, rowNames, valueData,
                    resid, rsquared);
        }

    }

    /**
     * Representation for a series and all associated attributes
     */
    public static class SeriesEntry extends ReportEntry {
        /**
         * Holds the reference to the series, so values written through the object returned by a
         * create method show up in this entry; removeSeries reads this field directly for its
         * identity check.
         */
        private DataSeries series;

        public DataSeries getSeries() {
            return series;
        }

        public SeriesEntry(DataSeries series) {
            this.series = series;
        }
    }

    /**
     * Entry holding the input variables
     */
    public static class InputEntry extends SeriesEntry {
        /**
         * Marks the series as the input variable sheet so getInputVariables can find it by type;
         * createInputVariables builds it.
         */
        public InputEntry(DescriptiveSeries inputVariables) {
            super(inputVariables);
        }
    }

    /**
     * A copy-on-write list lets the lookup loops and removeSeries iterate over a snapshot while
     * entries are added or removed.
     */
    public StatisticsReport(String title) {
        this.entries = new CopyOnWriteArrayList<>();
        this.name = title;
    }

    private String name;

    /**
     * Adds one new Descriptive Statistics entry and one row per non-empty slice, keyed by the
     * attrKeys element at the same index, so attrKeys must be at least as long as timeSlices;
     * empty slices produce no row.
     */
    public static void addDescriptiveStatistics(StatisticsReport report,
                                                String[] attrKeys,
                                                double[]... timeSlices) {

        // Created before the loop, so the entry exists even when every slice is empty or fails.
        DescriptiveSeries values = report.createDescriptiveStatistics();
        for (int i = 0; i < timeSlices.length; i++) {
            try {
                double[] series = timeSlices[i];
                if (series.length == 0) {
                    continue;
                }
                String id = attrKeys[i];

                double _min    = TimeSeriesStats.min(series);              // Min
                double _max    = TimeSeriesStats.max(series);              // Max
                double _mean   = TimeSeriesStats.mean(series);             // Mean
                double _stdDev = TimeSeriesStats.standardDeviationAround(series, _mean);             // Std deviation
                // Variance is the squared standard deviation, so it follows whatever convention
                // standardDeviationAround uses.
                double _var    = _stdDev * _stdDev;                     // Variance
                // Quartiles are taken at probabilities 0.25, 0.5 and 0.75; the interquartile range
                // below is q3 minus q1.
                double _q1     = TimeSeriesStats.quantile(series, 0.250);          // First quantile
                double _med    = TimeSeriesStats.quantile(series, 0.500);          // Median - Second quantile
                double _q3     = TimeSeriesStats.quantile(series, 0.750);          // Third quantile
                double _skew   = TimeSeriesStats.skewness(series, _mean);          // Skewness
                double _kurt   = TimeSeriesStats.kurtosis(series, _mean);          // Kurtosis

                double _moment2 = TimeSeriesStats.rawMoment(series, 2);            // Second raw moment
                double _moment3 = TimeSeriesStats.rawMoment(series, 3);            // Third raw moment
                double _moment4 = TimeSeriesStats.rawMoment(series, 4);            // Fourth raw moment

                double _range    = _max - _min;                   // Range
                double _iqRange  = _q3 - _q1;                     // Interquartile range
                // These divisions use double arithmetic, so a zero mean gives infinity or NaN
                // instead of throwing; for {2, 4, 6} with mean 4 and a standard deviation of 2,
                // the range is 4, the coefficient of variation 2/4 = 0.5 and the variance-to-mean
                // ratio 4/4 = 1.
                double _covCoeff = _stdDev / Math.abs(_mean);     // Coefficient of variation
                double _varRatio = _var / _mean;                  // Variance-to-mean ratio

                // Jarque-Bera combines the slice length with the skewness and kurtosis computed
                // above, and its p-value comes from that statistic.
                double jbStat = NormalityStatistics.jointMoment(series.length, _skew, _kurt);    // Jarque-Bera statistic
                double jbPval = NormalityStatistics.jarqueBeraPValue(jbStat);

                values.setValue(id, DescriptiveSeries.variableIdColumn, id);
                values.setValue(id, SummaryColumns.meanColumn, _mean);
                values.setValue(id, SummaryColumns.minimumColumn, _min);
                values.setValue(id, SummaryColumns.firstQuartileColumn, _q1);
                values.setValue(id, SummaryColumns.medianColumn, _med);
                values.setValue(id, SummaryColumns.thirdQuartileColumn, _q3);
                values.setValue(id, SummaryColumns.maximumColumn, _max);
                values.setValue(id, SummaryColumns.skewnessColumn, _skew);
                values.setValue(id, SummaryColumns.kurtosisColumn, _kurt);
                values.setValue(id, SummaryColumns.secondMomentColumn, _moment2);
                values.setValue(id, SummaryColumns.thirdMomentColumn, _moment3);
                values.setValue(id, SummaryColumns.fourthMomentColumn, _moment4);
                values.setValue(id, SummaryColumns.rangeColumn, _range);
                values.setValue(id, SummaryColumns.interquartileRangeColumn, _iqRange);
                values.setValue(id, SummaryColumns.standardDeviationColumn, _stdDev);
                values.setValue(id, SummaryColumns.varianceColumn, _var);
                values.setValue(id, SummaryColumns.coefficientOfVariationColumn,
                        _covCoeff);
                values.setValue(id, SummaryColumns.varianceToMeanRatioColumn,
                        _varRatio);
                values.setValue(id, SummaryColumns.jarqueBeraStatColumn, jbStat);
                values.setValue(id, SummaryColumns.jarqueBeraPValueColumn, jbPval);
                // The normality column holds the null hypothesis text that the Jarque-Bera p-value
                // in the same row refers to.
                values.setValue(id, SummaryColumns.normalityH0Column,
                        "Data is normally distributed");
            } catch (Exception e) {
                // A failing slice gets an Error column with the exception message in its own row,
                // and the loop continues with the next slice.
                Exception ex = e;
                ex.printStackTrace();
                values.putString(attrKeys[i], "Error", ex.getMessage());
            }

        }

    }

    /**
     * Fills one Theoretical Distribution table with a row per non-null distribution, keyed by
     * attrKeys at the same index. Each distribution adds a column per parameter name, so rows for
     * different distributions can fill different columns.
     */
    public static void addDistributionReport(StatisticsReport report,
                                             String[] attrKeys, Distribution[] distr) {
        DescriptiveSeries report_1 = report.createDefaultReport("Theoretical Distribution");
        for (int i = 0; i < distr.length; i++) {
            if (distr[i] == null) {
                continue;
            }

            try {
                String id = attrKeys[i];
                report_1.setValue(id, DescriptiveSeries.variableIdColumn, id);
                report_1.putString(attrKeys[i], "Distribution", distr[i].getName());

                // distribution parameter value
                for (NamedNumber p : distr[i].getParameters()) {
                    report_1.putDouble(attrKeys[i], p.getName(),
                            p.getValue().doubleValue());
                }
            } catch (Exception e) {
                // A failure while reading a distribution leaves its row with the columns written
                // so far plus an Error message.
                Exception ex = e;
                ex.printStackTrace();
                report_1.putString(attrKeys[i], "Error", ex.getMessage());
            }
        }

    }

    /**
     * Runs a Kolmogorov-Smirnov fit per variable, looping over attrKeys, so distr and
     * theoreticalVals must be at least as long; a variable missing either input gets no row.
     */
    public static void addGoodnessOfFitReport(StatisticsReport report,
                                              String[] attrKeys, Distribution[] distr, Sample[] theoreticalVals) {

        DescriptiveSeries report_1 = report.createDefaultReport("Goodness of Fit Test");
        report_1.getIdentifier().setDescription("Null Hypothesis: The data comes from the specified distribution.");
        for (int i = 0; i < attrKeys.length; i++) {

            if (distr[i] == null) {
                continue;
            }

            if (theoreticalVals[i] == null) {
                continue;
            }

            try {
                // Passes the sample, the distribution and Comparison.LARGER; the row then reports
                // the statistic, the maxima D+ and D-, and the p-value.
                FitDiagnostics gof = new FitDiagnostics(theoreticalVals[i], distr[i],
                        Comparison.LARGER);
                String id = attrKeys[i];
                report_1.setValue(id, DescriptiveSeries.variableIdColumn, id);
                report_1.putString(attrKeys[i], "Test Name", "Kolmogorov-Smirnov");
                report_1.putDouble(attrKeys[i], "Test Statistic", gof.getStatistic());
                report_1.putDouble(attrKeys[i], "D+", gof.getMaxPositive());
                report_1.putDouble(attrKeys[i], "D-", gof.getMaxNegative());
                report_1.putDouble(attrKeys[i], "p-Value", gof.computePValue());
            } catch (Exception e) {
                Exception ex = e;
                // A failure is recorded in an Error column of that variable's row, and the loop
                // moves on.
                report_1.putString(attrKeys[i], "Error", ex.getMessage());
            }
        }
    }

    /**
     * Add a series list to the report
     */
    public static void addEntries(StatisticsReport report, SeriesTable inputData,
                                  boolean useAllTypes) {

        // add list attributes or empty if not allowed
        Plot.SeriesSpec attrib[] = useAllTypes ? buildAttributes(inputData)
                : new Plot.SeriesSpec[0];
        // With useAllTypes false the input sheet gets an empty attribute array, so no follow-up
        // analyses are attached to it.
        addEntriesWithAttributes(report, inputData, attrib);
    }

    /**
     * Fills a new Input Variables sheet with one row per series, keyed by its axis description;
     * two series with the same axis description write into the same row.
     */
    public static void addEntriesWithAttributes(StatisticsReport report,
                                                SeriesTable inputData, Plot.SeriesSpec... attrib) {

        // add a list of series (or keyvalue) to the report
        KeyValueSeries sheet = report.createInputVariables(attrib);
        for (int i = 0; i < inputData.size(); i++) {
            SeriesTable.TimeSeries series = inputData.getSeriesAt(i);
            // mark column/row header (one series per row with 6 columns)
            sheet.setValue(series.getAxisDescription(), DescriptiveSeries.variableIdColumn,
                    series.getAxis().getId());
            sheet.setValue(series.getAxisDescription(), DescriptiveSeries.variableNameColumn,
                    series.getAxis().getLabel());
            sheet.setValue(series.getAxisDescription(), DescriptiveSeries.SummaryColumns.seriesColumn,
                    series.getUnit());
            sheet.setValue(series.getAxisDescription(), DescriptiveSeries.SummaryColumns.dataFieldColumn,
                    series.getLabel());
            // The observation count is the length of the series weights, stored as text.
            sheet.setValue(series.getAxisDescription(),
                    DescriptiveSeries.SummaryColumns.observationsColumn,
                    String.valueOf(series.getWeights().length));
            sheet.setValue(series.getAxisDescription(),
                    DescriptiveSeries.SummaryColumns.transformationColumn,
                    series.describeOperations());

        }
    }

    /**
     * Create a list of attributes to generate standard analyses, based on the
     * number of series (univariate, bivariate)
     */
    public static Plot.SeriesSpec[] buildAttributes(SeriesTable seriesList) {

        // build analyses based on the number of series
        List attributes = new ArrayList();
        // One series enables only the univariate analyses; two or more add the bivariate ones as
        // well, e.g. three series give every univariate and every bivariate entry. Each spec
        // receives the full series list.
        if (seriesList.size() > 0) {
            for (String id : (Set<String>) AnalysisCatalog.univariateAnalyses.keySet()) {
                Class analysis = (Class) AnalysisCatalog.univariateAnalyses.get(id);
                attributes.add(new Plot.SeriesSpec(id, analysis,
                        seriesList.getAllSeries()));
            }
        }

        if (seriesList.size() > 1) {
            for (String id : (Set<String>) AnalysisCatalog.bivariateAnalyses.keySet()) {
                Class analysis = (Class) AnalysisCatalog.bivariateAnalyses.get(id);
                attributes.add(new Plot.SeriesSpec(id, analysis,
                        seriesList.getAllSeries()));
            }
        }

        // Order follows the key iteration order of the two catalog maps, with univariate specs
        // first.
        return (Plot.SeriesSpec[]) attributes.toArray(new Plot.SeriesSpec[attributes.size()]);
    }

    /**
     * Remove all entries for a clean reset
     */
    public void clearEntries() {
        // Series returned earlier stay usable by their holders, but they are no longer part of the
        // report or found by the lookups.
        entries.clear();
    }

    /**
     * Create the descriptive statistics series along with its entry
     */
    public DescriptiveSeries createDescriptiveStatistics(
            Plot.SeriesSpec... attributes) {
        // Every call adds another entry with the same title; getDescriptiveOutput returns only the
        // first.
        DescriptiveSeries newSeries = new DescriptiveSeries("Descriptive Statistics");
        ReportEntry descriptiveEntry = new DescriptiveEntry(newSeries);
        descriptiveEntry.setAttributes(attributes);
        entries.add(descriptiveEntry);
        return newSeries;
    }

    /**
     * Add a table entry holding the error message
     */
    public void addError(String id, Exception ex) {
        // Writes a single row 0 with the word Error under the "-" column and the exception message
        // beside it; createEmptyTable has already registered the table, so nothing needs
        // returning.
        MatrixSeries seriesData = createEmptyTable(id, Layout.Table);
        seriesData.addStringValue(0, "-", "Error");
        seriesData.addStringValue(0, "Message", ex.getMessage());

    }

    public MatrixSeries createTable(String key, String entryLabel,
                                    String[] rowDescr, String[] columnIDs, DataType type[], double[][] seriesMatrix,
                                    boolean useDecimalFormat, Layout layoutMode) {
        // Rows are keyed 0 to rowDescr.length - 1, with the row label in the entryLabel column;
        // seriesMatrix needs rowDescr.length rows of at least columnIDs.length values. For
        // rowDescr {"a","b"} and columnIDs {"x","y"} the table has rows 0 and 1, each with label,
        // x and y.
        MatrixSeries seriesData = createEmptyTable(key, layoutMode);

        for (int i = 0; i < rowDescr.length; i++) {
            long rowKey = i;
            seriesData.addStringValue(rowKey, entryLabel, rowDescr[i]);
            for (int j = 0; j < columnIDs.length; j++) {
                // Decimal format ignores type; otherwise each column uses its own type, or double
                // when type is null.
                if (useDecimalFormat) {
                    seriesData.addNumericValue(rowKey, columnIDs[j],
                            seriesMatrix[i][j]);
                } else {
                    seriesData.putValue(rowKey, columnIDs[j],
                            (type == null ? DataTypes.doubleType : type[j]),
                            seriesMatrix[i][j]);
                }
            }
        }

        return seriesData;
    }

    public MatrixSeries createObjectTable(String key, String entryLabel,
                                          String[] rowDescr, String[] columnIDs, DataType type[], Object[][] seriesMatrix,
                                          Layout layoutMode) {
        MatrixSeries seriesData = createEmptyTable(key, layoutMode);

        // add values for each row and column
        for (int i = 0; i < rowDescr.length; i++) {
            long rowKey = i;
            seriesData.addStringValue(rowKey, entryLabel, rowDescr[i]);
            for (int j = 0; j < columnIDs.length; j++) {
                // Without types every cell becomes its String.valueOf text, and null cells stay
                // null rather than becoming the text "null".
                if (type == null) {
                    String stringRepr = seriesMatrix[i][j] == null ? null
                            : String.valueOf(seriesMatrix[i][j]);
                    seriesData.addStringValue(rowKey, columnIDs[j], stringRepr);
                } else {
                    seriesData.putValue(rowKey, columnIDs[j], type[j],
                            seriesMatrix[i][j]);
                }
            }
        }

        return seriesData;
    }

    public MatrixSeries createMatrixTable(String key, String entryLabel,
                                          String[] rowDescr, String[] columnIDs, double[][] seriesMatrix) {
        // Matrix layout, no decimal format and no types, so every cell is stored as a double.
        return createNumericTable(key, entryLabel, rowDescr, columnIDs,
                seriesMatrix, false, Layout.Matrix);
    }

    public MatrixSeries createTypedTable(String key, String entryLabel,
                                         String[] rowDescr, String[] columnIDs, double[][] seriesMatrix,
                                         Layout layoutMode) {
        return createNumericTable(key, entryLabel, rowDescr, columnIDs,
                seriesMatrix, false, layoutMode);
    }

    public MatrixSeries createNumericTable(String key, String entryLabel,
                                           String[] rowDescr, String[] colIDs, double[][] seriesMatrix,
                                           boolean isStrictFormat, Layout layoutMode) {
        // isStrictFormat is passed on as useDecimalFormat; with null types the non-decimal path
        // stores doubles.
        return createTable(key, entryLabel, rowDescr, colIDs, null, seriesMatrix,
                isStrictFormat, layoutMode);
    }

    public MatrixSeries createStringTable(String key, String entryLabel,
                                          String[] rowDescr, String[] colIDs, String[][] seriesMatrix,
                                          Layout layoutMode) {
        // Null types send every cell through the string path of createObjectTable.
        return createObjectTable(key, entryLabel, rowDescr, colIDs, null,
                seriesMatrix, layoutMode);
    }

    public MatrixSeries createEmptyTable(String key, Layout layoutMode) {
        // The entry is registered before the table is filled, so each table method returns a table
        // that is already listed and still empty, and callers populate it in place.
        MatrixSeries series = new MatrixSeries(key);
        series.setLayout(layoutMode);
        // add a generic table output
        entries.add(new SeriesEntry(series));
        return series;
    }

    /**
     * Create a descriptive series along with the entry
     */
    public DescriptiveSeries createReport(String id, boolean useMean,
                                          boolean useMed, boolean useRange, Plot.SeriesSpec... attributes) {
        // The show flags are set on the series itself; the entry only wraps it with the given
        // attributes.
        DescriptiveSeries series = new DescriptiveSeries(id);
        series.showMean = useMean;
        series.showMedian = useMed;
        series.showRange = useRange;

        ReportEntry entry = new SeriesEntry(series);
        entry.setAttributes(attributes);
        entries.add(entry);

        return series;
    }

    public DescriptiveSeries createDefaultReport(String id,
                                                 Plot.SeriesSpec... attributes) {

        // A plain report with mean, median and range display switched off.
        return createReport(id, false, false, false, attributes);
    }

    /**
     * Add an entry for the input variables
     */
    public DescriptiveSeries createInputVariables(Plot.SeriesSpec... attributes) {
        // Every call adds another Input Variables entry; getInputVariables returns only the first.
        DescriptiveSeries inputVariables = new DescriptiveSeries("Input Variables");
        ReportEntry inputEntry = new InputEntry(inputVariables);
        inputEntry.setAttributes(attributes);
        entries.add(inputEntry);
        return inputVariables;
    }

    // ----------------------------------------------------------------------
    // ACCESSOR METHODS
    // ----------------------------------------------------------------------

    /**
     * Shortcut for descriptive output (uses the first one in the list)
     */
    public DescriptiveSeries getDescriptiveOutput() {
        // Scans in insertion order and returns the earliest descriptive entry, or null when none
        // was created.
        for (ReportEntry entry : entries) {
            if (entry instanceof DescriptiveEntry) {
                return (DescriptiveSeries) ((DescriptiveEntry) entry)
                        .getSeries();
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change the report.
     */
    public List getEntries() {
        return entries;
    }

    public DescriptiveSeries getInputVariables() {
        for (ReportEntry entry : entries) {
            if (entry instanceof InputEntry) {
                return (DescriptiveSeries) ((InputEntry) entry).getSeries();
            }
        }

        return null;
    }

    public void removeSeries(DataSeries series) {
        // Compares by reference, not equals, and removes at most the first matching entry;
        // removing inside the loop works because the copy-on-write iterator walks a snapshot.
        for (ReportEntry entry : entries) {
            if (entry instanceof SeriesEntry
                    && ((SeriesEntry) entry).series == series) {
                entries.remove(entry);
                break;
            }
        }
    }

}
