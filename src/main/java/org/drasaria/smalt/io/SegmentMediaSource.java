/*
 * Serves random reads from a shareable memory segment whose byte size is captured once at
 * construction. read copies bytes out, while readAll and segment hand back the segment itself,
 * read-only in the first case. close releases nothing.
 */
package org.drasaria.smalt.io;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Objects;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.internal.io.SegmentBacked;
import org.drasaria.smalt.internal.io.SharedSegments;

/** {@link MediaSource} over a {@link MemorySegment}. */
final class SegmentMediaSource implements SegmentBacked, MediaSource {

    private final MemorySegment segment;
    private final long size;

    SegmentMediaSource(MemorySegment segment) {
        this.segment = SharedSegments.requireShareable(segment);
        size = segment.byteSize();
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public int read(long position, byte[] target, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, target.length);
        if (position < 0) {
            throw new IndexOutOfBoundsException("negative position " + position);
        }
        // Same end rule as MediaSource.read: 0 for a zero-length request, -1 otherwise.
        if (position >= size) {
            return length == 0 ? 0 : -1;
        }
        // Example: size 1000, position 990, length 64 gives count 10; the minimum never exceeds
        // length, so the int cast is exact.
        int count = (int) Math.min(length, size - position);
        MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, position, target, offset, count);
        return count;
    }

    @Override
    public MemorySegment readAll(MediaLimits limits, boolean once) {
        // Nothing needs materializing, so limits and once play no part and the returned view
        // shares the segment.
        return segment.asReadOnly();
    }

    @Override
    public MemorySegment segment() {
        return segment;
    }

    @Override
    public void close() {
    }
}
