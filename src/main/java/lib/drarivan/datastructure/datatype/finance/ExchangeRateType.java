/*
 * Reuses the parent's amount parsing, then rebuilds the result as an ExchangeRate. For example,
 * '1.1 eur/usd' gives value 1.1 with base EUR and quote USD, ordered by value alone.
 */
package lib.drarivan.datastructure.datatype.finance;

import java.io.Serializable;

public class ExchangeRateType extends CurrencyAmountType implements Serializable {
    
    @Override
    public Class getJavaClass() {
        return ExchangeRate.class;
    }

    @Override
    public String description() {
        return "Exchange Rate";
    }

    @Override
    public String typeName() {
        return "EXCHANGE-RATE";
    }

    @Override
    public ExchangeRate parseValue(String text) {
        CurrencyAmount superObj = super.parseValue(text);
        return superObj == null ? null : new ExchangeRate(superObj.getValue(), superObj.getCurrency());
    }
}
