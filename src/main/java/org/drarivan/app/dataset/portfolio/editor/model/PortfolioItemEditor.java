/*
 * Base class for the portfolio editor's list models. Subclasses supply groups and children through
 * the abstract accessors, and this class holds the host fragment, its context, the current kind
 * and display flags. A static factory picks a subclass by comparing the kind against identifiers
 * held by three subclasses, and returns null for anything else. Most of the remaining code is
 * static helpers that build styled CharSequence lines from portfolio, position, transaction and
 * report values by joining QuoteText spans with TextUtils.concat. Refreshing goes through
 * refreshLater, which posts to the host's handler so the list reload and an optional full update
 * run later on that handler's thread.
 */
package org.drarivan.app.dataset.portfolio.editor.model;

import app.model.Identifier;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Date;
import java.util.Map;

import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor;

import org.drarivan.app.R;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorFragment;

/**
 * Subclasses must implement every abstract accessor. The hooks below do nothing by default or
 * return false, null or an empty array, so a simple editor overrides only what it needs.
 */
public abstract class PortfolioItemEditor {
    /**
     * Owning fragment. It supplies the context, the list view, the handler and the full-update
     * request used below.
     */
    public PortfolioEditorFragment host;
    /**
     * Captured once in the constructor. formatMarketValue and formatCostValue use this stored
     * copy, while formatPerformance asks the host again on every call.
     */
    public Context context;
    /**
     * Set only by the constructor. onKindChanged and onKindSelected receive new identifiers, but
     * this base class never reassigns the field.
     */
    public Identifier kind;

    // States
    public boolean hidden = false;
    public boolean enabled = true;
    public boolean selected = false;

    /**
     * The host must be non-null, because its context is read immediately.
     */
    public PortfolioItemEditor(Identifier kind, PortfolioEditorFragment host) {
        this.host = host;
        this.context = host.getContext();
        this.kind = kind;
    }

    /**
     * Checks each subclass identifier with equals, in this order, and the first match wins. An
     * unmatched kind yields null, so callers must check the result.
     */
    public static PortfolioItemEditor create(PortfolioEditorFragment host, Identifier kind) {
        if (AccountListModel.SCREEN.equals(kind)) return new AccountListModel(host);
        else if (TradesEditorModel.tradesType.equals(kind)) return new TradesEditorModel(host);
        else if (TransactionsEditorModel.transactionsType.equals(kind)) return new TransactionsEditorModel(host);
        else return null;
    }

    // abstract methods
    public abstract int getChildrenCount(int groupPosition);
    public abstract void loadPortfolio(Portfolio portfolio, Handler handler);
    public abstract int getGroupCount();
    public abstract Object getGroup(int groupPosition);
    public abstract CharSequence getGroupTitle(int groupPosition);
    public abstract CharSequence getGroupDescription(int groupPosition);
    /**
     * Takes a child position alone, with no group index, unlike the other text accessors.
     */
    public abstract CharSequence getFooterText(int childPosition);
    public abstract int getChildId(int groupPosition, int childPosition);
    public abstract Object getChild(int groupPosition, int childPosition);
    public abstract CharSequence getChildText(int groupPosition, int childPosition);
    public abstract CharSequence getChildDetail(int groupPosition, int childPosition);
    public abstract CharSequence getGroupSubtext(int groupPosition, int childPosition);
    public abstract CharSequence getChildSubtext(int groupPosition, int childPosition);

    // default for simple editors
    public boolean canSelectItem(Object selected, boolean edit) {
        // By default nothing can be selected, whether browsing or editing.
        return false;
    }
    public void setItemSelected(Object selected, boolean added) {
    }
    public void onKindChanged(Identifier kind) {
    }
    public void onItemBound(Object selected){
    }
    public void onItemUnbound(Object selected){
    }
    public void setItemChecked(Object selected, boolean checked){
    }
    /**
     * A null default kind and an empty kinds array together mean this editor offers no kind
     * choices; subclasses that offer kinds override both.
     */
    public Identifier defaultKind() {
        return null;
    }
    public Identifier[] availableKinds() {
        return new Identifier[0];
    }
    public void onKindSelected(Identifier kind) {
    }

