/*
 * Builds a portfolio-wide report from the portfolio's transactions. The constructor places them on
 * a daily timeline and groups them twice: by traded security, and by the source and destination
 * accounts of amount-bearing transactions. The first grouping feeds one PortfolioReturnProcessor
 * per security, run in parallel. The second feeds one AccountProcessor per cash account. Call
 * order matters: groupByFund reads the processors that buildAccounts stored in accountsByKey, and
 * pruning depends on the buildFailed flag set there. Lots are then summed per securities account,
 * and over all processors, into ReportSummary objects.
 */
package lib.drarivan.platform.portfolio.processor;

import app.model.Identifier;
import app.pca.TimeSeriesStats;
import time.DateRange;
import time.Periodicity;
import time.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.TransactionCollection;

public class PortfolioReport {

	/**
	 * Pairs a transaction with the exception its create call returned.
	 */
	public static class FailedTransaction {
		Exception error;
		Transaction transaction;
	}
	
	/**
	 * Totals of MetricSet values over a list of entries, plus the ratios of those totals to the
	 * summed invested capital and their annualized forms.
	 */
	public static class ReportSummary implements MetricSet {

		public String name = "Report";
		
		public double cashIn = 0D;
		public double cashOut = 0D;
		public double dividendProfit = 0D;
		public double beginning = 0D;
		public double income = 0D;
		public double total = 0D;
		public double netGain = 0D;
		public double grossTotal = 0D;
		public double netTotal = 0D;
		public double incomeAccrued = 0D;
		public double totalCosts = 0D;
		public double deductions = 0D;
		public double interest = 0D;
		public double expenses = 0D;
		public double startValue = 0D;
		public double totalReturn = 0D;
		
		public double annualizedReturn = 0D;
		public double annualizedCashIn = 0D;
		public double annualizedCashOut = 0D;
		public double annualizedDividendProfit = 0D;
		
		// only periods longer than a year are annualized
		public static double annualize(double total, double days) {
			// Compounds the total return over a year of days. For example, a return of 0.21 over
			// 730 days gives 1.21^0.5-1 = 0.1. At 365 days or fewer the result is NaN.
			double annualized = Math.pow(total+1D, 365D/days)-1D;
			return (days > 365D ? annualized : Double.NaN);
		}
		
		public double getProfitLoss() {
			return netGain;
		}

		public double getTransactionCost() {
			return totalCosts;
		}

		public double getDividendProfit() {
			return dividendProfit;
		}

		public double getCurrentProfit() {
			return cashOut;
		}

		public double getEffectiveProfit() {
			return netTotal;
		}

		public double getInvestedCapital() {
			return income;
		}

		public double getCapitalReturned() {
			return incomeAccrued;
		}

		public double getGrossProfit() {
			return grossTotal;
		}

		public double getCapitalGain() {
			return cashIn;
		}

		public double getMarketValue() {
			return beginning;
		}

		public double getDividendIncome() {
			return interest;
		}

		public double getTotalCharges() {
			return deductions;
		}

		public double getWithholding() {
			return expenses;
		}

		public double getDaysHeld() {
			return startValue;
		}

