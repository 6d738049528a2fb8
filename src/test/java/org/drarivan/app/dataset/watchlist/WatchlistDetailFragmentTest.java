/*
 * Exercises a user watch list end to end through its WatchlistDetailFragment tab, with a fresh
 * StandInServer and MainActivity for each test. The helper create goes through the main menu's
 * naming dialog and waits until the new tab has loaded the stored list. The helper pick drives the
 * entry picker's search and clicks the first hit in one source's group. The tests cover adding
 * searched symbols and copying the list; sorting, removing, renaming and deleting; and the
 * analytics action before and after the trial. The watch list store outlives each test, so the
 * After method removes every list name the tests can create.
 */
package org.drarivan.app.dataset.watchlist;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.await;
import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.function.BooleanSupplier;

import app.template.UrlFetcher;

import app.model.Identifier;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;

import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.billing.PurchaseActivity;
import org.drarivan.app.dataset.analytics.WatchlistAnalyticsActivity;
import org.drarivan.app.search.RecentSearchView;
import org.drarivan.app.search.SearchResultsActivityTest;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A user's watch list: created from the main menu, filled through the picker's symbol search with live quotes (W2, D4); its analytics behind the paywall (W6). */
@RunWith(RobolectricTestRunner.class)
public class WatchlistDetailFragmentTest {

