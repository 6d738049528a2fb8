/*
 * Stores and parses arrays whose elements all belong to one element DataType, written as
 * "[e1;e2;...]". Each element is first serialized by that type and then passed through TextCodec.
 * Parsing reverses those steps into an array of the element type's Java class. Static helpers
 * build enlarged copies of arrays.
 */
package lib.drarivan.datastructure.datatype;

import codec.TextCodec;

import java.lang.reflect.Array;
import java.util.Comparator;

public abstract class ArrayDataType extends DataType {

    /**
     * Returns a new array one longer, with the same component type, holding obj at position:
     * insert([a,b], x, 1) gives [a,x,b]. position must lie in 0..length, or arraycopy throws.
     */
    public static Object[] insert(Object[] array, Object obj, int position){
        Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, newArray, 0, position);
        newArray[position] = obj;
        System.arraycopy(array, position, newArray, position+1, array.length-position);
        return newArray;
    }

    public static Object[] concat(Object[] array, Object ... objects){
        // Keeps the component type of array, so each extra object must fit it or an
        // ArrayStoreException is thrown; concatUntyped below always builds an Object[] instead.
        Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), array.length + objects.length);
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(objects, 0, newArray, array.length, objects.length);
        return newArray;
    }

    public static Object[] concatUntyped(Object[] array, Object ... objects){
        Object[] newArray = new Object[array.length + objects.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        System.arraycopy(objects, 0, newArray, array.length, objects.length);
        return newArray;
    }

    @Override
    public Object parseValue(String str) {
        if (str==null || str.trim().isEmpty())
            return null;
        str = str.substring(str.indexOf("[") + 1, str.lastIndexOf("]"));
        if (str.trim().equalsIgnoreCase("")){
            // Brackets with nothing between them give a zero-length array of the element class
            // rather than null.
            return Array.newInstance(type.getJavaClass(), 0);
        }
        // Terminate with a space if we have an empty object.
        str = str.endsWith(";")?new StringBuilder(str).append(" ").toString():str;

        // split drops trailing empty parts, which is why the space was added: "x;" becomes "x; "
        // and splits into two parts, the second blank and parsed as an empty value.
        String[] sArray = str.split(";");
        Object[] a = (Object[])Array.newInstance(type.getJavaClass(), sArray.length);
        for (int i=0; i<a.length; i++){
            if (sArray[i].trim().isEmpty())
                a[i] = type.parseValue("");
            else {
                String s = new String(TextCodec.decode(sArray[i]));
                a[i] = type.parseValue(s);
            }
        }
        return a;
    }

    @Override
    public Comparator comparator() {
        throw new UnsupportedOperationException("Incomparable type: "+this);
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    private DataType type;

    public DataType getType() {
        return type;
    }

    @Override
    public String serializeValue(Object o) {
        if (o==null)
            return "[]";
        // Any value that isn't an Object[] is written as a one-element array; elements the element
        // type rejects leave an empty slot between the separators.
        if (!(o instanceof Object[]))
            o = new Object[]{o};
        int len = Array.getLength(o);
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        for (int i=0; i<len; i++){
            Object get = Array.get(o, i);
            if (type.isInstance(get)){
                String s = type.serializeValue(get);
                if (s!=null)
                    buf.append(TextCodec.encode(s.getBytes()));
            }
            if (i!=len-1)
                buf.append(';');
        }
        buf.append(']');
        return buf.toString();
    }

    public ArrayDataType(DataType type) {
        this.type = type;
    }

}