		public double getNetResult() {
			return total;
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Each field adds up one getter across the entries, and total takes gross or net profit
		 * depending on showGross. With no entries all sums stay 0, the ratios become 0/0 = NaN,
		 * and annualizing over 0 days gives NaN.
		 */
		public ReportSummary(List<? extends MetricSet> entries, boolean showGross) {
			int i;
			for (i = 0; i < entries.size(); i++) {
				MetricSet m = entries.get(i);
				beginning += m.getMarketValue();
				income += m.getInvestedCapital();
				cashIn += m.getCapitalGain();
				cashOut += m.getCurrentProfit();
				dividendProfit += m.getDividendProfit();
				netGain += m.getProfitLoss();
				grossTotal += m.getGrossProfit();
				total += (showGross ? m.getGrossProfit() : m.getProfitLoss());
				netTotal += m.getEffectiveProfit();
				incomeAccrued += m.getCapitalReturned();
				deductions += m.getTotalCharges();
				totalCosts += m.getTransactionCost();
				interest += m.getDividendIncome();
				expenses += m.getWithholding();
			}
			// start value weighted by each entry's share of the income
			for (i = 0; i < entries.size(); i++) {
				MetricSet m = entries.get(i);
				// Example: invested capital of 100 and 300 with 200 and 600 days gives income 400
				// and startValue 200*0.25 + 600*0.75 = 500.
				startValue += m.getDaysHeld()*(m.getInvestedCapital()/income);
			}
			
			// Every ratio divides by income, so a zero income gives NaN or an infinite value.
			// startValue serves as the day count for annualizing.
			totalReturn = total/income;
			annualizedReturn = annualize(totalReturn, startValue);
			annualizedCashIn = annualize(cashIn/income, startValue);
			annualizedCashOut = annualize(cashOut/income, startValue);
			annualizedDividendProfit = annualize(dividendProfit/income, startValue);
		}

	}

	private Portfolio portfolio;

	public ReportSummary summary;
	
	/**
	 * Keyed by the security each PortfolioReturnProcessor reports; filled by buildAccounts.
	 */
	@SuppressWarnings("unchecked")
	private Map accountsByKey = new HashMap();
	
	/**
	 * ReportSummary of the lots of each securities account; filled by groupByFund.
	 */
	@SuppressWarnings("unchecked")
	private Map seriesByKey = new HashMap();
	
	/**
	 * AccountProcessor for each cash account identifier; filled by buildResults.
	 */
	@SuppressWarnings("unchecked")
	private Map resultsByKey = new HashMap();
	
	private FailedTransaction[] failures = new FailedTransaction[0];
	
	private Position[] fundsWithoutFlow = new Position[0];
	
	private Position[] fundsWithFlow = new Position[0];
	
	/**
	 * Set when any security processor failed; it stops pruneEmptyPositions from removing
	 * securities.
	 */
	private boolean buildFailed = false;
	
	public Position[] getFunds() {
		// Positions of every processor that built, whatever their quantity.
		return fundsWithFlow;
	}
	
	public Position[] getFundsWithoutFlow() {
		// Only positions whose quantity is not zero.
		return fundsWithoutFlow;
	}
	
	public Map getAccounts() {
		return accountsByKey;
	}
	
	public Map getAccountSeries() {
		return seriesByKey;
	}
	
