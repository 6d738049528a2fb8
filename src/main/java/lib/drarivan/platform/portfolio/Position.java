/*
 * Holds one holding of a security as parameters: the entry quantity, price and exchange rate, and
 * the latest quoted price and rate with their dates. Getters fall back to 0 for a missing quantity
 * or price and to 1.0 for a missing rate. Valuation methods multiply quantity, price and rate,
 * using the entry fields for value at cost and the "last" fields for value at market. A negative
 * quantity marks a short holding. create(Portfolio) checks price and rate against the portfolio's
 * base currency and returns an exception for the first rule broken, or null.
 */
package lib.drarivan.platform.portfolio;

import java.util.Date;

import app.config.ConfigNode.BaseConfigNode;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterSet;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.platform.portfolio.Portfolio.ExceptionFactory;
import lib.drarivan.platform.portfolio.Transaction.MessageException;
import lib.drarivan.platform.portfolio.Transaction.TransactionHelper;

/**
 * Each field initializer registers its parameter while the instance is built; the String fields
 * hold what setParameterName returns, and the parameters after each one share its key prefix.
 */
public class Position extends BaseConfigNode implements ExceptionFactory {
   
   protected String          positionLabel     = setParameterName("POSITION", "Position");
   protected Parameter       securityId        = addParameter("POSITION:SECURITY", "Security ID", DataTypes.textType, null);
   protected Parameter       securityName      = addParameter("POSITION:NAME", "Security Name", DataTypes.textType, null);
   /**
    * A negative quantity is read as a short holding by computeNetValue and by the signum-based
    * methods below.
    */
   protected Parameter       quantity          = addParameter("POSITION:QUANTITY", "Quantity", DataTypes.doubleType, 0.0);
   protected Parameter       price             = addParameter("POSITION:PRICE", "Price", DataTypes.doubleType, 0.0);
   protected Parameter       currency          = addParameter("POSITION:CURRENCY", "Currency", DataTypes.currencyType, null, CurrencyType.getCodes());
   /**
    * Defaults to 1.0, which matches what getExchangeRate returns when the parameter is null.
    */
   protected Parameter       exchangeRate      = addParameter("POSITION:EXCHANGE_RATE", "Exchange Rate", DataTypes.doubleType, 1.0);
   protected String          quotesLabel       = setParameterName("QUOTES", "Quotes");
   /**
    * The full constructor seeds these quote fields from the entry price and rate, so a new
    * position's market value starts equal to its cost.
    */
   protected Parameter       lastPrice         = addParameter("QUOTES:LAST_PRICE", "Last Price", DataTypes.doubleType, 0.0);
   protected Parameter       lastPriceDate     = addParameter("QUOTES:LAST_PRICE_DATE", "Last Price Date", DataTypes.dateType, null);
   protected Parameter       lastExchangeRate  = addParameter("QUOTES:LAST_EXCHANGE_RATE", "Last Exchange Rate", DataTypes.doubleType, 1.0);
   protected Parameter       lastExchangeRateDate = addParameter("QUOTES:LAST_EXCHANGE_RATE_DATE", "Last Exchange Rate Date", DataTypes.dateType, null);
   
   /**
    * Leaves the security id unset, so getSecurity, getSecurityName and toString throw until an id
    * is set.
    */
   public Position() {
      super("POSITION");
   }
   
   /**
    * Rejects the empty string as well as null, with the same message for both.
    */
   private void checkSecurityId(String id) {
      if(id == null || id.isEmpty())
         throw new IllegalArgumentException("Null Security-ID argument.");
   }
   
   /**
    * Long holdings are valued at the last price and rate. Short holdings are valued at entry value
    * plus gain. Example: quantity -5, price 20, rate 1, last price 18: grossValue = 100, gain =
    * 100 - 90 = 10, result 110.
    */
   public static double computeNetValue(double quantity, double price, double exchangeRate, double lastPrice, double lastExchangeRate) {
      if(quantity >= 0)
         return quantity*lastPrice*lastExchangeRate;
      else {
         // short position: entry value plus the gain since entry
         double q = -quantity;
         double grossValue = q*price*exchangeRate;
         double gain = grossValue - q*lastPrice*lastExchangeRate;
         return grossValue + gain;
      }
   }
   
   /**
    * A null date or a zero price leaves the stored quote untouched, so an empty quote does not
    * overwrite the last one; negative prices are stored.
    */
   public void setLastPrice(Date date, double price) {
      if(date == null || price == 0)
         return;
      this.lastPriceDate.setValue(date);
      this.lastPrice.setValue(price);
   }
   
