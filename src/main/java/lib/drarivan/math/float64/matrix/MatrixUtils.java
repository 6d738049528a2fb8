/*
 * Static helpers for the matrix package that work on plain double[][] arrays: guards that throw
 * IllegalArgumentException, and operations that copy, slice, insert, overwrite, sort, format and
 * transpose. Every guard takes the column count from row 0, so every operation here treats its
 * arrays as rectangular. Most operations call checkMatrix and the index or size guards before
 * touching any element, so bad input fails before anything is written.
 */
package lib.drarivan.math.float64.matrix;

import java.util.Comparator;

public class MatrixUtils {
	
	
	public static void checkColumnVector( double[][] a, double[] v ) {
		
		if ( v.length != a.length )
			throw new IllegalArgumentException("Invalid column vector dimension");
	}


	/**
	 * Column bounds come from a[0].length, so a ragged array is checked against its first row
	 * only.
	 */
	public static void checkIndex( double[][] a, int i, int j ) {
	    
		checkNonNegative(i, j);
		
	    if ( i > (a.length-1) || j > (a[0].length-1) )
		    throw new IllegalArgumentException("Invalid index selection.");
	}
	
	
	/**
	 * Checks dimenstional equivalence. Assumes matrices are rectangular
	 */
	public static void checkSameDimensions( double[][]...denominator ) {

		// Each array is compared only with the one before it, so equality spreads down the list.
		// With zero or one argument nothing is checked.
		for ( int i=1; i<denominator.length; i++ ) {
			
		    double[][] a  = denominator[i];
		    double[][] b = denominator[i-1];
		    
		    MatrixUtils.checkMatrix(a);
		    MatrixUtils.checkMatrix(b);
	        
		    if ( a.length != b.length )
		        throw new IllegalArgumentException( "Matrix column dimension mismatch." );
	        
		    if ( a[0].length != b[0].length )
		        throw new IllegalArgumentException( "Matrix row dimension mismatch." );
		}
	}
	
	
	/**
	 * Checks that all rows of the matrix have the same length.
	 */
	public static void checkRectangular( double[][] needle ) {

	    // An empty outer array passes, because there is no first row to compare against.
	    if ( needle.length != 0 ) {
	        
		    for ( int i=1; i<needle.length; i++ )
		        if ( needle[i].length != needle[0].length )
			        throw new IllegalArgumentException( "All matrix rows must have the same length." );
	    }
	}
	
	
	public static void checkDimensions( int i, int j ) {
		
		if ( i <= 0 )
			throw new IllegalArgumentException( "Matrix must have at least one row." );
		
		if ( j <= 0 )
			throw new IllegalArgumentException( "Matrix must have at least one column." );
	}
	
	
	public static void checkMatrix( double[][] a ) {
		
		if ( a == null )
			throw new IllegalArgumentException( "Matrix is null." );
		
		// The row check comes first so that a zero-row array is rejected before a[0] is read. Only
		// the first row's length is then checked, not the lengths of the other rows.
		MatrixUtils.checkDimensions( a.length, 1 );
        MatrixUtils.checkDimensions( a.length, a[0].length );
	}


	public static void checkNonNegative( int... indices ) {

		for ( int i=0; i<indices.length; i++ )
			if ( indices[i] < 0 )
				throw new IllegalArgumentException("Invalid index selection.");
	}
	
	
	public static void checkRowVector( double[][] a, double[] v ) {
		
		if ( v.length != a[0].length )
			throw new IllegalArgumentException("Invalid row vector dimension");
	}
	
	
	public static void checkSubmatrixRange( double[][] a, int startRow, int endRow, int startCol, int endCol ) {

		MatrixUtils.checkMatrix(a);
		MatrixUtils.checkNonNegative( startRow, endRow, startCol, endCol );

		// endRow may equal a.length and endCol may equal a[0].length. This lets setSubMatrix pass
		// the full size as an exclusive end, while subMatrix rejects those values itself.
		if ( startRow > endRow || endRow > a.length )
			throw new IllegalArgumentException( "Invalid row index selection." );

		if ( startCol > endCol || endCol > a[0].length )
			throw new IllegalArgumentException( "Invalid column index selection." );
	}
	
	
	public static void checkVectorDimensions( double[]... vectors ) {
		
		for ( int i=1; i<vectors.length; i++ ) {
			
			double[] a = vectors[i];
			double[] b = vectors[i - 1];
			
			if ( a.length != b.length )
				throw new IllegalArgumentException("Vector dimension mismatch.");
		}
	}
	
	
	public static double[][] deepCopy( double[][] needle ) {

		MatrixUtils.checkMatrix( needle );
		// Rows are sized from the first row, so the input must be rectangular for the copies to
		// fit.
		double[][] res = new double[ needle.length ][ needle[0].length ];
		
		for ( int i=0; i<needle.length; i++ ) 
			System.arraycopy( needle[i], 0, res[i], 0, needle[i].length );
		
		return res;
	}
	
	
	public static double[] getColumn( double[][] data, int k ) {
		
		MatrixUtils.checkMatrix( data );
		// Row 0 is used only so that k is checked against the column count.
		MatrixUtils.checkIndex( data, 0, k );

		double[] column = new double[ data.length ];
		
		for ( int i=0; i<data.length; i++ )
			column[i] = data[i][k];
		
		return column;
	}
	
	
	public static double[] getRow( double[][] data, int i ) {

		MatrixUtils.checkMatrix( data );
		MatrixUtils.checkIndex( data, i, 0 );

		double[] row = new double[ data[0].length ];
		System.arraycopy( data[i], 0, row, 0, data[0].length );
		return row;
	}
	
	
	public static double[][] subMatrix( double[][] data, int startRow, int endRow, int startCol, int endCol ) {

		MatrixUtils.checkSubmatrixRange( data, startRow, endRow, startCol, endCol );

		// Here the ends are inclusive. For example, on 3x3 data, subMatrix(0, 1, 2, 2) gives a
		// (1-0+1) by (2-2+1) block, which is 2x1.
		if ( endRow == data.length )
			throw new IllegalArgumentException( "Invalid row index selection." );

		if ( endCol == data[0].length )
			throw new IllegalArgumentException( "Invalid column index selection." );

		double[][] res = new double[ endRow - startRow + 1 ][ endCol - startCol + 1 ];
	    
		for ( int i=startRow; i<=endRow; i++ )
			for ( int j=startCol; j<=endCol; j++ )
				res[i-startRow][j-startCol] = data[i][j];
	    
	    return res;
	}
	
	
	public static double[][] insertColumn( double[][] data, int k, double[] column ) {
	    
		MatrixUtils.checkNonNegative(k);
		MatrixUtils.checkMatrix(data);
	    MatrixUtils.checkColumnVector(data, column);

		// k equal to the column count is allowed and appends the new column at the end.
		if ( k > data[0].length )
			throw new IllegalArgumentException("Invalid column index for inserting");
		
		double[][] X = new double[ data.length ][ data[0].length + 1 ];
		boolean isK = false;
		
		// Before k, output column i copies input column i, and after k it copies input column i-1.
		// For example, with 2 columns and k=1, output columns 0, 1 and 2 come from input 0, the
		// new column, and input 1.
		for ( int i=0; i<X[0].length; i++ ) {
			
			if ( i == k ) {
				MatrixUtils.setColumn(X, i, column);
				isK = true;
			}
			else {
				MatrixUtils.setColumn( X, i, MatrixUtils.getColumn( data, isK ? (i-1) : i ) );
			}
		}
		
		return X;
	}


