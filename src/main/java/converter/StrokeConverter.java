/*
 * Data type that converts strokes to and from text of the form style,width, taking any omitted
 * trailing part from a default Stroke. It is marked not comparable, and its comparator throws.
 */
package converter;

import app.style.Stroke;

import java.io.Serializable;
import java.util.Comparator;
import java.util.StringTokenizer;

import lib.drarivan.datastructure.datatype.DataType;

/**
 * Stroke converter implementation
 */
public class StrokeConverter extends DataType implements Serializable
{
    @Override
    public Object parseValue(String str)
    {
        if( (str == null) || str.trim().isEmpty())
        {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer( str,",");
        // The defaults come from a freshly built Stroke, so "dashed" alone keeps the default
        // width.
        Stroke defaultStroke = new Stroke();
        String defaultStyle = defaultStroke.getStyle();
        String defaultWidth = Float.toString( defaultStroke.getWidth());

        // Empty tokens are skipped by StringTokenizer, so ",2" reads 2 as the style and uses the
        // default width.
        String style = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim(): defaultStyle;
        String width = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim(): defaultWidth;

        // A non-numeric width token makes Float.parseFloat throw NumberFormatException.
        return new Stroke( style, Float.parseFloat( width));
    }

    @Override
    public Comparator comparator(){
        throw new UnsupportedOperationException("Incomparable type: " + this);
    }

    @Override
    public Class getJavaClass(){
        return Stroke.class;
    }

    @Override
    public String description(){
        return "Basic Stroke";
    }

    @Override
    public String typeName(){
        return "STROKE";
    }

    @Override
    public boolean isComparable(){
        return false;
    }


    @Override
    public String serializeValue( Object str)
    {
        if( str instanceof Stroke) {
            Stroke value = (Stroke) str;
            // Matches the order parseValue reads, so serializing and then parsing restores both
            // style and width.
            return new StringBuilder()
                .append( value.getStyle()).append(",")
                .append( value.getWidth()).toString();
        }
        else {
            return "";
        }
    }

}
