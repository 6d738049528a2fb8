/*
 * Builds key/value views from a TableData model: a vertical layout with an optional title bar, an
 * optional note, and a KeyValueTable grid whose rows after the third can be collapsed and expanded
 * with a button. createModel adapts a KeyValueSeries to TableData by reading only its first
 * category. The static helpers either wrap that model in an ExpandableTable or, for profiles,
 * stack title bars and value labels through buildRows. formatValue turns values into text and is
 * shared with KeyValueTable.setValue, so later updates are formatted like the first cells.
 * GridTable places the label/value cells into TableRows with a fixed column count.
 */
package org.drarivan.app.components.data.tables;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.UiHelper.TitleBar;

public class ExpandableTable extends LinearLayout {
	/**
	 * Source of one table: its columns in display order, a value for each column, an optional
	 * header and note, and whether blank values are left out of the grid.
	 */
	public static interface TableData {
		String getHeader();
		String getNote();
		
		List<Column> getColumns();
		Object getValue(Column col);
		
		boolean isHideBlank();
	}

	/**
	 * Header bar added as the first child. It is hidden when the model has no header, and it is
	 * the scroll target when rows are expanded.
	 */
	private TitleBar title;
	
	/**
	 * Returns null for null or whitespace-only text, so callers can skip adding a view. HTML
	 * markup is reduced to plain text, and the raw text is used if fromHtmlSafe returns null.
	 * quote chooses between the two resource ids that KeyValueTable uses for its label and value
	 * cells.
	 */
	protected static TextView createLabel(Context context, String text, boolean quote) {
		if(text==null || text.trim().isEmpty()) return null;
		Spanned span = UiHelper.fromHtmlSafe(text);
		TextView str = UiHelper.createStyledLabel(context, span!=null?span.toString():text, 
				quote ? 2131100454 : 2131100457, 
				R.attr.colorTextPrimary, 8);
		UiHelper.setFontFamily(context, R.attr.tableFontFamily, str);
        str.setLetterSpacing(0.02f);
        return str;
	}
	
	
	/**
	 * Wraps a map as a model with no header and no note. Columns follow the map's key iteration
	 * order and are copied into a new list on each getColumns call. The grid is built with no
	 * border, no compact formatting and no NaN hiding.
	 */
	public static KeyValueTable fromMap(Context context, Map<Column, Object> map, int cols, boolean hideBlank) {
		return new KeyValueTable(context, new ExpandableTable.TableData() {
			@Override
			public Object getValue(Column col) {
				return map.get(col);
			}
			@Override
			public boolean isHideBlank() {
				return hideBlank;
			}
			@Override
			public String getHeader() {
				return null;
			}
			@Override
			public List<Column> getColumns() {
				return new ArrayList<>(map.keySet());
			}
			@Override
			public String getNote() {
				return null;
			}
		}, cols, false, false, false);
	}
	
	/**
	 * The description column is removed from the grid because createModel shows it as the note
	 * instead.
	 */
	public static ViewGroup createSeriesView(Context context, KeyValueSeries data, String title, int columns, boolean hideBlank) {
		List<Column> columnList = columnsExcept(data, KeyValueSeries.DESCRIPTION_COLUMN);
		return createFilteredSeriesView(context, data, columnList, title, columns, hideBlank);
	}
	
	public static ViewGroup createFilteredSeriesView(Context context, KeyValueSeries data, List<Column> columnList, String title, int columns, boolean hideBlank) {
		// A series with no categories yields an empty layout, since createModel would return null
		// for it.
		if(data.getCategories().length==0) return new LinearLayout(context);

		return createFromModel(context, createModel(data, columnList, title, hideBlank) , columns);
	}
	
	public static ViewGroup createFromModel(Context context, TableData data, int columns) {
		return new ExpandableTable(context, data, columns);
	}
	
