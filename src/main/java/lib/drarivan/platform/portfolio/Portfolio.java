package lib.drarivan.platform.portfolio;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.config.XmlConfigSerializer;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterListener;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;

/**
 * A {@link Portfolio} is a collection of securities represented by an
 * hierarchical structure of {@link Position} objects each representing an open
 * securities position. Because a portfolio inherits from
 * {@link ConfigGroup.BaseConfigGroup} it can be considered as a configuration grouping.<br>
 * <br>
 * {@link #getPosition(int)} provides access to the list of positions as one-dimensional array.<br>
 * <br>
 * The actual performance measurement is done via a {@link PortfolioReport} that can be
 * requested from a portfolio if transaction tracking is enabled
 * (see {@link #setTrackTransactions(boolean)}).
 * 
 */
public class Portfolio extends ConfigGroup.BaseConfigGroup {

	/**
	 * A functional interface for creating exceptions from an existing portfolio (e.g. 
	 * of certain types) that can be displayed for the user.
	 * 
	 */
	public interface ExceptionFactory {
		Exception create(Portfolio portfolio);
	}
	
	protected PortfolioReport processor;
	
	protected String title = setParameterName("PORTFOLIO", "Settings");

	protected Parameter baseCurrency = addParameter("PORTFOLIO:CURRENCY", "Base Currency", DataTypes.currencyType, null,
			CurrencyType.getCodes());
	protected Parameter trackTransactions = addParameter("PORTFOLIO:TRACK-TRANSACTIONS",
			"Track Transactions", DataTypes.bigDecimalType, Boolean.FALSE);
	protected Parameter benchmark = addParameter("PORTFOLIO:BENCHMARK",
			"Performance-Benchmark", DataTypes.datasetIdentifierType, null);
	protected Parameter riskFreeRate = addParameter("PORTFOLIO:RISK-FREE-RATE",
			"Risk-Free Interest Rate (Annual)", DataTypes.doubleType, 0.0);
	protected Parameter annualizationFactor = addParameter("PORTFOLIO:ANNUALIZATION",
			"Annualization Factor", DataTypes.doubleType, 252.0);
	protected Parameter sortType = addParameter("PORTFOLIO:SORT-TYPE", null, DataTypes.textType, null);
	protected Parameter showFullNames = addParameter("PORTFOLIO:FULL-NAMES",
			"Show Full Security Name", DataTypes.bigDecimalType, Boolean.TRUE);

	/**
	 * A default-constructor for this class.
	 * 
	 */
	public Portfolio() {
		// A null identifier leaves the portfolio without an identifier; the parameters are set up
		// as usual.
		this(null);
	}

	/**
	 * A method to convert the given positions to their respective securities.
	 * 
	 * @return Returns an array of all securities in the order of the positions.
	 */
	public static Identifier[] toSecurityArray(Position[] positions) {
		int n = positions.length;

		Identifier[] securities = new Identifier[n];
		for (int i = 0; i < n; i++)
			securities[i] = positions[i].getSecurity();

		return securities;
	}

