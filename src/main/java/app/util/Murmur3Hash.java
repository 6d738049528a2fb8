package app.util;

public class Murmur3Hash {
    /*
        32-bit MurmurHash3 of len bytes of key starting at offset.
    */
    public static int
    murmurHash3_32(byte[] key, int offset, int len, int seed) {
        // Standard MurmurHash3 x86_32 mixing constants; changing any of them changes every hash.
        int c1 = 0xcc9e2d51;
        int c2 = 0x1b873593;

        // offset + len must not pass key.length. For example, len = 7 processes one 4-byte block
        // and a 3-byte tail.
        int roundedEnd = offset + (len & 0xfffffffc);  // round down to 4 byte block
        int h1 = seed;

        // The top byte is not masked: its sign-extended bits are shifted out by << 24.
        for (int i = offset; i < roundedEnd; i += 4) {
            // little endian load order
            int k1 = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16)
                    | (key[i + 3] << 24);
            k1 *= c1;
            k1 = (k1 << 15) | (k1 >>> 17);  // rotate left by 15
            k1 *= c2;

            h1 ^= k1;
            h1 = (h1 << 13) | (h1 >>> 19);  // rotate left by 13
            h1 = h1 * 5 + 0xe6546b64;
        }

        int k1 = 0;

        // The tail is mixed only when len is not a multiple of 4; case 0 adds nothing.
        switch (len & 0x03) {
            case 3:
                k1 = (key[roundedEnd + 2] & 0xff) << 16;
                // fall through
            case 2:
                k1 |= (key[roundedEnd + 1] & 0xff) << 8;
                // fall through
            case 1:
                k1 |= (key[roundedEnd] & 0xff);
                k1 *= c1;
                k1 = (k1 << 15) | (k1 >>> 17);  // rotate left by 15
                k1 *= c2;
                h1 ^= k1;
        }

        // finalization
        h1 ^= len;

        // final avalanche mix
        h1 ^= h1 >>> 16;
        h1 *= 0x85ebca6b;
        h1 ^= h1 >>> 13;
        h1 *= 0xc2b2ae35;
        h1 ^= h1 >>> 16;

        return h1;
    }

    // Disallow instance creation
    private Murmur3Hash() {
    }
}
