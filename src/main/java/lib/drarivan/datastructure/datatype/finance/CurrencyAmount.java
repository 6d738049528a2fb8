package lib.drarivan.datastructure.datatype.finance;

import lib.drarivan.datastructure.datatype.StringType;

/**
 * Represents a quantity of money denominated in a specific currency.
 *
 * This implementation behaves like a {@link Number}, delegating the
 * numeric value to an underlying {@link java.lang.Number} while
 * also carrying optional currency code metadata.
 */
public class CurrencyAmount extends Number implements Comparable {

            private String currency;
    private String[] codes = new String[0];
    private Number value;
    
    /**
     * An empty argument list returns true. Any null or invalid element returns false.
     */
    public static boolean areValid(CurrencyAmount... amounts){
        for(int i = 0; i < amounts.length; i++){
            CurrencyAmount amount = amounts[i];
            if(amount == null || !amount.isValid()) return false;
        }
        return true;
    }
    
    public static Number valueOrDefault(CurrencyAmount amount, Number defaultValue){
        return amount == null || amount.getValue() == null ? defaultValue : amount.getValue();
    }
    
    /**
     * A null value compares as 0, and currency is ignored, so 5 USD and 5 EUR compare equal. A
     * null argument throws NullPointerException.
     */
    public int compareAmount(CurrencyAmount amount){
        double doubleValue = value == null ? 0 : value.doubleValue();
        double compareValue = amount.value == null ? 0 : amount.value.doubleValue();
        return Double.compare(doubleValue, compareValue);
    }
    
    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @return the codes
     */
    public String[] getCodes() {
        return codes;
    }

    /**
     * @return the value
     */
    public Number getValue() {
        return value;
    }
    
    /**
     * An amount is valid only with a value and a non-blank currency.
     */
    public boolean isValid(){
        return this.value != null && !StringType.isBlank(currency);
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(String currency) {
        // A blank code is stored as null, so the currency is either null or uppercase; "usd"
        // becomes "USD".
        this.currency = StringType.isBlank(currency) ? null : currency.toUpperCase();
    }

    /**
     * @param codes the codes to set
     */
    public void setCodes(String[] codes) {
            this.codes = StringType.distinct(codes);
    }

    /**
     * @param value the value to set
     */
    public void setValue(Number value) {
        this.value = value;
    }

    /**
     * Creates a new currency amount with the supplied numeric
     * <code>value</code> and <code>currency</code> code.
     *
     * @param value numeric amount (can be null)
     * @param currency currency code (can be empty or null)
     */
    public CurrencyAmount(Number value, String currency) {
        // This calls the overridable setter, so in ExchangeRate the override runs here.
        this.setCurrency(currency);
        this.value = value;

    }

    @Override
    public int compareTo(Object amount) {
            // An argument that is not a CurrencyAmount throws ClassCastException.
            return this.compareAmount((CurrencyAmount) amount);
    }

    @Override
    public double doubleValue() {
        // All Number views treat a null value as zero.
        return value == null ? 0.0 : value.doubleValue();
    }

    @Override
    public float floatValue() {
        return value == null ? 0.0f : value.floatValue();
    }

    @Override
    public int intValue() {
        return value == null ? 0 : value.intValue();
    }

    @Override
    public long longValue() {
        return value == null ? 0 : value.longValue();
    }

    @Override
    public String toString() {
        return doubleValue() + (currency == null ? "" : " " + currency);
    }
}