	/**
	 * A static method to create a type registry for object I/O operations that
	 * maps the type-names to the implementing classes.
	 * 
	 * @return Returns a fully filled type registry (an instance of
	 *         {@link XmlConfigSerializer}).
	 */
	public static XmlConfigSerializer createTypeRegistry() {
		Map<String, Class<? extends ConfigNode>> registry = new HashMap<String, Class<? extends ConfigNode>>();
		// These keys are the type names used when reading and writing portfolios, so renaming one
		// stops older data of that type from loading. "PORTFOLIO" matches the name passed to
		// super, and "SECURITIES", "ACCOUNTS" and "TRANSACTIONS" match the variable names used by
		// the getOrCreate methods. A repeated key would replace the earlier class in the HashMap.
		registry.put("PORTFOLIO", Portfolio.class);
		registry.put("POSITION", Position.class);
		registry.put("SECURITIES", SecurityCollection.class);
		registry.put("SECURITY_LISTED", SecurityCollection.ListedSecurity.class);
		registry.put("EXCHANGE_RATES", SecurityCollection.ExchangeRateCollection.class);
		registry.put("EXCHANGE_RATE", SecurityCollection.ExchangeRateEntry.class);
		registry.put("ACCOUNTS", Accounts.class);
		registry.put("ACCOUNT_CASH", Accounts.CashAccount.class);
		registry.put("ACCOUNT_SECURITIES", Accounts.SecuritiesAccount.class);
		registry.put("TRANSACTIONS", TransactionCollection.class);
		registry.put("TRANSACTION_SECURITY_BUY", Transaction.Buy.class);
		registry.put("TRANSACTION_SECURITY_SELL", Transaction.Sell.class);
		registry.put("TRANSACTION_SECURITY_OPENING_BALANCE",
				Transaction.OpeningBalance.class);
		registry.put("TRANSACTION_SECURITY_DIVIDEND",
				Transaction.Dividend.class);
		registry.put("TRANSACTION_SECURITY_SPLIT", Transaction.Split.class);
		registry.put("TRANSACTION_SECURITY_COST_BASIS_ADJUSTMENT",
				Transaction.CostBasisAdjustment.class);
		registry.put("TRANSACTION_SECURITY_SHARE_ADJUSTMENT",
				Transaction.ShareAdjustment.class);
		registry.put("TRANSACTION_CASH_DEPOSIT", Transaction.Deposit.class);
		registry.put("TRANSACTION_CASH_WITHDRAW", Transaction.Withdraw.class);
		registry.put("TRANSACTION_CASH_TRANSFER", Transaction.Transfer.class);
		registry.put("TRANSACTION_CASH_EXPENSE", Transaction.Expense.class);
		registry.put("TRANSACTION_CASH_INCOME", Transaction.Income.class);
		return new XmlConfigSerializer(registry, true);
	}

	/**
	 * This is a helper method for the computation of position weights. Long
	 * positions are weighted against the total long value and short positions
	 * against the total short value.
	 * 
	 * @param grossWeights Specifies if weights are computed in reference to
	 *            the absolute (gross) values or net value.
	 * @return Returns the computed weights in the order of the current positions.
	 */
	public static double[] computeWeights(Position[] positions,
			boolean grossWeights) {
		double totalLongs = 0, totalShorts = 0;
		double value;
		for (int i = 0; i < positions.length; i++) {
			double quantity = positions[i].getQuantity();
			if (grossWeights)
				value = positions[i].getAbsoluteValue();
			else
				// net weights (long and short weight will compensate)
				value = positions[i].getNetValue();
			// Positions with zero quantity add to neither total and keep a weight of 0.
			if (quantity > 0)
				totalLongs += value;
			if (quantity < 0)
				totalShorts += value;
		}

		double[] weights = new double[positions.length];
		double scaleLong = 1;
		// Long weights are scaled up by the short/long ratio, so that after shorts are subtracted
		// the net weights still sum to one. With totals of 100 long and 20 short, scaleShort is
		// 0.2 and scaleLong is 1.2. A long of 60 gets 0.6 * 1.2 = 0.72, and the short of 20 gets
		// -(20/20) * 0.2 = -0.2. With no long positions totalLongs is zero and the double division
		// gives NaN or infinity.
		double scaleShort = totalShorts / totalLongs;
		scaleLong += scaleShort;
		for (int i = 0; i < positions.length; i++) {
			double quantity = positions[i].getQuantity();
			if (grossWeights)
				value = positions[i].getAbsoluteValue();
			else
				// net weights (long and short weight will compensate)
				value = positions[i].getNetValue();
			if (quantity > 0)
				weights[i] += (value / totalLongs) * scaleLong;
			if (quantity < 0)
				weights[i] += -(value / totalShorts) * (scaleLong - 1);
		}
		return weights;
	}

