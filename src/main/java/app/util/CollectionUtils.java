/*
 * Builds read-only lists, maps and sets from varargs or parallel arrays. Zero or one element uses
 * the Collections empty and singleton forms. Larger inputs fill a fresh container from newArrayMap
 * or newArraySet, which pick a compact androidx ArrayMap or ArraySet up to 256 entries and a
 * HashMap or HashSet beyond that. The filled container is then wrapped with the matching
 * Collections.unmodifiable view.
 */
package app.util;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {
    public static List
    immutableList(final Object... items) {
        // Arrays.asList wraps the given array without copying it, so later writes to an array
        // passed explicitly show through the returned list.
        switch (items.length) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(items[0]);
            default:
                return Collections.unmodifiableList(Arrays.asList(items));
        }
    }

    public static Map
    immutableMapFromArrays(final Object[] keyArray, final Object[] valueArray) {
        final int size = keyArray.length;
        final int valueSize = valueArray.length;
        // Lengths are checked before any map is built, so keys {a, b} with values {1} throw
        // instead of silently dropping a key.
        if (size != valueSize) {
            throw new IllegalArgumentException(
                    "Key and values array lengths not equal: " + size + " != " + valueSize);
        }

        switch (size) {
            case 0:
                return Collections.emptyMap();
            case 1:
                return Collections.singletonMap(keyArray[0], valueArray[0]);
            default:
                Map map = newArrayMap(size, false);
                // A repeated key keeps the value paired with its last occurrence, so the map can
                // hold fewer than size entries.
                for (int i = 0; i < keyArray.length; i++) {
                    map.put(keyArray[i], valueArray[i]);
                }

                return Collections.unmodifiableMap(map);
        }
    }

    public static Map immutableMapOf(
            final Object key0, final Object value0, final Object key1, final Object value1,
            final Object key2, final Object value2) {
        // If key0 equals key2, value2 wins and the map ends up with two entries.
        Map<Object, Object> map = newArrayMap(3, false);
        map.put(key0, value0);
        map.put(key1, value1);
        map.put(key2, value2);
        return Collections.unmodifiableMap(map);
    }

    public static List
    singletonList(final Object object){
        return Collections.singletonList(object);
    }

    public static Set
    immutableSetOf(final Object... values) {
        // Equal values collapse, so immutableSetOf(x, x, y) has two elements even though the
        // three-value branch ran.
        switch (values.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(values[0]);
            case 2: {
                Set result = newArraySet(2, false);
                result.add(values[0]);
                result.add(values[1]);
                return Collections.unmodifiableSet(result);
            }
            case 3:
                return immutableSetOf3(values[0], values[1], values[2]);
            case 4: {
                Set result = newArraySet(4, false);
                result.add(values[0]);
                result.add(values[1]);
                result.add(values[2]);
                result.add(values[3]);
                return Collections.unmodifiableSet(result);
            }
            default:
                Set result = newArraySet(values.length, false);
                Collections.addAll(result, values);
                return Collections.unmodifiableSet(result);
        }
    }

    public static Set
    immutableSetOf3(final Object value0, final Object value1, final Object value2) {
        Set result = newArraySet(3, false);
        result.add(value0);
        result.add(value1);
        result.add(value2);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Above 256, capacity n with load factor 1 leaves room for n entries before the HashMap
     * resizes, so 300 puts fit without growth.
     */
    private static Map newArrayMap(int capacity, boolean identityHashCode) {
        return capacity <= 256
                ? new ArrayMap(capacity)
                : new HashMap(capacity, 1f);
    }

    private static Set newArraySet(int capacity, boolean identityHashCode) {
        // With identityHashCode true, the cutoff halves to 128 and the HashSet load factor is
        // 0.75; every caller here passes false, giving the 256 cutoff and load factor 1.
        return capacity <= (identityHashCode ? 256 / 2 : 256)
                ? new ArraySet(capacity)
                : new HashSet(capacity, identityHashCode ? 0.75f : 1f);
    }

    // Disallow instance creation
    private CollectionUtils() {
    }
}
