/*
 * Column type for double vectors written as "[1.0; 2.5]": serializeValue produces that form from a
 * primitive array and parseValue reads it back into a double[].
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Comparator;

public class VectorType extends DataType implements Serializable {

    /**
     * Strips every bracket and all whitespace before splitting on ';', so "[1.0; 2.5]" gives {1.0,
     * 2.5}. An empty part, as from "[]", fails and is reported as NumberFormatException.
     */
    public Object parseValue(String str) {
        str = str.replaceAll("\\[", "");
        str = str.replaceAll("\\]", "");
        str = str.replaceAll("\\s", "");
        String[] ar = str.split(";");
        double[] a = new double[ar.length];
        for (int i=0; i<ar.length; i++){
            try {
                a[i] = Double.valueOf(ar[i]);
            } catch (Exception e) {
                throw new NumberFormatException("Unable to parse '"+ar[i]+"' as number.");
            }
        }
        return a;
    }

    @Override
        public String display(Object o) {
        if (o==null)
            return "";
        return serializeValue(o);
    }

    /**
     * Returns null rather than a Comparator, which matches isComparable being false.
     */
    @Override
    public Comparator comparator() {
        return null;
    }

    public Class getJavaClass() {
        return double[].class;
    }

    public String description() {
        return "Double Vector";
    }

    public String typeName() {
        return "VECTOR";
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    public String serializeValue(Object o) {
        // The input must pass DataTypes.isPrimitiveArray and is converted by
        // DataTypes.arrayToDoubles before it is written; elements are separated by "; ", which
        // parseValue strips back out.
        if (!DataTypes.isPrimitiveArray(o))
            throw new IllegalArgumentException("The Object "+o+" is not a double vector.");

        double[] ar = DataTypes.arrayToDoubles(o);
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        for (int i=0; i<ar.length; i++){
            buf.append(ar[i]);
            if (i!=ar.length-1){
                buf.append(';');
                buf.append(' ');
            }
        }
        buf.append(']');
        return buf.toString();
    }


}