	/**
	 * This is a helper method that returns the net or absolute value of each
	 * position as its weight.
	 * 
	 * @param netWeights Returns the net values if set to true, otherwise the
	 *            absolute values.
	 * @return Returns the computed weights.
	 */
	public static double[] computeSimpleWeights(Position[] positions, boolean netWeights) {
		// Unlike computeWeights these values are not normalized, so they need not sum to one.
		double[] weights = new double[positions.length];
		for (int i = 0; i < positions.length; i++)
			if (netWeights)
				// net weights (long and short weight will compensate)
				weights[i] = positions[i].getNetValue();
			else
				weights[i] = positions[i].getAbsoluteValue();
		return weights;
	}

	/**
	 * Returns a list of all securities that are represented by the positions of the
	 * provided position list.
	 * 
	 * @param positions The positions from where to extract the securities.
	 * @return Returns a list of securities.
	 */
	public static Identifier[] getSecurities(Position[] positions) {
		int n = positions.length;

		Identifier[] securities = new Identifier[n];
		for (int i = 0; i < n; i++)
			securities[i] = positions[i].getIdentifier();

		return securities;
	}

	/**
	 * Returns an array of symbols of the provided position array.
	 * 
	 * @param positions The list of positions from where to extract the symbols.
	 * @return Returns an array of the symbols of the provided positions.
	 */
	public static String[] getSymbols(Position[] positions) {
		int n = positions.length;

		String[] symbols = new String[n];
		for (int i = 0; i < n; i++)
			symbols[i] = positions[i].getSecurityName();
		return symbols;
	}

	/**
	 * Returns a one-dimensional array of all positions from the underlying collection.
	 * 
	 * @return Returns an array of positions.
	 */
	public Position[] getPositions() {
		List l = children;
		// The whole child list is copied into a Position array, so every child must be a Position.
		// Any other type makes toArray throw ArrayStoreException.
		return (Position[]) l.toArray(new Position[l.size()]);
	}

	/**
	 * Returns an existing or creates a new {@link SecurityCollection} instance.
	 * 
	 * @return Returns a created or an existing {@link SecurityCollection}
	 *         instance.
	 */
	public SecurityCollection getOrCreateSecurities() {
		// The collection is created on first access and stored under the same name that the type
		// registry and reset use.
		SecurityCollection securities = (SecurityCollection) findVariable("SECURITIES");
		if (securities == null) {
			securities = new SecurityCollection();
			putVariable("SECURITIES", securities);
		}
		return securities;
	}

	/**
	 * Sets the name of this configuration record that is used for sorting
	 * categories of the structure.
	 * 
	 * @param name The name of this configuration record (is used for sorting this
	 *            item).
	 */
	public void setName(String name) {
		sortType.setValue(name);
	}

	/**
	 * Returns the name of this configuration record that is used for sorting
	 * categories of the data.
	 * 
	 * @return Returns the sort name of this configuration record.
	 */
	public String getName() {
		return sortType.getStringOrNull();
	}

	/**
	 * This method reports the total value by combining the sum of all signed
	 * position gains at the particular moment.
	 * 
	 * @return Returns the total value of all positions.
	 */
	public double getTotalValue() {
		double value = 0;
		for (int i = 0; i < getPositionCount(); i++)
			value += getPosition(i).getSignedGain();
		return value;
	}

	/**
	 * This method reports the total gross or net value by summing up the
	 * position values.
	 * 
	 * @param useAbsoluteValue Uses the absolute value of the position
	 *            if set to true, otherwise the net value.
	 * @param signedValues Net values of long and short positions will compensate
	 *            each other if set to true.
	 * @return Returns the total value.
	 */
	public double getTotalAmount(boolean useAbsoluteValue, boolean signedValues) {
		double value = 0;
		for (int i = 0; i < getPositionCount(); i++)
			value += getPosition(i).getValue(useAbsoluteValue, signedValues);
		return value;
	}

