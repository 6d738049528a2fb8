/*
 * Recomputes a cash account's balance and average cost by replaying the transactions grouped under
 * it. The constructor resets the balance and walks each date's transaction list. It subtracts the
 * converted amount when the account is the source and adds it when the account is the destination.
 * It then writes the balance, and an exchange rate built from the cost, back to the account.
 * MetricsSnapshot is a field-backed MetricSet whose getters combine those fields into profit
 * figures.
 */
package lib.drarivan.platform.portfolio.processor;

import app.model.Identifier;

import java.util.Date;
import java.util.List;

import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.TransactionCollection;

public class AccountProcessor {

	public static class MetricsSnapshot implements PortfolioReport.MetricSet {

		public double startValue;
		public double endValue;
		
		public double cashIn;
		public double cashOut;
		public double fees;
		public double taxes;
		
		public double incomeAccrued = 0D;
		public double dividends = 0D;
		public double interest = 0D;
		public double expenses = 0D;
		public double adjustments = 0D;
		public double rebates = 0D;

		/**
		 * Gross profit (cashOut + fees + taxes + interest) minus expenses, minus incomeAccrued
		 * plus rebates, minus dividends plus adjustments.
		 */
		public double getProfitLoss() {
			return getGrossProfit()-getWithholding()-getTransactionCost()-getTotalCharges();
		}
		
		public double getTransactionCost() {
			return incomeAccrued+rebates;
		}
		
		public double getDividendProfit() {
			return taxes;
		}

		public double getCurrentProfit() {
			return fees;
		}

		public double getEffectiveProfit() {
			return getProfitLoss();
		}

		public double getInvestedCapital() {
			return cashIn;
		}

		public double getCapitalReturned() {
			return cashIn;
		}

		public double getGrossProfit() {
			return getCapitalGain()+getCurrentProfit()+getDividendProfit()+getDividendIncome();
		}

		public double getCapitalGain() {
			return cashOut;
		}

		public double getMarketValue() {
			return endValue;
		}

		public double getDividendIncome() {
			return interest;
		}

		public double getTotalCharges() {
			return dividends+adjustments;
		}

		public double getWithholding() {
			return expenses;
		}

		public double getDaysHeld() {
			return startValue;
		}

		public double getNetResult() {
			return getProfitLoss();
		}
		
	}
	
	private Identifier result;
	
	public AccountProcessor(Portfolio portfolio, Accounts.CashAccount account, TransactionCollection.TransactionGrouping tx) {
			super();
			try {
				// The account's identifier is matched against each transaction's source and
				// destination to decide the sign of the amount.
				result = account.toEntity();
			account.setBalance(0D);
			double balance = 0D;
			double cost = 0D;
			int n = tx.entries.size();
			// Dates are visited in the order the grouping's key set gives them.
			Date[] dates = (Date[])tx.entries.keySet().toArray(new Date[n]);
			String currency = account.getCurrencyCode();
			for (int i = 0; i < n; i++) {
				List curtx = (List)tx.entries.get(dates[i]);
				int size = (curtx == null ? 0 : curtx.size());
				for (int k = 0; k < size; k++) {
					Transaction t = (Transaction)curtx.get(k);
					try {
						if (!(t instanceof Transaction.AmountProvider)) continue;
						Transaction.AmountProvider acctx = (Transaction.AmountProvider)t;
						boolean source = result.equals(acctx.getSource());
						boolean dest = result.equals(acctx.getDestination());
						ExchangeRate txRate = acctx.getRate();
						ExchangeRate chosenRate = Transaction.TransactionHelper.pickRate(txRate, currency, null);
						CurrencyAmount price = acctx.getExchangeRate();
						// A transaction with no account currency or no usable rate is logged and
						// left out of both the balance and the cost.
						if (account.getCurrencyCode() == null || chosenRate == null) {
							System.out.println(">>> Skipped TX: "+TimeType.dayFormat.format(dates[i])+" | "+t.getSubtitle());
							continue;
						}
						if (source) balance -= acctx.convertAmount(chosenRate).doubleValue();
						// An account that is both source and destination is debited and then
						// credited by the same converted amount.
						if (dest) {
							double from = acctx.convertAmount(chosenRate).doubleValue();
							// the average cost only moves when the transaction carries a price
							if (price != null && price.getValue() != null)
								cost = PortfolioReturnProcessor.weightedAverage(balance, cost, from, price.doubleValue());
							// Cost is updated before the balance grows, so weightedAverage
							// receives the balance as it stood before this inflow.
							balance += from;
						}
					} catch (Exception e) {
						// A failure in one transaction is logged and the replay moves on to the
						// next one.
						System.out.println(">>> "+t.getSubtitle()+" | "+t.getDisplayName());
						e.printStackTrace();
					}
				}
			}
			account.setBalance(balance);
			// A cost of zero, which includes the case where no priced inflow was seen, leaves the
			// rate value null.
			account.setExchangeRate(new ExchangeRate(cost == 0 ? null : new Double(cost),
					account.getCurrencyCode(), portfolio.getBaseCurrency()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Identifier getResult() {
		return result;
	}
	
}
