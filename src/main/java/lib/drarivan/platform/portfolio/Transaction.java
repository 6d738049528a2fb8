/*
 * Models portfolio transaction entries as parameter-backed config nodes: each subclass declares
 * its Parameters with addParameter, lists the ones it shows in getFields, and reacts to edits
 * through ParameterListener callbacks. Attaching a transaction to a portfolio through
 * onPortfolioChanged stores the portfolio, fills account choices and default currencies. Edit
 * callbacks return early until a portfolio has been stored. create(portfolio) runs a chain of
 * checks across the class hierarchy and returns the first problem as an Exception, or null when
 * the entry is valid. TransactionHelper holds the shared static routines for currency lookup,
 * currency labelling, validation and conversion of amounts with an ExchangeRate.
 */
package lib.drarivan.platform.portfolio;

import app.config.ConfigNode;
import app.model.Identifier;
import app.params.ParameterSet;
import app.params.Parameter;
import app.params.ParameterListener;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmountType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.datastructure.datatype.finance.ExchangeRateType;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor;

/**
 * Transaction is a base class for portfolio transaction entries.
 */
public abstract class Transaction extends ConfigNode.BaseConfigNode implements Portfolio.ExceptionFactory {
	/**
	 * Validation error whose text is built with String.format, so messages assembled by
	 * concatenation are also read as format strings and any percent sign in them is treated as a
	 * specifier.
	 */
	public static class MessageException extends Parameter.ParameterException {
		public MessageException(String msg, Object... args) {
			super(String.format(msg, args));
		}
	}

	/**
	 * Returns null when no allowed codes are given, or when accCur matches one of them ignoring
	 * case and surrounding spaces. Otherwise it returns an error that lists the distinct allowed
	 * codes. A null accCur matches nothing, so it gives an error whenever codes are given.
	 * Example: "USD" against {"EUR", "CHF", "EUR"} lists " EUR, CHF".
	 */
	public static Exception currencyMismatch(String accName, String accCur, String... allowed) {
		if (allowed.length == 0 || TransactionHelper.containsIgnoreCase(accCur, allowed)) {
			return null;
		}
		// The LinkedHashSet removes duplicates, such as an account currency equal to the portfolio
		// currency, while keeping their first-seen order.
		Object[] accs = new LinkedHashSet<String>(Arrays.asList(allowed)).toArray();
		String list = " ";
		// A comma separator is appended after every code except the last one.
		for (int i = 0; i < accs.length; i++) {
			list += accs[i] + (i != accs.length - 1 ? ", " : "");
		}
		return new MessageException(accName + " currency does not match the allowed currencies: " + list + ".");
	}

	/**
	 * Gives a transaction's amount converted with a caller-supplied rate, and the rate stored on
	 * the transaction; getRate and getExchangeRate return the same value in the implementations
	 * here.
	 */
	public static interface AmountProvider extends SecurityAccessor {

		public CurrencyAmount convertAmount(ExchangeRate xr);

		public ExchangeRate getRate();

		ExchangeRate getExchangeRate();

	}

	/**
	 * Converts the costs and taxes of a transaction with a rate; unset values come back as zero in
	 * the rate's quote currency.
	 */
	public static interface CostsProvider {

		public CurrencyAmount getCosts(ExchangeRate xr);

		public CurrencyAmount getTaxes(ExchangeRate xr);

		ExchangeRate getExchangeRate();

	}

	/**
	 * Identifies where value leaves (source) and arrives (destination); each implementation here
	 * returns null for the side it does not have.
	 */
	public static interface SecurityAccessor {

		public Identifier getDestination();

		public Identifier getSource();

	}

	/**
	 * Implemented by entries tied to one security; CashTransaction uses it to look up the
	 * security's default cash account.
	 */
	public static interface SecurityOwner {
		public Identifier getSecurity();

		void setSecurity(Identifier security);
	}

	/**
	 * Transaction is used to move money from/to cash account.
	 */
	public static abstract class CashTransaction extends Transaction implements ParameterListener, AmountProvider {
		/**
		 * Registered with this object as listener, so choosing a cash account runs onValueChanged
		 * and relabels the amount and the rate.
		 */
		protected Parameter				cashAccount		= addParameter("TX:CASH_ACCOUNT", "Cash Account", DataTypes.identifierType, null, this);

		/**
		 * No listener is set here; Deposit, Withdraw and SecurityCashTransaction add their own
		 * listener to this parameter.
		 */
		protected Parameter				amount			= addParameter("TX:AMOUNT", "Amount", DataTypes.currencyAmountType, null);

		/**
		 * Starts as the identity rate; refreshAccounts rewrites its currencies as account currency
		 * over portfolio currency.
		 */
		protected Parameter				exchangeRate	= addParameter("TX:EXCHANGE_RATE", "Exchange Rate", DataTypes.exchangeRateType, ExchangeRate.identity());

		/**
		 * Set by onPortfolioChanged; while it is null, the edit callbacks do nothing.
		 */
		protected Portfolio				portfolio;

		public CashTransaction(String id, String name) {
			super(id, name);
		}

		@Override
		public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
			// Edits made before the transaction is attached to a portfolio are ignored, because
			// currencies cannot be looked up yet.
			if (portfolio == null) {
				return;
			}
			refreshAccounts(amount);
		}

		/**
		 * Checks the fields in this order: cash account assigned, existing and with a currency;
		 * amount set, above zero and in the account or portfolio currency; exchange rate. The base
		 * checks run last, and the first failure is returned.
		 */
		@Override
		public Exception create(Portfolio portfolio) {
			// getCashCurrency can be overridden; SecurityCashTransaction returns the amount's
			// currency instead of the account's.
			String accountCur = getCashCurrency(portfolio);
			String portfolioCur = getPortfolioCurrency(portfolio);
			Exception ex = TransactionHelper.validateAccount(portfolio, cashAccount, "Cash", true);
			if (ex != null) {
				return ex;
			}
			if ((ex = TransactionHelper.validateAmount(amount, "Amount", true, accountCur, portfolioCur)) != null) {
				return ex;
			}
			// The rate is checked as account currency over portfolio currency; when both are the
			// same, the value must be 1 or empty.
			if ((ex = TransactionHelper.validateExchangeRate(exchangeRate, accountCur, portfolioCur)) != null) {
				return ex;
			}
			return super.create(portfolio);
		}

		/**
		 * Delegates to convertAmount2, so Dividend, Expense and Income change the converted value
		 * by overriding that method instead.
		 */
		@Override
		public CurrencyAmount convertAmount(ExchangeRate xr) {
			return convertAmount2(xr);
		}

		@Override
		public ExchangeRate getRate() {
			return getExchangeRate();
		}

		/**
		 * The order of this array is the order in which getEntries exposes the fields.
		 */
		@Override
		protected Parameter[] getFields() {
			return new Parameter[] {
					cashAccount,
					date,
					amount,
					exchangeRate,
					note };
		}

		@Override
		public String getSubtitle() {
			return note.isNull() ? null : note.getStringOrNull();
		}

		/**
		 * Stores the portfolio and offers all cash accounts as choices. On create it picks a
		 * default account and puts the amount in the portfolio currency. Otherwise the amount
		 * keeps its currency, and only the offered codes are refreshed.
		 */
		@Override
		public void onPortfolioChanged(Portfolio portfolio2, boolean isCreate) {
			this.portfolio = portfolio2;
			// Read before the default account is chosen below, so on create this is the currency
			// of the account set before attaching, or null.
			final String accountCur = getCashCurrency(portfolio2);
			final String portfolioCur = getPortfolioCurrency(portfolio2);

			Identifier[] amountAccounts = Accounts.getEntities(portfolio2, Accounts.CashAccount.class);
			TransactionHelper.assignSecurities(cashAccount, amountAccounts);

			if (isCreate) {
				// Only SecurityOwner subclasses supply a security; for the others,
				// findMatchingSecurity falls back to the first account in the base currency.
				Identifier security = this instanceof SecurityOwner ? ((SecurityOwner) this).getSecurity() : null;

				if (cashAccount.isNull()) {
					cashAccount.setValue(TransactionHelper.findMatchingSecurity(portfolio, security, amountAccounts));
				}
				// applyCurrency keeps the amount's number, sets its currency to the portfolio
				// currency, and offers the account and portfolio codes.
				TransactionHelper.applyCurrency(true, portfolioCur, new String[] { accountCur, portfolioCur }, amount);
			} else {
				// applyCurrencies keeps the amount's existing currency and only replaces the list
				// of offered codes.
				TransactionHelper.applyCurrencies(true, new String[] { accountCur, portfolioCur }, amount);
			}
		}

		protected String getCashCurrency(Portfolio portfolio) {
			return TransactionHelper.getAccountCurrency(portfolio, cashAccount);
		}

		protected String getPortfolioCurrency(Portfolio portfolio) {
			return portfolio.getBaseCurrency();
		}

		@Override
		public ExchangeRate getExchangeRate() {
			return (ExchangeRate) exchangeRate.getValue();
		}

		/**
		 * Returns null while no amount has been entered.
		 */
		public CurrencyAmount getAmountValue() {
			return (CurrencyAmount) amount.getValue();
		}

		public CurrencyAmount convertAmount2(ExchangeRate xr) {
			return computeAmount(xr);
		}

