/*
 * Holds a portfolio's accounts as child nodes of a configuration group and values them. Each
 * account keeps its data in parameters created by field initializers. Securities accounts carry
 * realized profit and cost basis, and cash accounts carry a currency, a balance and an optional
 * exchange rate. A cash value is converted to the portfolio's base currency using a rate from the
 * portfolio's securities first and the account's own rate field second, and getTotalValue sums
 * these converted values. Lookups filter children by class, map them by identifier or turn them
 * into labelled identifiers, while validation runs through create, which returns an exception or
 * null.
 */
package lib.drarivan.platform.portfolio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterSet;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;

public class Accounts extends ConfigGroup.BaseConfigGroup
{
	/**
	 * Base of all account kinds; each subclass supplies its editable parameters through getFields,
	 * and the name, type and note parameters are shared by all of them.
	 */
	public static abstract class Account extends ConfigNode.BaseConfigNode implements Portfolio.ExceptionFactory
	{
		public ParameterSet[] getRecords()
		{
			// Reuses the identifier of the first parameter set, so at least one set must exist;
			// the result always holds exactly one set built from the subclass's fields.
			ParameterSet rt = new ParameterSet(this.getSets()[0].getIdentifier());
			rt.addParameters(getFields());
			return new ParameterSet[] { rt };
		}
		
		public Identifier toEntity() {
			// Copies the current name onto the identifier's label before returning it, so calling
			// this after a rename refreshes the label.
			getIdentifier().setLabel(getName());
			return getIdentifier();
		}
		protected abstract Parameter[] getFields();
		
		public String getName() {
			return nameAttr.getStringOrNull();
		}
		/**
		 * Falls back to the identifier's id when the type parameter is blank.
		 */
		public String getTypeName() { return StringType.isBlank(typeAttr.getStringOrNull()) ? getIdentifier().getId(): typeAttr.getStringOrNull(); }

				
		public Account(String label, String type)
		{
			// This class's field initializers run once super returns, so typeAttr already exists
			// when the next line sets it.
			super(label);
			typeAttr.setValue(type);
			getIdentifier().setGroup("ACCOUNT");
		}
		
		
		@Override
		public Exception create(Portfolio portfolio) {
			if(nameAttr.isEmptyValue())
				return new Parameter.ParameterException("Account name is required.");
			return null;
		}
		
		protected String title = setParameterName("AC", "Account");
		
		protected Parameter typeAttr	= addParameter("AC:Type", "Type", DataTypes.textType, null);
		protected Parameter nameAttr	= addParameter("AC:Label", "Name", DataTypes.textType, null);
		protected Parameter noteAttr	= addParameter("AC:Note", "Note", DataTypes.textType, null);
	}
	
	public static class Totals {
		public CurrencyAmount marketValue;
		public CurrencyAmount costBasis;
	}
	
	public static class SecuritiesAccount extends Account
	{
		public SecuritiesAccount(String name)
		{
			this();
			this.nameAttr.setValue(name);
		}
		public SecuritiesAccount(){
			super("ACCOUNT_SECURITIES","Securities");
		}

		public CurrencyAmount getRealizedPl() {
			return (CurrencyAmount) realizedPlAttr.getValue();
		}
		
		public CurrencyAmount getRealizedCostBasis() {
			return (CurrencyAmount) realizedCostBasisAttr.getValue();
		}
		public void setRealized(CurrencyAmount pl, CurrencyAmount costBasis) {
			realizedPlAttr.setValue(pl);
			realizedCostBasisAttr.setValue(costBasis);
		}

		
		protected Parameter realizedPlAttr	= addParameter("SA:REALIZED-PL", null, DataTypes.currencyAmountType, null);
		protected Parameter realizedCostBasisAttr	= addParameter("SA:REALIZED-PL-COSTBASIS", null, DataTypes.currencyAmountType, null);

