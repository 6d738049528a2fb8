/*
 * Base of the column types: each subclass names a Java class and converts its values to and from
 * text. On top of those abstract members this class builds comparison checks, equality, hashing,
 * display and a serializable StringConverter view. serialize and deserialize simply forward to
 * serializeValue and parseValue.
 */
package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Comparator;

public abstract class DataType implements Serializable {

    public static interface Marker {
    }

    public static interface StringConverter extends Serializable {
        Object parseValue(String str);
        String serializeValue(Object obj);
    }

    /**
     * True only when both values are non-null, belong to this type's Java class and implement
     * Comparable.
     */
    public boolean areComparable(Object o1, Object o2) {
        if (o1 == null)
            return false;
        if (o2 == null)
            return false;
        if (!isInstance(o1))
            return false;
        if (!isInstance(o2))
            return false;
        if (!(o1 instanceof Comparable))
            return false;
        if (!(o2 instanceof Comparable))
            return false;

        return true;
    }

    public String display(Object o){
        return String.valueOf(o);
    }


    public abstract Object parseValue(String str);

    public StringConverter asStringConverter(){
        // The returned converter delegates to this instance, so it parses and writes exactly as
        // the type does.
        return new StringConverter() {
            @Override
            public Object parseValue(String str) {
                return DataType.this.parseValue(str);
            }

            @Override
            public String serializeValue(Object obj) {
                return DataType.this.serializeValue(obj);
            }
        };
    }

    public abstract Comparator comparator();

    public abstract Class getJavaClass();

    public boolean isInstance(Object o){
        // null counts as a member of every type.
        if (o==null)
            return true;
        return getJavaClass().isAssignableFrom(o.getClass());
    }

    public boolean equals(Object other){
        // Equal when the other type's Java class is this one's class or a subclass of it. Types
        // that share a class, such as DoubleType and PercentType, are therefore equal and get the
        // same hashCode.
        if (other instanceof DataType){
            DataType cls = (DataType)other;
            return this.getJavaClass().isAssignableFrom(cls.getJavaClass());
        }
        return false;
    }

    public int hashCode(){
        return getJavaClass().hashCode();
    }

    public abstract String description();

    public abstract String typeName();

    public abstract boolean isComparable();

    public String toString() {
        return new StringBuilder().append(typeName()).append("[ ").append(description()).append(" ]").toString();
    }

    public abstract String serializeValue(Object obj);

    public String serialize(Object o){
        return serializeValue(o);
    }

    public Object deserialize(String s){
        return parseValue(s);
    }

}
