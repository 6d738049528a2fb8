/*
 * Holds the rules for turning raw column text into typed values: a date converter built from a
 * pattern or keyword, decimal and grouping separators, and a format string for each column.
 * parseValue converts one raw value for a column, using the date converter for time types and the
 * column type's own parser otherwise. createNumberFormat builds a DecimalFormat from the
 * separators. Column formats are kept in insertion order, so getColumns and getFormats return
 * arrays that line up.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.TimeType;

public class ValueFormat {
    
    /**
     * Converts between date objects and their text form in one chosen encoding.
     */
    public interface DateConverter {
        
        String format(final Object date);
        Object parse(final String s) throws ParseException;
        
    }
    
    private DateConverter dateConverter;
    private String decimalSeparator;
    private String groupingSeparator;
    private String dateFormat;
    private String name;
    /**
     * LinkedHashMap keeps insertion order, and putting a column that is already present replaces
     * its format without moving it.
     */
    private Map columnFormats = new LinkedHashMap();
    
    /**
     * Defaults to yyyy-MM-dd dates, '.' as the decimal separator and ',' as the grouping
     * separator.
     */
    public ValueFormat(final String name) {
        this(name, "yyyy-MM-dd", ".", ",");
    }
    
    /**
     * Keywords are matched after trimming and ignoring case. Any other text is taken as a
     * SimpleDateFormat pattern, so an invalid pattern throws IllegalArgumentException here, and a
     * null definition throws NullPointerException.
     */
    public static DateConverter createDateConverter(final String definition) {
        if (definition.trim().equalsIgnoreCase("EPOCH_MILLISECONDS")) {
            return new DateConverter() {
                @Override
                public String format(final Object date) {
                    // Milliseconds since the epoch, unchanged in both directions.
                    return String.valueOf(((Date) date).getTime());
                }
                @Override
                public Object parse(final String s) {
                    return new Date(Long.valueOf(s));
                }
            };
        } else if (definition.trim().equalsIgnoreCase("UNIX")) {
            return new DateConverter() {
                @Override
                public String format(final Object date) {
                    // Example: a date at 1500 ms formats as "1", dropping the fraction, and
                    // parsing "2" gives the date at 2000 ms.
                    return String.valueOf(((Date) date).getTime() / 1000L);
                }
                @Override
                public Object parse(final String s) {
                    return new Date(Long.valueOf(s) * 1000L);
                }
            };
        } else if (definition.trim().equalsIgnoreCase("UNIX_DATE")) {
            // Unix seconds, with the time of day removed
            return new DateConverter() {
                // One Calendar per converter is reused by every call; Calendar.getInstance takes
                // the default time zone and locale.
                final Calendar calendar = Calendar.getInstance();
                @Override
                public String format(final Object date) {
                    final long time = TimeType.truncateToDay(calendar, ((Date) date).getTime());
                    return String.valueOf(time / 1000L);
                }
                @Override
                public Object parse(final String s) {
                    return new Date(TimeType.truncateToDay(calendar, Long.valueOf(s) * 1000L));
                }
            };
        } else {
            final SimpleDateFormat format = new SimpleDateFormat(definition);
            return new DateConverter() {
                @Override
                public String format(final Object date) {
                    return format.format(date);
                }
                @Override
                public Object parse(final String s) throws ParseException {
                    // parseObject returns a Date and throws ParseException on text it cannot read.
                    return format.parseObject(s);
                }
            };
        }
    }
    
    public Column[] getColumns() {
        return (Column[]) columnFormats.keySet().toArray(new Column[columnFormats.size()]);
    }

    public String getName() {
        return name;
    }

    public DateConverter getDateConverter() {
        return dateConverter;
    }

    public String getDateFormat() {
        return dateFormat;
    }
    
    public Map getColumnFormats() {
        return columnFormats;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    /**
     * Builds a fresh DecimalFormat on each call, using only the first character of each separator.
     * A null or empty separator keeps the default locale's symbol. Example: decimal "," and
     * grouping "." parse "1.234,5" as 1234.5.
     */
    public NumberFormat createNumberFormat() {
        final NumberFormat format = new DecimalFormat();
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        final String decSeparator = decimalSeparator;
        final String groupSeparator = groupingSeparator;
        if (decSeparator != null && !decSeparator.isEmpty()) {
            symbols.setDecimalSeparator(decSeparator.charAt(0));
        }
        if (groupSeparator != null && !groupSeparator.isEmpty()) {
            symbols.setGroupingSeparator(groupSeparator.charAt(0));
        }
        ((DecimalFormat) format).setDecimalFormatSymbols(symbols);
        return format;
    }

    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    /**
     * Uses the same order as getColumns, so index i pairs a column with its format.
     */
    public String[] getFormats() {
        return (String[]) columnFormats.values().toArray(new String[columnFormats.size()]);
    }

    public void putColumnFormat(final Column column, final String format) {
        columnFormats.put(column, format);
    }
    
    /**
     * Null, empty and the text "null" all yield column.getValue(). Time columns accept a Date as
     * is or parse text through the date converter, and other columns use their type's parser. Any
     * exception is printed and null is returned, so a failed parse looks like a null value.
     */
    public Object parseValue(final Column column, final Object originalValue) {
        try {
            if ((originalValue == null || String.valueOf(originalValue).isEmpty()) || String.valueOf(originalValue).equals("null")) {
                return column.getValue();
            } else if (column.getDataType() instanceof TimeType) {
                return originalValue instanceof Date ? ((Date) originalValue) : dateConverter.parse(String.valueOf(originalValue));
            } else {
                return column.getDataType().parseValue(String.valueOf(originalValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The date converter is built once here from dateFormat, so a bad pattern fails at
     * construction.
     */
    public ValueFormat(final String name, final String dateFormat, final String decimalSeparator, final String groupingSeparator) {
        this.name = name;
        this.dateConverter = createDateConverter(dateFormat);
        this.decimalSeparator = decimalSeparator;
        this.groupingSeparator = groupingSeparator;
        this.dateFormat = dateFormat;
    }
    
    /**
     * Implemented by objects that carry a ValueFormat that can be read and replaced.
     */
    public interface FormatHolder {

        public ValueFormat getFormat();
        public void setFormat(final ValueFormat format);
        
    }
    
}
