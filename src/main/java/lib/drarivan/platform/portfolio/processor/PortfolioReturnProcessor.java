package lib.drarivan.platform.portfolio.processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.model.Identifier;
import app.pca.TimeSeriesStats;
import time.DateUtils;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.platform.portfolio.Accounts.Account;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection.Security;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.Transaction.Dividend;
import lib.drarivan.platform.portfolio.Transaction.Split;
import lib.drarivan.platform.portfolio.Transaction.TransactionHelper;
import lib.drarivan.platform.portfolio.TransactionCollection;
import lib.drarivan.platform.portfolio.processor.AccountProcessor.MetricsSnapshot;
import lib.drarivan.platform.portfolio.processor.PortfolioReport.MetricSet;
import lib.drarivan.platform.portfolio.processor.PortfolioReport.ReportSummary;

public class PortfolioReturnProcessor {

	/**
	 * Lot matching order used when paired buy/sell quantities are matched.
	 */
	public enum LotMatchOrder {
		/** Oldest open quantity is matched first. */
		FIFO,

		/** Newest open quantity is matched first. */
		LIFO
	}

	/**
	 * A trade lot produced by {@link PortfolioReturnProcessor}.
	 *
	 * <p>A lot represents one matched quantity interval with the original buy and sell legs,
	 * profit components, fees, income, dividends, adjustment factor, open/close dates, and account.</p>
	 */
	public static class TradeLot implements MetricSet, Comparable, Serializable {

		/** Security represented by the lot. */
		public Identifier security;

		/** Securities account associated with the lot. */
		public Identifier account;

		/** Date when the lot was opened. */
		public Date buyDate;

		/** Date when the lot was closed or marked to the last available price. */
		public Date sellDate;

		/** Buy price per share. */
		public double buyPrice;

		/** Exchange rate of the buy leg. */
		public double buyExchange;

		/** Sell price per share. */
		public double sellPrice;

		/** Exchange rate of the sell leg. */
		public double sellExchange;

		/** Dividend amount attributed to this lot. */
		public double dividendShares;

		/** Weighted average rate applied to the dividend amount. */
		public double dividendPerShare;

		/** True when the lot was opened by a sell and closed by a buy. */
		public boolean shortSale;

		/** True when the lot was closed by an offsetting trade. */
		public boolean closed;

		/** Dividend entries attributed to this lot. */
		public ArrayList fills = new ArrayList<Fill>();

		/** Trade fees attributed to this lot. */
		public double buyFees = 0.0;

		/** Trade charges attributed to this lot. */
		public double buyCharges = 0.0;

		/** Income attributed to this lot. */
		public double dividendIncome = 0.0;

		/** Expenses attributed to this lot. */
		public double withholding = 0.0;

		/** Fees of non-trade transactions attributed to this lot. */
		public double sellFees = 0.0;

		/** Charges of non-trade transactions attributed to this lot. */
		public double sellCharges = 0.0;

		/** Matched quantity. */
		public double size = 0.0;

		/** Cumulative cost basis adjustment factor. */
		public double adjustment = 1d;

		/**
		 * A dividend entry attributed to a lot.
		 */
		public static class Fill implements Comparable, Serializable {

			/**
			 * True when this entry belongs to a short lot.
			 */
			public boolean shortSide;

			/**
			 * Date of the entry.
			 */
			public Date date;

			/** Amount of the entry. */
			public double quantity;

			/** Rate applied to the amount. */
			public double price;

			/**
			 * Compares this fill to another by date (chronological order).
			 *
			 * @param fill the fill to compare against
			 * @return negative if this fill is earlier, zero if same, positive if later
			 */
			public int compareByDate(Fill fill) {
				return this.date.compareTo(fill.date);
			}

			/**
			 * Returns the signed value of this fill.
			 *
			 * @return the signed value of this fill
			 */
			public double getSignedValue() {
				// The value is negative for fills of short lots.
				return (shortSide ? -1 : 1) * this.quantity * this.price;
			}

			/**
			 * Constructs a new entry.
			 *
			 * @param date      the date of the entry
			 * @param quantity  the amount
			 * @param price     the rate applied to the amount
			 * @param shortSide true for a short lot
			 */
			public Fill(Date date, double quantity, double price, boolean shortSide) {
				this.date = date;
				this.quantity = quantity;
				this.price = price;
				this.shortSide = shortSide;
			}

			@Override
			public int compareTo(Object fill) {
				return compareByDate((Fill) fill);
			}
		}

		@Override
		public double getProfitLoss() {
			// This is capital gain plus currency effect plus dividends, less costs. Example: 10
			// bought at 100 (rate 1.0) and sold at 120 (rate 1.1) give 10 * 20 * 1.1 = 220 plus
			// 100 * 10 * 0.1 = 100, which matches 1320 - 1000 = 320.
			return getCapitalGain() + getCurrentProfit() + getDividendProfit()
					- getTransactionCost() - getTotalCharges();
		}

		@Override
		public double getTransactionCost() {
			return buyFees + sellFees;
		}

		@Override
		public double getDividendProfit() {
			// The result is negative for short lots.
			return (shortSale ? -1 : 1) * dividendShares * dividendPerShare;
		}

		@Override
		public double getCurrentProfit() {
			if (shortSale) {
				return adjustment * sellPrice * -Math.abs(size) * (buyExchange - sellExchange);
			}
			return adjustment * buyPrice * Math.abs(size) * (sellExchange - buyExchange);
		}

		@Override
		public double getEffectiveProfit() {
			// Open lots exclude price and currency effects and count only dividends, income,
			// withholding and costs.
			return this.closed ? getProfitLoss()
					: getDividendProfit()
					+ getDividendIncome()
					- getWithholding()
					- getTransactionCost()
					- getTotalCharges();
		}

		@Override
		public double getInvestedCapital() {
			if (shortSale) {
				return adjustment * sellPrice * Math.abs(size) * sellExchange;
			}
			return adjustment * buyPrice * Math.abs(size) * buyExchange;
		}

		@Override
		public double getCapitalReturned() {
			return closed ? getInvestedCapital() : 0.0;
		}

