package io.socket.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out sockets, sharing one Manager per extracted id unless the options or an existing
 * namespace prevent it.
 */
public class SocketLookup {

    /**
     * Returns a Socket for a given URL
     *
     * @param url The URL to open a socket connection
     * @return The Socket instance
     * @throws URISyntaxException When the URI/URL is malformed
     */
    public static Socket socketForUrl(
            String url) throws URISyntaxException {
        return socketForUrlWithOptions(url, null);
    }

    /**
     * Returns a Socket with given options.
     *
     * @param url     The URL to open a socket connection
     * @param options The client options
     * @return The Socket instance
     * @throws URISyntaxException When the URI/URL is malformed
     */
    public static Socket socketForUrlWithOptions(
            String url, Options options)
            throws URISyntaxException {

        URI uri = new URI(url);
        return socketForUri(uri, options);
    }

    public static class Options extends Manager.Options {

        /**
         * Whether to always open a new connection.
         */
        public boolean forceNew;

        /**
         * Whether to reuse an existing connection.
         */
        public boolean multiplex = true;

    }

    /**
     * Returns a Socket for a URI instance
     *
     * @param uri     The uri to open a socket connection
     * @param options The client options
     * @return The Socket instance
     */
    public static Socket socketForUri(URI uri, Options options) {
        if (options == null) {
            // Defaults are forceNew false and multiplex true, so a null argument allows sharing.
            options = new Options();
        }

        URL url = Url.parse(uri);
        URI realUri;
        try {
            realUri = url.toURI();
        } catch (URISyntaxException e) {
            // The checked exception is rethrown unchecked so this method declares none.
            throw new RuntimeException(e);
        }

        String id = Url.extractId(url);
        String path = url.getPath();
        ConcurrentHashMap<String, Manager> map = cache;
        // If the cached manager already has a socket for this path, a second socket for that
        // namespace gets its own manager.
        boolean sameNamespace = map.containsKey(id) && map.get(id).nsps.containsKey(path);

        Manager manager;
        if (options.forceNew ||
                !options.multiplex ||
                sameNamespace) {
            if (log.isLoggable(Level.FINE)) {
                log.fine(String.format("ignoring socket cache for %s", realUri));
            }
            // This manager is never put in the cache.
            manager = new Manager(realUri, options);
        } else {
            if (!map.containsKey(id)) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine(String.format("new io instance for %s", realUri));
                }
                // putIfAbsent plus the get below means that when two threads race, both read the
                // same stored manager, even if each constructed one.
                map.putIfAbsent(id, new Manager(realUri, options));
            }
            manager = map.get(id);
        }

        // Use the URL's query string unless the options already carry one.
        String query = url.getQuery();
        // The query is written into the caller's Options object after the manager is chosen, so it
        // only reaches the socket call.
        if (query != null &&
                (options.query == null || options.query.isEmpty())) {
            options.query = query;
        }

        // The URL path selects the namespace.
        return manager.socket(url.getPath(), options);
    }

    public static int connectionLimit = 4;

    private static final Logger log = Logger.getLogger(SocketLookup.class.getName());
    private static final ConcurrentHashMap<String, Manager> cache = new ConcurrentHashMap<>();

    private SocketLookup() {
    }
}
