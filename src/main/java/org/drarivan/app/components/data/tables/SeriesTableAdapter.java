/*
 * Supplies TextView cells from a DataSeries to a FixedHeaderTableView, where row or column index
 * -1 addresses the fixed header row or label column. The first entry of the column list is not a
 * data column: its values fill the label side and its label fills the corner cell. transposed
 * swaps which axis holds series rows and which holds columns. getView can mirror either axis
 * before createCell formats, colours and styles the cell. The setters only store flags, which are
 * read each time a cell is built, and the series write lock is held during that build.
 */
package org.drarivan.app.components.data.tables;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;

import org.drarivan.app.R;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;

import app.style.Color2;

public class SeriesTableAdapter extends FixedHeaderTableView.TableAdapter.BaseTableAdapter {

	private final Context context;

	private DataSeries series;
	private boolean transposed;

	private final int columnWidth;
	private final int rowHeight;
	private int labelWidth;
	
	/**
	 * Optional background colouring for body cells. Null keeps the default cell background.
	 */
	private ColorScale colorScale;
	private int headerStyle = 0;
	
	/**
	 * The first entry serves as the label column, so data column i is columns[i+1].
	 */
	private Column[] columns = new Column[0];
	/**
	 * Cells of these columns, headers included, get bold text and the same background resource as
	 * header cells.
	 */
	private Column[] highlighted = new Column[0];

	private boolean boldHeaders = false;
	private boolean showChanges = false;
	private boolean formatAsPercent = false;
	private boolean reversed = false;
	private boolean reverseColumns = false;
	private boolean useHtml = false;
	private boolean hideNaN = false;
	
	/**
	 * Maps a cell's data type and value to a background colour, or to null for no colour.
	 */
	public static interface ColorScale {
		Color2 getStyle(DataType type, Object value);
	}
	
	/**
	 * Colours numeric cells by where they fall between min and max on a 16-step gradient built
	 * from the two sign colours.
	 */
	public static class HeatMapColorScale implements ColorScale {

		double min, max;
		boolean ignoreZero;
		boolean restrictToTables;
		
		/**
		 * Static, so each constructor call rebuilds the gradient that every instance shares.
		 */
		protected static final Color2 palette[] = new Color2[16];
		
		@Override
		public Color2 getStyle(DataType type, Object value) {
			if(!(value instanceof Number)) 
				return null;
			
			if(ignoreZero && ((Number)value).doubleValue()==0.0) 
				return null;
		
			if(restrictToTables && !(type instanceof DoubleType.PercentType)) 
				return null;

			boolean negateValue = type instanceof DoubleType.PercentRiskType;
			
			if(DoubleType.isNullOrNonFinite((Number)value)) return null;
			
			double dval = negateValue ? -Math.abs(((Number)value).doubleValue()) : ((Number) value).doubleValue();
			return Color2.pickFromGradient(palette, false, min, max, dval);
		}
		
		/**
		 * sFactor multiplies each RGB channel, truncated to int, and bFactor multiplies the
		 * opacity. For example, opacity 1 with bFactor 0.8 becomes 0.8.
		 */
		public Color2 scaled(Color2 value, float bFactor, float sFactor) {
			return new Color2(
					(int)(value.getRed()*sFactor),
					(int)(value.getGreen()*sFactor),
					(int)(value.getBlue()*sFactor),
					value.getOpacity()*bFactor);
		}
		
		public HeatMapColorScale(Context c, double min, double max, boolean ignoreZero, boolean restrictToTables ) {
			this.min = min;
			this.max = max;
			this.ignoreZero = ignoreZero;
			this.restrictToTables = restrictToTables;
			Color2 colorHigh = new Color2(QuoteText.signColor(c, false));
			Color2 colorLow = new Color2(QuoteText.signColor(c, true));
			// Entries 0–7 take the colour from signColor(c, true), with opacity falling from 1 to
			// 0.125 in steps of 1/8. Entries 15 down to 8 take the other colour in the same way.
			// The faintest entries therefore meet at indices 7 and 8, and the strongest end at
			// opacity 0.8 after scaling.
			for(int i=0; i<8; i++) {
				float frac = 1 - i / 8f;
				palette[i] = scaled(new Color2(
						colorLow.getRed(),
						colorLow.getGreen(),
						colorLow.getBlue(),
						frac), 0.8f, 0.90f);
				
				palette[15-i] = scaled(new Color2(
						colorHigh.getRed(),
						colorHigh.getGreen(),
						colorHigh.getBlue(),
						frac), 0.8f, 0.90f);
			}
		}
	}

