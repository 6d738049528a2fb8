/*
 * Drives the main screen under Robolectric against a StandInServer to check the Overview tab's
 * market watch lists and the Crypto list's sorting and currency picker. Static helpers poll a
 * condition while draining the main looper, and walk view trees by type or by text; the watch list
 * detail test imports them. The single test finds the WatchlistListFragment and waits for quotes.
 * It then switches the same table to Crypto, sorts by percent change through the sort dialog,
 * checks the order with a second price request, and picks a currency. Its finally block puts back
 * the currency and the fetcher mapping and stops the server.
 */
package org.drarivan.app.dataset.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.template.UrlFetcher;

import java.util.function.BooleanSupplier;

import lib.drarivan.datastructure.datasource.resource.HttpSource;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;

import app.datasource.xml.Datasource;

import org.drarivan.app.AppSettings;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.standin.StandInServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** W1: the Overview tab lists the market lists with live quotes; the crypto top list loads, sorts and takes the fiat currency. */
@RunWith(RobolectricTestRunner.class)
public class MarketWatchlistsTest {

    /**
     * Polls up to 300 times, sleeping 50 ms and then running every task queued on the main looper,
     * so results posted back from worker threads get applied. It gives up after about 15 seconds
     * without failing, which leaves the caller's own asserts to report a timeout.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first pre-order search: returns v itself when it is an instance of type, otherwise the
     * first match among its children in child order, or null when nothing in the subtree matches.
     */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Same pre-order walk as find, but matches a TextView whose text has exactly the given
     * characters (contentEquals compares the CharSequence, so styled text matches too); null when
     * absent.
     */
    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void overviewQuotesAndCryptoTopListSortedByChange() throws Exception {
        // The mapping is installed before the activity is built, so the screen's first loads
        // already go through it.
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        // Saved so the finally block can restore whatever the currency picker overwrites; it may
        // be null.
        String currency = AppSettings.currencyPref.getStringOrNull();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Stays null if no such fragment is attached; the loop keeps the last match.
            WatchlistListFragment overview = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof WatchlistListFragment) overview = (WatchlistListFragment) f;
            // The fragment's root view is the WatchlistView itself, hence the cast.
            WatchlistView table = (WatchlistView) overview.getView();
            // Quotes arrive asynchronously, so the wait needs both a first row and a price on it.
            await(() -> table.getWatchlist().childCount() > 0 && table.getWatchlist().getChild(0).lastPrice != null);
            assertEquals("Summary", table.getWatchlist().getIdentifier().getId());
            assertTrue(table.getWatchlist().getChild(0).lastPrice > 0);
            // each row shows its primary cell: the entry's name (or symbol)
            WatchlistEntry top = table.getWatchlist().getChild(0);
            // Which text the row shows depends on the list's full-names flag, so the expected
            // string is chosen the same way.
            assertNotNull(findText(table, table.getWatchlist().isShowFullNames() ? top.getDisplayName() : top.getIdentifier().getId()));

            // Clicks the view whose text is exactly Crypto, which switches this same table to that
            // list instead of opening another one.
            findText(table, "Crypto").performClick();
            await(() -> table.getWatchlist().getIdentifier().getId().equals("Crypto") && table.getWatchlist().childCount() > 0);
            assertEquals("BTC", table.getWatchlist().getChild(0).getIdentifier().getId());
            // The entry's note is the key the icon is cached under in WatchlistStore.iconCache;
            // the icon arrives after the row, so it is polled on its own.
            String icon = table.getWatchlist().getChild(0).note;
            await(() -> WatchlistStore.iconCache.getCachedBitmap(icon) != null);
            // The key doubles as the failure message.
            assertNotNull(icon, WatchlistStore.iconCache.getCachedBitmap(icon));

            // "%-Change (Descending)": the coin with the largest 24h change comes first
            overview.showSortDialog();
            AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
            // Position and id are both 2. The list was BTC-first before, so waiting for a
            // different first coin shows that the new order has been applied.
            sort.getListView().performItemClick(null, 2, 2);
            await(() -> table.getWatchlist().childCount() > 0 && !"BTC".equals(table.getWatchlist().getChild(0).getIdentifier().getId()));
            WatchlistEntry[] coins = table.getWatchlist().getChildren();
            // Only the first and last coins are compared, not every neighbouring pair.
            String first = coins[0].getIdentifier().getId(), last = coins[coins.length - 1].getIdentifier().getId();
            // Fetches both coins' raw 24h data in one request while the host mapping is still set;
            // the >= lets equal changes pass in either order.
            JSONObject raw = new JSONObject(HttpSource.JsonSource.fetchText("https://min-api.cryptocompare.com/data/pricemultifull?fsyms="
                    + first + "," + last + "&tsyms=USD", null, false, null)).getJSONObject("RAW");
            assertTrue(first + " before " + last, raw.getJSONObject(first).getJSONObject("USD").getDouble("CHANGEPCT24HOUR")
                    >= raw.getJSONObject(last).getJSONObject("USD").getDouble("CHANGEPCT24HOUR"));

            // the currency button of the crypto list sets the default fiat currency and relaunches the main screen
            shadowOf(Looper.getMainLooper()).idle();
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_change_currency).getActionView().performClick();
            AlertDialog currencies = (AlertDialog) ShadowDialog.getLatestDialog();
            // Position 5 of the currency list is expected to be EUR.
            currencies.getListView().performItemClick(null, 5, 5);
            assertEquals("EUR", Datasource.defaultCurrency);
            // Robolectric records the relaunch as the next started activity instead of performing
            // it.
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the saved currency and stores the config (saveConfig gets null), then
            // clears the mapping before the server stops.
            AppSettings.currencyPref.setValue(currency);
            AppSettings.saveConfig(null);
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }
}
