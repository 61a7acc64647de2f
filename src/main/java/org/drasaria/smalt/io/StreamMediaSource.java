package org.drasaria.smalt.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Supplier;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.internal.io.ForwardOnlySource;

/**
 * A forward-only, non-seekable {@link MediaSource} over an {@link InputStream}.
 *
 * <p>Bytes are pulled from the stream only as far as some read needs, and every committed chunk is
 * kept until the parser {@linkplain #release(long) releases} the bytes below it, so a seek back
 * into unreleased data reads from the cache. Chunks past the memory budget are written to a
 * {@link SpillFile} and read back from there. If spilling is disabled, exceeding the budget ends
 * the parse with a {@link MediaException.LimitExceeded}.
 *
 * <p>When no stream is given, it is acquired from the supplier on the first read.
 */
final class StreamMediaSource implements ForwardOnlySource, MediaSource {

    private final Supplier<? extends InputStream> supplier;
    private final boolean ownsStream;
    private final long length;
    private final StreamSourceOptions options;
    private final boolean strict;
    /** The chunk exponent, sized from the memory budget. */
    private final int chunkShift;
    /** The byte size of one chunk. */
    private final int chunkSize;

    /** Guards reading the stream and changing the directory. */
    private final Object lock = new Object();
    /** Disk slots freed by released chunks, reused before the file grows. */
    private final ArrayDeque<Long> freeSlots = new ArrayDeque<>();

    /** The byte stream, opened on the first read unless one was given directly. */
    private InputStream stream;
    /** One past the highest offset read from the stream. */
    private volatile long frontier;
    /** One past the highest offset the parser has released; lock-protected. */
    private volatile long watermark;
    /** The directory of committed chunks; lock-published. */
    private volatile Directory directory;
    /** The chunk number below which every directory slot was dropped. */
    private long dropped;
    /** The partially filled chunk at the frontier, buffered whole. */
    private byte[] tail;
    /** Bytes of committed chunks held in memory. */
    private long memoryUsed;
    /** The disk spill, opened when the first chunk crosses the budget. */
    private volatile SpillFile spill;
    /** The next never-used spill slot. */
    private long nextSlot;
    /** True once the stream is fully read. */
    private volatile boolean ended;
    /** The failure that ended reading, replayed to every read past it. */
    private volatile RuntimeException failure;
    /** True once closed. */
    private volatile boolean closed;

    /**
     * Creates a budget-bounded source that owns the stream only when it opens it itself.
     *
     * @param stream   the byte stream when it is at hand already, {@code null} to open one on the
     *                 first read
     * @param supplier acquires the stream on the first read when {@code stream} is {@code null}
     * @param length   the exact byte length, or {@code -1} when the stream's length is unknown
     * @param options  the spill and budget settings
     * @param strict   whether any read below the release watermark fails, even while its
     *                 {@linkplain Directory chunk} is still cached
     */
    StreamMediaSource(InputStream stream, Supplier<? extends InputStream> supplier,
                      long length, StreamSourceOptions options, boolean strict) {
        // The source owns the stream only when it opens it through the supplier; a stream passed
        // in stays open after close.
        this(stream, supplier, stream == null, length, options, strict);
    }