	/**
	 * Takes the column list from the series. Cells are 100 by 46 dp, and the label column starts
	 * at one and a half column widths, which is 150 dp.
	 */
	public SeriesTableAdapter(Context context, DataSeries series, boolean transposed) {
		this.context = context;
		this.series = series;
		this.transposed = transposed;

		setSeries(series, true);
		
		columnWidth = UiHelper.dpToPx(context, 100);
		rowHeight = UiHelper.dpToPx(context, 46);
		
		labelWidth = columnWidth+(columnWidth/2);
	}

	public int getColumnWidth() {
		return columnWidth;
	}
	
	public boolean isShowChanges() {
		return showChanges;
	}

	public void setBoldHeaders(boolean boldHeaders) {
		this.boldHeaders = boldHeaders;
	}

	public void setShowChanges(boolean showChanges) {
		this.showChanges = showChanges;
	}
	
	public void setUseHtml(boolean useHtml) {
		this.useHtml = useHtml;
	}
	
	public void setColorScale(ColorScale scale) {
		this.colorScale = scale;
	}
	
	public void setHeaderStyle(int styleRes) {
		this.headerStyle = styleRes;
	}
	
	public void setHideNaN(boolean hideNaN) {
		this.hideNaN = hideNaN;
	}
	
	public void setFormatAsPercent(boolean formatAsPercent) {
		this.formatAsPercent = formatAsPercent;
	}
	
