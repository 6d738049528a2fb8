/*
 * Builds a year-by-month table of reduced values for one or more named series. Each putSeries call
 * appends the name, its reducer and a year map together, so one series index points to the same
 * position in all three. It walks the series year by year, reducing each year's slice to one
 * number and, if asked, each month's slice into a twelve-slot array. The getters lay those maps
 * onto a shared grid running from the smallest first year to the largest last year of all series,
 * with zeros for years a series lacks. Quarterly figures come from the stored monthly values,
 * reduced with the series' own reducer.
 */
package lib.drarivan.platform.portfolio.performance;

import app.pca.TimeSeriesStats;
import time.DateUtils;
import time.Periodicity;
import time.TimeUnit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.platform.portfolio.DrawdownStatistics;

public class PerformanceTable {

	// one map per series: year -> { yearly value (Double), monthly values (double[12]) }
	private List periods = new ArrayList();
	private String[] names = new String[0];
	private Reducer[] reducers = new Reducer[0];
	/**
	 * Zero means no dated series has been added yet. Both bounds widen as series are added, and
	 * every grid has maxYear-minYear+1 rows, which is one row when no dates were ever seen.
	 */
	private int minYear = 0;
	private int maxYear = 0;
	/**
	 * Reducer given to series added through addSeries; putSeries takes its own.
	 */
	public Reducer reducer = new GrowthReducer();
	
	public interface Reducer {
		public double reduce(double[] series);
	}
	
	public static class LastValueReducer implements Reducer {

		@Override
		public double reduce(double[] series) {
			// An empty slice yields NaN instead of failing on the index.
			return (series.length == 0 ? Double.NaN : series[series.length-1]);
		}
		
	}
	
	public static class MinReducer implements Reducer {

		@Override
		public double reduce(double[] series) {
			return TimeSeriesStats.min(series);
		}
		
	}

	public static class MeanReducer implements Reducer {
		
		@Override
		public double reduce(double[] series) {
			return TimeSeriesStats.mean(series);
		}
		
	}
	
	public static class MaxReducer implements Reducer {
			
		@Override
		public double reduce(double[] series) {
			return TimeSeriesStats.max(series);
		}
		
	}

		
	public static class SumReducer implements Reducer {
		
		@Override
		public double reduce(double[] series) {
			return TimeSeriesStats.sum(series);
		}
		
	}
	
	public static class GrowthReducer implements Reducer {
		
		@Override
		public double reduce(double[] series) {
			double factor = DrawdownStatistics.meanReturn(series, false);
			// Subtracts one from the meanReturn result, so a value of 1.05 comes out as 0.05.
			return (factor - 1D);
		}
		
	}
	
	public static class SeriesResult {
		public Date[] dates = new Date[0];
		public double[] values = new double[0];
	}
	
	/**
	 * Splits the dated values into consecutive periods from the first to the last date and reduces
	 * each period's slice to one value stamped with the period date. An empty date array returns
	 * an empty result without visiting any period.
	 */
	public static SeriesResult aggregateByPeriod(Periodicity period, Reducer reducer, Date[] dates, double[] values) {
		SeriesResult result = new SeriesResult();
		if (dates.length == 0) return result;
		List dates2 = new ArrayList(dates.length);
		List values2 = new ArrayList(dates.length);
		DateUtils.iterateByPeriod(dates, dates[0], dates[dates.length-1], period, new DateUtils.PeriodVisitor() {

			@Override
			public void visit(Date[] dates, Date current, int fromIndex, int toIndex) {
				dates2.add(current);
				values2.add(reducer.reduce(TimeSeriesStats.subArray(values, fromIndex, toIndex)));
			}
			
		});
		result.dates = (Date[])dates2.toArray(new Date[dates2.size()]);
		result.values = DoubleType.toDoubleArray(values2.toArray());
		return result;
	}
	
	/**
	 * Builds a series-by-year matrix from the given element of each stored year entry; index 0 is
	 * the yearly value. A series with no entry for a year keeps 0 in that cell.
	 */
	private double[][] collectValues(int index) {
		double[][] prices = new double[periods.size()][maxYear-minYear+1];
		for (int i = 0; i < periods.size(); i++) {
			for (Iterator it = ((Map)periods.get(i)).keySet().iterator(); it.hasNext(); ) {
				int y = ((Integer)it.next()).intValue();
				prices[i][y-minYear] = (Double)((Object[])((Map)periods.get(i)).get(new Integer(y)))[index];
			}
		}
		return prices;
	}
	
