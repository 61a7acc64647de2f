package org.drasaria.smalt.internal.io;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.util.Objects;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.io.MediaSource;

/**
 * Sequential reads over a {@link MediaSource}, through a heap buffer or straight from a native segment.
 */
public final class SourceReader {

    private final MediaSource source;

    private final Buffered buffered;

    private final InPlace inPlace;

    public SourceReader(MediaSource source) {
        // Defaults to 64 KiB.
        this(source, 64 * 1024);
    }

    public SourceReader(MediaSource source, int bufferSize) {
        this.source = Objects.requireNonNull(source, "source");
        // The minimum ensures the four bytes u32be needs always fit in the buffer.
        if (bufferSize < 16) {
            throw new IllegalArgumentException("buffer size " + bufferSize + " is below 16");
        }
        SegmentBacked segmentBacked = SegmentBacked.of(source);
        // Only native segments are read in place; everything else goes through the buffer
        boolean readsInPlace = segmentBacked != null && segmentBacked.segment().isNative();
        // Exactly one of inPlace and buffered is non-null, and every method branches on inPlace.
        this.inPlace = readsInPlace ? new InPlace(segmentBacked.segment()) : null;
        this.buffered = readsInPlace ? null : new Buffered(source, bufferSize);
    }

    public MediaSource source() {
        return source;
    }

    public long position() {
        return inPlace != null ? inPlace.position() : buffered.position();
    }

    public void seek(long position) {
        if (position < 0) {
            throw new IllegalArgumentException("negative position " + position);
        }
        if (inPlace != null) {
            inPlace.seek(position);
        } else {
            buffered.seek(position);
        }
    }