    public void createOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    public void onRefresh() {
    }
    public boolean onMenuItemSelected(MenuItem item) {
        // Returning false reports that this editor did not consume the menu item.
        return false;
    }
    public int[] getKindIcons() {
        // Null means the kind buttons get no icons.
        return null;
    }

    // utility methods
    protected static Accounts.Account toBalance(Object item) {
        // Unchecked cast: any object that is not an Accounts.Account throws ClassCastException,
        // while null passes through as null.
        return (Accounts.Account) item;
    }
    protected static Transaction castTransaction(Object item) {
        // Same cast rule as toBalance, for Transaction.
        return (Transaction) item;
    }
    /**
     * Reaches the account's return processor through the portfolio's report. It returns null when
     * no report exists, when the report has no account map, or when the id has no entry.
     */
    protected static PortfolioReturnProcessor findProcessorEntry(Portfolio portfolio, Identifier itemId) {
        Map<Identifier, PortfolioReturnProcessor> processList = null;
        PortfolioReport processor = portfolio.getProcessor();
        if(processor != null)
            processList = processor.getAccounts();

        return processList != null ? processList.get(itemId) : null;
    }
    protected static PortfolioReport.ReportSummary findProcessorData(Portfolio portfolios, Identifier itemId) {
        PortfolioReport processor = portfolios.getProcessor();
        // Requires getAccountSeries() to return a map whenever a report exists. The stored value
        // is cast to ReportSummary, and a missing id gives null.
        return processor == null ? null : (PortfolioReport.ReportSummary) processor.getAccountSeries().get(itemId);
    }
    public static String findAttribute(Portfolio portfolios, Identifier itemId) {
        // Returns the security's display name, or null when the security is absent or the name is
        // blank, so callers can choose a fallback label.
        SecurityCollection.Security security = portfolios.getOrCreateSecurities().getSecurity(itemId);
        return security != null && !StringType.isBlank(security.getDisplayName())
                ? security.getDisplayName() : null;
    }
    public static Transaction transactionFromType(Portfolio portfolio, String ID) {
        // Maps a type string, ignoring case, to a new empty Transaction subclass; for example
        // "transaction_cash_deposit" yields a new Deposit. A null portfolio, a null ID or an
        // unknown ID gives null. The portfolio is only checked, not read.
        if (portfolio == null) return null;
        if ("TRANSACTION_SECURITY_BUY".equalsIgnoreCase(ID)) {
            return new Transaction.Buy();
        } else if ("TRANSACTION_SECURITY_SELL".equalsIgnoreCase(ID)) {
            return new Transaction.Sell();
        } else if ("TRANSACTION_SECURITY_OPENING_BALANCE".equalsIgnoreCase(ID)) {
            return new Transaction.OpeningBalance();
        } else if ("TRANSACTION_SECURITY_DIVIDEND".equalsIgnoreCase(ID)) {
            return new Transaction.Dividend();
        } else if ("TRANSACTION_SECURITY_SPLIT".equalsIgnoreCase(ID)) {
            return new Transaction.Split();
        } else if ("TRANSACTION_SECURITY_COST_BASIS_ADJUSTMENT".equalsIgnoreCase(ID)) {
            return new Transaction.CostBasisAdjustment();
        } else if ("TRANSACTION_SECURITY_SHARE_ADJUSTMENT".equalsIgnoreCase(ID)) {
            return new Transaction.ShareAdjustment();
        } else if ("TRANSACTION_CASH_DEPOSIT".equalsIgnoreCase(ID)) {
            return new Transaction.Deposit();
        } else if ("TRANSACTION_CASH_WITHDRAW".equalsIgnoreCase(ID)) {
            return new Transaction.Withdraw();
        } else if ("TRANSACTION_CASH_TRANSFER".equalsIgnoreCase(ID)) {
            return new Transaction.Transfer();
        } else if ("TRANSACTION_CASH_INCOME".equalsIgnoreCase(ID)) {
            return new Transaction.Income();
        } else if ("TRANSACTION_CASH_EXPENSE".equalsIgnoreCase(ID)) {
            return new Transaction.Expense();
        } else return null;
    }

