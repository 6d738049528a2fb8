/*
 * A data type for Periodicity values. Text is parsed with Periodicity.parse and written with
 * toString. Blank text parses to null, and null serializes to the empty string. Ordering uses
 * Periodicity's own compareTo.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Comparator;

import time.Periodicity;

/**
 * Data Type encapsulating time periodicities. 
 */
public class TimePeriodicityType extends DataType implements Serializable{

		
		@Override
		public Comparator comparator() {
			return new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					// Both arguments are cast to Periodicity, so a null argument or another type
					// throws.
					return ((Periodicity)o1).compareTo((Periodicity)o2);
				}
			};
		}
		@Override
		public java.lang.Class getJavaClass() {
			return Periodicity.class;
		}
		@Override
		public String description() {
			return "Time Periodicity";
		}
		@Override
		public String typeName() {
			return "TIME-PERIODICITY";
		}
		@Override
		public boolean isComparable() {
			return true;
		}
		@Override
		public Periodicity parseValue(String valueSerialization) {
			if(valueSerialization == null || valueSerialization.trim().equals(""))
				return null;
			return Periodicity.parse(valueSerialization);
		}
		@Override
		public String serializeValue(Object value) {
			if(value == null)
				return "";
			// Values of other types are rejected with an exception instead of being rendered
			// through their toString.
			if(!(value instanceof Periodicity))
				throw new IllegalArgumentException("The Object "+value+" is not a time periodicity.");
			return value.toString();
		}

}
