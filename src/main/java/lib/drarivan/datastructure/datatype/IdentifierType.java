/*
 * Column type for Identifier values: non-blank text is wrapped in a new Identifier and written
 * back with toKey, with null as empty text. It has no ordering, and comparator throws.
 */
package lib.drarivan.datastructure.datatype;

import app.model.Identifier;

import java.io.Serializable;
import java.util.Comparator;

public class IdentifierType extends DataType implements Serializable {

    @Override
    public Object parseValue(String str) {
        if (str==null || str.trim().equals(""))
            return null;
        return new Identifier(str);
    }

    @Override
    public Comparator comparator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getJavaClass() {
        return Identifier.class;
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public String typeName() {
        return "IDENTIFIER";
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    public String serializeValue(Object o) {
        if (o==null){
            return "";
        }
        if (!(o instanceof Identifier))
            throw new IllegalArgumentException("The object "+o+" is not a identifier.");

        return ((Identifier)o).toKey();
    }

    /**
     * Gives just the type name, because the inherited toString would also append the null
     * description.
     */
    public String toString(){
        return typeName();
    }

    /**
     * Parses and writes the same as IdentifierType and differs only in the type name.
     */
    public static class DatasetIdentifierType extends IdentifierType {
        @Override
        public String typeName() {
            return "DATASET-IDENTIFIER";
        }
    }
}