		@Override
		protected Parameter[] getFields() {
			return new Parameter[]{nameAttr,noteAttr};
		}
		/**
		 * Adds realized profit and cost basis over securities accounts only, skipping an account
		 * when either amount is missing or the two are in different currencies. For example, one
		 * account with 50 USD profit on 200 USD cost and another with 10 EUR profit on 40 USD cost
		 * give sums of 50 and 200. The sums are tagged with the portfolio's base currency without
		 * any conversion.
		 */
		public static Totals summarize(Portfolio portfolio) {
			double sumPl = 0, sumCostBasis = 0;
			for(int i=0; i < portfolio.getOrCreateAccounts().childCount(); i++)
				if(portfolio.getOrCreateAccounts().getAccount(i) instanceof SecuritiesAccount) {
					CurrencyAmount pl = ((SecuritiesAccount)portfolio.getOrCreateAccounts().getAccount(i)).getRealizedPl();
					CurrencyAmount cost = ((SecuritiesAccount)portfolio.getOrCreateAccounts().getAccount(i)).getRealizedCostBasis();
					if(pl != null && cost != null && CurrencyType.isSameCode(pl.getCurrency(), cost.getCurrency())) {
						sumPl += pl.doubleValue();
						sumCostBasis += cost.doubleValue();
					}
				}
			Totals totals = new Totals();
			totals.marketValue = new CurrencyAmount(sumPl, portfolio.getBaseCurrency());
			totals.costBasis   = new CurrencyAmount(sumCostBasis, portfolio.getBaseCurrency());
			return totals;
		}

	}
	public static class CashAccount extends Account
	{
		public CashAccount(){
			super("ACCOUNT_CASH","Cash Account");
		}
		
		
		@Override
		public Exception create(Portfolio portfolio) {
			if(StringType.isBlank(portfolio.getBaseCurrency()))
				return new Transaction.MessageException("%s is not specified.", "Portfolio currency");
			if( currencyAttr.isEmptyValue())
				return new Parameter.ParameterException("Account currency is required.");
			return super.create(portfolio);
		}
		
		public String getCurrencyCode() {
			// Normalizes the code to trimmed upper case, so " usd" becomes "USD"; returns null
			// when the currency is unset.
			return this.currencyAttr.isNull() ? null : this.currencyAttr.getStringOrNull().trim().toUpperCase();
		}
		
		/**
		 * Returns the exchange rate (from account currency to base currency).
		 */
		public ExchangeRate getExchangeRate() {
			return (ExchangeRate)this.exchangeRateAttr.getValue();
		}
		
		/** Returns the balance, or 0 if it is not set. */
		public double getBalance() {
			return balanceAttr.isNull() ? 0 : balanceAttr.getDouble().doubleValue();
		}
		
		/**
		 * Starts from the raw balance tagged with the base currency, which is the answer when the
		 * currencies match or the balance is zero. Otherwise the balance is multiplied by a rate,
		 * so 1000 EUR at 1.1 against a USD base gives 1100; with no rate from either source the
		 * amount's value becomes null.
		 */
		public CurrencyAmount getValue(Portfolio portfolio) {
			CurrencyAmount c = new CurrencyAmount(getBalance(), portfolio.getBaseCurrency());
			
			
			String acctCurrency = getCurrencyCode();
			if(!CurrencyType.isSameCode(acctCurrency, portfolio.getBaseCurrency()) && getBalance() != 0)
			{
				// if balance is not zero, then the exchange rate can 
				// either come from securities rates or exchange rate field
				Number rate = portfolio.getOrCreateSecurities().getExchangeRate(acctCurrency, portfolio.getBaseCurrency());
				if(rate == null)
					rate = Transaction.TransactionHelper.getRateOrDefault(exchangeRateAttr, null);
				c.setValue(rate == null ? null : getBalance() * rate.doubleValue());
			}
			
			return c;
		}
		
		/** Updates the balance directly. */
		public void setBalance(double balance)	{balanceAttr.setValue(balance);}
		
		public void setExchangeRate(ExchangeRate exchangeRate)	{exchangeRateAttr.setValue(exchangeRate);}
		
		public CashAccount(String currency, String name)
		{
			// this() builds all parameters first, so the name and currency set here are not
			// overwritten; the currency parameter then offers every known code as a choice.
			this();
			nameAttr.setValue(name);
			currencyAttr.setValue(currency);
			currencyAttr.setDefaultValues(CurrencyType.getCodes());
		}


		@Override
		protected Parameter[] getFields()
		{
			return currencyAttr.isNull()
				? new Parameter[]{nameAttr,currencyAttr,noteAttr}
				: new Parameter[]{nameAttr,currencyAttr,noteAttr};
		}
		@Override
		public String getName() {
			// An empty name becomes "Cash", and a set currency is appended, so an unnamed "usd"
			// account reads "Cash (USD)".
			return (nameAttr.isEmptyValue() ? 
					"Cash" : nameAttr.getStringOrNull())+(currencyAttr.isNull() ? "":" ("+getCurrencyCode()+")");
		
		}