	/**
	 * Returns true if portfolio is tracking transactions.
	 * 
	 * @return Returns true if the portfolio is tracking transactions.
	 */
	public boolean isTrackTransactions() {
		return trackTransactions.getBoolean();
	}

	/**
	 * Returns an existing or creates a new {@link TransactionCollection} instance.
	 * 
	 * @return Returns a created or an existing {@link TransactionCollection}
	 *         instance.
	 */
	public TransactionCollection getOrCreateTransactions() {
		TransactionCollection transactions = (TransactionCollection) findVariable("TRANSACTIONS");
		if (transactions == null) {
			transactions = new TransactionCollection();
			putVariable("TRANSACTIONS", transactions);
		}
		return transactions;
	}
	
	/**
	 * Returns the processor that was created when calling {@link #createProcessor(boolean, boolean)}.
	 * 
	 * @return The generated report processor (as {@link PortfolioReport} instance).
	 */
	public PortfolioReport getProcessor() {
		return processor;
	}
	
	/**
	 * Sets up a new portfolio report processor (as {@link PortfolioReport}) instance if
	 * the current portfolio is tracking transactions.
	 * 
	 * @param update Specifies if the positions should be refreshed from the new processor.
	 * @return Returns the newly created processor or <code>null</code> if the positions
	 * are currently not tracked by transactions.
	 */
	public synchronized PortfolioReport createProcessor(boolean update, boolean allocateManyLots) {
		if (isTrackTransactions()) {
			// The processor field must be assigned before refreshPositions runs, because that
			// method reads it. Both methods lock on this portfolio, so a refresh cannot see a
			// half-replaced processor.
			processor = new PortfolioReport(this, allocateManyLots);
			if (update) refreshPositions();
			return processor;
		}
		
		return null;
	}

	/**
	 * Applies the given weights to the existing positions of the provided securities
	 * by setting their quantities, prices and exchange rates.
	 * 
	 * @param weights Portfolio weights for the assets in the order of securities.
	 * @param securities Securities at what the portfolio will be build.
	 * @param price Price (in base currency) for computing the number of shares within the
	 * positions.
	 * @param grossWeights Option to defined if weights are absolute or net.
	 */
	public void applyWeights(double price, Identifier[] securities,
			double weights[], boolean grossWeights) {
		// The weights are matched to the securities by index, so the two arrays must have the same
		// length.
		if (securities.length != weights.length)
			throw new IllegalArgumentException("Weights vector dimension mismatch.");
									
		// extract the existing positions
		int n = securities.length;
		Position[] positions = new Position[n];
		double[] prices = new double[n];
		for (int i = 0; i < n; i++) {
			Position p = findPosition(securities[i]);
			positions[i] = p;
			// Securities without a position keep a price of 0 here and are skipped when quantities
			// are applied below.
			if (positions[i] != null)
				prices[i] = positions[i].getLastPriceInBase(true);
		}
		
		// calculate the individual positions quantities at the given price level
		double[] quantities = DrawdownStatistics.roundedAllocations(weights, prices, price, grossWeights);
		
		// apply the quantities to the individual position in the portfolio
		for (int i = 0; i < n; i++) {
			Position p = positions[i];
			if (p != null) {
				p.quantity.setValue(quantities[i]);
				// The price is stored in the position's own currency together with the latest
				// exchange rate. Quantity, price and rate are therefore set from the same latest
				// values.
				positions[i].price.setValue(positions[i].getLastPrice());
				positions[i].exchangeRate.setValue(positions[i].getLastExchangeRate());
			}
		}
	}

	/**
	 * Removes the provided securities from the portfolio.
	 * 
	 * @param securities Securities to remove.
	 */
	public void removeSecurities(Identifier... securities) {
		for (Identifier security : securities)
			super.removeChildren(security);
	}

