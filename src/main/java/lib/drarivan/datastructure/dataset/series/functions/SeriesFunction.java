/*
 * Declares the contract for functions over a time series, plus two FunctionSeries implementations
 * that serve as their inputs and outputs. NamedSeriesFunction is a writable, date-keyed series
 * whose writes and deletions fire change events. ComputedSeries is a read-only view of one column
 * of another series and passes every read to it. OutOfRangeException reports lag or index lookups
 * before or past the available rows.
 */
package lib.drarivan.datastructure.dataset.series.functions;

import lib.drarivan.datastructure.dataset.series.DataSeries.ChangeType;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;
import app.model.Identifiable;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;

import java.util.Date;
import java.util.concurrent.locks.Lock;

//******************************************************************************
//	Series function type
//******************************************************************************
public interface SeriesFunction extends Identifiable,ParameterSetProvider
{
	//******************************************************************************
	//	Public API 
	//******************************************************************************
	public FunctionSeries getVariable(String name);

	@Override
	public ParameterSet[] getSets();

	public Parameter getField();

	public boolean isEmpty();
	
	public Parameter[] getAllParameters();

	public void initialize(TimeSeries cmItem,Column sec);

	public void destroy();

	//******************************************************************************
	//	Type Declarations 
	//******************************************************************************
	public interface FunctionSeries extends app.chart2.TimeSeries
	{
		/**
		 * Callers in this package decode a negative result as -(insertion point)-1.
		 */
		public int indexOf(Date lastDate2);

		public double valueAt(Date d);

		public void clear();

		public void removeBefore(Date d);

		public double get(int i);

		public String getName3();

		public int size();

		public void setValue(Date period, double pi);

		public TimeSeries getSeries();
		
	}
	
	/**
	 * Holds its own rows; getName3 returns the name given at construction, while the series label
	 * comes from the identifier.
	 */
	public class NamedSeriesFunction extends XYTimeSeries implements FunctionSeries
	{
		protected String name2=null;
		
		public NamedSeriesFunction(Identifier identifier,String name) {
			super(identifier.getLabel());
			super.setIdentifier(identifier);
			this.name2=name;
		}
		@Override
		public int indexOf(Date t) {
			return super.findIndex(t);
		}
		
		@Override
		public double valueAt(Date t) 
		{
			return getValueAt(t);
		}
		
		@Override
		public void removeBefore(Date t)
		{
			int size=size();
			// Acts only when the series is non-empty and its last date is not before t. It finds
			// the row at or after t, passes the span from there to the last row to removeRows,
			// then fires Delete with that span's dates. For rows d0 to d4 and t between d1 and d2,
			// the span is rows 2 to 4.
			if(!isEmpty2() && !getDate(size-1).before(t))
			{
				int indexA=indexOf(t);
				int indexB=size()-1;
				if(indexA<0) indexA=-indexA-1;
				if(indexA>=size()) indexA=indexB;

				Date from=getDate(indexA);
				Date to=getDate(indexB);
				removeRows(indexA, indexB);
				fireChange(ChangeType.Delete,from,to);
			}
			
		}

		@Override
		public String getName3() {
			return name2;
		}

		@Override
		public TimeSeries getSeries() {
			return this;
		}
		
		@Override
		public void setValue(Date period, double pi) {
			// A negative result from setOrAddValue is reported as Create and any other result as
			// Update, with period as both bounds.
			int replaced=setOrAddValue(period, pi);
			fireChange(replaced<0?ChangeType.Create:ChangeType.Update,period,period);

		}
		
		@Override
		public void clear() {
			super.clear();
			// Listeners are notified only after the rows are cleared.
			notifyListeners();
		}

		@Override
		public double get(int i) {
			return getValueAt(i);
		}

	}
	
	
	//******************************************************************************
	//	Function
	//******************************************************************************
	public class ComputedSeries implements FunctionSeries
	{
		/**
		 * column is the handle used for reads; table keeps the Column it was taken from.
		 */
		protected ColumnTable.ColumnHandle column;
		protected Column table;
		protected String name;
		protected TimeSeries series;
		
		/**
		 * Only app.chart2.TimeSeries are accepted. The first column handle returned for field is used.
		 */
		public ComputedSeries(String name,TimeSeries instrument,Column field) {

			// The check is against the chart TimeSeries type, not the declared parameter type.
			if(!(instrument instanceof app.chart2.TimeSeries))
				throw new IllegalArgumentException("Time series '"+instrument+"' is not plottable.");

			this.column=instrument.getColumnInfos(field)[0];
			this.name=name;
			this.series=instrument;
			this.table=field;
		}
		@Override
		public int indexOf(Date t) {
			return series.findIndex(t);
		}
		
		@Override
		public double valueAt(Date t) 
		{
			return series.getDoubleValueAt(column, t);
		}
		
		@Override
		public double getY(int index) {
			return get(index);
		}

		/**
		 * clear, removeBefore and setValue do nothing here, so the view never changes the
		 * underlying rows.
		 */
		@Override
		public void clear() {
			//NOP
		}

		@Override
		public double get(int i) {
			return series.getDoubleValue(column,i);
		}

		@Override
		public int length() {
			return size();
		}

		@Override
		public int size() {
			return series.size();
		}
		@Override
		public Lock getWriteLock() 
		{
			return series.getWriteLock();
		}
		@Override
		public ParameterSet[] getSets() 
		{
			return new ParameterSet[] {};
		}
		@Override
		public void setIdentifier(Identifier instrument) {
			// Identifier calls go to the underlying series, so setting one here relabels that
			// series.
			series.setIdentifier(instrument);		
		}
		@Override
		public Identifier getIdentifier() {
			return series.getIdentifier();
		}
		@Override
		public String getName2() {
			return series.getName2();
		}
		@Override
		public double getX(int i) {
			// X is the row's date in epoch milliseconds.
			return getDate(i).getTime();
		}
		@Override
		public void removeBefore(Date t) 
		{
			//NOP
		}
		@Override
		public String getName3() {
			return name;
		}
		@Override
		public TimeSeries getSeries() {
			return series;
		}
		@Override
		public Date getDate(int i) 
		{
			return series.getDate(i);
		}
		@Override
		public void setValue(Date period, double pi) 
		{
			//NOP
		}
	}
	
	/**
	 * A subclass of IllegalArgumentException, so handlers for that type catch it too.
	 */
	public class OutOfRangeException extends IllegalArgumentException
	{

		public OutOfRangeException(String string) {
			super(string);
			
		}
	}
	
}