    public int iconForBalance(Accounts.Account balance, boolean selected) {
        // Picks the icon pair by account class and then by selection. Any other account type, null
        // included, gets 0.
        if (balance instanceof Accounts.CashAccount)
            return selected ? R.drawable.ic_cash_selected : R.drawable.ic_cash;
        else if (balance instanceof Accounts.SecuritiesAccount)
            return selected ? R.drawable.ic_securities_selected : R.drawable.ic_securities;
        else return 0;
    }
    /**
     * Always refreshes the host's list view; only a sync request goes further and asks the host
     * for a full update.
     */
    private void reloadAfterUpdate(boolean sync) {
        // Reload
        host.getListView().refresh();

        // Request update?
        if (sync) {
            host.requestFullUpdate();
        }
    }

    public static Accounts.Account accountBalanceFor(Portfolio portfolios, String targetId) {
        // A null portfolio gives null before the base currency is read.
        if (portfolios == null) return null;

        final String baseCurrency = portfolios.getBaseCurrency();

        // Builds a new, empty account for a type key, ignoring case. A cash account is created in
        // the portfolio's base currency with a null second argument, and an unrecognised key falls
        // through to null.
        if ("ACCOUNT_CASH".equalsIgnoreCase(targetId)) {
            return new Accounts.CashAccount(baseCurrency, null);
        } else if ("ACCOUNT_SECURITIES".equalsIgnoreCase(targetId)) {
            return new Accounts.SecuritiesAccount();
        }
        // Unsupported balance
        return null;
    }
    public void refreshLater(final boolean sync) {
        // Handler.post queues the reload, so it runs after the current message finishes on the
        // handler's thread, not inside the caller. The lambda captures sync.
        host.getHandler().post(() -> reloadAfterUpdate(sync));
    }

    public static CharSequence formatTextValue(Context context, float units, CurrencyAmount currency) {
        // Renders only the currency code, in the metric text color scaled by units. A null or
        // invalid amount gives an empty span.
        return QuoteText.sizedSpan(context, currency != null && currency.isValid() ? currency.getCurrency() : "",
                R.attr.metricTextColor, units);
    }

    public static CharSequence formatNumberValue(Context context, float units, CurrencyAmount currency) {
        // Number counterpart of formatTextValue: a null or invalid amount renders N/A instead of
        // the formatted value.
        return QuoteText.sizedSpan(context, currency != null && currency.isValid()
                        ? QuoteText.formatLargeValue(currency.doubleValue()) : "N/A",
                R.attr.metricNumberColor, units);
    }
    public static CharSequence formatExchangeRate(Context context, float units, String code, double rate) {
        // Exchange rate label, or a dash when no rate is known
        return rate == 0 ? "XR: -" :  TextUtils.concat(
                QuoteText.sizedSpan(context, "XR: ", R.attr.metricTextColor, units),
                QuoteText.sizedSpan(context, QuoteText.formatLargeValue(rate), R.attr.metricNumberColor, units),
                QuoteText.plainSpan(context, " " + code, R.attr.metricTextColor));
    }
    public static CharSequence formatLabel(Context context, float units, String code, double value) {
        // Single line with no prefix. The double is boxed, so it is never null here, and only a
        // null code produces N/A.
        return buildLabel(context, false, units, null, code, value);
    }
    public static CharSequence buildLabel(Context context, boolean line, float units,
                                          String label, String code, Number amount) {
        // The prefix is an optional newline followed by the label, with a blank label treated as
        // empty; for example, line=true and label "Cash: " give "\nCash: ".
        label = new StringBuilder().append(line ? "\n" : "")
                .append(StringType.isBlank(label) ? "" : label).toString();

        // If either the code or the amount is missing, the result is one span: the prefix plus
        // N/A. Otherwise it is three spans: prefix, formatted amount in number color, then a space
        // and the code. An empty code takes the second branch and ends with a lone space.
        if (code == null || amount == null) {
            return QuoteText.sizedSpan(context, label + " N/A", R.attr.metricTextColor, units);
        } else return TextUtils.concat(
                QuoteText.sizedSpan(context, label, R.attr.metricTextColor, units),
                QuoteText.sizedSpan(context, QuoteText.formatLargeValue(amount.doubleValue()), R.attr.metricNumberColor, units),
                QuoteText.sizedSpan(context, " " + code, R.attr.metricTextColor, units));
    }
    public static CharSequence formatFinanceLabel(Context context, boolean line, float units,
                                                  String label, CurrencyAmount finance) {
        // Unpacking here means buildLabel's N/A rule covers a null finance object, a missing value
        // and a missing currency alike.
        Number amount = finance != null && finance.getValue() != null ? finance.getValue() : null;
        String code = finance != null && finance.getCurrency() != null ? finance.getCurrency() : null;
        return buildLabel(context, line, units, label, code, amount);
    }

