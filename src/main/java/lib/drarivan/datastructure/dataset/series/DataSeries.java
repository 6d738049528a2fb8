/*
 * Wraps a ColumnTable whose key is a single identifier column and forwards most row, column and
 * value operations to it. On top of the table it adds typed bulk reads, attribute parameter sets,
 * a name, a data source and a version counter. The constructor builds the table and then copies
 * its read and write locks, so callers locking through getReadLock or getWriteLock guard the same
 * data the table holds. Bulk readers copy a row range cell by cell and can hold the write lock for
 * the whole copy. Listeners are kept in a copy-on-write list and are called only when
 * notifyListeners or fireChange is invoked; no method here calls those on its own.
 */
package lib.drarivan.datastructure.dataset.series;

import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;

import app.dataset.NamedSeries;
import app.model.Identifiable;
import app.model.Identifier;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;
import lib.drarivan.datastructure.dataset.table.ColumnTable.ColumnHandle;

/**
 * A collection of observations indexed by a key. Data in the object can be
 * accessed using methods of the ColumnTable object, along with those of
 * this class.
 */
public class DataSeries implements Identifiable, ParameterSetProvider, NamedSeries {
	public static enum ChangeType {
		Create, Update, Delete
	}
	
	/**
	 * Both callbacks have empty bodies, so a subclass overrides only the events it cares about.
	 */
	public static abstract class SeriesListener {
		public void onSeriesChanged(DataSeries series) {
		}
		
		public void onValueChanged(DataSeries series, ChangeType type, Object oldValue, Object newValue) {
		}
	}
	protected Column dataColumn;
	/**
	 * Shared with the table rather than created here, so locking it guards the table's own rows.
	 */
	protected Lock readLock;
	protected Lock writeLock;
	protected ParameterContainer attributes = new ParameterContainer("Series");
	/**
	 * Copy-on-write, so a listener may be added or removed while a notification loop iterates,
	 * without a ConcurrentModificationException.
	 */
	protected List listeners = new CopyOnWriteArrayList();
	/**
	 * The key column given to the constructor; the table is built with it as its only key column.
	 */
	protected Column identifier;
	protected long version = 0L;
	protected Identifier dataSource = null;
	protected String name = null;
	protected ColumnTable table;
	
	public void addAttributes(ParameterSet[] sets) {
		attributes.addSets(sets);
	}
	
	/**
	 * Columns already present are skipped, so duplicates do no harm. A null aborts with an
	 * exception, but columns earlier in the array have already been added by then.
	 */
	public void addColumns(Column... columns) {
		for (Column column : columns) {
			if (column != null) {
				if (!containsColumn(column))
					table.addColumn(column, null);
			} else {
				throw new IllegalArgumentException("Unable to add null variable.");
			}
		}
	}
	
