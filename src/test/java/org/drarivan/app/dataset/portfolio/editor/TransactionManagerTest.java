/*
 * Robolectric tests that open PortfolioEditorActivity on a portfolio saved in the portfolio store
 * and check how its trades and accounts menus change that portfolio. Prices and corporate actions
 * come from a StandInServer, which setUp maps into UrlFetcher. setUp also stores an AAPL dataset
 * record, and tearDown removes it together with any portfolio a test put in `stored`, then unmaps
 * and stops the server. Each UI test opens the activity, polls with waitFor until the portfolio
 * has loaded, then drives menus and dialogs through the main looper. The last test builds a
 * transfer label directly, with no activity.
 */
package org.drarivan.app.dataset.portfolio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.TrackedPortfolios;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.dataset.portfolio.editor.model.PortfolioItemEditor;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The transaction manager (P3) on a stored tracked portfolio, with prices from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {

    /**
     * Security that setUp records as a dataset, storeTracked buys and tearDown removes from the
     * content environment.
     */
    static final Identifier AAPL = new Identifier("AAPL", "YAHOO");
    StandInServer server;
    /**
     * Portfolio a test has put in the store. It stays null when a test stores nothing, so tearDown
     * only removes what was stored.
     */
    Portfolio stored;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", "AAPL");
        // The callable is invoked directly on the test thread, so the AAPL dataset exists before
        // any activity is built.
        DatasetManager.createUpdateCallable(AAPL, new Identifier("YAHOO", "PROVIDER"), record, false).call();
    }

    @After
    public void tearDown() {
        // the content directory outlives the test: leave it as found
        ContentEnvironment.removeKey(AAPL);
        // Removes the stored portfolio by its id and group.
        // aTransferRowShowsTheAmountMovedFromItsSourceAccount never stores one, which is why the
        // null check is needed.
        if (stored != null) ContentEnvironment.getPortfolioStore().remove(stored.getIdentifier().getId(), stored.getIdentifier().getGroup());
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    /**
     * Polls up to 600 times with 100 ms sleeps, about one minute, and idles the main looper each
     * round so posted work can make the condition true. A timeout returns silently and leaves the
     * caller's assertions to fail.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses a yyyy-mm-dd string to midnight local time. For example "2020-06-15" gives the date
     * the transfer test expects. Other formats throw IllegalArgumentException.
     */
    static Date day(String iso) {
        return java.sql.Date.valueOf(iso);
    }

    /**
     * Saves a portfolio holding exactly two transactions, a 5000 USD deposit and a buy of 10 AAPL.
     * The corporate actions test counts and reads only the transactions after these two.
     */
    Portfolio storeTracked() throws Exception {
        TrackedPortfolios t = new TrackedPortfolios("TEST", "USD");
        t.deposit(day("2020-01-02"), 5000);
        t.trade(new Transaction.Buy(), day("2020-03-02"), AAPL, 10, 100, "USD");
        t.portfolio.createProcessor(true, false);
        ContentEnvironment.getPortfolioStore().store(t.portfolio);
        return t.portfolio;
    }

    @Test
    public void corporateActionsFromTheTradesMenuRecordDividendsAndTheSplit() throws Exception {
        // Assigned before the activity opens, so tearDown removes the portfolio even if an
        // assertion fails.
        stored = storeTracked();
        Intent intent = new Intent();
        UiHelper.putItemExtras(intent, "PORTFOLIO", stored.getIdentifier());
        intent.putExtra("SELECTED_FRAGMENT", 1);
        PortfolioEditorActivity activity = Robolectric.buildActivity(PortfolioEditorActivity.class, intent).setup().get();
        // The portfolio loads asynchronously, so the menu is used only once getPortfolio is
        // non-null.
        waitFor(() -> activity.getPortfolio() != null);
        assertNotNull(activity.getPortfolio());
        // the tab strip (shared with the analytics screens) has the main screen tabs' background and scrolls as theirs do
        assertEquals(activity.getColor(R.color.primary_light), ((MaterialShapeDrawable) activity.findViewById(R.id.tabs).getBackground()).getFillColor().getDefaultColor());
        assertEquals(TabLayout.MODE_SCROLLABLE, ((TabLayout) activity.findViewById(R.id.tabs)).getTabMode());
        // Lets pending layout and menu work finish before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.portfolio_trades_corporate_actions);
        // The toast is the signal that the corporate actions have been recorded.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // AAPL at the stand-in: 0.24 a quarter, 4:1 split on 2020-08-31; 10 shares bought on 2020-03-02.
        // The series' dividends are split-adjusted, so every one is paid on post-split units: 40 x 0.24
        Transaction[] tx = activity.getPortfolio().getOrCreateTransactions().getTransactions(true);
        // The toast's count must equal every transaction beyond the deposit and the buy. For
        // example, four new entries give "New corporate actions: 4" when tx.length is 6.
        assertEquals("New corporate actions: " + (tx.length - 2), ShadowToast.getTextOfLatestToast());
        List<String> first = new ArrayList<>();
        // Indices 2 to 5 are the first four new entries. Each dividend is 40 x 0.24 = 9.6,
        // including the two dated before the split.
        for (int i = 2; i < 6; i++) {
            Transaction t = tx[i];
            // Any entry that is not a Dividend is cast to Split, so another type in this range
            // fails with ClassCastException.
            first.add(String.format("%tF %s %s", t.getDate(), t.getClass().getSimpleName(), t instanceof Transaction.Dividend
                    ? String.valueOf(((Transaction.Dividend) t).getDividendAmount()) : java.util.Arrays.toString(((Transaction.Split) t).parseRatio())));
        }
        assertEquals(List.of("2020-05-01 Dividend 9.6", "2020-08-03 Dividend 9.6", "2020-08-31 Split [4.0, 1.0]",
                "2020-11-02 Dividend 9.6"), first);
    }

    /** Opens the transaction manager on the portfolio, stored, and the dialog of an item of its accounts menu. */
    PortfolioEditorActivity openAccountsItem(Portfolio portfolio, int item) throws Exception {
        // Stores the portfolio and records it in `stored` in one step, so tearDown cleans up.
        ContentEnvironment.getPortfolioStore().store(stored = portfolio);
        Intent intent = new Intent();
        UiHelper.putItemExtras(intent, "PORTFOLIO", stored.getIdentifier());
        PortfolioEditorActivity activity = Robolectric.buildActivity(PortfolioEditorActivity.class, intent).setup().get();
        waitFor(() -> activity.getPortfolio() != null);
        shadowOf(activity).clickMenuItem(item);
        // Idles so the dialog opened by the menu item is showing before the caller reads
        // ShadowDialog.getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void transferFromTheAccountsMenuMovesTheMoney() throws Exception {
        TrackedPortfolios t = new TrackedPortfolios("TEST", "USD");
        Accounts.CashAccount savings = new Accounts.CashAccount("USD", "Savings");
        // A second cash account gives the transfer a destination other than t.cash, which the
        // deposit funds.
        t.portfolio.getOrCreateAccounts().addAccounts(savings);
        t.deposit(day("2020-01-02"), 5000);
        PortfolioEditorActivity activity = openAccountsItem(t.portfolio, R.id.portfolio_accounts_transfer);
        // from the account shown first (Cash) to Savings, its Note left blank
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        ((Spinner) ((ViewGroup) MarketWatchlistsTest.findText(form, "Destination Account").getParent()).getChildAt(1)).setSelection(1);
        ((EditText) ((ViewGroup) MarketWatchlistsTest.findText(form, "Amount").getParent()).getChildAt(1)).setText("300");
        // dated by its Date field's picker
        ((ViewGroup) MarketWatchlistsTest.findText(form, "Date").getParent()).getChildAt(1).performClick();
        // The picker opens as its own dialog, so the latest dialog is now the picker. DatePicker
        // months are zero-based, so 5 is June, giving 2020-06-15.
        MarketWatchlistsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2020, 5, 15);
        // `dialog` still refers to the transfer form, not the picker.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Accounts accounts = activity.getPortfolio().getOrCreateAccounts();
        // Waits for the transfer to land in Savings.
        waitFor(() -> ((Accounts.CashAccount) accounts.findAccount(savings.toEntity())).getBalance() != 0);
        // 5000 deposited minus 300 transferred leaves 4700 in Cash.
        assertEquals(4700, ((Accounts.CashAccount) accounts.findAccount(t.cash.toEntity())).getBalance(), 1e-9);
        assertEquals(300, ((Accounts.CashAccount) accounts.findAccount(savings.toEntity())).getBalance(), 1e-9);
        Transaction[] tx = activity.getPortfolio().getOrCreateTransactions().getTransactions(true);
        // The newest transaction is the transfer, carrying the date set in the picker.
        assertEquals(day("2020-06-15"), tx[tx.length - 1].getDate());
    }

    @Test
    public void incomeWithoutItsOptionalSecurityIsRecorded() throws Exception {
        TrackedPortfolios t = new TrackedPortfolios("TEST", "USD");
        t.deposit(day("2020-01-02"), 5000);
        PortfolioEditorActivity activity = openAccountsItem(t.portfolio, R.id.portfolio_accounts_income);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        // The security field is shown but left empty, and saving must still succeed.
        assertNotNull(MarketWatchlistsTest.findText(form, "Security ID (Optional)"));
        ((EditText) ((ViewGroup) MarketWatchlistsTest.findText(form, "Amount").getParent()).getChildAt(1)).setText("300 USD");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Transaction[] tx = activity.getPortfolio().getOrCreateTransactions().getTransactions(true);
        assertEquals(Transaction.Income.class, tx[tx.length - 1].getClass());
    }

    @Test
    public void aTransferRowShowsTheAmountMovedFromItsSourceAccount() {
        TrackedPortfolios t = new TrackedPortfolios("TEST", "USD");
        Accounts.CashAccount savings = new Accounts.CashAccount("USD", "Savings");
        t.portfolio.getOrCreateAccounts().addAccounts(savings);
        Transaction.Transfer transfer = new Transaction.Transfer();
        transfer.onPortfolioChanged(t.portfolio, true);
        transfer.getParameter("TX:SOURCE_ACCOUNT").setValue(t.cash.toEntity());
        transfer.getParameter("TX:DESTINATION_ACCOUNT").setValue(savings.toEntity());
        transfer.getParameter("TX:AMOUNT").setValue(300.0);
        String label = PortfolioItemEditor.buildTransactionLabel(null, t.portfolio, transfer).toString();
        // Expected text: the formatted 300 and the source currency, then two spaces, a bar, two
        // spaces and a currency. Passing the label as the message shows it when the check fails.
        assertTrue(label, label.contains(QuoteText.formatLargeValue(300) + " USD  |  USD"));
    }
}
