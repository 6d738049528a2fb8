/*
 * Abstract AndroidViewModel that keeps the loaded watchlist groups in a HashMap keyed by
 * Identifier. It subscribes their entries to the application's DatasetManager and writes them
 * through a FileRepository. Subclasses supply the repository, the conversion from a loaded
 * ConfigGroup, new empty groups and the entry arrays. The nested WatchlistStoreOps implements
 * these for WatchlistSettings backed by ContentEnvironment.getWatchlistStore(). Its static helpers
 * load, edit and store watchlists in that repository directly without using the map. When the
 * ViewModel is cleared, the entries of every cached group are unsubscribed.
 */
package org.drarivan.app.dataset.watchlist;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.model.Identifier;

import android.app.Application;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;

import java.util.Collection;
import java.util.HashMap;

import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistListener;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.io.file.FileRepository;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainApplication;
import org.drarivan.app.dataset.DatasetManager;

public abstract class WatchlistStore extends AndroidViewModel {

    /**
     * Static, so one icon cache serves all store instances.
     */
    public static IconCache iconCache = new IconCache();

    /**
     * compareEntries relies on these positions: 0 sorts by name, 1 by descending change and 2 by
     * ascending change, so reordering the array changes how each mode sorts.
     */
    public static final String[] SORT_OPTIONS = {"Name", "%-Change (Descending)", "%-Change (Ascending)"};

    /**
     * Holds the groups loaded through loadSettings, cacheSettings or putCachedSettings; lookups
     * depend on Identifier's equals and hashCode.
     */
    private HashMap watchlists = new HashMap();

    public WatchlistStore(Application application) {
        super(application);
    }

    public static synchronized void unsubscribeEntries(DatasetManager datasetManager, WatchlistEntry... entries) {
        for (WatchlistEntry e : entries) {
            // The listener is cleared before the DatasetManager call, so entries stop forwarding
            // updates even if unsubscribing fails.
            if (e != null) e.listener = null;
        }
        datasetManager.unsubscribeAll(entries);
    }

    /**
     * Mode names match case-insensitively. Pairs that are not both WatchlistEntry, or modes that
     * match no option, fall back to the nodes' natural compareTo.
     */
    private static int compareEntries(String sortMode, WatchlistSettings settings, ConfigNode e1, ConfigNode e2) {
        int direction = 1;
        if (e1 instanceof WatchlistEntry && e2 instanceof WatchlistEntry) {
            WatchlistEntry wselem1 = (WatchlistEntry) e1, wselem2 = (WatchlistEntry) e2;
            boolean descChange = sortMode.equalsIgnoreCase(SORT_OPTIONS[1]);
            boolean ascChange = sortMode.equalsIgnoreCase(SORT_OPTIONS[2]);
            if (sortMode.equalsIgnoreCase(SORT_OPTIONS[0])) { // asc name
                if (settings.isShowFullNames()) {
                    return e1.compareTo(e2);
                } else {
                    // Without full names, entries are ordered by the identifier's id string
                    // instead of by the nodes' own ordering.
                    return wselem1.getIdentifier().getId().compareTo(wselem2.getIdentifier().getId());
                }
            } else if (descChange || ascChange) { // asc/desc change
                if (descChange) direction = -1;
                Double x = wselem1.changePercent, y = wselem2.changePercent;
                // A null change becomes NaN, and Double.compare orders NaN above every number.
                // Ascending, compare(2.5, NaN) is -1, so 2.5 comes first; descending multiplies by
                // -1 and puts the null entry first.
                return direction * Double.compare(x == null ? Double.NaN : x.doubleValue(), y == null ? Double.NaN : y.doubleValue());
            }
        }
        return e1.compareTo(e2);
    }

    public static synchronized void subscribeEntries(DatasetManager datasetManager, WatchlistListener listener, WatchlistEntry... entries) {
        for (WatchlistEntry e : entries) {
            // A null listener leaves each entry's existing listener in place; it does not clear
            // it.
            if (listener != null) e.listener = listener;
        }
        datasetManager.subscribeAll(entries);
    }