    /**
     * Creates a budget-bounded source, choosing whether {@link #close()} closes the stream.
     *
     * @param stream   the byte stream when it is at hand already, {@code null} to open one on the
     *                 first read
     * @param supplier acquires the stream on the first read when {@code stream} is {@code null}
     * @param ownsStream whether this source closes its stream when closed
     * @param length   the exact byte length, or {@code -1} when the stream's length is unknown
     * @param options  the spill and budget settings
     * @param strict   whether any read below the release watermark fails, even while its
     *                 chunk is still cached
     */
    StreamMediaSource(InputStream stream, Supplier<? extends InputStream> supplier,
                      boolean ownsStream,
                      long length, StreamSourceOptions options, boolean strict) {
        // A supplier is required only when no stream is given.
        if (stream == null) {
            Objects.requireNonNull(supplier, "supplier");
        }
        if (length < -1) {
            throw new IllegalArgumentException("length " + length + " is below -1");
        }
        this.stream = stream;
        this.supplier = supplier;
        this.ownsStream = ownsStream;
        this.length = length;
        this.options = Objects.requireNonNull(options, "options");
        this.strict = strict;
        /*
         * A chunk is about a quarter of the budget, clamped to between 4 KiB and 64 KiB.
         */
        int shift = 63 - Long.numberOfLeadingZeros(Math.max(1, options.memoryBudget() / 4));
        // Worked sizes: the 16 MiB default gives 4 MiB, shift 22, clamped to 16 for 64 KiB chunks.
        // A 100000-byte budget gives 25000 and shift 14, for 16 KiB chunks. A zero or negative
        // budget falls back to 1 and shift 0, which is clamped to 12 for 4 KiB chunks.
        this.chunkShift = Math.clamp(shift, 12, 16);
        this.chunkSize = 1 << chunkShift;
        this.directory = new Directory(0, new Object[16]);
        // A zero-length source is ended from the start, so no read ever opens the stream.
        this.ended = length == 0;
    }

    @Override
    public long size() {
        return length;
    }

    @Override
    public int read(long position, byte[] buffer, int offset, int maxLength) {
        Objects.checkFromIndexSize(offset, maxLength, buffer.length);
        if (position < 0) {
            throw new IndexOutOfBoundsException("negative position " + position);
        }
        // A zero-length read returns 0 even at end of stream, before any stream is opened.
        if (maxLength == 0) {
            return 0;
        }
        long end = endOf(position, maxLength);
        if (end <= position) {
            return -1;
        }
        // frontier and ended are volatile, so an already cached range is copied without taking the
        // lock.
        if (end > frontier && !ended) {
            synchronized (lock) {
                // Another reader may have extended the frontier while this one waited.
                pull(end, null, 0, 0, 0);
            }
        }
        // frontier can fall short of end when the stream ended early or failed. The failure is
        // thrown only when no byte at all is available; otherwise the shorter count is returned.
        long available = Math.min(end, frontier);
        if (available <= position) {
            var failure = this.failure;
            if (failure != null) {
                throw failure;
            }
            return -1;
        }
        copy(position, buffer, offset, (int) (available - position));
        return (int) (available - position);
    }

    @Override
    public int readOnce(long position, byte[] buffer, int offset, int maxLength) {
        Objects.checkFromIndexSize(offset, maxLength, buffer.length);
        if (position < 0) {
            throw new IndexOutOfBoundsException("negative position " + position);
        }
        long end = endOf(position, maxLength);
        // When the read is empty or lies past the declared length, the caller still gives up
        // everything below position.
        if (end <= position) {
            release(position);
            return 0;
        }
        synchronized (lock) {
            int kept = (int) Math.max(0, Math.min(end, frontier) - position);
            // The copy must run before raise, because raise drops the cached chunks this copy
            // still needs.
            if (kept > 0) {
                copy(position, buffer, offset, kept);
            }
            /*
             * The caller is done with everything below end, so release it before reading on:
             * chunks filled below the watermark are dropped rather than kept.
             */
            raise(end);
            // Only bytes at or past the frontier remain. pull writes the part of [position, end)
            // that it reads straight into the caller's buffer, so those bytes need no lookup after
            // the release.
            if (position + kept < end) {
                /* Copy the uncached bytes straight into the caller's buffer as they are read. */
                pull(end, buffer, offset, position, (int) (end - position));
            }
            // This is recomputed after pull because the frontier may have moved. A stream that
            // ends early gives a short count with no failure.
            int bytes = (int) Math.max(0, Math.min(end, frontier) - position);
            var failure = this.failure;
            if (bytes < end - position && failure != null) {
                /* The read came up short because of a failure, so report it. */
                throw failure;
            }
            return bytes;
        }
    }

