/*
 * Reads the extensions mask that ends a header bundle, sums the bit lengths of every set
 * extension, then skips all payloads in one step. The caller learns only whether any extension was
 * present; payload contents are never read.
 */
package org.drasaria.smalt.image.jxl.internal.header;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The extensions field that closes a header bundle.
 */
public final class Extensions {

    private Extensions() {
    }

    /**
     * Reads the extensions field and skips the payload of every extension. The field is a
     * {@code U64} bit mask, then one {@code U64} payload length in bits per set bit, lowest bit
     * first; the payloads follow, as the bundle ends with this field.
     *
     * @return Whether any extension was present.
     */
    public static boolean skip(JxlBitReader br) {
        long mask = br.readU64();
        long total = 0;
        // The update rest &= rest - 1 clears the lowest set bit, so the loop reads one length per
        // set bit. For example, a mask of 0b101 reads two lengths.
        for (long rest = mask; rest != 0; rest &= rest - 1) {
            long bits = br.readU64();
            // Lengths are unsigned 64-bit values; a sum past the long range cannot be in the data.
            total += bits;
            // A negative bits is a length of 2^63 or more as read into a long.
            if (bits < 0 || total < 0) {
                throw new MediaException.Malformed("JPEG XL header extensions too long");
            }
        }
        // The skip happens only after every length is read, because the payloads all follow the
        // last length.
        br.skipBits(total);
        return mask != 0;
    }
}
