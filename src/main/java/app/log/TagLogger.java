/*
 * Writes formatted messages to the Android log under tags prefixed with "TRuntime.", checking
 * Log.isLoggable first so disabled levels skip formatting.
 */
package app.log;

import android.os.Build;
import android.util.Log;

public final class TagLogger {
    /**
     * The prefix takes 9 of the 23 characters, so 14 remain: "NetworkSchedulerService" becomes
     * "TRuntime.NetworkSchedul".
     */
    private static String combineTag(String part1, String part2) {
        String tag = part1 + part2;
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    /**
     * Level 3 is Log.DEBUG; wrapping the argument in an array makes it a single format argument
     * even when it is itself an array.
     */
    public static void debug(String tag, String messageFmt, Object messageArg) {
        tag = tagFor(tag);
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, String.format(messageFmt, new Object[]{messageArg}));
        }
    }

    public static void debugArgs(String tag, String messageFmt, Object... messageArgs) {
        tag = tagFor(tag);
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, String.format(messageFmt, messageArgs));
        }
    }

    /**
     * Level 6 is Log.ERROR; messageFmt is logged as is, without String.format, together with the
     * throwable.
     */
    public static void error(String tag, String messageFmt, Throwable tex) {
        tag = tagFor(tag);
        if (Log.isLoggable(tag, 6)) {
            Log.e(tag, messageFmt, tex);
        }
    }

    // Before API 26 log tags are limited to 23 characters.
    private static String tagFor(String part2) {
        // From API 26 on, the full prefixed tag is used without truncation.
        if (Build.VERSION.SDK_INT >= 26) {
            return "TRuntime." + part2;
        }
        return combineTag("TRuntime.", part2);
    }

    /**
     * Level 4 is Log.INFO.
     */
    public static void info(String tag, String messageFmt, Object messageArg) {
        tag = tagFor(tag);
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format(messageFmt, new Object[]{messageArg}));
        }
    }

    /**
     * Level 5 is Log.WARN.
     */
    public static void warn(String tag, String messageFmt, Object messageArg) {
        tag = tagFor(tag);
        if (Log.isLoggable(tag, 5)) {
            Log.w(tag, String.format(messageFmt, new Object[]{messageArg}));
        }
    }

    private TagLogger() {
    }
}