	public Map getResultsByKey() {
		// Builds a new map on each call, turning each processor's lot list into an array under its
		// security key.
		Map result = new HashMap();
		for (Iterator it = accountsByKey.keySet().iterator(); it.hasNext(); ) {
			Identifier i = (Identifier)it.next();
			List lots = ((PortfolioReturnProcessor)accountsByKey.get(i)).getLots();
			result.put(i, (PortfolioReturnProcessor.TradeLot[])lots.toArray(new PortfolioReturnProcessor.TradeLot[lots.size()]));
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public DateRange getDateRange() {
		// Only sell dates are considered; both ends stay null when no processor has any lot.
		Date min = null;
		Date max = null;
		for (Iterator it = accountsByKey.values().iterator(); it.hasNext(); ) {
			List lots = ((PortfolioReturnProcessor)it.next()).getLots();
			for (Iterator it2 = lots.iterator(); it2.hasNext(); ) {
				PortfolioReturnProcessor.TradeLot lot = (PortfolioReturnProcessor.TradeLot)it2.next();
				if (min == null || lot.sellDate.before(min)) min = lot.sellDate;
				if (max == null || lot.sellDate.after(max)) max =lot.sellDate;
			}
		}
		return new DateRange(min, max);
	}
	
	public FailedTransaction[] getFailures() {
		return failures;
	}
	
	public PortfolioReport(Portfolio portfolio) {
		this(portfolio, false);
	}
	
	private PortfolioReturnProcessor buildAccount(final Identifier key, final HashMap groups) {
		return new PortfolioReturnProcessor(portfolio, key, (TransactionCollection.TransactionGrouping)groups.get(key));
	}
	
	private AccountProcessor buildResult(final Map accounts, final Identifier key, final HashMap groups) {
		return new AccountProcessor(portfolio, (Accounts.CashAccount)accounts.get(key),
				(TransactionCollection.TransactionGrouping)groups.get(key));
	}
	
	/**
	 * Runs one processor per security grouping in parallel and reads the futures in task order. A
	 * failed future marks the build as failed and is left out of accountsByKey and both position
	 * arrays, while the others are still kept.
	 */
	@SuppressWarnings("unchecked")
	private void buildAccounts(final HashMap groups) {
		try {
			List<Callable<PortfolioReturnProcessor>> tasks = new ArrayList<Callable<PortfolioReturnProcessor>>();
			for (final Iterator it = groups.keySet().iterator(); it.hasNext(); ) {
				final Identifier key = (Identifier)it.next();
				tasks.add(new Callable<PortfolioReturnProcessor>() {
					public PortfolioReturnProcessor call() {
						return buildAccount(key, groups);
					}
				});
			}
			List futures = TimeSeriesStats.invokeAllInParallel(tasks, true);
			// Holds only positions from futures that succeeded.
			List flows = new ArrayList();
			List result = new ArrayList();
			for (int i = 0; i < futures.size(); i++) {
				try {
					PortfolioReturnProcessor a = (PortfolioReturnProcessor)((Future)futures.get(i)).get();
					accountsByKey.put(a.getSecurity(), a);
					Position p = a.getSummary();
					flows.add(p);
					// Zero-quantity positions stay in fundsWithFlow but are dropped from
					// fundsWithoutFlow.
					if (!PortfolioReturnProcessor.isZero(p.getQuantity())) result.add(p);
				} catch (Exception e) {
					buildFailed = true;
					e.printStackTrace();
				}
			}
			this.fundsWithFlow = (Position[])flows.toArray(new Position[flows.size()]);
			this.fundsWithoutFlow = (Position[])result.toArray(new Position[result.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an AccountProcessor only for grouping keys that map to a cash account; other keys are
	 * skipped. Here an exception from any future's get ends the loop in the outer catch, so
	 * results after it are not stored.
	 */
	@SuppressWarnings("unchecked")
	private void buildResults(final Map accounts, final HashMap groups) {
		try {
			List<Callable<AccountProcessor>> tasks = new ArrayList<Callable<AccountProcessor>>();
			for (final Iterator it = groups.keySet().iterator(); it.hasNext(); ) {
				final Identifier key = (Identifier)it.next();
				if (!accounts.containsKey(key) || !(accounts.get(key) instanceof Accounts.CashAccount)) continue;
				tasks.add(new Callable<AccountProcessor>() {
					public AccountProcessor call() {
						return buildResult(accounts, key, groups);
					}
				});
			}
			List futures = TimeSeriesStats.invokeAllInParallel(tasks, true);
			for (int i = 0; i < futures.size(); i++) {
				AccountProcessor result = (AccountProcessor)((Future)futures.get(i)).get();
				resultsByKey.put(result.getResult(), result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Regroups the lots of all processors by the account recorded on each lot and summarizes them
	 * with net profits. It then writes each securities account's realized profit and accrued
	 * income in the base currency, using zero for accounts with no lots.
	 */
	@SuppressWarnings("unchecked")
	private void groupByFund(Map accounts) {
		try {
			Map grouped = new HashMap();
			for (Iterator it = accounts.values().iterator(); it.hasNext(); ) {
				PortfolioReturnProcessor a = (PortfolioReturnProcessor)it.next();
				List lots = a.getLots();
				for (int i = 0; i < lots.size(); i++) {
					List entries = (List)grouped.get(((PortfolioReturnProcessor.TradeLot)lots.get(i)).account);
					if (entries == null) grouped.put(((PortfolioReturnProcessor.TradeLot)lots.get(i)).account, (entries = new ArrayList()));
					entries.add(lots.get(i));
				}
			}
			for (Iterator it = grouped.keySet().iterator(); it.hasNext(); ) {
				Identifier key = (Identifier)it.next();
				List lots = (List)grouped.get(key);
				if (lots == null) continue;
				seriesByKey.put(key, new ReportSummary(lots, false));
			}
			for (int i = 0; i < portfolio.getOrCreateAccounts().getAccountCount(); i++) {
				if (portfolio.getOrCreateAccounts().getAccount(i) instanceof Accounts.SecuritiesAccount) {
					Accounts.SecuritiesAccount acct = (Accounts.SecuritiesAccount)portfolio.getOrCreateAccounts().getAccount(i);
					ReportSummary series = (ReportSummary)seriesByKey.get(acct.toEntity());
					double profits = (series == null ? 0D : series.netTotal);
					double interest = (series == null ? 0D : series.incomeAccrued);
					acct.setRealized(new CurrencyAmount(profits, portfolio.getBaseCurrency()),
							new CurrencyAmount(interest, portfolio.getBaseCurrency()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cash balances are zeroed first, so accounts with no grouped transactions, which buildResults
	 * skips, end at zero.
	 */
	private void computeReturns(HashMap groups) {
		try {
			Accounts accounts = portfolio.getOrCreateAccounts();
			Map cashAccounts = accounts.getAccountMap(Accounts.CashAccount.class);
			for (Iterator it = cashAccounts.values().iterator(); it.hasNext(); ) {
				Accounts.Account acct = (Accounts.Account)it.next();
				if (!(acct instanceof Accounts.CashAccount)) continue;
				((Accounts.CashAccount)acct).setBalance(0);
			}
			buildResults(cashAccounts, groups);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes securities that have no processor. Then, when there are transactions, it removes
	 * stored exchange rates whose currency is neither on a transaction nor tied to a cash account.
	 */
	@SuppressWarnings("unchecked")
	private void pruneEmptyPositions(Transaction[] transactions) {
		try {
			SecurityCollection securities = portfolio.getOrCreateSecurities();
			// Securities are pruned only when at least one processor exists and none failed, so an
			// empty or partial build leaves the collection intact.
			if (!(accountsByKey.size() == 0) && !buildFailed) {
				Iterator it = Arrays.asList(securities.getSecurities()).iterator();
				while (it.hasNext()) {
					SecurityCollection.Security sec = (SecurityCollection.Security)it.next();
					if (!accountsByKey.containsKey(sec.getBaseSecurity())) securities.removeSecurities(sec.getBaseSecurity());
				}
			}
			// With no transactions, the exchange rates are left as they are.
			if (!(transactions.length == 0)) {
				// currencies still referenced by transactions or cash accounts
				Set currencies = new HashSet();
				for (int i = 0; i < transactions.length; i++) {
					ExchangeRate rate = null;
					if (transactions[i] instanceof Transaction.AmountProvider)
						rate = ((Transaction.AmountProvider)transactions[i]).getExchangeRate();
					if (transactions[i] instanceof Transaction.SecurityTrade)
						rate = ((Transaction.SecurityTrade)transactions[i]).getExchangeRate();
					if (rate != null && rate.getCurrency() != null) currencies.add(rate.getCurrency());
				}
				for (Iterator it = Arrays.asList(portfolio.getOrCreateAccounts().getAccountsOfTypes(Accounts.CashAccount.class)).iterator(); it.hasNext(); ) {
					Accounts.Account acct = (Accounts.Account)it.next();
					if (!(acct instanceof Accounts.CashAccount)) continue;
					ExchangeRate rate = new ExchangeRate(null,
							((Accounts.CashAccount)acct).getCurrencyCode(), portfolio.getBaseCurrency());
					currencies.add(rate.getCurrency());
				}
				SecurityCollection.ExchangeRateEntry[] rates = securities.getExchangeRates().getAllExchangeRates();
				for (int i = 0; i < rates.length; i++) {
					SecurityCollection.ExchangeRateEntry rate = rates[i];
					if (!currencies.contains(rate.getExchangeRateValue().getCurrency())) securities.getExchangeRates().removeExchangeRate(rate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-null exception returned by create records a failure. Exceptions thrown from create are
	 * only logged and do not enter the failures list.
	 */
	private void collectFailures(Transaction[] transactions) {
		List result = new ArrayList();
		for (int i = 0; i < transactions.length; i++) {
			try {
				Exception e = transactions[i].create(portfolio);
				if (e != null) {
					FailedTransaction t = new FailedTransaction();
					t.error = e;
					t.transaction = transactions[i];
					result.add(t);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.failures = (FailedTransaction[])result.toArray(new FailedTransaction[result.size()]);
	}
	
	@SuppressWarnings("unchecked")
	public PortfolioReport(Portfolio portfolio, boolean prune) {
		this.portfolio = portfolio;
		Transaction[] transactions = portfolio.getOrCreateTransactions().getTransactions(true);

		Date[] dates = TransactionCollection.getDates(transactions);
		TransactionCollection.TransactionGrouping tx = TransactionCollection.buildTimeline(
			new Periodicity(TimeUnit.Day, 1), dates, transactions);
		// Only transactions that own a security enter this grouping, keyed by that security.
		HashMap groups = TransactionCollection.groupBySecurity(tx, new TransactionCollection.SecuritiesResolver() {
			public Identifier[] resolveSecurities(Transaction t) {
				return (t instanceof Transaction.SecurityOwner ? new Identifier[] {
					((Transaction.SecurityOwner)t).getSecurity() } : null);
			}
		});
		// Amount-bearing transactions are keyed by both source and destination, so a transfer
		// shows up under each account it touches.
		HashMap groups2 = TransactionCollection.groupBySecurity(tx, new TransactionCollection.SecuritiesResolver() {
			public Identifier[] resolveSecurities(Transaction t) {
				if (!(t instanceof Transaction.AmountProvider)) return null;
				Transaction.SecurityAccessor acctx = (Transaction.AmountProvider)t;
				return new Identifier[] { acctx.getSource(), acctx.getDestination() };
			}
		});
		buildAccounts(groups);
		computeReturns(groups2);
		groupByFund(accountsByKey);
		if (prune) pruneEmptyPositions(transactions);
		collectFailures(transactions);
		
		// The portfolio summary sums each processor's lot result, not the per-account summaries.
		List entries = new ArrayList(accountsByKey.size());
		for (Iterator it = accountsByKey.values().iterator(); it.hasNext(); ) {
			PortfolioReturnProcessor acctitem = (PortfolioReturnProcessor)it.next();
			entries.add(acctitem.getLotResult());
		}
		summary = new ReportSummary(entries, false);
	}

	/**
	 * Figures that ReportSummary sums across entries; MetricsSnapshot and ReportSummary both
	 * implement it.
	 */
	public interface MetricSet {
		
		public double getProfitLoss();
		
		public double getTransactionCost();

		public double getDividendProfit();

		public double getCurrentProfit();

		public double getEffectiveProfit();

		public double getInvestedCapital();

		public double getCapitalReturned();

		public double getGrossProfit();

		public double getCapitalGain();

		public double getMarketValue();

		public double getDividendIncome();

		public double getTotalCharges();

		public double getWithholding();

		public double getDaysHeld();

		public double getNetResult();

	}
	
}
