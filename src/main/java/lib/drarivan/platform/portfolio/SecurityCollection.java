/*
 * Keeps securities as child nodes keyed by Identifier, plus an ExchangeRateCollection created on
 * first use and stored under the "EXCHANGE_RATES" variable. Price updates and dataset results look
 * a security up by identifier and add a ListedSecurity with no currency when none exists.
 * Exchange-rate reads and writes return early for identical currency codes and otherwise go
 * through findOrCreateExchangeRate, so even a read adds an empty entry for a new pair.
 * replaceSecurity rewrites security references held by transactions in a separate
 * TransactionCollection.
 */
package lib.drarivan.platform.portfolio;

import java.util.Date;
import java.util.List;
import java.util.Set;

import app.config.ConfigGroup.BaseConfigGroup;
import app.config.ConfigNode.BaseConfigNode;
import app.dataset.DatasetZipFormat.DatasetResult;
import app.model.Identifier;
import app.params.Parameter;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.platform.portfolio.Transaction.SecurityOwner;
import lib.drarivan.platform.portfolio.Transaction.TransactionHelper;
import lib.drarivan.platform.portfolio.TransactionCollection.TransactionGrouping;

public class SecurityCollection extends BaseConfigGroup {
   
   public static void replaceSecurity(TransactionCollection transactions, Identifier oldSecurity, Identifier newSecurity) {
      // Grouping with isExclude false keeps only the group keyed by oldSecurity, so only those
      // transactions are rewritten, in place.
      TransactionGrouping grouped = transactions.groupTransactions(false, oldSecurity);
      for(Identifier security : (Set<Identifier>) grouped.entries.keySet()) {
         List trans = (List) grouped.entries.get(security);
         for(int j = 0; j < trans.size(); j++) {
            // Entries that do not implement SecurityOwner are skipped, as they hold no security
            // reference.
            if(trans.get(j) instanceof SecurityOwner)
               ((SecurityOwner) trans.get(j)).setSecurity(newSecurity);
         }
      }
   }
   
   public ListedSecurity addSecurity(Identifier security, String currencyCode) {
      // A null identifier adds nothing and returns null; no check is made for an existing child
      // with the same identifier.
      if(security != null) {
         ListedSecurity entry = new ListedSecurity(security, currencyCode);
         super.addChild(entry);
         return entry;
      }
      return null;
   }

   public Number getExchangeRate(String fromCurrency, String toCurrency) {
      // Identical codes give 1.0 without touching the rate table. A blank code gives null. A new
      // pair gets an empty entry and returns null until a rate is set.
      if(CurrencyType.isSameCode(fromCurrency, toCurrency)) {
         return 1.0;
      } else {
         ExchangeRateEntry xr = getExchangeRates().findOrCreateExchangeRate(fromCurrency, toCurrency);
         return xr == null ? null : xr.getRate();
      }
   }
   
   public Date getExchangeRateDate(String fromCurrency, String toCurrency) {
      if(CurrencyType.isSameCode(fromCurrency, toCurrency)) {
         // Identical codes have no stored date, so the current time is returned.
         return new Date();
      } else {
         ExchangeRateEntry xr = getExchangeRates().findOrCreateExchangeRate(fromCurrency, toCurrency);
         return xr == null ? null : (Date) xr.exchangeRateDate.getValue();
      }
   }
   
   public ExchangeRateCollection getExchangeRates() {
      // Created on first access and stored as a variable, so later calls return the same
      // collection.
      ExchangeRateCollection xrCollection = (ExchangeRateCollection) super.findVariable("EXCHANGE_RATES");
      if(xrCollection == null) {
         xrCollection = new ExchangeRateCollection();
         super.putVariable("EXCHANGE_RATES", xrCollection);
      }
      return xrCollection;
   }
   
   public Security[] getSecurities() {
      // Every child must be a Security; any other type makes toArray throw ArrayStoreException.
      return (Security[]) super.children.toArray(new Security[super.children.size()]);
   }
   
   public Security getSecurity(Identifier security) {
      return (Security) super.findChild(security);
   }
   
   public boolean containsSecurity(Identifier security) {
      // A null identifier is answered false without calling hasChild.
      return security == null ? false : super.hasChild(security);
   }
   
   public void removeSecurities(Identifier... security) {
      for(Identifier s : security) {
         super.removeChildren(s);
      }
   }
   