    public static void setColumn( double[][] X, int k, double[] column ) {
     
        MatrixUtils.checkNonNegative(k);
        MatrixUtils.checkMatrix(X);
        // The vector length must equal the row count, so every row gets a value.
        MatrixUtils.checkColumnVector(X, column);
        
        for ( int i=0; i<column.length; i++ )
            X[i][k] = column[i];    
    }


    public static void setRow( double[][] X, int k, double[] row ) {
        
        MatrixUtils.checkNonNegative(k);
        MatrixUtils.checkMatrix(X);
        MatrixUtils.checkRowVector(X, row);
        
        for ( int j=0; j<row.length; j++ )
            X[k][j] = row[j];    
    }
    
    
	public static void setSubMatrix( double[][] ptr, double[][] data, int startRow, int startCol ) {

		MatrixUtils.checkNonNegative( startRow, startCol );
        MatrixUtils.checkMatrix(ptr);
        MatrixUtils.checkMatrix(data);
        MatrixUtils.checkRectangular( ptr );
        // Passing the full size as the end checks only the start positions. Copying a block that
        // does not fit is left to System.arraycopy, which throws.
        MatrixUtils.checkSubmatrixRange( ptr, startRow, ptr.length, startCol, ptr[0].length );
	    
		for ( int i=0; i<data.length; i++ ) {
			// Each row copies data[0].length entries, written at the start column of the target
			// row.
			System.arraycopy( data[i], 0, ptr[startRow + i], startCol, data[0].length );
		}
	}
	
	
	public static double[][] sortByColumn( double[][] data, final int col, boolean copy ) {
		
		Comparator<double[]> compare = new java.util.Comparator<double[]>(){
			
			public int compare( double[] a, double[] b ) {
				
				MatrixUtils.checkVectorDimensions(a, b);
				// Double.compare puts NaN after all numbers and -0.0 before 0.0. Arrays.sort on
				// objects is stable, so rows with equal keys keep their order.
				return Double.compare( a[col], b[col] );
			}
		};
		
		// Without copy, the caller's outer array is reordered in place.
		double[][] result = copy ? MatrixUtils.deepCopy( data ) : data;
		java.util.Arrays.sort( result, compare );
		return result;
	}
	
	
	/**
	 * Format an array.
	 * @param value two-dimensional array
	 * @return a formatted matrix String.
	 */
	public static String format( double[][] value ) {
		
		MatrixUtils.checkMatrix(value);
		
	    // For example, [[1,2]] is formatted as "Matrix[\n[1.0, \t2.0]\n]".
	    StringBuffer str = new StringBuffer();
	    str.append( "Matrix[\n" );
	    
	    if ( value != null) {
	        
	        for ( int i = 0; i < value.length; i++ ) {
	            
	            if ( i > 0 )
	                str.append( ", \n" );

                str.append( "[" );
                
	            for ( int j = 0; j < value[0].length; j++ ) {
                    
	                if ( j > 0 )
                        str.append( ", \t" );
                    
                    str.append( value[i][j] );
                }
                
                str.append( "]" );
	        }
	    }
	    
	    str.append( "\n]" );
	    return str.toString();
	}


	/**
	 * Calculate the transpose of the matrix
	 * @param data the matrix to transpose
	 * @return the transposed matrix.
	 */
	public static double[][] transpose( double[][] data ) {
	    
		MatrixUtils.checkMatrix(data);
		// Rows and columns swap, so an n-by-m input gives an m-by-n result, with res[j][i] taken
		// from data[i][j].
		double[][] res = new double[ data[0].length ][ data.length ];
	    
		for ( int i=0; i<data.length; i++ )
	        for ( int j=0; j<data[0].length; j++ )
		        res[j][i] = data[i][j];
	    
	    return res;
	}
}
