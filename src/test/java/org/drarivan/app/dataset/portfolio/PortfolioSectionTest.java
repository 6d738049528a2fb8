/*
 * Robolectric tests of the main screen's portfolio section, with a PortfolioFragment tab per
 * stored portfolio. start routes fetches to a StandInServer, builds MainActivity and selects the
 * portfolio section. Each test then stores portfolios, securities or a watch list, waits for the
 * matching tab, and acts through menu items, dialogs, row views and toolbar buttons. Results are
 * checked both in the tab's expandable list adapter and in ContentEnvironment's stores. The
 * helpers locate a tab, a position's row and view, or a toolbar button, and fill a labelled field
 * of the latest dialog. stop removes the portfolio names, securities and watch list the tests use.
 */
package org.drarivan.app.dataset.portfolio;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.find;
import static org.drarivan.app.dataset.portfolio.editor.TransactionManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.dataset.Dataset;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Date;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;
import lib.drarivan.datastructure.io.file.FileSerializer;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.app.notes.NotesManagerFragment;
import org.drarivan.standin.StandInServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's portfolio section, one tab per portfolio: portfolios (P1), positions and valuation (P2). */
@RunWith(RobolectricTestRunner.class)
public class PortfolioSectionTest {

    /**
     * The watch list the selection toolbar adds AAPL to. The fixture stores it empty.
     */
    static final Identifier WATCHLIST = new Identifier("Picks", "Watchlist", "Picks");
    /**
     * SAP.DE and AAPL go into the stored portfolios, while MSFT is only added later through the
     * security picker.
     */
    static final Identifier[] SECURITIES = {new Identifier("AAPL", "YAHOO"), new Identifier("SAP.DE", "YAHOO"), new Identifier("MSFT", "YAHOO")};
    StandInServer server;
    MainActivity main;

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.section_portfolio);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Each name is checked before removal because no single test creates all of them.
        for (String id : new String[]{"Alpha", "Beta", "Beta Copy", "Gamma"})
            if (ContentEnvironment.getPortfolioStore().contains(id, "PORTFOLIO")) ContentEnvironment.getPortfolioStore().remove(id, "PORTFOLIO");
        for (Identifier id : SECURITIES) ContentEnvironment.removeKey(id);
        if (ContentEnvironment.getWatchlistStore().contains(WATCHLIST.getId(), WATCHLIST.getGroup())) ContentEnvironment.getWatchlistStore().remove(WATCHLIST.getId(), WATCHLIST.getGroup());
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    /**
     * A tab counts only once its fragment has a view. A null result is used both to wait for a tab
     * to appear and to wait for it to disappear.
     */
    PortfolioFragment tab(String id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PortfolioFragment && f.getView() != null && ((PortfolioFragment) f).getPortfolioId().getId().equals(id))
                return (PortfolioFragment) f;
        return null;
    }

    /** The tab once its portfolio has loaded: until then its menu items do nothing. */
    PortfolioFragment loaded(String id) throws InterruptedException {
        // A group count of 1 means the portfolio has been loaded into the list as its single
        // group.
        waitFor(() -> tab(id) != null && ((ExpandableListPanel) tab(id).getView()).getListView().getExpandableListAdapter().getGroupCount() == 1);
        return tab(id);
    }

    private static Portfolio stored(String name) {
        return (Portfolio) ContentEnvironment.getPortfolioStore().load(new Identifier(name, "PORTFOLIO"));
    }

    /**
     * Idling first lets the dialog show. The field is taken as the second child of the label's
     * parent, so the helper depends on that layout.
     */
    static void edit(String label, String value) {
        shadowOf(Looper.getMainLooper()).idle();
        View l = MarketWatchlistsTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        ((EditText) ((ViewGroup) l.getParent()).getChildAt(1)).setText(value);
    }


    @Test
    public void createRenameWithSettingsCopyAndDelete() throws Exception {
        // add portfolio: the locale's currency, tracking transactions with a default cash and securities account
        shadowOf(main).clickMenuItem(R.id.menu_main_add);
        // without a name the dialog stays open
        edit("Portfolio Name", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name leaves the dialog open, so the next edit fills the same dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        edit("Portfolio Name", "Alpha");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tab("Alpha") != null);
        Portfolio alpha = (Portfolio) ContentEnvironment.getPortfolioStore().load(new Identifier("Alpha", "PORTFOLIO"));
        assertEquals("USD", alpha.getBaseCurrency());
        assertTrue(alpha.isTrackTransactions());
        // A new portfolio starts with two accounts, which the test takes to be the default cash
        // and securities accounts.
        assertEquals(2, alpha.getOrCreateAccounts().getAccountCount());

        // rename and settings: positions instead of transactions, a risk-free rate
        loaded("Alpha").onOptionsItemSelected(new RoboMenuItem(R.id.menu_portfolio_edit));
        edit("Portfolio Name", "Beta");
        edit("Risk-Free Interest Rate (Annual)", "0.02");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((CheckBox) MarketWatchlistsTest.findText(dialog, "Track Transactions")).setChecked(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the renamed portfolio's settings are stored on their own thread after its tab shows
        waitFor(() -> tab("Beta") != null && tab("Alpha") == null
                && stored("Beta") != null && !stored("Beta").isTrackTransactions());
        Portfolio beta = stored("Beta");
        assertFalse(beta.isTrackTransactions());
        assertEquals(0.02, beta.getRiskFreeRate(), 1e-12);
        // A rename moves the portfolio in the store: the old name is gone.
        assertFalse(ContentEnvironment.getPortfolioStore().contains("Alpha", "PORTFOLIO"));

        // copy: "<name> Copy" with the same settings, in a tab of its own
        loaded("Beta").onOptionsItemSelected(new RoboMenuItem(R.id.menu_portfolio_copy));
        waitFor(() -> tab("Beta Copy") != null);
        Portfolio copy = (Portfolio) ContentEnvironment.getPortfolioStore().load(new Identifier("Beta Copy", "PORTFOLIO"));
        assertEquals(0.02, copy.getRiskFreeRate(), 1e-12);

        // delete after confirming
        tab("Beta").onOptionsItemSelected(new RoboMenuItem(R.id.menu_portfolio_clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tab("Beta") == null);
        assertFalse(ContentEnvironment.getPortfolioStore().contains("Beta", "PORTFOLIO"));
        // Deleting Beta leaves its copy's tab in place.
        assertTrue(tab("Beta Copy") != null);
    }

    /** The position's row, once the position is wrapped with its quote entry. */
    static PortfolioRepository.PositionEntry row(ExpandableListAdapter rows, String symbol) {
        // Returns null while the list has no group, or while the position is not yet wrapped as a
        // PositionEntry.
        for (Position p : rows.getGroupCount() == 0 ? new Position[0] : ((Portfolio) rows.getGroup(0)).getPositions())
            if (p.getSecurity().getId().equals(symbol) && p instanceof PortfolioRepository.PositionEntry) return (PortfolioRepository.PositionEntry) p;
        return null;
    }

    static View rowView(ExpandableListView list, String symbol) {
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int i = 0; i < rows.getChildrenCount(0); i++)
            if (rows.getChild(0, i) == row(rows, symbol)) return rows.getChildView(0, i, false, null, list);
        return null;
    }

    static View toolbarButton(ExpandableListPanel panel, int drawable) {
        ViewGroup toolbar = panel.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton && shadowOf(((ImageButton) toolbar.getChildAt(i)).getDrawable()).getCreatedFromResId() == drawable)
                return toolbar.getChildAt(i);
        return null;
    }

    /**
     * The total is 15 AAPL and 20 SAP.DE at their quotes' last prices. During the stand-in's trading session the
     * quotes move each second and a position takes a new price just after its quote: the two are read until they agree.
     */
    private static void assertValuedAtQuotes(ExpandableListAdapter rows, double usdEur) throws Exception {
        // An array lets the lambda keep the last pair read. The assertion after the wait reports
        // that pair if they still differ.
        double[] read = new double[2];
        waitFor(() -> {
            // The portfolio's base is EUR, so only the AAPL price is converted, and 15 assumes the
            // quantity edit has already been applied.
            read[0] = 15 * row(rows, "AAPL").getResource().lastPrice * usdEur + 20 * row(rows, "SAP.DE").getResource().lastPrice;
            read[1] = ((Portfolio) rows.getGroup(0)).getTotalAmount(false, true);
            return Math.abs(read[0] - read[1]) < 1e-9;
        });
        assertEquals(read[0], read[1], 1e-9);
    }

    @Test
    public void positionsValuedInTheBaseCurrencyEditedSortedAddedAndRemoved() throws Exception {
        for (Identifier id : SECURITIES) {
            KeyValueMap record = new KeyValueMap();
            record.put("SYMBOL", id.getId());
            DatasetManager.createUpdateCallable(id, new Identifier("YAHOO", "PROVIDER"), record, false).call();
        }
        Portfolio gammaStored = new Portfolio("Gamma", "Gamma", "Gamma");
        gammaStored.setBaseCurrency("EUR");
        // Gamma, in EUR, holds 10 AAPL bought at 100 USD with a rate of 0.9, and 20 SAP.DE bought
        // at 120 EUR.
        gammaStored.addPositions(new Position(SECURITIES[0], 10, 100, "USD", 0.9, new Date()), new Position(SECURITIES[1], 20, 120, "EUR", 1, new Date()));
        ContentEnvironment.getPortfolioStore().store(gammaStored);
        main.setUserVisible(false);
        waitFor(() -> tab("Gamma") != null);
        PortfolioFragment gamma = tab("Gamma");
        ExpandableListPanel panel = (ExpandableListPanel) gamma.getView();
        ExpandableListView list = panel.getListView();
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // The wait holds until AAPL's rate has moved off the stored 0.9 and both quotes have a
        // last price, so the valuation below uses live data.
        waitFor(() -> rows.getGroupCount() == 1 && row(rows, "AAPL").getLastExchangeRate() != 0.9
                && row(rows, "AAPL").getResource().lastPrice != null && row(rows, "SAP.DE").getResource().lastPrice != null);

        // valued at the live quotes, the dollar position converted at the stand-in's USD/EUR rate
        double usdEur = new JSONObject(UrlFetcher.fetchUrl("https://min-api.cryptocompare.com/data/price?fsym=USD&tsyms=EUR", 10)).getDouble("EUR");
        double aapl = row(rows, "AAPL").getResource().lastPrice, sap = row(rows, "SAP.DE").getResource().lastPrice;
        // The cost is 10 * 100 * 0.9 + 20 * 120 = 900 + 2400 = 3300 EUR.
        double value = 10 * aapl * usdEur + 20 * sap, cost = 10 * 100 * 0.9 + 20 * 120;
        String header = ((TextView) rows.getGroupView(0, true, null, list).findViewById(R.id.expandableGroupTitle)).getText().toString();
        // The header begins with the value, the base currency and a newline, then the profit or
        // loss formatted with formatVolume.
        assertTrue(header, header.startsWith(QuoteText.formatLargeValue(value) + " EUR\nP/L: " + QuoteText.formatVolume(value - cost)));

        // sort (P1) by position value: SAP (20 shares) before Apple (10 shares at about the same price), which leads by name
        gamma.onOptionsItemSelected(new RoboMenuItem(R.id.menu_portfolio_sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        waitFor(() -> ((Position) rows.getChild(0, 0)).getSecurity().getId().equals("SAP.DE"));
        assertEquals("SAP.DE", ((Position) rows.getChild(0, 0)).getSecurity().getId());

        // edit the holding: 15 shares
        rowView(list, "AAPL").findViewById(R.id.expandableItemEditIndicator).performClick();
        edit("Quantity", "15");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(rows, "AAPL").getQuantity() == 15);
        // After the edit the header values must follow the quotes with 15 AAPL.
        assertValuedAtQuotes(rows, usdEur);

        // add a stored security from the picker, then remove it again
        panel.getFloatingActionButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter stored = picker.getExpandableListAdapter();
        // Both this idle and the one in the next test let clicks pass the double-click guard.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // past the double-click guard
        for (int c = 0; c < stored.getChildrenCount(0); c++)
            if (((FileSerializer.FileHeader) stored.getChild(0, c)).getIdentifier().equals(SECURITIES[2]))
                ((ExpandableListView.OnChildClickListener) stored).onChildClick(picker, null, 0, c, 0);
        waitFor(() -> row(rows, "MSFT") != null);
        // A security added from the picker becomes a position with zero quantity.
        assertEquals(0, row(rows, "MSFT").getQuantity(), 0);
        // Checking the row selects it, and idling lets the selection toolbar show its delete
        // button.
        rowView(list, "MSFT").findViewById(R.id.expandableItemCheckBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        toolbarButton(panel, R.drawable.ic_delete_data).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(rows, "MSFT") == null);
        // Two positions remain after MSFT is removed.
        assertEquals(2, rows.getChildrenCount(0));

        // refresh: the stored portfolio (edited, without MSFT) is read again and revalued
        Portfolio shown = (Portfolio) rows.getGroup(0);
        gamma.onRefresh();
        waitFor(() -> rows.getGroup(0) != shown && row(rows, "AAPL") != null && row(rows, "AAPL").getResource().lastPrice != null
                && row(rows, "SAP.DE") != null && row(rows, "SAP.DE").getResource().lastPrice != null);
        assertEquals(2, rows.getChildrenCount(0));
        assertValuedAtQuotes(rows, usdEur);
    }

    @Test
    public void selectedPositionOpensChartOverviewNotesAndIsUpdatedAndWatched() throws Exception {
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", "AAPL");
        DatasetManager.createUpdateCallable(SECURITIES[0], new Identifier("YAHOO", "PROVIDER"), record, false).call();
        ContentEnvironment.getWatchlistStore().store(new WatchlistSettings(WATCHLIST));
        Portfolio stored = new Portfolio("Gamma", "Gamma", "Gamma");
        // A single AAPL position, so row 0 of group 0 is AAPL in the child click below.
        stored.addPositions(new Position(SECURITIES[0], 10, 100, "USD", 1, new Date()));
        ContentEnvironment.getPortfolioStore().store(stored);
        main.setUserVisible(false);
        waitFor(() -> tab("Gamma") != null);
        PortfolioFragment gamma = tab("Gamma");
        ExpandableListPanel panel = (ExpandableListPanel) gamma.getView();
        ExpandableListView list = panel.getListView();
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        waitFor(() -> row(rows, "AAPL") != null);

        // the row's chart icon opens the chart, a click on the row the overview, of the position's security
        rowView(list, "AAPL").findViewById(R.id.expandableItemBottomIcon).performClick();
        Intent chart = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartingActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(SECURITIES[0], UiHelper.readItemFromBundle(chart.getExtras(), "DATASET"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // past the double-click guard
        ((ExpandableListView.OnChildClickListener) rows).onChildClick(list, null, 0, 0, 0);
        Intent overview = shadowOf(main).getNextStartedActivity();
        assertEquals(DatasetOverviewActivity.class.getName(), overview.getComponent().getClassName());
        assertEquals(SECURITIES[0], UiHelper.readItemFromBundle(overview.getExtras(), "DATASET"));

        // the portfolio's notes
        gamma.onOptionsItemSelected(new RoboMenuItem(R.id.menu_portfolio_notes));
        Intent notes = shadowOf(main).getNextStartedActivity();
        assertEquals(NotesManagerFragment.NotesActivity.class.getName(), notes.getComponent().getClassName());
        // The notes activity is keyed by the stored identifier's key, whose group is "PORTFOLIO".
        assertEquals(new Identifier("Gamma", "PORTFOLIO").toKey(), notes.getStringExtra("HASHTAG_ID"));

        // the selection toolbar acts on the checked position's security: its data updated, added to a watch list
        rowView(list, "AAPL").findViewById(R.id.expandableItemCheckBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        toolbarButton(panel, R.drawable.ic_update_data).performClick();
        // The wait ends on the first stored bars, and the next line then requires more than 250 of
        // them.
        waitFor(() -> ((DataSeries) ((Dataset) ContentEnvironment.getDataStore().load(SECURITIES[0])).getSeries("HISTORICAL")).size() > 0);
        assertTrue(((DataSeries) ((Dataset) ContentEnvironment.getDataStore().load(SECURITIES[0])).getSeries("HISTORICAL")).size() > 250);
        toolbarButton(panel, R.drawable.ic_watchlist_add).performClick();
        // The dialog's list is taken to follow the store's identifier order, so WATCHLIST's index
        // there is the position clicked.
        int pick = java.util.Arrays.asList(ContentEnvironment.getWatchlistStore().getAllIdentifiers()).indexOf(WATCHLIST);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, pick, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Adding to the watch list is checked in the stored settings, not in the UI.
        assertTrue(java.util.Arrays.asList(((WatchlistSettings) ContentEnvironment.getWatchlistStore().load(WATCHLIST)).getSecurities()).contains(SECURITIES[0]));
    }

    /**
     * No main-screen tab is used: the trade dialog is shown directly on an in-memory portfolio.
     */
    @Test
    public void buyingIntoAnEmptyPositionIsHandedBackLikeAnyTrade() {
        Portfolio portfolio = new Portfolio("Gamma", "Gamma", "Gamma");
        // The position starts with zero quantity and price.
        Position position = new Position(SECURITIES[0], 0, 0, "USD", 1, new Date());
        portfolio.addPositions(position);
        Portfolio[] handedBack = new Portfolio[1];
        PortfolioEditorDialogs.showTradeDialog(main, portfolio, position, "AAPL", true, p -> handedBack[0] = p);
        edit("Quantity", "5");
        edit("Price", "100");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(5, position.getQuantity(), 0);
        // The callback receives the same portfolio object that was passed in, and the buy has
        // updated the position in place.
        assertSame(portfolio, handedBack[0]);
    }
}