    /** The exclusive end of a read, clipped to the known length. */
    private long endOf(long position, int maxLength) {
        // This saturates at Long.MAX_VALUE instead of overflowing. A known length clips the end,
        // but never below position: with length 100, position 90 and 50 bytes give 100, and
        // position 120 gives 120, which read reports as end of stream.
        long end = maxLength > Long.MAX_VALUE - position ? Long.MAX_VALUE : position + maxLength;
        return length >= 0 ? Math.min(end, Math.max(position, length)) : end;
    }

    /** Copies {@code count} cached bytes from {@code position} into the caller's buffer. */
    private void copy(long position, byte[] buffer, int offset, int count) {
        if (closed) {
            throw new IllegalStateException("the stream source is closed");
        }
        // In strict mode a read below the watermark fails even if its chunk has not been dropped
        // yet.
        if (strict && position < watermark) {
            throw released(position);
        }
        Directory directory = this.directory;
        int mask = chunkSize - 1;
        while (count > 0) {
            // With 4 KiB chunks, offset 10000 is chunk 2 at byte 1808. At most 2288 bytes come
            // from that chunk before the loop moves on to chunk 3.
            long chunk = position >>> chunkShift;
            int within = (int) (position & mask);
            int part = Math.min(count, chunkSize - within);
            long index = chunk - directory.base();
            Object entry = index >= 0 && index < directory.entries().length
                    ? directory.entries()[(int) index] : null;
            switch (entry) {
                case byte[] data -> System.arraycopy(data, within, buffer, offset, part);
                case Spilled(var slot) -> spill.read(slot, chunk, within, buffer, offset, part);
                // A slot outside the directory window, or one cleared by raise, means the bytes
                // were released.
                case null, default -> throw released(position);
            }
            position += part;
            offset += part;
            count -= part;
        }
    }

    /** The error for a read of bytes that are no longer cached. */
    private MediaException released(long position) {
        return new MediaException.Unsupported("released stream bytes",
                "offset " + position + " of a stream source was read after its parser released "
                        + "every byte below " + watermark + "; a stream is read once, so it cannot "
                        + "seek back to released bytes");
    }

    /**
     * Reads the stream upward from the frontier until {@code target} bytes are available or the
     * stream ends, committing every filled chunk to memory or through to disk.
     *
     * @param sink        where bytes in {@code [sinkStart, sinkStart + sinkLength)} are also
     *                    written as they are read, or {@code null}
     * @param sinkOffset  the index into {@code sink} matching {@code sinkStart}
     * @param sinkStart   the stream position of {@code sink[sinkOffset]}
     * @param sinkLength  the number of bytes to copy to {@code sink}
     */
    private void pull(long target, byte[] sink, int sinkOffset, long sinkStart,
                      int sinkLength) {
        if (closed) {
            throw new IllegalStateException("the stream source is closed");
        }
        // A recorded failure is sticky: the stream is not read again, and read rethrows the
        // failure once a request runs past the frontier.
        if (failure != null) {
            return;
        }
        InputStream input = open();
        if (input == null) {
            return;
        }
        int mask = chunkSize - 1;
        while (frontier < target && !ended) {
            long position = frontier;
            int within = (int) (position & mask);
            if (tail == null) {
                /* The partial chunk is allocated at full chunk size and published at once, so
                committing it needs no copy. */
                tail = new byte[chunkSize];
                // Publishing the tail before it is full lets copy serve frontier bytes that still
                // sit in the unfinished chunk.
                publish(position >>> chunkShift, tail);
            }
            int want = chunkSize - within;
            if (length >= 0) {
                // The stream is never asked for bytes past the declared length, so any surplus
                // bytes stay unread.
                want = (int) Math.min(want, length - position);
            }
            int read;
            try {
                read = input.read(tail, within, want);
            } catch (IOException e) {
                fail(new MediaException.Io("cannot read the stream at offset " + position, e));
                return;
            }
            // With a known length, an early end both ends reading and records an Io failure with
            // an EOFException cause. With an unknown length, end of stream is simply the end.
            if (read < 0) {
                ended = true;
                if (length >= 0 && position < length) {
                    fail(new MediaException.Io("the stream ended after " + position
                            + " bytes, before its declared length of " + length + " bytes",
                            new EOFException(
                                    "stream ended at " + position + " of " + length + " bytes")));
                }
                return;
            }
            if (sink != null) {
                // Only the overlap of this read with the sink range is copied. For example, 1000
                // bytes read at 4096 into a sink starting at 4500 for 200 bytes copies offsets
                // 4500 to 4700.
                long from = Math.max(position, sinkStart);
                long to = Math.min(position + read, sinkStart + sinkLength);
                if (from < to) {
                    System.arraycopy(tail, within + (int) (from - position), sink,
                            sinkOffset + (int) (from - sinkStart), (int) (to - from));
                }
            }
            frontier = position + read;
            // With a known length, the end is detected here without waiting for the stream to
            // return -1.
            if (length >= 0 && frontier == length) {
                ended = true;
            }
            // Only a chunk that ends exactly on a chunk boundary is committed. With 4 KiB chunks,
            // reaching offset 8192 commits chunk 1, from (8192 - 1) >>> 12. A final partial chunk
            // stays as the tail and is never counted against the budget.
            if ((position + read & mask) == 0) {
                // A false commit leaves the failure recorded, so the loop stops rather than read
                // into a new tail.
                if (!commit(((position + read - 1) >>> chunkShift))) {
                    return;
                }
            }
        }
    }