	/**
	 * Sets the 3-digit code of the currency that represents the base currency of the
	 * portfolio.
	 * 
	 * @param currencyCode The ISO 4217 code of the currency (e.g. "EUR" for
	 *            euro-currency).
	 */
	public void setBaseCurrency(String currencyCode) {
		// Codes are normalized on input, for example " eur " becomes "EUR". Null clears the base
		// currency.
		baseCurrency.setValue(currencyCode != null ? currencyCode.trim()
				.toUpperCase() : null);
	}

	/**
	 * Sets the position to the given index position. If the index is out of
	 * bounds an exception will arise.
	 * 
	 * @param index The index of the position to set.
	 * @param position The new position value.
	 */
	public void setPosition(int index, Position position) {
		// An index outside the current child list throws from the underlying list and does not
		// append.
		children.set(index, position);
	}

	/**
	 * Sets the transaction tracking option for the current portfolio.
	 * 
	 * @param trackTransactions If set to true then transactions will be tracked.
	 */
	public void setTrackTransactions(boolean trackTransactions) {
		this.trackTransactions.setValue(trackTransactions);
	}

	/**
	 * Returns true if full security names are displayed. If the option is not
	 * set, true is returned.
	 * 
	 * @return Returns true if full security names instead of symbols only should
	 *         be displayed.
	 */
	public boolean isShowFullNames() {
		// An unset option counts as true.
		return showFullNames.isNull() ? true : showFullNames.getBoolean()
				.booleanValue();
	}
	
	/**
	 * Sets the current position list to the position list of the active processor.
	 * This method will only have any effect if transaction tracking is enabled
	 * (see {@link #isTrackTransactions()}) and a processor exists.<br>
	 * <br>
	 * The processor can be created via {@link #createProcessor(boolean, boolean)} and retrieved
	 * via {@link #getProcessor()}.
	 */
	public synchronized void refreshPositions() {
		if (isTrackTransactions() && processor != null) {
			// All current children are dropped and replaced by the processor's funds. Positions
			// obtained earlier are no longer part of this portfolio afterwards.
			clear();
			addPositions(processor.getFundsWithoutFlow());
		}
	}
	