    /**
     * Joins the name (after an optional newline), the volume-formatted value, a separator, the
     * change text signed by percent < 0, and " p.a." when year is true. Callers pass percent
     * already multiplied by 100.
     */
    public static CharSequence formatPerformanceLine(Context context, boolean line, float units,
                                                     String name, String code,
                                                     double value, double percent, boolean year) {
        // Market value - increase/decrease
        return TextUtils.concat(
                QuoteText.sizedSpan(context, new StringBuilder().append(line ? "\n" : "").append(name).toString(), R.attr.metricTextColor, units),
                QuoteText.sizedSpan(context, QuoteText.formatVolume(value), R.attr.metricNumberColor, units),
                QuoteText.sizedSpan(context, "  |  ", R.attr.metricTextColor, units),
                QuoteText.signedSizedText(context, QuoteText.formatChange(percent),
                        percent < 0, units),
                QuoteText.sizedSpan(context, year ? " p.a." : "", R.attr.metricTextColor, units));
    }

    public static CharSequence buildPriceLine(Context context, Position metric, boolean local) {
        // With local set, the price is getLastPriceInBase(false) instead of getPrice(). Either way
        // the suffix is the position's currency code, or an empty string when that code is null.
        return TextUtils.concat(QuoteText.plainSpan(context, QuoteText.formatDecimal(metric.getQuantity()), R.attr.metricNumberColor),
                QuoteText.plainText(context, " @ "),
                formatPriceWithCurrency(context, 1, local
                                ? metric.getLastPriceInBase(false) : metric.getPrice(),
                        metric.getCurrencyCode() == null ? "" : metric.getCurrencyCode()));
    }

    public static CharSequence buildQuantityPrice(Context context, Position expose,
                                                  float size,
                                                  boolean select) {
        // Selection switches both color and weight for the quantity and price spans: bold in text
        // color when selected, normal in number color otherwise.
        int style = select ? R.attr.metricTextColor : R.attr.metricNumberColor;
        return TextUtils.concat(QuoteText.plainText(context, "Qty: "),
                QuoteText.resourceStyledSpan(context, DoubleType.adaptiveFormat.format(expose.getQuantity()), style, 1, select ? Typeface.BOLD : Typeface.NORMAL),
                QuoteText.plainText(context, "  |  Price: "),
                QuoteText.resourceStyledSpan(context, QuoteText.formatLargeValue(expose.getPrice()), style, 1, select ? Typeface.BOLD : Typeface.NORMAL),
                QuoteText.plainText(context, expose.getCurrencyCode() == null ? ""
                        : " " +expose.getCurrencyCode()));
    }