    /** Opens the stream on first need, turning a supplier failure into a sticky failure. */
    private InputStream open() {
        if (stream == null) {
            try {
                stream = supplier.get();
            } catch (UncheckedIOException e) {
                fail(new MediaException.Io("cannot open the stream", e.getCause()));
                return null;
            }
            // The stream stays null here. Later pulls stop at the failure check, so the supplier
            // is not called again.
            if (stream == null) {
                fail(new NullPointerException("the stream supplier returned null"));
            }
        }
        return stream;
    }

    /** Records the read side's terminal failure, which stops every later pull. */
    private void fail(RuntimeException failure) {
        this.failure = failure;
    }

    /** Makes {@code entry} the committed data of {@code chunk}, growing the directory as needed. */
    private void publish(long chunk, Object entry) {
        Directory directory = this.directory;
        long index = chunk - directory.base();
        if (index >= directory.entries().length) {
            // The new window starts at the first chunk not yet dropped, or at chunk if that is
            // lower, so dropped slots are not carried over. Its size is a power of two above live
            // and at least 16; for example, 20 live chunks get 32 slots.
            long base = Math.max(directory.base(), Math.min(dropped, chunk));
            int live = (int) (chunk - base + 1);
            Object[] entries = new Object[Math.max(16, Integer.highestOneBit(live) * 2)];
            int keep = (int) Math.min(live, directory.base() + directory.entries().length - base);
            if (keep > 0) {
                System.arraycopy(directory.entries(), (int) (base - directory.base()), entries, 0,
                        keep);
            }
            directory = new Directory(base, entries);
            index = chunk - base;
        }
        // A chunk below the window base was already dropped, so it is not stored.
        if (index >= 0) {
            directory.entries()[(int) index] = entry;
        }
        // The volatile write comes after the entry is stored, so lock-free readers see a grown
        // directory only once it is filled.
        this.directory = directory;
    }

