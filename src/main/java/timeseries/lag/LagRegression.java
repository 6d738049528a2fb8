/*
 * Fits a lagged linear model for each column of a data table: every column is regressed on the
 * previous lags rows of all columns, optionally with a constant. The constructor builds one shared
 * design matrix and stores a row of coefficients and standard errors per data column; predict
 * applies a coefficient row to new data laid out the same way, and coefficientNames labels
 * coefficients in that order.
 */
package timeseries.lag;

import java.util.Arrays;
import lib.drarivan.math.float64.matrix.Matrix;
import stats.regression.LinearRegression;

public class LagRegression {

	private int lags;
	private boolean hasConstant;

	//source data matrix
	private Matrix data;
	
	//coefficients for the model
	private Matrix coefficients;
	private Matrix stdErrors;

	public LagRegression(double[][] srcData, int lags, boolean addConstant) {
		super();

		this.lags = lags;
		this.hasConstant = addConstant;
		this.data = new Matrix(srcData, false);
		
		//create the design matrix
		int nCol = data.getColumnCount();
		int nRow = data.getRowCount() - lags;
		int nDesignCol = nCol * lags;
		Matrix design = new Matrix(nRow, nDesignCol);
		// Design row ii targets data row ii + lags, with lag 1 columns first: with lags 2 and 2
		// columns, row 0 gets data row 1 in columns 0-1 and data row 0 in columns 2-3.
		for (int rowIdx = lags + 1; rowIdx <= data.getRowCount(); rowIdx++) {
			int jj = 0;
			int ii = rowIdx - lags - 1;
			for (int lag = 1; lag <= lags; lag++) {
				for (int colIdx = 0; colIdx < nCol; colIdx++, jj++) {
					design.set(data.get(rowIdx - lag - 1, colIdx), ii, jj);
				}
			}
		}
		if (addConstant) {
			//insert a first column of all 1s for the constant estimate
			double[] vals = new double[nRow];
			Arrays.fill(vals, 1.0);
			// Column 0 becomes the constant, shifting every lag column right by one, which predict
			// and coefficientNames both expect.
			design.insertColumn(0, vals);
			nDesignCol++;
		}

		//initialize storage
		this.coefficients = new Matrix(nCol, nDesignCol);
		this.stdErrors = new Matrix(nCol, nDesignCol);

		//iterate through the data columns
		for (int col = 0; col < nCol; col++) {			
			//remove 0..lag rows from the data column to match the design data rows
			double[] yvalues = Arrays.copyOfRange(data.getColumn(col), lags, data.getRowCount());
			
			LinearRegression regression = new LinearRegression(yvalues, design.getData(), false);
			regression.fit();
			this.coefficients.setRow(col, regression.getCoefficients());
			this.stdErrors.setRow(col, regression.getStandardErrors());
		}
	}

	public double[] predict(double[][] input, int index) {
		Matrix inputMatrix = new Matrix(input, false);
		double[] coeff = this.coefficientRow(index);
		// One prediction per input row after the first lags rows; the input needs the training
		// column count so that jj lines up with the coefficients.
		double[] predicted = new double[inputMatrix.getRowCount() - this.lags];
		for (int rowIdx = this.lags + 1; rowIdx <= inputMatrix.getRowCount(); rowIdx++) {
			int jj = this.hasConstant ? 1 : 0;
			int ii = rowIdx - this.lags - 1;
			predicted[ii] = this.hasConstant ? coeff[0] : 0.0;
			for (int lag = 1; lag <= this.lags; lag++) {
				for (int col = 0; col < inputMatrix.getColumnCount(); col++, jj++) {
					predicted[ii] += inputMatrix.get(rowIdx - lag - 1, col) * coeff[jj];
				}
			}
		}
		return predicted;
	}

	public double[] coefficientRow(int index) {
		return this.coefficients.getRow(index);
	}

	/**
	 * Builds an array of coefficient names
	 *
	 * @param srcColumnNames the source column names from the original data
	 * @return the coefficient names
	 */
	public String[] coefficientNames(String[] srcColumnNames) {
		String[] names = new String[this.coefficients.getColumnCount()];
		int kk = 0;
		if (this.hasConstant) {
			names[kk++] = "Constant";
		}
		for (int lag = 1; lag <= this.lags; lag++) {
			for (int jj = 0; jj < srcColumnNames.length; jj++, kk++) {
				names[kk] = srcColumnNames[jj] + " (" + (-lag) + ")";
			}
		}
		return names;
	}

	public double[] residuals(double[] actuals, int index) {
		double[] ydata = this.dataRow(index);
		double[] residuals = new double[ydata.length - this.lags];
		for (int iData=this.lags + 1; iData <= ydata.length; iData++) {
			int iActual = iData - this.lags - 1;
			// Compares stored data row lags + k, the row that predict's output k is aligned with,
			// to actuals[k], so actuals must hold at least length - lags values.
			residuals[iActual] = ydata[this.lags + iActual] - actuals[iActual];
			
		}
		return residuals;
	}

	public double[] stdErrorRow(int index) {
		return this.stdErrors.getRow(index);
	}

	public double[] dataRow(int index) {
		return this.data.getColumn(index);
	}
}