	public void setHighlighted(Column... columns) {
		this.highlighted = columns;
	}
	
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}
	
	public void setReverseColumns(boolean reverseColumns) {
		this.reverseColumns = reverseColumns;
	}

	/**
	 * With absolute, label0Width is already in pixels; otherwise it is converted from dp.
	 */
	public void setLabelWidth(int label0Width, boolean absolute) {
		this.labelWidth = absolute ? label0Width : UiHelper.dpToPx(context, label0Width);
	}
	
	/**
	 * With updateColumns false, the current column list is kept, for example one set by
	 * setColumns. A null series leaves the columns unchanged and makes the adapter empty.
	 */
	public void setSeries(DataSeries series, boolean updateColumns) {
		if(series!=null && updateColumns) {
			this.columns = series.getColumns();
		}
		this.series = series;
	}
	
	public void setColumns(Column... columns) {
		this.columns = columns;
	}

	/**
	 * row and col are positions after any mirroring, and transposed swaps them so that rowIndex is
	 * always the series row and colIndex the data column. On the column side, -1 reads columns[0],
	 * whose values serve as row labels. On the row side, -1 shows the column label, so the corner
	 * cell is columns[0]'s label.
	 */
	private View createCell(int row, int col, View existing, ViewGroup parent) {
		int rowIndex = transposed ? col : row; 
		int colIndex = transposed ? row : col;

		if(columns.length == 0) return newCell(false);

		// the first column is skipped, index -1 addresses the header
		Column column = columns[colIndex+1];

		Object value = null;
		// Stays "-" when no branch below produces text, for example a column the series lacks, row
		// 0 in change mode, or a hidden non-finite number.
		String displayValue = "-";

		if(rowIndex == -1) {
			displayValue = column.getLabel();
		} else {
			if(series.containsColumn(column)) 
				value = series.getValue(column, rowIndex);

			Object prev = null;

			// Change mode shows value / previous value - 1 as a signed percent; for example, 110
			// after 100 gives 0.1, formatted from 10. Row 0 has no predecessor, and a zero
			// predecessor under a non-zero value gives an infinite ratio, so both leave "-".
			if(showChanges && value instanceof Number) {
				if(rowIndex!=0)
					prev = series.getValue(column, rowIndex-1);

				if(prev instanceof Number) {
					double dVal = (((Number)value).doubleValue() / ((Number)prev).doubleValue()) - 1;
					if(!Double.isInfinite(dVal)) {
						displayValue = DoubleType.PercentType.signedPercentFormat.format(100 * dVal);
					}
				}
			} else if(formatAsPercent && value instanceof Number && !column.getDataType().typeName().equals(DataTypes.percentType.typeName())) {
				if(!(hideNaN && DoubleType.isNullOrNonFinite((Number)value))) 
					displayValue = DoubleType.trim1dp(((Number) value).doubleValue());
			} else if(!(value instanceof Number && hideNaN && DoubleType.isNullOrNonFinite((Number)value))) {

				if(value != null) {
					displayValue = column.getDataType().display(value);
				}
			}
		}

		// Recycled views keep their earlier styling, so the typeface, text colour and background
		// are reset below before this cell's own styling.
		TextView tv = (TextView) existing;
		if(tv == null)
			tv = newCell(false);

		tv.setText(useHtml ? Html.fromHtml(String.valueOf(displayValue)) : String.valueOf(displayValue));
		tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL));

		if(rowIndex != -1 && colIndex != -1) {
			UiHelper.setTextColorRes(context, R.attr.colorTextSecondary, tv);

			tv.setBackgroundResource(2131165600);

			// The colour scale overrides the plain body background. Header cells are never
			// coloured.
			if(colorScale!=null && value!=null) {
				Color2 cellColor = colorScale.getStyle(column.getDataType(), value);

				if(cellColor!=null) {
					tv.setBackgroundColor(cellColor.getArgb());
				}
			}
		} else {
			UiHelper.setTextColorRes(context, headerStyle!=0 ? headerStyle : R.attr.colorTextSecondary, tv);
			UiHelper.setVerticalPaddingDp(context, 8, tv);
			UiHelper.setFontFamily(context, R.attr.tableFontFamily, tv);

			tv.setBackgroundResource(2131165601);

			if(boldHeaders)
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		}

		// Highlighting is by column, so in the transposed layout it marks a row. It is applied
		// after the other styling and so takes precedence.
		for(int j=0; j<highlighted.length; j++) {
			if(highlighted[j].equals(column)) {
				tv.setBackgroundResource(2131165601);
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				break;
			}
		}
		
		return tv;
	}
	
	@Override
	public int getRowCount() {
		// When transposed, each data column is a row; otherwise each series entry is.
		return series == null ? 0 : (transposed ? columns.length-1 : series.size());
	}


	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int row, int col, View existing, ViewGroup parent) {
		// Without a series, every cell is a blank TextView.
		if(this.series == null) return newCell(false);
		
		try {
			series.getWriteLock().lock();

			// reversed mirrors the column position and reverseColumns mirrors the row position,
			// leaving the -1 headers in place. For example, with 5 columns, position 0 reads
			// column 4.
			if(reversed && col!=-1)
				col = getColumnCount()-1-col;
			if(reverseColumns && row!=-1)
				row = getRowCount()-1-row;
			return createCell(row, col, existing, parent);
		} catch(Exception ex) {
			ex.printStackTrace();
			return UiHelper.createLabel(context, "Error");
		} finally {
			// Unlocking in finally releases the lock even when building the cell fails, in which
			// case an "Error" label is returned.
			this.series.getWriteLock().unlock();
		}
	}

	/**
	 * Base cell for new cells and empty states. selectable picks between the body and header
	 * background resources.
	 */
	public TextView newCell(boolean selectable) {
		TextView v = new TextView(context);

		v.setGravity(Gravity.CENTER_VERTICAL);
		UiHelper.setTextSizeRes(context, 2131100454, v);
		UiHelper.setPadding(context, 6, 4, 6, 4, v);
		
		v.setBackgroundResource(selectable ? 2131165600 : 2131165601);

		return v;
	}

	@Override
	public int getItemViewType(int row, int col) {
		return 0;
	}

	@Override
	public int getColumnCount() {
		if(series==null) return 0;
		
		// Mirrors getRowCount: when transposed, series entries become columns.
		return transposed ? series.size() : columns.length-1;
	}


	@Override
	public int getHeight(int row) {
		return rowHeight;
	}

	@Override
	public int getWidth(int col) {
		// Index -1 is the fixed label column.
		return col == -1 ? labelWidth : columnWidth;
	}

	@Override
	public String toString() {
		// Names the table by the series' getName2, or "Empty Table" when there is no series.
		return series==null ? "Empty Table" : series.getName2();
	}
}
