/*
 * Character column type that keeps only the first character of the text and writes a character
 * back with toString.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Comparator;

public class CharType extends DataType implements Serializable {
    public Object parseValue(String str) {
        if (str==null || str.trim().equals(""))
            return null;
        // The untrimmed text is used, so " a" gives a space; longer text keeps just its first
        // character.
        return str.charAt(0);
    }

    @Override
    public Comparator comparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Casts without checks, so a null or non-Character value throws.
                return ((Character)o1).compareTo((Character)o2);
            }
        };
    }

    public Class getJavaClass() {
        return Character.class;
    }

    public String description() {
        return "Unicode Character";
    }

    public String typeName() {
        return "CHAR";
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public String serializeValue(Object o) {
        return o==null?"":o.toString();
    }


}