	private double[] monthlyValues(Date[] dates, double[] values, Date start, Date end, final int year, final Reducer reducer) {
		final double[] monthly = new double[12];
		DateUtils.iterateByPeriod(dates, start, end, new Periodicity(TimeUnit.Month, 1), new DateUtils.PeriodVisitor() {
			@Override
			public void visit(Date[] source, Date current, int fromIndex, int toIndex) {
				// Months that belong to a neighbouring year are skipped, so only this year's
				// twelve slots are filled; slots for months with no visit stay 0.
				if (DateUtils.getYear(current) != year) return;
				double[] monthly1 = TimeSeriesStats.subArray(values, fromIndex, toIndex);
				// The slot comes from the month of the slice's first date, so a March slice lands
				// in index 2.
				monthly[DateUtils.getMonth(dates[fromIndex])-1] = reducer.reduce(monthly1);
			}
		});
		return monthly;
	}
	
	public void addSeries(String name, Date[] dates, double[] values, boolean monthly) {
		putSeries(name, dates, values, monthly, reducer);
	}
	
	public void putSeries(String name, Date[] dates, double[] values, boolean monthly, Reducer reducer) {
		final Map byYear = new HashMap();
		// Names and reducers are appended before the empty check, so a series without dates still
		// takes an index and gets an empty year map.
		this.names = (String[])ArrayDataType.insert(this.names, name, this.names.length);
		this.reducers = (Reducer[])ArrayDataType.insert(this.reducers, reducer, this.reducers.length);
		periods.add(byYear);
		if (dates == null || dates.length == 0) return;
		Date start = dates[0];
		Date end = dates[dates.length-1];
		int startYear = DateUtils.getYear(start);
		int endYear = DateUtils.getYear(end);
		this.minYear = (this.minYear != 0 ? Math.min(this.minYear, startYear) : startYear);
		this.maxYear = (this.maxYear != 0 ? Math.max(this.maxYear, endYear) : endYear);
		final boolean monthly2 = monthly;
		final Reducer reducer2 = reducer;
		DateUtils.iterateByPeriod(dates, start, end, new Periodicity(TimeUnit.Year, 1), new DateUtils.PeriodVisitor() {
			@Override
			public void visit(Date[] source, Date current, int fromIndex, int toIndex) {
				int year = DateUtils.getYear(current);
				double[] year1 = TimeSeriesStats.subArray(values, fromIndex, toIndex);
				double[] monthly1;
				// The month walk for this year ends at the date at toIndex, the last index of this
				// year's slice.
				if (monthly2) monthly1 = monthlyValues(dates, values, current, dates[toIndex], year, reducer2);
				else monthly1 = new double[12];
				// Stored as { yearly value, monthly array }; collectValues and getMonthlyValues
				// read positions 0 and 1.
				byYear.put(new Integer(year), new Object[] { reducer2.reduce(year1), monthly1 } );
			}
		});
	}
	
	public double[][] getValues() {
		return collectValues(0);
	}
	
	public String[] getNames() {
		return names;
	}
	
	public String[] getMonthLabels() {
		return DateUtils.getMonthNames(Locale.getDefault());
	}
	
	public double[][] getMonthlyValues(int series) {
		double[][] values = new double[maxYear-minYear+1][12];
		for (Iterator it = ((Map)periods.get(series)).keySet().iterator(); it.hasNext(); ) {
			int y = ((Integer)it.next()).intValue();
			// Rows are the arrays held in the series map, not copies, so changes made to them show
			// up in later calls.
			values[y-minYear] = (double[])((Object[])((Map)periods.get(series)).get(new Integer(y)))[1];
		}
		return values;
	}
	
	public String[] getQuarterLabels() {
		return new String[] { "Quarter 1", "Quarter 2", "Quarter 3", "Quarter 4"};
	}
	
	public double[][] getQuarterlyValues(int series) {
		double[][] monthly = getMonthlyValues(series);
		double[][] result = new double[maxYear-minYear+1][4];
		for (int y = 0; y < result.length; y++) {
			// Months 0-2, 3-5, 6-8 and 9-11 of each row form the four quarters; a year the series
			// lacks reduces a block of zeros.
			result[y] = new double[] { reducers[series].reduce(TimeSeriesStats.subArray(monthly[y], 0, 2)),
					reducers[series].reduce(TimeSeriesStats.subArray(monthly[y], 3, 5)),
					reducers[series].reduce(TimeSeriesStats.subArray(monthly[y], 6, 8)),
					reducers[series].reduce(TimeSeriesStats.subArray(monthly[y], 9, 11)) };
		}
		return result;
	}
	
	public String[] getYearLabels() {
		String[] labels = new String[maxYear-minYear+1];
		// Labels run from minYear up to maxYear inclusive, in the same order as the rows of the
		// value grids.
		for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(minYear+i);
		return labels;
	}
	
	public int[] getYears() {
		int[] labels = new int[maxYear-minYear+1];
		for (int i = 0; i < labels.length; i++) labels[i] = minYear+i;
		return labels;
	}
	
}
