package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Comparator;

/**
 * Data type for 64 bit signed integers.
 */
public class LongType extends DataType implements Serializable, DataType.Marker {

	   /**
	    * This format is shared and groups thousands with the default locale's separator, e.g.
	    * 1234567 is shown as "1,234,567".
	    */
	   protected static DecimalFormat numberFormat = new DecimalFormat("#,##0");
	   
	   /**
	    * Converts the values in the specified set into long values.
	    * 
	    * @param values An Array containing Number instances or Strings that can be transformed
	    * into long values.
	    * @return <code>null</code> if the argument is null.
	    * @throws IllegalArgumentException if a value in the array cannot be transformed into a long value.
	    */
	   public static long[] toLongArray(Object... values){
		   if(values == null)
			   return null;
		   int n = values.length;
		   long[] lValues = new long[n];
		   for(int i=0; i<n; i++){
			   // Numbers are narrowed with longValue, so 2.9 becomes 2. Strings must be plain
			   // integers for Long.valueOf, or a NumberFormatException is thrown.
			   if(values[i] instanceof Number)
				   lValues[i] = ((Number) values[i]).longValue();
			   else if(values[i] instanceof String)
				   lValues[i] = Long.valueOf((String) values[i]);
			   else
				   throw new IllegalArgumentException("Unsupported data type: '"+values[i]+"'");
		   }
		   return lValues;
	   }
		
		@Override
		public Object parseValue(String valueSerialization) {
			if(valueSerialization == null || valueSerialization.trim().equals(""))
				return null;
			try{
				// Plain integers are read exactly; other text is read as a double and then cast, so
				// "12.7" yields 12 and "1e3" yields 1000.
				try{
					return Long.parseLong(valueSerialization);
				}catch(NumberFormatException nfe){
					return (long)(Double.parseDouble(valueSerialization));
				}
			}catch(Exception e){
				// Any parse failure is rethrown as NumberFormatException quoting the input.
				throw new NumberFormatException("Unable to parse '"+valueSerialization+"' as number.");
			}
		}
		
		@Override
		public String display(Object value) {
			return value instanceof Number ? numberFormat.format(value) : super.display(value);
		}
		@Override
		public Comparator comparator() {
			return new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					// Both operands must be Long objects; an Integer or null throws.
					return ((Long)o1).compareTo((Long)o2);
				}
			};
		}
		@Override
		public java.lang.Class getJavaClass() {
			return Long.class;
		}
		@Override
		public String description() {
			return "64-bit";
		}
		@Override
		public String typeName() {
			return "LONG";
		}
		@Override
		public boolean isComparable() {
			return true;
		}
		@Override
		public String serializeValue(Object value) {
			if(value==null)
				return "";
			if(!(value instanceof Number))
				throw new IllegalArgumentException("The Object "+value+" is not a Number.");
			// Any Number is written as its long value, so a Double 3.9 is written as "3".
			return Long.toString(((Number) value).longValue());
		}

}
