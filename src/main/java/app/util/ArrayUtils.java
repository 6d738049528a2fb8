/*
 * Linear membership checks over arrays: int values are compared with ==, and objects with
 * Objects.equal, so a null target matches a null element; both methods treat a null array as
 * empty.
 */
package app.util;

import com.google.android.gms.common.internal.Objects;

public final class ArrayUtils {
    public static boolean
    contains(final int[] array, final int value) {
        // A null array skips the loop, so contains(null, 5) returns false.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsObject(final Object[] array, final Object target) {
        final int size = array != null ? array.length : 0;
        for (int i = 0; i < size; i++) {
            if (Objects.equal(array[i], target)) {
                if (i >= 0) {
                    return true;
                }

                break;
            }
        }

        return false;
    }

    // Disallow instance creation
    private ArrayUtils() {
    }
}
