/*
 * Each statistics Plot or model is run on small series built here, and what it writes into its
 * StatisticsReport is compared against values computed independently with Apache Commons Math or
 * by hand. run calls setTable, which these tests take as enough to fill the report. entry,
 * regression, value and cell then read results back by title, order, row key or row number.
 * Parameters are changed by scanning getSets for a label, and the report is read again with no
 * further setTable call.
 */
package stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterSet;
import app.stats2.CointegrationAnalysis;
import app.stats2.CorrelationAnalysis;
import app.stats2.CrossCorrelogram;
import app.stats2.CrossPlotAnalysis;
import app.stats2.GrangerCausalityTest;
import app.stats2.PrincipalComponentAnalysis;
import app.stats3.BoxPlotChart;
import app.stats3.CorrelogramChart;
import app.stats3.EmpiricalDistributionChart;
import app.stats3.HistogramChart;
import app.stats3.KernelDensityPlot;
import app.stats3.QQPlot;
import app.stats3.ResidualDiagnostics;
import app.stats3.SummaryStatistics;
import app.stats3.SymmetryPlot;
import app.stats3.UnitRootTest;
import java.util.Arrays;
import java.util.Random;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.Transform;
import lib.drarivan.math.float64.statistics.distributions.continuous.LogisticDistribution;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.junit.Test;
import stats.models.MultipleLinearRegression;
import stats.models.VectorAutoregression;

/** Each analysis and model on series built here, against values computed independently. */
public class AnalysesTest {

    /**
     * Days run 0..n-1, taken from the first column's length. Series c gets the label "S"+c, which
     * later serves as the row key in value lookups.
     */
    static SeriesTable table(double[]... columns) {
        SeriesTable table = new SeriesTable();
        double[] days = new double[columns[0].length];
        for (int i = 0; i < days.length; i++) days[i] = i;
        for (int c = 0; c < columns.length; c++)
            table.applySeries(new SeriesTable.TimeSeries(new Identifier("S" + c, null, "S" + c), "S" + c, null, days, columns[c]));
        return table;
    }

    /** k correlated Gaussian columns of length n. */
    static double[][] columns(long seed, int n, int k) {
        Random r = new Random(seed);
        double[][] x = new double[k][n];
        for (int c = 0; c < k; c++)
            for (int i = 0; i < n; i++) x[c][i] = r.nextGaussian() + (c > 0 ? 0.6 * x[0][i] : 0);
        return x;
    }

    static <T extends Plot> T run(T plot, double[]... columns) {
        plot.setTable(table(columns));
        return plot;
    }

    /**
     * Returns the first SeriesEntry whose series label equals title. Otherwise it throws
     * AssertionError naming the missing title.
     */
    static DataSeries entry(Plot plot, String title) {
        for (Object o : plot.getParent().getEntries())
            if (o instanceof StatisticsReport.SeriesEntry
                    && title.equals(((StatisticsReport.SeriesEntry) o).getSeries().getIdentifier().getLabel()))
                return ((StatisticsReport.SeriesEntry) o).getSeries();
        throw new AssertionError("no entry " + title);
    }

    /**
     * index counts down only on RegressionEntry objects, so 0 is the first regression in report
     * order; other entry kinds don't consume it.
     */
    static StatisticsReport.RegressionEntry regression(Plot plot, int index) {
        for (Object o : plot.getParent().getEntries())
            if (o instanceof StatisticsReport.RegressionEntry && index-- == 0) return (StatisticsReport.RegressionEntry) o;
        throw new AssertionError("no regression");
    }

    /**
     * Looks up a KeyValueSeries by row key (such as "S0") and column title.
     */
    static double value(DataSeries s, String row, String column) {
        return ((Number) ((KeyValueSeries) s).getValue(row, s.findColumn(column))).doubleValue();
    }

    /**
     * Unlike value, this takes the column first and the row number second.
     */
    static double cell(DataSeries s, int row, String column) {
        return ((Number) s.getValue(s.findColumn(column), row)).doubleValue();
    }

    static double coefficient(StatisticsReport.RegressionEntry fit, int row) {
        return cell(fit.getCoefficients(), row, "Estimate");
    }

    /**
     * With intercept false, the estimates are slopes only, and index 0 belongs to the first column
     * of x.
     */
    static double[] ols(double[] y, double[][] x, boolean intercept) {
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.setNoIntercept(!intercept);
        ols.newSampleData(y, x);
        return ols.estimateRegressionParameters();
    }

    /**
     * Fits with Commons Math's default intercept, as the Granger F reference below requires.
     */
    static double rss(double[] y, double[][] x) {
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.newSampleData(y, x);
        return ols.calculateResidualSumOfSquares();
    }

