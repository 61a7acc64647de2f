package org.drasaria.smalt.image.png;

/// The PNG signature and chunk type helpers. A chunk type is four ASCII
/// letters packed big-endian into an `int`.
final class PngChunks {

    /// The eight signature bytes that open every PNG stream.
    static final byte[] SIGNATURE = {
        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    /// Whether the ancillary bit (bit 5 of the first byte) is clear.
    static boolean isCritical(int type) {
        // 0x20000000 is bit 5 of the first byte, so a lowercase first letter marks an ancillary
        // chunk: IHDR is critical, gAMA ancillary.
        return (type & 0x20000000) == 0;
    }

    /// Whether all four bytes of the type are ASCII letters.
    static boolean isValidType(int type) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            int letter = (type >>> shift) & 0xFF;
            // Only A to Z and a to z pass; digits and any other byte fail.
            if ((letter < 'A' || letter > 'Z') && (letter < 'a' || letter > 'z')) {
                return false;
            }
        }
        return true;
    }

    /// The type's four bytes as text, with `?` for unprintable bytes.
    static String name(int type) {
        StringBuilder builder = new StringBuilder(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            int letter = (type >>> shift) & 0xFF;
            // Control and non-ASCII bytes print as `?`, so a corrupt type still names safely in a
            // message.
            builder.append(letter >= 0x20 && letter < 0x7F ? (char) letter : '?');
        }
        return builder.toString();
    }
}