	/**
	 * Shows every value column, description included, as a vertical list of title bars and values
	 * instead of a collapsible grid.
	 */
	public static ViewGroup createProfileView(Context context, KeyValueSeries data, boolean labelOnLeft, boolean compact, boolean hideNaN) {
		if(data.getCategories().length==0) return new LinearLayout(context);
		List<Column> columnList = Arrays.asList(data.getValueColumns());
		TableData model = createModel(data, columnList, "Profile", false);
		return buildRows(context, model, compact, hideNaN);
	}
	
	
	/**
	 * Each column produces a title bar, using the column label or its name when the label is
	 * blank, followed by its formatted value. String values that StringType treats as blank are
	 * skipped entirely. A null model gives an empty container.
	 */
	public static ViewGroup buildRows(Context context, TableData model, boolean compact, boolean hideNaN) {
		
		ViewGroup table = UiHelper.createVerticalRow(context);
		if(model==null) return table;
		
		List<Column> columns = model.getColumns();
		for(int i=0; i<columns.size(); i++) {
			Column c = columns.get(i);
			Object value = model.getValue(c);
			
			String title = c.getLabel();
			
			if(value instanceof String && StringType.isBlank((String)value)) continue;
			
			// The padded spacer depends on the list index, so every column after index 0 gets one,
			// whether or not earlier columns were skipped.
			if(i!=0) {
				LinearLayout row = UiHelper.createVerticalRow(context);
				UiHelper.setPadding(context, 0, 8, 0, 0, row);
				table.addView(row);
			}
			
			if(title==null || title.trim().isEmpty()) title = c.getName();
			
			table.addView(new TitleBar(context, false, true, true, title));
			TextView label = createLabel(context, formatValue(value, c, compact, hideNaN), false);
			// createLabel returns null for blank text, and then only the title bar appears.
			if(label!=null) table.addView(label, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		}
		
		return table;
	}
	
	
	
	/**
	 * Returns a new mutable list of the series' value columns, with every occurrence of each
	 * excluded column removed.
	 */
	public static List<Column> columnsExcept(KeyValueSeries data, Column... exclude) {
		List<Column> columnList = new ArrayList<>();
		columnList.addAll(Arrays.asList(data.getValueColumns()));
		columnList.removeAll(Arrays.asList(exclude));
		return columnList;
	}
	
	
	/**
	 * In compact mode, numbers of any non-percent type go through trim1dp, or become "-" when
	 * hideNaN is set and the number is null or non-finite. Percent columns fall through to their
	 * data type's display. Otherwise a non-finite number under hideNaN becomes "-", a null value
	 * becomes "-", and anything else is rendered by the column's data type with HTML stripped. If
	 * any step throws, String.valueOf(value) is shown.
	 */
	private static String formatValue(Object value, Column c, boolean compact, boolean hideNaN) {
		try {
			if(compact && value instanceof Number && !c.getDataType().typeName().equals(DataTypes.percentType.typeName())) {
				if(hideNaN && DoubleType.isNullOrNonFinite((Number)value)) 
					return "-";
				return DoubleType.trim1dp(((Number) value).doubleValue());
			}
			
			if(value instanceof Number && hideNaN && DoubleType.isNullOrNonFinite((Number)value)) 
				return "-";
			
			String display = c.getDataType().display(value);
			return value!=null ? (display==null ? null : Html.fromHtml(display).toString()) : "-";
		} catch(Exception ex) {
			ex.printStackTrace();
			return String.valueOf(value);
		}
	}
	
	
	/**
	 * Reads only the first category, so each model describes one record. Columns absent from the
	 * series report null. The note is the description column's value cast to String when the
	 * series has that column.
	 */
	public static TableData createModel(KeyValueSeries data, List<Column> columns, String tableTitle, boolean hideBlank) {
		if(data.getCategories().length==0) return null;
		final String category = data.getCategories()[0];

		final Column descriptionColumn = KeyValueSeries.DESCRIPTION_COLUMN;
		return new TableData() {
			@Override
			public List<Column> getColumns() {
				return columns;
			}
			@Override
			public Object getValue(Column col) {
				return data.containsColumn(col) ? data.getValue(category, col) : null;
			}
			@Override
			public String getHeader() {
				return tableTitle;
			}
			@Override
			public String getNote() {
				return data.containsColumn(descriptionColumn) ? 
						(String) data.getValue(category, descriptionColumn):
						null;
			}
			@Override
			public boolean isHideBlank() {
				return hideBlank;
			}
		};
	}
	
	/**
	 * Variant with the border, title, compact and hideNaN flags all false.
	 */
	public ExpandableTable(Context context, TableData data, int columns) {
		this(context, data, columns, false, false, false, false);
	}
	
	
	/**
	 * Sets padding, not layout margins, with left and right at zero. The constructor calls it, and
	 * a headerless table then overrides the top again.
	 */
	public void applyMargins(int topDp, int bottomDp) {
		UiHelper.setPadding(getContext(), 0, topDp, 0, bottomDp, this);
	}
	
	
	
	public ExpandableTable(Context context, TableData data, int columns, boolean border, boolean title, boolean compact, boolean hideNaN) {
		super(context);
		
        setGravity(Gravity.RIGHT);
        setOrientation(LinearLayout.VERTICAL);
        applyMargins(28, 0); 
		
		this.title = new TitleBar(context, border, !title, true, null);
		addView(this.title);
        
		// A null model leaves only the title bar.
		if(data==null) return;
		String tableTitle = data.getHeader();

		// With no header, the top padding drops from 28 to 14 and the bottom stays 0.
		if(tableTitle==null || tableTitle.trim().isEmpty()) {
			this.title.setVisibility(View.GONE);
			UiHelper.setPadding(context, 0, 14, 0, 0, this);
		} else {
			this.title.titleView.setText(String.valueOf(tableTitle));
		}
		
		TextView note = createLabel(context, data.getNote(), true);
		if(note!=null) addView(note, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	
		final KeyValueTable table = new KeyValueTable(context, data, columns, title, compact, hideNaN);
		
		// Counted before the grid is attached and never updated. Each child is a TableRow of up to
		// `columns` cells, so collapsing hides whole rows. For example, 9 entries in 2 columns
		// give 5 rows, and the 4th and 5th rows are hidden.
		final int childCount = table.getChildCount();

		addView(table);
		
		
		final ImageButton morebtn = UiHelper.createIconButton(context, 0);
		// toggles the visibility of all rows after the third one
		final OnClickListener l =  new OnClickListener() {
			// Set to the opposite of the start state because the constructor calls onClick once.
			// With 3 or more rows it starts true, and that first call collapses it.
			boolean isMore = childCount>=3;
			@Override
			public void onClick(View v) {
				isMore = !isMore;
				// Toggles rows from index 3 on. The loop is empty when there are 3 or fewer rows,
				// which is also when the button stays hidden.
				for(int i=Math.min(3, childCount); i<childCount; i++) {
					View vi = table.getChildAt(i);
					vi.setVisibility(isMore ? VISIBLE : GONE);
				}
				morebtn.setImageResource(isMore ? 2131165310 : 2131165319);
				// Scrolls only on a real click (v non-null), not on the first collapse run from
				// the constructor.
				if(isMore && v!=null) 
					UiHelper.scrollToViewLater(ExpandableTable.this.title.titleView);
			}
		};
		// start collapsed
		l.onClick(null);
		
		
		
		morebtn.setOnClickListener(l);

		// Shown only when there is a 4th row to collapse.
		morebtn.setVisibility(childCount<=3 ? GONE : VISIBLE);
		morebtn.setBackgroundResource(2131165600);
		addView(morebtn, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		
	}
	

	
	public TitleBar getTitle() {
		return title;
	}
	
	/**
	 * Table layout that places a flat list of cell views into TableRows of a fixed column count,
	 * with equal weights.
	 */
	public static class GridTable extends TableLayout {
		public GridTable(Context context) {
			super(context);
		}

		/**
		 * Background resource applied to every cell container. With 0, setBackgroundResource
		 * removes any background.
		 */
		public int cellBackground = 0;
		public int cellPadding = 1;
		
		/**
		 * Replaces any existing rows. columns must be at least 1 whenever viewList is non-empty,
		 * otherwise i never advances. Each view is wrapped in a padded FrameLayout with width 0
		 * and weight 1/columns. For example, 7 views in 3 columns give rows of 3, 3 and 1 cells.
		 */
		public void layoutCells(View[] viewList, int columns, boolean border) {
			removeAllViews();
			
			setShrinkAllColumns(true);
			setStretchAllColumns(true);

			// Disabling CHANGING keeps the appear and disappear animations for rows the expand
			// button shows or hides, but skips animating bounds changes of the layout.
			LayoutTransition ltrans = new LayoutTransition();
			ltrans.disableTransitionType(LayoutTransition.CHANGING);
			setLayoutTransition(ltrans);

			for(int i=0; i<viewList.length; i+=columns) {
				if(i>=viewList.length) break;

				TableRow row = new TableRow(getContext());
				for(int j=i; j<i+columns && j<Math.min(i+columns, viewList.length); j++) {
					FrameLayout layoutInner = new FrameLayout(getContext());
					layoutInner.addView(viewList[j]);

					viewList[j].setBackgroundResource(cellBackground);

					UiHelper.setPadding(getContext(), cellPadding, cellPadding, cellPadding, cellPadding, layoutInner);

					row.addView(layoutInner, new TableRow.LayoutParams(0,  LayoutParams.WRAP_CONTENT, 1f/columns));
				}
				addView(row);
			}
		}
		
		/**
		 * Pairs labels[i] with values[i] in a right-aligned vertical container, label on top, then
		 * lays the containers out as cells. Both arrays must have the same length. With border,
		 * each label gets the bar background colour, while layoutCells sets the container's
		 * background from cellBackground.
		 */
		public void addLabeledRows(View[] labels, View[] values, int columns, boolean border) {
			LinearLayout listKeys[] = new LinearLayout[labels.length];
			for(int i=0; i<values.length; i++) {						
				listKeys[i] = new LinearLayout(getContext());
				
				listKeys[i].setGravity(Gravity.RIGHT);

				listKeys[i].setOrientation(LinearLayout.VERTICAL);

				UiHelper.setPadding(getContext(), 2, 6, 2, 6, listKeys[i]);

				if(border) UiHelper.setBackgroundColors(getContext(), R.attr.colorBarBackground, labels[i]);

				listKeys[i].addView(labels[i]);

				listKeys[i].addView(values[i]);
			}
	
			layoutCells(listKeys, columns, border);
		}
	}
	
	/**
	 * Grid of label/value cells built from a TableData model. Its value views can be updated later
	 * through setValue.
	 */
	public static class KeyValueTable extends GridTable	{
		private boolean hideNaN;
		private boolean compact;
		
		/**
		 * Holds a value view for every model column, including columns left out of the grid as
		 * blank. With duplicate columns, the last view wins.
		 */
		private Map<Column, TextView> valueViews = new HashMap<>();
		/**
		 * Only null and whitespace-only strings count as blank. Numbers, including NaN, are always
		 * kept.
		 */
		private boolean isBlank(Object obj) {
			if(obj==null) return true;
			if(obj instanceof String) return ((String) obj).trim().isEmpty();
			return false;
		}
		
		/**
		 * Reformats with this table's own compact and hideNaN flags. A column without a view is
		 * ignored, and a column hidden as blank is updated but does not become visible.
		 */
		public void setValue(Column c, Object value) {
			TextView v = valueViews.get(c);
			if(v!=null) {
				v.setText(formatValue(value, c, compact, hideNaN));
			}
		}
		
		public KeyValueTable(Context context, TableData data, int columns, boolean border, boolean compact, boolean hideNaN) {
			super(context);
			this.compact = compact;
			this.hideNaN = hideNaN;
			
			List<Column> dataColumns = data.getColumns();

			List<View> listKeysList = new ArrayList<>();
			List<View> listValuesList = new ArrayList<>();
			
			for(int it=0; it<dataColumns.size(); it++) {
				Column column = dataColumns.get(it);
				
				Object value = data.getValue(column);

				String labelText = column.getLabel();
				if(labelText==null || labelText.trim().isEmpty()) labelText = column.getName();
				
				TextView labelView = UiHelper.createStyledLabel(context, labelText, 2131100454, R.attr.colorTextPrimary, 8);
				TextView valueView = UiHelper.createStyledLabel(context, formatValue(value, column, compact, hideNaN), 2131100457, R.attr.colorTextSecondary, 0);
				
				UiHelper.setFontFamily(context, R.attr.tableFontFamily, labelView);

				valueViews.put(column, valueView);
				
				// Blank values are dropped only when the model asks for it, and the views are
				// created and registered either way.
				if(!(data.isHideBlank() && isBlank(value))) {
					listKeysList.add(labelView);
					listValuesList.add(valueView);
				}
			}

			addLabeledRows(
					listKeysList.toArray(new TextView[listKeysList.size()]),
					listValuesList.toArray(new TextView[listValuesList.size()]),
					columns, border);
		}
	}
}