    public void skip(long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("negative skip " + bytes);
        }
        // Skipping past the end is allowed; the next read is what fails.
        seek(position() + bytes);
    }

    /**
     * The bytes left in the source, {@link Long#MAX_VALUE} when a stream reports no end,
     * used to reject a declared length before it sizes an allocation.
     */
    public long remaining() {
        long size = source.size();
        // Clamped at zero, because seek allows positions past a known end.
        return size < 0 ? Long.MAX_VALUE : Math.max(0, size - position());
    }

    public boolean atEnd() {
        return inPlace != null ? inPlace.atEnd() : buffered.atEnd();
    }

    public long u32be() {
        return inPlace != null ? inPlace.u32be() : buffered.u32be();
    }

    public void readFully(byte[] target, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, target.length);
        if (inPlace != null) {
            inPlace.readFully(target, offset, length);
        } else {
            buffered.readFully(target, offset, length);
        }
    }

    /**
     * Up to {@code maxLength} bytes from the read position, moving past them. Keep it only as long
     * as the data is read, a later read or seek can reuse the buffer under the slice.
     */
    public MemorySegment view(int maxLength) {
        // Zero is rejected so that every view advances by at least one byte.
        if (maxLength <= 0) {
            throw new IllegalArgumentException("view of " + maxLength + " bytes");
        }
        return inPlace != null ? inPlace.view(maxLength) : buffered.view(maxLength);
    }

    /**
     * {@code length} bytes read into a fresh array, with the length checked against
     * {@code limit} and the remaining input before anything sizes by it.
     */
    public byte[] bytes(long length, long limit) {
        if (length < 0) {
            throw new MediaException.Malformed("negative length " + length);
        }
        // The second bound keeps the int cast below in range and under the VM array limit.
        if (length > limit || length > Integer.MAX_VALUE - 16) {
            throw new MediaException.LimitExceeded("field of " + length + " bytes exceeds the " + limit + " byte limit");
        }
        // A length that runs past the end is a malformed file and thrown at once
        if (length > remaining()) {
            throw new MediaException.Malformed("field of " + length + " bytes at offset " + position() + " runs past the end of the input");
        }
        byte[] result = new byte[(int) length];
        readFully(result, 0, result.length);
        return result;
    }

    // Reads through a sliding heap buffer, or straight from the source's own array
    private static final class Buffered {

        private final MediaSource source;

        private final byte[] data;

        private final MemorySegment dataSegment;

        /**
         * Index in data of the byte at bufferStart. It is 0 for an owned buffer, and the array
         * offset plus bufferStart over a backing array.
         */
        private int base;

        private final int capacity;

        // A heap source is read in place instead of buffered
        private final ArrayBacked backing;

        // The array-backed source's size, read once
        private final long backingSize;

        /**
         * Source position of data[base]. bufferLength bytes from there are valid, and index is the
         * read point within them.
         */
        private long bufferStart;

        private int bufferLength;

        private int index;

        Buffered(MediaSource source, int bufferSize) {
            this.source = source;
            this.capacity = bufferSize;
            this.backing = ArrayBacked.of(source);
            if (backing != null) {
                this.data = backing.array();
                this.backingSize = source.size();
                rebase();
            } else {
                this.data = new byte[bufferSize];
                this.backingSize = 0;
            }
            this.dataSegment = MemorySegment.ofArray(data);
        }

        // For an array-backed source, points base at the buffer start within the array
        private void rebase() {
            // Past the end of the source, base is left unchanged. refill then reports no bytes, so
            // nothing reads through it.
            if (backing == null || bufferStart > backingSize) {
                return;
            }
            // An array offset of 10 and a bufferStart of 100 put base at 110.
            base = backing.arrayOffset() + (int) bufferStart;
        }

        // Reads more into the buffer; over an array, only reports how many bytes are there
        private int refill(int length) {
            long position = bufferStart + bufferLength;
            if (backing == null) {
                // The read lands right after the valid bytes, since base is always 0 for an owned
                // buffer.
                return source.read(position, data, bufferLength, length);
            }
            if (position >= backingSize) {
                // A zero-length request at the end gives 0; any other request gives -1 for the
                // end.
                return length == 0 ? 0 : -1;
            }
            // Nothing is copied over an array: the count only widens the window, by at most length
            // and never past the source size.
            return (int) Math.min(length, backingSize - position);
        }

        public long position() {
            return bufferStart + index;
        }

        public void seek(long position) {
            // A target inside the buffered bytes, end included, only moves index. Any other target
            // drops the buffer, which refills on the next read.
            if (position >= bufferStart && position <= bufferStart + bufferLength) {
                index = (int) (position - bufferStart);
            } else {
                bufferStart = position;
                bufferLength = 0;
                index = 0;
                rebase();
            }
        }

        public boolean atEnd() {
            return !tryFill(1);
        }

        private boolean tryFill(int needed) {
            int available = bufferLength - index;
            if (available >= needed) {
                return true;
            }
            // Unread bytes move to the front of an owned buffer. Over a backing array, rebase
            // moves base instead.
            if (available > 0 && index > 0 && backing == null) {
                System.arraycopy(data, index, data, 0, available);
            }
            bufferStart += index;
            index = 0;
            // A negative count is treated as nothing buffered.
            bufferLength = Math.max(available, 0);
            rebase();
            while (bufferLength < needed) {
                // Asks for the free space up to capacity, which also bounds the window over a
                // backing array.
                int read = refill(capacity - bufferLength);
                // No progress returns false, and fill turns that into Malformed.
                if (read <= 0) {
                    return false;
                }
                bufferLength += read;
            }
            return true;
        }

        private void fill(int needed) {
            if (!tryFill(needed)) {
                throw new MediaException.Malformed("unexpected end of input at offset " + position());
            }
        }

        public long u32be() {
            fill(4);
            int at = base + index;
            // The first byte is widened to long, so a set high bit still gives a positive value up
            // to 4294967295.
            long value = ((long) data[at] & 0xFF) << 24 | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
            index += 4;
            return value;
        }

        public void readFully(byte[] target, int offset, int length) {
            // The buffered part is copied first. The rest comes straight from the source, so large
            // reads bypass the buffer.
            int buffered = Math.min(length, bufferLength - index);
            if (buffered > 0) {
                System.arraycopy(data, base + index, target, offset, buffered);
                index += buffered;
            }
            if (buffered < length) {
                // The rest is read straight from the source, which throws on a short read
                int rest = length - buffered;
                source.readFully(position(), target, offset + buffered, rest);
                // The new position lies beyond the buffered bytes, so this seek drops the buffer.
                seek(position() + rest);
            }
        }

        public MemorySegment view(int maxLength) {
            if (index >= bufferLength) {
                fill(1);
            }
            int count = Math.min(maxLength, bufferLength - index);
            // The slice shares data, so a later fill can overwrite it. It never extends past the
            // buffered bytes, even when maxLength is larger.
            MemorySegment view = dataSegment.asSlice(base + index, count);
            index += count;
            return view;
        }

    }

    // Reads straight from a native segment
    private static final class InPlace {

        private static final ValueLayout.OfShort U16_BE =
                ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
        private static final ValueLayout.OfShort U16_LE =
                ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
        private static final ValueLayout.OfInt U32_BE =
                ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
        private static final ValueLayout.OfInt U32_LE =
                ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

        private final MemorySegment segment;

        private long position;

        InPlace(MemorySegment segment) {
            this.segment = segment;
        }

        private long take(int count) {
            long at = position;
            // Written as a subtraction so position plus count cannot overflow. A position past the
            // end makes the right side negative, so that fails too.
            if (count > segment.byteSize() - at) {
                throw new MediaException.Malformed("unexpected end of input at offset " + at);
            }
            position = at + count;
            return at;
        }

        public long position() {
            return position;
        }

        public void seek(long position) {
            this.position = position;
        }

        public boolean atEnd() {
            return position >= segment.byteSize();
        }

        public long u32be() {
            // The mask reads the int as unsigned.
            return segment.get(U32_BE, take(4)) & 0xFFFFFFFFL;
        }

        public void readFully(byte[] target, int offset, int length) {
            // A zero-length read at the end of the input is not past it
            if (length > 0 && length > segment.byteSize() - position) {
                throw new MediaException.Malformed("unexpected end of input at offset " + Math.min(segment.byteSize(), position) + " while reading " + length + " bytes");
            }
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, position, target, offset, length);
            position += length;
        }

        public MemorySegment view(int maxLength) {
            // At or past the end the count is zero or negative and throws, matching the buffered
            // path at its end.
            long count = Math.min(maxLength, segment.byteSize() - position);
            if (count <= 0) {
                throw new MediaException.Malformed("unexpected end of input at offset " + position);
            }
            // The view is a slice of the segment the source returned, not of a reused buffer.
            MemorySegment view = segment.asSlice(position, count);
            position += count;
            return view;
        }

    }

}