    /**
     * Transposes column arrays into the n-by-k sample rows that Commons Math takes.
     */
    static double[][] rows(double[]... columns) {
        double[][] m = new double[columns[0].length][columns.length];
        for (int i = 0; i < m.length; i++) for (int j = 0; j < columns.length; j++) m[i][j] = columns[j][i];
        return m;
    }

    @Test
    public void univariateAnalysesDescribeAndFitTheSample() {
        // The mean is 5 and the squared deviations sum to 32, so the sample variance is 32/7 (n−1
        // = 7) and sd = √(32/7). The median averages the 4th and 5th sorted values: (4+5)/2 = 4.5.
        double[] x = {2, 4, 4, 4, 5, 5, 7, 9};
        double sd = Math.sqrt(32.0 / 7);
        DataSeries d = entry(run(new SummaryStatistics(), x), "Descriptive Statistics");
        assertEquals(5.0, value(d, "S0", "MEAN"), 1e-12);
        assertEquals(32.0 / 7, value(d, "S0", "VARIANCE"), 1e-12);
        // These four plots each fit a distribution left at its default, whose reported mean and sd
        // must equal the sample's.
        for (Plot p : new Plot[] {new HistogramChart(), new KernelDensityPlot(), new EmpiricalDistributionChart(), new QQPlot()}) {
            DataSeries fit = entry(run(p, x), "Theoretical Distribution");
            assertEquals(5.0, value(fit, "S0", "Mean"), 1e-12);
            assertEquals(sd, value(fit, "S0", "Standard Deviation"), 1e-12);
        }
        for (Plot p : new Plot[] {new SymmetryPlot(), new BoxPlotChart()})
            assertEquals(4.5, value(entry(run(p, x), "Descriptive Statistics"), "S0", "MEDIAN"), 1e-12);
    }

    @Test
    public void correlogramAndCrossCorrelogram() {
        double[][] c = columns(1, 60, 2);
        // Lag-1 autocorrelation by hand: the products of deviations at t and t−1, divided by the
        // total sum of squares, both taken about the full-sample mean. It is compared with ACF row
        // 0.
        double m = Arrays.stream(c[0]).average().getAsDouble(), num = 0, den = 0;
        for (int t = 0; t < 60; t++) {
            den += (c[0][t] - m) * (c[0][t] - m);
            if (t > 0) num += (c[0][t] - m) * (c[0][t - 1] - m);
        }
        assertEquals(num / den, cell(entry(run(new CorrelogramChart(), c[0]), "Correlogram of S0"), 0, "ACF"), 1e-12);
        DataSeries cross = entry(run(new CrossCorrelogram(), c), "Cross-Correlation of 'S0' and lagged 'S1'");
        // Row 36 is expected to hold the zero-lag cross-correlation, which equals the plain
        // Pearson r of the two columns.
        assertEquals(new PearsonsCorrelation().correlation(c[0], c[1]), cell(cross, 36, "Cross-Correlation"), 1e-12);
    }

    @Test
    public void correlationAndPrincipalComponents() {
        double[][] c = columns(3, 100, 3);
        // Full 3×3 Pearson matrix. Report row 0, column S1 is r01, and row 1, column S2 is r12.
        double[][] r = new PearsonsCorrelation(rows(c)).getCorrelationMatrix().getData();
        DataSeries corr = entry(run(new CorrelationAnalysis(), c), "Correlation");
        assertEquals(r[0][1], cell(corr, 0, "S1"), 1e-12);
        assertEquals(r[1][2], cell(corr, 1, "S2"), 1e-12);
        // PCA variances are the eigenvalues of the correlation matrix, reported largest first, so
        // the ascending sort is read backwards.
        double[] ev = new EigenDecomposition(new Array2DRowRealMatrix(r)).getRealEigenvalues();
        Arrays.sort(ev);
        DataSeries variances = entry(run(new PrincipalComponentAnalysis(), c), "Variances (Eigenvalues)");
        for (int i = 0; i < 3; i++) assertEquals(ev[2 - i], cell(variances, i, "Variance"), 1e-9);
    }

