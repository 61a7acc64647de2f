package org.drasaria.smalt.internal.tiff;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.internal.io.ByteArrays;

/**
 * The 8-byte TIFF header ({@code II}/{@code MM} byte order and the version),
 * or the 16-byte BigTIFF header.
 */
public record TiffHeader(boolean little, boolean big, long firstIfd) {

    /**
     * Parses the TIFF header at {@code data[offset..)}.
     *
     * @param data   the {@code byte[]} containing the TIFF header
     * @param offset the requested offset in the {@code byte[] data} array
     * @param length the available length in the {@code byte[] data} array
     *
     * @return the parsed header, or {@code null} if there is no TIFF header
     *
     * @throws MediaException.Unsupported for a BigTIFF header with offsets other than 8 bytes
     */
    public static TiffHeader parse(byte[] data, int offset, int length) {
        // Eight bytes must fit both the stated length and the array.
        if (offset < 0 || length < 8 || offset + 8 > data.length) return null;
        boolean le;
        if (data[offset] == 'I' && data[offset + 1] == 'I') {
            le = true;
        } else if (data[offset] == 'M' && data[offset + 1] == 'M') {
            le = false;
        } else return null;
        // Version 42 is classic TIFF and 43 is BigTIFF. Any other version means no TIFF header.
        int version = ByteArrays.u16(data, offset + 2, le);
        if (version == 42) {
            // The first-IFD offset is unsigned 32-bit and relative to the header start at offset.
            return new TiffHeader(le, false, ByteArrays.u32(data, offset + 4, le));
        }
        // A BigTIFF header with fewer than 16 available bytes gives null, not an exception.
        if (version == 43 && length >= 16 && offset + 16 <= data.length) {
            int offsetSize = ByteArrays.u16(data, offset + 4, le);
            // Only 8-byte offsets and a zero reserved word are supported.
            if (offsetSize != 8 || ByteArrays.u16(data, offset + 6, le) != 0) {
                throw new MediaException.Unsupported("tiff",
                        "BigTIFF with " + offsetSize + "-byte offsets is not supported");
            }
            // The 64-bit first-IFD offset is read as a signed long.
            long first = le ? ByteArrays.i64le(data, offset + 8) : ByteArrays.i64be(data, offset + 8);
            return new TiffHeader(le, true, first);
        }
        return null;
    }
}
