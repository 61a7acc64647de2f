package org.drasaria.smalt.internal.tiff;

import java.util.Arrays;

import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.internal.io.ByteArrays;

/**
 * Readers of TIFF-structured EXIF data.
 */
public final class TiffExif {

    /**
     * EXIF orientation ({@code Orientation}, tag 0x0112); absent or
     * invalid reads as {@link Orientation#NORMAL}.
     */
    public static Orientation orientation(byte[] data, int offset) {
        // A BigTIFF header reads as NORMAL. One whose offsets are not 8 bytes throws from parse
        // instead.
        TiffHeader header = TiffHeader.parse(data, offset, data.length - offset);
        if (header == null || header.big()) {
            return Orientation.NORMAL;
        }
        boolean le = header.little();
        // firstIfd is counted from the TIFF header at offset. Below 8 it would point into the
        // header itself. Long arithmetic keeps an unsigned 32-bit offset from overflowing.
        long ifd = offset + header.firstIfd();
        if (header.firstIfd() < 8 || ifd + 2 > data.length) {
            return Orientation.NORMAL;
        }
        int entries = ByteArrays.u16(data, (int) ifd, le);
        // Leniency: the entry count may run past the data
        for (int i = 0; i < entries; i++) {
            // Entries are 12 bytes and follow the 2-byte count. For example, entry 3 starts at ifd
            // + 38. The long product keeps a large count from wrapping.
            long entry = ifd + 2 + 12L * i;
            if (entry + 12 > data.length) {
                return Orientation.NORMAL;
            }
            int at = (int) entry;
            if (ByteArrays.u16(data, at, le) != 0x0112) {
                continue;
            }
            int type = ByteArrays.u16(data, at + 2, le);
            long count = ByteArrays.u32(data, at + 4, le);
            // only SHORT (3) and LONG (4) values are accepted
            if (count < 1 || type != 3 && type != 4) {
                return Orientation.NORMAL;
            }
            int size = TiffTypes.size(type);
            // A value of up to 4 bytes sits in the entry at entry + 8. Otherwise that field holds
            // an offset from the TIFF header. For example, SHORT with count 2 is 4 bytes and stays
            // inline, while LONG with count 2 is 8 bytes and is read at the offset.
            long position = count * size <= 4 ? entry + 8 : offset + ByteArrays.u32(data, at + 8, le);
            // Only the first element is read, so only it must lie within the data.
            if (position < 0 || position + size > data.length) {
                return Orientation.NORMAL;
            }
            long code = type == 3
                    ? ByteArrays.u16(data, (int) position, le)
                    : ByteArrays.u32(data, (int) position, le);
            return code >= 1 && code <= 8 ? Orientation.ofExif((int) code) : Orientation.NORMAL;
        }
        return Orientation.NORMAL;
    }

    /** The six-byte {@code Exif\0\0} prefix that may precede the TIFF. */
    private static final byte[] PREFIX = {'E', 'x', 'i', 'f', 0, 0};

    /** The length of that prefix if it starts at {@code data[offset]}, else zero. */
    public static int prefixLength(byte[] data, int offset) {
        // A negative offset or too short data gives zero rather than throwing.
        return offset >= 0 && data.length - offset >= PREFIX.length
                && Arrays.equals(data, offset, offset + PREFIX.length, PREFIX, 0, PREFIX.length)
                ? PREFIX.length
                : 0;
    }

    /**
     * {@code exif} from its TIFF header, dropping a leading {@code Exif\0\0}
     * prefix.
     */
    public static byte[] stripExifPrefix(byte[] exif) {
        int length = prefixLength(exif, 0);
        // Without a prefix the same array is returned, not a copy.
        return length == 0 ? exif : Arrays.copyOfRange(exif, length, exif.length);
    }
}
