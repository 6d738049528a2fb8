/*
 * Stores one double value per date, with TIME as the key column and VALUE as the data column, for
 * time-chart consumers. Values can be read by row index or by date, and setOrAddValue either
 * updates the row for a date or appends a new one. X is the date in epoch milliseconds.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Date;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class XYTimeSeries extends TimeSeries implements app.chart2.TimeSeries 
{
    public static final Column TIME_COLUMN = new Column("TIME", DataTypes.dateType, null);
    public static final Column VALUE_COLUMN = new Column("VALUE", DataTypes.doubleType, 0.0);
    public static final Column[] COLUMNS =
    {
        TIME_COLUMN, VALUE_COLUMN
    };
    private ColumnTable.ColumnHandle[] columnRefs;

    public XYTimeSeries()
    {
        this(null);
    }

    @Override
    public String getTypeName() 
    {
        return "XY-TIMESERIES";
    }

    /**
     * A null date is ignored without error, so no row is added.
     */
    public void addValue(Date time, double value)
    {
        if (time != null)
        {
            super.addRowToColumns(COLUMNS, new Object[] {time, value});
        }
    }

    @Override
    public double getY(int index) 
    {
        return getDoubleValue(columnRefs[1], index);
    }

    public double getValueAt(int index)
    {
        return getY(index);
    }
    
    /**
     * A date with no matching row throws IllegalArgumentException; the message shows the date in
     * millisecond format and the series title.
     */
    public double getValueAt(Date date)
    {
        int index = super.indexOf(date);
        if (index < 0)
        {
            throw new IllegalArgumentException("Missing value at date '" + TimeType.millisFormat.format(date) + "' in time series '" + super.getTitle() + "'.");
        }
        return getValueAt(index);
    }
    
    public double[] getValues()
    {
        return getDoubleValues(false, VALUE_COLUMN);
    }

    public Date[] getDates()
    {
        return (Date[]) getValues(TIME_COLUMN);
    }


    /**
     * Returns the found row index after an update. When it appends instead, it returns the
     * negative result from indexOf, so callers can tell an append from an update by the sign.
     */
    public int setOrAddValue(Date date, double value)
    {
        int index = indexOf(date);
        if (index >= 0)
        {
            setValue(VALUE_COLUMN, value, index);
        }
        else
        {
            addValue(date, value);
        }
        return index;
    }


    public void setValue(int index, double value)
    {
        setValue(VALUE_COLUMN, value, index);
    }

    @Override
    public double getX(int index) 
    {
        // Epoch milliseconds of the row's date serve as the X value.
        return getDate(index).getTime();
    }
    
    @Override
    public Date getDate(int index)
    {
        return (Date) getRawValue(columnRefs[0], index);
    }    

    public XYTimeSeries(String name)
    {
        super(TIME_COLUMN, COLUMNS);
        super.setDataColumn(VALUE_COLUMN);
        super.getIdentifier().setLabel(name);
        columnRefs = getColumnInfos(COLUMNS);
    }
    
    @Override
    public int length()
    {
        return size();
    }
}
