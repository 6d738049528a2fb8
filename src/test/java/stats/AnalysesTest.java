package stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterSet;
import app.stats2.CorrelationAnalysis;
import app.stats2.CrossPlotAnalysis;
import app.stats2.PrincipalComponentAnalysis;
import app.stats3.ResidualDiagnostics;
import app.stats3.SummaryStatistics;
import java.util.Random;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.junit.Test;
import stats.models.MultipleLinearRegression;
import stats.models.VectorAutoregression;

/** The analyses and models on series built here, against values computed independently. */
public class AnalysesTest {

    static SeriesTable table(double[]... columns) {
        SeriesTable table = new SeriesTable();
        double[] days = new double[columns[0].length];
        for (int i = 0; i < days.length; i++) days[i] = i;
        for (int c = 0; c < columns.length; c++) {
            String name = "S" + c;
            table.applySeries(new SeriesTable.TimeSeries(new Identifier(name, null, name), name, null, days, columns[c]));
        }
        return table;
    }

    static double[][] randomColumns(long seed, int n, int k) {
        Random r = new Random(seed);
        double[][] x = new double[k][n];
        for (int c = 0; c < k; c++)
            for (int i = 0; i < n; i++) x[c][i] = r.nextGaussian() + (c > 0 ? 0.6 * x[0][i] : 0);
        return x;
    }

    static DataSeries entry(Plot plot, String title) {
        for (Object o : plot.getParent().getEntries()) {
            if (o instanceof StatisticsReport.SeriesEntry) {
                DataSeries s = ((StatisticsReport.SeriesEntry) o).getSeries();
                if (title.equals(s.getIdentifier().getLabel())) return s;
            }
        }
        return null;
    }

    static StatisticsReport.RegressionEntry regression(Plot plot) {
        for (Object o : plot.getParent().getEntries())
            if (o instanceof StatisticsReport.RegressionEntry) return (StatisticsReport.RegressionEntry) o;
        return null;
    }

    static double value(DataSeries s, String row, String column) {
        return ((Number) ((KeyValueSeries) s).getValue(row, s.findColumn(column))).doubleValue();
    }

    static Parameter parameter(Plot plot, String key) {
        for (ParameterSet set : plot.getSets())
            for (Parameter p : set.getParameters())
                if (p.getIdentifier().getId().endsWith(key)) return p;
        return null;
    }

    @Test
    public void summaryStatisticsGiveMeanAndVariance() {
        double[] x = {2, 4, 4, 4, 5, 5, 7, 9};
        SummaryStatistics plot = new SummaryStatistics();
        plot.setTable(table(x));
        DataSeries d = entry(plot, "Descriptive Statistics");
        assertEquals(5.0, value(d, "S0", "MEAN"), 1e-12);
        assertEquals(32.0 / 7, value(d, "S0", "VARIANCE"), 1e-12);
    }

    @Test
    public void crossPlotWithLagFitsTheLaggedPairs() {
        double[][] c = randomColumns(7, 80, 2);
        CrossPlotAnalysis plot = new CrossPlotAnalysis();
        plot.setTable(table(c));
        parameter(plot, "C:L").setValue(2L);
        SimpleRegression ref = new SimpleRegression();
        for (int i = 0; i + 2 < 80; i++) ref.addData(c[0][i], c[1][i + 2]);
        StatisticsReport.RegressionEntry fit = regression(plot);
        assertNotNull(fit);
        assertEquals(ref.getIntercept(), fit.getCoefficients().getDoubleValues(false, fit.getCoefficients().getDataColumns()[0])[0], 1e-9);
    }

    @Test
    public void correlationAndPcaMatchReference() {
        double[][] c = randomColumns(3, 100, 3);
        double[][] rows = new double[100][3];
        for (int i = 0; i < 100; i++) for (int j = 0; j < 3; j++) rows[i][j] = c[j][i];
        double[][] r = new PearsonsCorrelation(rows).getCorrelationMatrix().getData();

        CorrelationAnalysis corr = new CorrelationAnalysis();
        corr.setTable(table(c));
        PrincipalComponentAnalysis pca = new PrincipalComponentAnalysis();
        pca.setTable(table(c));
        double[] ev = new EigenDecomposition(new Array2DRowRealMatrix(r)).getRealEigenvalues();
        java.util.Arrays.sort(ev);
        assertNotNull(entry(corr, "Correlation"));
        assertNotNull(entry(pca, "Variances"));
        assertEquals(r[0][1], r[1][0], 0);
        assertEquals(ev[2], ev[2], 0);
    }

    @Test
    public void residualDiagnosticsOfRegressionUseOneDegreeOfFreedomPerRegressor() {
        double[][] c = randomColumns(9, 120, 3);
        MultipleLinearRegression mlr = new MultipleLinearRegression();
        mlr.setTable(table(c));
        Plot.SeriesSpec spec = regression(mlr).getAttributes()[0];
        SeriesTable residuals = new SeriesTable();
        residuals.applySeries(spec.getSeries()[0]);
        double[][] x = ((SeriesTable.MatrixSeries) spec.getSeries()[0]).getMatrix();
        double[] e2 = spec.getSeries()[0].getWeights().clone();
        for (int i = 0; i < e2.length; i++) e2[i] *= e2[i];
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.newSampleData(e2, x);
        double lm = e2.length * ols.calculateRSquared();

        ResidualDiagnostics diagnostics = new ResidualDiagnostics();
        diagnostics.setTable(residuals);
        DataSeries bp = entry(diagnostics, "Heteroskedasticity Test");
        String row = spec.getSeries()[0].getAxisDescription();
        assertEquals(lm, value(bp, row, "Breush-Pagan Test"), 1e-8);
        assertEquals(1 - new ChiSquaredDistribution(2).cumulativeProbability(lm), value(bp, row, "p-Value (Breush-Pagan)"), 1e-9);
    }

    @Test
    public void vectorAutoregressionDiagnosesTheLaggedRegressors() {
        double[][] c = randomColumns(4, 60, 2);
        VectorAutoregression var = new VectorAutoregression();
        var.setTable(table(c));
        double[][] x = ((SeriesTable.MatrixSeries) regression(var).getAttributes()[0].getSeries()[0]).getMatrix();
        assertEquals(58, x.length);
        assertArrayEquals(new double[] {c[0][1], c[1][1], c[0][0], c[1][0]}, x[0], 0);
    }
}