    private StandInServer server;
    /**
     * Built anew before each test; tab and create look up fragments through its fragment manager.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0, 0);
        // Set before the activity is built so its first fetches already use the mapping.
        UrlFetcher.setHostMapping(server.hostMapping());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Covers every name a test here can leave behind, including the copy and the renamed list,
        // because the store persists beyond the test.
        for (String id : new String[] {"Tech", "Tech Copy", "Growth"}) ContentEnvironment.getWatchlistStore().remove(id, "Watchlist");
        UrlFetcher.setHostMapping(null);
        server.stop();
    }


    /**
     * Only a fragment with a view and a matching list id counts, so tabs without a view are
     * skipped; returns null when none matches, which the awaits in create and the delete test rely
     * on.
     */
    private WatchlistDetailFragment tab(String id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WatchlistDetailFragment && f.getView() != null && ((WatchlistDetailFragment) f).getWatchlistId().getId().equals(id))
                return (WatchlistDetailFragment) f;
        return null;
    }

    private WatchlistDetailFragment create(String name) throws Exception {
        // Opens the naming dialog from the main menu; the dialog becomes the latest shown one.
        shadowOf(main).clickMenuItem(R.id.menu_main_add_to_watchlist);
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        // Drains the main looper so the dialog's content is in place before its views are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The name field is found as the first EditText under the parent of the Watchlist Name
        // label, not by id.
        View label = MarketWatchlistsTest.findText(naming.getWindow().getDecorView(), "Watchlist Name");
        find((View) label.getParent(), EditText.class).setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> tab(name) != null);
        // the tab's view holds an unnamed list until its worker thread has loaded the stored one
        Identifier id = new Identifier(name, "Watchlist");
        await(() -> id.equals(tab(name).getWatchlist().getIdentifier()));
        return tab(name);
    }

    /** Adds the first pick of a query in the picker's symbol search from the named source's group. */
    private static void pick(WatchlistDetailFragment list, String query, String source) throws Exception {
        // The picker opens as the latest dialog, and the search runs by sending the IME search
        // action to its first EditText.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_watchlist_entries));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText field = find(picker, EditText.class);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results view appears only after the search starts, so it is awaited before its list
        // adapter is read.
        await(() -> find(picker, RecentSearchView.class) != null);
        RecentSearchView results = find(picker, RecentSearchView.class);
        ExpandableListAdapter found = find(results, ExpandableListView.class).getExpandableListAdapter();
        // A one-element array lets the lambda record the index. The loop keeps the last matching
        // group that has children, and the wait also covers groups that fill in later.
        int[] group = {-1};
        await(() -> {
            for (int i = 0; i < found.getGroupCount(); i++)
                if (source.equals(found.getGroup(i)) && found.getChildrenCount(i) > 0) group[0] = i;
            return group[0] >= 0;
        });
        // Clicks child 0 of that group, the source's first hit.
        results.onChildClick(found.getChild(group[0], 0));
    }

    /** W2/D4: a Yahoo pick, an IEX pick (IEX on, with its key) and an hourly CryptoCompare pick each get a price. */
    @Test
    public void createdListGetsSearchedSymbolsWithLiveQuotes() throws Exception {
        // IEX is switched on for this test only; the finally block switches it off again.
        SearchResultsActivityTest.enable("IEX", true);
        WatchlistDetailFragment tech = create("Tech");
        try {
            assertEquals(0, tech.getWatchlist().childCount());
            pick(tech, "AAPL", "Yahoo Finance");
            pick(tech, "apple", "IEX Cloud");
            pick(tech, "bitcoin", "CryptoCompare (hourly)");

            // True only when there are exactly three entries and each has a positive last price;
            // an empty list fails on the count.
            BooleanSupplier priced = () -> {
                for (WatchlistEntry e : tech.getWatchlist().getChildren()) if (e.lastPrice == null || e.lastPrice <= 0) return false;
                return tech.getWatchlist().childCount() == 3;
            };
            await(priced);
            // await does not fail on timeout, so the condition is asserted once more.
            assertTrue(priced.getAsBoolean());

            // copy: the name dialog proposes "Tech Copy"; the copy is stored with the entries
            tech.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_copy));
            // Drains so the copy dialog, with its proposed name, is showing before its positive
            // button is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Loaded from the store, so the check covers what was persisted, not the tab's
            // in-memory list.
            WatchlistSettings copy = (WatchlistSettings) ContentEnvironment.getWatchlistStore().load(new Identifier("Tech Copy", "Watchlist"));
            assertArrayEquals(tech.getWatchlist().getSecurities(), copy.getSecurities());
        } finally {
            // the picks' datasets are stored for every later test: leave the store as found (no empty source group)
            for (Identifier id : tech.getWatchlist().getSecurities()) ContentEnvironment.removeKey(id);
            ContentEnvironment.getDataStore().reload();
            SearchResultsActivityTest.enable("IEX", false);
        }
    }

    @Test
    public void sortSelectAllRemoveRenameAndDeleteFromTheScreen() throws Exception {
        WatchlistDetailFragment tech = create("Tech");
        Identifier msft = new Identifier("MSFT", "YAHOO"), aapl = new Identifier("AAPL", "YAHOO");
        // Entries go into the store directly, bypassing the picker; reloadWatchlist makes the open
        // tab read them.
        WatchlistStore.WatchlistStoreOps.addSecurities(tech.getWatchlistId(), msft, aapl);
        tech.reloadWatchlist();
        await(() -> tech.getWatchlist().childCount() == 2);

        tech.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> tech.getWatchlist().getChild(0).getIdentifier().equals(aapl));
        assertEquals(aapl, tech.getWatchlist().getChild(0).getIdentifier());
        assertEquals("Name", ((WatchlistSettings) ContentEnvironment.getWatchlistStore().load(tech.getWatchlistId())).getSortType());

        // Select-all marks both rows in the view's adapter; the toolbar's delete button then asks
        // for confirmation.
        tech.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_select_all));
        WatchlistView view = (WatchlistView) tech.getView();
        assertEquals(2, view.getAdapter().getSelectedRows().length);
        view.getToolbar().deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store is checked, not the view, to prove that the removal was persisted.
        assertEquals(0, ((WatchlistSettings) ContentEnvironment.getWatchlistStore().load(tech.getWatchlistId())).getSecurities().length);

        // The asserts run before each rename, so the second pass proves that the blank name kept
        // Tech; only the second pass renames to Growth.
        for (String name : new String[] {"", "Growth"}) { // a blank name keeps the list and its tab
            assertNotNull(tab("Tech"));
            assertNotNull(ContentEnvironment.getWatchlistStore().load(new Identifier("Tech", "Watchlist")));
            tech.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_rename));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            find((View) MarketWatchlistsTest.findText(rename.getWindow().getDecorView(), "Watchlist Name").getParent(), EditText.class).setText(name);
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> tab("Growth") != null);
        // The rename moves the stored list, so the old key now loads as null.
        assertNull(ContentEnvironment.getWatchlistStore().load(new Identifier("Tech", "Watchlist")));

        WatchlistDetailFragment growth = tab("Growth");
        // Delete asks for confirmation; the stored list is gone right after it, while the tab
        // closes later, hence the await.
        growth.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ContentEnvironment.getWatchlistStore().load(new Identifier("Growth", "Watchlist")));
        await(() -> tab("Growth") == null);
        assertNull(tab("Growth"));
    }

    @Test
    public void analyticsOpenDuringTheTrialAndThePurchaseScreenAfterIt() throws Exception {
        // the trial reminder (purchase screen two seconds after the first launch) was already shown
        AppSettings.putBoolean(main, "show_free_trial_dialog", false);
        WatchlistDetailFragment tech = create("Tech");
        tech.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_analytics));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WatchlistAnalyticsActivity.class.getName(), opened.getComponent().getClassName());
        // Builds the analytics activity from the captured intent, since Robolectric only records
        // the start.
        WatchlistAnalyticsActivity analytics = Robolectric.buildActivity(WatchlistAnalyticsActivity.class, opened).setup().get();
        TextView subtitle = analytics.findViewById(R.id.statusSubtitle);
        // The subtitle shows the list name in upper case: Tech becomes TECH.
        assertEquals("TECH", subtitle.getText().toString());

        // five days after the first start the four-day trial is over; the stand-in stores answer unpaid
        AppSettings.putLong(main, "install_time", System.currentTimeMillis() - 5 * 86400000L);
        tech.onOptionsItemSelected(new RoboMenuItem(R.id.action_watchlist_analytics));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Proves that only the purchase screen was started, and not analytics as well.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
