/*
 * Holds values in a table keyed by a short-typed index column, where each write names an index and
 * a column and either updates the matching row or appends a new one. Columns are created on first
 * use from the given name and data type. The layout and the three boolean flags are only stored
 * and returned here, and nothing in this class reads them.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Arrays;

import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;

public class MatrixSeries extends DataSeries {


    public enum Layout { Table, TransposeTable, Matrix, TransposeMatrix, CorrelationMatrix, RateOfReturnMatrix, RateOfReturnTable };
    public static final Column indexColumn = new Column("INDEX", DataTypes.shortType, 0L, "Index");
    public static final Column[] columns = new Column[] { indexColumn };

    private Layout layout = Layout.Matrix;

    private boolean compact = false;
    private boolean inclusive = false;
    private boolean monotonic = false;

    public boolean dirty = false;
    public boolean locked = false;


    public MatrixSeries() {
        this(null);
    }

    public MatrixSeries(String label) {
        super(indexColumn, columns);

        getIdentifier().setLabel(label);
    }

    /**
     * The index column always sits at position 0, so the data columns are the rest; with no rows
     * the result is empty even if data columns were already added.
     */
    public Column[] getDataColumns() {
        if (size() == 0) {
            return new Column[0];
        }
        return Arrays.copyOfRange(getColumns(), 1, getColumns().length);
    }

    public Layout getLayout() {
        return this.layout;
    }

    public boolean isInclusive() {
        return this.inclusive;
    }

    @Override
    public String getTypeName() {
        return "MATRIX-SERIES";
    }

    public boolean isMonotonic() {
        return this.monotonic;
    }

    public boolean isCompact() {
        return this.compact;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    /**
     * Positional mapping: flag1 sets compact, flag2 sets monotonic and flag3 sets inclusive, so
     * callers must pass them in that order.
     */
    public void setFlags(boolean flag1, boolean flag2, boolean flag3) {

        this.inclusive = flag3;
        this.monotonic = flag2;
        this.compact = flag1;
    }

    public void addDoubleValue(long date, String label, Double doubleValue) {
        this.putValue(date, label, DataTypes.doubleType, doubleValue);
    }

    public void addLongValue(long date, String label, Long longValue) {
        // Long values are stored under the same short type as the index column.
        this.putValue(date, label, DataTypes.shortType, longValue);
    }

    public void addNumericValue(long date, String label, Double doubleValue) {
        this.putValue(date, label, DataTypes.percentType, doubleValue);
    }

    public void addStringValue(long date, String label, String textValue) {
        this.putValue(date, label, DataTypes.textType, textValue);
    }

    /**
     * The data type is used only when the column is missing; an existing column keeps its own
     * type, and a new one uses the name as its label and has a null default.
     */
    public void putValue(long date, String columnName, DataType dataType, Object obj) {
        Column column = findColumn(columnName);

        if (column == null) {
            column = new Column(columnName, dataType, null, columnName);
        }
        setIndexedValue(date, column, obj);
    }

    public void setIndexedValue(long date, Column column, Object obj) {
        if (!containsColumn(column)) {
            addColumns(column);
        }
        // A non-negative row means the index already exists and only this cell is overwritten;
        // otherwise a new row is appended holding just the index and this one value.
        int row = indexOf(date);
        if (row >= 0) {
            setValue(column, obj, row);
        } else {
            addRowToColumns(new Column[]{indexColumn, column}, new Object[]{date, obj});
        }
    }

}