    @Test
    public void grangerUnitRootAndCointegration() {
        double[][] c = columns(5, 80, 2);
        // Granger reference with p=2 over 78 rows (t=2..79). y_t is regressed on its own two lags,
        // then on those plus S1's two lags, each time with an intercept.
        int n = 80, p = 2;
        double[] y = Arrays.copyOfRange(c[0], p, n);
        double[][] own = new double[n - p][p], both = new double[n - p][2 * p];
        for (int t = p; t < n; t++)
            for (int l = 1; l <= p; l++) {
                own[t - p][l - 1] = both[t - p][l - 1] = c[0][t - l];
                both[t - p][p + l - 1] = c[1][t - l];
            }
        // F = ((RSS_own − RSS_both)/p) / (RSS_both/(n−p−2p−1)). With n=80 and p=2 the denominator
        // has 73 degrees of freedom: 78 rows minus 4 lags and the intercept.
        double f = ((rss(y, own) - rss(y, both)) / p) / (rss(y, both) / (n - p - 2 * p - 1));
        assertEquals(f, cell(entry(run(new GrangerCausalityTest(), c), "Granger Causality Test"), 0, "S1"), 1e-9);

        // ADF reference on S0. It takes 79 first differences d_t = x_{t+1} − x_t, regresses d_i (i
        // = 2..78) on the level x_i and on d_{i−1} and d_{i−2}, and adds an intercept.
        double[] d = new double[n - 1];
        for (int t = 0; t < n - 1; t++) d[t] = c[0][t + 1] - c[0][t];
        double[] dy = Arrays.copyOfRange(d, p, n - 1);
        double[][] x = new double[n - 1 - p][p + 1];
        for (int i = p; i < n - 1; i++) {
            x[i - p][0] = c[0][i];
            for (int l = 1; l <= p; l++) x[i - p][l] = d[i - l];
        }
        OLSMultipleLinearRegression adf = new OLSMultipleLinearRegression();
        adf.newSampleData(dy, x);
        // Index 0 is the intercept, so the level's coefficient is at index 1. τ is that
        // coefficient over its standard error.
        double tau = adf.estimateRegressionParameters()[1] / adf.estimateRegressionParametersStandardErrors()[1];
        assertEquals(tau, cell(entry(run(new UnitRootTest(), c[0]), "Unit Root Test"), 0, "ADF Test (lags: 2)"), 1e-9);

        // Engle-Granger first step: a simple regression of S1 on S0. Its slope must be coefficient
        // row 1 of the first regression entry.
        SimpleRegression ref = new SimpleRegression();
        for (int i = 0; i < n; i++) ref.addData(c[0][i], c[1][i]);
        CointegrationAnalysis eg = run(new CointegrationAnalysis(), c);
        assertEquals(ref.getSlope(), coefficient(regression(eg, 0), 1), 1e-9);
    }

    /** A lag pairs x_t with y_(t+lag); the regression of the lagged pairs reaches the report. */
    @Test
    public void crossPlotWithLagFitsTheLaggedPairs() {
        double[][] c = columns(7, 80, 2);
        CrossPlotAnalysis plot = run(new CrossPlotAnalysis(), c);
        // The Lag parameter is matched by label in every set. Setting it is expected to recompute
        // the report in place.
        for (ParameterSet set : plot.getSets())
            for (Parameter p : set.getParameters())
                if ("Lag".equals(p.getIdentifier().getLabel())) p.setValue(2L);
        SimpleRegression ref = new SimpleRegression();
        // Lag 2 leaves 78 pairs (x_i, y_{i+2}), i = 0..77. The intercept is coefficient row 0 and
        // the slope row 1.
        for (int i = 0; i + 2 < 80; i++) ref.addData(c[0][i], c[1][i + 2]);
        assertEquals(ref.getIntercept(), coefficient(regression(plot, 0), 0), 1e-9);
        assertEquals(ref.getSlope(), coefficient(regression(plot, 0), 1), 1e-9);
    }

    /** With a lag the correlation table describes the same lagged pairs as the plot and the fit. */
    @Test
    public void crossPlotCorrelationsUseTheLaggedPairs() {
        double[][] c = columns(7, 80, 2);
        CrossPlotAnalysis plot = run(new CrossPlotAnalysis(), c);
        for (ParameterSet set : plot.getSets())
            for (Parameter p : set.getParameters())
                if ("Lag".equals(p.getIdentifier().getLabel())) p.setValue(2L);
        // The same 78 lagged pairs: x from indices 0..77 and y from 2..79.
        double[] x = Arrays.copyOfRange(c[0], 0, 78), y = Arrays.copyOfRange(c[1], 2, 80);
        assertEquals(new PearsonsCorrelation().correlation(x, y), cell(entry(plot, "Correlation"), 0, "Pearson"), 1e-12);
    }