		@Override
		public double getGrossProfit() {
			return getCapitalGain() + getCurrentProfit() + getDividendProfit();
		}

		@Override
		public double getCapitalGain() {
			if (shortSale) {
				// Income and withholding are part of the capital gain, so getProfitLoss counts
				// them once, through it.
				return (-Math.abs(size) * (buyPrice - adjustment * sellPrice) * buyExchange) + getDividendIncome() - getWithholding();
			}
			return (Math.abs(size) * (sellPrice - adjustment * buyPrice) * sellExchange) + getDividendIncome() - getWithholding();
		}

		@Override
		public double getMarketValue() {
			// Only open lots have a market value, and it is negative for short lots.
			return closed ? 0.0 : (shortSale ? -1 : 1) * getExchangeValue();
		}

		@Override
		public double getDividendIncome(){
			return dividendIncome;
		}

		@Override
		public double getTotalCharges() {
			return buyCharges + sellCharges;
		}

		@Override
		public double getWithholding() {
			return withholding;
		}

		@Override
		public double getDaysHeld() {
			return DateUtils.daysBetween(this.buyDate, this.sellDate);
		}

		@Override
		public double getNetResult() {
			return getProfitLoss();
		}

		/**
		 * Compares this lot with another based on the lot closing date.
		 *
		 * @param lotReturn the other lot to compare
		 * @return negative if this closed earlier, zero if same, positive if later
		 */
		public int compareDate(TradeLot lotReturn) {
			return this.sellDate.compareTo(lotReturn.sellDate);
		}

		/**
		 * Returns the lot value at the closing leg's price and exchange rate.
		 *
		 * @return the total value of the lot
		 */
		public double getExchangeValue() {
			// The value is taken at the closing leg: the buy leg for short lots and the sell leg
			// otherwise. For open lots that leg holds the last price.
			if (shortSale) {
				return buyPrice * Math.abs(size) * buyExchange;
			}
			return sellPrice * Math.abs(size) * sellExchange;
		}

		/**
		 * Compares this lot with another by sell date.
		 *
		 * @param lotReturn the other lot to compare
		 * @return negative if this is earlier, zero if same, positive if later
		 */
		@Override
		public int compareTo(Object lotReturn) {
			return compareDate((TradeLot) lotReturn);
		}

		@Override
		public String toString() {
			// Any exception while formatting yields an error text instead of propagating.
			try {
				return new StringBuilder()
						.append(shortSale ? "S-Sell" : "B-Sell")
						.append(" | ").append(formatDate(buyDate)).append(" - ").append(formatDate(sellDate))
						.append(" | Size: ").append(size)
						.append(" \t| Buy-Price: ").append(buyPrice)
						.append(" \t| Sell-Price: ").append(sellPrice)
						.append(" \t| Buy-Ex: ").append(buyExchange)
						.append(" \t| Sell-Ex: ").append(sellExchange)
						.append(" \t| P/L: ").append(getProfitLoss())
						.append(" \t| Cap. P/L: ").append(getCapitalGain())
						.append(" \t| Cur. P/L: ").append(getCurrentProfit())
						.append(" \t| Div. P/L: ").append(getDividendProfit())
						.append(" \t| Inv. Cap: ").append(getInvestedCapital()).append(" (Adj.: ").append(adjustment).append(")")
						.append(" \t| Mrk. Val: ").append(getMarketValue())
						.append(" \t| Tx. Cost: ").append(getTransactionCost())
						.append(" \t| Days Inv: ").append(getDaysHeld())
						.append(" \t| Sec. Account: ").append(account)
						.toString();
			} catch (Exception error) {
				return "ERROR: " + error.getMessage();
			}
		}
	}

	/** Totals of amounts booked on dates without any position. */
	protected MetricsSnapshot totals = new MetricsSnapshot();

	/** Open, closed, and residual lots generated for this security. */
	protected List lots = new ArrayList();

	/** Non-fatal processing errors encountered while applying transactions. */
	protected List errors = new ArrayList();

	/** Security processed by this object. */
	protected Identifier security;

	/** Transaction timeline derived from the {@link TransactionCollection.TransactionGrouping}. */
	final Date[] dates;

	/** Cost-basis adjustment factors applied at each timeline point. */
	final double[] adjustmentFactors;

	/** Cumulative gross buy quantities by timeline point. */
	final double[] cumulativeBuys;

	/** Cumulative gross sale quantities by timeline point. */
	final double[] cumulativeSales;

	/** Split multipliers by timeline point. */
	final double[] splitRatios;

	/** Dividend amounts by timeline point. */
	final double[] dividendTotals;

	/** Aggregate position of the security. */
	protected Position summary;

	/** Lot-level summary generated for this security. */
	protected ReportSummary lotResult;

