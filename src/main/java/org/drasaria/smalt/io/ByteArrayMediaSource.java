/*
 * Serves random reads from a fixed window of a heap array, given as offset and length at
 * construction. read copies bytes out of that window, while readAll, array and arrayOffset expose
 * the same array without copying it, and close releases nothing.
 */
package org.drasaria.smalt.io;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.internal.io.ArrayBacked;

/** {@link MediaSource} over a heap {@code byte[]} region. */
final class ByteArrayMediaSource implements ArrayBacked, MediaSource {

    private final byte[] data;
    private final int offset;
    private final int length;

    /**
     * Only data is checked for null here; the MediaSource.of factories derive offset and length
     * from the array, buffer or segment they wrap.
     */
    ByteArrayMediaSource(byte[] data, int offset, int length) {
        this.data = Objects.requireNonNull(data, "data");
        this.offset = offset;
        this.length = length;
    }

    @Override
    public long size() {
        return length;
    }

    @Override
    public int read(long position, byte[] target, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, target.length);
        if (position < 0) {
            throw new IndexOutOfBoundsException("negative position " + position);
        }
        // At or past the end, a zero-length request returns 0 and any other request returns -1, as
        // MediaSource.read specifies.
        if (position >= this.length) {
            return length == 0 ? 0 : -1;
        }
        // Example: length 64, this.length 100, position 90 gives count 10; the minimum never
        // exceeds length, so the int cast is exact.
        int count = (int) Math.min(length, this.length - position);
        System.arraycopy(this.data, this.offset + (int) position, target, offset, count);
        return count;
    }

    /**
     * The slice shares data, so later changes to the array show through the returned segment.
     */
    @Override
    public MemorySegment readAll(MediaLimits limits, boolean once) {
        // Already in memory; zero copy.
        return MemorySegment.ofArray(data).asSlice(offset, length).asReadOnly();
    }

    @Override
    public byte[] array() {
        return data;
    }

    @Override
    public int arrayOffset() {
        return offset;
    }

    @Override
    public void close() {
    }
}
