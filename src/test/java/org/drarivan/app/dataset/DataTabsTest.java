/*
 * Drives the settings section's data tabs and DatasetManager through the app, with UrlFetcher
 * routed to a StandInServer that setUp starts and tearDown stops. storeDataset writes a dataset
 * through DatasetManager's update callable. tab opens a MainActivity, selects the settings section
 * and a tab by its title, and returns that tab's fragment. rows and text flatten the tab's
 * expandable list into plain text for assertions. The tests cover the stored-data list and its row
 * and toolbar actions, saving a datasource's settings, grouping streaming subscriptions by source,
 * and live quotes stopping and resuming with the app's visibility.
 */
package org.drarivan.app.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.drarivan.app.dataset.portfolio.editor.TransactionManagerTest.waitFor;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import app.dataset.Dataset;
import app.datasource.xml.Datasource;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.QuoteListener;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.SubscriptionImpl;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** D1/D2 tabs and DatasetManager (issue 4) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataTabsTest {

    /**
     * Provider identifiers used both when storing datasets and as the keys that
     * DatasetManager.getConnection looks up.
     */
    private static final Identifier YAHOO = new Identifier("YAHOO", "PROVIDER");
    private static final Identifier CRYPTO = new Identifier("CRYPTO COMPARE", "PROVIDER");
    private StandInServer server;

    /**
     * The host mapping is set before ContentEnvironment is initialized, so fetches made through
     * UrlFetcher reach the server from the start.
     */
    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        ContentEnvironment.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The mapping is static, so it is cleared before the server stops to keep it from reaching
        // later test classes.
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    /**
     * Runs the update callable on the calling thread for symbol, with only a SYMBOL attribute
     * under the YAHOO provider, and fails unless the call returns true. The returned id is symbol
     * in group YAHOO.
     */
    public static Identifier storeDataset(String symbol) throws Exception {
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", symbol);
        Identifier id = new Identifier(symbol, "YAHOO");
        assertTrue((Boolean) DatasetManager.createUpdateCallable(id, YAHOO, record, true).call());
        return id;
    }

    /** Opens a tab of the settings section of the main screen, as a user does, and returns its fragment. */
    public static <T extends Fragment> T tab(String title, Class<T> type) {
        // Builds a new MainActivity on every call, so each tab lookup starts from a fresh screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.section_settings);
        // The looper is advanced 1100 ms after each selection, so delayed work posted by that
        // selection runs before the tabs or fragments are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Every tab whose text equals title is selected. If none matches, the search below can
        // still return a fragment of the requested type that is already showing.
        for (int i = 0; i < tabs.getTabCount(); i++) if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // Only a fragment of the requested type that already has a view counts, because rows reads
        // that view; otherwise an AssertionError names the title.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        throw new AssertionError("no tab " + title);
    }

    /**
     * Joins the text of every TextView in a view tree, depth first, with a space after each one;
     * other leaf views add nothing. Those spaces let the tests match " XOM " as a whole cell.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Rendered rows of a tab: one line per group title, then its children. */
    private static String rows(Fragment fragment) {
        ExpandableListView list = ((ExpandableListPanel) fragment.getView()).getListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder all = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Groups are rendered as expanded, and children are fetched whether or not their group
            // is open, so collapsed groups still list their rows. A null convertView makes the
            // adapter inflate new views.
            all.append("[").append(text(adapter.getGroupView(g, true, null, list))).append("]\n");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) all.append(text(adapter.getChildView(g, c, false, null, list))).append("\n");
        }
        return all.toString();
    }

    @Test
    public void storedDataTabListsDatasetsUnderTheirDatasourceLabel() throws Exception {
        storeDataset("AAPL");
        storeDataset("MSFT");
        String rows = rows(tab("Stored Data", DatasetListFragment.class));
        // The pattern needs each symbol row inside the group whose title starts with the label.
        // [^\[]* stops at the next group's bracket, and the row must be a newline, a space, a size
        // such as 1.25 MB, spaces, then the label and a space.
        assertTrue(rows, rows.contains("[Yahoo Finance"));
        // size, then the label (the id until an update names it; other tests may have stored these symbols)
        for (String row : new String[] {"(AAPL|Apple Inc\\.)", "(MSFT|Microsoft[^\\n]*)"})
            assertTrue(rows, rows.matches("(?s).*\\[Yahoo Finance[^\\[]*\\n [0-9.]+ MB +" + row + " .*"));
    }

    /**
     * Picks a toolbar button by its icon: the ImageButton whose drawable Robolectric records as
     * created from the given resource. It throws if no button matches.
     */
    public static View toolbarButton(ExpandableListPanel panel, int drawable) {
        ViewGroup toolbar = panel.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton && shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == drawable) return v;
        }
        throw new AssertionError("no toolbar button " + drawable);
    }

    @Test
    public void storedDataRowOpensItsScreensAndTheToolbarUpdatesWatchesAndDeletesIt() throws Exception {
        Identifier xom = storeDataset("XOM");
        DatasetListFragment fragment = tab("Stored Data", DatasetListFragment.class);
        android.app.Activity activity = fragment.getActivity();
        ExpandableListPanel panel = (ExpandableListPanel) fragment.getView();
        ExpandableListView list = panel.getListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Searches each group for the child whose text contains " XOM ". The outer g++ runs once
        // more after the match, so --g steps back to the matched group: a match in group 0 leaves
        // g = 1, and the decrement gives 0.
        int g = 0, c = -1;
        for (; g < adapter.getGroupCount() && c < 0; g++)
            for (int i = 0; i < adapter.getChildrenCount(g); i++) if (text(adapter.getChildView(g, i, false, null, list)).contains(" XOM ")) c = i;
        View row = adapter.getChildView(--g, c, false, null, list);

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // past the double-click guard
        ((ExpandableListView.OnChildClickListener) adapter).onChildClick(list, row, g, c, 0);
        assertEquals("DatasetOverviewActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // The row's bottom icon opens the charting screen instead of the overview.
        row.findViewById(R.id.expandableItemBottomIcon).performClick();
        assertEquals("ChartingActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));

        // Checking the row selects the dataset for the toolbar actions that follow; idling lets
        // that selection take effect first.
        row.findViewById(R.id.expandableItemCheckBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        toolbarButton(panel, R.drawable.ic_update_data).performClick();
        // awaitUpdate polls the stored history, not the view, until it holds more than 250 rows.
        awaitUpdate(panel, () -> history(xom).size() > 250);
        assertTrue(((DataSeries) ((Dataset) ContentEnvironment.getDataStore().load(xom)).getSeries("HISTORICAL")).size() > 250);
        // ten days cut from each end: update fetches from the last stored day on, reload all the whole history
        Date first = history(xom).getDate(0), last = history(xom).getDate(history(xom).size() - 1);
        Dataset cut = (Dataset) ContentEnvironment.getDataStore().load(xom);
        DataSeries cutRows = (DataSeries) cut.getSeries("HISTORICAL");
        cutRows.removeRows(0, 9); // both rows included
        // Bounds are inclusive, so with 300 rows this removes rows 290 to 299, the last ten.
        cutRows.removeRows(cutRows.size() - 10, cutRows.size() - 1);
        ContentEnvironment.getDataStore().store(cut);
        assertTrue(history(xom).getDate(0).after(first));
        toolbarButton(panel, R.drawable.ic_update_data).performClick();
        // The wait ends once the last date is back at or after the earlier last date. The first
        // date is then checked to confirm it is still cut.
        awaitUpdate(panel, () -> !history(xom).getDate(history(xom).size() - 1).before(last));
        assertFalse(history(xom).getDate(history(xom).size() - 1).before(last));
        assertTrue(history(xom).getDate(0).after(first));
        toolbarButton(panel, R.drawable.ic_reload_all).performClick();
        // After reload all, the first stored date must equal the original first date exactly.
        awaitUpdate(panel, () -> history(xom).getDate(0).equals(first));
        assertEquals(first, history(xom).getDate(0));

        // A fresh portfolio is stored so it shows in the picker. The item clicked is the
        // portfolio's index in getAllIdentifiers, which relies on the dialog listing portfolios in
        // that order.
        Identifier portfolio = new Identifier("Energy", "PORTFOLIO");
        ContentEnvironment.getPortfolioStore().store(new Portfolio(portfolio));
        toolbarButton(panel, R.drawable.ic_portfolio_add).performClick();
        int chosen = java.util.Arrays.asList(ContentEnvironment.getPortfolioStore().getAllIdentifiers()).indexOf(portfolio);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, chosen, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Position[] positions = ((Portfolio) ContentEnvironment.getPortfolioStore().load(portfolio)).getPositions();
        // Exactly one position must exist, and it must hold the dataset; any other count compares
        // against null and fails.
        assertEquals(xom, positions.length == 1 ? positions[0].getSecurity() : null);
        ContentEnvironment.getPortfolioStore().remove(portfolio.getId(), portfolio.getGroup());
        adapter.getChildView(g, c, false, null, list).findViewById(R.id.expandableItemCheckBox).performClick(); // the add cleared the checks
        shadowOf(Looper.getMainLooper()).idle();

        // The watchlist step repeats the portfolio pattern: store the watchlist, open the picker
        // by its icon, click by identifier index, then check the stored securities.
        Identifier watchlist = new Identifier("Energy", "Watchlist", "Energy");
        ContentEnvironment.getWatchlistStore().store(new WatchlistSettings(watchlist));
        toolbarButton(panel, R.drawable.ic_watchlist_add).performClick();
        int pick = java.util.Arrays.asList(ContentEnvironment.getWatchlistStore().getAllIdentifiers()).indexOf(watchlist);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, pick, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(watched(watchlist, "XOM"));
        adapter.getChildView(g, c, false, null, list).findViewById(R.id.expandableItemCheckBox).performClick(); // the add cleared the checks
        shadowOf(Looper.getMainLooper()).idle();

        // Delete asks for confirmation. Clicking the positive button and idling runs the removal;
        // the dataset must then be gone from the store, from the list and from the watchlist.
        toolbarButton(panel, R.drawable.ic_delete_data).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ContentEnvironment.getDataStore().contains("XOM", "YAHOO"));
        assertFalse(rows(fragment), rows(fragment).contains(" XOM "));
        assertFalse(watched(watchlist, "XOM"));
        // The watchlist is removed at the end, as the portfolio was earlier.
        ContentEnvironment.getWatchlistStore().remove(watchlist.getId(), watchlist.getGroup());
    }

    /** Waits until the rows show the toolbar's update, then until the update ends (its status bar shows while it runs). */
    private static void awaitUpdate(ExpandableListPanel panel, java.util.function.BooleanSupplier rows) throws InterruptedException {
        // A RuntimeException thrown while the stored data changes counts as not ready yet, so
        // polling goes on instead of failing.
        waitFor(() -> {
            try {
                return rows.getAsBoolean();
            } catch (RuntimeException whileRowsChange) {
                return false;
            }
        });
        // Idling runs posted main-thread work before the status bar's visibility is polled.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> panel.getStatusBar().getVisibility() != View.VISIBLE);
    }

    /**
     * Loads the dataset on every call and returns its HISTORICAL series, so each poll sees what
     * the store now returns.
     */
    private static TimeSeries history(Identifier dataset) {
        return (TimeSeries) ((Dataset) ContentEnvironment.getDataStore().load(dataset)).getSeries("HISTORICAL");
    }

    /**
     * Returns true if any security in the stored watchlist has symbol as its id; the group is not
     * compared.
     */
    private static boolean watched(Identifier watchlist, String symbol) throws Exception {
        for (Identifier s : ((WatchlistSettings) ContentEnvironment.getWatchlistStore().load(watchlist)).getSecurities())
            if (s.getId().equals(symbol)) return true;
        return false;
    }

    @Test
    public void datasourceVariableAndEnableFlagAreSavedFromTheSettingsScreen() throws Exception {
        // The Data Sources tab appends "(Disabled)" to a disabled source's row. The IEX source
        // starts disabled, while the provider used by the other tests starts enabled.
        String rows = rows(tab("Data Sources", DatasetFragment.class));
        assertTrue(rows, rows.contains("IEX Cloud (Disabled)"));
        assertFalse(rows, rows.contains("Yahoo Finance (Disabled)"));

        // Opens the settings screen for one datasource, chosen by its ID and GROUP extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatasourceSettingsActivity.class)
                .putExtra("ID", "IEX").putExtra("GROUP", "PROVIDER");
        DatasourceSettingsActivity settings = Robolectric.buildActivity(DatasourceSettingsActivity.class, intent).setup().get();
        ViewGroup content = settings.findViewById(R.id.layout_settings_content);
        // find returns the first visible view of each type in depth order, so the key field and
        // the enable flag must be the first EditText and the first CheckBox on screen.
        EditText key = find(content, EditText.class);
        key.setText("test-key");
        find(content, CheckBox.class).setChecked(true);
        settings.findViewById(R.id.button_save).performClick();
        assertTrue(settings.isFinishing());

        // The store is reloaded before the source is read back. After the checks, the key is
        // emptied and the source is disabled and stored again, restoring the state the first
        // assertion saw.
        ContentEnvironment.getDatasourceStore().reload();
        Datasource iex = (Datasource) ContentEnvironment.getDatasourceStore().load(new Identifier("IEX", "PROVIDER"));
        assertEquals("test-key", iex.getAttributes().getValue("api-key"));
        assertTrue(iex.isEnabled());
        iex.getAttributes().put("api-key", "");
        iex.setEnabled(false);
        ContentEnvironment.getDatasourceStore().store(iex);
    }

    /**
     * Depth-first search for the first visible view of the given type. A view that is not visible
     * hides its whole subtree, and null means none was found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void subscriptionsAreGroupedPerStreamingSourceAndUpdatesAreStored() throws Exception {
        Identifier aapl = storeDataset("AAPL");
        DatasetManager manager = new DatasetManager();
        QuoteListener listener = (key, quote) -> { };
        KeyValueMap msft = new KeyValueMap();
        msft.put("SYMBOL", "MSFT");
        KeyValueMap btc = new KeyValueMap();
        btc.put("TICKER", "BTC");
        // The subscription with a null provider and null attributes adds nothing: the counts below
        // are 2 for YAHOO, from MSFT and AAPL, and 1 for CRYPTO.
        manager.subscribeAll(
                new SubscriptionImpl(new Identifier("MSFT", "YAHOO"), YAHOO, msft, listener),
                new SubscriptionImpl(new Identifier("BTC", "CRYPTO COMPARE"), CRYPTO, btc, listener),
                new SubscriptionImpl(new Identifier("NONE", "YAHOO"), null, null, listener));
        // subscribeSimple takes only the dataset id, here one stored under YAHOO, and adds a
        // second YAHOO subscription. unsubscribeSimple removes it, leaving one.
        manager.subscribeSimple(aapl, listener);
        assertEquals(2, manager.getConnection(YAHOO).getStreamingSource().getSubscriptions().size());
        assertEquals(1, manager.getConnection(CRYPTO).getStreamingSource().getSubscriptions().size());
        manager.unsubscribeSimple(aapl, listener);
        assertEquals(1, manager.getConnection(YAHOO).getStreamingSource().getSubscriptions().size());

        // onStoreEnd releases a latch of one, so the test waits up to 20 s for the first stored
        // result.
        CountDownLatch stored = new CountDownLatch(1);
        Dataset dataset = (Dataset) ContentEnvironment.getDataStore().load(aapl);
        DatasetManager.updateTasks(new DatasetManager.UpdateListener() {
            public void onStage(Stage stage) { }
            public void onFailure(Exception error) { }
            public void onUpdateStart(Identifier entity, String function) { }
            public void onStoreStart(Identifier result) { }
            public void onTaskError(Identifier entity, String function, Exception error) { }
            public void onUpdateEnd(Identifier results, String function) { }
            public void onStoreEnd(Identifier result) { stored.countDown(); }
        }, false, false, new DatasetManager.UpdateTask(dataset, "HISTORICAL"));
        assertTrue(stored.await(20, TimeUnit.SECONDS));
        // The store is reloaded so the size check reads the stored history rather than the dataset
        // already held in memory.
        ContentEnvironment.getDataStore().reload();
        Dataset reloaded = (Dataset) ContentEnvironment.getDataStore().load(aapl);
        assertTrue(((DataSeries) reloaded.getSeries("HISTORICAL")).size() > 250);
    }

    @Test
    public void liveQuotesStopInTheBackgroundAndResumeInTheForeground() throws Exception {
        // Quotes are appended while the test thread sleeps, so a copy-on-write list allows those
        // appends and the test's reads to happen at the same time.
        java.util.List<Object> quotes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Uses the application's own DatasetManager, so the app's visibility changes connect and
        // disconnect it.
        DatasetManager manager = ((org.drarivan.app.MainApplication) RuntimeEnvironment.getApplication()).getDataStore();
        manager.subscribe(new Identifier("SIM1", "SIMULATION"), new Identifier("SIMULATION", "PROVIDER"), new KeyValueMap(),
                (key, quote) -> quotes.add(quote));
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        Thread.sleep(1200);
        assertFalse(quotes.isEmpty());
        screen.pause().stop(); // the last screen stops: disconnectAll
        // The 700 ms pause lets the disconnect settle before a baseline count is taken; no quote
        // may then arrive during the next 1200 ms.
        Thread.sleep(700);
        int before = quotes.size();
        Thread.sleep(1200);
        assertEquals(before, quotes.size());
        screen.start(); // foreground again: connectAll
        Thread.sleep(1200);
        assertTrue(quotes.size() > before);
        ((org.drarivan.app.MainApplication) RuntimeEnvironment.getApplication()).reloadData(); // pull to refresh
        // Once the refresh has disconnected, the count must stay flat until the looper is advanced
        // past the reconnect delay.
        Thread.sleep(700);
        int refreshing = quotes.size();
        Thread.sleep(1200);
        assertEquals(refreshing, quotes.size());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // reconnects 2 s later
        Thread.sleep(1200);
        assertTrue(quotes.size() > refreshing);
        // Stopping the screen again leaves the app in the background when the test ends.
        screen.pause().stop();
    }
}
