/*
 * Base64-encodes bytes and returns null for null input; the URL variant drops padding and line
 * breaks, so one byte yields two characters rather than four.
 */
package app.util;

import android.util.Base64;

public final class Base64Utils {
    public static String
    encodeBase64(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, 0);
    }

    public static String
    encodeBase64Url(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
