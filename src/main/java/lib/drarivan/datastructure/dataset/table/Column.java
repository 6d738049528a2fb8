/*
 * Describes one table column: a fixed name and data type plus a default value and display label
 * that can change, with static helpers that join, filter and search column arrays. Identity rests
 * on the name alone, so equals, hashCode and List lookups match columns by name whatever their
 * type, while the data type parses and formats the default value.
 */
package lib.drarivan.datastructure.dataset.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.drarivan.datastructure.datatype.DataType;

/**
 * A named, typed column with a default value and a label. Columns are equal when their names are.
 */
public class Column implements Serializable {
    private final String name;
    private final DataType dataType;
    private Object value;
    private String label;

    public Column(String name, DataType dataType, Object value) {
        // The label starts out as the name until setLabel changes it.
        this(name, dataType, value, name);
    }

    public Column(String name, DataType dataType, Object value, String label) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
        this.label = label;
    }

    public static Column[] concat(Column[] columns, Column... more) {
        // Grows a copy of columns and writes more into the tail; two columns plus one give three
        // slots with more[0] at index 2.
        Column[] result = Arrays.copyOf(columns, columns.length + more.length);
        System.arraycopy(more, 0, result, columns.length, more.length);
        return result;
    }

    /**
     * The columns that are not among those removed, in their order.
     */
    public static Column[] difference(Column[] columns, Column... removed) {
        List<Column> result = new ArrayList<>();
        List<Column> drop = Arrays.asList(removed);
        for (Column column : columns) {
            // contains uses equals, so a column is dropped when any removed column shares its
            // name, even one with another data type.
            if (!drop.contains(column))
                result.add(column);
        }
        return result.toArray(new Column[result.size()]);
    }

    /**
     * Position of the column with this name, or -1.
     */
    public static int indexOf(String name, Column[] columns) {
        for (int i = 0; i < columns.length; i++) {
            // The first column with this name wins; later ones with the same name are never
            // reached.
            if (columns[i].getName().equals(name))
                return i;
        }
        return -1;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The default value.
     */
    public Object getValue() {
        return value;
    }

    public void setValueFromString(String text) {
        value = dataType.parseValue(text);
    }

    public String getFormattedValue() {
        // A null default formats as an empty string and never reaches the data type.
        return value == null ? "" : dataType.serializeValue(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Column && name.equals(((Column) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
