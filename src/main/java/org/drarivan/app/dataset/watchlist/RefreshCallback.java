/*
 * Watchlist listener that, on each entry change, ends the loading state of the detail fragment
 * given to its constructor.
 */
package org.drarivan.app.dataset.watchlist;

import lib.drarivan.datastructure.datasource.resource.Watchlist;

class RefreshCallback implements Watchlist.WatchlistListener
{
    final WatchlistDetailFragment detail;

    RefreshCallback(WatchlistDetailFragment detail)
    {
        this.detail = detail;
    }

    /**
     * setLoading(false) redraws only while that fragment is visible; its onResume reload covers
     * changes made while paused.
     */
    @Override
    public void onEntryChanged(Watchlist.WatchlistEntry entry)
    {
        // Disable the loading indicator.
        detail.setLoading(false);
    }
}