    /** A series too short to analyse, chosen before or after a long one, leaves no error and no stale table. */
    @Test
    public void aTooShortSeriesBesideALongOne() {
        SeriesTable table = new SeriesTable();
        // S0 has one point and S1 has forty. Choosing S1 first fills the report, and switching to
        // S0 must remove that table without throwing.
        table.applySeries(new SeriesTable.TimeSeries(new Identifier("S0", null, "S0"), "S0", null, new double[] {0}, new double[] {3}));
        double[] days = new double[40];
        for (int i = 0; i < days.length; i++) days[i] = i;
        table.applySeries(new SeriesTable.TimeSeries(new Identifier("S1", null, "S1"), "S1", null, days, columns(11, 40, 1)[0]));

        KernelDensityPlot density = new KernelDensityPlot();
        density.setTable(table);
        choose(density, table.getSeriesAt(1));
        entry(density, "Theoretical Distribution");
        choose(density, table.getSeriesAt(0));
        assertEquals(0, titles(density, "Theoretical Distribution"));

        CorrelogramChart correlogram = new CorrelogramChart();
        correlogram.setTable(table);
        choose(correlogram, table.getSeriesAt(1));
        entry(correlogram, "Correlogram of S1");
        choose(correlogram, table.getSeriesAt(0));
        assertEquals(0, titles(correlogram, "Correlogram of S1"));
    }

    /**
     * Every parameter labelled "Input Variable", in all sets, receives the given series object.
     */
    static void choose(Plot plot, Object series) {
        for (ParameterSet set : plot.getSets())
            for (Parameter p : set.getParameters())
                if ("Input Variable".equals(p.getIdentifier().getLabel())) p.setValue(series);
    }

    /**
     * Counting lets a test assert a table is absent, where entry would throw.
     */
    static int titles(Plot plot, String title) {
        int n = 0;
        for (Object o : plot.getParent().getEntries())
            if (o instanceof StatisticsReport.SeriesEntry
                    && title.equals(((StatisticsReport.SeriesEntry) o).getSeries().getIdentifier().getLabel())) n++;
        return n;
    }

    /** Breusch-Pagan on the residuals of a regression with two predictors: chi-square with 2 dof. */
    @Test
    public void regressionAndItsResidualDiagnostics() {
        // S0 is regressed on S1 and S2 with no intercept, matching ols(..., false).
        double[][] c = columns(9, 120, 3);
        MultipleLinearRegression mlr = run(new MultipleLinearRegression(), c);
        double[] beta = ols(c[0], rows(c[1], c[2]), false);
        assertEquals(beta[0], coefficient(regression(mlr, 0), 0), 1e-9);
        assertEquals(beta[1], coefficient(regression(mlr, 0), 1), 1e-9);

        // The first attribute of the regression entry holds the residual series, whose weights are
        // the residuals. They are squared on a cloned array, so the series itself is unchanged.
        SeriesTable.TimeSeries residuals = regression(mlr, 0).getAttributes()[0].getSeries()[0];
        double[] e2 = residuals.getWeights().clone();
        for (int i = 0; i < e2.length; i++) e2[i] *= e2[i];
        OLSMultipleLinearRegression bp = new OLSMultipleLinearRegression();
        bp.newSampleData(e2, rows(c[1], c[2]));
        // The Breusch-Pagan LM statistic is n·R² for e² regressed on the two regressors with an
        // intercept, n = 120. Its p-value is 1 − CDF of chi-square with 2 degrees of freedom.
        double lm = e2.length * bp.calculateRSquared();
        SeriesTable table = new SeriesTable();
        table.applySeries(residuals);
        ResidualDiagnostics diagnostics = new ResidualDiagnostics();
        diagnostics.setTable(table);
        DataSeries test = entry(diagnostics, "Heteroskedasticity Test");
        // Rows of the test table are keyed by the residual series' axis description.
        String row = residuals.getAxisDescription();
        assertEquals(lm, value(test, row, "Breush-Pagan Test"), 1e-8);
        assertEquals(1 - new ChiSquaredDistribution(2).cumulativeProbability(lm), value(test, row, "p-Value (Breush-Pagan)"), 1e-9);
    }

