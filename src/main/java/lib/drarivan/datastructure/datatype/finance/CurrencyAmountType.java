/*
 * Describes the CURRENCY-AMOUNT column type. Text of the form '<number> <code>' parses into a
 * CurrencyAmount, serializeValue writes the same form back, and values are ordered by number
 * alone.
 */
package lib.drarivan.datastructure.datatype.finance;

import java.io.Serializable;
import java.util.Comparator;

import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.StringType;

public class CurrencyAmountType extends DataType implements Serializable {
    
    @Override
    public Comparator comparator() {
        // Uses compareAmount, which ignores the currency and treats a null value as 0, so 5 USD
        // and 5 EUR compare equal.
        return new Comparator() {
            
            @Override
            public int compare(Object object1, Object object2) {
                return ((CurrencyAmount) object1).compareAmount((CurrencyAmount) object2);
            }
        };
    }

    @Override
    public Class getJavaClass() {
        return CurrencyAmount.class;
    }

    @Override
    public String description() {
        return "Currency Amount";
    }

    @Override
    public String typeName() {
        return "CURRENCY-AMOUNT";
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public CurrencyAmount parseValue(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        text = text.trim().replaceAll("\\s+", " ");
        String[] components = text.split(" ");
        if (components.length == 0)
            return null;

        try {
            Double amount = Double.parseDouble(components[0]);
            // Whitespace runs were collapsed first. A currency is taken only when exactly two
            // parts remain: '12.5 usd' gives 12.5 USD, while '12.5 USD extra' gives 12.5 with no
            // currency.
            String currencyCode = components.length == 2 ? components[1] : null;
            return new CurrencyAmount(amount, StringType.isBlank(currencyCode) ? null : currencyCode);
        }
        catch (Exception e) {
            // Any failure, such as with 'abc USD', is rethrown as NumberFormatException naming the
            // normalized text.
            throw new NumberFormatException("Unable to parse '" + text + "' as currency amount.");
        }
    }

    @Override
    public String serializeValue(Object value) {
        if (value instanceof CurrencyAmount) {
            CurrencyAmount amount = (CurrencyAmount) value;
            String currency = amount.getCurrency();
            // An ExchangeRate serializes here as '1.1 EUR/USD', which ExchangeRateType parses
            // back. Null and non-amount values give an empty string.
            return amount.doubleValue() + (currency == null ? "" : " " + currency);
        }
        return "";
    }
}
