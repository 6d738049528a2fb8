/*
 * Ordinary least-squares regression. The constructor builds a design matrix from the predictor
 * rows and prepends a column of 1.0 when an intercept is requested. fit solves the normal
 * equations, coefficients = (XᵀX)⁻¹Xᵀy, and predict, the residuals and the standard errors all use
 * those coefficients. Until fit runs, every coefficient is 0, so predict returns 0.
 */
package stats.regression;

import app.optimize.ObjectiveFunction;
import app.pca.TimeSeriesStats;
import lib.drarivan.math.float64.matrix.Matrix;

import java.util.Arrays;

public class LinearRegression
        implements ObjectiveFunction
{
    private Matrix designMatrix;
    private double[][] predictors;
    private double[] response;
    private double[] coefficients;
    private boolean hasIntercept;

    public LinearRegression(double[] response, double[][] predictors, boolean includeIntercept)
    {
        int sampleCount = predictors.length;
        // Rows are counted from response, not from predictors. predictors therefore needs at least
        // n rows, and each of those rows needs at least as many columns as row 0.
        int n = response.length;

        if (sampleCount == 0)
            throw new IllegalArgumentException("Not enougt data.");

        int predictorCount = predictors[0].length;

        this.predictors = predictors;
        this.response = response;
        this.hasIntercept = includeIntercept;

        // Example: with 3 predictor columns and an intercept there are 4 coefficients, and the
        // predictor row [2, 5, 7] becomes the design row [1, 2, 5, 7].
        coefficients = new double[predictorCount + (hasIntercept ? 1 : 0)];
        double[][] importedData = new double[n][coefficients.length];

        for (int row = 0; row < n; row++)
        {
            if (hasIntercept)
            {
                importedData[row][0] = 1.0;

                for (int column = 0; column < coefficients.length - 1; column++)
                    importedData[row][column + 1] = predictors[row][column];
            }
            else
            {
                for (int column = 0; column < coefficients.length; column++)
                    importedData[row][column] = predictors[row][column];
            }
        }

        designMatrix = new Matrix(importedData, false);
    }

    @Override
    public double predict(double... predictors)
    {
        double sum = hasIntercept ? coefficients[0] : 0;

        // With an intercept, coefficient i pairs with predictor i−1, because slot 0 holds the
        // constant term.
        for (int i = (hasIntercept ? 1 : 0); i < coefficients.length; i++)
            sum += coefficients[i] * predictors[(hasIntercept ? (i - 1) : i)];

        return sum;
    }

    @Override
    public int getParameterCount()
    {
        return coefficients.length;
    }

    public void fit()
    {
        Matrix beta = new Matrix(response);

        // A singular XᵀX, for instance when two predictor columns are identical, leaves nothing to
        // invert at this step.
        coefficients =
            designMatrix
                .transpose()
                .multiply(designMatrix)
                .inverse()
                .multiply(designMatrix.transpose())
                .multiply(beta).getColumn(0);
    }

    public double[][] getCovarianceMatrix()
    {
        int n = designMatrix.getRowCount();
        int k = coefficients.length;
        double ss = TimeSeriesStats.sumOfSquares(getResiduals());
        // The degrees of freedom are n − k. For example, 10 rows and 3 coefficients give a divisor
        // of 7. When n equals k, the double division yields an infinite or NaN value.
        double mse = ss / (n - k);

        // The result is the estimated coefficient covariance, MSE·(XᵀX)⁻¹, in the same order as
        // coefficients.
        return
            designMatrix.transpose()
                .multiply(designMatrix)
                .inverse()
                .scale(mse).getData();
    }

    public double[][] getPredictors()
    {
        return predictors;
    }

    public double[] getCoefficients()
    {
        return coefficients;
    }

    public double[] getResiduals()
    {
        double[] residuals = new double[response.length];

        // With an intercept, column 0 (the constant 1.0) is dropped before calling predict,
        // because predict adds coefficients[0] itself. For example, the design row [1, 2, 5, 7] is
        // passed as [2, 5, 7].
        for (int i = 0; i < residuals.length; i++)
            residuals[i] = response[i] - predict(hasIntercept ? Arrays.copyOfRange(designMatrix.getRow(i), 1, designMatrix.getColumnCount()) : designMatrix.getRow(i));

        return residuals;
    }

    public double[] getStandardErrors()
    {
        return sqrtDiagonal(getCovarianceMatrix());
    }

    public double[] sqrtDiagonal(double[][] matrix)
    {
        double[] diagonalSquareRoot = new double[matrix.length];

        // Reads only the main diagonal, so the input must be square. A negative diagonal entry
        // gives NaN.
        for (int n = 0; n < matrix.length; n++)
            diagonalSquareRoot[n] = Math.sqrt(matrix[n][n]);

        return diagonalSquareRoot;
    }
}
