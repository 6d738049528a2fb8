/*
 * Tests the watch list store's operations directly, without a screen: adding securities, deleting
 * one item from every list, renaming through a WatchlistStoreOps instance, and sorting by change.
 * Each test first initializes ContentEnvironment with the Robolectric application. tearDown
 * removes the list names used, because the store keeps them between tests.
 */
package org.drarivan.app.dataset.watchlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.drarivan.app.ContentEnvironment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Identifier;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;

/** User watch lists (W2): store operations add, remove, copy, rename and sort. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistStoreTest {

    private final Identifier list = new Identifier("Tech", "Watchlist", "Tech");
    private final Identifier aapl = new Identifier("AAPL", "YAHOO"), msft = new Identifier("MSFT", "YAHOO");

    @Before
    public void setUp() {
        ContentEnvironment.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (String id : new String[] {"Tech", "Other", "Growth"}) ContentEnvironment.getWatchlistStore().remove(id, "Watchlist");
    }

    private static WatchlistSettings stored(Identifier id) {
        return (WatchlistSettings) ContentEnvironment.getWatchlistStore().load(id);
    }

    @Test
    public void addCreatesTheListOnceAndDeleteRemovesFromEveryList() {
        // Adding AAPL a second time leaves one copy, and the order follows first insertion: AAPL,
        // MSFT.
        WatchlistStore.WatchlistStoreOps.addSecurities(list, aapl, msft);
        WatchlistStore.WatchlistStoreOps.addSecurities(list, aapl);
        assertArrayEquals(new Identifier[] {aapl, msft}, stored(list).getSecurities());

        Identifier other = new Identifier("Other", "Watchlist", "Other");
        WatchlistStore.WatchlistStoreOps.addSecurities(other, aapl);
        // deleteItems takes only the security and removes it from both lists; the emptied Other
        // list stays stored with zero entries.
        WatchlistStore.WatchlistStoreOps.deleteItems(aapl);
        assertArrayEquals(new Identifier[] {msft}, stored(list).getSecurities());
        assertEquals(0, stored(other).getSecurities().length);
    }

    @Test
    public void renameMovesTheStoredList() {
        WatchlistStore.WatchlistStoreOps.addSecurities(list, aapl);
        WatchlistStore.WatchlistStoreOps ops = new WatchlistStore.WatchlistStoreOps(RuntimeEnvironment.getApplication());
        // The rename works on the cached settings; the store changes only when persist is called
        // with the new identifier.
        WatchlistSettings ws = ops.cacheSettings(stored(list));
        ops.renameSettings(ws, "Tech", "Growth");
        ops.persist(ws.getIdentifier());
        assertNull(stored(list));
        assertArrayEquals(new Identifier[] {aapl}, stored(new Identifier("Growth", "Watchlist")).getSecurities());
    }

    @Test
    public void changeSortsPutMissingValuesFirstWhenDescendingAndLastWhenAscending() {
        WatchlistSettings ws = new WatchlistSettings(list);
        WatchlistEntry up = new WatchlistEntry(aapl), down = new WatchlistEntry(msft), none = new WatchlistEntry(new Identifier("IBM", "YAHOO"));
        up.changePercent = 2.0;
        down.changePercent = -1.0;
        ws.addEntries(down, none, up);
        // Option 1 is descending change: the entry without changePercent comes first, then 2.0,
        // then -1.0; option 2 reverses this to -1.0, 2.0, then the missing one.
        WatchlistStore.sortSettings(ws, WatchlistStore.SORT_OPTIONS[1]);
        assertArrayEquals(new WatchlistEntry[] {none, up, down}, ws.getChildren());
        WatchlistStore.sortSettings(ws, WatchlistStore.SORT_OPTIONS[2]);
        assertArrayEquals(new WatchlistEntry[] {down, up, none}, ws.getChildren());
    }
}