    /**
     * The position's value line: signed market value in the portfolio's base currency, then the
     * gain against cost as amount and percent.
     */
    public static CharSequence formatPositionDetails(Context context, Portfolio portfolio, Position position) {
        // The gain feeds the P/L amount. A NaN or infinite ratio becomes 0 percent; otherwise a
        // ratio of 0.125 shows as 12.5.
        double gain = position.getSignedGain();
        double ratio = position.getReturnRatio();
        return TextUtils.concat(QuoteText.plainText(context, "\nValue: "),
                formatLabel(context, 1, portfolio.getBaseCurrency(), position.getSignedLastValue()),
                formatPerformanceLine(context, false, 1, "  |  P/L: ", portfolio.getBaseCurrency(), gain,
                        DoubleType.isNaNOrInfinite(ratio) ? 0 : 100 * ratio, false));
    }

    public static CharSequence formatPriceWithCurrency(Context context, float units,
                                                       double amount, String currency) {
        // A null currency drops the suffix entirely, while an empty string still leaves a trailing
        // space.
        return TextUtils.concat(QuoteText.sizedSpan(context, QuoteText.formatLargeValue(amount), R.attr.metricNumberColor, units),
                QuoteText.sizedSpan(context, currency == null ? "" : " " + currency, R.attr.metricTextColor, units));
    }


    public static CharSequence formatDateAndRate(Context context, boolean line, float units,
                                                 String code, Date date, double rate) {
        // Shows the date, or a dash when it is null, then a separator, then the exchange rate,
        // which formatExchangeRate renders as a dash when the rate is 0.
        return TextUtils.concat(QuoteText.sizedSpan(context, new StringBuilder().append(line ? "\n" : "")
                        .append(date == null ? "-" : QuoteText.formatDate(date)).toString(),
                        R.attr.metricTextColor, units),
                QuoteText.sizedSpan(context, "  |  ", R.attr.metricTextColor, units),
                formatExchangeRate(context, units, code, rate));
    }

