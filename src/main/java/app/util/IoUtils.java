/*
 * Stream helpers. copyStream moves bytes in bufferSize chunks and counts them, optionally closing
 * both streams afterwards. copy and toByteArray call it with a 1024-byte buffer, and closeQuietly
 * does the closing while discarding IOException.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        return copyStream(in, out, false, 1024);
    }

    public static long copyStream(final InputStream in, final OutputStream out, final boolean consume, final int bufferSize)
            throws IOException {
        // bufferSize must be positive: with 0, every read returns 0 and the loop never sees -1,
        // and a negative size throws here.
        final byte[] buffer = new byte[bufferSize];

        long byteCount = 0;
        int bytesRead;
        try {
            while ((bytesRead = in.read(buffer, 0, bufferSize)) != -1) {
                byteCount += bytesRead;
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            // Because this runs in finally, consume=true releases both streams even when a read or
            // write throws.
            if (consume) {
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        return byteCount;
    }

    public static byte[]
    toByteArray(final InputStream in, final boolean close) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
        // collected bytes when close is true.
        copyStream(in, byteArrayOutputStream, close, 1024);
        return byteArrayOutputStream.toByteArray();
    }

    // Disallow instance creation
    private IoUtils() {
    }
}
