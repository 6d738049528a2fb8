package lib.drarivan.math.float64.matrix;

import decomposition.LuDecomposition;
import decomposition.QrDecomposition;

/**
 * Real number matrix
 */
public class Matrix {
	
	
	private double[][] data = null;
	
	
	/**
	 * Create a column vector.
	 * @param ds the values of the single column.
	 */
	public Matrix( double[] ds ) {
	    // An empty array yields a matrix with no rows. No dimension check runs here, and later
	    // getColumnCount calls fail on such a matrix.
	    data = new double[ ds.length ][ 1 ];
	    
	    for ( int i=0; i<data.length; i++ ) {
	        data[i][0] = ds[i];
	    }
	}
	
	
	public Matrix( double[][] haystack ) {
	    this( haystack, true );
	}
	
	
	/**
	 * @param copy copy the matrix values to an separate initialized array.
	 * @param haystack a valid rectangular matrix of doubles with at least one row and one column
	 */
	public Matrix( double[][] haystack, boolean copy ) {
	    // checkMatrix runs first, so null or empty input is rejected before row lengths are
	    // compared.
	    MatrixUtils.checkMatrix( haystack );
	    MatrixUtils.checkRectangular( haystack );
	    
	    // Without copy the matrix shares haystack with the caller, and writes through either are
	    // visible to the other.
	    if ( copy )
	        this.data = MatrixUtils.deepCopy( haystack );
	    else
	        this.data = haystack;
	}

	
	/**
	 * Constructor from index parameters.
	 * @param rows number of rows in the data.
	 * @param cols number of columns in the data.
	 */
	public Matrix( int rows, int cols ) {
		MatrixUtils.checkDimensions( rows , cols );
		data = new double[ rows ][ cols ];
	}
	
	
	public static Matrix identity( int n ) {
		Matrix I = new Matrix( n, n );
		double[][] data = I.getData();
		
		for ( int i=0; i<n; i++ )
			for ( int j=0; j<n; j++ )
				data[i][j] = ( i == j ) ? 1.0 : 0.0;
		
		return I;
	}
	
	
	/**
	 * Solve this * X = B
	 * @param B the right-hand side.
	 * @return X
	 */
	public Matrix solve( Matrix B ) {
		
		Matrix sln = null;
		
		// Square matrices go through LU decomposition; any other shape goes to QR.
		if ( this.isSquare() )
			sln = LuDecomposition.solve(this, B);
		else 
			sln = new QrDecomposition( this ).solve(B);
		
		return sln;
	}


	/**
	 * @param i by wich column to sort the matrix
	 * @param copy create a copy of the rearranged data and leave original matrix untouched.
	 * @return the sorted matrix.
	 */
	public Matrix sortByColumn( int i, boolean copy ) {
		
	    // With copy false the rows of this matrix are reordered in place, so arrays obtained
	    // earlier from getData see the new order.
	    double[][] arr = MatrixUtils.sortByColumn( data, i, copy );
	    
	    if ( copy ) {
	        return new Matrix( arr );
	    }
	    else {
	        data = arr;
	        return this;
	    }
	}
	
	
	/**
	 * Subtract value from location index within the matrix. value is subtracted and stored
	 * in the data array.
	 * @param i the reow index of the referenced value.
	 * @param j the column index of the referenced value.
	 */
	public void subtractAt( int i, int j, double value ) {
		MatrixUtils.checkIndex( data, i, j );
		data[i][j] -= value;
	}
	
	
	/**
	 * Create a transposed copy of a matrix.
	 * @return a matrix with transposed indices.
	 */
	public Matrix transpose() {
	    // The transposed array is freshly allocated, so wrapping it without a copy shares nothing
	    // with this matrix.
	    return new Matrix( MatrixUtils.transpose( data ), false );
	}
	
	
	/**
	 * Finds the sum of two matrices.
	 * Matrices must have identical dimensions.
	 * @return sum of two matrices.
	 */
	public Matrix add( Matrix x ) {
		MatrixUtils.checkSameDimensions( data, x.getData() );
		int rows    = this.getRowCount();
		int columns = this.getColumnCount();
		double[][] res = new double[ rows ][ columns ];
		
		for ( int i=0; i<rows; i++ )
			for ( int j=0; j<columns; j++ )
				res[i][j] = data[i][j] + x.get( i, j );
		
		Matrix m = new Matrix( res, false );
		return m;
	}
	
	
	/**
	 * Changes the value of data to val + data[i][j]. value is added and stored
	 * in the data array.
	 * @param i the reow index of the referenced value.
	 * @param j the column index of the referenced value.
	 */
	public void addAt( int i, int j, double val ) {
		MatrixUtils.checkIndex( data, i, j );
		data[i][j] += val;
	}