	/**
	 * Updates all currency rates in the current portfolio. The rates of the
	 * currencies of the current portfolio positions and cash accounts are
	 * requested in relation to the portfolio base currency and stored in the
	 * positions and the security collection.
	 * 
	 * @param listener The optional update listener.
	 * @see SecurityCollection.ExchangeRateCollection
	 */
	public synchronized void fetchHistoricalPrices(final CurrencyRates.UpdateListener listener) {		
		// A blank base currency ends the update at once: the listener is completed and no rates
		// are requested.
		String currencyBase = getBaseCurrency();
		if (StringType.isBlank(currencyBase)) {
			if (listener != null) listener.onComplete();
			return;
		}
		
		// set up the currency rates
		final Position[] positions = getPositions();
		
		// collect the currency pairs of the positions
		String[] fromArray = new String[positions.length];
		String[] toArray = new String[positions.length];
		for (int i = 0; i < positions.length; i++) {
			fromArray[i] = positions[i].getCurrencyCode();
			toArray[i] = currencyBase;
			// Positions already in the base currency get a rate of 1.0 straight away. Their pair
			// is still part of the request below.
			if (CurrencyType.isSameCode(fromArray[i], currencyBase)) {
				// the rate between equal currencies is always one
				positions[i].setLastExchangeRate(new Date(), 1.0);
			}
		}
		
		// also add rates for the cash accounts
		final Accounts.Account[] accounts = getOrCreateAccounts().getAccountsOfTypes(Accounts.CashAccount.class);
		for (int i = 0; i < accounts.length; i++) {
			// Each account pair is inserted at index 0 of both arrays at once, so fromArray and
			// toArray stay aligned pair by pair. The account pairs end up ahead of the position
			// pairs.
			toArray = (String[]) ArrayDataType.insert(toArray, currencyBase, 0);
			fromArray = (String[]) ArrayDataType.insert(fromArray, ((Accounts.CashAccount) accounts[i]).getCurrencyCode(), 0);
		}
		
		// run the update
		CurrencyRates.updateRatesAsync(fromArray, toArray, new CurrencyRates.UpdateListener() {
			
			@Override
			public void onError(Exception exception) {
				// On error no rates are applied; the error is only passed on to the caller's
				// listener.
				if (listener != null) listener.onError(exception);
			}
			
			// Only positions and accounts captured when the request was made are updated here. A
			// pair without both a rate and an update time keeps its previous exchange rate.
			@Override
			public void onComplete() {
				// apply the new currency rates to the portfolio
				for (int i = 0; i < positions.length; i++) {
					String currency = positions[i].getCurrencyCode();
					Date updateTime = CurrencyRates.getUpdateTime(currency, currencyBase);
					Double rate = CurrencyRates.getRate(currency, currencyBase);
					if (rate != null && updateTime != null) {
						// positions
						positions[i].setLastExchangeRate(updateTime, rate);
						
						// security collection
						getOrCreateSecurities().setExchangeRate(currency, currencyBase, updateTime, rate);
					}
				}
				for (int i = 0; i < accounts.length; i++) {
					String currency = ((Accounts.CashAccount) accounts[i]).getCurrencyCode();
					Date updateTime = CurrencyRates.getUpdateTime(currency, currencyBase);
					Double rate = CurrencyRates.getRate(currency, currencyBase);
					if (rate != null && updateTime != null) {
						// security collection
						getOrCreateSecurities().setExchangeRate(currency, currencyBase, updateTime, rate);
					}
				}
				if (listener != null) listener.onComplete();
			}
		});
	}
	
	/**
	 * Convenience method for adding multiple positions to the existing list in
	 * one statement.
	 * 
	 * @param positions The positions to add.
	 */
	public void addPositions(Position... positions) {
		for (Position position : positions)
			super.addChild(position);
	}
	
	/**
	 * Returns the number of positions contained in the portfolio.
	 * 
	 * @return Returns the total number of positions.
	 */
	public int getPositionCount() {
		return childCount();
	}

	/**
	 * Disables transaction tracking and optionally removes all accounts,
	 * securities and transactions.
	 * 
	 * @param clearAll Removes all accounts, all tracked securities and transactions.
	 */
	public void reset(boolean clearAll) {
		// Only the flag is switched off. The positions and any existing processor stay as they
		// are. Through the parameter listener this also records "false" in the attributes.
		trackTransactions.setValue(Boolean.FALSE);
				
		if (clearAll) {
			// getOrCreate adds empty collections when none exist, so clearing a fresh portfolio
			// still leaves all three present.
			getOrCreateAccounts().clear();
			getOrCreateSecurities().clear();
			getOrCreateTransactions().clear();
		}
	}
	
	/**
	 * Returns an existing or creates a new {@link Accounts} collection instance.
	 * 
	 * @return Returns a created or an existing {@link Accounts} instance.
	 */
	public Accounts getOrCreateAccounts() {
		Accounts accounts = (Accounts) findVariable("ACCOUNTS");
		if (accounts == null) {
			accounts = new Accounts();
			putVariable("ACCOUNTS", accounts);
		}
		return accounts;
	}

	/**
	 * Returns the annual risk-free interest rate or zero if none is set.
	 * 
	 * @return Returns the risk-free interest rate.
	 */
	public double getRiskFreeRate() {
		// An unset rate yields 0.
		return riskFreeRate.isNull() ? 0 : riskFreeRate.getDouble()
				.doubleValue();
	}

	/**
	 * Returns the annualization factor or one if none is set.
	 * 
	 * @return Returns the annualization factor.
	 */
	public double getAnnualizationFactor() {
		// An unset factor yields 1, not the 252 given as the default when the parameter was
		// declared.
		return annualizationFactor.isNull() ? 1 : annualizationFactor
				.getInteger().intValue();
	}
	
