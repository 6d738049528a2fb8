package lib.drarivan.datastructure.dataset.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.model.Identifier;

/**
 * Rows of cells under columns, found by the values of the key columns. With sorted keys, rows are
 * kept in key order and lookups give a binary-search result (negative: -(insertion point) - 1).
 * With unique keys, a row whose key is present replaces the given cells of that row. Columns added
 * later are appended, so column indexes stay valid.
 */
public class ColumnTable {
    /**
     * A column and its index in the table (-1 when the table does not hold it).
     */
    public static class ColumnHandle {
        public int index;
        public Column column;

        public ColumnHandle(Column column, int index) {
            this.column = column;
            this.index = index;
        }
    }

    private final List<Column> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final Column[] keys;
    private final boolean sorted;
    private final boolean unique;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Identifier identifier = Identifier.random(false);

    public ColumnTable(Column[] keys, Column[] columns, boolean sorted, boolean unique) {
        this.keys = keys;
        this.sorted = sorted;
        this.unique = unique;
        for (Column key : keys) {
            if (!Arrays.asList(columns).contains(key))
                this.columns.add(key);
        }
        this.columns.addAll(Arrays.asList(columns));
    }

    /**
     * Appends a column; values (may be null) gives its cells for the existing rows.
     */
    public synchronized void addColumn(Column column, Object[] values) {
        columns.add(column);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = Arrays.copyOf(rows.get(i), columns.size());
            row[columns.size() - 1] = values != null && i < values.length ? values[i] : null;
            rows.set(i, row);
        }
    }

    /**
     * Adds a row of values for all columns, in column order or at the indexes of the given
     * handles. Returns true when a new row was added, false when the row with that key was
     * updated.
     */
    public synchronized boolean addRow(ColumnHandle[] handles, Object[] values) {
        if (handles == null) {
            handles = getColumnHandles(columns.subList(0, Math.min(values.length, columns.size())).toArray(new Column[0]));
        }
        return putRow(handles, values);
    }

    /**
     * Adds a row with values for the given columns; the other cells stay empty. Columns the table
     * does not hold are ignored.
     */
    public synchronized boolean addRowToColumns(ColumnHandle[] handles, Column[] columns, Object[] values) {
        return putRow(handles != null ? handles : getColumnHandles(columns), values);
    }

    private boolean putRow(ColumnHandle[] handles, Object[] values) {
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < handles.length; i++) {
            if (handles[i].index >= 0)
                row[handles[i].index] = values[i];
        }
        Object[] key = new Object[keys.length];
        for (int k = 0; k < keys.length; k++)
            key[k] = row[columns.indexOf(keys[k])];

        int position = findRow(key);
        if (position >= 0 && unique) {
            Object[] existing = rows.get(position);
            for (ColumnHandle handle : handles) {
                if (handle.index >= 0)
                    existing[handle.index] = row[handle.index];
            }
            return false;
        }
        if (position < 0 && sorted)
            rows.add(-position - 1, row);
        else if (sorted)
            rows.add(position + 1, row);
        else
            rows.add(row);
        return true;
    }

    public synchronized void clear() {
        rows.clear();
    }

    public synchronized boolean containsColumn(Column column) {
        return columns.contains(column);
    }

    public synchronized boolean containsColumn(String name) {
        return indexOfName(name) >= 0;
    }

    /**
     * The row with this key: its index, or -(insertion point) - 1 when there is none (with
     * unsorted keys, the insertion point is the end).
     */
    public synchronized int findRow(Object[] key) {
        if (!sorted) {
            for (int i = 0; i < rows.size(); i++) {
                if (compareKey(rows.get(i), key) == 0)
                    return i;
            }
            return -rows.size() - 1;
        }
        int low = 0;
        int high = rows.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int result = compareKey(rows.get(middle), key);
            if (result < 0)
                low = middle + 1;
            else if (result > 0)
                high = middle - 1;
            else
                return middle;
        }
        return -low - 1;
    }

    public int indexOfRow(Object[] key) {
        return findRow(key);
    }

    private int compareKey(Object[] row, Object[] key) {
        for (int k = 0; k < keys.length; k++) {
            int result = compareValues(row[columns.indexOf(keys[k])], key[k]);
            if (result != 0)
                return result;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).compareTo((Date) b);
        if (a instanceof Identifier && b instanceof Identifier)
            return ((Identifier) a).compareIdentifiers((Identifier) b);
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    public synchronized Object getCell(int row, int column) {
        return rows.get(row)[column];
    }

    public synchronized Column getColumn(int index) {
        return columns.get(index);
    }

    public synchronized Column[] getColumns() {
        return columns.toArray(new Column[columns.size()]);
    }

    public synchronized ColumnHandle[] getColumnHandles(Column[] columns) {
        ColumnHandle[] handles = new ColumnHandle[columns.length];
        for (int i = 0; i < columns.length; i++)
            handles[i] = new ColumnHandle(columns[i], indexOf(columns[i]));
        return handles;
    }

    /**
     * The cell, or null when the table does not hold the column.
     */
    public synchronized Object getValue(Column column, int row) {
        int index = indexOf(column);
        return index < 0 ? null : rows.get(row)[index];
    }

    /**
     * Returns false when the table does not hold the column.
     */
    public synchronized boolean setValue(Column column, Object value, int row) {
        int index = indexOf(column);
        if (index < 0)
            return false;
        rows.get(row)[index] = value;
        return true;
    }

    public synchronized int indexOf(Column column) {
        return columns.indexOf(column);
    }

    public synchronized int indexOfName(String name) {
        return Column.indexOf(name, columns.toArray(new Column[columns.size()]));
    }

    public synchronized boolean isEmpty() {
        return rows.isEmpty();
    }

    public synchronized boolean isValidRow(int row) {
        return row >= 0 && row < rows.size();
    }

    /**
     * Removes the rows fromRow to toRow, both included.
     */
    public synchronized void removeRows(int fromRow, int toRow) {
        rows.subList(fromRow, toRow + 1).clear();
    }

    public synchronized int size() {
        return rows.size();
    }

    public Lock getReadLock() {
        return lock.readLock();
    }

    public Lock getWriteLock() {
        return lock.writeLock();
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }
}
