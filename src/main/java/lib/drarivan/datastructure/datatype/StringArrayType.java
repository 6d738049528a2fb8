/*
 * A data type for String arrays. It passes a StringType element type to ArrayDataType and only
 * supplies the Java class, description and type name.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;

/**
 * Data type for arrays of String values.
 */
public class StringArrayType extends ArrayDataType implements Serializable{

	@Override
	public java.lang.Class getJavaClass() {
	   return String[].class;
	}

	@Override
	public String description() {
	 return "String Array";
	}

	@Override
	public String typeName() {
	 return "STRING-ARRAY";
	}
	
	public StringArrayType(){
		super(new StringType());
	}

}
