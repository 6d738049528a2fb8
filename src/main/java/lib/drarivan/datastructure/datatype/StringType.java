package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Data type for unicode UTF-16 Strings.
 */
public class StringType extends DataType implements Serializable {
	
	   /**
	    * Returns <code>true</code> if the specified string is either 
	    * <code>null</code> or contains only whitespace.
	    */
	   public static boolean isBlank(String string){
			return string == null || string.trim().isEmpty();
	   }
	
		/**
		 * Removes duplicates from the specified string array.
		 * The ordering of the elements is retained.
		 */
		public static String[] distinct(String[] a){
			// A null array, or one with fewer than two elements, is returned as the same instance,
			// not a copy.
			if(a == null || a.length <= 1)
				return a;
			// LinkedHashSet keeps the first occurrence of each value in order, e.g. {"a","b","a"}
			// becomes {"a","b"}. Repeated nulls collapse to one.
			LinkedHashSet<String> dis = new LinkedHashSet<String>(Arrays.asList(a));
			return dis.toArray(new String[dis.size()]);
		}
	   
	   
	   /**
	    * Converts the values in the specified set into String values.
	    * 
	    * @param values The Object values
	    * @return <code>null</code> if the argument is null.
	    */
	   public static String[] toStrings(Object... values){
		   if(values == null)
			   return null;
		   int n = values.length;
		   String[] strings = new String[n];
		   for(int i=0; i<n; i++){
			   // Null elements become the text "null", not null.
			   strings[i] = String.valueOf(values[i]);
		   }
		   return strings;
	   }
   
		@Override
		public Object parseValue(String valueSerialization) {
			// The input is returned unchanged: null stays null and blank text is kept.
			return valueSerialization;
		}
		

		@Override
		public Comparator comparator() {
			return new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					// Compares toString texts, so null compares as "null". The order is
					// case-sensitive, by UTF-16 code unit.
					return String.valueOf(o1).compareTo(String.valueOf(o2));
				}
			};
		}
		@Override
		public java.lang.Class getJavaClass() {
			return String.class;
		}
		@Override
		public String description() {
			return "Unicode (UTF-16) characters";
		}
		@Override
		public String typeName() {
			return "STRING";
		}
		@Override
		public boolean isComparable() {
			return true;
		}
		
		@Override
		public String serializeValue(Object value) {
			if(value == null)
				return "";
			return value.toString();
		}

}
