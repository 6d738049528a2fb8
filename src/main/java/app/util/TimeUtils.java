/*
 * Integer conversion from milliseconds that truncates: 1999 gives 1, and -1 stays -1.
 */
package app.util;

public abstract class TimeUtils {
    public static int
    millisToSeconds(final int millis) {
        return millis == -1 ? -1 : millis / 1000;
    }
}