    /**
     * Commits the filled tail chunk: it is dropped if wholly below the watermark, kept in memory
     * while within budget, and otherwise written to the spill file.
     *
     * @return {@code false} if the budget is exceeded with spilling disabled or spilling fails
     */
    private boolean commit(long chunk) {
        byte[] full = this.tail;
        this.tail = null;
        // This is the chunk's exclusive end offset. With 4 KiB chunks, chunk 2 ends at 12288, so a
        // watermark of 12288 or more drops it before it is counted against the budget.
        if (((chunk + 1) << chunkShift) <= watermark) {
            // Every byte of the chunk is behind the watermark, so nothing needs it.
            publish(chunk, null);
            return true;
        }
        // The budget counts whole chunks; a spilled chunk gives its share back once it is written.
        memoryUsed += chunkSize;
        if (memoryUsed <= options.memoryBudget()) {
            return true;
        }
        // The chunk stays in memory with memoryUsed past the budget. The failure stops further
        // pulls, and readers see it once they need bytes past the frontier.
        if (options.isMemoryOnly()) {
            fail(new MediaException.LimitExceeded("the stream source would keep more than its "
                    + "memory budget of " + options.memoryBudget() + " bytes; raise "
                    + "StreamSourceOptions.memoryBudget or allow spilling to disk"));
            return false;
        }
        try {
            if (spill == null) {
                spill = SpillFile.create(options.spillDirectory(), chunkSize);
            }
            // Slots freed by raise are reused first, so the spill file grows only when none are
            // free.
            long slot = freeSlots.isEmpty() ? nextSlot++ : freeSlots.poll();
            spill.write(slot, chunk, full, chunkSize);
            publish(chunk, new Spilled(slot));
            memoryUsed -= chunkSize;
            return true;
        } catch (MediaException e) {
            fail(e);
            return false;
        }
    }

    @Override
    public void release(long position) {
        if (position <= watermark) {
            return;
        }
        synchronized (lock) {
            raise(position);
        }
    }

    /**
     * Raises the watermark to {@code position}, dropping directory slots and disk slots of every
     * committed chunk now wholly below it; callers hold the lock.
     */
    private void raise(long position) {
        if (position <= watermark) {
            return;
        }
        watermark = position;
        // Only chunks wholly below position are dropped. With 4 KiB chunks, position 10000 drops
        // chunks 0 and 1 and keeps chunk 2, which starts at 8192. The tail is never dropped here,
        // because committed excludes it.
        long below = position >>> chunkShift;
        Directory directory = this.directory;
        long committed = frontier >>> chunkShift;
        long chunk = Math.max(dropped, directory.base());
        while (chunk < Math.min(below, committed)) {
            int index = (int) (chunk - directory.base());
            if (index >= directory.entries().length) {
                break;
            }
            switch (directory.entries()[index]) {
                // A dropped memory chunk returns its budget share, and a spilled one returns its
                // disk slot.
                case byte[] data -> memoryUsed -= chunkSize;
                case Spilled(var slot) -> freeSlots.add(slot);
                case null, default -> {
                }
            }
            directory.entries()[index] = null;
            chunk++;
        }
        // dropped only ever moves up, so publish never carries slots below it into a new window.
        dropped = Math.max(dropped, Math.min(below, committed));
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            // The cached chunks go at once, and closed makes every later copy and pull fail with
            // IllegalStateException.
            directory = new Directory(0, new Object[0]);
            tail = null;
            memoryUsed = 0;
            RuntimeException failure = null;
            if (spill != null) {
                try {
                    spill.close();
                } catch (RuntimeException e) {
                    failure = e;
                }
                spill = null;
            }
            if (ownsStream && stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    var closeFailure = new MediaException.Io("cannot close the stream", e);
                    // A stream-close failure is attached to a spill-close failure instead of
                    // replacing it. Either one is thrown only after all state is cleared, so a
                    // repeated close returns quietly.
                    if (failure != null) {
                        failure.addSuppressed(closeFailure);
                    } else {
                        failure = closeFailure;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * The directory of committed chunks: slot {@code i} holds chunk {@code base + i}.
     *
     * @param base    the chunk number of slot {@code 0}
     * @param entries the slots, null for a chunk that was dropped or never stored
     */
    private record Directory(long base, Object[] entries) {
    }

    /**
     * A chunk that was pushed through to the {@linkplain #spill disk}, named by its reusable slot.
     *
     * @param slot the slot that holds it
     */
    private record Spilled(long slot) {
    }
}