    /** The VAR equation of S0 on both lagged series; its residual diagnostics get those lags. */
    @Test
    public void vectorAutoregressionWithItsLaggedRegressors() {
        // 60 points with 2 lags leave 58 equations. Each regressor row is [S0_{t−1}, S1_{t−1},
        // S0_{t−2}, S1_{t−2}], grouped lag by lag, with no intercept.
        double[][] c = columns(4, 60, 2);
        VectorAutoregression var = run(new VectorAutoregression(), c);
        double[][] lags = new double[58][4];
        for (int t = 2; t < 60; t++)
            lags[t - 2] = new double[] {c[0][t - 1], c[1][t - 1], c[0][t - 2], c[1][t - 2]};
        double[] beta = ols(Arrays.copyOfRange(c[0], 2, 60), lags, false);
        for (int i = 0; i < 4; i++) assertEquals(beta[i], coefficient(regression(var, 0), i), 1e-9);
        // The residual series is a MatrixSeries holding the same regressor rows, compared exactly
        // (delta 0) at the first and last row.
        double[][] x = ((SeriesTable.MatrixSeries) regression(var, 0).getAttributes()[0].getSeries()[0]).getMatrix();
        assertArrayEquals(lags[0], x[0], 0);
        assertArrayEquals(lags[57], x[57], 0);
    }

    /** Input a model cannot fit clears its report instead of leaving the previous fit shown. */
    @Test
    public void modelsClearTheirReportOnInputTheyCannotFit() {
        double[][] c = columns(4, 60, 2);
        MultipleLinearRegression mlr = run(new MultipleLinearRegression(), c);
        // A single column leaves no regressor, so the earlier fit must be cleared.
        mlr.setTable(table(c[0]));
        assertTrue(mlr.getParent().getEntries().isEmpty());
        VectorAutoregression var = run(new VectorAutoregression(), c);
        for (ParameterSet set : var.getSets())
            for (Parameter p : set.getParameters())
                if ("Lags to include".equals(p.getIdentifier().getLabel())) p.setValue(60);
        // 60 lags on 60 points leave no equation to fit, so this report must end empty too.
        assertTrue(var.getParent().getEntries().isEmpty());
    }

    /** A fitted logistic distribution reports its location and scale (maximum likelihood). */
    @Test
    public void logisticFitReportsItsScale() {
        // Inverse-CDF sampling: x = μ + s·log(u/(1−u)) with μ = 1 and s = 2 gives logistic draws.
        Random r = new Random(8);
        double[] x = new double[300];
        for (int i = 0; i < x.length; i++) {
            double u = r.nextDouble();
            x[i] = 1 + 2 * Math.log(u / (1 - u));
        }
        // Reference maximum likelihood found by Nelder-Mead, starting from (1, 2). The log-density
        // is −z − log s − 2·log1p(e^{−z}) with z = (v−μ)/s, and the negated sum is minimised.
        double[] ml = new SimplexOptimizer(1e-13, 1e-13).optimize(new MaxEval(100000), GoalType.MINIMIZE,
                new NelderMeadSimplex(2), new InitialGuess(new double[] {1, 2}), new ObjectiveFunction(q -> {
                    double ll = 0;
                    for (double v : x) ll += -(v - q[0]) / q[1] - Math.log(q[1]) - 2 * Math.log1p(Math.exp(-(v - q[0]) / q[1]));
                    return -ll;
                })).getPoint();
        HistogramChart plot = run(new HistogramChart(), x);
        for (ParameterSet set : plot.getSets())
            for (Parameter p : set.getParameters())
                if ("Theoretical Distribution".equals(p.getIdentifier().getLabel()))
                    for (Object d : p.getDefaults()) if (d instanceof LogisticDistribution) p.setValue(d);
        // The chosen LogisticDistribution reports location in the "Mean" row and s in "Scale".
        // Both are checked to 1e-3 against the optimizer's result.
        DataSeries fit = entry(plot, "Theoretical Distribution");
        assertEquals(ml[0], value(fit, "S0", "Mean"), 1e-3);
        assertEquals(ml[1], value(fit, "S0", "Scale"), 1e-3);
    }

    /** The input table of a stored series: the transform's log returns, each on the later date. */
    @Test
    public void inputTableOfAStoredSeriesAppliesTheTransform() {
        XYTimeSeries prices = new XYTimeSeries("P");
        double[] p = {100, 110, 99, 120};
        // Four prices, one day (86400000 ms) apart.
        for (int i = 0; i < p.length; i++) prices.addValue(new java.util.Date(86400000L * (i + 1)), p[i]);
        SeriesTable table = new SeriesTable();
        SeriesTable.TimeSeries s = table.addSeries(prices, prices.getDataColumn(), new Transform.LogRateOfReturn());
        // Four prices give three log returns: log(110/100) = log 1.1, log(99/110) and log(120/99).
        // The first is stamped with the second price's date.
        assertArrayEquals(new double[] {Math.log(1.1), Math.log(99.0 / 110), Math.log(120.0 / 99)}, s.getWeights(), 1e-12);
        assertEquals(new java.util.Date(86400000L * 2), s.values[0]);
    }
}