		/**
		 * Returns the amount unchanged when it is already in the rate's quote currency, and
		 * multiplies it when it is in the base currency. Example: 100 EUR with EUR/USD 1.1 gives
		 * 110 USD. An unset or zero amount gives 0 in the quote currency.
		 */
		public CurrencyAmount computeAmount(ExchangeRate xr) {
			return TransactionHelper.convertValue(amount, xr);
		}

		public void setCashSecurity(Identifier security) {
			this.cashAccount.setValue(security);
		}

		/**
		 * Re-offers the account and portfolio codes on the given parameters, keeping each one's
		 * own currency, then relabels the rate as account currency over portfolio currency. Called
		 * with no arguments, it updates only the rate.
		 */
		protected void refreshAccounts(Parameter... all) {
			Portfolio current = portfolio;
			if (current == null) {
				return;
			}
			String[] currencies = new String[2];
			String accountCur = currencies[0] = getCashCurrency(current);
			// This line reads the portfolio field directly; current refers to the same object.
			String portfolioCur = currencies[1] = getPortfolioCurrency(portfolio);
			TransactionHelper.applyCurrencies(true, currencies, all);
			// When both currencies match, the rate is forced to 1 and disabled for editing.
			TransactionHelper.updateExchangeRates(true, accountCur, portfolioCur, exchangeRate);

			System.out.println(getDisplayName() + " #-------------> " + exchangeRate);
		}
	}

	/**
	 * Cash transaction with additional transaction costs and taxes.
	 */
	public static abstract class CostsAndTaxesTransaction extends CashTransaction implements CostsProvider {
		/**
		 * Optional; create accepts it empty, but when it holds a value that value must not be
		 * negative.
		 */
		protected Parameter	transactionCosts	= addParameter("TX:TRANSACTION_COSTS", "Transaction Costs", DataTypes.currencyAmountType, null);

		protected Parameter	taxes				= addParameter("TX:TAXES", "Taxes", DataTypes.currencyAmountType, null);

		public CostsAndTaxesTransaction(String id, String name) {
			super(id, name);
		}

		/**
		 * Converts the costs with the same rules as the amount; unset costs give 0 in the quote
		 * currency.
		 */
		@Override
		public CurrencyAmount getCosts(ExchangeRate xr) {
			return TransactionHelper.convertValue(transactionCosts, xr);
		}

		@Override
		public CurrencyAmount getTaxes(ExchangeRate xr) {
			return TransactionHelper.convertValue(taxes, xr);
		}

		/**
		 * The superclass refreshes the amount, then costs and taxes get the same offered codes;
		 * both calls do nothing without a portfolio.
		 */
		@Override
		public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
			super.onValueChanged(p, oldValue, newValue);
			refreshAccounts(transactionCosts, taxes);
		}

		/**
		 * Runs the whole cash validation first, then checks costs and taxes as optional values.
		 * When they are set, they must not be negative and must be in the account or portfolio
		 * currency. Example: costs of 0 EUR pass, while -1 EUR fails.
		 */
		@Override
		public Exception create(Portfolio portfolio) {
			String accountCur = getCashCurrency(portfolio);
			String portfolioCur = getPortfolioCurrency(portfolio);

			Exception ex = super.create(portfolio);
			if (ex != null) {
				return ex;
			}

			if ((ex = TransactionHelper.validateAmount(transactionCosts, "Costs", false, accountCur, portfolioCur)) != null) {
				return ex;
			}
			if ((ex = TransactionHelper.validateAmount(taxes, "Taxes", false, accountCur, portfolioCur)) != null) {
				return ex;
			}

			return null;
		}

		/**
		 * Stores the portfolio before calling the superclass. On create, costs and taxes take the
		 * account currency, or the portfolio currency when the account has none, and offer only
		 * that one code.
		 */
		@Override
		public void onPortfolioChanged(Portfolio a, boolean isCreate) {
			this.portfolio = a;
			super.onPortfolioChanged(a, isCreate);

			String accountCur = getCashCurrency(a);
			String portfolioCur = getPortfolioCurrency(a);
			String defCur = accountCur == null ? portfolioCur : accountCur;// Shared for costs and taxes

			if (isCreate) {
				TransactionHelper.applyCurrency(true, defCur, new String[] { defCur }, transactionCosts, taxes);
			} else {
				TransactionHelper.applyCurrencies(true, new String[] { accountCur, portfolioCur }, transactionCosts, taxes);
			}
		}

		/**
		 * Converts the amount, costs and taxes with one rate, then adds or subtracts the costs and
		 * taxes; unset values count as zero. Example: 100, costs 2 and taxes 3 give 105 with add
		 * and 95 without. A failed conversion throws ArithmeticException.
		 */
		public CurrencyAmount computeNetAmount(ExchangeRate xr, boolean add) {
			double value = TransactionHelper.convertValue(amount, xr).doubleValue();
			double c = TransactionHelper.convertValue(transactionCosts, xr).doubleValue();
			double t = TransactionHelper.convertValue(taxes, xr).doubleValue();
			double nett = add ? value + c + t : value - c - t;
			return new CurrencyAmount(nett, xr.getQuote());
		}
	}

	/**
	 * Cash paid into an account: the account is the destination, and there is no source.
	 */
	public static class Deposit extends CashTransaction {

		public Deposit() {
			super("TRANSACTION_CASH_DEPOSIT", "Deposit");
			// Amount edits refresh only the exchange-rate labels, because refreshAccounts receives
			// no parameters here.
			amount.addListener((p, oldValue, itemValue) -> onAccountChanged(p, oldValue, itemValue));
		}

		@Override
		public Identifier getDestination() {
			return (Identifier) cashAccount.getValue();
		}

		@Override
		public Identifier getSource() {
			return null;
		}

		private void onAccountChanged(Parameter e, Object oldValue, Object newValue) {
			refreshAccounts();
		}
	}

	/**
	 * Dividend income paid to a cash account.
	 */
	public static class Dividend extends SecurityCashTransaction {
		/**
		 * Fills the fields from the arguments, with the amount in EUR and the rate written as
		 * EUR/USD. The costs are debitAmount times taxRate divided by 100, so 200 and 15 give 30
		 * EUR, and taxRate is also used as the rate's value.
		 */
		public Dividend(Identifier security, Date dividendDate, double debitAmount, double taxRate) {
			// Runs the no-argument constructor first, so the date and amount labels are set before
			// the values.
			this();
			this.security.setValue(security);
			this.date.setValue(dividendDate);
			amount.setValue(new CurrencyAmount(debitAmount, "EUR"));
			transactionCosts.setValue(new CurrencyAmount(debitAmount * 0.01 * taxRate, "EUR"));
			exchangeRate.setValue(new ExchangeRate(Double.valueOf(taxRate), "EUR", "USD"));
		}

		/**
		 * The amount is set in portfolioCur, and the rate goes from portfolioCur to accountCur.
		 */
		public Dividend(Identifier security, String accountCur, String portfolioCur, Date dividendDate, Number debitAmount, Number xr) {
			this();
			this.security.setValue(security);
			this.date.setValue(dividendDate);
			amount.setValue(new CurrencyAmount(debitAmount, portfolioCur));
			exchangeRate.setValue(new ExchangeRate(xr, portfolioCur, accountCur));
		}

		public Dividend() {
			super("TRANSACTION_SECURITY_DIVIDEND", "Dividend");
			this.date.setOwnerMessage("Ex-Dividend Date");
			this.amount.setOwnerName("Total dividend payment amount in the security currency.");
		}

		@Override
		public Identifier getDestination() {
			return (Identifier) cashAccount.getValue();
		}

		/**
		 * The net dividend is the amount minus costs and taxes, converted with xr.
		 */
		@Override
		public CurrencyAmount convertAmount2(ExchangeRate xr) {
			return computeNetAmount(xr, false);
		}

		/**
		 * Makes create reject an empty security, and keeps the "(Optional)" label off the security
		 * field in the superclass constructor.
		 */
		@Override
		protected boolean isSecurityRequired() {
			return true;
		}

		/**
		 * getAmountOrDefault returns the CurrencyAmount itself as a Number, or 0 when no amount is
		 * set.
		 */
		public double getDividendAmount() {
			return TransactionHelper.getAmountOrDefault(amount, 0).doubleValue();
		}

		@Override
		public Identifier getSource() {
			return null;
		}

		public double getExchangeRateValue() {
			// Falls back to 1 when the rate parameter or its value is missing.
			return TransactionHelper.getRateOrDefault(exchangeRate, 1).doubleValue();
		}
	}

	/**
	 * Expense from a cash account.
	 */
	public static class Expense extends SecurityCashTransaction {
		/**
		 * The fixed category choices offered by the category parameter.
		 */
		public static final String[]	CATEGORIES	= { "Interest", "Fees", "Commissions", "Charges", "Capital Loss", "Other" };

		protected Parameter				category	= addParameter("TX:CATEGORY", "Category", DataTypes.textType, null, CATEGORIES);

		public Expense() {
			super("TRANSACTION_CASH_EXPENSE", "Expense");
		}

		@Override
		public Identifier getDestination() {
			return null;
		}

		@Override
		public Exception create(Portfolio portfolio) {
			// The category is checked before any inherited validation, so a missing category is
			// reported first.
			if (category.isEmptyValue()) {
				return new MessageException("%s is not defined.", "Category");
			}
			return super.create(portfolio);
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] {
					cashAccount,
					security,
					date,
					category,
					amount,
					transactionCosts,
					taxes,
					exchangeRate,
					note };
		}

		@Override
		public String getSubtitle() {
			return category.isNull() ? null : category.getStringOrNull();
		}

		/**
		 * An expense draws the amount plus costs and taxes from the account.
		 */
		@Override
		public CurrencyAmount convertAmount2(ExchangeRate xr) {
			return computeNetAmount(xr, true);
		}

		@Override
		public Identifier getSource() {
			return (Identifier) cashAccount.getValue();
		}
	}

	/**
	 * Income to a cash account.
	 */
	public static class Income extends SecurityCashTransaction {
		/**
		 * The fixed category choices offered by the category parameter.
		 */
		public static final String[]	CATEGORIES	= { "Interest", "Refund", "Capital Gain", "Return of Capital", "Other" };

		protected Parameter				category	= addParameter("TX:CATEGORY", "Category", DataTypes.textType, null, CATEGORIES);

		@Override
		public Identifier getDestination() {
			return (Identifier) cashAccount.getValue();
		}

		public Income() {
			super("TRANSACTION_CASH_INCOME", "Income");
		}

		@Override
		public Exception create(Portfolio portfolio) {
			// The category is checked before any inherited validation.
			if (category.isEmptyValue()) {
				return new MessageException("%s is not defined.", "Category");
			}
			return super.create(portfolio);
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] {
					cashAccount,
					security,
					date,
					category,
					amount,
					transactionCosts,
					taxes,
					exchangeRate,
					note };
		}

		@Override
		public String getSubtitle() {
			return category.isNull() ? null : category.getStringOrNull();
		}

		@Override
		public CurrencyAmount convertAmount2(ExchangeRate xr) {
			// Income credits the amount minus costs and taxes.
			return computeNetAmount(xr, false);
		}

		public void setCategory(String category) {
			this.category.setValue(category);
		}

		@Override
		public Identifier getSource() {
			return null;
		}

	}

	public static class Split extends SecurityTransaction implements SecurityOwner {
		protected Parameter ratio;

		/**
		 * Stores the ratio text as given; parseRatio reads it later.
		 */
		public Split(Identifier security, Date splitDate, String ratio) {
			this();
			this.security.setValue(security);
			this.date.setValue(splitDate);
			this.ratio.setValue(ratio);
		}

		public Split(Identifier security, Date splitDate, double ratio) {
			this();
			this.security.setValue(security);
			this.date.setValue(splitDate);
			// The number is stored as fraction text with ':' as the separator, the same form that
			// parseRatio reads back.
			this.ratio.setValue(DoubleType.toFractionString(ratio, ':'));
		}

		public Split() {
			super("TRANSACTION_SECURITY_SPLIT", "Split");
			// Defaults to "1:1", which leaves the quantity and the price unchanged.
			ratio = addParameter("TX:RATIO", "Split Ratio", DataTypes.textType, "1:1");
			ratio.setOwnerName("A stock split is a corporate action that increases the number of shares and decreases the market price (e.g. with a split ration of 2:1 (2-for-1) the price will be halved and the number of shares doubled). A reverse split is an opposite of split and decreases the number of shares and increases the market price. Cash-in-lieu payment of partial shares after a (reverse) split can be represented as a sale transaction of partial shares.");
		}

		/**
		 * Parses the text as a pair split at ':'. On any failure, including an empty ratio, it
		 * prints the stack trace and returns 1:1.
		 */
		public double[] parseRatio() {
			try {
				return DoubleType.parsePair(ratio.getStringOrNull(), ':');
			} catch (Exception e) {
				e.printStackTrace();
				return new double[] { 1, 1 };// Default value
			}
		}

		@Override
		protected Parameter[] getFields() {
			// A split lists no account and no amount fields.
			return new Parameter[] { security, date, ratio, note };
		}
	}

	/**
	 * A holding entered without cash: the securities account is the destination, and there is no
	 * source.
	 */
	public static class OpeningBalance extends SecurityTrade implements ParameterListener {

		@Override
		public Identifier getDestination() {
			return (Identifier) securitiesAccount.getValue();
		}

		public OpeningBalance() {
			super("TRANSACTION_SECURITY_OPENING_BALANCE", "Opening Balance");
			// Registers this object as a listener on price, so price edits run the SecurityTrade
			// handler.
			this.price.addListener(this);
			this.price.setOwnerMessage("Average Price");
			this.price.setOwnerName("The average cost per share on the opening balance date.");
			this.date.setOwnerName("Balance usually opened at the end of the financial year.");
		}

		@Override
		protected Parameter[] getFields() {
			// This field list leaves out the cash account, costs and taxes.
			return new Parameter[] {
					securitiesAccount,
					security,
					date,
					quantity,
					price,
					exchangeRate,
					note };
		}

		@Override
		public Identifier getSource() {
			return null;// Opening balance has no source
		}
	}

	/**
	 * Transaction for buy trade operation.
	 * 
	 */
	public static class Buy extends CashSecurityTrade {
		/**
		 * Fills the fields with a price in EUR and a rate written as EUR/USD with the value xr.
		 */
		public Buy(Identifier security, Date buyDate, double quantity, double price, double xr) {
			this();
			this.security.setValue(security);
			this.date.setValue(buyDate);
			this.quantity.setValue(quantity);
			this.price.setValue(new CurrencyAmount(price, "EUR"));
			this.exchangeRate.setValue(new ExchangeRate(Double.valueOf(xr), "EUR", "USD"));
		}

		public Buy() {
			super("TRANSACTION_SECURITY_BUY", "Buy");
		}

		@Override
		public Identifier getDestination() {
			return (Identifier) securitiesAccount.getValue();
		}

		@Override
		public CurrencyAmount convertAmount(ExchangeRate xr) {
			// Total cash paid: the gross value plus costs and taxes, converted with xr.
			return computeNetProceeds(xr, true);
		}

		@Override
		public Identifier getSource() {
			// Cash leaves the cash account, and the shares go to the securities account.
			return (Identifier) cashAccount.getValue();
		}
	}

	/**
	 * Transaction for sell trade operation.
	 * 
	 */
	public static class Sell extends CashSecurityTrade {
		public Sell(Identifier security, Date sellDate, double quantity, double price, double xr) {
			this();
			this.security.setValue(security);
			this.date.setValue(sellDate);
			this.quantity.setValue(quantity);
			this.price.setValue(new CurrencyAmount(price, "EUR"));
			// Costs are one percent of price times xr; price 50 and xr 1.2 give 0.6 EUR.
			this.transactionCosts.setValue(new CurrencyAmount(price * 0.01 * xr, "EUR"));
			this.exchangeRate.setValue(new ExchangeRate(Double.valueOf(xr), "EUR", "USD"));
		}

		public Sell() {
			super("TRANSACTION_SECURITY_SELL", "Sell");
		}

		@Override
		public Identifier getDestination() {
			return (Identifier) cashAccount.getValue();
		}

		@Override
		public CurrencyAmount convertAmount(ExchangeRate xr) {
			// Cash received: the gross value minus costs and taxes.
			return computeNetProceeds(xr, false);
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] {
					cashAccount,
					securitiesAccount,
					security,
					date,
					quantity,
					price,
					transactionCosts,
					taxes,
					exchangeRate,
					note };
		}

		@Override
		public Identifier getSource() {
			// The shares leave the securities account, and the cash arrives in the cash account.
			return (Identifier) securitiesAccount.getValue();
		}
	}

	/**
	 * Security trade settled against a cash account, with transaction costs and taxes.
	 */
	public static abstract class CashSecurityTrade extends SecurityTrade implements AmountProvider, CostsProvider {
		/**
		 * Its own reference to the portfolio, set in onPortfolioChanged; while it is null,
		 * onRefresh and the cash part of onValueChanged do nothing.
		 */
		private Portfolio	portfolio2;

		/**
		 * Can stay empty; create accepts no account, which the choice list offers as a null entry.
		 */
		protected Parameter	cashAccount			= this.addParameter("TX:CASH_ACCOUNT", "Cash Account", DataTypes.identifierType, null);

		protected Parameter	transactionCosts	= this.addParameter("TX:TRANSACTION_COSTS", "Transaction Costs", DataTypes.currencyAmountType, null);

		protected Parameter	taxes				= this.addParameter("TX:TAXES", "Taxes", DataTypes.currencyAmountType, null);

		public CashSecurityTrade(String id, String name) {
			super(id, name);
			this.cashAccount.setOwnerName("Select a Cash Account to assign the cash transaction to a specific currency account. In case of multiple currency accounts, the accounts must be added first. Balance of selected cash acccount will be updated after transaction. Select '<NONE>' if the cash balance should not be changed.");
			this.price.addListener(this);
			// One listener serves both cash account and security, so the security's default cash
			// account follows whichever of the two changes last.
			ParameterListener listener = (e, oldValue, itemValue) -> onRefresh(e, oldValue, itemValue);
			cashAccount.addListener(listener);
			security.addListener(listener);
		}

		// Remembers the selected cash account as the security's default cash account
		private void onRefresh(Parameter e, Object oldValue, Object newValue) {
			// Before the trade is attached to a portfolio there is no security entry to update.
			if (portfolio2 == null) {
				return;
			}
			if (!cashAccount.isEmptyValue()) {
				// With overwrite set to true, the latest choice replaces the stored default;
				// findMatchingSecurity prefers this default for later trades in the same security.
				TransactionHelper.updateSecurityHolder(portfolio2, getSecurity(), getCashAccountSecurity(), true);
			}
		}

		@Override
		public CurrencyAmount getCosts(ExchangeRate xr) {
			return TransactionHelper.convertValue(transactionCosts, xr);
		}

		@Override
		public CurrencyAmount getTaxes(ExchangeRate xr) {
			return TransactionHelper.convertValue(taxes, xr);
		}

		@Override
		public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
			// The superclass first registers the security and aligns the price currency and the
			// rate, so the currencies read below are current.
			super.onValueChanged(p, oldValue, newValue);
			if (this.portfolio2 == null) {
				return;
			}

			String accountCur = getCurrency(portfolio2);
			String portfolioCur = getPortfolioCurrency(portfolio2);
			String securityCur = TransactionHelper.getSecurityCurrencyCode(portfolio2, getSecurity());
			// Costs and taxes without a currency take the security's currency, or the price
			// currency when the security has none.
			String defCur = securityCur == null ? TransactionHelper.getCurrencyOf(price) : securityCur;

			// Only a missing currency is filled; a currency already set by the user is left as it
			// is.
			if (TransactionHelper.getCurrencyOf(transactionCosts) == null && defCur != null) {
				TransactionHelper.updateCurrencies(true, defCur, transactionCosts);
			}
			if (TransactionHelper.getCurrencyOf(taxes) == null && defCur != null) {
				TransactionHelper.updateCurrencies(true, defCur, taxes);
			}
			// Offered codes become the price currency and the portfolio currency, and the chosen
			// currencies are kept.
			TransactionHelper.applyCurrencies(true, new String[] { accountCur, portfolioCur }, transactionCosts, taxes);
		}

		/**
		 * Runs the trade checks first: security, securities account, price, rate, quantity and
		 * base checks. Then an optional cash account must exist and be in the price or portfolio
		 * currency, and the optional costs and taxes must match those codes.
		 */
		@Override
		public Exception create(Portfolio portfolio) {
			String accountCur = getCurrency(portfolio);
			String portfolioCur = getPortfolioCurrency(portfolio);

			Exception ex = super.create(portfolio);
			if (ex != null) {
				return ex;
			}

			// Passing false allows an empty cash account; a chosen one still has to exist and have
			// a matching currency.
			if ((ex = TransactionHelper.validateAccount(portfolio, cashAccount, "Cash", false, accountCur, portfolioCur)) != null)
				return ex;
			if ((ex = TransactionHelper.validateAmount(transactionCosts, "Costs", false, accountCur, portfolioCur)) != null)
				return ex;
			if ((ex = TransactionHelper.validateAmount(taxes, "Taxes", false, accountCur, portfolioCur)) != null)
				return ex;

			return null;
		}

		@Override
		public ExchangeRate getRate() {
			return getExchangeRate();
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] {
					cashAccount,
					securitiesAccount,
					security,
					date,
					quantity,
					price,
					transactionCosts,
					taxes,
					exchangeRate,
					note };
		}

		@Override
		public void onPortfolioChanged(Portfolio a, boolean isCreate) {
			this.portfolio2 = a;
			// portfolio2 is set before the superclass call, so listeners fired by values set there
			// already see the portfolio.
			super.onPortfolioChanged(a, isCreate);
			String accountCur = getCurrency(a);
			String portfolioCur = getPortfolioCurrency(a);

			Identifier[] cashAccounts = Accounts.getEntities(a, Accounts.CashAccount.class);
			// A null entry is inserted at index 0 as the "<NONE>" choice.
			Identifier[] entries = (Identifier[]) ArrayDataType.insert(cashAccounts, null, 0);// Add NONE
			TransactionHelper.assignSecurities(cashAccount, entries);

			if (isCreate) {
				String securityCur = TransactionHelper.getSecurityCurrencyCode(a, getSecurity());

				if (cashAccount.isNull()) {
					cashAccount.setValue(TransactionHelper.findMatchingSecurity(portfolio2, getSecurity(), entries));
				}
				// On create, costs and taxes take the security's currency, which is null when the
				// security is unknown.
				TransactionHelper.applyCurrency(true, securityCur, new String[] { accountCur, portfolioCur }, transactionCosts, taxes);
				// The current position of the security, from the portfolio report, when one
				// exists.
				Position pos = TransactionHelper.getSecurityPosition(portfolio2, getSecurity());
				if (pos != null) {
					// Shows the held quantity in the quantity field's message; a quantity of zero
					// clears the message.
					quantity.setErrorMessage(pos.getQuantity() == 0 ? null : "" + pos.getQuantity());
				}
				if (pos != null) {
					// Shows the last price, formatted as money, in the price field's message; a
					// last price of zero clears the message.
					price.setErrorMessage(pos.getLastPrice() != 0 ? new DoubleType.MoneyType().display(Double.valueOf(pos.getLastPrice())) : null);
				}
			} else {
				TransactionHelper.applyCurrencies(true, new String[] { accountCur, portfolioCur }, transactionCosts, taxes);
			}
		}

		@Override
		public ExchangeRate getExchangeRate() {
			return (ExchangeRate) exchangeRate.getValue();
		}

		public Identifier getCashAccountSecurity() {
			return (Identifier) cashAccount.getValue();
		}

		/**
		 * The gross value is price times the absolute quantity, converted with xr; then costs and
		 * taxes are added for a buy or subtracted for a sale. Example: 10 at 20 USD with USD/EUR
		 * 0.9 gives 180 EUR, and costs of 5 EUR give 185 for a buy or 175 for a sale.
		 */
		public CurrencyAmount computeNetProceeds(ExchangeRate xr, boolean buy) {
			double grossAmount = TransactionHelper.convertAmount(getValue(), "Value", xr).doubleValue();
			double costs = TransactionHelper.convertValue(transactionCosts, xr).doubleValue();
			// This local variable shadows the taxes field, so the field is reached through this.
			double taxes = TransactionHelper.convertValue(this.taxes, xr).doubleValue();
			double nett = buy ? grossAmount + costs + taxes : grossAmount - costs - taxes;
			return new CurrencyAmount(nett, xr.getQuote());
		}
	}

	/**
	 * Base transaction for related securities transactions to cash account.
	 */
	public static abstract class SecurityCashTransaction extends CostsAndTaxesTransaction implements SecurityOwner, CostsProvider {
		/**
		 * Registered with this object as listener, so changing the security refreshes the
		 * currencies.
		 */
		protected Parameter security = addParameter("TX:SECURITY", "Security ID", DataTypes.datasetIdentifierType, null, this);

		public SecurityCashTransaction(String id, String name) {
			super(id, name);
			// Amount edits also go to onValueChanged in this class.
			amount.addListener(this);
			// isSecurityRequired is called during construction, before subclass fields are
			// initialised, so an override must not read them.
			if (!isSecurityRequired()) {
				security.setOwnerMessage(security.getIdentifier().getLabel() + " (Optional)");
				security.setOwnerName("Security ID is only required if the income or expense should be attributed to a security. Attribution is only taken into account if the transaction date is within the securities holding period.");
			}
		}

		@Override
		public Identifier getSecurity() {
			return (Identifier) security.getValue();
		}

		/**
		 * Replaces the inherited handler without calling it. Cash-account edits are skipped here;
		 * any other edit refreshes the cost and tax codes and the rate. It also registers a new
		 * security and fills missing currencies from the security's currency.
		 */
		@Override
		public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
			if (portfolio == null) {
				return;
			}
			if (p != cashAccount) {
				super.refreshAccounts(transactionCosts, taxes);

				// Adds the security to the portfolio with no currency when it is not already
				// listed.
				TransactionHelper.registerSecurity(portfolio, (Identifier) security.getValue(), null);
				String securityCur = TransactionHelper.getSecurityCurrencyCode(portfolio, getSecurity());
				// Costs and taxes fall back to the amount's currency when the security has none.
				String defCur = securityCur == null ? TransactionHelper.getCurrencyOf(amount) : securityCur;

				// Only the security's currency is used to fill the amount, and only when the
				// amount has no currency yet.
				if (TransactionHelper.getCurrencyOf(amount) == null && securityCur != null) {
					TransactionHelper.updateCurrencies(true, securityCur, amount);
				}
				if (TransactionHelper.getCurrencyOf(transactionCosts) == null && defCur != null) {
					TransactionHelper.updateCurrencies(true, defCur, transactionCosts);
				}
				if (TransactionHelper.getCurrencyOf(taxes) == null && defCur != null) {
					TransactionHelper.updateCurrencies(true, defCur, taxes);
				}
			}
		}

		/**
		 * Runs the inherited cash, cost and tax checks first, then the security ID when required.
		 * After that, the security's currency must equal the amount's currency, and the cash
		 * account's currency must be the amount or portfolio currency.
		 */
		@Override
		public Exception create(Portfolio portfolio) {
			String accountCur = getCashCurrency(portfolio);
			String portfolioCur = getPortfolioCurrency(portfolio);

			Exception ex = super.create(portfolio);
			if (ex != null) {
				return ex;
			}

			if ((ex = TransactionHelper.validateSecurityId(portfolio, security, isSecurityRequired())) != null) {
				return ex;
			}
			// accountCur is the amount's currency here, because getCashCurrency is overridden
			// below.
			if ((ex = TransactionHelper.validateSecurityCurrency(portfolio, security, "Amount", accountCur)) != null) {
				return ex;
			}
			if ((ex = TransactionHelper.validateAccount(portfolio, cashAccount, "Cash", true, accountCur, portfolioCur)) != null) {
				return ex;
			}

			return null;
		}

		/**
		 * By default the security is optional; Dividend requires it.
		 */
		protected boolean isSecurityRequired() {
			return false;
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] { cashAccount, security, date, amount, transactionCosts, taxes, exchangeRate, note };
		}

		@Override
		public String getSubtitle() {
			return security.isNull() ? "-" : ((Identifier) security.getValue()).getId();
		}

		/**
		 * Offers every known currency code for the amount, and the amount and portfolio codes for
		 * costs and taxes. On create, the amount and costs take the security's currency, replacing
		 * the portfolio currency the superclass put on the amount.
		 */
		@Override
		public void onPortfolioChanged(Portfolio a, boolean isCreate) {
			this.portfolio = a;
			super.onPortfolioChanged(a, isCreate);
			String accountCur = getCashCurrency(a);
			String portfolioCur = getPortfolioCurrency(a);
			if (isCreate) {
				String securityCur = TransactionHelper.getSecurityCurrencyCode(a, getSecurity());
				TransactionHelper.applyCurrency(true, securityCur, CurrencyType.getCodes(), amount);
				TransactionHelper.applyCurrency(true, securityCur, new String[] { accountCur, portfolioCur }, transactionCosts, taxes);
			} else {
				TransactionHelper.applyCurrencies(true, CurrencyType.getCodes(), amount);
				TransactionHelper.applyCurrencies(true, new String[] { accountCur, portfolioCur }, transactionCosts, taxes);
			}
		}

		/**
		 * The amount's currency is used as the cash currency, so validation and the rate base
		 * follow the amount and not the chosen account.
		 */
		@Override
		protected String getCashCurrency(Portfolio portfolio) {
			return TransactionHelper.getCurrencyOf(this.amount);
		}

		@Override
		public void setSecurity(Identifier security) {
			this.security.setValue(security);
		}

		@Override
		protected String getPortfolioCurrency(Portfolio portfolio) {
			return portfolio.getBaseCurrency();
		}
	}

	public static abstract class SecurityTrade extends Transaction implements SecurityOwner, SecurityAccessor, ParameterListener {
		/**
		 * Has no listener; create requires it to be assigned and to exist.
		 */
		protected Parameter	securitiesAccount	= addParameter("TX:SECURITIES_ACCOUNT", "Securities Account", DataTypes.identifierType, null);

		/**
		 * Registered with this object as listener, so changing the security refreshes the price
		 * currency and the rate.
		 */
		protected Parameter	security			= addParameter("TX:SECURITY", "Security ID", DataTypes.datasetIdentifierType, null, this);

		protected Parameter	quantity			= addParameter("TX:QUANTITY", "Quantity", DataTypes.doubleType, null);

		/**
		 * Its currency also serves as the trade's account currency, through getCurrency.
		 */
		protected Parameter	price				= addParameter("TX:PRICE", "Price", DataTypes.currencyAmountType, null, this);

		protected Parameter	exchangeRate		= addParameter("TX:EXCHANGE_RATE", "Exchange Rate", DataTypes.exchangeRateType, ExchangeRate.identity());

		/**
		 * Set by onPortfolioChanged; edit callbacks return early while it is null.
		 */
		protected Portfolio	portfolio;

		public SecurityTrade(String id, String name) {
			super(id, name);
			this.security.setOwnerName("Select a listed security or define a unique security ID for unlisted securities or other assets. The current market price can be set manually in the security settings.");
			this.securitiesAccount.setOwnerName("Select a security account to assign the transaction to a specific bank or broker account. In case of multiple bank or broker accounts, the accounts must be added first.");
		}

		@Override
		public Identifier getSecurity() {
			return (Identifier) this.security.getValue();
		}

		/**
		 * Registers the security, then aligns the currencies. A price without a currency takes the
		 * security's currency; otherwise the price currency is copied to a security that has none.
		 * Finally the rate is relabelled from price currency to portfolio currency.
		 */
		@Override
		public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
			Portfolio current = portfolio;
			if (current == null) {
				return;
			}

			TransactionHelper.registerSecurity(current, (Identifier) security.getValue(), null);

			String accountCur = getCurrency(portfolio);
			String portfolioCur = getPortfolioCurrency(portfolio);

			String securityCur = TransactionHelper.getSecurityCurrencyCode(portfolio, getSecurity());
			// Example: security in USD and a price without currency give a price in USD and a
			// USD/base rate.
			if (accountCur == null && securityCur != null) {
				TransactionHelper.updateCurrencies(true, securityCur, price);
				accountCur = securityCur;
			} else {
				TransactionHelper.syncSecurityNote(portfolio, getSecurity(), price, false);// Update if security currency not specified
			}

			// Apply currency labels of account currency and portfolio currency
			TransactionHelper.updateExchangeRates(true, accountCur, portfolioCur, exchangeRate);
		}

		/**
		 * The checks run in order: security set, securities account assigned and existing, price
		 * currency equal to the security's currency, price above zero with a currency, rate,
		 * quantity above zero, then the base checks.
		 */
		@Override
		public Exception create(Portfolio portfolio) {
			String accountCur = getCurrency(portfolio);
			String portfolioCur = getPortfolioCurrency(portfolio);

			Exception ex = TransactionHelper.validateSecurityId(portfolio, security, true);
			if (ex != null)
				return ex;
			if ((ex = TransactionHelper.validateAccountAssigned(portfolio, securitiesAccount, "Securities", true)) != null)
				return ex;
			// This passes when either the security currency or the price currency is blank.
			if ((ex = TransactionHelper.validateSecurityCurrency(portfolio, security, "Price", accountCur)) != null)
				return ex;
			if ((ex = TransactionHelper.validateAmount(price, "Price", true)) != null)
				return ex;
			if ((ex = TransactionHelper.validateExchangeRate(exchangeRate, accountCur, portfolioCur)) != null)
				return ex;

			// An empty quantity counts as 0 and is rejected.
			if (getQuantityValue() <= 0) {
				return new MessageException("%s must be greater than zero.", "Quantity");
			}

			return super.create(portfolio);
		}

		@Override
		public String getSubtitle() {
			return security.isNull() ? "-" : ((Identifier) security.getValue()).getId();
		}

		/**
		 * Offers all securities accounts as choices. On create it preselects the first one and
		 * puts the price in the security's currency; in both cases every known currency code is
		 * offered for the price.
		 */
		@Override
		public void onPortfolioChanged(Portfolio a, boolean isCreate) {
			this.portfolio = a;

			Identifier[] securitiesAccounts = Accounts.getEntities(a, Accounts.SecuritiesAccount.class);
			TransactionHelper.assignSecurities(securitiesAccount, securitiesAccounts);

			if (isCreate) {
				// On create this replaces any securities account already chosen.
				if (securitiesAccounts.length != 0)
					securitiesAccount.setValue(securitiesAccounts[0]);
				TransactionHelper.applyCurrency(true, TransactionHelper.getSecurityCurrencyCode(a, this.getSecurity()), CurrencyType.getCodes(), price);
			} else {
				TransactionHelper.applyCurrencies(true, CurrencyType.getCodes(), price);
			}
		}

		/**
		 * For trades, the account currency is the price currency.
		 */
		protected String getCurrency(Portfolio portfolio) {
			return TransactionHelper.getCurrencyOf(price);
		}

		@Override
		public void setSecurity(Identifier security) {
			this.security.setValue(security);
		}

		protected String getPortfolioCurrency(Portfolio portfolio) {
			return portfolio.getBaseCurrency();
		}

		public ExchangeRate getExchangeRate() {
			return (ExchangeRate) exchangeRate.getValue();
		}

		public double getPriceValue() {
			// Returns 0 while no price is set.
			return price.isNull() ? 0 : price.getDouble().doubleValue();
		}

		public String getPriceCurrency() {
			return price.isNull() ? null : TransactionHelper.getCurrencyOf(price);
		}

		public double getExchangeRateValue() {
			// Falls back to 1 when the rate or its value is missing.
			return getExchangeRate() == null || getExchangeRate().getValue() == null ? 1 : exchangeRate.getDouble().doubleValue();
		}

		public Identifier getSecuritiesAccount() {
			return (Identifier) securitiesAccount.getValue();
		}

		public double getQuantityValue() {
			return quantity.isNull() ? 0 : quantity.getDouble().doubleValue();
		}

		/**
		 * Multiplies the price by the absolute quantity in the price currency: 12.5 and -4 give
		 * 50. The currency is null while the price has none.
		 */
		public CurrencyAmount getValue() {
			return new CurrencyAmount(getPriceValue() * Math.abs(getQuantityValue()), TransactionHelper.getCurrencyOf(price));
		}

		public CurrencyAmount computeValue(ExchangeRate xr) {
			return TransactionHelper.convertAmount(getValue(), "Value", xr);
		}

		/**
		 * Fills a trade from a position: first securities account, current date, absolute
		 * quantity, price and rate from the position's currency to the base currency. It then sets
		 * the security's currency to the position currency.
		 */
		public void applyTrade(Portfolio portfolio, Position position) {
			Identifier[] accounts = Accounts.getEntities(portfolio, Accounts.SecuritiesAccount.class);
			if (accounts.length != 0) {
				securitiesAccount.setValue(accounts[0]);
			}
			security.setValue(position.getSecurity());
			date.setValue(new Date());
			quantity.setValue(Math.abs(position.getQuantity()));
			price.setValue(new CurrencyAmount(position.getPrice(), position.getCurrencyCode()));
			exchangeRate.setValue(new ExchangeRate(Double.valueOf(position.getExchangeRate()), position.getCurrencyCode(), portfolio.getBaseCurrency()));
			TransactionHelper.setSecurityNote(portfolio, position.getSecurity(), position.getCurrencyCode());
		}
	}

	/**
	 * Share adjustment transaction is used for corporate actions to change the quantity of securities held without
	 * changing the cost basis.
	 */
	public static class ShareAdjustment extends SecurityTransaction implements SecurityOwner {
		protected Parameter adjustment;

		public ShareAdjustment() {
			super("TRANSACTION_SECURITY_SHARE_ADJUSTMENT", "Share Adjustment");
			// Defaults to 0; the value may be negative to reduce the holding.
			adjustment = addParameter("TX:Quantity", "Quantity", DataTypes.doubleType, 0d);
			adjustment.setOwnerName("Share adjustment allows to increase or decrease the quantity of securities held. The cost basis will be allocated over the total quantity of shares held and remains unchanged. Adjustment of shares is required in the case of corporate actions such as bonus shares.");
		}

		/**
		 * Returns 0 when the adjustment is empty.
		 */
		public double getQuantityValue() {
			return adjustment.isEmptyValue() ? 0 : adjustment.getDouble().doubleValue();
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] { security, date, adjustment, note };
		}
	}

	/**
	 * Cost basis adjustment transaction is used for corporate action to change security cost basis without effecting an
	 * amount of securities in the securities account. (e.g. in case of demerger or spin-off, part of cost basis of old
	 * share allocated for new share).
	 * <p>
	 * Adjustment factor can be greater then 100.0 to increase cost basis and less then 100.0 to decrease cost basis.
	 */
	public static class CostBasisAdjustment extends SecurityTransaction implements SecurityOwner {
		protected Parameter adjustmentFactor;

		public CostBasisAdjustment() {
			super("TRANSACTION_SECURITY_COST_BASIS_ADJUSTMENT", "Cost Basis Adjustment");
			adjustmentFactor = addParameter("TX:ADJUSTMENT_FACTOR", "Cost Basis Allocation (%)", DataTypes.doubleType, 100d);
			adjustmentFactor.setOwnerName("Cost basis adjustment factor reallocates existing cost basis (e.g. with adj. factor 70% the cost basis is reduced by 30% and with adj. factor 130% it is increased by 30%). The reallocation of cost basis is required in case of corporate actions like demerger or spin-off.");
		}

		public double getAdjustmentFactor() {
			// Converts the percentage to a factor, so 70 gives 0.7 and 130 gives 1.3; an empty
			// value gives 1, meaning no change.
			return adjustmentFactor.isEmptyValue() ? 1 : adjustmentFactor.getDouble().doubleValue() / 100d;
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] { security, date, adjustmentFactor, note };
		}
	}

	public static abstract class SecurityTransaction extends Transaction implements SecurityOwner {
		/**
		 * Unlike SecurityTrade, this security parameter has no listener.
		 */
		protected Parameter security = addParameter("TX:SECURITY", "Security ID", DataTypes.datasetIdentifierType, null);

		public SecurityTransaction(String id, String name) {
			super(id, name);
		}

		@Override
		public Identifier getSecurity() {
			return (Identifier) security.getValue();
		}

		@Override
		public String getSubtitle() {
			// Shows "-" while no security is chosen.
			return security.isNull() ? "-" : ((Identifier) security.getValue()).getId();
		}

		@Override
		public void setSecurity(Identifier security) {
			this.security.setValue(security);
		}
	}

	/**
	 * Transfer between two cash accounts.
	 */
	public static class Transfer extends Transaction implements AmountProvider, ParameterListener {
		/**
		 * Set by onPortfolioChanged; onValueChanged returns early while it is null.
		 */
		private Portfolio	portfolio;

		protected Parameter	sourceAccount		= this.addParameter("TX:SOURCE_ACCOUNT", "Source Account", DataTypes.identifierType, null, this);

		protected Parameter	destinationAccount	= this.addParameter("TX:DESTINATION_ACCOUNT", "Destination Account", DataTypes.identifierType, null, this);

		/**
		 * A plain number without currency; convertSourceAmount takes its currency from the rate's
		 * base.
		 */
		protected Parameter	amount				= this.addParameter("TX:AMOUNT", "Amount", DataTypes.doubleType, null);

		protected Parameter	exchangeRate		= this.addParameter("TX:EXCHANGE_RATE", "Exchange Rate", DataTypes.exchangeRateType, ExchangeRate.identity());

		public Transfer() {
			super("TRANSACTION_CASH_TRANSFER", "Transfer");
		}

		@Override
		public Identifier getDestination() {
			return (Identifier) destinationAccount.getValue();
		}

		/**
		 * Relabels the rate as source currency over destination currency. When both match, the
		 * rate becomes 1 and cannot be edited.
		 */
		@Override
		public void onValueChanged(Parameter p, Object oldValue, Object newValue) {
			Portfolio current = portfolio;
			if (current == null) {
				return;
			}
			String srcCurrency = TransactionHelper.getAccountCurrency(current, sourceAccount);
			String dstCurrency = TransactionHelper.getAccountCurrency(portfolio, destinationAccount);
			// Apply currency labels of source account currency and destination account currency
			TransactionHelper.updateExchangeRates(true, srcCurrency, dstCurrency, exchangeRate);
		}

		@Override
		public Exception create(Portfolio portfolio) {
			// Both accounts must be assigned and exist, and each must have a currency; no allowed
			// codes are passed, so any currency passes.
			Exception ex = TransactionHelper.validateAccount(portfolio, sourceAccount, "Source", true);
			if (ex != null) {
				return ex;
			}
			ex = TransactionHelper.validateAccount(portfolio, destinationAccount, "Destination", true);
			if (ex != null) {
				return ex;
			}

			// Returns false when either side is empty, which the checks above already rule out.
			if (TransactionHelper.isSameSecurity(sourceAccount, destinationAccount)) {
				return new MessageException("Transfer accounts are the same.");
			}
			return super.create(portfolio);
		}

		@Override
		public CurrencyAmount convertAmount(ExchangeRate xr) {
			return convertSourceAmount(xr);
		}

		@Override
		public ExchangeRate getRate() {
			return getExchangeRate();
		}

		@Override
		protected Parameter[] getFields() {
			return new Parameter[] { sourceAccount, destinationAccount, date, amount, exchangeRate, note };
		}

		@Override
		public String getSubtitle() {
			return note.isNull() ? null : note.getStringOrNull();
		}

		/**
		 * Offers the same cash accounts for both sides, and picks no default account.
		 */
		@Override
		public void onPortfolioChanged(Portfolio a, boolean isCreate) {
			Identifier[] cashAccounts = Accounts.getEntities(a, Accounts.CashAccount.class);

			TransactionHelper.assignSecurities(sourceAccount, cashAccounts);
			TransactionHelper.assignSecurities(destinationAccount, cashAccounts);
			this.portfolio = a;
		}

		/**
		 * Wraps the amount in the base currency of the transaction's own rate, then converts it
		 * with xr. Example: 100 with EUR/CHF 0.95 converted by that rate gives 95 CHF. A rate must
		 * be set on the transaction.
		 */
		public CurrencyAmount convertSourceAmount(ExchangeRate xr) {
			return TransactionHelper.convertAmount(new CurrencyAmount((Number) amount.getValue(), getExchangeRate().getBase()), amount.getName(), xr);
		}

		@Override
		public ExchangeRate getExchangeRate() {
			return (ExchangeRate) exchangeRate.getValue();
		}

		@Override
		public Identifier getSource() {
			return (Identifier) sourceAccount.getValue();
		}

	}

	/**
	 * Withdraw transaction.
	 */
	public static class Withdraw extends CashTransaction {

		public Withdraw() {
			super("TRANSACTION_CASH_WITHDRAW", "Withdraw");
			this.amount.addListener((p, oldValue, itemValue) -> onAmountChanged(p, oldValue, itemValue));
		}

		@Override
		public Identifier getDestination() {
			return null;
		}

		@Override
		public Identifier getSource() {
			return (Identifier) cashAccount.getValue();
		}

		private void onAmountChanged(Parameter e, Object oldValue, Object newValue) {
			refreshAccounts();
		}
	}

	public static class TransactionHelper {
		/**
		 * Returns the given rate oriented to the given quote currency (inverted if the code is its base currency), else
		 * the fallback rate.
		 */
		public static ExchangeRate pickRate(ExchangeRate xr, String code, ExchangeRate identity) {
			if (!ExchangeRate.isRateValid(xr) || code == null) {
				return identity;
			}
			if (CurrencyType.isSameCode(code, xr.getQuote())) {
				return xr;
			}
			// Example: for EUR/USD and code "EUR" the inverted rate is returned; any other code
			// gives the fallback.
			if (CurrencyType.isSameCode(code, xr.getBase())) {
				return ExchangeRate.invert(xr);
			}
			return identity;
		}

		public static String getCashAccountCurrency(Portfolio portfolio, Identifier id) {
			Accounts.Account n = portfolio.getOrCreateAccounts().findAccount(id);
			// Returns null when the identifier is not a cash account or when its currency is
			// blank.
			String cur = n instanceof Accounts.CashAccount ? ((Accounts.CashAccount) n).getCurrencyCode() : null;
			return StringType.isBlank(cur) ? null : cur;
		}

		public static String getAccountCurrency(Portfolio portfolio, Parameter p) {
			Identifier id = (Identifier) p.getValue();
			return getCashAccountCurrency(portfolio, id);
		}

		public static Number getAmountOrDefault(Parameter p, Number value) {
			// CurrencyAmount is usable as a Number here, so the amount object itself is returned.
			return p.getValue() instanceof CurrencyAmount ? ((CurrencyAmount) p.getValue()) : value;
		}

		public static Number getAmountValueOrDefault(CurrencyAmount a, Number value) {
			return a == null || a.getValue() == null ? value : a.getValue();
		}

		public static String getCurrencyOf(Parameter p) {
			// Returns null for parameters that do not hold currency amounts, and for empty ones.
			return p.getType() instanceof CurrencyAmountType && !p.isNull() ? ((CurrencyAmount) p.getValue()).getCurrency() : null;
		}

		public static String getCurrencyCode(CurrencyAmount a) {
			return a == null || StringType.isBlank(a.getCurrency()) ? null : a.getCurrency();
		}

		/**
		 * The security's stored default cash account wins. Otherwise the first candidate in the
		 * portfolio's base currency is returned, or null when none matches.
		 */
		public static Identifier findMatchingSecurity(Portfolio portfolio, Identifier security, Identifier[] candidates) {
			SecurityCollection.Security sec = findSecurityEntry(portfolio, security);
			if (sec != null && sec.getDefaultCashAccount() != null) {
				return sec.getDefaultCashAccount();
			} else {
				for (Identifier e : candidates) {
					String accountCur = getCashAccountCurrency(portfolio, e);
					String baseCur = portfolio.getBaseCurrency();
					if (CurrencyType.isSameCode(accountCur, baseCur)) {
						return e;
					}
				}
				return null;
			}
		}

		public static Number getRateOrDefault(Parameter p, Number value) {
			// Falls back to the given value when the parameter holds no rate or the rate has no
			// numeric value.
			return p.getValue() instanceof ExchangeRate && ((ExchangeRate) p.getValue()).getValue() instanceof Number ? ((ExchangeRate) p.getValue()).getValue() : value;
		}

		/**
		 * Looks up the report, its per-security processors and the summary in turn; null at any
		 * missing step gives null.
		 */
		public static Position getSecurityPosition(Portfolio portfolio, Identifier security) {
			PortfolioReport report = portfolio.getProcessor();
			Map<Identifier, PortfolioReturnProcessor> accounts = report == null ? null : report.getAccounts();
			PortfolioReturnProcessor txProcessor = accounts == null ? null : accounts.get(security);
			return txProcessor != null ? txProcessor.getSummary() : null;
		}

		public static SecurityCollection.Security findSecurityEntry(Portfolio portfolio, Identifier security) {
			// A null portfolio or security means there is no entry.
			if (portfolio == null || security == null) {
				return null;
			}
			SecurityCollection.Security sec = portfolio.getOrCreateSecurities().getSecurity(security);
			return sec;
		}

		public static Identifier getSecurityHoldingEntry(Portfolio portfolio, Identifier security) {
			SecurityCollection.Security sec = findSecurityEntry(portfolio, security);
			return sec != null ? sec.getDefaultCashAccount() : null;
		}

		public static String getSecurityCurrencyCode(Portfolio portfolio, Identifier security) {
			SecurityCollection.Security sec = findSecurityEntry(portfolio, security);
			return sec != null ? sec.getCurrencyCode() : null;
		}

		public static boolean isSameSecurity(Parameter a, Parameter b) {
			Identifier sa = (Identifier) a.getValue();
			Identifier sb = (Identifier) b.getValue();
			if (sa == null || sb == null) {
				return false;
			}
			return sa.equals(sb);
		}

		public static boolean accountExists(Portfolio portfolio, Parameter p) {
			if (!(p.getValue() instanceof Identifier)) {
				return false;
			}
			return portfolio.getOrCreateAccounts().containsEntity((Identifier) p.getValue());
		}

		public static boolean isSameCurrency(String c1, String c2) {
			return CurrencyType.isSameCode(c1, c2);
		}

		/**
		 * Trims both sides and compares ignoring case; null entries never match, and a null value
		 * matches nothing.
		 */
		public static boolean containsIgnoreCase(String value, String... values) {
			if (value == null) {
				return false;
			}
			for (String v : values) {
				if (value.trim().equalsIgnoreCase(v == null ? null : v.trim())) {
					return true;
				}
			}
			return false;
		}

		public static void registerSecurity(Portfolio portfolio, Identifier security, String currency) {
			// Adds the security only when it is absent, so repeated edits do not add it twice.
			if (portfolio != null && security != null && !portfolio.getOrCreateSecurities().containsSecurity(security)) {
				portfolio.getOrCreateSecurities().addSecurity(security, currency);
			}
		}

		/**
		 * For each rate parameter, sets source and destination as base and quote and keeps the
		 * value. When the two currencies match, the value is forced to 1 and editing is disabled.
		 */
		public static void updateExchangeRates(boolean refresh, String source, String destination, Parameter... all) {
			for (Parameter e : all) {
				if (e.getType() instanceof ExchangeRateType) {
					Number value = e.isNull() ? null : ((ExchangeRate) e.getValue()).getValue();
					e.setEnabled(!isSameCurrency(source, destination));
					e.setValue(new ExchangeRate(isSameCurrency(source, destination) ? Double.valueOf(1.0) : value, source, destination));
				}
			}
		}

		/**
		 * Sets one currency on each amount parameter while keeping its value and its offered
		 * codes; an empty parameter gets no offered codes.
		 */
		public static void updateCurrencies(boolean refresh, String currency, Parameter... all) {
			for (Parameter e : all) {
				if (e.getType() instanceof CurrencyAmountType) {
					String[] resolved = e.isNull() ? new String[] {} : ((CurrencyAmount) e.getValue()).getCodes();
					applyCurrency(refresh, currency, resolved, e);
				}
			}
		}

		/**
		 * Rebuilds each amount with its existing number, the given currency and the given list of
		 * offered codes, then writes it back with the refresh flag.
		 */
		public static void applyCurrency(boolean refresh, String currency, String[] resolved, Parameter... all) {
			for (Parameter e : all) {
				if (e.getType() instanceof CurrencyAmountType) {
					CurrencyAmount value = (CurrencyAmount) e.getValue();
					Number amount = value == null ? null : value.getValue();

					CurrencyAmount a = new CurrencyAmount(amount, currency);
					a.setCodes(resolved);
					e.setValue(a, refresh);
				}
			}
		}

		/**
		 * Keeps each parameter's own currency and replaces only its list of offered codes.
		 */
		public static void applyCurrencies(boolean refresh, String[] currencies, Parameter... all) {
			for (Parameter e : all) {
				if (e.getType() instanceof CurrencyAmountType) {
					String accountCur = e.isNull() ? null : ((CurrencyAmount) e.getValue()).getCurrency();
					applyCurrency(refresh, accountCur, currencies, e);
				}
			}
		}

		/**
		 * Without overwrite, a cash account is set only when the security has no default yet.
		 */
		public static void updateSecurityHolder(Portfolio portfolio, Identifier security, Identifier securityAccount, boolean overwrite) {
			SecurityCollection.Security sec = findSecurityEntry(portfolio, security);
			if (sec != null && (overwrite || sec.getDefaultCashAccount() == null)) {
				sec.setCashAccount(securityAccount);
			}
		}

		/**
		 * Copies the price currency to the security when the security's currency is blank, or
		 * always when overwrite is set.
		 */
		public static void syncSecurityNote(Portfolio portfolio, Identifier security, Parameter price, boolean overwrite) {
			if (security != null && price.getValue() instanceof CurrencyAmount) {
				String currency = TransactionHelper.getCurrencyOf(price);
				SecurityCollection.Security sec = findSecurityEntry(portfolio, security);
				if (sec != null && currency != null && (overwrite || StringType.isBlank(sec.getCurrencyCode()))) {
					sec.setCurrency(currency);
				}
			}
		}

		public static void setSecurityNote(Portfolio portfolio, Identifier security, String currency) {
			SecurityCollection.Security sec = findSecurityEntry(portfolio, security);
			if (sec != null) {
				sec.setCurrency(currency);
			}
		}

		/**
		 * Sets the choices, then copies the label of the matching choice onto the current value,
		 * so a selected account shows its current label.
		 */
		public static void assignSecurities(Parameter p, Identifier[] securitiesAccounts) {
			p.setDefaultValues(securitiesAccounts);
			if (!(p.getValue() instanceof Identifier)) {
				return;
			}
			Identifier e = (Identifier) p.getValue();

			for (int i = 0; i < securitiesAccounts.length; i++) {
				if (e.equals(securitiesAccounts[i])) {
					e.setLabel(securitiesAccounts[i].getLabel());
				}
			}
		}

		/**
		 * An empty account is an error only when displayCurrencyError is true. A filled account
		 * must exist, have a currency, and match the given codes. Example: a EUR account with
		 * codes {"USD", "CHF"} fails.
		 */
		public static Exception validateAccount(Portfolio portfolio, Parameter p, String accountName, boolean displayCurrencyError, String... codes) {
			if (displayCurrencyError && p.isEmptyValue()) {
				return new MessageException("%s account is not assigned.", accountName);
			}
			if (!p.isEmptyValue()) {
				// The currency is read before the existence check, but the existence error is
				// reported first.
				String cur = getAccountCurrency(portfolio, p);
				if (!accountExists(portfolio, p)) {
					return new MessageException("%s account does not exist.", accountName);
				}
				if (cur == null) {
					return new MessageException("%s is not specified.", accountName + " account currency");
				}
				Exception e = currencyMismatch(accountName + " account", cur, codes);
				if (e != null) {
					return e;
				}
			}
			return null;
		}

		public static Exception validateExchangeRate(Parameter p, String accountCur, String portfolioCur) {
			return validateRate(p.getValue() instanceof ExchangeRate ? (ExchangeRate) p.getValue() : null, accountCur, portfolioCur);
		}

		/**
		 * When base and quote differ, a value is required and must be above zero. When they match,
		 * any value must be exactly 1. A rate with a blank currency fails, and a missing rate
		 * passes only for matching currencies.
		 */
		public static Exception validateRate(ExchangeRate exchangeRate, String base, String quote) {
			boolean sameCurrencyPair = isSameCurrency(base, quote);
			boolean amountRequired = !sameCurrencyPair;

			if (exchangeRate != null) {
				Number value = exchangeRate.getValue();
				if (amountRequired && value == null) {
					return new MessageException("%s is required.", "Exchange rate");
				}
				if (value != null && value.doubleValue() <= 0) {
					return new MessageException("%s must be greater than zero.", "Exchange rate");
				}
				if (value != null && value.doubleValue() != 1.0 && sameCurrencyPair) {
					return new MessageException("Exchange rate " + base + "/" + quote + " must be equal to '1'.");
				}
				if (StringType.isBlank(exchangeRate.getBase()) || StringType.isBlank(exchangeRate.getQuote())) {
					return new MessageException("%s is not specified.", "Exchange rate currency");
				}
			} else {
				if (amountRequired) {
					return new MessageException("%s is required.", "Exchange rate");
				}
			}
			return null;
		}

		/**
		 * A mandatory amount must be set, above zero and have a currency. An optional one is
		 * skipped when empty, but when set it must not be negative; zero passes. Any set currency
		 * must match the given codes.
		 */
		public static Exception validateAmount(Parameter p, String name, boolean mandatory, String... codes) {
			Number value = getAmountOrDefault(p, null);

			if (mandatory && p.isEmptyValue()) {
				return new MessageException("%s is required.", name);
			}
			if (mandatory || value != null) {
				if (mandatory && (value == null || value.doubleValue() <= 0)) {
					return new MessageException("%s must be greater than zero.", name);
				}
				if (!mandatory && value != null && value.doubleValue() < 0) {
					return new MessageException("%s must be greater than zero.", name);
				}
				if ((mandatory || value != null) && TransactionHelper.getCurrencyOf(p) == null) {
					return new MessageException("%s is required.", name + " currency");
				}

				Exception e = currencyMismatch(name, TransactionHelper.getCurrencyOf(p), codes);
				if (e != null) {
					return e;
				}
			}
			return null;
		}

		/**
		 * Checks only assignment and existence, without any currency check.
		 */
		public static Exception validateAccountAssigned(Portfolio portfolio, Parameter p, String string, boolean displayCurrencyError) {
			if (displayCurrencyError && p.isEmptyValue()) {
				return new MessageException("%s account is not assigned.", string);
			}
			if (!p.isEmptyValue() && !accountExists(portfolio, p)) {
				return new MessageException("%s account does not exist.", string);
			}
			return null;
		}

		public static Exception validateSecurityCurrency(Portfolio portfolio, Parameter p, String name, String accountCur) {
			Identifier id = (Identifier) p.getValue();
			String secCur = getSecurityCurrencyCode(portfolio, id);
			// Passes when either currency is blank; otherwise the codes must match.
			if (!StringType.isBlank(secCur) && !StringType.isBlank(accountCur) && !CurrencyType.isSameCode(secCur, accountCur)) {
				return new MessageException(name + " currency '" + accountCur + "' does not match with security currency '" + secCur + "'. The currency can be changed in security settings.");
			}
			return null;
		}

		public static Exception validateSecurityId(Portfolio portfolio, Parameter p, boolean displayCurrencyError) {
			// Only emptiness is checked, and only when the security is required.
			if (displayCurrencyError && p.isEmptyValue()) {
				return new MessageException("%s is required.", "Security ID");
			}

			return null;
		}

		/**
		 * Converts the parameter's value and uses its name in error messages.
		 */
		public static CurrencyAmount convertValue(Parameter amount, ExchangeRate xr) {
			return convertAmount((CurrencyAmount) amount.getValue(), amount.getName(), xr);
		}

		/**
		 * The rate is checked first, so a missing or invalid rate throws even for a zero amount.
		 * An empty or zero amount gives 0 in the quote currency. An amount in neither of the
		 * rate's currencies throws.
		 */
		public static CurrencyAmount convertAmount(CurrencyAmount ca, String name, ExchangeRate xr) {
			String cur = TransactionHelper.getCurrencyCode(ca);

			if (xr == null) {
				throw new ArithmeticException("Exchange rate for '" + name + "' is not defined.");
			}
			if (!ExchangeRate.isRateValid(xr)) {
				throw new ArithmeticException("Exchange rate for '" + name + "' is invalid.");
			}
			if (ca == null || ca.getValue() == null || ca.getValue().doubleValue() == 0) {
				return new CurrencyAmount(0.0d, xr.getQuote());
			}
			if (cur == null) {
				throw new ArithmeticException("Currency for '" + name + "' is not defined.");
			}
			if (!CurrencyType.isSameCode(cur, xr.getQuote()) && !CurrencyType.isSameCode(cur, xr.getBase())) {
				throw new ArithmeticException("Amount '" + name + "' in " + cur + " cannot be converted with the " + xr.getBase() + "/" + xr.getQuote() + " exchange rate.");
			}
			// Example with USD/EUR 0.9: 50 USD becomes 45 EUR, and 50 EUR is returned unchanged.
			return CurrencyType.isSameCode(cur, xr.getBase()) ? new CurrencyAmount(Double.valueOf(TransactionHelper.getAmountValueOrDefault(ca, Double.valueOf(0.0)).doubleValue() * xr.doubleValue()), xr.getQuote()) : ca;
		}
	}

	protected String typeLabel = setParameterName("TX", "Transaction");

	/**
	 * Holds the display name; the constructor sets it to the type name, such as "Deposit".
	 */
	protected Parameter name = addParameter("TX:Name", "Name", DataTypes.textType, null);

	/**
	 * Defaults to the time the object is constructed.
	 */
	protected Parameter date = addParameter("TX:Date", "Date", DataTypes.dateType, new Date());

	protected Parameter note = addParameter("TX:Note", "Note", DataTypes.textType, null);

	/**
	 * Starts false and has no label; create rejects the entry until setConfirmed(true) is called.
	 */
	protected Parameter confirmed = addParameter("TX:User_Confirmed", null, DataTypes.booleanType, Boolean.FALSE);

	@Override
	public Exception create(Portfolio portfolio) {
		if (date.isEmptyValue()) {
			return new MessageException("%s is required.", "Transaction date");
		}
		if (StringType.isBlank(portfolio.getBaseCurrency())) {
			return new MessageException("%s is not specified.", "Portfolio currency");
		}
		if (!confirmed.getBoolean()) {
			return new MessageException("Unconfirmed system created transaction.");
		}
		return null;
	}

	/**
	 * Transactions sort by date; other nodes fall back to the inherited ordering.
	 */
	@Override
	public int compareOrdering(ConfigNode o) {
		if (o instanceof Transaction) {
			Transaction o2 = (Transaction) o;
			return TimeType.compareDates(this.getDate(), o2.getDate());
		} else {
			return super.compareOrdering(o);
		}
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed.setValue(confirmed);
	}

	public Date getDate() {
		return (Date) date.getValue();
	}

	/**
	 * Builds a new set with the identifier of this node's first set, holding the fields in
	 * getFields order.
	 */
	public ParameterSet[] getEntries() {
		ParameterSet item = new ParameterSet(this.getSets()[0].getIdentifier());
		item.addParameters(this.getFields());
		return new ParameterSet[] { item };
	}

	public String getDisplayName() {
		// Falls back to the identifier's id when the name is blank.
		return StringType.isBlank(name.getStringOrNull()) ? getIdentifier().getId() : name.getStringOrNull();
	}

	/**
	 * The currency of the first field that holds an amount; blank when no field does.
	 */
	public String getCurrency() {
		// Example: for Sell, the accounts, security, date and quantity give no currency, so the
		// price currency is returned.
		for (Parameter p : getFields()) {
			String currency = TransactionHelper.getCurrencyOf(p);
			if (currency != null) return currency;
		}
		return "";
	}

	public String getNote() {
		return note.getStringOrNull();
	}

	/**
	 * Does nothing by default; subclasses override it to store the portfolio and fill choices and
	 * currencies.
	 */
	public void onPortfolioChanged(Portfolio value, boolean isCreate) {
	}

	/**
	 * Lists the fields a subclass shows, in order; getEntries and getCurrency both read this list.
	 */
	protected abstract Parameter[] getFields();

	public abstract String getSubtitle();

	public Transaction(String id, String name) {
		// The base class field initialisers run before this body, so name already exists when it
		// is set here.
		super(id);
		this.name.setValue(name);
		getIdentifier().setGroup("TRANSACTION");
	}
}
