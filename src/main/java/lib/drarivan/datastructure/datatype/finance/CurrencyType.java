/*
 * Describes the CURRENCY column type, whose values are upper-cased code strings. It also keeps a
 * shared list of common codes, headed by the default locale's currency. Parsed values are not
 * checked against that list, and the type is not comparable.
 */
package lib.drarivan.datastructure.datatype.finance;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

import lib.drarivan.datastructure.datatype.DataType;

public class CurrencyType extends DataType implements Serializable {
    
    /**
     * Filled during class initialization, so the first entry reflects the JVM default locale at
     * that moment and may repeat a later code such as USD. getCodes returns this same mutable
     * array, so any change to it is seen by every caller.
     */
    public static String[] CODES = new String[]{ getDefaultCode(), "USD", "EUR", "JPY", "GBP", "AUD", "CAD", "CHF", "CNY", "NZD", "SEK", "KRW", "SGD", "NOK", "MXN", "INR", "RUB", "ZAR", "TRY", "BRL", "TWD", "DKK", "PLN", "THB", "IDR", "HUF", "CZK", "ILS", "CLP", "PHP", "AED", "COP", "SAR", "MYR", "RON", "VND"};
    
    public static boolean isSameCode(String a, String b){
        if(a == null || b == null) return false;
        return a.trim().equalsIgnoreCase(b.trim());
    }
    
    public static String[] getCodes(){
        return CODES;
    }
        
    public static String getDefaultCode(){
        try{
            // Currency.getInstance throws for a locale with no country or an unsupported one, and
            // USD is used then.
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        }
        catch(Exception e){
            return "USD";
        }
    }

    public CurrencyType(){ }
    
    
    @Override
    public Object parseValue(String text) {
        return text == null || text.trim().equals("") ? null : text.trim().toUpperCase();
    }

    @Override
    public Comparator comparator() {
        // isComparable returns false, so callers must check it before asking for a comparator.
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getJavaClass() {
        return String.class;
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public String typeName() {
        return "CURRENCY";
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    public String serializeValue(Object value) {
        // Null becomes empty text. A String is trimmed and upper-cased, a java.util.Currency gives
        // its code, and any other object throws.
        if(value == null) 
            return "";
        else if(value instanceof String)
            return value.toString().trim().toUpperCase();
        else if(value instanceof Currency)
            return ((Currency)value).getCurrencyCode();
        else
            throw new IllegalArgumentException("The object " + value + " is not a currency string.");
    }
    
    @Override
    public String toString(){
        return this.typeName();
    }
}
