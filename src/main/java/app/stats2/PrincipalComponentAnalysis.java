/*
 * Computes pairwise covariance and correlation matrices over every series in the table, then runs
 * a principal component analysis on one of the two. Pearson uses the centred values, and Spearman
 * applies the same formulas to their ranks. Only the upper triangle, diagonal included, is
 * computed, and each result is mirrored so the matrices stay symmetric. The chart plots each
 * variable's first two loadings with its name, and the report receives eigenvalue and loading
 * tables. A PCA failure is reported as an error, but the correlation and observation-count tables
 * are written either way.
 */
package app.stats2;

import app.params.Parameter;
import app.pca.Pca;
import app.pca.TimeSeriesStats;
import graph.geometry.ClampedRect;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.math.float64.matrix.Matrix;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;

public class PrincipalComponentAnalysis extends Plot.AbstractPlot implements Plot {

    /**
     * Choices offered by the method parameter; its default is the first entry, Pearson.
     */
    private static final CorrelationAnalysis.CorrelationMethod[] methods = {CorrelationAnalysis.CorrelationMethod.Pearson, CorrelationAnalysis.CorrelationMethod.Spearman};
    /**
     * Reassigned on each onValueChanged call; these names label the rows and columns of every
     * output table.
     */
    private String[] variableNames = new String[0];
    private double[][] correlationMatrix = new double[0][0];
    private double[][] covarianceMatrix = new double[0][0];
    private double[][] includedCounts = new double[0][0];

    private CorrelationAnalysis.CorrelationMethod method = CorrelationAnalysis.CorrelationMethod.Pearson;

    private String title = parameters.setParameterName("P", "Principal Component Analysis");

    private Parameter methodOption = parameters.addParameter("P:M", "Method", DataTypes.timeType, methods[0], methods, this);
    private Parameter useCovariance = parameters.addParameter("P:T", "Use Covariance Matrix", DataTypes.bigDecimalType, false, this);

    public PrincipalComponentAnalysis() {
        super("Principal Component Analysis");
    }

    @Override
    public void setTable(SeriesTable table) {
        super.setSeriesTable(table);
        onValueChanged(null, null, null);
    }

    @Override
    public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {

        int nVars = table.size();

        variableNames = table.getSeriesNames();

        // Setup
        correlationMatrix = new double[nVars][nVars];
        covarianceMatrix = new double[nVars][nVars];
        includedCounts = new double[nVars][nVars];
        method = (CorrelationAnalysis.CorrelationMethod) methodOption.getValue();

        for(int i = 0; i < nVars; i++) {
            for(int j = 0; j < nVars; j++) {

                // Skips the lower triangle; the lines after the method branches copy each computed
                // cell to its mirror.
                if(i > j) {
                    continue;
                }
                // Each pair is aligned separately, so the count stored for it in includedCounts
                // comes from that pair's own aligned length.
                SeriesTable.TimeSeries[] series = table.getAlignedSeries(true, i, j);
                double[] xValues = TimeSeriesStats.center(series[0].weights);
                double[] yValues = TimeSeriesStats.center(series[1].weights);

                if(method == CorrelationAnalysis.CorrelationMethod.Pearson) {
                    double[][] covMat = TimeSeriesStats.covarianceMatrix(xValues, yValues);
                    double[][] corrMat = TimeSeriesStats.correlationMatrix(covMat);
                    // Entry [1][0] is the cross term between the two series; on the diagonal both
                    // series are the same, so the covariance cell holds that series' variance.
                    covarianceMatrix[i][j] = covMat[1][0];
                    correlationMatrix[i][j] = corrMat[1][0];
                }
                if(method == CorrelationAnalysis.CorrelationMethod.Spearman) {
                    double[][] covMat = TimeSeriesStats.covarianceMatrix(TimeSeriesStats.ranks(xValues), TimeSeriesStats.ranks(yValues));
                    double[][] corrMat = TimeSeriesStats.correlationMatrix(covMat);
                    covarianceMatrix[i][j] = covMat[1][0];
                    correlationMatrix[i][j] = corrMat[1][0];
                }

                if(i == j) {
                    // Only the correlation diagonal is forced to 1; the covariance diagonal keeps
                    // the variance.
                    correlationMatrix[i][j] = 1.0;
                }
                covarianceMatrix[j][i] = covarianceMatrix[i][j];
                correlationMatrix[j][i] = correlationMatrix[i][j];
                includedCounts[j][i] = includedCounts[i][j] = xValues.length;
            }
        }

        parent.clearEntries();
        StatisticsReport.addEntries(parent, table, true);

        try {


            // Run principal component analysis
            boolean useCovar = useCovariance.getBoolean();
            // The third argument is true exactly when the correlation matrix is passed.
            Pca pca = new Pca(
                    (useCovar ? covarianceMatrix : correlationMatrix),
                    null,
                    !useCovar
            );

            String[] cols = new String[]{"Variance", "Variance Proportion", "Cumulative Proportion"};
            String[] rows = new String[nVars];
            String[] components = new String[nVars];
            for (int i = 0; i < nVars; i++) {
                rows[i] = String.valueOf(i + 1);
                components[i] = "PC " + (i + 1);
            }
            // One row per component, with eigenvalue, variance proportion and cumulative
            // proportion as the three columns, matching cols.
            Matrix m = new Matrix(nVars, 3);
            m.setColumn(0, pca.getEigenvalues());
            m.setColumn(1, pca.getProportions());
            m.setColumn(2, pca.getCumulative());



            // Draw the chart
            reset();

            // The chart needs the first two loading columns, so with fewer than two series the
            // plot is skipped; the eigenvalue and loading tables are still written if the PCA
            // succeeds.
            if(nVars >= 2) {
                Matrix loads = pca.getLoadings();
                double[] xValues2 = loads.getColumn(0);
                double[] yValues2 = loads.getColumn(1);
                setAxisTitle("PC 1");
                setTitle("PC 2");
                getCurrentPlot().getTolerance().setClamped(0.15, 0.15, 0.15, 0.15);

                addScatter("Coefficients of PC1 and PC2", xValues2, yValues2);

                for(int i = 0; i < nVars; i++) {
                    // Row i of the loadings belongs to variable i, the same order used for the row
                    // labels of the loadings table.
                    addLabel(variableNames[i], xValues2[i], yValues2[i]);
                }
            }

            // Add the output tables
            parent.createMatrixTable("Variances (Eigenvalues)", "Component", rows, cols, m.getData());
            parent.createMatrixTable("Loadings (Eigenvectors)", "Variable", variableNames, components, pca.getLoadings().getData());


        } catch (Exception e) {
            e.printStackTrace();
            // After the error is printed and reported, execution continues to the correlation and
            // count tables below.
            parent.addError("PCA", e);
        }
        // Output
        parent.createTypedTable("Correlation", "-", variableNames, variableNames, correlationMatrix, MatrixSeries.Layout.CorrelationMatrix);
        parent.createMatrixTable("Included Observations", "-", variableNames, variableNames, includedCounts);
    }


}
