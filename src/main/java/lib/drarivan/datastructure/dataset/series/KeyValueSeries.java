/*
 * Keeps a table with one row per category string and a column for each value, where value columns
 * are added the first time setValue uses them. Lookups find the row by category through indexOf
 * and return null when the category or column is missing.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Arrays;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;

public class KeyValueSeries extends DataSeries
{
    public static final Column CATEGORY_COLUMN = new Column("CATEGORIE", DataTypes.textType, "DEFAULT");
    public static final Column DESCRIPTION_COLUMN = new Column("DESCRIPTION", DataTypes.textType, null);
    public static final Column[] COLUMNS = 
    {
         CATEGORY_COLUMN
    };
    
    public KeyValueSeries()
    {
        this(null);
    }
    
    /**
     * Returns the category of every row, in row order.
     */
    public String[] getCategories()
    {
        return (String[]) getObjectValues(false, CATEGORY_COLUMN);
    }

    /**
     * Returns null when the column is absent, the category has no row, or the stored value is not
     * a Number; an Integer 3 comes back as 3.0.
     */
    public Double getDoubleValue(String categorie, Column name)
    {
        Object value = null;
        if (containsColumn(name))
        {
            value = getValue(categorie, name);
        }  
        return value != null && value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public Column[] getValueColumns()
    {
        // Everything after the first column is treated as a value column, which relies on the
        // category column staying first; an empty series reports no value columns even if some
        // were added.
        return size() == 0 ? new Column[] {}  : Arrays.copyOfRange(getColumns(), 1, getColumns().length);
    }

    @Override
    public String getTypeName()
    {
        return "KEY-VALUE-SERIES";
    }

    public Object getValue(String category, Column valueColumn)
    {
        int index = indexOf(category);
        Object value = null;
        if (index >= 0)
        {
            value = getValue(valueColumn, index);
        }
        return value;
    }

    /**
     * An existing category has only this cell overwritten, while a new category appends a row that
     * sets only the category and this value.
     */
    public void setValue(String category, Column valueColumn, Object value)
    {
        if (!containsColumn(valueColumn))
        {
            addColumns(valueColumn);
        }
        int index = indexOf(category);
        if (index >= 0)
        {
            setValue(valueColumn, value, index);    
        }
        else
        {
            super.addRowToColumns(
            new Column[] {CATEGORY_COLUMN, valueColumn}, 
            new Object[] {category, value});
        }
    }

    public KeyValueSeries(String name) 
    {
        super(CATEGORY_COLUMN, COLUMNS);
        super.getIdentifier().setLabel(name);            
    }
}