   public void setExchangeRate(String fromCurrency, String toCurrency, Date XRLastDate, double exchangeRate) {
      // A rate between identical codes is never stored; blank codes also store nothing because no
      // entry is returned.
      if(CurrencyType.isSameCode(fromCurrency, toCurrency)) {
         return;
      } else {
         ExchangeRateEntry xr = getExchangeRates().findOrCreateExchangeRate(fromCurrency, toCurrency);
         if(xr != null) xr.setRate(fromCurrency, toCurrency, XRLastDate, exchangeRate);
      }
   }
   
   public Security updateSecurity(DatasetResult dResult) {
      // An unknown identifier adds a ListedSecurity with no currency before the listing data is
      // applied.
      Security security = getSecurity(dResult.getIdentifier());
      if(security == null)
         security = addSecurity(dResult.getIdentifier(), null);
      if(security instanceof ListedSecurity)
         ((ListedSecurity) security).updateFromListing(dResult);
      return security;
   }
   
   public Security setSecurityPrice(Identifier security, Date date, double price) {
      Security stock = getSecurity(security);
      // The null check covers addSecurity returning null for a null identifier.
      if(stock == null) stock = addSecurity(security, null);
      if(stock != null) stock.setLastPrice(date, price);
      return stock;
   }
   
   public SecurityCollection() {
      super("SECURITIES");
   }
   
   @Override
   protected void clear() {
      super.clear();
   }
   
   
   
   
   /**
    * Base for stored securities: display name, currency, last quoted price and a default cash
    * account, all held as parameters.
    */
   public static abstract class Security extends BaseConfigNode {
      
      protected String    securityLabel        = setParameterName("SECURITY", "Security");
      protected Parameter customName           = addParameter("SECURITY:CUSTOM_NAME", "Custom Name", DataTypes.textType, null);
      protected Parameter currency             = addParameter("SECURITY:CURRENCY", "Currency", DataTypes.currencyType, null);
      protected Parameter lastPrice            = addParameter("SECURITY:LAST_PRICE", "Last Price", DataTypes.doubleType, null);
      protected Parameter lastPriceDate        = addParameter("SECURITY:LAST_PRICE_DATE", "Price Date", DataTypes.dateType, null);
      protected Parameter defaultCashAccountId = addParameter("SECURITY:DEFAULT_CASH_ACCOUNT_ID", "Default Cash Account", DataTypes.identifierType, null);
      
      public Security(String entityName) {
         super(entityName);
      }
      
      /**
       * Returns this security's own identifier.
       */
      public Identifier getBaseSecurity() {
         return getIdentifier();
      }
      
      public String getCurrencyCode() {
         return currency.isEmptyValue() ? null : currency.getStringOrNull();
      }
      
      public String getCustomName() {
         return customName.getStringOrNull();
      }
      
      public Identifier getDefaultCashAccount() {
         return (Identifier) defaultCashAccountId.getValue();
      };
      
      public double getLastPrice() {
         return lastPrice.isNull() ? 0 : lastPrice.getNumber().doubleValue();
      }
      
      public Date getLastPriceDate() {
         return (Date) lastPriceDate.getValue();
      }
      
      public String getDisplayName() {
         // Prefers a non-empty custom name, then a non-blank identifier label, then the
         // identifier's id.
         return !customName.isEmptyValue() ? customName.getStringOrNull() : 
               (StringType.isBlank(getIdentifier().getLabel()) ? getIdentifier().getId() : getIdentifier().getLabel());
      }
      
      public void updateCashAccounts(Portfolio portfolio) {
         // Passes the identifiers of the portfolio's cash accounts to TransactionHelper together
         // with the default cash account parameter.
         Identifier[] transferrableCash = Accounts.getEntities(portfolio, Accounts.CashAccount.class);
         TransactionHelper.assignSecurities(defaultCashAccountId, transferrableCash);
      }

      public void setCashAccount(Identifier cashAccount) {
         defaultCashAccountId.setValue(cashAccount);
      }
      
      public void setCurrency(String currencyCode) {
         currency.setValue(currencyCode);
      }
      
      /**
       * A null date leaves the quote unchanged; unlike Position.setLastPrice, a zero price is
       * stored.
       */
      public void setLastPrice(Date date, double price) {
         if(date == null) return;
         lastPriceDate.setValue(date);
         lastPrice.setValue(price);
      }
      
      @Override
      public String toString() {
         return getDisplayName();
      }

   }
   
   public static class ListedSecurity extends Security {
      