	/**
	 * Builds lots and aggregate metrics for one security from transaction groups.
	 *
	 * <p>Transactions are converted into daily quantity, price, exchange rate and cost timelines, which are
	 * matched into lots; the remaining position is matched against the last price of the security.</p>
	 *
	 * @param portfolio parent portfolio
	 * @param security security being processed
	 * @param transactionGrouping transaction groups for that security
	 */
	public PortfolioReturnProcessor(Portfolio portfolio, Identifier security, TransactionCollection.TransactionGrouping transactionGrouping) {

		// There is one slot more than there are transaction dates. The last index stays empty
		// during the transaction loop and later carries the remaining position at the last known
		// price.
		int count = transactionGrouping.entries.size() + 1;
		this.security = security;

		// An array longer than the key set leaves its trailing slot null, per the
		// Collection.toArray contract. findIndexBefore binary-searches this array, so the dates
		// must be ascending.
		dates = (Date[]) transactionGrouping.entries.keySet().toArray(new Date[count]);
		Identifier[] buySecurityAccounts = new Identifier[count];
		Identifier[] sellSecurityAccounts = new Identifier[count];

		double[] buys = new double[count];
		double[] sells = new double[count];
		double[] dailyBuyPrices = new double[count];
		double[] dailySellPrices = new double[count];
		double[] dailyBuyExchangeRates = new double[count];
		double[] dailySellExchangeRates = new double[count];
		double[] dividends = new double[count];
		double[] dividendExchangeRates = new double[count];
		double[] dailyBuyFees = new double[count];
		double[] dailyBuyCharges = new double[count];

		adjustmentFactors = new double[count];
		cumulativeBuys = new double[count];
		cumulativeSales = new double[count];
		splitRatios = new double[count];
		dividendTotals = dividends;

		double[] interests = new double[count];
		double[] dailyWithholding = new double[count];
		double[] dailySalesFees = new double[count];
		double[] dailySalesCharges = new double[count];

		for (int i = 0; i < dates.length; i++) {

			List entries = (List) transactionGrouping.entries.get(dates[i]);

			int entryCount = entries == null ? 0 : entries.size();
			for (int j = 0; j < entryCount; j++) {

				Transaction transaction = (Transaction) entries.get(j);
				// Errors from creating a transaction are collected, and processing continues with
				// the same transaction.
				try {
					Exception transactionError = transaction.create(portfolio);
					if (transactionError != null) {
						errors.add(transactionError);
					}
				} catch (Exception errorNested) {
					errors.add(errorNested);
					errorNested.printStackTrace();
				}


				if (transaction instanceof Transaction.SecurityTrade) {
					Transaction.SecurityTrade securityEntry = (Transaction.SecurityTrade) transaction;
					double quantity = Math.abs(securityEntry.getQuantityValue());
					double price = Math.abs(securityEntry.getPriceValue());
					double exPrice = Math.abs(securityEntry.getExchangeRateValue());

					// A zero quantity or price skips the trade entirely, including its costs.
					if (quantity == 0.0 || price == 0d) {
						continue;
					}

					if (transaction instanceof Transaction.OpeningBalance || transaction instanceof Transaction.Buy) {
						addToPosition(i, buys, dailyBuyPrices, dailyBuyExchangeRates, quantity, price, exPrice);
						buySecurityAccounts[i] = securityEntry.getSecuritiesAccount();
						Account account = portfolio.getOrCreateAccounts().findAccount(buySecurityAccounts[i]);
						if (account != null) {
							buySecurityAccounts[i].setLabel(account.getName());
						}
					}

					if (transaction instanceof Transaction.Sell) {
						addToPosition(i, sells, dailySellPrices, dailySellExchangeRates, quantity, price, exPrice);
						sellSecurityAccounts[i] = securityEntry.getSecuritiesAccount();
						Account account = portfolio.getOrCreateAccounts().findAccount(sellSecurityAccounts[i]);
						if (account != null) {
							sellSecurityAccounts[i].setLabel(account.getName());
						}
					}

					// Costs of every trade, buy or sell, land in dailyBuyFees and dailyBuyCharges.
					if (transaction instanceof Transaction.CostsProvider) {
						try {
							Transaction.CostsProvider costsEntry = (Transaction.CostsProvider) transaction;
							dailyBuyFees[i] += CurrencyAmount.valueOrDefault(costsEntry.getCosts(costsEntry.getExchangeRate()), 0.0).doubleValue();
							dailyBuyCharges[i] += CurrencyAmount.valueOrDefault(costsEntry.getTaxes(costsEntry.getExchangeRate()), 0.0).doubleValue();
						} catch (Exception errorNested) {
							errors.add(errorNested);
							errorNested.printStackTrace();
						}
					}

				} else {
					if (transaction instanceof Transaction.SecurityCashTransaction) {
						try {
							Transaction.SecurityCashTransaction income = (Transaction.SecurityCashTransaction) transaction;
							if (income instanceof Transaction.Income) {
								interests[i] += CurrencyAmount.valueOrDefault(income.computeAmount(income.getExchangeRate()), 0.0).doubleValue();
							}
							if (income instanceof Transaction.Expense) {
								dailyWithholding[i] += CurrencyAmount.valueOrDefault(income.computeAmount(income.getExchangeRate()), 0.0).doubleValue();
							}
						} catch (Exception errorNested) {
							errors.add(errorNested);
							errorNested.printStackTrace();
						}
					}

					// Costs of transactions other than trades land in dailySalesFees and
					// dailySalesCharges.
					if (transaction instanceof Transaction.CostsProvider) {
						try {
							Transaction.CostsProvider income = (Transaction.CostsProvider) transaction;
							dailySalesFees[i] += CurrencyAmount.valueOrDefault(income.getCosts(income.getExchangeRate()), 0.0).doubleValue();
							dailySalesCharges[i] += CurrencyAmount.valueOrDefault(income.getTaxes(income.getExchangeRate()), 0.0).doubleValue();
						} catch (Exception errorNested) {
							errors.add(errorNested);
							errorNested.printStackTrace();
						}
					}
				}

				if (transaction instanceof Transaction.Dividend) {
					Transaction.Dividend dividend = (Transaction.Dividend) transaction;
					// The rate is averaged across the day's dividends, weighted by amount.
					// Example: 100 at 0.2 and 300 at 0.1 give (20 + 30) / 400 = 0.125.
					dividendExchangeRates[i] = weightedAverage(dividends[i], dividendExchangeRates[i], dividend.getDividendAmount(), dividend.getExchangeRateValue());
					dividends[i] += dividend.getDividendAmount();
				}

				if(transaction instanceof Transaction.Split){
					Transaction.Split split = (Transaction.Split) transaction;
					double[] split_factors = split.parseRatio();
					double split_ratio = split_factors[0]/split_factors[1];
					splitRatios[i] = split_ratio;
					// Earlier days are restated in post-split units, while same-day trades stay as
					// booked. Example: a ratio of 2 turns 10 units at 100 into 20 at 50.
					// Quantities are rounded to 4 decimals.
					for (int c=0;c<i;c++){
						dailyBuyPrices[c] = dailyBuyPrices[c]/split_ratio;
						dailySellPrices[c] = dailySellPrices[c]/split_ratio;
						buys[c] = DoubleType.round(buys[c]*split_ratio, 4);
						sells[c] = DoubleType.round(sells[c]*split_ratio, 4);
					}
				}

				if (transaction instanceof Transaction.CostBasisAdjustment) {
					Transaction.CostBasisAdjustment securityEntry = (Transaction.CostBasisAdjustment) transaction;
					double adjustmentFactor = Math.abs(securityEntry.getAdjustmentFactor());
					double adj = adjustmentFactors[i];
					// Zero marks a day without a factor, and several factors on one day multiply.
					adjustmentFactors[i] =  adj == 0 ? adjustmentFactor : adj * adjustmentFactor;
				}

				if (transaction instanceof Transaction.ShareAdjustment) {
					// computeLotTotals reads the cumulative arrays, so they are rebuilt before
					// taking the position held at the end of the previous day.
					accumulate(buys, sells);
					Transaction.ShareAdjustment securityEntry = (Transaction.ShareAdjustment) transaction;
					double buysVal = securityEntry.getQuantityValue();
					double quantity = Math.abs(buysVal);

					double[] summary = computeLotTotals(buys, sells, dailyBuyPrices, dailySellPrices, dailyBuyExchangeRates, dailySellExchangeRates, i - 1);
					boolean shortPosition = summary[0] < 0.0;
					boolean longPosition = summary[0] > 0.0;
					double positionSize = Math.abs(summary[0]);
					double basePrice = summary[1];
					double exchangeRate = summary[2];
					// The adjusted quantity enters at a base price that keeps the total cost
					// unchanged. Example: 100 at 10 plus 25 gives 1000 / 125 = 8, so the factor is
					// 0.8, and computeLotTotals later scales earlier prices by it.
					double newBasePrice = (positionSize * basePrice) / (positionSize + buysVal);
					double adjFactor = newBasePrice / basePrice;
					Identifier securitiesAccount = null;
					// The account is taken from the most recent trade on the position's side.
					for (int c = i - 1; c >= 0; c--) {
						securitiesAccount = longPosition ? buySecurityAccounts[c] : sellSecurityAccounts[c];
						if (securitiesAccount != null) {
							break;
						}
					}

					// For long positions a positive quantity goes to buys and a negative one to
					// sells; short positions do the reverse. With no position neither branch
					// applies and the adjustment is dropped.
					if (longPosition && buysVal > 0 || shortPosition && buysVal < 0) {
						addToPosition(i, buys, dailyBuyPrices, dailyBuyExchangeRates, quantity, newBasePrice, exchangeRate);
						adjustmentFactors[i] = adjustmentFactors[i] == 0.0 ? adjFactor : adjustmentFactors[i] * adjFactor;
						buySecurityAccounts[i] = securitiesAccount;
					}

					if (longPosition && buysVal < 0 || shortPosition && buysVal > 0) {
						addToPosition(i, sells, dailySellPrices, dailySellExchangeRates, quantity, newBasePrice, exchangeRate);
						adjustmentFactors[i] = adjustmentFactors[i] != 0.0 ? adjFactor * adjustmentFactors[i] : adjFactor;
						sellSecurityAccounts[i] = securitiesAccount;
					}
				}
			}
		}

		// These are the final cumulative totals. The trailing slot is still empty here, so its
		// cumulative values equal those of the last transaction date.
		accumulate(buys, sells);
		// Only FIFO matching is used here.
		LotMatchOrder matchOrder = LotMatchOrder.FIFO;
		LotMatchListener lotListener = new LotMatchListener() {

			@Override
			public void onLotMatch(int opened, int closed, double matchedQuantity, boolean short_, boolean atLastPrice) {

				// The listener always receives the buy index first and the sell index second.
				// longIndex is whichever of the two opened the lot and shortIndex the one that
				// closed it, so buyDate and sellDate hold the opening and closing dates even for
				// short lots.
				int longIndex = short_ ? closed : opened;
				int shortIndex = short_ ? opened : closed;

				TradeLot lot = new TradeLot();
				lot.security = PortfolioReturnProcessor.this.security;
				lot.size = matchedQuantity;
				lot.shortSale = short_;
				// atLastPrice carries the firstPass flag of matchLots: true for lots matched from
				// recorded trades, false for the remaining position matched against the last
				// price.
				lot.closed = atLastPrice;
				lot.buyPrice = dailyBuyPrices[opened];
				lot.buyExchange = dailyBuyExchangeRates[opened];
				lot.sellPrice = dailySellPrices[closed];
				lot.sellExchange = dailySellExchangeRates[closed];
				lot.buyDate = dates[longIndex];
				lot.sellDate = dates[shortIndex];
				// Closed lots take the account of the closing trade. Lots matched at the last
				// price take the account of the opening trade, since the trailing slot has no
				// account.
				lot.account = atLastPrice ? short_ ? buySecurityAccounts[opened] : sellSecurityAccounts[closed]
						: short_ ? sellSecurityAccounts[closed] : buySecurityAccounts[opened];

				// Dividends and adjustment factors count only after the opening day. Income,
				// withholding and non-trade costs also count on the opening day. Each is prorated
				// to the matched quantity.
				for (int i = longIndex; i <= shortIndex; i++) {


					if (i > longIndex) {
						double dividendSum = dividends[i];
						if (dividendSum != 0) {
							// The per-unit dividend uses the net position at the end of the
							// previous day, or cumulative sales when that net is zero. Example: 50
							// paid after holding 100, for a 30-unit lot, gives 50 / 100 * 30 = 15.
							double sharesAtDate = Math.abs(cumulativeBuys[i - 1] - cumulativeSales[i - 1] != 0.0 ? cumulativeBuys[i - 1] - cumulativeSales[i - 1] : cumulativeSales[i - 1]);
							sharesAtDate = dividendSum / sharesAtDate;
							double sharesOfInterest = sharesAtDate * Math.abs(matchedQuantity);
							if (sharesOfInterest != 0.0) {
								lot.dividendPerShare = weightedAverage(Math.abs(lot.dividendShares), lot.dividendPerShare, Math.abs(sharesOfInterest), dividendExchangeRates[i]);
								lot.dividendShares += sharesOfInterest;
								lot.fills.add(new TradeLot.Fill(dates[i], sharesOfInterest, dividendExchangeRates[i], lot.shortSale));
							}
						}
					}

					if (interests[i] != 0 || dailyWithholding[i] != 0 || dailySalesFees[i] != 0 || dailySalesCharges[i] != 0) {
						// Other cash amounts are split by the net position at the end of the same
						// day, including that day's trades. A flat net falls back to cumulative
						// sales.
						double netAccounted = Math.abs(cumulativeBuys[i] - cumulativeSales[i]);
						netAccounted = netAccounted == 0.0 ? Math.abs(cumulativeSales[i]) : netAccounted;

						if (interests[i] != 0) {
							lot.dividendIncome += (interests[i] / netAccounted * Math.abs(matchedQuantity));
						}

						if (dailyWithholding[i] != 0) {
							lot.withholding += (dailyWithholding[i] / netAccounted * Math.abs(matchedQuantity));
						}

						if (dailySalesFees[i] != 0) {
							lot.sellFees += (dailySalesFees[i] / netAccounted * Math.abs(matchedQuantity));
						}

						if (dailySalesCharges[i] != 0) {
							lot.sellCharges += (dailySalesCharges[i] / netAccounted * Math.abs(matchedQuantity));
						}
					}

					if (i > longIndex) {
						if (adjustmentFactors[i] != 0) {
							lot.adjustment *= adjustmentFactors[i];
						}
					}
				}

				// Trade costs of the opening and closing days are prorated by that day's gross
				// traded quantity. buys and sells here are the daily arrays before matching, which
				// is why matching works on copies. Example: fees of 6 on a day trading 30, for a
				// 10-unit lot, give 2.
				if (dailyBuyFees[longIndex] != 0) {
					lot.buyFees += (dailyBuyFees[longIndex] / (buys[longIndex] + sells[longIndex]) * Math.abs(matchedQuantity));
				}

				if (dailyBuyFees[shortIndex] != 0) {
					lot.buyFees += (dailyBuyFees[shortIndex] / (buys[shortIndex] + sells[shortIndex]) * Math.abs(matchedQuantity));
				}

				if (dailyBuyCharges[longIndex] != 0) {
					lot.buyCharges += (dailyBuyCharges[longIndex] / (buys[longIndex] + sells[longIndex]) * Math.abs(matchedQuantity));
				}

				if (dailyBuyCharges[shortIndex] != 0) {
					lot.buyCharges += (dailyBuyCharges[shortIndex] / (buys[shortIndex] + sells[shortIndex]) * Math.abs(matchedQuantity));
				}

				lots.add(lot);
			}
		};

		// matchLots zeroes the quantities it consumes. After the first pass the copies hold only
		// unmatched quantities, which computeLotTotals and the second pass read.
		double[] buysCopy = TimeSeriesStats.copy(buys);
		double[] sellsCopy = TimeSeriesStats.copy(sells);
		matchLots(matchOrder, buysCopy, sellsCopy, true, lotListener);

		// This is the last transaction date, or null when the grouping has no entries and count is
		// 1.
		Date atDate = dates.length <= 1 ? null : dates[count - 2];
		double[] summaryVals = computeLotTotals(buysCopy, sellsCopy, dailyBuyPrices, dailySellPrices, dailyBuyExchangeRates, dailySellExchangeRates, count - 1);
		Security securityLooked = portfolio.getOrCreateSecurities().getSecurity(security);
		String currency = securityLooked == null ? null : securityLooked.getCurrencyCode();
		String identifier = portfolio.getBaseCurrency();
		summary = new Position(security, summaryVals[0], summaryVals[1], currency, summaryVals[2], atDate);
		double netQuantity = summary.getQuantity();

		if (securityLooked != null) {
			summary.setLastPrice(securityLooked.getLastPriceDate(), securityLooked.getLastPrice());
		}
		if (securityLooked != null) {
			summary.setSecurityName(securityLooked.getIdentifier().getLabel());
		}

		if (netQuantity != 0 && summary.getLastPriceDate() == atDate) {
			summary.setLastPrice(new Date(), summary.getLastPrice());
		}

		Date exchangeDate = portfolio.getOrCreateSecurities().getExchangeRateDate(currency, identifier);
		Number exchangeRate = portfolio.getOrCreateSecurities().getExchangeRate(currency, identifier);

		if (exchangeDate != null && exchangeRate != null) {
			summary.setLastExchangeRate(exchangeDate, exchangeRate.doubleValue());
		}

		// The net position is closed against an opposite trade in the trailing slot. A long
		// remainder becomes a sale at the last price and exchange rate, and a short one a buy.
		// These lots are reported as not closed.
		if (netQuantity != 0.0) {
			buysCopy[count - 1] = netQuantity < 0.0 ? Math.abs(netQuantity) : 0.0;
			sellsCopy[count - 1] = netQuantity > 0.0 ? Math.abs(netQuantity) : 0.0;
			// This writes into the same array that getDates returns.
			dates[count - 1] = summary.getLastPriceDate();
			dailyBuyPrices[count - 1] = dailySellPrices[count - 1] = summary.getLastPrice();
			dailyBuyExchangeRates[count - 1] = dailySellExchangeRates[count - 1] = summary.getLastExchangeRate();
			matchLots(matchOrder, buysCopy, sellsCopy, false, lotListener);
		}


		for (int i = 0; i < count; i++) {
			// On dates with no gross buys or sales so far, amounts belong to no lot and are
			// collected in totals instead.
			if (cumulativeBuys[i] == 0.0 && cumulativeSales[i] == 0.0) {
				totals.taxes += dividends[i] * dividendExchangeRates[i];
				totals.interest += interests[i];
				totals.incomeAccrued += dailyBuyFees[i];
				totals.dividends += dailyBuyCharges[i];
				totals.adjustments += dailySalesCharges[i];
				totals.expenses += dailySalesFees[i];
			}
		}

		this.security.setLabel(summary.getSecurityName());
		lotResult = new ReportSummary(lots, false);
	}