	/**
	 * Returns the identifier that represents the performance benchmark of this
	 * portfolio.
	 * 
	 * @return Returns the portfolio performance benchmark or <code>null</code> if
	 *         none is set.
	 */
	public Identifier getBenchmark() {
		return benchmark.isNull() ? null : (Identifier) benchmark.getValue();
	}
	
	/**
	 * Returns the total value of the accounts of this portfolio.
	 * 
	 * @return Returns the total value as {@link CurrencyAmount}.
	 */
	public CurrencyAmount computeFinance() {
		// The portfolio is passed in so that the accounts can be valued against its positions and
		// base currency.
		return getOrCreateAccounts().getTotalValue(this);
	}
	
	/**
	 * Returns the base currency code that should be used to present currency
	 * values of this portfolio (e.g. total value or equity).
	 * 
	 * @return The 3-digit code of the currency that represents the base currency of
	 *         the portfolio.
	 */
	public String getBaseCurrency() {
		// The stored code is trimmed and upper-cased again on reading, so values set without
		// setBaseCurrency are returned in the same form.
		return baseCurrency.isNull() ? null : baseCurrency.getStringOrNull().trim().toUpperCase();
	}

	/**
	 * A utility method to access the underlying position collection and to
	 * directly retrieve a certain position from this portfolio.
	 * 
	 * @param index The index of the position or location within the underlying
	 *            collection.
	 * @return Returns a position from the collection of all positions of this
	 *         portfolio.
	 */
	public Position getPosition(int index) {
		return (Position) super.getChild(index);
	}

	/**
	 * A method to find a matching position for a certain security (related to
	 * the position) from the portfolio.
	 * 
	 * @param security The security for what to find the matching position.
	 * @return Returns the position that corresponds to the provided security or
	 *         null if not available.
	 */
	public Position findPosition(Identifier security) {
		return (Position) super.findChild(security);
	}

	/**
	 * Returns the securities of all positions of this portfolio.
	 * 
	 * @return Returns an array of the securities in the order of the positions.
	 */
	public Identifier[] getSecurityArray() {
		Identifier[] securities = new Identifier[getPositionCount()];
		for (int i = 0; i < getPositionCount(); i++)
			securities[i] = getPosition(i).getSecurity();
		return securities;
	}

	/**
	 * A constructor for this class to create and initialize the portfolio.
	 * 
	 * @param identifier The identifier of this portfolio (via constructor
	 *            assigned id and description).
	 */
	public Portfolio(Identifier identifier) {
		super("PORTFOLIO");
		if (identifier != null)
			this.setIdentifier(identifier);
		// The benchmark parameter starts out disabled.
		benchmark.setEnabled(false);

		// set up initial information
		trackTransactions.setOwnerName("Tracking of historical transactions (such as buys, sells, corporate actions and other cash flows) enables transaction-based measurement and analysis of investment performance.");
		// The listener is registered only after the field initializers have set the default value,
		// so that default is not copied into the attributes. The attribute first appears on a
		// later change and holds the flag as the string "true" or "false". A null value leaves the
		// attribute unchanged.
		trackTransactions.addListener(new ParameterListener() {
			@Override
			public void onValueChanged(Parameter parameter, Object oldValue,
					Object newValue) {
				if (!trackTransactions.isNull())
					getAttributes().put("TRACK-TRANSACTIONS",
							String.valueOf(trackTransactions.getBoolean()));
			}
		});
	}

	/**
	 * A constructor for this class to create and initialize the portfolio with a
	 * defined set of parameters (will create an identifier internally).
	 * 
	 * @param description A description of the portfolio.
	 */
	public Portfolio(String name, String symbol, String description) {
		this(new Identifier(name, "PORTFOLIO", symbol, description));
	}
	
}