    public static CharSequence buildTransactionLabel(Context context, Portfolio portfolios, Transaction event) {
        // A missing date shows a placeholder instead. The note marker ind is appended in every
        // branch except the final fallback, and only when the note is not blank.
        Spannable time = QuoteText.plainText(context, event.getDate() != null ? TimeType.dayFormat.format(event.getDate()) : "-✎");
        Spannable ind = QuoteText.plainText(context, StringType.isBlank(event.getNote()) ? "" : "  ✎  ");

        // The first matching instanceof branch decides the format, so reordering these tests
        // changes the output for any class that matches more than one of them.
        if (event instanceof Transaction.Transfer) {
            Transaction.Transfer transfer = (Transaction.Transfer) event;
            String from = Transaction.TransactionHelper.getCashAccountCurrency(portfolios, transfer.getSource());
            String to = Transaction.TransactionHelper.getCashAccountCurrency(portfolios, transfer.getDestination());
            // The source amount is converted with the inverted exchange rate only when that rate
            // is valid; otherwise formatFinanceLabel gets null and prints N/A. The currency pair
            // comes from the source and destination cash accounts, and if either is missing the
            // pair shows N/A.
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  "),
                    formatFinanceLabel(context, false, 1, "", ExchangeRate.isRateValid(transfer.getExchangeRate()) ? transfer.convertSourceAmount(ExchangeRate.invert(transfer.getExchangeRate())) : null),
                    QuoteText.plainText(context, "  |  "),
                    QuoteText.plainText(context, from != null && to != null ? from + " " + '\u279e' + " " + to : "N/A"),
                    ind);
        } else if (event instanceof Transaction.Income) {
            Transaction.Income transfer = (Transaction.Income) event;
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  "),
                    formatFinanceLabel(context, false, 1, "", transfer.getAmountValue()), ind);
        } else if (event instanceof Transaction.Expense) {
            Transaction.Expense transfer = (Transaction.Expense) event;
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  "),
                    formatFinanceLabel(context, false, 1, "", transfer.getAmountValue()), ind);
        } else if (event instanceof Transaction.CashTransaction) {
            Transaction.CashTransaction transfer = (Transaction.CashTransaction) event;
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  "),
                    formatFinanceLabel(context, false, 1, "", transfer.getAmountValue()), ind);
        } else if (event instanceof Transaction.SecurityTrade) {
            Transaction.SecurityTrade trade = (Transaction.SecurityTrade) event;
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  "),
                    QuoteText.plainSpan(context, QuoteText.formatDecimal(trade.getQuantityValue()), R.attr.metricNumberColor),
                    QuoteText.plainText(context, " @ "),
                    formatPriceWithCurrency(context, 1, trade.getPriceValue(), trade.getPriceCurrency()), ind);
        } else if (event instanceof Transaction.Dividend) {
            Transaction.Dividend transfer = (Transaction.Dividend) event;
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  "),
                    formatFinanceLabel(context, false, 1, "", transfer.getAmountValue()), ind);
        } else if (event instanceof Transaction.Split) {
            Transaction.Split trade = (Transaction.Split) event;
            // parseRatio must return at least two entries; they print as first:second.
            double[] ratio = trade.parseRatio();
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  Ratio: "),
                    QuoteText.plainText(context, QuoteText.formatDecimal(ratio[0]) + ":" + QuoteText.formatDecimal(ratio[1])), ind);
        } else if (event instanceof Transaction.CostBasisAdjustment) {
            Transaction.CostBasisAdjustment trade = (Transaction.CostBasisAdjustment) event;
            // The adjustment factor is a fraction, so 0.25 becomes 25 before the two-decimal
            // percent format is applied.
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  Allocation: "),
                    QuoteText.plainText(context, DoubleType.PercentType.twoDecimalPercentFormat.format(trade.getAdjustmentFactor()*100)), ind);
        } else if (event instanceof Transaction.ShareAdjustment) {
            Transaction.ShareAdjustment trade = (Transaction.ShareAdjustment) event;
            return TextUtils.concat(time, QuoteText.plainText(context, "  |  Quantity: "),
                    QuoteText.plainText(context, ""+trade.getQuantityValue()), ind);
        } else return time;
    }

    public static CharSequence buildTransactionDescription(Context context, Portfolio portfolios, Transaction event) {
        String description = event.getSubtitle();
        return TextUtils.concat(
                event.getCurrency(),
                StringType.isBlank(description) ? ""
                        : QuoteText.plainText(context, "  |  "),
                StringType.isBlank(description) ? "" : description);
    }

    /**
     * The chained conditional is read top to bottom, and the first matching type chooses the icon.
     * SecurityTransaction is a late catch-all, and anything unmatched, null included, gets the
     * generic bank icon.
     */
    public int iconForTransaction(Transaction event) {
        return event instanceof Transaction.OpeningBalance
                ? R.drawable.ic_open_balance
                : event instanceof Transaction.Sell ?
                R.drawable.ic_trade_sell : event instanceof Transaction.Buy
                ? R.drawable.ic_open_balance
                : event instanceof Transaction.Split
                ? R.drawable.ic_events
                : event instanceof Transaction.Dividend
                ? R.drawable.ic_dividend
                : event instanceof Transaction.Deposit
                ? R.drawable.ic_event_deposit
                : event instanceof Transaction.Withdraw
                ? R.drawable.ic_bank_withdraw
                : event instanceof Transaction.Transfer
                ? R.drawable.ic_bank_transfer
                : event instanceof Transaction.Income
                ? R.drawable.ic_dividend
                : event instanceof Transaction.Expense
                ? R.drawable.ic_bank_expense
                : event instanceof Transaction.SecurityTransaction
                ? R.drawable.ic_events
                : R.drawable.ic_bank;
    }

    /**
     * Returns null when neither interface applies, when the relevant exchange rate is null, or
     * when computing throws. The exception is only printed to standard output, and the caller sees
     * null.
     */
    public CurrencyAmount computeReturn(Transaction tx) {
        CurrencyAmount amount = null;
        try {
            if (tx instanceof Transaction.SecurityTrade) {
                Transaction.SecurityTrade trx = (Transaction.SecurityTrade) tx;
                ExchangeRate fx = trx.getExchangeRate();
                if (fx != null) amount = trx.computeValue(fx);
            }
            // Checked on its own: a trade that also provides an amount takes the converted amount
            if (tx instanceof Transaction.AmountProvider) {
                Transaction.AmountProvider trx = (Transaction.AmountProvider) tx;
                ExchangeRate fx = trx.getExchangeRate();
                if (fx != null) amount = trx.convertAmount(fx);
            }
        } catch (Exception ex) {
            System.out.println("TX '" + tx + "' Error: " + ex.getMessage());
        }
        return amount;
    }

    /**
     * Empty text covers a null portfolio, a null throwable, a blank message and any exception
     * raised by the factory. Only a real message becomes a warning line.
     */
    public static CharSequence buildErrorText(Context context, Portfolio portfolios, Portfolio.ExceptionFactory onError) {
        try {
            if (portfolios == null) return QuoteText.plainText(context, "");
            Throwable ex = onError.create(portfolios);
            if (ex == null || StringType.isBlank(ex.getMessage()))
                return QuoteText.plainText(context, "");
            else return warningText(context, ex.getMessage());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return QuoteText.plainText(context, "");
    }

    public static CharSequence warningText(Context context, String message) {
        // A blank message gives an empty string, so concatenation adds nothing. Otherwise the text
        // starts on a new line with a marker, in the error color.
        return StringType.isBlank(message) ? "" :
                QuoteText.plainSpan(context, "\n\u26A0 " + message, R.attr.metricErrorColor);
    }
    public static CharSequence buildPortfolioSummary(Context context,
                                                     Portfolio statement, boolean processing) {
        // The headline adds getTotalAmount(false, true) to the computeFinance cash value.
        // getTotalAmount(true, false) serves only as the return denominator.
        final String baseCurrency = statement.getBaseCurrency() == null ? "" : statement.getBaseCurrency();
        final double totalForeign = statement.getTotalAmount(false, true);
        final double totalBase = statement.getTotalAmount(true, false);
        final double totalCash = statement.computeFinance().doubleValue();

        PortfolioReport.ReportSummary summary;
        PortfolioReport report;
        double totalGain = statement.getTotalValue();
        // The default return is gain divided by totalBase, with a zero base guarded to 0; for
        // example, a gain of 50 on a base of 1000 gives 0.05, shown as 5 percent.
        double totalReturn = totalBase == 0 ? 0 : totalGain/ totalBase;
        double annualReturn = 0;
        int errorCount = 0;

        // The processed report is used only when transactions are tracked, a report and its
        // summary both exist, and processing is true. The assignments inside the condition run
        // left to right and stop at the first null. The report's total, return, annualized return
        // and failure count then replace the defaults.
        if (statement.isTrackTransactions() && (report = statement.getProcessor()) != null
                && (summary = report.summary) != null && processing) {
            errorCount = report.getFailures().length;
            totalGain = summary.total;
            totalReturn = summary.totalReturn;
            annualReturn = summary.annualizedReturn;
        } else if(statement.isTrackTransactions()) {
            Accounts.Totals local = Accounts.SecuritiesAccount.summarize(statement);
            totalGain += local.marketValue.doubleValue();
            totalReturn = (totalGain) / (totalBase + local.costBasis.doubleValue());
        }

        // A zero denominator in the tracked fallback branch yields NaN or infinity, which is reset
        // to 0 here before display.
        totalReturn = DoubleType.isNaNOrInfinite(totalReturn) ? 0 : totalReturn;
        final boolean offline = !statement.isTrackTransactions();
        // The annualized figure is set only on the processed-report path; on every other path it
        // stays 0, so its separator and text are hidden.
        final boolean removeYield = DoubleType.isNaNOrInfinite(annualReturn) || annualReturn == 0;
        // Offline portfolios omit the securities and cash line. Those labels get an empty code, so
        // their amounts end with only a space. The warning line appears only when the report
        // listed failures.
        return TextUtils.concat(
                QuoteText.sizedSpan(context, QuoteText.formatLargeValue(totalForeign + totalCash),
                        R.attr.headerNumberColor, 1.62f),
                QuoteText.sizedSpan(context, " " + baseCurrency, R.attr.metricTextColor, 1.62f),
                QuoteText.plainText(context, "\nP/L: "),
                QuoteText.signedText(context,
                        QuoteText.formatVolume(totalGain), totalGain < 0),
                QuoteText.separator(context),
                QuoteText.signedText(context,
                        QuoteText.formatChange(totalReturn * 100), totalReturn < 0),
                removeYield ? "" : QuoteText.separator(context),
                removeYield ? "" : QuoteText.buildSignedText(context,
                        QuoteText.formatChange(100 *  annualReturn), annualReturn < 0, true, 1),
                offline ? "" : buildLabel(context, true, 0.76f,
                        "Securities: ", "", totalForeign),
                offline ? "" : buildLabel(context, false, 0.76f,
                        " |  Cash: ", "", totalCash),
                errorCount == 0 ? "" : warningText(context, "Warnings found (" + errorCount + ")"));
    }

    public CharSequence buildReturnBreakdown(PortfolioReport.ReportSummary summary,
                                              String code, boolean show, boolean hasComponents) {
        // A null summary gives empty text.
        if (summary == null) return "";

        // componentLine starts at 1 when hasComponents is true, so even the first visible line
        // begins with a newline. Once any line is shown the counter is nonzero, so every later
        // line also starts on a new line. Example: with hasComponents false and show true, Total
        // Return has no newline but Capital Gain does.
        int componentLine = !hasComponents ? 0 : 1;
        // The displayed amounts come from cashIn, cashOut and dividendProfit, and each line
        // appears only when its amount is nonzero. Each percentage comes from a separate summary
        // getter divided by getInvestedCapital(), so zero invested capital yields infinite or NaN
        // percentages.
        final double withCurrency = summary.cashIn;
        final double beforeCurrency = summary.cashOut;
        final double dividend = summary.dividendProfit;
        // Costs and deductions form one line and are negated for display, so a combined 20 prints
        // as -20, with -20 divided by invested capital as its percentage.
        final double taxes = summary.totalCosts + summary.deductions;
        return TextUtils.concat(
                !show ? "" : formatPerformance(componentLine++ != 0,1,"Total Return: ",
                        code, summary.total, 100 * (summary.getNetResult() / summary.getInvestedCapital()), false),
                withCurrency == 0 ? "" :formatPerformance(componentLine++ != 0,1,"Capital Gain: ",
                        code, withCurrency, 100 * (summary.getCapitalGain() / summary.getInvestedCapital()),
                        false),
                dividend == 0 ? "" :formatPerformance(componentLine++ != 0,1,"Dividends: ",
                        code, dividend, 100 * (summary.getDividendProfit() / summary.getInvestedCapital()),
                        false),
                beforeCurrency == 0 ? "" :formatPerformance(componentLine++ != 0,1,"Currency Gain: ",
                        code, beforeCurrency, 100 * (summary.getCurrentProfit() / summary.getInvestedCapital()),
                        false),
                taxes == 0 ? "" :formatPerformance(componentLine++ != 0,1,"Costs & Taxes: ",
                        code, -taxes, 100 * (-taxes / summary.getInvestedCapital()),
                        false));
    }

    public CharSequence formatMarketValue(Transaction claim) {
        // Formats computeReturn's amount as a number using the stored context, or returns null
        // when no amount could be computed.
        CurrencyAmount amount = computeReturn(claim);
        return amount != null ? formatNumberValue(context, 1, amount) : null;
    }

    public CharSequence formatCostValue(Transaction claim) {
        // Same computed amount as formatMarketValue, but only its currency code is rendered; null
        // when nothing was computed.
        CurrencyAmount finance = computeReturn(claim);
        return finance != null ? formatTextValue(context, 1, finance) : null;
    }

    public CharSequence formatPerformance(boolean comma, float units,
                                                String phrase, String code, double value, double percent, boolean annualize) {
        // Reads the context from the host on every call instead of using the stored field.
        return formatPerformanceLine(host.getContext(), comma, units, phrase, code, value, percent, annualize);
    }
}
