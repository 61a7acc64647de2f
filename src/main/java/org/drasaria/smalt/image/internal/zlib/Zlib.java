package org.drasaria.smalt.image.internal.zlib;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Zlib deflate and inflate over byte arrays.
 *
 * <p>Inflate never grows its output past the bound it is given.</p>
 */
public final class Zlib {

    /** Deflates {@code data} at the given {@code level}, returning the whole stream. */
    public static byte[] deflate(byte[] data, int level) {
        var deflater = new Deflater(level);
        try {
            deflater.setInput(data);
            deflater.finish();
            // The first guess is a quarter of the input plus slack; the loop below doubles the
            // buffer whenever it fills.
            byte[] out = new byte[Math.max(64, data.length / 4 + 64)];
            int length = 0;
            while (!deflater.finished()) {
                if (length == out.length) {
                    // Doubling uses long arithmetic and stays below the array size limit.
                    out = Arrays.copyOf(out, (int) Math.min(Integer.MAX_VALUE - 16, out.length * 2L));
                }
                length += deflater.deflate(out, length, out.length - length);
            }
            return Arrays.copyOf(out, length);
        } finally {
            deflater.end();
        }
    }

    /**
     * Inflates {@code length} bytes of {@code data} at {@code offset} into the
     * whole stream.
     *
     * @param limit    upper bound on the inflated size
     * @return the inflated bytes, or {@code null} when the input is malformed
     *         or inflates past {@code limit}
     */
    public static byte[] inflate(byte[] data, int offset, int length, int limit) {
        // Long arithmetic keeps length * 4 from overflowing, and the starting size never exceeds
        // limit.
        int initial = (int) Math.min(limit, Math.max(1024L, length * 4L));
        return inflate(data, offset, length, initial, limit);
    }

    private static byte[] inflate(byte[] data, int offset, int length, int initial, int limit) {
        var inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            byte[] out = new byte[initial];
            int total = 0;
            while (!inflater.finished()) {
                if (total == out.length) {
                    // The buffer is full at limit. A one-byte probe tells apart an output of
                    // exactly limit bytes, which is accepted, from one that would grow past it.
                    if (total >= limit) {
                        return inflater.inflate(new byte[1]) == 0 && inflater.finished() ? out : null;
                    }
                    out = Arrays.copyOf(out, (int) Math.min(limit, out.length * 2L));
                }
                int read = inflater.inflate(out, total, out.length - total);
                // No progress with the input used up means a truncated stream. A preset dictionary
                // is never supplied. Both read as malformed.
                if (read == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                total += read;
            }
            return total == out.length ? out : Arrays.copyOf(out, total);
        } catch (DataFormatException ignored) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
