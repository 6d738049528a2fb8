/*
 * Base for series keyed by a time-typed column, whose subclasses supply each row's date through
 * getDate. It adds date-based lookup and writes, and a date range built from the first and last
 * rows. An annualization factor is stored as an attribute parameter and falls back to an attached
 * Periodicity when it is zero or unset. forEachValue walks another series' date and value columns
 * and hands each complete pair to a callback.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Calendar;
import java.util.Date;

import time.DateRange;
import time.Periodicity;
import time.TimeUnit;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable.ColumnHandle;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;
import app.params.Parameter;

public abstract class TimeSeries extends DataSeries {
	public static interface DateValueHandler {
		public void handle(Date date, Number value);
	}
	private String displayName = attributes.setParameterName("time-series", "Time Series");
	
	/**
	 * The default of 0.0 counts as unset, so getAnnualizationFactor then consults the calendar.
	 */
	protected Parameter annualizationFactor = attributes.addParameter("time-series:annualization", "Annualization Factor", DataTypes.doubleType, 0.0);
	
	protected Periodicity calendar = null;
	
	/**
	 * Scans every row through getDate and stops at the first match, so an empty series gives
	 * false; dayOfWeek uses Calendar constants such as Calendar.MONDAY.
	 */
	protected boolean containsDayOfWeek(int dayOfWeek) {
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < size(); i++) {
			cal.setTime(getDate(i));
			if (dayOfWeek == cal.get(Calendar.DAY_OF_WEEK)) {
				return true;
			}
		}
		
		return false;
	}
	
	public double getAnnualizationFactor() {
		// Negative stored values count by magnitude, so -52 yields 52; only a null or exact 0
		// defers to the calendar.
		double value = annualizationFactor.isNull() ? 0.0 : Math.abs(annualizationFactor.getDouble().doubleValue());
		if ((value == 0.0) && (calendar != null)) {
			value = calendar.getAnnualizationFactor();
		}
		return value;
	}
	
	public Periodicity getCalendar() {
		return calendar;
	}
	
	@Override
	public String getTypeName() {
		return "TIMESERIES";
	}
	
	public double getDoubleValueAt(ColumnHandle column, Date date) {
		// The date is looked up as the row key; a date that is not present throws instead of
		// returning a default.
		int row = indexOf(date);
		if (row < 0) { throw new IllegalArgumentException("Missing value at date '" + date + "' in time series '" + getTitle() + "'."); }
		return super.getDoubleValue(column, row);
	}
	
	public abstract Date getDate(int row);
	
	/**
	 * Return date range for the series
	 * 
	 * @return the range from the first to the last date, or null if the series is empty
	 */
	public DateRange getDateRange() {
		if (isEmpty())
			return null;
		// Only the first and last rows are read, so the range spans them in stored row order.
		DateRange range = new DateRange(getDate(0), getDate(size() - 1));
		range.setBounds(range.getStart(), range.getEnd());
		return range;
	}
	
	public void forEachValue(final DataSeries timeSeries, final Column dateColumn, final Column valueColumn, boolean sync,
			final DateValueHandler handler) {
		if (timeSeries == null) {
			return;
		}
		// With sync on, the other series' write lock is taken before this series' read lock; the
		// finally block releases both, even on the early returns.
		if (sync) {
			timeSeries.getWriteLock().lock();
			getReadLock().lock();
		}
		try {
			if ((timeSeries == null) || timeSeries.isEmpty()) {
				return;
			}
			
			if (!timeSeries.containsColumn(dateColumn) || !timeSeries.containsColumn(valueColumn)) {
				return;
			}
			
			for (int i = 0; i < timeSeries.size(); i++) {
				Date date = (Date)timeSeries.getValue(dateColumn, i);
				Number value = (Number)timeSeries.getValue(valueColumn, i);
				// Rows with a null date or a null value are skipped and never reach the handler.
				if ((date != null) && (value != null)) {
					handler.handle(date, value);
				}
			}
		} finally {
			if (sync) {
				timeSeries.getWriteLock().unlock();
				getReadLock().unlock();
			}
		}
	}
	
	public void setAnnualizationFactor(double value) {
		// Stored as a magnitude, so a value of -12 is kept as 12.
		annualizationFactor.setValue(Math.abs(value));
	}
	
	public void setCalendar(Periodicity calendar) {
		this.calendar = calendar;
	}
	
	/**
	 * A missing column is added first. The value is written only when a row with that date already
	 * exists; otherwise nothing changes.
	 */
	public void setValueAt(Column column, Date at, Double value) {
		if (!containsColumn(column)) {
			addColumns(column);
		}
		
		int row = findIndex(at);
		if (row >= 0)
			setValue(column, value, row);
	}
	
	public static Periodicity newCalendar(TimeUnit unit, int multiplier) {
		return new Periodicity(unit, multiplier);
	}
	
	@Override
	public String getTitle() {
		// Falls back to the identifier's id when the label-based title is blank.
		return StringType.isBlank(super.getTitle()) ? getIdentifier().getId() : super.getTitle();
	}
	
	public TimeSeries(Column timeIdentifier, Column[] columns) {
		super(timeIdentifier, columns);
		// The superclass builds the table first; only a time-typed identifier is accepted
		// afterwards.
		if (!(timeIdentifier.getDataType() instanceof TimeType)) { throw new IllegalArgumentException("Invalid identifier type: '"
				+ timeIdentifier.getDataType()); }
	}
}
