/*
 * A catch-all data type for values no other data type covers. isInstance accepts every object,
 * serialization uses String.valueOf, text can never be parsed back, and values cannot be ordered.
 * The nested ObjectArrayType hands a new ObjectType element type to ArrayDataType and likewise
 * accepts any object.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Java object containers. This is the universal encapsulation of all kinds of values that are
 * not covered by built in data types, for example arrays, ranges etc.
 */
public class ObjectType extends DataType implements Serializable {

	@Override
	public Object parseValue(String valueSerialization) {
		// Parsing always fails, so an OBJECT value can be written out as text but never rebuilt
		// from it.
		throw new IllegalArgumentException("An unsupported operation was attempted.");
	}
	
	@Override
	public Comparator comparator() {
		throw new UnsupportedOperationException("Incomparable type: "+this);
	}
	@Override
	public java.lang.Class getJavaClass() {
		return Object.class;
	}
	@Override
	public String description() {
		return "Java Object";
	}
	@Override
	public String typeName() {
		return "OBJECT";
	}
	@Override
	public boolean isComparable() {
		return false;
	}
	@Override
	public boolean isInstance(Object obj) {
		return true;
	}
	@Override
	public String serializeValue(Object value) {
		// A null value becomes the text "null" here, not the empty string.
		return String.valueOf(value);
	}
	
	@Override
	public String toString() {
		return typeName();
	}
	
	/* ************************** ** SUBTYPES ** ************************** */
	public static class ObjectArrayType extends ArrayDataType {
		public ObjectArrayType(){
			super(new ObjectType());
		}
		@Override
		public java.lang.Class getJavaClass() {
			return Object[].class;
		}
		@Override
		public String description() {
			return "Object Array";
		}
		@Override
		public String typeName() {
			return "OBJECT-ARRAY";
		}
		@Override
		public boolean isInstance(Object obj) {
			return true;
		}
	}
}
