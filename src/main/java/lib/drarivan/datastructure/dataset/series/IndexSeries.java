/*
 * Keeps an auto-incrementing long index as the key column, so rows can be appended without the
 * caller supplying a key. Each add path derives the next index from the last row's value plus one,
 * or 0 when empty. addRow fills a null index slot in place, while addRowToColumns prepends the
 * index column when the caller omitted it. The index column's position is resolved once and
 * cached.
 */
package lib.drarivan.datastructure.dataset.series;

import lib.drarivan.datastructure.dataset.table.ArrayUtil;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable.ColumnHandle;
import lib.drarivan.datastructure.datatype.DataTypes;

public class IndexSeries extends DataSeries {
	public static final Column indexColumn = new Column("INDEX", DataTypes.longType, 0L, "Index");
	public static final Column[] indexColumns = { indexColumn };
	private ColumnHandle indexInfo = null;
	
	/**
	 * If the last row holds 7 the new row gets 8; an empty series starts at 0.
	 */
	private Long nextIndexValue() {
		return isEmpty() ? 0L : (1L + (Long)getValue(indexColumn, size() - 1));
	}
	
	@Override
	public boolean addRow(Object[] values) {
		int idxPos = indexPosition();
		// The caller's array is changed in place; a non-null index value is kept as given.
		if ((idxPos >= 0) && (idxPos < values.length) && (values[idxPos] == null))
			values[idxPos] = nextIndexValue();
		
		return super.addRow(values);
	}
	
	@Override
	public boolean addRowToColumns(Column[] colsToAdd, Object[] values) {
		int idxPos = Column.indexOf(indexColumn.getName(), colsToAdd);
		if (idxPos < 0) {
			colsToAdd = (Column[])ArrayUtil.concat(new Column[] { indexColumn }, colsToAdd);
			values = ArrayUtil.concat(new Object[] { nextIndexValue() }, values);
		}
		
		return super.addRowToColumns(colsToAdd, values);
	}
	
	private int indexPosition() {
		if (indexInfo == null)
			indexInfo = getColumnInfos(new Column[] { IndexSeries.indexColumn })[0];
		return indexInfo.index;
	}
	
	@Override
	public String getTypeName() {
		return "TABLE-SERIES";
	}
	
	public IndexSeries(String title) {
		super(indexColumn, indexColumns);
		getIdentifier().setLabel(title);
	}
	
	public IndexSeries() {
		this(null);
	}
}