	/**
	 * Find the mean of each column in the data matrix.
	 * @return the array of columnar mean values.
	 */
	public double[] columnMeans() {
		int n = this.getRowCount();
		int columns = this.getColumnCount();
		double[] C = new double[ columns ];
		
		for ( int j=0; j<columns; j++ ) {
			
			for ( int i=0; i<n; i++ )
				C[j] += data[i][j];

			// C[j] starts at 0 because Java zero-initializes arrays. Example: a column {1, 2, 3}
			// gives 2.0.
			C[j] /= n;
		}
		
		return C;
	}


	/**
	 * Create a vector of the diagonal values of a square matrix.
	 * @return vector of diagonal values.
	 */
	public Matrix diagonal() {
		
		if ( !this.isSquare() )
			throw new IllegalArgumentException("Matrix is not square.");
		
		int n = this.getRowCount();
		double[] D = new double[n];
		
		for ( int i=0; i<n; i++ )
			D[i] = this.get( i, i );
		
		Matrix m = new Matrix( D );
		return m;
	}
	

	/**
	 * quotient = data[i][j] / divisor
	 * @param i the row index of the referenced value.
	 * @param j the column index of the referenced value.
	 */
	public void divideAt( int i, int j, double divisor ) {
		MatrixUtils.checkIndex( data, i, j );
		// A zero divisor gives Infinity or NaN per IEEE 754 rather than an exception.
		this.data[i][j] /= divisor;
	}
	
	
	/**
	 * Set all the data values to InitialE.
	 * @param InitialE the value to fill data matrix with.
	 */
	public void fill( double InitialE ) {
		int n = this.getRowCount();
		int columns = this.getColumnCount();
		
		for ( int i=0; i<n; i++ )
			for ( int j=0; j<columns; j++ )
				data[i][j] = InitialE;
	}
	
	
	/**
	 * @return a copied array with rows and columns preserved.
	 */
	public double[][] toArray() {
	    // Returns a detached copy, unlike getData, which hands out the live array.
	    return MatrixUtils.deepCopy( data );
	}
	
	
	/**
	 * @return the value of the 2D double array that the matrix wraps.
	 */
	public double[][] getData() {
		// Writes into the returned array change this matrix.
		return data;
	}
	
	
	/**
	 * Retrieve the values of the double[][] data array.
	 * @param k the number of the column to return.
	 * @return the array of the K(th) column. 
	 */
	public double[] getColumn( int k ) {
	    return MatrixUtils.getColumn( data, k );
	}
	

	/**
	 * @return the number of columns in the data matrix.
	 */
	public int getColumnCount() {
		// Reads row 0, relying on the rectangular shape checked at construction.
		return data[0].length;
	}
	
	
	/**
	 * get data[i][j]
	 * @param i the row index of the element in the array.
	 * @param j the column index of the element in the array.
	 * @return the value at location data[i][j]
	 */
	public double get( int i, int j ) {
	    // Negative or out-of-range indices raise IllegalArgumentException, not
	    // ArrayIndexOutOfBoundsException.
	    MatrixUtils.checkIndex( data, i, j );
	    return data[i][j];
	}
	
	
	/**
	 * Retrieve the double[] array of row data.
	 * @param i the number of the requested row.
	 * @return an array containing the ith row entries.
	 */
	public double[] getRow( int i ) {
	    return MatrixUtils.getRow( data, i );
	}
	
	
	/**
	 * Create a matrix of the ith row.
	 * A matrix of size 1*K is selected from 
	 * the ith row of the data matrix.
	 * @param i the index of the row to select.
	 * @return a matrix with the ith row.
	 */
	public Matrix getRowMatrix( int i ) {
		// Returns a 1-by-K copy; changing it leaves this matrix untouched.
		Matrix m = new Matrix(1, getColumnCount());
		m.setRow( 0, this.getRow(i) );
		return m;
	}
	

	/**
	 * @return the number of rows in the 2-D double[][] that the matrix wraps.
	 */
	public int getRowCount() {
		return data.length;
	}
	
	
	/**
	 * Create a matrix smaller matrix from a large matrix.
	 * @param startRow the index of the top row.
	 * @param endRow the index of the bottom row.
	 * @param startCol the index of the left most column.
	 * @param endCol the index of the right most column.
	 * @return the slice of the larger matrix.
	 */
	public Matrix subMatrix( int startRow, int endRow, int startCol, int endCol ) {
	    // End indices are inclusive: subMatrix(0, 1, 2, 2) on a 3x3 matrix gives a 2x1 block.
	    return new Matrix( MatrixUtils.subMatrix( data, startRow, endRow, startCol, endCol ), false );
	}
	
	
	public boolean containsNaN() {
		
		// Infinite values count as well, so this returns true for any non-finite entry.
		for ( int i=0; i<this.getRowCount(); i++ )
			for ( int j=0; j<this.getColumnCount(); j++ )
				if ( Double.isNaN(data[i][j]) || Double.isInfinite(data[i][j]) )
					return true;
		
		return false;
	}
	

