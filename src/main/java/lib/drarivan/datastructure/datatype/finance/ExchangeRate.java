/*
 * Represents a currency-pair rate. The value is inherited from CurrencyAmount, the base and quote
 * codes sit in their own fields, and the inherited currency holds the joined 'BASE/QUOTE' text.
 * setCurrency splits such text, and setCurrencies stores both sides and the joined form together.
 */
package lib.drarivan.datastructure.datatype.finance;

import lib.drarivan.datastructure.datatype.StringType;

public class ExchangeRate extends CurrencyAmount {
    
    /**
     * These fields have no initializers on purpose. The two-argument constructor sets them during
     * the superclass constructor, through the overridden setCurrency, and an initializer would run
     * afterwards and erase them.
     */
    private String base;
    private String quote;
    
    private static String formatPair(String baseCurrency, String quoteCurrency){
        if(StringType.isBlank(baseCurrency) || StringType.isBlank(quoteCurrency)) return null;
        return baseCurrency.trim().toUpperCase() + "/" + quoteCurrency.trim().toUpperCase();
    }
    
    public static ExchangeRate invert(ExchangeRate source) {
        ExchangeRate inverted = null;
        if(source != null){
            // Example: 1.25 EUR/USD becomes 0.8 USD/EUR. The division is in double, so a zero rate
            // gives Infinity rather than an exception, and a null value stays null.
            Number value = source.getValue() == null ? null : (1 / source.doubleValue());
            inverted = new ExchangeRate(value, source.quote, source.base);
        }
        return inverted;
    }
    
    public static boolean isRateValid(ExchangeRate rate){
        return rate == null ? false : rate.isValid();
    }
    
    public static ExchangeRate identity(){
        // Has no base or quote, so isValid returns false for it although its value is 1.0.
        return new ExchangeRate(1.0, null, null);
    }

    /**
     * @param base the baseCurrency to set
     * @param quote the quoteCurrency to set
     */
    private void setCurrencies(String base, String quote) {
        super.setCurrency(formatPair(base, quote));
        this.base = StringType.isBlank(base) ? null : base.toUpperCase();
        this.quote = StringType.isBlank(quote) ? null : quote.toUpperCase();
    }

    /**
     * @return the currency
     */
    @Override
    public String getCurrency() {
        return formatPair(base, quote);
    }
    
    @Override
    public boolean isValid(){
        return this.getValue() != null && !StringType.isBlank(base) && !StringType.isBlank(quote);
    }

    /**
     * @param currency the currency to set
     */
    @Override
    public void setCurrency(String currency) {
        if(!StringType.isBlank(currency)){
            String[] pair = currency.split("/");
            // Text without exactly one '/', such as 'EURUSD', leaves the current pair unchanged.
            if(pair.length == 2){
                this.setCurrencies(pair[0], pair[1]);
            }
        }        
    }

    /**
     * @return the baseCurrency
     */
    public String getBase() {
        return base;
    }

    /**
     * @return the quoteCurrency
     */
    public String getQuote() {
        return quote;
    }

    public ExchangeRate(Number value, String base, String quote) {
        // The superclass then calls the overridden setCurrency with null, which does nothing, and
        // the pair is set on the next line.
        super(value, null);
        this.setCurrencies(base, quote);
    }

    public ExchangeRate(Number value, String currency) {
        super(value, currency);
    }

    @Override
    public String toString() {
        String currency = formatPair(base, quote);
        return doubleValue() + (currency == null ? "" : " " + currency);
    }
    
    
}
