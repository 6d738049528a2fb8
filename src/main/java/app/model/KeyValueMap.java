/*
 * Wraps a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so keys that differ only in case are
 * one entry and iteration follows case-insensitive order. Every access to the inner map holds the
 * instance lock, and asMap hands out copies that callers can iterate or change without locking.
 * IdentifiedItem pairs an Identifier with one of these maps.
 */
package app.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * String map whose keys ignore case: a value put under "Ticker" is found under "TICKER".
 */
public class KeyValueMap implements Serializable {
    private final TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public KeyValueMap() {
    }

    public synchronized void put(String key, String value) {
        // Putting "TICKER" after "Ticker" replaces the value, and TreeMap keeps the first spelling
        // "Ticker" as the key.
        map.put(key, value);
    }

    public synchronized String getValue(String key) {
        return map.get(key);
    }

    public synchronized String getValueOrDefault(String key, String defaultValue) {
        String value = map.get(key);
        // A key stored with a null value also yields defaultValue.
        return value != null ? value : defaultValue;
    }

    public synchronized boolean containsKey(String key) {
        return map.containsKey(key);
    }

    /**
     * Copies every entry of the other map, replacing values under the same key.
     */
    public void mergeAll(KeyValueMap other) {
        if (other == null)
            return;
        // The other map is copied under its own lock before this lock is taken, so only one lock
        // is held at a time: a.mergeAll(b) and b.mergeAll(a) running together cannot deadlock, and
        // a.mergeAll(a) works.
        Map<String, String> entries = other.asMap();
        synchronized (this) {
            map.putAll(entries);
        }
    }

    /**
     * A copy whose keys also ignore case.
     */
    public synchronized Map<String, String> asMap() {
        // The copy keeps the comparator and is detached, so changing it leaves this map unchanged.
        return new TreeMap<>(map);
    }

    public synchronized void printEntries() {
        for (Map.Entry<String, String> entry : map.entrySet())
            System.out.println(entry.getKey() + "=" + entry.getValue());
    }

    @Override
    public String toString() {
        // Goes through asMap, so the entries are read under the lock.
        return asMap().toString();
    }

    /**
     * An identified entity with attributes.
     */
    public static class IdentifiedItem implements Identifiable, Serializable {
        private Identifier identifier;
        /**
         * Final and filled in place; setIdentifier replaces only the identifier and leaves these
         * attributes as they are.
         */
        private final KeyValueMap attributes = new KeyValueMap();

        public IdentifiedItem(Identifier identifier) {
            this.identifier = identifier;
        }

        @Override
        public Identifier getIdentifier() {
            return identifier;
        }

        @Override
        public void setIdentifier(Identifier identifier) {
            this.identifier = identifier;
        }

        public KeyValueMap getAttributes() {
            return attributes;
        }
    }
}
