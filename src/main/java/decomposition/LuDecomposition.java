/*
 * Factors a square matrix in place into a unit lower and an upper triangle with partial pivoting,
 * then solves linear systems with them. After construction lu_values holds the lower multipliers
 * below the diagonal and the upper factor on and above it. vector_pivot and pivotSign track the
 * row swaps. The static solve factors a fresh copy, permutes the right-hand side, then substitutes
 * forward and back.
 */
package decomposition;

import lib.drarivan.math.float64.matrix.Matrix;

public class LuDecomposition {
    /**
     * Absolute bound: a chosen pivot below it in magnitude makes the constructor throw, whatever
     * the matrix's scale.
     */
    private double val_thresholdSingularity = 1.0E-13D;
    private double[][] lu_values = null;
    /**
     * Entry i is the index of the input row now stored in row i; it starts as the identity.
     */
    private int[] vector_pivot = null;
    private int pivotSign = 1;

    public LuDecomposition(Matrix mat_a) {
        int nbRows = mat_a.getRowCount();
        int nbCols = mat_a.getColumnCount();
        if (nbRows != nbCols) {
            throw new IllegalArgumentException("LU-Decomposition: Input matrix in not square.");
        }
        this.lu_values = mat_a.toArray();
        this.vector_pivot = new int[nbRows];

        int rowIndex;
        for (rowIndex = 0; rowIndex < nbRows; ++rowIndex) {
            this.vector_pivot[rowIndex] = rowIndex;
        }

        this.pivotSign = 1;

        // Example with rows (1,2),(3,4): column 0 picks 3, swaps rows, pivots become (1,0), sign
        // -1, multiplier 1/3; column 1 gives 4, then 2 - 4/3 = 2/3, storing (3,4),(1/3,2/3).
        for (int columnIndex = 0; columnIndex < nbCols; ++columnIndex) {
            double sum_lu;
            int k;
            // Upper part of the current column
            for (rowIndex = 0; rowIndex < columnIndex; ++rowIndex) {
                sum_lu = this.lu_values[rowIndex][columnIndex];
                for (k = 0; k < rowIndex; ++k) {
                    sum_lu -= this.lu_values[rowIndex][k] * this.lu_values[k][columnIndex];
                }
                this.lu_values[rowIndex][columnIndex] = sum_lu;
            }

            int kBestRow = columnIndex;
            rowIndex = columnIndex;

            // Lower part of the current column, remembering the largest entry as pivot
            double val_maximum;
            // Entries on and below the diagonal get the same reduction but are not yet divided, so
            // the largest magnitude here is the best pivot.
            for (val_maximum = 0.0D; rowIndex < nbRows; ++rowIndex) {
                sum_lu = this.lu_values[rowIndex][columnIndex];
                for (k = 0; k < columnIndex; ++k) {
                    sum_lu -= this.lu_values[rowIndex][k] * this.lu_values[k][columnIndex];
                }

                this.lu_values[rowIndex][columnIndex] = sum_lu;
                if (Math.abs(sum_lu) > val_maximum) {
                    val_maximum = Math.abs(sum_lu);
                    kBestRow = rowIndex;
                }
            }

            // A column that reduces to all zeros leaves val_maximum at 0 and kBestRow on the
            // diagonal, so it lands here and throws.
            if (Math.abs(this.lu_values[kBestRow][columnIndex]) < this.val_thresholdSingularity) {
                this.lu_values = null;
                throw new Matrix.MatrixException("LU-Decomposition: Matrix is singular.");
            }

            if (kBestRow != columnIndex) {
                // Whole rows are swapped, including earlier multipliers, so both factors stay in
                // the permuted order.
                for (k = 0; k < nbCols; ++k) {
                    double tmp = this.lu_values[kBestRow][k];
                    this.lu_values[kBestRow][k] = this.lu_values[columnIndex][k];
                    this.lu_values[columnIndex][k] = tmp;
                }

                k = this.vector_pivot[kBestRow];
                this.vector_pivot[kBestRow] = this.vector_pivot[columnIndex];
                this.vector_pivot[columnIndex] = k;
                this.pivotSign = -this.pivotSign;
            }

            if (columnIndex + 1 < nbRows) {
                for (k = columnIndex + 1; k < nbRows; ++k) {
                    // Dividing by the pivot turns the reduced entries into the lower factor's
                    // multipliers.
                    this.lu_values[k][columnIndex] /= this.lu_values[columnIndex][columnIndex];
                }
            }
        }

    }

    public static Matrix solve(Matrix mat_a, Matrix mat_b) {
        if (mat_b.getRowCount() != mat_a.getRowCount()) {
            throw new IllegalArgumentException("LU-Decomposition: Invalid row dimension.");
        } else if (!mat_a.isSquare()) {
            throw new IllegalArgumentException("LU-Decomposition: Coefficient matrix is not square.");
        } else {
            int taille = mat_a.getColumnCount();
            LuDecomposition mat_lud = new LuDecomposition(mat_a);
            double[][] lu = mat_lud.getLU();
            int resRows = mat_b.getRowCount();
            int resCols = mat_b.getColumnCount();
            double[][] x = new double[resRows][resCols];

            // Right-hand side in pivoted row order
            int i;
            for (int k = 0; k < resRows; ++k) {
                for (i = 0; i < resCols; ++i) {
                    // Row k is read from source row vector_pivot[k], matching the swaps made while
                    // factoring.
                    x[k][i] = mat_b.get(mat_lud.getPivot()[k], i);
                }
            }

            // Forward substitution with L
            int pivot;
            int s;
            for (pivot = 0; pivot < taille; ++pivot) {
                // The lower factor has an implied unit diagonal, so this pass needs no division.
                for (i = pivot + 1; i < taille; ++i) {
                    for (s = 0; s < resCols; ++s) {
                        x[i][s] -= x[pivot][s] * lu[i][pivot];
                    }
                }
            }

            // Back substitution with U
            for (pivot = taille - 1; pivot >= 0; --pivot) {
                for (i = 0; i < resCols; ++i) {
                    // Each row is divided by the upper diagonal, then eliminated from the rows
                    // above it.
                    x[pivot][i] /= lu[pivot][pivot];
                }

                for (i = 0; i < pivot; ++i) {
                    for (s = 0; s < resCols; ++s) {
                        x[i][s] -= x[pivot][s] * lu[i][pivot];
                    }
                }
            }

            return new Matrix(x);
        }
    }

    public double[][] getLU() {
        return this.lu_values;
    }

    public int[] getPivot() {
        return this.vector_pivot;
    }
}
