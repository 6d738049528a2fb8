/*
 * Builds the modal dialogs and popup menus through which a portfolio's accounts, title and base
 * currency, positions, transactions, securities and exchange rates are edited or inspected. Each
 * public entry point gathers ParameterSets, binds them to a ParameterPanel dialog, and on confirm,
 * close or cancel writes the result into the Portfolio and runs a PortfolioCallback so the caller
 * can refresh. The PortfolioItemEditor entry points supply a callback that calls
 * refreshLater(true). When the portfolio tracks transactions, holding actions go to
 * TradesEditorModel.handleMenuAction; otherwise the trade and split dialogs change the Position
 * directly. Account and transaction dialogs share buildSelectionDialog, which validates through
 * the item's ExceptionFactory and keeps the dialog open until validation passes.
 */
package org.drarivan.app.dataset.portfolio.editor;

import app.dataset.DatasetZipFormat;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterSet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.IdentifierType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.dataset.portfolio.editor.model.PortfolioItemEditor;
import org.drarivan.app.dataset.portfolio.editor.model.TradesEditorModel;

/** All modal dialogs and popup menus used by the portfolio editor. */
public final class PortfolioEditorDialogs {

    /**
     * Receives the portfolio after a dialog has been confirmed, closed or cancelled, so the caller
     * can refresh; every caller in this class checks it for null before running it.
     */
    public interface PortfolioCallback { void run(Portfolio portfolio); }

    // ---------- small shared helpers ----------

    public static void showPopupMenu(View anchor, boolean allowAllOptions, PopupMenu.OnMenuItemClickListener listener) {
        // Shows the shared portfolio-item popup anchored to the given view. The edit and delete
        // entries appear only when allowAllOptions is true; both callers in this class pass false,
        // so those entries stay hidden there. The listener's boolean result tells the menu whether
        // the click was handled.
        UiHelper.PopupMenuHelper helper = new UiHelper.PopupMenuHelper(anchor);
        helper.inflateMenu(R.menu.pmenu_portfolio_item);
        helper.getMenu().findItem(R.id.menu_transactions_edit).setVisible(allowAllOptions);
        helper.getMenu().findItem(R.id.menu_transactions_delete).setVisible(allowAllOptions);
        helper.setItemClickListener(listener);
        helper.showPopup();
    }

    // ---------- Account editor ----------

    public static void editAccountOf(PortfolioItemEditor pe, String accountType) {
        // Opens the editor for the account that PortfolioItemEditor.accountBalanceFor picks for
        // this type in the host's portfolio; when the dialog finishes, the item editor is
        // scheduled for a refresh.
        showAccountEditorFor(pe.host.getContext(), pe.host.getPortfolio(), accountType,
                portfolio -> markModelChanged(pe, portfolio));
    }

    /**
     * Adapts PortfolioCallback to the item editor; the portfolio argument is not used, only a
     * deferred refresh is requested.
     */
    private static void markModelChanged(PortfolioItemEditor pe, Portfolio portfolio) {
        pe.refreshLater(true);
    }

    /**
     * Shows nothing when no account is found for the type or the portfolio is null. The account is
     * passed as new, so no currency-change warning can follow, and with changeCurrency false the
     * dialog keeps its default outside-tap behaviour.
     */
    public static void showAccountEditorFor(Context context, Portfolio portfolio, String accountType,
                                      PortfolioCallback callback) {
        Accounts.Account account = PortfolioItemEditor.accountBalanceFor(portfolio, accountType);
        if (account != null && portfolio != null) {
            showAccountEditor(context, portfolio, account, true, false, callback,
                    accept -> addAccountIfConfirmed(portfolio, account, accept));
        }
    }

    /**
     * Adding only on confirm means a cancelled editor leaves the account out of the portfolio's
     * accounts.
     */
    private static void addAccountIfConfirmed(Portfolio portfolio, Accounts.Account account, boolean accept) {
        if (accept) {
            portfolio.getOrCreateAccounts().addAccounts(account);
        }
    }

    /**
     * The cash account's currency is read before the dialog opens so that the value left on the
     * account after confirm can be compared with it. Only a CashAccount has a currency here, so
     * other accounts pass null and never warn. changeCurrency goes to buildSelectionDialog, where
     * true stops a tap outside from cancelling.
     */
    public static void showAccountEditor(Context context, Portfolio portfolio, Accounts.Account account,
                                   boolean isNew, boolean changeCurrency, PortfolioCallback callback, UiHelper.ConfirmCallback onConfirm) {
        ParameterSet[] entries = account.getRecords();
        String oldCurrency = (account instanceof Accounts.CashAccount)
                ? ((Accounts.CashAccount) account).getCurrencyCode() : null;
        buildSelectionDialog(context, portfolio, account, account.getTypeName(), changeCurrency, entries, callback,
                accept -> warnAccountCurrencyChange(isNew, oldCurrency, account, context, onConfirm, accept)).dialog.show();
    }