	/**
	 * Add quantity information to the accounting period. Update accounting metrics accordingly.
	 *
	 * @param i            Target index
	 * @param quantities   Quantity buckets
	 * @param prices       Price buckets
	 * @param exchanges    Exchange rate bucket
	 * @param quantity     The quantity to add
	 * @param price        The value of a single share
	 * @param exchangeRate Exchange rate of the added quantity
	 */
	private static void addToPosition(int i, double[] quantities, double[] prices, double[] exchanges, double quantity, double price, double exchangeRate) {
		// The order matters: rate and price are averaged against the quantity before it grows.
		// Example: 10 at 5 (rate 1) plus 10 at 15 (rate 2) give a rate of (50 + 300) / 200 = 1.75
		// and a price of 200 / 20 = 10.
		exchanges[i] = blendedCost(quantities[i], prices[i], exchanges[i], quantity, price, exchangeRate);
		prices[i] = weightedMean(quantities[i], prices[i], quantity, price);
		quantities[i] += quantity;
	}

	/**
	 * Records split and dividend transactions from the supplied series.
	 *
	 * <p>Entries dated before the first transaction, entries falling on a date that already holds a split
	 * or dividend, and entries for dates without any position are skipped.</p>
	 *
	 * @param portfolio portfolio whose processor contains the processed securities
	 * @param store series of split ratios and per-share dividend amounts
	 * @return number of recorded transactions
	 */
	public static int applyCorporateActions(Portfolio portfolio,
	SeriesStore store) {

		PortfolioReport gain = portfolio.getProcessor();
		Position[] pos = portfolio.getPositions();
		int count = 0;
		for (Position securityEntry : pos) {
			try {
				PortfolioReturnProcessor security = (PortfolioReturnProcessor) gain.getAccounts().get(securityEntry.getSecurity());
				PriceSeries dividendSeries = (PriceSeries) store.dividendSeries.get(securityEntry.getSecurity());
				DividendSeries splitSeries = (DividendSeries) store.splitSeries.get(securityEntry.getSecurity());

				if (security == null) {
					continue;
				}


				Date[] dates = security.getDates();
				// Copies are taken because split scaling below changes the quantities.
				double[] buys = TimeSeriesStats.copy(security.getCumulativeBuys());
				double[] sells = TimeSeriesStats.copy(security.getCumulativeSales());

				if (dates.length == 0) {
					continue;
				}


				// ------ check for splits and update buys and sells

				if (splitSeries != null) {
					final int c = 0;
					for (int i = 0; i < splitSeries.dates.length; i++) {
						if (splitSeries.dates[i] != null && splitSeries.values[i] != null) {
							Date stop = splitSeries.dates[i];
							// Events dated before the first timeline date are skipped.
							if (stop.before(dates[c])) {
								continue;
							}
							int index = findIndexBefore(dates, splitSeries.dates[i]);
							if (index < 0 || index >= dates.length) {
								continue;
							}

							// The date after index is the first timeline date on or after the
							// event day. A split already there means the event is recorded.
							if (index + 1 < dates.length && security.getSplitRatios()[index + 1] != 0.0) {
								continue;
							}

							// A split is recorded only when trades happened before that day.
							// Quantities up to index are scaled so later dividends use post-split
							// units.
							if (buys[index] != 0 || sells[index] != 0) {
								recordSplit(portfolio, securityEntry.getSecurity(), splitSeries.dates[i], splitSeries.values[i]);
								count++;
								for (int f = 0; f <= index; f++) {
									buys[f] *= splitSeries.values[i].doubleValue();
									sells[f] *= splitSeries.values[i].doubleValue();
								}
							}
						}
					}
				}


				// ------ check for dividends

				if (dividendSeries == null) {
					continue;
				}

				Date[] dividendDates = dividendSeries.dates;
				Number[] dividendsPerShare = dividendSeries.values;

				int c = 0;
				for (int i = 0; i < dividendDates.length; i++) {
					if (dividendDates[i] != null && dividendsPerShare[i] != null) {
						Date stop = dividendDates[i];

						if (stop.before(dates[c])) {
							continue;
						}

						int prev = findIndexBefore(dates, dividendDates[i]);

						if (prev < 0 || prev >= dates.length) {
							continue;
						}

						// This is the net position on the last date before the payment day, in
						// post-split units after the scaling above.
						double units = Math.abs(buys[prev] - sells[prev]);

						if(prev + 1 < dates.length && security.getDividendTotals()[prev + 1] != 0.0){
							continue;
						}

						if (units != 0) {
							// Example: 40 units at 0.25 per unit record a dividend of 10, rounded
							// to 6 decimals.
							double totalDividend = DoubleType.round(units * dividendsPerShare[i].doubleValue(), 6);
							recordDividend(portfolio, securityEntry.getSecurity(), dividendDates[i], totalDividend);
							count++;
						}
					}
				}
			}catch (Exception error){
				// A failure on one position is printed, and the loop moves on to the next
				// position.
				error.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Records a dividend transaction into the portfolio.
	 *
	 * @param portfolio Target portfolio
	 * @param security  Target security
	 * @param dividendDate  Date of the dividend transaction
	 * @param dividendAmount  The dividend amount
	 * @return The resulting dividend transaction
	 */
	public static Dividend recordDividend(Portfolio portfolio, Identifier security, Date dividendDate, Number dividendAmount) {

		Security securityLooked = portfolio.getOrCreateSecurities().getSecurity(security);
		Number exchangeRate = securityLooked == null ? null : portfolio.getOrCreateSecurities().getExchangeRate(securityLooked.getCurrencyCode(), portfolio.getBaseCurrency());
		Dividend dividend;
		dividend = new Dividend(security, portfolio.getBaseCurrency(), securityLooked != null ? securityLooked.getCurrencyCode() : null, dividendDate, dividendAmount, exchangeRate);
		dividend.setCashSecurity(TransactionHelper.getSecurityHoldingEntry(portfolio, security));
		portfolio.getOrCreateTransactions().addTransactions(dividend);
		return dividend;
	}


	/**
	 * Records a split transaction into the portfolio.
	 *
	 * @param portfolio Target portfolio
	 * @param security  Target security
	 * @param splitDate  Date of the split
	 * @param ratio The split ratio
	 * @return The resulting split transaction, or null if the ratio or the date is missing
	 */
	public static Split recordSplit(Portfolio portfolio, Identifier security, Date splitDate, Number ratio) {

		if(ratio == null || splitDate == null){
			return null;
		}

		Split split = new Split(security, splitDate, ratio.doubleValue());
		portfolio.getOrCreateTransactions().addTransactions(split);
		return split;
	}

	/**
	 * Container class for a dated series of values of a security.
	 */
	public static class PriceSeries {

		public PriceSeries(Identifier security, Date[] dates, Number[] values) {
			this.security = security;
			this.dates = dates;
			this.values = values;
		}

		/** The security.*/
		public Identifier security;

		/**list of dates.*/
		public Date[] dates;

		/**list of values.*/
		public Number[] values;

	}

	/**
	 * Container class for a dated series of values of a security.
	 */
	public static class DividendSeries {

		public DividendSeries(Identifier security, Date[] dates, Number[] values) {
			this.security = security;
			this.dates = dates;
			this.values = values;
		}

		/** The security.*/
		public Identifier security;

		/**list of dates.*/
		public Date[] dates;

		/**list of values.*/
		public Number[] values;

	}

	/**
	 * Container class for accumulated data for the purpose of computing corporate actions
	 * through {@link PortfolioReturnProcessor#applyCorporateActions(Portfolio, SeriesStore)}.
	 */
	public static class SeriesStore {

		public SeriesStore() {
			dividendSeries = new ConcurrentHashMap<Identifier, PriceSeries>();
			splitSeries = new ConcurrentHashMap<Identifier, DividendSeries>();
		}

		/** Per-share amounts turned into dividend records. */
		public Map dividendSeries;

		/** Ratios turned into split records. */
		public Map splitSeries;

		/**
		 * Adds a series of per-share amounts that is turned into dividend records.
		 *
		 * @param security The security
		 * @param dates    Dates of the values
		 * @param values   Per-share amounts
		 */
		public void putDividendSeries(Identifier security, Date[] dates, Number[] values) {
			dividendSeries.put(security, new PriceSeries(security, dates, values));
		}

		/**
		 * Adds a series of ratios that is turned into split records.
		 *
		 * @param security The security
		 * @param dates    Dates of the values
		 * @param values   Split ratios
		 */
		public void putSplitSeries(Identifier security, Date[] dates, Number[] values) {
			splitSeries.put(security, new DividendSeries(security, dates, values));
		}

	}


	/**
	 * Weighted average of two values.
	 */
	public static double weightedAverage(double firstWeight, double firstValue, double secondWeight, double secondValue) {
		// When both weights are zero, the result is NaN.
		return (firstWeight * firstValue + secondWeight * secondValue) / (firstWeight + secondWeight);
	}

	/**
	 * Average of two exchange rates, weighted by quantity times price.
	 */
	public static double blendedCost(double quantity, double price, double exchangeRate, double addedQuantity, double addedPrice, double addedExchangeRate) {
		return weightedAverage(quantity * price, exchangeRate, addedQuantity * addedPrice, addedExchangeRate);
	}

	public static double weightedMean(double quantity, double price, double addedQuantity, double addedPrice) {
		return (quantity * price + addedQuantity * addedPrice) / (quantity + addedQuantity);
	}

	/**
	 * Formats a nullable date for diagnostic output.
	 *
	 * @param date date to format
	 * @return formatted date or {@code N/A}
	 */
	private static String formatDate(Date date) {
		return date == null ? "N/A" : TimeType.dayFormat.format(date);
	}

	/**
	 * Checks whether a value is zero within a tolerance of 1e-16.
	 *
	 * @param d value to check
	 */
	public static boolean isZero(double d) {
		return DoubleType.isApproxZero(d, 1e-16);
	}

	/**
	 * Computes the position held at the given index.
	 *
	 * <p>Going back from the index while the net position keeps its sign, the quantities on the position's
	 * side are summed and their prices and exchange rates averaged. Earlier prices are scaled by the
	 * adjustment factors of the later dates.</p>
	 *
	 * @param buys bought quantity
	 * @param sells sold quantity
	 * @param buyPrices price/value used on buys
	 * @param sellPrices price/value used on sales
	 * @param buyRates entry exchange rates on buys
	 * @param sellRates exchange rate used on sales
	 * @param i zero-based daily or matching index
	 * @return signed quantity, average price and average exchange rate
	 */
	private double[] computeLotTotals(double[] buys, double[] sells, double[] buyPrices, double[] sellPrices, double[] buyRates, double[] sellRates, int i) {

		if (i < 0 || i >= buyPrices.length) {
			// An out-of-range index, such as -1 before the first date, yields a flat position with
			// rate 1.
			return new double[]{0d, 0d, 1d};
		}

		double cumulativeTrades = cumulativeBuys[i] - cumulativeSales[i];
		boolean short_ = cumulativeTrades < 0.0;
		double adj = 1.0;
		double sizeTotal = 0.0;
		double priceTotal = 0.0;
		double priceExchanges = 1.0;


		// The walk goes back while the net cumulative position stays non-zero with the same sign.
		// The first flat date or sign change ends the holding period.
		for (int c = i; c >= 0; c--) {
			double cTradesVal = cumulativeBuys[c] - cumulativeSales[c];
			boolean accrualRegion = !isZero(cTradesVal) && Math.signum(cTradesVal) == Math.signum(cumulativeTrades);

			if (!accrualRegion) {
				break;
			}

			double size = short_ ? sells[c] : buys[c];
			double price = short_ ? sellPrices[c] : buyPrices[c];
			double exchange = short_ ? sellRates[c] : buyRates[c];


			if (!isZero(size)) {
				priceExchanges = PortfolioReturnProcessor.blendedCost(sizeTotal, priceTotal, priceExchanges, size, price * adj, exchange);
				priceTotal = PortfolioReturnProcessor.weightedMean(sizeTotal, priceTotal, size, price * adj);
				sizeTotal += size;
			}

			// The factor of date c scales only dates before c, because it is applied after c's
			// price is used. Example: 100 at 10 on day 1, then factor 0.8 and 25 at 8 on day 3,
			// give 125 at 8.
			if (adjustmentFactors[c] != 0) {
				adj *= adjustmentFactors[c];
			}
		}
		return new double[]{short_ ? -sizeTotal : sizeTotal, priceTotal, priceExchanges};
	}

	/**
	 * Finds the index of the last date before the start of the day of a transaction date.
	 *
	 * <p>Returns -1 if there is no such date.</p>
	 *
	 * @param dates ordered daily accumulation dates
	 * @param transactionDate date to search for
	 */
	private static int findIndexBefore(Date[] dates, Date transactionDate) {
		// Dates must be ascending. An exact match at k gives k - 1, otherwise the insertion point
		// minus one, so the result is always strictly before the start of the day.
		int startIndex = Arrays.binarySearch(dates, TimeType.startOfDay(transactionDate));
		int index = (startIndex < 0 ? -startIndex - 1 : startIndex) - 1;

		if (index < 0) {
			return -1;
		}
		if (index >= dates.length) {
			return dates.length - 1;
		}
		return index;
	}

	/**
	 * Converts daily buy/sell movements into cumulative gross quantity arrays.
	 *
	 * @param buys daily bought quantities
	 * @param sells daily sold quantities
	 */
	private void accumulate(double[] buys, double[] sells) {
		for (int c = 0; c < buys.length; c++) {
			// These are running totals of gross quantities; buys and sells are never netted here.
			cumulativeBuys[c] = buys[c];
			cumulativeSales[c] = sells[c];
			if (c != 0) {
				cumulativeBuys[c] += cumulativeBuys[c - 1];
			}
			if (c != 0) {
				cumulativeSales[c] += cumulativeSales[c - 1];
			}
		}
	}

	public double[] getCumulativeBuys() {
		return cumulativeBuys;
	}

	public double[] getDividendTotals() {
		return dividendTotals;
	}

	public List getErrors() {
		return errors;
	}

	public Position getSummary() {
		return summary;
	}

	public Date[] getDates() {
		return dates;
	}

	public ReportSummary getLotResult() {
		return lotResult;
	}

	/**
	 * Returns the identifier of the security processed by this return processor.
	 *
	 * @return the security identifier
	 */
	public Identifier getSecurity() {
		return security;
	}

	/**
	 * Gets the cumulative quantities of sales.
	 * @return the quantities of sales.
	 */
	public double[] getCumulativeSales() {
		return cumulativeSales;
	}

	/**
	 * Gets the split ratios for each date.
	 *
	 * @return The split ratios for each date
	 */
	public double[] getSplitRatios() {
		return splitRatios;
	}

	/**
	 * Returns the generated trade lots in creation order.
	 *
	 * @return the list of lots created during matching
	 */
	public List getLots() {
		return lots;
	}

	/**
	 * Callback receiving each match of a buy index with a sell index.
	 */
	public static interface LotMatchListener {

		public void onLotMatch(int opened, int closed, double matchedQuantity, boolean short_, boolean atLastPrice);

	}

	/**
	 * Matches buy and sell quantity vectors to generate long and short lots.
	 *
	 * @param lotOrder matching order for opening and closing quantities
	 * @param buys gross buys
	 * @param sells gross sales
	 * @param firstPass true when matching the recorded trades, false when matching the remaining position;
	 *                  passed on to the listener as its last argument
	 * @param listener listener receiving matched lot segments
	 */
	private static void matchLots(LotMatchOrder lotOrder, double[] buys, double[] sells, boolean firstPass, LotMatchListener listener) {

		LinkedList sellIndices = new LinkedList();
		LinkedList buyIndices = new LinkedList();
		// Indices are collected in ascending order, and quantities within 1e-16 of zero are
		// ignored.
		for (int c = 0; c < buys.length; c++) {
			if (!isZero(buys[c])) {
				buyIndices.add(c);
			}
			if (!isZero(sells[c])) {
				sellIndices.add(c);
			}
		}

		boolean fifo = lotOrder == LotMatchOrder.FIFO;

		// Matching ends when either side runs out. Unmatched quantity stays in the arrays, which
		// are changed in place.
		while (!sellIndices.isEmpty() & !buyIndices.isEmpty()) {

			// FIFO takes the earliest remaining indices and LIFO the latest.
			int buyFetchIndex = fifo ? 0 : buyIndices.size() - 1;
			int sellFetchIndex = fifo ? 0 : sellIndices.size() - 1;
			int buyIndex = (int) buyIndices.get(buyFetchIndex);
			int sellIndex = (int) sellIndices.get(sellFetchIndex);
			double sellQuantity = Math.abs(sells[sellIndex]);
			double buyQuantity = Math.abs(buys[buyIndex]);
			// Under FIFO, a buy later than its matched sale means the sale opened a short lot.
			boolean shortSale = fifo ? buyIndex > sellIndex : buyIndex < sellIndex;


			// The smaller side is consumed fully, and the rest of the larger side stays at its
			// index for the next match. Example: buys [10, 0, 0] and sells [0, 4, 8] give matches
			// of 4 and 6, leaving 2 sold at index 2.
			if (buyQuantity >= sellQuantity) {
				sells[sellIndex] = 0.0;
				buys[buyIndex] = buyQuantity - sellQuantity;
				sellIndices.remove(sellFetchIndex);
				if (isZero(buys[buyIndex])) {
					buyIndices.remove(buyFetchIndex);
				}
				if (listener != null) {
					listener.onLotMatch(buyIndex, sellIndex, sellQuantity, shortSale, firstPass);
				}
			} else {
				buys[buyIndex] = 0.0;
				sells[sellIndex] = sellQuantity - buyQuantity;
				buyIndices.remove(buyFetchIndex);
				if (isZero(sells[sellIndex])) {
					sellIndices.remove(sellFetchIndex);
				}
				if (listener != null) {
					listener.onLotMatch(buyIndex, sellIndex, buyQuantity, shortSale, firstPass);
				}
			}
		}
	}
}
