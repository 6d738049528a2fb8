package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;

import time.DateRange;

/**
 *  Data Type encapsulating time ranges. Serializations have
 *  the form <code>[&lt;from_string&gt;;&lt;to_string&gt;]</code>
 *  where the date is formated as "yyyy-MM-dd HH:mm:ss.SSS".
 *  Whitespace is ignored when parsing.
 *  </p>Examples:
 *  <ul>
 *  <li><code>[2005-09-01 12:00:00.000; 2009-02-07 18:30:00.000]</code>
 *  <li><code>[2005-09-01 12:00:00.000; 2009-09-01 12:00:00.000]</code>
 *  </ul>
 *  </p>This implementation does not support ordering operations.
 *  </p>This type handles only time <i>ranges</i>.
 *  
 */
public class TimeRangeType extends DataType implements Serializable{

	
	   @Override
	   public Object parseValue(String valueSerialization) {
		   return parser.parseValue(valueSerialization);
	   }
	
	   /**
	    * Set once in the constructor, so parsing and serializing share one converter and its
	    * formatter.
	    */
	   private DataType.StringConverter parser;
	   
	   @Override
	   public String display(Object value) {
		   // Display shows the serialized "[start;end]" form.
		   return serialize(value);
	   }
	   
		@Override
		public Comparator comparator() {
			// Ranges have no order; this agrees with isComparable returning false.
			return null;
		}
		
	
		   @Override
		   public DataType.StringConverter asStringConverter(){
			   return new DataType.StringConverter(){
				   // Each converter owns its formatter rather than sharing TimeType's static ones.
				   private SimpleDateFormat formatter =
					   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", TimeType.locale);
				   @Override
				   public Object parseValue(String valueSerialization) {
					   if(valueSerialization == null || valueSerialization.trim().equals(""))
						   return null;
					   try{
						   // Brackets are removed before the text is split on ';', and each part is
						   // trimmed. A missing second part throws and is caught below.
						   String[] parts = valueSerialization.replaceAll("\\[", "").replaceAll("\\]", "").split(";");
						   return new DateRange(formatter.parse(parts[0].trim()), formatter.parse(parts[1].trim()));
					   }catch(Exception e){
						   // Every failure, including a missing part, surfaces as
						   // NumberFormatException quoting the input.
						   throw new NumberFormatException("Unable to parse '"+valueSerialization+"' as time range. Expected date format: "+e.getMessage());
					   }
				   }
				@Override
				public String serializeValue(Object value) {
					if(value instanceof DateRange){
						DateRange dd = (DateRange) value;
							// Written as "[start;end]" with no spaces, using the millisecond
							// pattern.
							return "["+formatter.format(dd.getStart())+";"+formatter.format(dd.getEnd())+"]";
					}
					// Non-range values, including null, become "".
					return "";
				}
		   }; 
	   }
	   	
		@Override
		public java.lang.Class getJavaClass() {
			return DateRange.class;
		}
		@Override
		public String description() {
			return "Time Range";
		}
		@Override
		public String typeName() {
			return "TIME-RANGE";
		}
		@Override
		public boolean isComparable() {
			return false;
		}
		
		@Override
		public String serializeValue(Object value) {
			return parser.serializeValue(value);
		}

	   public TimeRangeType() {
		   // Both parseValue and serializeValue delegate to this converter.
		   parser = this.asStringConverter();
	   }

}