    /**
     * Warns only for an existing cash account whose currency code now differs, compared without
     * regard to case: USD to EUR warns, usd to USD does not. The warning blocks nothing; onConfirm
     * still receives the accept flag afterwards, and a null onConfirm is skipped.
     */
    private static void warnAccountCurrencyChange(boolean isNew, String oldCurrency,
                                                   Accounts.Account account, Context context,
                                                   UiHelper.ConfirmCallback onConfirm, boolean accept) {
        if (!isNew && oldCurrency != null && account instanceof Accounts.CashAccount
                && !oldCurrency.equalsIgnoreCase(((Accounts.CashAccount) account).getCurrencyCode())) {
            UiHelper.showAlert(context, "Warning", "If you change the account currency, all related exchange rates and amounts must be manually adjusted to the new currency.").show();
        }
        if (onConfirm != null) onConfirm.onResult(accept);
    }

    // ---------- Portfolio title editor ----------

    public static void showPortfolioEditor(Context context, Portfolio portfolio, String title, PortfolioCallback callback) {
        // The original title, transaction mode and base currency are captured now so
        // applyPortfolioEdit can tell after confirm what the dialog changed.
        String originalTitle = portfolio.getIdentifier().getId();
        boolean originalEditMode = portfolio.isTrackTransactions();
        String originalCurrencyCode = portfolio.getBaseCurrency();
        // The title lives in its own container rather than on the portfolio, so it is placed ahead
        // of the portfolio's own sets and copied back by hand in applyPortfolioEdit.
        ParameterContainer titleContainer = new ParameterContainer("Portfolio");
        titleContainer.setParameterName("TITLE", "Portfolio");
        Parameter titleParam = titleContainer.addParameter("TITLE:T", "Portfolio Name", DataTypes.textType, portfolio.getIdentifier().getId());
        ParameterSet[] entries = ParameterSet.concat(titleContainer.getSets(), portfolio.getSets());
        ParameterSet.enableAll(entries);
        Dialog dialog = ParameterPanel.createOkDialog(context, title, entries, null,
                () -> applyPortfolioEdit(titleParam, originalTitle, portfolio, originalCurrencyCode,
                        context, originalEditMode, callback));
        // Only OK applies the edit; a tap outside cannot close the dialog by accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /** Applies the portfolio title/base-currency edit and seeds transactions when switching modes. */
    private static void applyPortfolioEdit(Parameter titleParam, String originalTitle,
                                            Portfolio portfolio, String originalCurrencyCode, Context context,
                                            boolean originalEditMode, PortfolioCallback callback) {
        // Any exception stops the remaining steps, including the callback, and is only printed.
        try {
            // The title is applied only when it is non-blank and differs other than in letter
            // case; the same text sets both the identifier's id and its label.
            if (!StringType.isBlank(titleParam.getStringOrNull()) && !originalTitle.equalsIgnoreCase(titleParam.getStringOrNull())) {
                portfolio.getIdentifier().setId(titleParam.getStringOrNull());
                portfolio.getIdentifier().setLabel(titleParam.getStringOrNull());
            }
            // Compares the base currency captured before the dialog with the one now on the
            // portfolio; the warning appears only when positions exist, and the change itself is
            // kept either way.
            if (!CurrencyType.isSameCode(originalCurrencyCode, portfolio.getBaseCurrency()) && portfolio.getPositionCount() != 0) {
                UiHelper.showAlert(context, "Warning", "If you change the portfolio base currency, all exchange rates and amounts in base currency must be re-entered manually.").show();
            }
            String baseCurrency = portfolio.getBaseCurrency();
            // A blank base currency falls back to CurrencyType's default code, used only for the
            // seeded cash account below.
            if (StringType.isBlank(baseCurrency)) baseCurrency = CurrencyType.getDefaultCode();
            // A transaction-tracking portfolio with no accounts gets one cash account in the base
            // currency and one securities account, both named Default.
            if (portfolio.isTrackTransactions() && portfolio.getOrCreateAccounts().getAccountCount() == 0) {
                portfolio.getOrCreateAccounts().addAccounts(
                        new Accounts.CashAccount(baseCurrency, "Default"),
                        new Accounts.SecuritiesAccount("Default"));
            }

            boolean hasPositions = portfolio.getPositionCount() != 0;
            boolean hasTransactions = portfolio.getOrCreateTransactions().getTransactionCount() != 0;
            // Seeds transactions only on the switch into transaction tracking, when none exist yet
            // but positions do; a portfolio that already holds transactions is left unchanged.
            if (portfolio.isTrackTransactions() && !originalEditMode && !hasTransactions && hasPositions) {
                for (Position position : portfolio.getPositions()) {
                    try {
                        // The position's security is refreshed from its dataset when
                        // ContentEnvironment finds one, before the trade is built.
                        DatasetZipFormat.DatasetResult dr = ContentEnvironment.getDataset(position.getSecurity());
                        if (dr != null) portfolio.getOrCreateSecurities().updateSecurity(dr);
                        Transaction.SecurityTrade transaction =
                                (position.getQuantity() >= 0) ? new Transaction.OpeningBalance() : new Transaction.Sell();
                        transaction.applyTrade(portfolio, position);
                        portfolio.getOrCreateTransactions().addTransactions(transaction);
                    } catch (Exception ex) {
                        // A failure for one position is printed and skipped, so the remaining
                        // positions are still seeded.
                        ex.printStackTrace();
                    }
                }
            }
            // Runs only when every earlier step outside the per-position seeding completed without
            // an exception.
            if (callback != null) callback.run(portfolio);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---------- Position / holding dialog ----------

    public static void showPortfolioDetails(Context context, Portfolio portfolio, Position position, PortfolioCallback callback) {
        // When the portfolio tracks transactions, the position fields are read-only and buy, sell,
        // edit and the transactions menu go through TradesEditorModel; otherwise the fields are
        // editable and buy, sell and split change the Position directly.
        boolean editMode = portfolio.isTrackTransactions();
        Identifier security = position.getSecurity();
        ParameterSet[] entries = position.toRecords();
        for (ParameterSet entry : entries) {
            for (Parameter parameter : entry.getParameters()) parameter.setEnabled(!editMode);
        }
        String currencyCode = position.getCurrencyCode();
        // Caption of the form Name (ID), reused for the trade and split dialogs opened from here.
        String title = position.getSecurityName() + " (" + position.getSecurityId() + ")";
        ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, title, "Ok", null);
        // On confirm, a changed currency resets the position's exchange rate.
        builder.bind(entries, null, new org.drarivan.app.dataset.portfolio.editor.PortfolioEditorRunnable(editMode, currencyCode, position, callback, portfolio));
        // All labels are built, but only the set for the current mode is added below; each handler
        // checks editMode again.
        TextView buyLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_buy, "Buy", v -> onBuyClicked(editMode, builder, context, portfolio, security, callback, position, title, v));
        TextView sellLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_sell, "Sell", (View v) -> onSellClicked(editMode, builder, context, portfolio, security, callback, position, title, v));
        TextView splitLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_split, "Split", v -> onSplitClicked(editMode, context, portfolio, position, title, callback, v));
        // This label is its own popup anchor, so its listener is set once the variable exists.
        TextView transactionsLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_transactions, null, null);
        transactionsLabel.setOnClickListener(v -> onTransactionsClicked(editMode, transactionsLabel, builder, context, portfolio, security, callback, v));
        TextView editLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_edit, null, v -> onEditClicked(editMode, builder, context, portfolio, security, callback, v));
        TextView detailsLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_details, null, v -> onDetailsClicked(portfolio, security, context, callback, v));
        // Transaction mode shows buy, sell, transactions, edit and details; position mode shows
        // buy, sell and split.
        if (editMode) builder.panel.addViews(buyLabel, sellLabel, transactionsLabel, editLabel, detailsLabel);
        else builder.panel.addViews(buyLabel, sellLabel, splitLabel);
        // Tapping outside cannot cancel; closing goes through Ok, which runs the currency check
        // bound above.
        builder.dialog.setCanceledOnTouchOutside(false);
        builder.dialog.show();
    }

    /**
     * In transaction mode the holdings dialog closes and a buy for this security starts through
     * TradesEditorModel; in position mode it stays open and showTradeDialog edits the Position.
     * The same callback is passed on in both cases.
     */
    private static void onBuyClicked(boolean editMode, ParameterPanel.ParameterDialogBuilder builder,
                                      Context context, Portfolio portfolio, Identifier security,
                                      PortfolioCallback callback, Position position, String title, View v) {
        if (editMode) builder.dialog.dismiss();
        if (editMode) TradesEditorModel.handleMenuAction(context, R.id.menu_transactions_buy, portfolio, security, callback);
        else showTradeDialog(context, portfolio, position, title, true, callback);
    }

    /**
     * Sell counterpart of onBuyClicked: the sell menu id in transaction mode, showTradeDialog with
     * isBuy false otherwise.
     */
    private static void onSellClicked(boolean editMode, ParameterPanel.ParameterDialogBuilder builder,
                                       Context context, Portfolio portfolio, Identifier security,
                                       PortfolioCallback callback, Position position, String title, View v) {
        if (editMode) builder.dialog.dismiss();
        if (editMode) TradesEditorModel.handleMenuAction(context, R.id.menu_transactions_sell, portfolio, security, callback);
        else showTradeDialog(context, portfolio, position, title, false, callback);
    }

    /**
     * Does nothing in transaction mode, where the split label is not added.
     */
    private static void onSplitClicked(boolean editMode, Context context, Portfolio portfolio, Position position, String title, PortfolioCallback callback, View v) {
        if (!editMode) showSplitDialog(context, portfolio, position, title, callback);
    }

    /**
     * Starts the edit action for this security only in transaction mode; in position mode the
     * click has no effect.
     */
    private static void onEditClicked(boolean editMode, ParameterPanel.ParameterDialogBuilder builder,
                                       Context context, Portfolio portfolio, Identifier security,
                                       PortfolioCallback callback, View v) {
        if (editMode) builder.dialog.dismiss();
        if (editMode) TradesEditorModel.handleMenuAction(context, R.id.menu_transactions_edit, portfolio, security, callback);
    }

    /**
     * Looks the security up in the portfolio's collection and shows its details; if the collection
     * has no entry for it, the click does nothing.
     */
    private static void onDetailsClicked(Portfolio portfolio, Identifier security, Context context, PortfolioCallback callback, View v) {
        SecurityCollection.Security findSecurity = portfolio.getOrCreateSecurities().getSecurity(security);
        if (findSecurity != null) showTransactionDetails(context, portfolio, findSecurity, callback);
    }

    /**
     * Asks for the ratio as text of two numbers separated by a colon, prefilled with 2:1, and
     * applies it to the position on confirm.
     */
    public static void showSplitDialog(Context context, Portfolio portfolio, Position position, String title, PortfolioCallback callback) {
        ParameterContainer ratioContainer = new ParameterContainer("PS");
        ratioContainer.setParameterName("P", "Transaction");
        Parameter splitParam = ratioContainer.addParameter("P:SR", "Split Ratio", DataTypes.textType, "2:1");
        ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, title, "Apply Split", null);
        builder.bind(ratioContainer.getSets(), null, () -> applySplitRatio(splitParam, position, callback, portfolio, context));
        builder.dialog.show();
    }

    /**
     * The factor is the first number divided by the second: with 2:1 and a position of 100 at 50,
     * the factor is 2, so the price becomes 25 and the quantity 200, keeping quantity times price
     * at 5000; 1:4 gives factor 0.25. Text that parsePair cannot read throws before either setter
     * runs, and its message is shown in an Error alert. The exchange rate is not touched.
     */
    private static void applySplitRatio(Parameter splitParam, Position position, PortfolioCallback callback, Portfolio portfolio, Context context) {
        try {
            double[] ratio = DoubleType.parsePair(splitParam.getStringOrNull(), ':');
            position.setPrice(position.getPrice() / (ratio[0] / ratio[1]));
            position.setQuantity(position.getQuantity() * (ratio[0] / ratio[1]));
            if (callback != null) callback.run(portfolio);
        } catch (Exception exception) {
            UiHelper.showAlert(context, "Error", exception.getMessage()).show();
        }
    }

    /**
     * Quantity and price start empty and the exchange rate at 1.0; the Buy or Sell button runs
     * applyTrade against the given position.
     */
    public static void showTradeDialog(Context context, Portfolio portfolio, Position position, String title, boolean isBuy, PortfolioCallback callback) {
        ParameterContainer tradeContainer = new ParameterContainer("PS");
        tradeContainer.setParameterName("P", "Transaction");
        Parameter qtyParam = tradeContainer.addParameter("P:QTY", "Quantity", DataTypes.numberType, null);
        Parameter priceParam = tradeContainer.addParameter("P:PRC", "Price", DataTypes.numberType, null);
        Parameter exRateParam = tradeContainer.addParameter("P:EXR", "Exchange Rate", DataTypes.numberType, 1.0);
        ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, title, isBuy ? "Buy" : "Sell", null);
        builder.bind(tradeContainer.getSets(), null,
                () -> applyTrade(position, qtyParam, priceParam, exRateParam, isBuy, callback, portfolio, context));
        builder.dialog.show();
    }

    /**
     * Folds one trade into the position with a single setPosition call, then runs the callback. An
     * input error throws before the position is touched; its stack trace is printed and its
     * message shown in an Error alert.
     */
    private static void applyTrade(Position position, Parameter qtyParam, Parameter priceParam, Parameter exRateParam, boolean isBuy, PortfolioCallback callback, Portfolio portfolio, Context context) {
        try {
            // The position's current quantity, price and rate are the basis of every branch below.
            double originalQuantity = position.getQuantity();
            double originalPrice = position.getPrice();
            double originalExchangeRate = position.getExchangeRate();
            Double quantity = qtyParam.getDouble();
            Double price = priceParam.getDouble();
            Double exchangeRate = exRateParam.getDouble();
            // Each input must pass isNumber; quantity and exchange rate must also be above zero,
            // while price has no range check.
            if (!DoubleType.isNumber(quantity) || !DoubleType.isNumber(price) || !DoubleType.isNumber(exchangeRate) || quantity <= 0 || exchangeRate <= 0)
                throw new IllegalArgumentException("Invalid input data.");
            // A position at zero is opened from the trade alone: a sell opens a short of the
            // entered size, e.g. selling 40 from zero gives -40 at the entered price and rate. The
            // callback runs before the method returns here, so it is not reached twice on this
            // path.
            if (originalQuantity == 0) {
                position.setPosition(isBuy ? quantity : -quantity, price, exchangeRate);
                if (callback != null) callback.run(portfolio);
                return;
            } else if (isBuy) {
                // A buy onto a long adds to it: the price is weightedMean of the two lots rounded
                // to 4 places and the rate is blendedCost rounded to 8. A buy onto a short covers
                // it: buying more than the short flips it long at the entered price and rate, e.g.
                // -40 at 10 plus a buy of 50 at 12 gives 10 at 12; otherwise the old price and
                // rate stay, e.g. a buy of 30 gives -10 at 10, and buying exactly 40 leaves 0 at
                // 10.
                position.setPosition(
                        originalQuantity + quantity,
                        (originalQuantity > 0) ? DoubleType.round(PortfolioReturnProcessor.weightedMean(originalQuantity, originalPrice, quantity, price), 4) : (quantity > -originalQuantity) ? price : originalPrice,
                        (originalQuantity > 0) ? DoubleType.round(PortfolioReturnProcessor.blendedCost(originalQuantity, originalPrice, originalExchangeRate, quantity, price, exchangeRate), 8) : (quantity > -originalQuantity) ? exchangeRate : originalExchangeRate);
            } else {
                // A sell mirrors the buy: onto a short it extends it, with the short's size made
                // positive for weightedMean and blendedCost; from a long, selling more than held
                // flips to a short at the entered price and rate, e.g. 40 at 10 selling 50 at 12
                // gives -10 at 12, while selling 30 gives 10 at 10.
                position.setPosition(
                        originalQuantity - quantity,
                        (originalQuantity < 0) ? DoubleType.round(PortfolioReturnProcessor.weightedMean(-originalQuantity, originalPrice, quantity, price), 4) : (quantity > originalQuantity) ? price : originalPrice,
                        (originalQuantity < 0) ? DoubleType.round(PortfolioReturnProcessor.blendedCost(-originalQuantity, originalPrice, originalExchangeRate, quantity, price, exchangeRate), 8) : (quantity > originalQuantity) ? exchangeRate : originalExchangeRate);
            }
            if (callback != null) callback.run(portfolio);
        } catch (Exception exception) {
            exception.printStackTrace();
            UiHelper.showAlert(context, "Error", exception.getMessage()).show();
        }
    }

    /**
     * Both symbols are dataset identifiers and start empty; Cancel only closes the dialog.
     */
    public static void showChangeTickerDialog(Context context, Portfolio portfolio, PortfolioCallback callback) {
        ParameterContainer tickerContainer = new ParameterContainer("Ticker");
        tickerContainer.setParameterName("T", "Settings");
        Parameter oldParam = tickerContainer.addParameter("T:O", "Old Ticker Symbol", DataTypes.identifierType, null);
        Parameter newParam = tickerContainer.addParameter("T:N", "New Ticker Symbol", DataTypes.identifierType, null);
        ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, "Change Ticker Symbol", "Ok", "Cancel");
        builder.bind(tickerContainer.getSets(), null, () -> applyTickerChange(oldParam, newParam, portfolio, callback, context));
        builder.negativeClickListener = view -> dismissDialog(builder, view);
        builder.dialog.show();
    }

    /**
     * Acts only when both symbols are filled: SecurityCollection.replaceSecurity is applied to the
     * portfolio's transactions with the old and new identifiers, then the callback runs and a
     * short Successful toast appears. With either field empty nothing happens and no message is
     * shown; exceptions are only printed.
     */
    private static void applyTickerChange(Parameter oldParam, Parameter newParam, Portfolio portfolio, PortfolioCallback callback, Context context) {
        try {
            if (!oldParam.isNull() && !newParam.isNull()) {
                SecurityCollection.replaceSecurity(portfolio.getOrCreateTransactions(), (Identifier) oldParam.getValue(), (Identifier) newParam.getValue());
                if (callback != null) callback.run(portfolio);
                Toast.makeText(context, "Successful", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancel only dismisses, so no callback runs from it.
     */
    private static void dismissDialog(ParameterPanel.ParameterDialogBuilder builder, View view) {
        builder.dialog.dismiss();
    }

    // ---------- Security (transaction) dialogs ----------

    public static void showSecurityEditorFor(PortfolioItemEditor pe, String transactionType, Identifier identifier) {
        // Opens a new transaction of the given type for the security and schedules an editor
        // refresh once the dialog ends.
        showSecurityEditorByName(pe.host.getContext(), pe.host.getPortfolio(), transactionType, identifier,
                portfolio -> markDirtyAfterChange(pe, portfolio));
    }

    /**
     * Same refresh adapter as markModelChanged, used for the new-transaction editor.
     */
    private static void markDirtyAfterChange(PortfolioItemEditor pe, Portfolio portfolio) {
        pe.refreshLater(true);
    }

    /**
     * PortfolioItemEditor.transactionFromType supplies the transaction; a null result makes
     * showSecurityDialog return without showing anything.
     */
    public static void showSecurityEditorByName(Context context, Portfolio portfolio, String transactionType, Identifier security, PortfolioCallback callback) {
        Transaction transaction = PortfolioItemEditor.transactionFromType(portfolio, transactionType);
        showSecurityDialog(context, portfolio, transaction, security, callback);
    }

    /**
     * Prepares a new transaction before showing it. A security-owning transaction gets the
     * security, which is added to the portfolio's collection with no dataset if it is missing, so
     * the settings lookup in the dialog can find it. onPortfolioChanged runs here with true and
     * again in showSecurityDetails with false.
     */
    public static void showSecurityDialog(Context context, Portfolio portfolio, Transaction transaction, Identifier security, PortfolioCallback callback) {
        if (transaction == null || portfolio == null) return;
        if (transaction instanceof Transaction.SecurityOwner) {
            ((Transaction.SecurityOwner) transaction).setSecurity(security);
            SecurityCollection securities = portfolio.getOrCreateSecurities();
            if (!securities.containsSecurity(security)) securities.addSecurity(security, null);
        }
        transaction.onPortfolioChanged(portfolio, true);
        showSecurityDetails(context, portfolio, transaction, false, callback,
                accept -> addTransactionIfConfirmed(portfolio, transaction, accept));
    }

    /**
     * Confirm-only add: a cancelled new transaction never enters the portfolio's transactions.
     */
    private static void addTransactionIfConfirmed(Portfolio portfolio, Transaction transaction, boolean accept) {
        if (accept) portfolio.getOrCreateTransactions().addTransactions(transaction);
    }

    /**
     * Opens a transaction already in the portfolio, so no confirm action is passed and nothing is
     * added; readOnly true only stops outside taps from closing the dialog, and the editor
     * refreshes afterwards.
     */
    public static void showSecurityDetailsFor(PortfolioItemEditor pe, Transaction transaction) {
        showSecurityDetails(pe.host.getContext(), pe.host.getPortfolio(), transaction, true,
                portfolio -> markDirtyOnClose(pe, portfolio), null);
    }

    private static void markDirtyOnClose(PortfolioItemEditor pe, Portfolio portfolio) {
        pe.refreshLater(true);
    }

    /**
     * Shows a transaction in the shared selection dialog, marking it confirmed first. For a
     * security-owning transaction, buy, sell, a transactions menu and a settings label are added
     * when a security is set; without one only the settings label is shown, renamed Security
     * Settings. readOnly reaches buildSelectionDialog, where it only controls outside-tap cancel.
     */
    public static void showSecurityDetails(Context context, Portfolio portfolio, Transaction transaction, boolean readOnly, PortfolioCallback callback, UiHelper.ConfirmCallback onConfirm) {
        transaction.onPortfolioChanged(portfolio, false);
        transaction.setConfirmed(true);
        ParameterSet[] entries = transaction.getEntries();
        ParameterPanel.ParameterDialogBuilder builder = buildSelectionDialog(context, portfolio, transaction, transaction.getDisplayName(), readOnly, entries, callback, onConfirm);
        if (transaction instanceof Transaction.SecurityOwner) {
            // One toast is created up front and shared by the handlers, which show it when the
            // transaction has no security.
            Toast toast = Toast.makeText(context, "Security is not selected.", Toast.LENGTH_SHORT);
            // Checked once when the dialog opens; the handlers read the security again when
            // clicked.
            boolean isSecurityLabel = ((Transaction.SecurityOwner) transaction).getSecurity() != null;
            TextView buyLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_buy, "Buy", v -> onSecurityBuyClicked(builder, transaction, toast, context, portfolio, callback, v));
            TextView sellLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_sell, "Sell", v -> onSecuritySellClicked(builder, transaction, toast, context, portfolio, callback, v));
            TextView optionsLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_transactions, null, null);
            optionsLabel.setOnClickListener(v -> showSecurityMenuFor(optionsLabel, builder, transaction, toast, context, portfolio, callback, v));
            TextView settingsLabel = UiHelper.createClickableLabel(context, R.drawable.icon_dialog_details, null, v -> onSecuritySettingsClicked(transaction, toast, portfolio, context, callback, v));
            if (isSecurityLabel) builder.panel.addViews(buyLabel, sellLabel, optionsLabel, settingsLabel);
            else { settingsLabel.setText("Security Settings"); builder.panel.addViews(settingsLabel); }
        }
        builder.dialog.show();
    }

    /**
     * Closes this dialog and starts a buy for the transaction's security through
     * TradesEditorModel. With no security the toast is shown, but the buy is still started with a
     * null security.
     */
    private static void onSecurityBuyClicked(ParameterPanel.ParameterDialogBuilder builder,
                                              Transaction transaction, Toast alertIfNoSecurity, Context context,
                                              Portfolio portfolio, PortfolioCallback callback, View v) {
        builder.dialog.dismiss();
        Identifier security = ((Transaction.SecurityOwner) transaction).getSecurity();
        boolean alertNow = security == null;
        if (alertNow) alertIfNoSecurity.show();
        TradesEditorModel.handleMenuAction(context, R.id.menu_transactions_buy, portfolio, security, callback);
    }

    /**
     * Sell counterpart of onSecurityBuyClicked, with the same null-security toast.
     */
    private static void onSecuritySellClicked(ParameterPanel.ParameterDialogBuilder builder,
                                               Transaction transaction, Toast alertIfNoSecurity, Context context,
                                               Portfolio portfolio, PortfolioCallback callback, View v) {
        builder.dialog.dismiss();
        Identifier security = ((Transaction.SecurityOwner) transaction).getSecurity();
        boolean alertNow = security == null;
        if (alertNow) alertIfNoSecurity.show();
        TradesEditorModel.handleMenuAction(context, R.id.menu_transactions_sell, portfolio, security, callback);
    }

    /**
     * Leaves the dialog open and shows the security's details when the portfolio's collection
     * finds it; with no security the toast appears and the lookup is still attempted.
     */
    private static void onSecuritySettingsClicked(Transaction transaction, Toast alertIfNoSecurity, Portfolio portfolio, Context context, PortfolioCallback callback, View v) {
        Identifier security = ((Transaction.SecurityOwner) transaction).getSecurity();
        boolean alertNow = security == null;
        if (alertNow) alertIfNoSecurity.show();
        SecurityCollection.Security findSecurity = portfolio.getOrCreateSecurities().getSecurity(security);
        if (findSecurity != null) showTransactionDetails(context, portfolio, findSecurity, callback);
    }

    /**
     * Popup with edit and delete hidden; the cash entry returns false and leaves the dialog open,
     * any other entry closes it and passes its id to TradesEditorModel with the current security.
     */
    static void showSecurityMenuFor(TextView optionsLabel, ParameterPanel.ParameterDialogBuilder builder,
                                             Transaction transaction, Toast alertIfNoSecurity, Context context,
                                             Portfolio portfolio, PortfolioCallback callback, View v) {
        showPopupMenu(optionsLabel, false, item -> {
            if (item.getItemId() == R.id.menu_transactions_cash) return false;
            builder.dialog.dismiss();
            Identifier security = ((Transaction.SecurityOwner) transaction).getSecurity();
            boolean alertNow = security == null;
            if (alertNow) alertIfNoSecurity.show();
            TradesEditorModel.handleMenuAction(context, item.getItemId(), portfolio, security, callback);
            return true;
        });
    }

    // ---------- Exchange rates / cash-account inspector ----------

    public static void showExchangeRates(Context context, Portfolio portfolio, PortfolioCallback callback) {
        try {
            // Entries are sorted by their natural order before display; an empty list gets a toast
            // and no dialog.
            SecurityCollection.ExchangeRateEntry[] elements = portfolio.getOrCreateSecurities().getExchangeRates().getAllExchangeRates();
            Arrays.sort(elements);
            if (elements.length == 0) { Toast.makeText(context, "Exchange rates not found.", Toast.LENGTH_SHORT).show(); return; }
            UiHelper.showChoiceDialog(context, "Exchange Rates", elements, false,
                    selected -> {
                        try {
                            // Acts only on exactly one selected exchange-rate entry; the Close
                            // dialog shows that entry's fields and runs the callback when closed.
                            if (selected.length == 1 && selected[0] instanceof SecurityCollection.ExchangeRateEntry) {
                                SecurityCollection.ExchangeRateEntry item = (SecurityCollection.ExchangeRateEntry) selected[0];
                                ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, "" + item, "Close", null);
                                builder.bind(item.getSets(), null, () -> notifyDone(callback, portfolio));
                                builder.dialog.show();
                            }
                        } catch (Exception exception) { exception.printStackTrace(); }
                    }).show();
        } catch (Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Shared close action for the exchange-rate dialog; a null callback is skipped.
     */
    private static void notifyDone(PortfolioCallback callback, Portfolio portfolio) {
        if (callback != null) callback.run(portfolio);
    }

    /**
     * Cash accounts are updated from the portfolio before the security's sets are read, so the
     * dialog reflects the current portfolio; the caption is the security's text form.
     */
    public static void showTransactionDetails(Context context, Portfolio portfolio, SecurityCollection.Security security, PortfolioCallback callback) {
        security.updateCashAccounts(portfolio);
        ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, "" + security, "Close", null);
        builder.bind(security.getSets(), null, () -> notifyClosed(callback, portfolio));
        builder.dialog.show();
    }

    private static void notifyClosed(PortfolioCallback callback, Portfolio portfolio) {
        if (callback != null) callback.run(portfolio);
    }

    // ---------- Security picker ----------

    public static void showSecurityPicker(Context context, Portfolio portfolio, PortfolioCallback callback) {
        try {
            // Every security in the collection is listed in sorted order; an empty collection
            // still opens the choice dialog.
            SecurityCollection.Security[] elements = portfolio.getOrCreateSecurities().getSecurities();
            Arrays.sort(elements);
            UiHelper.showChoiceDialog(context, "Securities", elements, false, selected -> {
                // Only a single selected security opens its details.
                if (selected.length == 1 && selected[0] instanceof SecurityCollection.Security) {
                    showTransactionDetails(context, portfolio, (SecurityCollection.Security) selected[0], callback);
                }
            }).show();
        } catch (Exception exception) { exception.printStackTrace(); }
    }

    // ---------- Generic positions / holdings ----------

    public static ParameterPanel.ParameterDialogBuilder buildSelectionDialog(Context context, Portfolio portfolio,
                                                                 Portfolio.ExceptionFactory exceptionFactory,
                                                                 String caption, boolean allowEditCheckBoxes, ParameterSet[] elements,
                                                                 PortfolioCallback callback, UiHelper.ConfirmCallback confirmCallback) {
        // Shared dialog for accounts and transactions: the item passed as exceptionFactory
        // validates on Ok, value changes go to onHoldingSelected, and cancel still runs the
        // callback. allowEditCheckBoxes true only stops outside taps from cancelling.
        ParameterPanel.ParameterDialogBuilder builder = new ParameterPanel.ParameterDialogBuilder(context, caption, "Ok", null);
        ParameterSet.enableAll(elements);
        // Every field of a transaction or an account must be filled but its note (TX:Note, AC:Note) and a field
        // labelled optional (the security of an income or expense).
        for (ParameterSet set : elements) for (Parameter p : set.getParameters())
            if ("Note".equals(p.getIdentifier().getId()) || p.getIdentifier().getLabel().endsWith("(Optional)")) p.setRequired(false);
        // Ok does not close the dialog by itself; onDialogAction dismisses it only after
        // validation passes.
        builder.dismissOnConfirm = false;
        builder.bind(elements, (parameter, oldValue, newValue) -> onHoldingSelected(portfolio, parameter, oldValue, newValue),
                () -> onDialogAction(exceptionFactory, portfolio, context, confirmCallback, callback, builder));
        // A cancel, by back press or outside tap, still runs the callback so the caller refreshes.
        builder.dialog.setOnCancelListener(dialog -> onDialogCancel(callback, portfolio, dialog));
        if (allowEditCheckBoxes) builder.dialog.setCanceledOnTouchOutside(false);
        return builder;
    }

    /**
     * Asks the factory for a Throwable describing what is wrong with the item in this portfolio.
     * With one, its message is shown, onConfirm is skipped and the dialog stays open for
     * correction; without one, onConfirm receives true and the dialog closes. The callback runs in
     * both cases. If anything in the try throws, it is printed and, as throwable is still null,
     * the dialog closes.
     */
    private static void onDialogAction(Portfolio.ExceptionFactory exceptionFactory, Portfolio portfolio, Context context,
                                        UiHelper.ConfirmCallback confirmCallback, PortfolioCallback callback,
                                        ParameterPanel.ParameterDialogBuilder builder) {
        Throwable throwable = null;
        try {
            if (exceptionFactory != null) throwable = exceptionFactory.create(portfolio);
            if (throwable != null) UiHelper.showAlert(context, "Error", throwable.getMessage()).show();
            if (throwable == null && confirmCallback != null) confirmCallback.onResult(true);
            if (callback != null) callback.run(portfolio);
        } catch (Exception exception) { exception.printStackTrace(); }
        if (throwable == null) builder.dialog.dismiss();
    }

    /**
     * Refresh on cancel; the dialog argument is unused.
     */
    private static void onDialogCancel(PortfolioCallback callback, Portfolio portfolio, DialogInterface dialog) {
        if (callback != null) callback.run(portfolio);
    }

    /**
     * When a dataset-identifier field is set to a dataset handle, the portfolio's security record
     * is updated from that dataset at once, before Ok. Other parameters and values are ignored,
     * and failures are only printed.
     */
    private static void onHoldingSelected(Portfolio portfolio, Parameter parameter, Object oldValue, Object newValue) {
        try {
            if (parameter.getType() instanceof IdentifierType.DatasetIdentifierType && (newValue instanceof DatasetZipFormat.DatasetHandle)) {
                DatasetZipFormat.DatasetResult datasetResult = ((DatasetZipFormat.DatasetHandle) newValue).getResult();
                portfolio.getOrCreateSecurities().updateSecurity(datasetResult);
            }
        } catch (Exception exception) { exception.printStackTrace(); }
    }

    // ---------- Listener targets ----------

    private static class PortfolioEditorRunnable implements Runnable {
        /**
         * Values captured when the holdings dialog opens; currencyCode is the position's currency
         * at that moment and is the baseline for the check on Ok.
         */
        private final boolean editMode; private final String currencyCode; private final Position position; private final PortfolioCallback callback; private final Portfolio portfolio;
        PortfolioEditorRunnable(boolean editMode, String currencyCode, Position position, PortfolioCallback callback, Portfolio portfolio) { this.editMode = editMode; this.currencyCode = currencyCode; this.position = position; this.callback = callback; this.portfolio = portfolio; }
        /**
         * Bound as the Ok action of the holdings dialog in showPortfolioDetails.
         */
        @Override public void run() { checkCurrencyChange(editMode, currencyCode, position, callback, portfolio); }
    }

    /**
     * In transaction mode nothing happens, not even the callback. Otherwise a currency code that
     * now differs from the one captured at opening resets the position's last exchange rate, and
     * the callback runs whether or not it changed.
     */
    static void checkCurrencyChange(boolean editMode, String currencyCode, Position position, PortfolioCallback callback, Portfolio portfolio) {
        if (!editMode && !CurrencyType.isSameCode(currencyCode, position.getCurrencyCode())) position.resetLastExchangeRate();
        if (!editMode && callback != null) callback.run(portfolio);
    }

    /**
     * The label is shown only in transaction mode and this guard repeats that check; the menu
     * keeps edit and delete hidden.
     */
    static void onTransactionsClicked(boolean editMode, TextView optionsLabel, ParameterPanel.ParameterDialogBuilder builder, Context context, Portfolio portfolio, Identifier security, PortfolioCallback callback, View v) {
        if (!editMode) return;
        showPopupMenu(optionsLabel, false, item -> onOptionMenuItem(builder, context, portfolio, security, callback, item));
    }

    /**
     * The cash entry returns false and is not handled here, leaving the holdings dialog open; any
     * other entry closes it and hands its id to TradesEditorModel for this security.
     */
    private static boolean onOptionMenuItem(ParameterPanel.ParameterDialogBuilder builder, Context context, Portfolio portfolio, Identifier security, PortfolioCallback callback, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_transactions_cash) return false;
        builder.dialog.dismiss();
        TradesEditorModel.handleMenuAction(context, menuItem.getItemId(), portfolio, security, callback);
        return true;
    }

}