    public static synchronized void sortSettings(WatchlistSettings settings, String sortMode) {
        try {
            // A blank or null mode means natural order.
            if (StringType.isBlank(sortMode)) {
                settings.sortNaturally();
                return;
            }
            settings.sortChildren((e1, e2) -> compareEntries(sortMode, settings, (ConfigNode) e1, (ConfigNode) e2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract ConfigGroup toSettings(ConfigGroup settings);

    public abstract WatchlistEntry[] getEntries(ConfigGroup settings);

    public synchronized void persist(Identifier identifier) {
        try {
            // Only a group held in the map is written, so persisting an identifier that was never
            // loaded or cached does nothing.
            ConfigGroup cfgGrp = getCachedSettings(identifier);
            if (cfgGrp != null) getFileRepository().store(cfgGrp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void unsubscribeSettings(ConfigGroup settings) {
        if (settings != null) {
            unsubscribe(getEntries(settings));
        }
    }

    public synchronized void unsubscribe(WatchlistEntry... entries) {
        unsubscribeEntries(getDatasetManager(), entries);
    }

    protected synchronized DatasetManager getDatasetManager() {
        // The application context is cast to MainApplication, which supplies the shared
        // DatasetManager.
        return ((MainApplication) getApplication().getApplicationContext()).getDataStore();
    }

    public synchronized Identifier[] getAllIdentifiers() {
        return getFileRepository().getAllIdentifiers();
    }

    /**
     * ViewModel teardown: every cached group is unsubscribed, and any failure is shown to the user
     * as a long toast.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        try {
            for (ConfigGroup cfgGrp : (Collection<ConfigGroup>) watchlists.values()) {
                WatchlistEntry[] entries = getEntries(cfgGrp);
                unsubscribe(entries);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplication(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public synchronized ConfigGroup getSettings(Identifier identifier) {
        // With a null listener, subscribing keeps whatever listener the entries already have.
        return loadSettings(identifier, null);
    }

    /**
     * The order is load or create, subscribe the new entries, unsubscribe the group previously
     * cached under this identifier, then replace it in the map. A null identifier returns null.
     * Any exception returns a fresh group that is neither cached nor subscribed.
     */
    public synchronized ConfigGroup loadSettings(Identifier identifier, WatchlistListener listener) {
        if (identifier == null) return null;
        try {
            ConfigGroup settings = toSettings((ConfigGroup) getFileRepository().load(identifier));

            if (settings == null) settings = createSettings(identifier);

            subscribeSettings(listener, settings);

            unsubscribeSettings((ConfigGroup) watchlists.get(identifier));

            // The key is the group's own identifier, not the argument, so a loaded group whose
            // identifier differs is stored under a different key.
            watchlists.put(settings.getIdentifier(), settings);

            // sorting
            settings.sortNaturally();

            return settings;
        } catch (Exception e) {
            e.printStackTrace();
            return createSettings(identifier);
        }
    }

    public abstract ConfigGroup createSettings(Identifier identifier);

    protected synchronized ConfigGroup getCachedSettings(Identifier identifier) {
        if (watchlists.containsKey(identifier)) {
            return (ConfigGroup) watchlists.get(identifier);
        }
        return null;
    }

    public abstract FileRepository getFileRepository();

    protected synchronized ConfigGroup putCachedSettings(Identifier identifier, ConfigGroup watchlistSettings) {
        return (ConfigGroup) watchlists.put(identifier, watchlistSettings);
    }

    public synchronized void subscribeSettings(WatchlistListener listener, ConfigGroup settings) {
        if (settings != null) subscribe(listener, getEntries(settings));
    }

    public synchronized void subscribe(WatchlistListener listener, WatchlistEntry... entries) {
        subscribeEntries(getDatasetManager(), listener, entries);
    }

    public synchronized void removeSettings(Identifier identifier) {
        try {
            // The file is deleted first. If getEntries or unsubscribe then throws, the group stays
            // in the map.
            getFileRepository().remove(identifier.getId(), identifier.getGroup());
            WatchlistEntry[] entries = getEntries((ConfigGroup) watchlists.get(identifier));
            unsubscribe(entries);
            watchlists.remove(identifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file under the old id is deleted and the group is re-keyed in memory. A file under the
     * new id is written only when persist is called later.
     */
    public synchronized void renameSettings(ConfigGroup settings, String originalId, String newId) {
        try {
            Identifier originalIdentifier = new Identifier(originalId, settings.getIdentifier().getGroup());
            Identifier identifier = new Identifier(newId, settings.getIdentifier().getGroup());
            getFileRepository().remove(originalIdentifier.getId(), originalIdentifier.getGroup());
            settings.setIdentifier(identifier);
            watchlists.remove(originalIdentifier);
            watchlists.put(identifier, settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Statics here lock on WatchlistStoreOps.class, the outer statics on WatchlistStore.class and
     * instance methods on the instance, so these do not exclude one another.
     */
    public static class WatchlistStoreOps extends WatchlistStore {

        public WatchlistStoreOps(Application application) {
            super(application);
        }

        public static synchronized void addSecurities(Identifier identifier, Identifier... securities) {
            WatchlistSettings ws = (WatchlistSettings) ContentEnvironment.getWatchlistStore().load(identifier);
            // A missing watchlist is created, unlike updateSecurities, which only adds to an
            // existing one.
            if (ws == null) ws = new WatchlistSettings(identifier);
            for (Identifier sec : securities) {
                ws.addEntries(new WatchlistEntry(sec));
            }
            save(ws);
        }

        public static synchronized void updateSecurities(Identifier identifier, Identifier... securities) {
            try {
                WatchlistSettings ws = (WatchlistSettings) ContentEnvironment.getWatchlistStore().load(identifier);
                if (ws != null) {
                    for (Identifier sec : securities) ws.addEntries(new WatchlistEntry(sec));
                }
                save(ws);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static synchronized void addSecuritiesToAll(Identifier... securities) {
            for (Identifier wsid : ContentEnvironment.getWatchlistStore().getAllIdentifiers()) {
                updateSecurities(wsid, securities);
            }
        }

        public static synchronized void deleteItems(Identifier... securities) {
            // Each watchlist has its own try block, so a failure in one does not stop removal from
            // the rest.
            for (Identifier wsid : ContentEnvironment.getWatchlistStore().getAllIdentifiers()) {
                try {
                    WatchlistSettings ws = (WatchlistSettings) ContentEnvironment.getWatchlistStore().load(wsid);
                    if (ws != null) {
                        ws.removeSecurities(securities);
                        save(ws);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static synchronized void save(WatchlistSettings watchlistSettings) {
            try {
                ContentEnvironment.getWatchlistStore().store(watchlistSettings);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public WatchlistSettings toSettings(ConfigGroup settings) {
            return (WatchlistSettings) settings;
        }

        public synchronized WatchlistSettings cacheSettings(WatchlistSettings settings) {
            try {
                // If a group with the same identifier is already cached, that instance is returned
                // instead, so callers must use the return value. Null is returned on an exception.
                WatchlistSettings cached = (WatchlistSettings) getCachedSettings(settings.getIdentifier());
                if (cached == null) {
                    putCachedSettings(settings.getIdentifier(), settings);
                    // Only newly cached groups are subscribed, with a null listener.
                    subscribeSettings(null, settings);
                } else {
                    settings = cached;
                }
                return settings;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public WatchlistEntry[] entriesOf(WatchlistSettings settings) {
            // Null maps to an empty array, so getEntries(null) unsubscribes nothing instead of
            // failing.
            return settings == null ? new WatchlistEntry[0] : settings.getChildren();
        }

        @Override
        public WatchlistSettings createSettings(Identifier identifier) {
            return new WatchlistSettings(identifier);
        }

        public synchronized void removeEntries(Identifier settingsId, WatchlistEntry... entries) {
            // The group must be cached, otherwise getCachedSettings returns null and the call
            // fails. The entries are unsubscribed before removal, and the result is persisted
            // immediately.
            WatchlistSettings settings = (WatchlistSettings) getCachedSettings(settingsId);
            getDatasetManager().unsubscribeAll(entries);
            settings.removeEntries(entries);
            persist(settings.getIdentifier());
        }

        @Override
        public FileRepository getFileRepository() {
            return ContentEnvironment.getWatchlistStore();
        }

        @Override
        public WatchlistEntry[] getEntries(ConfigGroup settings) {
            return entriesOf((WatchlistSettings) settings);
        }
    }
}
