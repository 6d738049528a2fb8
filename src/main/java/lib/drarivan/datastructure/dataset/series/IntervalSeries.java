/*
 * Stores points that each carry a lower and upper bound on both axes, for LabelledDataset
 * consumers. X is the key column and Y the data column, and the getters read cells through handles
 * resolved in the constructor in COLUMNS order.
 */
package lib.drarivan.datastructure.dataset.series;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;
import rangeplot.LabelledDataset;

public class IntervalSeries extends DataSeries implements LabelledDataset
{
    public static final Column X_COLUMN = new Column("X", DataTypes.doubleType, 0.0);
    public static final Column Y_COLUMN = new Column("Y", DataTypes.doubleType, 0.0);
    public static final Column X_LOWER_BOUND_COLUMN = new Column("X-LOWER-BOUND", DataTypes.doubleType, 0.0, "X Lower Bound");
    public static final Column X_UPPER_BOUND_COLUMN = new Column("X-UPPER-BOUND", DataTypes.doubleType, 0.0, "X Upper Bound");
    public static final Column Y_LOWER_BOUND_COLUMN = new Column("Y-LOWER-BOUND", DataTypes.doubleType, 0.0, "Y Lower Bound");
    public static final Column Y_UPPER_BOUND_COLUMN = new Column("Y-UPPER-BOUND", DataTypes.doubleType, 0.0, "Y Upper Bound");
    /**
     * This order is X, X lower, X upper, Y, Y lower, Y upper; addInterval's argument order and the
     * columnRefs positions both depend on it, which is why getY reads position 3.
     */
    public static final Column[] COLUMNS =
    { 
        X_COLUMN, X_LOWER_BOUND_COLUMN, X_UPPER_BOUND_COLUMN, Y_COLUMN, Y_LOWER_BOUND_COLUMN, Y_UPPER_BOUND_COLUMN
    };
    private ColumnTable.ColumnHandle[] columnRefs;
    
    /**
     * The bounds are stored as given and are not checked against the point or against each other.
     */
    public void addInterval(double x, double xLowerBound, double xUpperBound, double y, double yLowerBound, double yUpperBound)
    {
        super.addRowToColumns(COLUMNS, new Object[] {x , xLowerBound, xUpperBound, y, yLowerBound, yUpperBound});
    }

    /**
     * All six lengths are checked before any row is added, so a mismatch throws
     * IllegalArgumentException and leaves the series unchanged. The X arrays are compared among
     * themselves, the Y arrays among themselves, and then xs against ys.
     */
    public void addIntervals(double[] xs, double[] xLowerBounds, double[] xUpperBounds, double[] ys, double[] yLowerBounds, double[] yUpperBounds)
    {
        IllegalArgumentException ex = new IllegalArgumentException("Input array dimensions disagree.");
        if (xs.length != xLowerBounds.length || xs.length != xUpperBounds.length)
        {
            throw ex;
        }
        if (ys.length != yLowerBounds.length || ys.length != yUpperBounds.length)
        {
            throw ex;
        }
        if (xs.length != ys.length)
        {
            throw ex;
        }
        for(int i = 0; i < xs.length; i++)
        {
            addInterval(xs[i], xLowerBounds[i], xUpperBounds[i], ys[i], yLowerBounds[i], yUpperBounds[i]);
        }
    }
    
    @Override
    public String getTypeName()
    {
        return "INTERVAL-SERIES";
    }


    @Override
    public double getY(int index)
    {
        return getDoubleValue(columnRefs[3], index);
    }

    @Override
    public double getYUpperBound(int index)
    {
        return getDoubleValue(columnRefs[5], index);
    }

    @Override
    public double getX(int index)
    {
        return getDoubleValue(columnRefs[0], index);
    }

    @Override
    public double getXLowerBound(int index)
    {
        return getDoubleValue(columnRefs[1], index);
    }

    @Override
    public double getXUpperBound(int index)
    {
        return getDoubleValue(columnRefs[2], index);
    }

    @Override
    public double getYLowerBound(int index)
    {
        return getDoubleValue(columnRefs[4], index);
    }

    public IntervalSeries()
    {
        super(X_COLUMN, COLUMNS);
        super.setDataColumn(Y_COLUMN);
        columnRefs = getColumnInfos(COLUMNS);
    }

    @Override
    public int length()
    {
        return size();
    }
}
