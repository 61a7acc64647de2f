/*
 * Loads a whole MediaSource into a heap-backed MemorySegment and checks MediaLimits before each
 * allocation. A source that reports its size gets one array of that exact size. A source of
 * unknown size is read into a buffer that starts small and doubles, up to a cap. When forward is
 * set, reads go through ForwardOnlySource.readOnce so the source may drop bytes once they are
 * read.
 */
package org.drasaria.smalt.internal.io;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.internal.limits.LimitChecks;
import org.drasaria.smalt.io.MediaSource;

/**
 * Reads a source whole into a heap segment, optionally reading each byte range only once.
 */
public final class SourceBytes {

    /**
     * Kept below the largest array the VM allows.
     */
    private static final long RECEIVING_LIMIT = Integer.MAX_VALUE - 16;

    /**
     * The first buffer for a source of unknown size is 64 KiB, or the cap if that is smaller.
     */
    private static final long INITIAL_CAPACITY = 1 << 16;

    /**
     * Reads up to {@code length} bytes from {@code position}, less only at the end of the
     * source, by going on until the source runs out.
     */
    public static int readAvailable(MediaSource source, long position, byte[] target, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, target.length);
        // A negative position reads nothing and does not touch the source.
        if (position < 0) {
            return 0;
        }
        int done = 0;
        while (done < length) {
            int read = source.read(position + done, target, offset + done, length - done);
            // A read of zero or fewer bytes counts as the end, so the result falls short of length
            // only at the end of the source.
            if (read <= 0) {
                break;
            }
            done += read;
        }
        return done;
    }

    public static MemorySegment read(MediaSource source, MediaLimits limits, boolean forward) {
        long size = source.size();
        if (size >= 0) {
            // Checked before the allocation it sizes
            LimitChecks.checkAllocation(limits, size);
            byte[] data = new byte[(int) size];
            if (forward) {
                // A forward read that comes up short means the source ended before its reported
                // size, and that is treated as a malformed file.
                if (ForwardOnlySource.readOnce(source, 0, data, 0, data.length) < data.length) {
                    throw new MediaException.Malformed("unexpected end of input while reading " + data.length + " bytes");
                }
            } else {
                source.readFully(0, data, 0, data.length);
            }
            return MemorySegment.ofArray(data);
        }
        // Unknown size: grow the buffer up to the limit
        long cap = Math.min(limits.maxBytes(), RECEIVING_LIMIT);
        byte[] data = new byte[(int) Math.min(INITIAL_CAPACITY, cap)];
        int read = 0;
        while (true) {
            if (read == data.length) {
                // A full buffer at the cap is probed for one more byte. If there is none, the
                // input is exactly cap bytes long and is complete.
                if (read == cap && endsAt(source, read, forward)) {
                    break;
                }
                // Checked before the buffer grows
                LimitChecks.checkAllocation(limits, read + 1L);
                data = Arrays.copyOf(data, (int) Math.min(read * 2L, cap));
            }
            if (forward) {
                // A forward read that leaves the buffer unfilled means the source has ended.
                int n = ForwardOnlySource.readOnce(source, read, data, read, data.length - read);
                read += n;
                if (read < data.length) {
                    break;
                }
            } else {
                int n = source.read(read, data, read, data.length - read);
                // Only a negative count ends this loop. A read of zero bytes tries again.
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        // The slice trims the result to the bytes actually read, since the array may be larger.
        return MemorySegment.ofArray(data).asSlice(0, read);
    }

    private static boolean endsAt(MediaSource source, long position, boolean forward) {
        byte[] probe = new byte[1];
        // Returns true when not a single byte is available at the position.
        int n = forward ? ForwardOnlySource.readOnce(source, position, probe, 0, 1) : readAvailable(source, position, probe, 0, 1);
        return n == 0;
    }

}
