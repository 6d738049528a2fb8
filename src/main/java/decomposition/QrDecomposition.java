/*
 * Computes a Householder QR factorization in place and solves systems with it, giving the
 * least-squares solution when rows outnumber columns. The constructor leaves each Householder
 * vector in qr on and below the diagonal, R's off-diagonal part above it, and R's diagonal in
 * rDiagonal. solve rejects a wrong row count or a near-zero diagonal, applies the stored
 * reflections to the right-hand side, then back-substitutes with R.
 */
package decomposition;

import lib.drarivan.math.float64.matrix.Matrix;
import lib.drarivan.math.float64.matrix.MatrixUtils;

public class QrDecomposition {
    private final double threshold;
    private double[][] qr;
    private int rows;
    private int cols;
    private double[] rDiagonal;

    public QrDecomposition(Matrix datas_origin) {
        this.threshold = 1.0E-13D;
        this.qr = datas_origin.toArray();
        this.rows = datas_origin.getRowCount();
        this.cols = datas_origin.getColumnCount();
        this.rDiagonal = new double[this.cols];

        // Householder reflections, column by column
        for (int k = 0; k < this.cols; ++k) {
            double normA;
            double s;
            normA = 0.0D;
            for (int i = k; i < this.rows; ++i) {
                // hypot builds the subcolumn norm without squaring entries, avoiding overflow and
                // underflow.
                normA = Math.hypot(normA, this.qr[i][k]);
            }

            if (normA != 0.0D) {
                // Giving the norm the diagonal's sign makes the increment below add rather than
                // cancel; subcolumn (3,4) becomes (1.6,0.8) and rDiagonal gets -5.
                if (this.qr[k][k] < 0.0D) {
                    normA = -normA;
                }

                for (int i = k; i < this.rows; ++i) {
                    this.qr[i][k] /= normA;
                }

                ++this.qr[k][k];

                for (int j = k + 1; j < this.cols; ++j) {
                    double iter = 0.0D;

                    for (int i = k; i < this.rows; ++i) {
                        iter += this.qr[i][k] * this.qr[i][j];
                    }

                    // The projection onto the stored vector is divided by its first entry to
                    // reflect column j.
                    s = -iter / this.qr[k][k];

                    for (int i = k; i < this.rows; ++i) {
                        this.qr[i][j] += s * this.qr[i][k];
                    }
                }
            }

            // An all-zero subcolumn gets no reflection and a zero diagonal, which isNonSingular
            // then rejects.
            this.rDiagonal[k] = -normA;
        }

    }

    public boolean isNonSingular() {
        double[] arr_diags = this.rDiagonal;

        for (double diag : arr_diags) {
            // With no columns the loop never runs and the matrix counts as nonsingular.
            if (Math.abs(diag) <= 1.0E-13D) {
                return false;
            }
        }

        return true;
    }

    public Matrix solve(Matrix mat_b) {
        if (mat_b.getRowCount() != this.rows) {
            throw new IllegalArgumentException("QR-Decomposition: Invalid row dimension.");
        } else if (!this.isNonSingular()) {
            throw new ArithmeticException("QR-Decomposition: Matrix is singular.");
        } else {
            int res_cols = mat_b.getColumnCount();
            double[][] integratedAnswer = mat_b.toArray();

            int i;
            int j;
            int k;
            double s_OldIteration;
            // Apply the Householder reflections to the right-hand side
            for (k = 0; k < this.cols; ++k) {
                for (j = 0; j < res_cols; ++j) {
                    s_OldIteration = 0.0D;

                    for (i = k; i < this.rows; ++i) {
                        s_OldIteration += this.qr[i][k] * integratedAnswer[i][j];
                    }

                    // Applies to each right-hand side column the same reflection the constructor
                    // applied to the matrix columns.
                    s_OldIteration = -s_OldIteration / this.qr[k][k];

                    for (i = k; i < this.rows; ++i) {
                        integratedAnswer[i][j] += s_OldIteration * this.qr[i][k];
                    }
                }
            }

            // Back substitution with R
            for (k = this.cols - 1; k >= 0; --k) {
                for (j = 0; j < res_cols; ++j) {
                    integratedAnswer[k][j] /= this.rDiagonal[k];
                }

                for (j = 0; j < k; ++j) {
                    for (i = 0; i < res_cols; ++i) {
                        integratedAnswer[j][i] -= integratedAnswer[k][i] * this.qr[j][k];
                    }
                }
            }

            // Only the first cols rows form the solution; the rows below hold the residual part.
            integratedAnswer = MatrixUtils.subMatrix(integratedAnswer, 0, this.cols - 1, 0, res_cols - 1);
            return new Matrix(integratedAnswer);
        }
    }
}