	/**
	 * Add a kth column to the data matrix.
	 * @param k the index of the column to add.
	 * @param data the data to insert into the new column.
	 */
	public void insertColumn( int k, double[] data )  {
	    // Replaces the backing array with a wider one. Arrays obtained earlier from getData no
	    // longer belong to this matrix.
	    this.data = MatrixUtils.insertColumn( this.data, k, data );
	}
	
	
	/**
	 * Calculate the inverse of the matrix.
	 * @return the inverse of the square matrix.
	 */
	public Matrix inverse() {
		// Solving against the identity yields the inverse for square matrices; a non-square matrix
		// is routed to QR by solve.
		return solve( Matrix.identity(this.getRowCount()) );
	}

	
	/**
	 * @return true if the matrix is square.
	 */
	public boolean isSquare() {
		return (this.getRowCount() == this.getColumnCount());
	}
	
	
	/**
	 * @param scalar a scalar double to scale the data by.
	 */
	public Matrix scale( double scalar ) {
		int rows    = this.getRowCount();
		int columns = this.getColumnCount();
		double[][] X = new double[ rows ][ columns ];
		
		for ( int i=0; i<rows; i++ )
			for ( int j=0; j<columns; j++ )
				X[i][j] = data[i][j] * scalar;
		
		// The result is a new matrix; this one is unchanged.
		return new Matrix( X, false );
	}
	
	
	/**
	 * The column count of this matrix must equal the row count of x.
	 * @param x the matrix to multiply.
	 */
	public Matrix multiply( Matrix x ) {
		
		int columns = x.getColumnCount();
		int rows = x.getRowCount();
		int n = this.getRowCount();
		int k  = this.getColumnCount();
		
		// An (n x k) times (k x c) product gives an n x c result. Example: 1x3 times 3x1 gives a
		// 1x1 matrix holding the dot product.
		if ( k != rows )
			throw new IllegalArgumentException("Matrices are not multiplicable.");
		
		double[][] res = new double[ n ][ columns ];
		
		for ( int i=0; i<n; i++ ) {
			for ( int j=0; j<columns; j++ )  {
				double sum = 0.0;
				
				for ( int m=0; m<k; m++ )
					sum += data[i][m] * x.get( m, j );
				
				res[i][j] = sum;
			}
		}
		
		return new Matrix( res, false );
	}
	
	
	/**
	 * @param idx the index of the column to replace (zero-based).
	 * @param values the data to write into the column.
	 */
	public void setColumn( int idx, double[] values )  {
	    MatrixUtils.setColumn( this.data, idx, values );
	}
	
	
	/**
	 * Set the value to data[i][j]
	 * @param i the row index of the element in the array.
	 * @param j the column index of the element in the array.
	 * @param data the value to store.
	 */
	public void set( double data, int i, int j ) {
	    // The value comes first and the indices after: set(v, i, j) stores v at row i, column j.
	    MatrixUtils.checkIndex( this.data, i, j );
	    this.data[i][j] = data;
	}
	
	
	/**
	 * Set the values of a row in the data array.
	 * @param idx the index of the row to replace (zero-based).
	 * @param data the data to write into the row.
	 */
	public void setRow( int idx, double[] data ) {
	    MatrixUtils.setRow( this.data, idx, data );
	}

	
	/**
	 * set block of values in the matrix.
	 */
	public void setSubMatrix( double[][] matrix, int startRow, int startCol ) {
	    MatrixUtils.setSubMatrix( this.data, matrix, startRow, startCol );
	}
	
	
	/**
	 * Determine if two n*m matrices have equal values in all element locations.
	 * @param needle the matrix to compare.
	 */
	@Override
	public boolean equals( Object needle ) {
		
		if ( needle instanceof Matrix ) {

			Matrix x = (Matrix)needle;
			
			if ( this.getRowCount() != x.getRowCount() )
				return false;
			
			if ( this.getColumnCount() != x.getColumnCount() )
				return false;
			
			for ( int i=0; i<this.getRowCount(); i++ )
				for ( int j=0; j<this.getColumnCount(); j++ )
					if ( this.get( i, j ) != x.get( i, j ) )
						return false;

			return true;
		}
		
    	return false;
    }
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return MatrixUtils.format( this.data );
		
    }
	
	
	public static class MatrixException extends ArithmeticException {
		
		public MatrixException( String arg0 ) {
			super(arg0);
		}
	}
}
