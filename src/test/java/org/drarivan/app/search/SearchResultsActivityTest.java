/*
 * Exercises the search screen opened from the main menu. Setup starts a local server and opens
 * MainActivity, then clicks its search item. It replays the started intent into
 * SearchResultsActivity and types a symbol query, so every test begins with results loading. Tests
 * read each page through its ExpandableListView's adapter, pick a Suggestion through
 * RecentSearchView.onChildClick, and check that it is stored and opens DatasetOverviewActivity.
 * Results and stores finish asynchronously, so checks wait with MarketWatchlistsTest.await before
 * asserting. Each test removes the keys it stored.
 */
package org.drarivan.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.dataset.Dataset;
import app.datasource.xml.Datasource;
import app.datasource.xml.DatasourceFiles;
import app.model.Identifier;
import app.rss.FeedItem;
import app.template.UrlFetcher;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.QuoteListener;
import lib.drarivan.datastructure.io.file.FileRepository;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.MainApplication;
import org.drarivan.app.R;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.app.statistics.StatisticsViewModel;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The search screen from the main menu: symbol search with recent searches (W3) and its News tab (W4). */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    private StandInServer server;
    /**
     * Built once in setup and shared by the test methods.
     */
    private SearchResultsActivity search;

    @Before
    public void openSearchAndType() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_search);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Built from the intent that the main activity started, so it gets the same extras as a
        // real launch.
        search = Robolectric.buildActivity(SearchResultsActivity.class, started).setup().visible().get();
        ((SearchView) find(search.getWindow().getDecorView(), SearchView.class)).setQuery("AAPL", false);
        // Runs whatever the query change posted to the main looper within 800 ms of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    @After
    public void tearDown() {
        // Cleared before stopping, so no later test resolves hosts to this server.
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    /**
     * Depth-first, starting with the root itself. Returns the first view that is an instance of
     * type, or null if there is none.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Returns the first fragment of the search activity with the given type, or null.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static ExpandableListAdapter list(View page) {
        // If the page has no ExpandableListView, find returns null and this line throws
        // NullPointerException.
        return ((ExpandableListView) find(page, ExpandableListView.class)).getExpandableListAdapter();
    }

    @Test
    public void symbolSearchStoresAndOpensThePickAndKeepsItAsRecent() throws Exception {
        // The results fragment's noteEditor field holds the RecentSearchView whose list shows the
        // search results.
        RecentSearchView view = page(SearchResultsFragment.class).noteEditor;
        ExpandableListAdapter results = list(view);
        // Waits for at least two groups, with "Top Results" first and holding a child; that first
        // child becomes the pick.
        await(() -> results.getGroupCount() >= 2 && "Top Results".equals(results.getGroup(0)) && results.getChildrenCount(0) > 0);
        Suggestion pick = (Suggestion) results.getChild(0, 0);
        assertTrue(pick.id.getId(), pick.id.getId().contains("AAPL"));

        // The click starts the overview and stores the dataset. Storing may finish later than the
        // start, so the store is awaited before it is asserted.
        view.onChildClick(pick);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(DatasetOverviewActivity.class.getName(), opened.getComponent().getClassName());
        await(() -> DatasetManager.isStored(pick.id));
        assertTrue(DatasetManager.isStored(pick.id));

        // A new RecentSearchView on the same activity reads the saved recent searches, so the pick
        // must now head the "Recent Searches" group.
        ExpandableListAdapter recent = list(new RecentSearchView(search));
        assertEquals("Recent Searches", recent.getGroup(0));
        assertEquals(pick.id, ((Suggestion) recent.getChild(0, 0)).id);
        ContentEnvironment.removeKey(pick.id);
    }

    /** Turns a bundled source (off by default) on or off, IEX with its API key while on. */
    public static void enable(String source, boolean on) throws Exception {
        // Loads the source's Datasource from the datasource store under group PROVIDER, flips its
        // enabled flag, and stores it back. For IEX only, it also rewrites the api-key attribute
        // to match.
        FileRepository store = ContentEnvironment.getDatasourceStore();
        Datasource datasource = (Datasource) store.load(new Identifier(source, "PROVIDER"));
        datasource.setEnabled(on);
        if (source.equals("IEX")) datasource.getAttributes().put("api-key", on ? "test-key" : "");
        store.store(datasource);
    }

    /** D3: IEX (enabled, with its key), FRED, hourly CryptoCompare and the simulation (enabled) list their symbols; a pick
     *  is stored, opens, and loads its series, or streams prices for the simulation. */
    @Test
    public void eachSourceListsItsSymbolsAndThePickIsStoredWithItsData() throws Exception {
        enable("IEX", true);
        enable("SIMULATION", true);
        RecentSearchView view = page(SearchResultsFragment.class).noteEditor;
        ExpandableListAdapter results = list(view);
        // Each row gives the results group title, the query to type, and the series key that must
        // load. A null key marks the streaming source, which is checked by subscribing to quotes
        // instead.
        String[][] cases = {{"IEX Cloud", "apple", "INTRADAY"}, {"FRED", "gdp", "SERIES"},
                {"CryptoCompare (hourly)", "bitcoin", "HISTORICAL"}, {"Simulation", "sim1", null}};
        try {
            for (String[] c : cases) {
                ((SearchView) find(search.getWindow().getDecorView(), SearchView.class)).setQuery(c[1], false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
                // A one-element array lets the lambda record the matching group index, because a
                // local captured by a lambda must be effectively final.
                int[] group = {-1};
                await(() -> {
                    for (int i = 0; i < results.getGroupCount(); i++) if (c[0].equals(results.getGroup(i))) group[0] = i;
                    return group[0] >= 0;
                });
                assertTrue(c[0] + " lists nothing", group[0] >= 0);
                // Takes the first suggestion in that source's group.
                Suggestion pick = (Suggestion) results.getChild(group[0], 0);
                view.onChildClick(pick);
                Intent opened = shadowOf(search).getNextStartedActivity();
                assertEquals(DatasetOverviewActivity.class.getName(), opened.getComponent().getClassName());
                assertTrue(c[0], DatasetManager.isStored(pick.id));
                if (c[2] != null) {
                    Dataset stored = (Dataset) ContentEnvironment.getDataStore().load(pick.id);
                    // The stored dataset is updated through the datasource store, and the call
                    // must return true before its series is read.
                    assertTrue(c[0], DatasourceFiles.updateBooleanValue(stored, false, ContentEnvironment.getDatasourceStore(), null));
                    assertTrue(c[0], ((DataSeries) stored.getSeries(c[2])).size() > 0);
                    // the opened overview heads with the dataset's chart over its rows
                    ActivityController<DatasetOverviewActivity> overview = Robolectric.buildActivity(DatasetOverviewActivity.class, opened).setup();
                    ChartView chart = MarketWatchlistsTest.find(overview.get().findViewById(R.id.overview_pager), ChartView.class);
                    // True only once the chart exists and its first series has rows.
                    BooleanSupplier rows = () -> chart.getCanvas().getChart() != null && ((DataSeries) chart.getCanvas().getChart().getSeries()[0]).size() > 0;
                    await(rows);
                    assertTrue(c[0], rows.getAsBoolean());
                    // and its statistics hold values of those rows, whichever load ends first, the chart's or the
                    // statistics' own (an IEX pick holds only intraday rows, which the statistics do not take)
                    if (!c[2].equals("INTRADAY")) {
                        // Using the overview as the ViewModelProvider owner returns the
                        // StatisticsViewModel instance scoped to that activity.
                        StatisticsViewModel stats = new ViewModelProvider(overview.get()).get(StatisticsViewModel.class);
                        BooleanSupplier values = () -> stats.getAnalysis() != null && stats.getAnalysis().getParent().getDescriptiveOutput() != null
                                && !stats.getAnalysis().getParent().getDescriptiveOutput().isEmpty2();
                        await(values);
                        assertTrue(c[0] + " statistics", values.getAsBoolean());
                    }
                    // The overview is torn down before the next case builds another one.
                    overview.pause().stop().destroy();
                } else {
                    // Quotes arrive from another thread, so a blocking queue collects them. poll
                    // waits up to 5 seconds and returns null if nothing came, which fails the
                    // assertion.
                    BlockingQueue<Object> quotes = new LinkedBlockingQueue<>();
                    QuoteListener listener = (key, quote) -> quotes.offer(quote);
                    // Subscribes through the application's DatasetManager and unsubscribes the
                    // same listener once a quote has arrived.
                    DatasetManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getDataStore();
                    manager.subscribeSimple(pick.id, listener);
                    assertNotNull(quotes.poll(5, TimeUnit.SECONDS));
                    manager.unsubscribeSimple(pick.id, listener);
                }
                // Removes the pick inside the loop, so each case starts without the previous one's
                // dataset.
                ContentEnvironment.removeKey(pick.id);
            }
        } finally {
            // Runs in finally, so both sources are turned off again even when a case fails; the
            // datasource store outlives the test.
            enable("IEX", false);
            enable("SIMULATION", false);
        }
    }

    @Test
    public void newsTabListsTheQuerysFeed() throws Exception {
        // the stand-in has no AAPL headlines (a second item would only be the empty feed's placeholder, added or not
        // depending on timing), so the tab gets a query it has headlines for
        ((SearchView) find(search.getWindow().getDecorView(), SearchView.class)).setQuery("Oil", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The News tab is the SearchFragment page, and group 0 of its adapter holds the feed
        // items.
        ExpandableListAdapter news = list(page(SearchFragment.class).getView());
        // the headlines arrive on a worker thread and the trends item is put in front later on the main thread:
        // wait for both, the first two items read in one go
        FeedItem[] items = new FeedItem[2];
        // getChild can throw while the group has fewer than two items. Catching RuntimeException
        // makes the wait retry instead of failing the test.
        await(() -> {
            try {
                items[0] = (FeedItem) news.getChild(0, 0);
                items[1] = (FeedItem) news.getChild(0, 1);
                return "Search Trends for 'Oil'".equals(items[0].getTitle());
            } catch (RuntimeException e) {
                return false;
            }
        });
        assertEquals("Search Trends for 'Oil'", items[0].getTitle());
        assertEquals("Oil climbs as supply concerns return", items[1].getTitle());
    }
}
