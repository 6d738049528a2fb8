package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Data type that represents points in time as Date instances.
 */
public class TimeType extends DataType implements Serializable{
	
		/**
		 * The locale is fixed so that formats built with it do not follow the JVM default locale.
		 */
		public static final Locale locale = Locale.ENGLISH;
		
		/**
		 * Standard format (yyyy-MM-dd HH:mm:ss.SSS) used for rendering
		 * dates of this type as equivalent strings.
		 */
		public static final SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale);
		/**
		 * These static formats use the default locale and time zone and are shared by every
		 * display call.
		 */
		public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		public static final SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public static final SimpleDateFormat secondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		

		/**
		 * Compares two Dates by their values. The rules for ordering are:
		 * <ul>
		 * <li>if both dates are <code>null</code>, 0 is returned,
		 * <li>if <code>date0</code> is <code>null</code>, a negative value is returned,
		 * <li>if <code>date1</code> is <code>null</code>, a positive value is returned,
		 * <li>otherwise the comparison is delegated to the compareTo method of Date.
		 * </ul>
		 */
		public static int compareDates(Date date0, Date date1){
			// Null sorts before any date: compareDates(null, d) returns -1 and compareDates(d,
			// null) returns 1.
			if(date0==null && date1 == null)
				return 0;
			if(date0 !=null && date1==null)
				return 1;
			if(date0==null && date1 != null)
				return -1;
			return date0.compareTo(date1);
		}
		
		/**
		 * Checks if date1 lies between date0start and date0end (inclusive borders).
		 */
		public static boolean isWithin(Date date1, Date date0start, Date date0end){
			// Both borders are inclusive, so a date equal to date0start or date0end lies within.
			// Null arguments throw.
			return date0start.compareTo(date1) <= 0 && date0end.compareTo(date1) >= 0;
		}
		
		/**
		 * Checks if the two argument dates belong to the same year and day.
		 */
		public static boolean isSameDay(Date date0, Date date1){
			// Uses the default time zone, so "same day" means the same local calendar day.
			Calendar cal0 = Calendar.getInstance();
			Calendar cal1 = Calendar.getInstance();
			
			cal0.setTime(date0);
			cal1.setTime(date1);
			
			return cal0.get(Calendar.DAY_OF_YEAR) == cal1.get(Calendar.DAY_OF_YEAR)
					&& cal0.get(Calendar.YEAR) == cal1.get(Calendar.YEAR);			
		}
		
		/**
		 * Truncates the specified time in milliseconds to the start of its day.
		 */
		public static long startOfDayMillis(long time){
			// A fresh Calendar is used, so no caller's calendar is modified.
			return truncateToDay(Calendar.getInstance(), time);
		}
		
		/**
		 * Truncation to the day portion of the date represented by the specified
		 * calendar and time.
		 * @param cal The Calendar instance -- modified after the computation!
		 * @param t The time to be truncated
		 * @return The truncated time
		 */
		public static long truncateToDay(Calendar cal, long t){
			// Zeroing the fields gives local midnight, e.g. 2009-02-07 18:30:00.000 becomes
			// 2009-02-07 00:00:00.000.
			cal.setTimeInMillis(t);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		}
		
		/**
		 * Computes a date object set to midnight.
		 */
		public static Date startOfDay(Date time){
			// A null time throws.
			return new Date(truncateToDay(Calendar.getInstance(), time.getTime()));
		}
		
	   @Override
	   public Object parseValue(String valueSerialization) {
		   return parser.parseValue(valueSerialization);
	   }
	   
	   private DataType.StringConverter parser;
	   
	   @Override
	   public String display(Object value) {
		   if(!(value instanceof Date))
			   return super.display(value);
		   Calendar cal = Calendar.getInstance();
		   cal.setTime((Date)value);
		   // Chooses by the finest nonzero field, testing milliseconds first. For example,
		   // 18:30:00.000 uses "yyyy-MM-dd HH:mm", and midnight shows the date alone.
		   SimpleDateFormat formatter = 
			   cal.get(Calendar.MILLISECOND) != 0 ? millisFormat : 
			   cal.get(Calendar.SECOND) != 0 ? secondFormat :
			   cal.get(Calendar.MINUTE) != 0 ? minuteFormat :
			   cal.get(Calendar.HOUR_OF_DAY) != 0 ? hourFormat : dayFormat;
		   return formatter.format(value);
	   }
	   
		@Override
		public Comparator comparator() {
			return new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					// compareDates handles nulls; a value that is not a Date throws.
					return compareDates((Date) o1, (Date) o2);
				}
			};
		}
		
		   @Override
		   public DataType.StringConverter asStringConverter(){
			   return new DataType.StringConverter(){
				   // Uses the same pattern and locale as millisFormat, but this instance belongs
				   // to the converter.
				   private SimpleDateFormat formatter =
					   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", TimeType.locale);
				   @Override
				   public Object parseValue(String valueSerialization) {
					   if(valueSerialization == null || valueSerialization.trim().equals(""))
						   return null;
					   try{
						   // SimpleDateFormat is lenient by default, so "2009-13-01 00:00:00.000"
						   // rolls over into January 2010. Trailing text after a valid date is
						   // ignored.
						   return formatter.parse(valueSerialization);
					   }catch(ParseException e){
						   // Only ParseException is converted; the message names the expected
						   // pattern.
						   throw new NumberFormatException("Unable to parse '"+valueSerialization+"' as date. Expected date format: yyyy-MM-dd HH:mm:ss.SSS");
					   }
				   }
				@Override
				public String serializeValue(Object value) {
					if(value == null)
						return "";
					// format also accepts a Number as epoch milliseconds. Any other non-Date value
					// throws IllegalArgumentException.
					return formatter.format(value);
				}
		   }; 
	   }
	   
		@Override
		public java.lang.Class getJavaClass() {
			return Date.class;
		}
		@Override
		public String description() {
			return "Coordinated universal time (UTC)";
		}
		@Override
		public String typeName() {
			return "TIME";
		}
		@Override
		public boolean isComparable() {
			return true;
		}
		
		@Override
		public String serializeValue(Object value) {
			return parser.serializeValue(value);
		}

	   public TimeType() {
		   // Both parseValue and serializeValue delegate to this converter.
		   parser = this.asStringConverter();
	   }

}
