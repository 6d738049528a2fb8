/*
 * Wraps the commons-math3 EigenDecomposition, then reorders its results so that eigenvalue j and
 * eigenvector column j match and run from largest to smallest. The getters return the stored array
 * and matrix themselves.
 */
package decomposition;

import lib.drarivan.math.float64.matrix.Matrix;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

/**
 * Eigen-decomposition of a symmetric matrix: eigenvalues in descending order, the eigenvectors as
 * the matching columns.
 */
public class Decomposition {
    private final double[] eigenvalues;
    private final Matrix eigenvectors;

    public Decomposition(Matrix symmetric) {
        // The input data is copied into the commons-math matrix.
        EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(symmetric.getData(), true));
        int n = symmetric.getRowCount();
        double[] values = ed.getRealEigenvalues();
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Sorts indexes rather than values, so each eigenvalue keeps its own eigenvector. Example:
        // values [1, 3, 2] give order [1, 2, 0].
        java.util.Arrays.sort(order, (a, b) -> Double.compare(values[b], values[a]));

        eigenvalues = new double[n];
        eigenvectors = new Matrix(n, n);
        for (int j = 0; j < n; j++) {
            eigenvalues[j] = values[order[j]];
            eigenvectors.setColumn(j, ed.getEigenvector(order[j]).toArray());
        }
    }

    public double[] getEigenvalues() {
        return eigenvalues;
    }

    public Matrix getEigenvectors() {
        return eigenvectors;
    }
}
