package lib.drarivan.math.float64.matrix;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatrixSolveTest {

    /** A square system needs row pivoting (zero in the first pivot) and goes through LU. */
    @Test
    public void squareSystemWithPivotingSolvesThroughLu() {
        Matrix a = new Matrix(new double[][] {{0, 2, 1}, {1, 1, 1}, {2, 1, 3}});
        Matrix b = new Matrix(new double[][] {{5, 1}, {5, 0}, {12, 1}});
        Matrix x = a.solve(b);
        assertArrayEquals(new double[] {1, 1, 3}, x.getColumn(0), 1e-9);
        assertArrayEquals(new double[] {-1, 0, 1}, x.getColumn(1), 1e-9);
    }

    /** An overdetermined system goes through QR and gives the least-squares fit of a line. */
    @Test
    public void overdeterminedSystemGivesLeastSquares() {
        Matrix a = new Matrix(new double[][] {{1, 0}, {1, 1}, {1, 2}, {1, 3}});
        Matrix y = new Matrix(new double[][] {{1}, {3}, {5}, {7.4}});
        Matrix beta = a.solve(y);
        assertArrayEquals(new double[] {0.92, 2.12}, beta.getColumn(0), 1e-9);
    }
}
