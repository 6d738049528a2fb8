/*
 * Boolean column type: text is read with Boolean.parseBoolean and written with Boolean.toString,
 * and null is written as an empty string.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Comparator;

public class BooleanType extends DataType implements Serializable {
    @Override
    public Comparator comparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Both values must be non-null Booleans (see areComparable), otherwise the
                // comparison throws instead of ordering them; false sorts before true.
                if (!areComparable(o1, o2))
                    throw new IllegalArgumentException("Unable to compare a '"+o1+" to '"+o2+"'.");
                return ((Boolean)o1).compareTo((Boolean)o2);
            }
        };
    }

    public Class getJavaClass() {
        return Boolean.class;
    }

    public String description() {
        return "A boolean value (1-bit)";
    }

    public String typeName() {
        return "BOOLEAN";
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    public Boolean parseValue(String str) {
        if (str==null || str.trim().equals(""))
            return null;
        // Any text other than a case-insensitive "true" parses as false, so "yes" or "1" give
        // false.
        return Boolean.parseBoolean(str);
    }


    @Override
    public String serializeValue(Object o) {
        if (o==null){
            return "";
        }
        if (!(o instanceof Boolean))
            throw new IllegalArgumentException("The Object "+o+" is not a Boolean.");

        return Boolean.toString((Boolean)o);
    }
}
