package org.drasaria.smalt.io;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.internal.io.SharedSegments;
import org.drasaria.smalt.internal.io.SourceBytes;

/**
 * Random-access media input.
 */
public interface MediaSource extends AutoCloseable {

    /**
     * The byte length of the source.
     */
    long size();

    /**
     * Reads at most {@code length} bytes at {@code position} into {@code target[offset, offset +
     * length)}. Returns the number of bytes read, {@code -1} at end of input, or {@code 0} when
     * {@code length == 0}.
     */
    int read(long position, byte[] target, int offset, int length);

    /**
     * Reads exactly {@code length} bytes at {@code position}.
     *
     * @throws MediaException if the input ends early
     */
    default void readFully(long position, byte[] target, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, target.length);
        int done = 0;
        while (done < length) {
            // Each retry resumes at the first byte not yet read, so a short read loses nothing.
            int read = read(position + done, target, offset + done, length - done);
            if (read < 0) {
                throw new MediaException.Malformed(
                        "unexpected end of input at offset " + (position + done)
                                + " while reading " + length + " bytes");
            }
            if (read == 0) {
                // A source returning 0 is broken; retrying would spin a core forever.
                String message = "the source returned no bytes at offset " + (position + done)
                        + " before its end";
                throw new MediaException.Io(message, new IOException(message));
            }
            done += read;
        }
    }

    /**
     * Materializes the complete byte sequence into one read-only memory segment.
     *
     * @param limits the caps that bound the materialized length
     */
    default MemorySegment readAll(MediaLimits limits, boolean once) {
        // Unless overridden, this copies through SourceBytes under the given limits.
        return SourceBytes.read(this, limits, once).asReadOnly();
    }

    @Override
    void close();

    /**
     * Creates a {@link MediaSource} over {@code data}. The source does not copy it:
     * the caller must not mutate it while it is used.
     */
    static MediaSource of(byte[] data) {
        return new ByteArrayMediaSource(data, 0, data.length);
    }

    /**
     * Creates a {@link MediaSource} over the remaining bytes of the buffer. A buffer
     * with an accessible array is borrowed, any other buffer is wrapped; neither is copied.
     */
    static MediaSource of(ByteBuffer buffer) {
        Objects.requireNonNull(buffer, "buffer");
        // A read-only heap buffer reports no accessible array, so it takes the segment path.
        if (buffer.hasArray()) {
            // The region starts at the buffer's position within its backing array. The buffer's
            // own position is not advanced.
            return new ByteArrayMediaSource(buffer.array(),
                    buffer.arrayOffset() + buffer.position(), buffer.remaining());
        }
        // The segment covers the buffer from position to limit.
        return new SegmentMediaSource(MemorySegment.ofBuffer(buffer));
    }

    /**
     * Creates a {@link MediaSource} over {@code segment}, which must be shareable.
     * The source does not copy it, so the segment must stay live and unchanged
     * while it is used.
     */
    static MediaSource of(MemorySegment segment) {
        // Checked first, so a segment that is not shareable fails before either kind of source is
        // built.
        SharedSegments.requireShareable(segment);
        if (segment.heapBase().orElse(null) instanceof byte[] array) {
            // For a heap segment, address() is the offset into the array. Both casts fit because a
            // byte[] is indexed by int.
            return new ByteArrayMediaSource(
                    array, (int) segment.address(), (int) segment.byteSize());
        }
        return new SegmentMediaSource(segment);
    }

    /**
     * Creates a {@link MediaSource} over {@code stream}.
     *
     * @param declaredSize a {@linkplain #size() size} hint
     * @param options      the stream-buffer policy
     */
    static MediaSource of(InputStream stream, long declaredSize, StreamSourceOptions options) {
        return new StreamMediaSource(Objects.requireNonNull(stream, "stream"), null, declaredSize, options, false);
    }
}