		protected Parameter currencyAttr	= addParameter("AC:CURRENCY", "Currency", DataTypes.currencyType, null);
		protected Parameter balanceAttr		= addParameter("AC:BALANCE", "Balance", DataTypes.doubleType, null);
		protected Parameter exchangeRateAttr	= addParameter("AC:EXCHANGE_RATE", "Exchange Rate", DataTypes.exchangeRateType, null);
	}

	
	//-------------------------------------------------------------------------
	/**
	 * Retrieves accounts by account types and map them to entities.
	 */
	public static Identifier[] getEntities(Portfolio portfolio, Class...acctTypes) {
		return toEntities(portfolio.getOrCreateAccounts().getAccountsOfTypes(acctTypes));
	}
	//-------------------------------------------------------------------------
	

	public static Identifier[] toEntities(Account[] accounts) {
		Identifier[] rt = new Identifier[accounts.length];
		for(int i=0; i < rt.length; i++)
			rt[i] = accounts[i].toEntity();
		return rt;
	}

	public void addAccounts(Account...accounts) {
		for(Account account: accounts)
			super.addChild(account);
	}
	
	public int getAccountCount() { return super.childCount(); }
	
	public Account getAccount(int index) {
		return (Account)super.getChild(index);
	}
	public Account findAccount(Identifier accountId) {
		return (Account)super.findChild(accountId);
	}
	
	/** Get accounts, optionally sorted with securities accounts before cash accounts. */
	public Account[] getAccounts(boolean isSorted) {
		List childrenList = this.children;
		Account[] accounts = (Account[]) childrenList.toArray(new Account[childrenList.size()]);
		// Sorting puts securities accounts before cash accounts and orders every other pair by
		// compareOrdering; object sorting is stable, so ties keep insertion order. An exception
		// thrown during the sort is printed and the array comes back without a guaranteed order.
		if(isSorted)
			try {Arrays.sort(accounts, new Comparator() {
				// cash accounts go after securities accounts, otherwise by ordering
				public int compareAccounts(Account a1, Account a2) {
					
					if(a1 instanceof CashAccount && a2 instanceof SecuritiesAccount)
						return 1;
					if(a2 instanceof CashAccount && a1 instanceof SecuritiesAccount)
						return -1;
					
					return a1.compareOrdering(a2);
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareAccounts((Account)o1,(Account)o2);
				} }
			);} catch(Exception e) {e.printStackTrace();}
		
		return accounts;
	}
	
	/** Returns accounts whose class is assignable from one of the given classes. */
	public Account[] getAccountsOfTypes(Class...classes)
	{
		// With no classes given, every account is returned, unsorted.
		if(classes.length == 0)
			return this.getAccounts(false);
		
		List<Account> accountList = new ArrayList<Account>();
		for(int i=0; i < this.childCount(); i++)
			for(int j=0; j < classes.length; j++)
				if(((Account)this.getAccount(i)).getClass().isAssignableFrom(classes[j]))
					accountList.add((Account)this.getAccount(i));
		return accountList.toArray(new Account[accountList.size()]);
	}
	
	/**
	 * Maps account identifiers to the accounts of the given types.
	 */
	public Map getAccountMap(Class...classes)
	{
		Map map = new HashMap();
		Account[] accounts = this.getAccountsOfTypes(classes);
		// Accounts without an identifier are left out, and accounts with equal identifiers
		// collapse into the last one put.
		for(int i=0; i < accounts.length; i++)
			if(accounts[i].getIdentifier() != null)
				map.put(accounts[i].getIdentifier(), accounts[i]);
		
		return map;
	}
	
	/** Calculates the total cash value for the portfolio. */
	public CurrencyAmount getTotalValue(Portfolio portfolio)
	{
		double value = 0;
		// Only cash accounts count, and a value that is null or invalid, such as a foreign balance
		// with no rate, is skipped instead of spoiling the total.
		for(int i=0; i < this.childCount(); i++)
			if(getAccount(i) instanceof CashAccount)
			{
				CurrencyAmount cv  = ((CashAccount)getAccount(i)).getValue(portfolio);
				if(cv != null && cv.isValid())value += cv.doubleValue();
			}
		return new CurrencyAmount(value, portfolio.getBaseCurrency());
			
	}
	
	public boolean containsEntity(Identifier id) {
		return super.hasChild(id);
	}

	public void removeEntities(Identifier... entities) {
		for(Identifier id: entities)
			super.removeChildren(id);
	}

	
	//-------------------------------------------------------------------------
	
	public Accounts() {
		super("ACCOUNTS");
	}

	
	@Override
	protected void clear() {
		super.clear();
	}
}
