package app.pca;

import decomposition.Decomposition;
import lib.drarivan.math.float64.matrix.Matrix;

/**
 * Principal component analysis.
 */
public class Pca {

    private Matrix loadings;
    private double[] eigenvalues;
    private double[] proportions;
    private double[] cumulative;
    private double[][] data;
    private double[] means;

    /**
     * Creates a new {@code Pca} object.
     *
     * @param data a {@code double[][]} value
     */
    public Pca(double[][] data) {
        this(data, true);
    }

    /**
     * Centers the data, builds its covariance matrix and, if requested,
     * scales it to a correlation matrix before the analysis.
     *
     * @param data        a {@code double[][]} value
     * @param standardize a {@code boolean} value
     */
    public Pca(double[][] data, boolean standardize) {
        // Needs at least one row, and every row as long as the first; an empty array throws here.
        int m = data.length;
        int n = data[0].length;

        Matrix a = new Matrix(data);

        means = a.columnMeans();

        // Centering must come first, because covariance() assumes zero-mean columns.
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < m; i++) {
                a.subtractAt(i, j, means[j]);
            }
        }

        a = covariance(a);

        double[] s = null;
        if (standardize) {
            s = new double[n];
            for (int j = 0; j < n; j++) {
                // A constant column gives zero here, so 0/0 turns its entries into NaN and fit()
                // rejects the matrix.
                s[j] = Math.sqrt(a.get(j, j));
            }

            // Only the lower triangle is divided and then mirrored, so each entry is scaled once
            // and the diagonal becomes 1.
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= i; j++) {
                    a.divideAt(i, j, s[i] * s[j]);
                    a.set(a.get(i, j), j, i);
                }
            }
        }

        fit(a.getData(), s, standardize);
    }

    private void fit(double[][] data, double[] s, boolean standardize) {
        Matrix a = new Matrix(data, false);

        if (a.containsNaN()) {
            throw new IllegalArgumentException("PCA: Input matrix contains indeterminate elements.");
        }

        Decomposition pl = new Decomposition(a);
        Matrix l = pl.getEigenvectors();

        // Holds the covariance or correlation matrix, not the raw input.
        this.data = a.getData();
        this.eigenvalues = pl.getEigenvalues();
        this.loadings = l;

        this.proportions = eigenvalues.clone();
        // For example, eigenvalues 3 and 1 give proportions 0.75 and 0.25 and cumulative values
        // 0.75 and 1.0.
        normalize(proportions);

        this.cumulative = new double[eigenvalues.length];
        // Needs at least one eigenvalue.
        this.cumulative[0] = this.proportions[0];
        for (int i = 1; i < eigenvalues.length; i++) {
            this.cumulative[i] = this.cumulative[i - 1] + this.proportions[i];
        }
    }

    /**
     * Computes the covariance matrix of centered data.
     *
     * @param data a {@code Matrix} value
     * @return a {@code Matrix} value
     */
    public static Matrix covariance(Matrix data) {
        int m = data.getRowCount();
        int n = data.getColumnCount();

        Matrix a = new Matrix(n, n);

        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                // Only the lower triangle is accumulated here; the next loop mirrors it.
                for (int k = 0; k <= j; k++) {
                    a.addAt(j, k, data.get(i,j) * data.get(i,k));
                }
            }
        }

        for (int j = 0; j < n; j++) {
            for (int k = 0; k <= j; k++) {
                // Divides by m rather than m - 1; centered rows -1 and 1 give (1 + 1) / 2 = 1.
                a.divideAt(j, k, m);
                a.set(a.get(j, k), k, j);
            }
        }

        return a;
    }

    /**
     * Creates a {@code Pca} object directly from a covariance or correlation matrix.
     *
     * @param R   a {@code double[][]} value
     * @param s   a {@code double[]} value
     * @param cor a {@code boolean} value
     */
    public Pca(double[][] R, double[] s, boolean cor) {
        fit(R, s, cor);
    }

    /**
     * Sum of absolute values.
     *
     * @param x a {@code double[]} value
     * @return a {@code double} value
     */
    public static double sumAbs(double[] x) {
        double y = 0;

        for (double anX : x) {
            y += Math.abs(anX);
        }

        return y;
    }

    /**
     * Divides the input by the sum of its absolute values.
     *
     * @param x the input value
     */
    public static void normalize(double[] x) {
        // An all-zero input makes this zero, and every entry then becomes NaN.
        double sum = sumAbs(x);
        for (int i = 0; i < x.length; i++) {
            x[i] /= sum;
        }
    }

    /**
     * Returns the cumulative values.
     *
     * @return a {@code double[]} value
     */
    public double[] getCumulative() {
        return cumulative;
    }

    /**
     * Returns the loadings.
     *
     * @return a {@code Matrix} value
     */
    public Matrix getLoadings() {
        return loadings;
    }

    /**
     * Returns the eigenvalues.
     *
     * @return a {@code double[]} value
     */
    public double[] getEigenvalues() {
        return eigenvalues;
    }

    /**
     * Returns the proportions.
     *
     * @return a {@code double[]} value
     */
    public double[] getProportions() {
        return proportions;
    }
}