	public void addListener(SeriesListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * IndexSeries overrides this to fill in the index value before it delegates here.
	 */
	public boolean addRow(Object[] values) {
		return table.addRow(null, values);
	}
	
	public boolean addRowToColumns(Column[] columns, Object[] values) {
		return table.addRowToColumns(null, columns, values);
	}
	
	public void clear() {
		table.clear();
	}
	
	public boolean containsColumn(Column column) {
		return table.containsColumn(column);
	}
	
	/**
	 * The column's own value is the substitute for empty cells; it must be a Number, or the cast
	 * throws ClassCastException.
	 */
	public double[] getDoubleValues(boolean sync, Column column) {
		return getDoubleValuesOrDefault(sync, column, (Number)column.getValue());
	}
	
	public double[] getDoubleValuesOrDefault(boolean sync, Column column, Number missingValue) {
		
		// An empty series returns a zero-length array; the range reader is not called, because
		// size 0 would give the range 0 to -1 and checkRange would reject it.
		return isEmpty() ? new double[0] : getDoubleValuesInRange(sync, column, missingValue, 0, size() - 1);
	}
	
	public double[] getDoubleValuesInRange(boolean sync, Column column, Number missingValue, int fromRow, int toRow) {
		try {
			if (sync)
				writeLock.lock();
			// Checked before allocation, so a reversed range fails before the array length below
			// could go negative.
			checkRange(fromRow, toRow);
			
			// The range is inclusive at both ends: rows 2 to 4 give an array of 3.
			double[] values = new double[toRow - fromRow + 1];
			int index = table.indexOf(column);
			if (index < 0) { throw new IllegalArgumentException("Variable '" + column + "' is not found in " + getTitle()); }
			for (int i = fromRow; i <= toRow; ++i) {
				Object val = table.getCell(i, index);
				// A null cell takes missingValue; if missingValue is also null, doubleValue below
				// throws NullPointerException.
				if (val == null)
					val = missingValue;
				// Slots are offset by fromRow, so row 5 in a range starting at 3 lands at index 2.
				values[i - fromRow] = ((Number)val).doubleValue();
			}
			
			return values;
		} finally {
			// The unlock follows the same condition as the lock, so the lock is released even when
			// checkRange or the column lookup throws.
			if (sync)
				writeLock.unlock();
		}
	}
	
	protected Object getRawValue(ColumnHandle handle, int row) {
		// Without a resolved index the value is looked up by column
		if ((handle == null) || (handle.index < 0)) {
			return table.getValue(handle.column, row);
		}
		
		// A resolved handle skips the column lookup and reads the cell by its stored index.
		return table.getCell(row, handle.index);
	}
	
	/**
	 * A null or non-numeric cell throws here; unlike getDoubleValuesInRange, no missing-value
	 * substitute is applied.
	 */
	public double getDoubleValue(ColumnHandle handle, int row) {
		return ((Number)getRawValue(handle, row)).doubleValue();
	}
	
	/**
	 * Returns null rather than throwing when no column has that name.
	 */
	public Column findColumn(String columnName) {
		int columnIndex = table.indexOfName(columnName);
		if (columnIndex < 0) {
			return null;
		}
		return (Column)table.getColumn(columnIndex);
	}
	
	public int findIndex(Object identifier) {
		// The identifier is wrapped as a one-element key because the table is built with exactly
		// one key column.
		return table.findRow(new Object[] { identifier });
	}
	
	@Override
	public ParameterSet[] getSets() {
		return attributes.getSets();
	}
	
	/**
	 * TimeSeries overrides this and falls back to the identifier's id when the result is blank.
	 */
	public String getTitle() {
		return getIdentifier().toString();
	}
	
	public int size() {
		return table.size();
	}
	
	@Override
	public String toString() {
		return getTitle();
	}
	
	/**
	 * Even an empty series returns an array whose runtime component type is the column's Java
	 * class, so callers can cast it to that array type.
	 */
	protected Object[] getObjectValues(boolean sync, Column column) {
		return isEmpty() ? (Object[])Array.newInstance(column.getDataType().getJavaClass(), 0) : getObjectValuesInRange(sync, column, 0,
				size() - 1);
	}
	

	protected Object[] getObjectValuesInRange(boolean sync, Column column, int fromRow, int toRow) {
		try {
			if (sync)
				writeLock.lock();
			
			checkRange(fromRow, toRow);
			
			int index = table.indexOf(column);
			// The array is created with the column's Java class, so a cell of any other type
			// throws ArrayStoreException when stored.
			Object[] values = (Object[])Array.newInstance(column.getDataType().getJavaClass(), toRow - fromRow + 1);
			for (int i = fromRow; i <= toRow; ++i) {
				values[i - fromRow] = table.getCell(i, index);
			}
			
			return values;
		} finally {
			if (sync)
				writeLock.unlock();
		}
	}
	
	public Column[] getColumns() {
		return (Column[])table.getColumns();
	}
	
	public String[] getColumnNames() {
		Column[] columns = getColumns();
		String[] res = new String[columns.length];
		for (int i = 0; i < columns.length; ++i) {
			res[i] = columns[i].getName();
		}
		
		return res;
	}
	
	/**
	 * Resolving handles once lets repeated getDoubleValue calls read cells by index rather than by
	 * column.
	 */
	public ColumnHandle[] getColumnInfos(Column... columns) {
		return table.getColumnHandles(columns);
	}
	
	public Column getDataColumn() {
		return dataColumn;
	}
	
	@Override
	public Identifier getIdentifier() {
		return table.getIdentifier();
	}
	
	public Column getIdentifierColumn() {
		return identifier;
	}
	
	public String getTypeName() {
		return "SERIES";
	}
	
	public long getVersion() {
		return version;
	}
	
	public Lock getReadLock() {
		return readLock;
	}
	
	public Lock getWriteLock() {
		return writeLock;
	}
	
	public Object getValue(Column column, int index) {
		return table.getValue(column, index);
	}

	public boolean hasColumn(String columnName) {
		return table.containsColumn(columnName);
	}
	
	public int indexOf(Object identifier) {
		// Wrapped as a one-element key like findIndex, but looked up through the table's
		// indexOfRow.
		return table.indexOfRow(new Object[] { identifier });
	}
	
	public boolean isEmpty() {
		return table.isEmpty();
	}
	
	/**
	 * Whether the table holds no rows, whatever a subclass's isEmpty reports.
	 */
	public boolean isEmpty2() {
		return table.isEmpty();
	}
	
	public boolean isValidRow(int row) {
		return table.isValidRow(row);
	}
	
	/**
	 * The order of the checks decides the message: fromRow 5 with toRow 2 reports "2 < 5".
	 */
	protected void checkRange(int fromRow, int toRow) {
		if (toRow < fromRow)
			throw new IllegalArgumentException(toRow + " < " + fromRow);
		else if (fromRow < 0)
			throw new IllegalArgumentException(fromRow + " < 0");
		else if (toRow < 0)
			throw new IllegalArgumentException(toRow + " < 0");
	}
	
	/**
	 * Synchronized on the series, so notifyListeners and fireChange never run at the same time for
	 * the same series.
	 */
	public synchronized void notifyListeners() {
		for (SeriesListener listener : (List<SeriesListener>)listeners) {
			listener.onSeriesChanged(this);
		}
	}
	
	public void onReset() {
	}
	
	public void removeListener(SeriesListener listener) {
		listeners.remove(listener);
	}
	
	public void removeRows(int fromRow, int toRow) {
		table.removeRows(fromRow, toRow);
	}
	
	public void setDataColumn(Column dataColumn) {
		this.dataColumn = dataColumn;
	}
	
	public boolean setValue(Column column, Object value, int index) {
		return table.setValue(column, value, index);
	}
	
	public DataSeries(Column identifier, Column[] columns) {
		// The identifier column is the table's sole key column. The locks below are read only
		// after the table exists.
		table = new ColumnTable(new Column[] { identifier }, columns, true, true);
		this.identifier = identifier;
		readLock = table.getReadLock();
		writeLock = table.getWriteLock();
	}
	
	public void setVersion(long version) {
		this.version = version;
	}
	
	@Override
	public void setIdentifier(Identifier identifier) {
		table.setIdentifier(identifier);
	}
	
	public Object[] getValues(Column column) {
		return getObjectValues(false, column);
	}
	
	/**
	 * Listeners receive the change type and both values exactly as passed; nothing here checks
	 * that they differ.
	 */
	public synchronized void fireChange(ChangeType type, Object oldValue, Object newValue) {
		for (SeriesListener listener : (List<SeriesListener>)listeners)
			listener.onValueChanged(this, type, oldValue, newValue);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Unlike getName, this falls back to the identifier's label when no explicit name has been
	 * set.
	 */
	public String getName2() {
		// Series made for charts carry their name as the identifier's label.
		return name != null ? name : getIdentifier().getLabel();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public Identifier getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(Identifier dataSource) {
		this.dataSource = dataSource;
	}
}
