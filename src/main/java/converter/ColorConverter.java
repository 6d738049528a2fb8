/*
 * Data type that converts ARGB colors to and from hex strings; it is marked not comparable, so
 * comparator throws instead of ordering values.
 */
package converter;

import app.style.Color2;

import java.io.Serializable;
import java.util.Comparator;

import lib.drarivan.datastructure.datatype.DataType;

/**
 * Data type for ARGB colors
 */
public class ColorConverter extends DataType implements Serializable
{

    @Override
    public Comparator comparator()
    {
        throw new UnsupportedOperationException("Incomparable type: " + this);
    }

    @Override
    public Class getJavaClass()
    {
        return Color2.class;
    }


    @Override
    public String description() {
        return "ARGB color space";
    }

    @Override
    public String typeName() {
        return "COLOR";
    }

    @Override
    public boolean isComparable() {
        return false;
    }


    @Override
    public Color2 parseValue( String str)
    {
        // Null, empty or whitespace-only text parses to null rather than to a color.
        return ((str ==null) || str.trim().isEmpty())
            ? null
            : new Color2( Color2.parseHex(str));
    }

    @Override
    public String serializeValue( Object obj)
    {
        // Anything that is not a Color2, including null, serializes to an empty string, which
        // parseValue reads back as null.
        return (obj instanceof Color2)
            ? Color2.toHex( ((Color2) obj).toInt())
            : "";
    }

}