      /**
       * Both parameters are registered with a null display name.
       */
      protected Parameter datasourceId = addParameter("SECURITY:DATASOURCE_ID", null, DataTypes.identifierType, null);
      protected Parameter datasetType  = addParameter("SECURITY:DATASET_TYPE", null, DataTypes.textType, null);
      
      public ListedSecurity() {
         super("SECURITY_LISTED");
      }
      
      public void updateFromListing(DatasetResult dResult) {
         // A null result changes nothing; otherwise label, data source, layout attributes and
         // dataset type are all taken from it.
         if(dResult == null) return;
         getIdentifier().setLabel(dResult.getIdentifier().getLabel());
         datasourceId.setValue(dResult.getDataSource());
         setAttributes(dResult.getLayout());
         datasetType.setValue(dResult.getType());
      }
      
      public ListedSecurity(Identifier security, String currencyCode) {
         super("SECURITY_LISTED");
         // The given identifier becomes this node's identifier; the currency is stored as passed,
         // without trimming or case changes.
         setIdentifier(security);
         currency.setValue(currencyCode);
      }
   }
   
   
   
   
   
   /**
    * Exchange-rate entries keyed by currency pair; entries are only created through
    * findOrCreateExchangeRate.
    */
   public static class ExchangeRateCollection extends BaseConfigGroup {
      
      protected ExchangeRateEntry findOrCreateExchangeRate(String baseCurrency, String quoteCurrency) {
         // Blank codes return null and create nothing. Codes are trimmed but not case-normalised,
         // so "eur" and "EUR" give different entries. Example: "EUR", "USD" gives the id "EUR-USD"
         // of type "EX".
         if(StringType.isBlank(baseCurrency) || StringType.isBlank(quoteCurrency))
            return null;
         Identifier id = new Identifier(baseCurrency.trim() + "-" + quoteCurrency.trim(), "EX");
         ExchangeRateEntry xr = (ExchangeRateEntry) super.findChild(id);
         if(xr == null) {
            // A new entry is stored with a null rate, so getRate-based lookups see no value until
            // setRate is called.
            xr = new ExchangeRateEntry(id, null, baseCurrency, quoteCurrency);
            super.addChild(xr);
         }
         return xr;
      }
      
      public ExchangeRateEntry[] getAllExchangeRates() {
         return (ExchangeRateEntry[]) super.children.toArray(new ExchangeRateEntry[super.children.size()]);
      }
      
      public void removeExchangeRate(ExchangeRateEntry entry) {
         super.removeChildren(entry.getIdentifier());
      }
      
      public ExchangeRateCollection() {
         super("EXCHANGE_RATES");
      }
      
   }
   
   /**
    * Stores one rate as an ExchangeRate value together with the date it was set.
    */
   public static class ExchangeRateEntry extends BaseConfigNode {

      protected String         label            = setParameterName("EX", "Exchange Rate");
      protected Parameter      exchangeRate     = addParameter("EX:EXCHANGE_RATE", "Last Exchange Rate", DataTypes.exchangeRateType, null);
      protected Parameter      exchangeRateDate = addParameter("EX:EXCHANGE_RATE_DATE", "Exchange Rate Date", DataTypes.dateType, null);
      
      public ExchangeRateEntry() {
         super("EXCHANGE_RATE");
      }
      
      public ExchangeRate getExchangeRateValue() {
         return (ExchangeRate) this.exchangeRate.getValue();
      }
      
      public Number getRate() {
         // Returns null when the parameter is null; otherwise the ExchangeRate's own value.
         return exchangeRate.isNull() ? null : ((ExchangeRate) exchangeRate.getValue()).getValue();
      }
      
      public void setRate(String baseCurrency, String quoteCurrency, Date exchangeRateDate, double exchangeRate) {
         // Replaces the stored ExchangeRate with a new one built from the given rate and codes,
         // and stores the date.
         this.exchangeRate.setValue(new ExchangeRate(exchangeRate, baseCurrency, quoteCurrency));
         this.exchangeRateDate.setValue(exchangeRateDate);
      }
      
      public ExchangeRateEntry(Identifier xrId, Number lastRate, String currency, String baseCurrency) {
         super("EXCHANGE_RATE");
         setIdentifier(xrId);
         // The two codes are passed on to ExchangeRate in the order received.
         exchangeRate.setValue(new ExchangeRate(lastRate, currency, baseCurrency));
      }
      
      @Override
      public String toString() {
         return exchangeRate.isEmptyValue() ? getIdentifier().getId() : ((ExchangeRate) exchangeRate.getValue()).getCurrency() + "";
      }
      
   }
   
   
   
   
}