   public void setPrice(double price) {
      this.price.setValue(price);
   }
   
   public void setSecurityName(String securityName) {
      this.securityName.setValue(securityName);
   }
   
   public void setQuantity(double quantity) {
      this.quantity.setValue(quantity);
   }
   
   /**
    * Throws IllegalArgumentException when the id is null or empty, before building the Identifier.
    */
   public Identifier getSecurity() {
      checkSecurityId(getSecurityId());
      return new Identifier(getSecurityId());
   }
   
   public Position(Identifier security, double quantity, double price, String currencyCode, double exchangeRate, Date date) {
      // Passes the identifier's key as the security id and its label as the security name.
      this(security.toKey(), security.getLabel(), quantity, price, currencyCode, exchangeRate, date);
   }
   
   public Position(String securityId, String securityName, double quantity, double price, String currencyCode, double exchangeRate, Date date) {
      super("POSITION");
      // Validation runs before any value is stored, so a bad id leaves no partly filled position.
      checkSecurityId(securityId);
      this.securityId.setValue(securityId);
      this.securityName.setValue(securityName);
      this.setCurrency(currencyCode);
      this.quantity.setValue(quantity);
      this.price.setValue(price);
      this.exchangeRate.setValue(exchangeRate);
      // The last price and rate start as the entry values, both dated with the given date.
      this.lastPrice.setValue(price);
      this.lastPriceDate.setValue(date);
      this.lastExchangeRate.setValue(exchangeRate);
      this.lastExchangeRateDate.setValue(date);
      getIdentifier().setLabel(getSecurityName());
   }
   
   @Override
   public Exception create(Portfolio portfolio) {
      // Rules are tested in order and the first failing one is returned. A null rate passes the
      // "greater than zero" test because getExchangeRate reads it as 1.0, so the next test catches
      // it. Example: base EUR, position USD, rate unset gives "Exchange rate is required."
      boolean currenciesAreTheSame = TransactionHelper.isSameCurrency(getCurrencyCode(), portfolio.getBaseCurrency());
      boolean hasCurrencyCode = currency.isEmptyValue() == false;
      if(getPrice() < 0 || price.isEmptyValue())
         return new MessageException("Price must be greater than zero.");
      else if(getExchangeRate() <= 0)
         return new MessageException("%s must be greater than zero.", "Exchange rate");
      else if(currenciesAreTheSame == false && exchangeRate.isNull())
         return new MessageException("%s is required.", "Exchange rate");
      else if((hasCurrencyCode == false || currenciesAreTheSame) && getExchangeRate() != 1.0)
         return new MessageException("Exchange rate "+portfolio.getBaseCurrency()+"/"+portfolio.getBaseCurrency()+" must be equal to '1'.");
      return null;
   }
   
   @Override
   public Identifier getIdentifier() {
      Identifier prop = super.getIdentifier();
      // The label is rebuilt from securityName on every call, falling back to the identifier's id
      // when no name is set.
      prop.setLabel(securityName.isNull() ? prop.getId() : securityName.getStringOrNull());
      return prop;
   }
   
   public double getAbsoluteValue() {
      // Value at cost, always non-negative: |quantity| × entry price × entry rate.
      return Math.abs(getQuantity()) * getPrice() * getExchangeRate();
   }
   
   public String getCurrencyCode() {
      // Trims and upper-cases on read as well, so values stored without setCurrency are normalised
      // too.
      return currency.isEmptyValue() ? null : currency.getStringOrNull().trim().toUpperCase();
   }
   
   public double getAbsoluteLastValue() {
      return Math.abs(getQuantity()) * getLastPrice() * getLastExchangeRate();
   }
   
   public ParameterSet[] toRecords() {
      // Builds one record keyed by the identifier of the first set from getSets; lastExchangeRate
      // is added only when it differs from 1.0.
      ParameterSet set = new ParameterSet(getSets()[0].getIdentifier());
      if(getLastExchangeRate() != 1.0)
         set.addParameters(quantity, price, currency, exchangeRate, lastExchangeRate);
      else set.addParameters(quantity, price, currency, exchangeRate);
      return new ParameterSet[]{ set };
   }
   
   public double getExchangeRate() {
      return exchangeRate.isNull() ? 1.0 : exchangeRate.getNumber().doubleValue();
   }
   
