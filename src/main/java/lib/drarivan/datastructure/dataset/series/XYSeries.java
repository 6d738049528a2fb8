/*
 * Stores plain (x, y) points for ChartSeries consumers, with X as the key column and Y as the data
 * column. The getters read cells through handles resolved once in the constructor, at position 0
 * for X and 1 for Y.
 */
package lib.drarivan.datastructure.dataset.series;

import app.chart2.ChartSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class XYSeries extends DataSeries implements ChartSeries
{
    public static final Column X_COLUMN = new Column("X", DataTypes.doubleType, 0.0);
    public static final Column Y_COLUMN = new Column("Y", DataTypes.doubleType, 0.0);
    public static final Column[] COLUMNS =
    {
         X_COLUMN, Y_COLUMN
    };
    private ColumnTable.ColumnHandle[] columnRefs;
    
    public XYSeries()
    {
        this(null);
    }
    
    public void addPoint(double x, double y)
    {
        super.addRowToColumns(COLUMNS, new Double[] {x, y});
    }
    
    /**
     * The lengths are checked before anything is added, so mismatched arrays throw and add no
     * points; equal empty arrays add nothing.
     */
    public void addPoints(double[] xs, double[] ys)
    {
        if (xs.length != ys.length)
        {
            throw new IllegalArgumentException("Input array dimensions disagree.");
        }
        for(int i = 0; i < xs.length; i++)
        {
            addPoint(xs[i], ys[i]);
        }
    }

    @Override
    public String getTypeName()
    {
        return "XY-SERIES";
    }    

    @Override
    public double getY(int index)
    {
        return getDoubleValue(columnRefs[1], index);
    }

    @Override
    public double getX(int index)
    {
        return getDoubleValue(columnRefs[0], index);
    }

    public XYSeries(String name)
    {
        super(X_COLUMN, COLUMNS);
        super.setDataColumn(Y_COLUMN);
        super.getIdentifier().setLabel(name);
        columnRefs = getColumnInfos(COLUMNS);
    }

    @Override
    public int length()
    {
        return size();
    }
}
