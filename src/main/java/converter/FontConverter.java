/*
 * Data type that converts fonts to and from comma-separated text of family, style and size, taking
 * any omitted trailing parts from the default font. It declares itself not comparable, and its
 * comparator throws.
 */
package converter;

import app.style.Font;

import java.io.Serializable;
import java.util.Comparator;
import java.util.StringTokenizer;

import lib.drarivan.datastructure.datatype.DataType;

/**
 * Font converter implementation
 */
public class FontConverter extends DataType implements Serializable
{

    @Override
    public Object parseValue( String str)
    {
        if( (str == null) || (str.trim().isEmpty()))
        {
            return null;
        }

        // StringTokenizer skips empty tokens, so "Serif,,12" reads 12 as the style and falls back
        // to the default size.
        StringTokenizer tokenizer = new StringTokenizer(str, ",");
        Font defaultFont = Font.createDefault();
        String defaultFamily = defaultFont.getFamily();
        String defaultStyle = defaultFont.getStyle();
        String defaultSize = Float.toString( defaultFont.getSize());

        // Tokens are consumed in order, so "Serif,bold" keeps the default size, and "Serif" alone
        // also keeps the default style.
        String family = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : defaultFamily;
        String style = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : defaultStyle;
        String size = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : defaultSize;
        // A size token that is not a number makes Float.parseFloat throw NumberFormatException.
        return new Font( family, style, Float.parseFloat( size));
    }


    @Override
    public Comparator comparator()
    {
        throw new UnsupportedOperationException("Incomparable type: " + this);
    }

    @Override
    public Class getJavaClass()
    {
        return Font.class;
    }

    @Override
    public String description() {
        return "Font";
    }

    @Override
    public String typeName() {
        return "FONT";
    }

    @Override
    public boolean isComparable() {
        return false;
    }


    @Override
    public String serializeValue( Object obj)
    {
        if( obj instanceof Font)
        {
            Font value = (Font) obj;
            // Writes the parts in the order parseValue reads them, so a font round-trips as long
            // as its family and style contain no commas.
            return new StringBuilder()
                .append( value.getFamily()).append(",")
                .append( value.getStyle()).append(",")
                .append( value.getSize()).toString();
        }
        return "";
    }

}
