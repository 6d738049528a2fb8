package codec;

import java.util.Base64;

/**
 * Encodes bytes as Base64 text, so that array elements never contain the ';' separator.
 */
public class TextCodec {
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text.trim());
    }
}
