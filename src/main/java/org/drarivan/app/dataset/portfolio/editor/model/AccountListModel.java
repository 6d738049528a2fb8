/*
 * Drives an expandable list of the portfolio's accounts with a single group, the portfolio itself,
 * whose children are the accounts. The accounts array is replaced when loadPortfolio posts
 * loadAccounts to a Handler, and every row getter reads that array afterwards. Row text shows cash
 * balances with exchange rates, or securities returns taken from a report summary. The options
 * menu starts cash transactions or account creation through PortfolioEditorDialogs, switches
 * editor tabs, and removes checked accounts that have no transactions. Checking items shows or
 * hides that removal entry, and saving in the account editor schedules a refresh.
 */
package org.drarivan.app.dataset.portfolio.editor.model;

import app.model.Identifier;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Date;

import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;

import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.dataset.analytics.PortfolioAnalyticsActivity;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorActivity;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorFragment;

public class AccountListModel
extends PortfolioItemEditor {
    /**
     * Screen identifier passed to the superclass constructor. It is assigned once in the static
     * block.
     */
    public static Identifier SCREEN;
    /**
     * Starts empty so that counts and lookups work before the first load. It is replaced as a
     * whole, never changed in place.
     */
    private Accounts.Account[] accounts = new Accounts.Account[0];

    /**
     * The argument is ignored; any change just requests a refresh.
     */
    private void onPortfolioChanged(Portfolio portfolio) {
        this.refreshLater(true);
    }

    /**
     * Runs on the Handler's thread. The array is swapped before the list refresh so the refreshed
     * list sees the new length.
     */
    private void loadAccounts(Portfolio portfolio) {
        this.accounts = portfolio.getOrCreateAccounts().getAccounts(true);
        this.host.getListView().refresh();
    }

    @Override
    public int getChildrenCount(int n) {
        // With no portfolio this reports no children, even if an older accounts array is still
        // held.
        return this.host.getPortfolio() == null ? 0 : this.accounts.length;
    }

    /**
     * For a cash account in USD with base currency EUR, the text is the balance followed by the
     * USD/EUR rate and its date. If no rate is known, a warning appears instead. Securities
     * accounts show a return breakdown, and other types show "-".
     */
    @Override
    public CharSequence getChildText(int n, int n2) {
        Accounts.Account account = this.getChild(n, n2);
        Portfolio portfolio = this.host.getPortfolio();
        String string = portfolio.getBaseCurrency();
        boolean blank = StringType.isBlank(string);
        CharSequence fallback = "-";
        // A blank base currency becomes "-", so pair labels read e.g. "USD/-" and the
        // same-currency check compares against "-".
        if (blank) {
            string = "-";
        }
        if (account instanceof Accounts.CashAccount) {
            Accounts.CashAccount cashAccount = (Accounts.CashAccount) account;
            String currencyCode = cashAccount.getCurrencyCode();
            boolean sameCurrency = CurrencyType.isSameCode(currencyCode, string);
            CurrencyAmount exchangeRate = cashAccount.getExchangeRate();
            if (exchangeRate != null) {
                exchangeRate.getValue();
            }
            Date rateDate = portfolio.getOrCreateSecurities().getExchangeRateDate(currencyCode, string);
            // Both rate and date come from the portfolio's securities for the account currency
            // against the base currency.
            Number rate = portfolio.getOrCreateSecurities().getExchangeRate(currencyCode, string);
            CharSequence balanceText = PortfolioItemEditor.buildLabel(this.context, false, 1.0f, "Balance: ", currencyCode, cashAccount.getBalance());
            CharSequence rateText = PortfolioItemEditor.formatDateAndRate(this.context, true, 1.0f, currencyCode + "/" + string, rateDate,
                    rate == null ? 0.0 : rate.doubleValue());
            CharSequence exchangeText = rate == null ? PortfolioItemEditor.warningText(this.context, currencyCode + "/" + string + " exchange rate not available.")
                    : rateText;
            // The exchange rate is only shown for accounts in a foreign currency.
            return TextUtils.concat(balanceText, sameCurrency ? "" : exchangeText);
        }
        if (account instanceof Accounts.SecuritiesAccount) {
            // The summary is looked up by the account's entity id; when none exists, "-" is shown.
            PortfolioReport.ReportSummary reportSummary = PortfolioItemEditor.findProcessorData(portfolio, account.toEntity());
            return TextUtils.concat(reportSummary != null ? buildReturnBreakdown(reportSummary, string, true, false) : fallback);
        }
        return "-";
    }

    @Override
    public int getChildId(int n, int n2) {
        // The icon id comes from the account via iconForBalance, with false as its flag.
        return iconForBalance(this.getChild(n, n2), false);
    }

    @Override
    public CharSequence getChildSubtext(int n, int n2) {
        Accounts.Account account = this.getChild(n, n2);
        // A blank name gives just the type name; otherwise the text reads like "Type  |  Name".
        return TextUtils.concat((CharSequence[])new CharSequence[]{account.getTypeName(), StringType.isBlank(account.getName()) ? "" : QuoteText.plainText(this.context, "  |  "), StringType.isBlank(account.getName()) ? "" : account.getName()});
    }

    @Override
    public CharSequence getChildDetail(int n, int n2) {
        CurrencyAmount currencyAmount;
        Accounts.Account account = this.getChild(n, n2);
        if (account instanceof Accounts.CashAccount) {
            currencyAmount = ((Accounts.CashAccount)account).getValue(this.host.getPortfolio());
        } else {
            if (!(account instanceof Accounts.SecuritiesAccount)) {
                return null;
            }
            // Securities accounts show a zero amount in the base currency here rather than a
            // computed value.
            currencyAmount = new CurrencyAmount(0, this.host.getPortfolio().getBaseCurrency());
        }
        return PortfolioItemEditor.formatTextValue(this.context, 1.0f, currencyAmount);
    }

    @Override
    public CharSequence getGroupSubtext(int n, int n2) {
        Accounts.Account account = this.getChild(n, n2);
        Portfolio portfolio = this.host.getPortfolio();
        if (account instanceof Accounts.CashAccount) {
            CurrencyAmount currencyAmount = ((Accounts.CashAccount)account).getValue(this.host.getPortfolio());
            return PortfolioItemEditor.formatNumberValue(this.context, 1.0f, currencyAmount);
        }
        if (account instanceof Accounts.SecuritiesAccount) {
            PortfolioReport.ReportSummary reportSummary = PortfolioItemEditor.findProcessorData(portfolio, account.toEntity());
            CurrencyAmount currencyAmount = new CurrencyAmount(reportSummary == null ? 0.0 : reportSummary.beginning, portfolio.getBaseCurrency());
            return PortfolioItemEditor.formatNumberValue(this.context, 1.0f, currencyAmount);
        }
        return null;
    }

    @Override
    public CharSequence getGroupTitle(int n) {
        return null;
    }

    @Override
    public CharSequence getGroupDescription(int n) {
        return PortfolioItemEditor.buildPortfolioSummary(this.context, this.host.getPortfolio(), true);
    }

    @Override
    public CharSequence getFooterText(int n) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // At most one group, so the group index passed to other methods is always 0 when rows
        // exist.
        return this.host.getPortfolio() == null ? 0 : 1;
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(2131623947, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        Portfolio portfolio = this.host.getPortfolio();
        PortfolioEditorFragment.EditorItemAdapter editorItemAdapter = this.host.getAdapter();
        // Handled ids return true and unknown ids return false. One id leaves the switch and
        // reaches the cash-account editor call below.
        switch (menuItem.getItemId()) {
            default: {
                return false;
            }
            case 2131296545: {
                PortfolioEditorDialogs.showSecurityEditorFor(this, "TRANSACTION_CASH_WITHDRAW", null);
                return true;
            }
            case 2131296544: {
                PortfolioEditorDialogs.editAccountOf(this, "ACCOUNT_SECURITIES");
                return true;
            }
            case 2131296542: {
                if (this.host.getActivity() instanceof PortfolioEditorActivity) {
                    ((PortfolioEditorActivity)this.host.getActivity()).openTab(PortfolioEditorActivity.EditorTab.Trade);
                }
                return true;
            }
            case 2131296541: {
                if (this.host.getActivity() instanceof PortfolioEditorActivity) {
                    ((PortfolioEditorActivity)this.host.getActivity()).openTab(PortfolioEditorActivity.EditorTab.Analytics);
                }
                return true;
            }
            case 2131296540: {
                PortfolioEditorDialogs.showSecurityEditorFor(this, "TRANSACTION_CASH_INCOME", null);
                return true;
            }
            case 2131296539: {
                PortfolioEditorDialogs.showSecurityEditorFor(this, "TRANSACTION_CASH_EXPENSE", null);
                return true;
            }
            case 2131296538: {
                PortfolioEditorDialogs.showSecurityEditorFor(this, "TRANSACTION_CASH_DEPOSIT", null);
                return true;
            }
            case 2131296537: {
                // Without a portfolio or adapter nothing is removed, but the item still counts as
                // handled.
                if (portfolio != null && editorItemAdapter != null) {
                    try {
                        // Only accounts without linked transactions are removed.
                        for (Object item : editorItemAdapter.getSelectedItems()) {
                            if (item instanceof Accounts.Account) {
                                Identifier accountId = ((Accounts.Account)item).toEntity();
                                // For an account linked to 3 transactions, the alert reads "...
                                // linked to 3 transaction(s) cannot be deleted." and the account
                                // stays.
                                Transaction[] transactions = portfolio.getOrCreateTransactions().getTransactionsFor(false, accountId);
                                if (transactions.length == 0) {
                                    portfolio.getOrCreateAccounts().removeEntities(accountId);
                                } else {
                                    UiHelper.showAlert(this.context, "Error",
                                            "Account '" + ((Accounts.Account)item).getName() + "' linked to " + transactions.length
                                            + " transaction(s) cannot be deleted.");
                                }
                            }
                        }
                        // Reached only if every removal succeeds. An exception skips the refresh
                        // and hiding, while removals already made stay in place.
                        this.refreshLater(true);
                        menuItem.setVisible(false);
                    }
                    catch (Throwable throwable) {
                        throwable.printStackTrace();
                        UiHelper.showAlert(this.context, "Error", throwable.getMessage());
                    }
                }
                return true;
            }
            case 2131296536: {
                PortfolioEditorDialogs.showSecurityEditorFor(this, "TRANSACTION_CASH_TRANSFER", null);
                return true;
            }
            // This case has no body of its own: execution leaves the switch and opens the editor
            // for a new cash account.
            case 2131296535: 
        }
        PortfolioEditorDialogs.editAccountOf(this, "ACCOUNT_CASH");
        return true;
    }

    @Override
    public void onItemBound(Object object) {
        // Opens the account editor for the bound item. On save, the result is cast to Portfolio
        // and a refresh is scheduled.
        PortfolioEditorDialogs.showAccountEditor(this.host.requireContext(), this.host.getPortfolio(), PortfolioItemEditor.toBalance(object), false, true, updated -> {
            this.onPortfolioChanged((Portfolio)updated);
        }, null);
    }

    @Override
    public void onItemUnbound(Object object) {
        // Does the same as binding, so the account editor opens here too.
        this.onItemBound(object);
    }

    @Override
    public void setItemSelected(Object object, boolean bl) {
    }

    @Override
    public void setItemChecked(Object object, boolean bl) {
        // The menu may not exist yet, so checks made before it is created are ignored.
        if (this.host.getMenu() == null) {
            return;
        }
        // The removal entry is visible only while the adapter's selected set is non-empty.
        this.host.getMenu().findItem(2131296537).setVisible(this.host.getAdapter().selected.size() != 0);
    }

    @Override
    public boolean canSelectItem(Object object, boolean bl) {
        Portfolio portfolio = this.host.getPortfolio();
        if (portfolio != null) {
            // Opens the analytics screen for this portfolio with tab argument 0 whenever a
            // portfolio is present. The method returns true either way.
            PortfolioAnalyticsActivity.startWithTab(this.context, portfolio.getIdentifier(), 0, true);
        }
        return true;
    }

    @Override
    public void loadPortfolio(Portfolio portfolio, Handler handler) {
        // Posting delays the array swap until the Handler runs it, so row getters keep seeing the
        // old array until then.
        handler.post(() -> this.loadAccounts(portfolio));
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public Accounts.Account getChild(int n, int n2) {
        // The group index is ignored because there is one group. n2 must be between 0 and
        // accounts.length - 1.
        return this.accounts[n2];
    }

    @Override
    public Portfolio getGroup(int n) {
        // Every group index maps to the same portfolio.
        return this.host.getPortfolio();
    }

    public AccountListModel(PortfolioEditorFragment portfolioEditorFragment) {
        super(SCREEN, portfolioEditorFragment);
        // These flags are set after super(...) returns, so they override any values the superclass
        // constructor assigns.
        this.hidden = true;
        this.enabled = false;
        this.selected = true;
    }

    static {
        SCREEN = new Identifier("ACCOUNTS", "EDITOR", "Accounts");
    }
}