   public double getLastExchangeRate() {
      return lastExchangeRate.isNull() ? 1.0 : lastExchangeRate.getNumber().doubleValue();
   }
   
   public Date getLastExchangeRateDate() {
      return (Date) lastExchangeRateDate.getValue();
   }
   
   public double getLastPrice() {
      return lastPrice.isNull() ? 0 : lastPrice.getNumber().doubleValue();
   }
   
   public double getLastPriceInBase(boolean toBaseCurrency) {
      return toBaseCurrency ? getLastPrice()*getLastExchangeRate() : getLastPrice();
   }
   
   public Date getLastPriceDate() {
      return (Date) lastPriceDate.getValue();
   }
   
   public double getSignedLastValue() {
      // Math.signum gives 0 for a zero quantity, so such a position reports a value of 0.
      return Math.signum(getQuantity()) * getAbsoluteLastValue();
   }
   
   public double getSignedGain() {
      // For shorts the sign flips, so a fall in price counts as gain. Example: quantity -5, price
      // 20, last price 18, rate 1: -1 × (90 - 100) = 10.
      return Math.signum(getQuantity()) * (getAbsoluteLastValue() - getAbsoluteValue());
   }
   
   public double getPrice() {
      return price.isNull() ? 0 : price.getNumber().doubleValue();
   }
   
   public double getNetValue() {
      return computeNetValue(getQuantity(), getPrice(), getExchangeRate(), getLastPrice(), getLastExchangeRate());
   }
   
   public String getSecurityName() {
      // Falls back to the security id, which throws IllegalArgumentException when the id is also
      // unset.
      if(securityName.isNull()) return getSecurity().getId();
      else return securityName.getStringOrNull();
   }
   
   public String getSecurityId() {
      return securityId.getStringOrNull();
   }
   
   public double getQuantity() {
      return quantity.isNull() ? 0 : quantity.getNumber().doubleValue();
   }
      
   public double getReturnRatio() {
      // With a zero cost value the double division gives NaN or an infinity rather than throwing.
      return getSignedGain() / getAbsoluteValue();
   }
   
   public double getValue(boolean atCost, boolean signed) {
      // atCost picks entry against last values; signed applies the sign of the quantity.
      return (atCost ? getAbsoluteValue() : getAbsoluteLastValue()) * (signed ? Math.signum(getQuantity()) : 1);
   }
   
   public void resetLastExchangeRate() {
      // Puts the last rate back to the entry rate and clears its date.
      lastExchangeRate.setValue(getExchangeRate());
      lastExchangeRateDate.setValue(null);
   }
   
   /**
    * Changes only the entry fields; the last price and rate keep their values.
    */
   public void setPosition(double quantity, double price, double exchangeRate) {
      this.price.setValue(price);
      this.quantity.setValue(quantity);
      this.exchangeRate.setValue(exchangeRate);
   }
   
   public void setCurrency(String currencyCode) {
      currency.setValue(currencyCode != null ? currencyCode.trim().toUpperCase() : null);
   }
   
   public void setLastExchangeRate(Date date, double lastXR) {
      // A null date makes this a no-op; the rate itself is stored without checks.
      if(date == null)
         return;
      lastExchangeRate.setValue(lastXR);
      lastExchangeRateDate.setValue(date);
   }
   
   @Override
   public boolean equals(Object obj) {
      // Only identifier, quantity and price are compared; currency, rates and quotes are ignored.
      if(obj instanceof Position) {
         Position transStock = (Position) obj;
         if(getIdentifier().equals(transStock.getIdentifier()) == false)   return false;
         if(getQuantity()  != transStock.getQuantity() || 
            getPrice()   != transStock.getPrice())              return false;
         else                                                   return true;
      } else return super.equals(obj);
   }
   
   @Override
   public String toString() {
      // Calls getSecurity, so it throws for a position with no security id; "XR RATE" shows the
      // last exchange rate, not the entry one.
      return "ID: "+getIdentifier().getId()+" | "+
             "SEC ID: "+getSecurity()+" | "+
             "SEC: "+getSecurityName()+" | "+
             "SIZE: "+DoubleType.adaptiveFormat.format(getQuantity())+" | "+
             "PRICE: "+DoubleType.adaptiveFormat.format(getPrice())+" | "+
             "XR CODE: "+getCurrencyCode()+" | "+
             "XR RATE: "+DoubleType.adaptiveFormat.format(getLastExchangeRate())+" | ";
   }
   
}
