package time;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic in the default time zone, and a cursor over period starts: an instance sits on
 * the start of the period (unit times quantity) that holds the given time, e.g. 10:07 with 5
 * Minute sits on 10:05, and steps a whole period at a time.
 */
public class DateUtils {
	/**
	 * Gets each period that holds dates: fromIndex and toIndex (both included) index into dates.
	 */
	public static interface PeriodVisitor {
		public void visit(Date[] dates, Date current, int fromIndex, int toIndex);
	}
	
	private static final int[] FIELDS = { Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
			Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };
	
	private final TimeUnit unit;
	private final int quantity;
	private long time;
	
	public DateUtils(long time, TimeUnit unit) {
		this(time, unit, 1);
	}
	
	public DateUtils(long time, Periodicity periodicity) {
		this(time, periodicity.getUnit(), periodicity.getQuantity());
	}
	
	private DateUtils(long time, TimeUnit unit, int quantity) {
		this.unit = unit;
		this.quantity = quantity;
		this.time = periodStart(time, unit, quantity);
	}
	
	public long getTime() {
		return time;
	}
	
	public long getStartTime() {
		return time;
	}
	
	/**
	 * The end (excluded) of count units from the period start.
	 */
	public long getEndTime(int count) {
		return add(time, unit, count);
	}
	
	/**
	 * Steps to the next period start and returns it.
	 */
	public long advance(TimeUnit unit) {
		time = add(time, unit, quantity);
		return time;
	}
	
	public long next() {
		return advance(unit);
	}
	
	/**
	 * The start n periods ahead, without moving.
	 */
	public long peek(int n) {
		return add(time, unit, quantity * n);
	}
	
	private static long add(long time, TimeUnit unit, int count) {
		if (unit.ordinal() <= TimeUnit.Hour.ordinal())
			return time + unit.millis * count;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.add(FIELDS[unit.ordinal()], count);
		return cal.getTimeInMillis();
	}
	
	private static long periodStart(long time, TimeUnit unit, int quantity) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Clear every field below the unit; the unit's own field is rounded down to a multiple of
		// quantity (months count from January, days and weeks are not rounded).
		for (int i = 0; i < Math.min(unit.ordinal(), TimeUnit.Day.ordinal()); i++)
			cal.set(FIELDS[i], 0);
		switch (unit) {
		case Second:
		case Minute:
		case Hour:
			cal.set(FIELDS[unit.ordinal()], cal.get(FIELDS[unit.ordinal()]) / quantity * quantity);
			break;
		case Week:
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			if (cal.getTimeInMillis() > time)
				cal.add(Calendar.WEEK_OF_YEAR, -1);
			break;
		case Month:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / quantity * quantity);
			break;
		case Year:
			cal.set(Calendar.DAY_OF_YEAR, 1);
			break;
		default:
			break;
		}
		return cal.getTimeInMillis();
	}
	
	/**
	 * Visits, in order, each period between start and end (both included) that holds at least one
	 * of the ascending dates, dated with the period's start.
	 */
	public static void iterateByPeriod(Date[] dates, Date start, Date end, Periodicity period, PeriodVisitor visitor) {
		int index = 0;
		while (index < dates.length && dates[index].before(start))
			index++;
		DateUtils cursor = new DateUtils(start.getTime(), period);
		while (index < dates.length && !dates[index].after(end)) {
			long periodStart = cursor.getTime();
			long periodEnd = cursor.advance(period.getUnit());
			int from = index;
			while (index < dates.length && dates[index].getTime() < periodEnd && !dates[index].after(end))
				index++;
			if (index > from)
				visitor.visit(dates, new Date(periodStart), from, index - 1);
		}
	}
	
	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}
	
	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}
	
	public static Date plusDays(Date date, int days) {
		return addDays(date, days);
	}
	
	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}
	
	public static Date minusMonths(Date date, int months) {
		return addMonths(date, -months);
	}
	
	public static Date addYears(Date date, int years) {
		return add(date, Calendar.YEAR, years);
	}
	
	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}
	
	/**
	 * 1 for January to 12 for December.
	 */
	public static int getMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH) + 1;
	}
	
	public static String[] getMonthNames(Locale locale) {
		return Arrays.copyOf(new DateFormatSymbols(locale).getShortMonths(), 12);
	}
	
	/**
	 * Whole calendar days from one date to the other, negative if to is before from.
	 */
	public static long daysBetween(Date from, Date to) {
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(periodStart(from.getTime(), TimeUnit.Day, 1));
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(periodStart(to.getTime(), TimeUnit.Day, 1));
		// Offsets take daylight saving changes out of the difference.
		long ma = a.getTimeInMillis() + a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
		long mb = b.getTimeInMillis() + b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
		return Math.round((mb - ma) / (double)TimeUnit.Day.millis);
	}
}
