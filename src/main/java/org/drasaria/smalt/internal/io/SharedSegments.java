/*
 * Checks memory segments before codecs read or write them. Every check first requires the
 * segment's arena to still be open. The checks then differ on which threads may use the segment:
 * the calling thread, or any thread. Where pixels are involved, the segment must also hold 4 bytes
 * per pixel. Each check returns the segment it was given, so calls can be chained.
 */
package org.drasaria.smalt.internal.io;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

/**
 * Checks the memory segments backing images before they are read or written.
 */
public final class SharedSegments {

    // A thread no segment is confined to; a segment it can access is shared
    private static final Thread NON_OWNER = Thread.ofPlatform().unstarted(() -> {
    });

    public static MemorySegment requireShareable(MemorySegment segment) {
        requireAlive(Objects.requireNonNull(segment, "segment"));
        // A confined segment can be accessed only by its owner thread, and NON_OWNER is never
        // started, so it owns none. Global, automatic and shared segments pass the check.
        if (!segment.isAccessibleBy(NON_OWNER)) {
            throw new IllegalArgumentException("the segment is confined to one thread, but codecs use it from worker threads: allocate it in a global, automatic or shared arena (Arena.global(), Arena.ofAuto() or Arena.ofShared())");
        }
        return segment;
    }

    public static MemorySegment requirePixels(MemorySegment memory, int width, int height) {
        requireAlive(Objects.requireNonNull(memory, "pixels"));
        // Unlike the shared variants, this accepts a confined segment if the caller is its owner.
        if (!memory.isAccessibleBy(Thread.currentThread())) {
            throw new IllegalArgumentException("the segment is confined to another thread");
        }
        return requireSize(memory, width, height, "the memory holds ");
    }

    public static MemorySegment requireSharedPixels(MemorySegment memory, int width, int height) {
        requireShareable(Objects.requireNonNull(memory, "pixels"));
        return requireSize(memory, width, height, "the memory holds ");
    }

    private static void requireAlive(MemorySegment segment) {
        // Segments from a closed arena can no longer be accessed, so they are rejected here with a
        // clear message.
        if (!segment.scope().isAlive()) {
            throw new IllegalStateException("the segment's arena is already closed");
        }
    }

    public static MemorySegment requireTarget(MemorySegment memory, int width, int height) {
        requireShareable(Objects.requireNonNull(memory, "the target returned null"));
        // The target is written to, so read-only memory is rejected.
        if (memory.isReadOnly()) {
            throw new IllegalArgumentException("the target returned read-only memory");
        }
        return requireSize(memory, width, height, "the target returned ");
    }

    private static MemorySegment requireSize(MemorySegment memory, int width, int height, String holder) {
        // Computed in long because the int product overflows: 4 × 50000 × 50000 is 10,000,000,000
        // bytes.
        long bytes = 4L * width * height;
        if (memory.byteSize() < bytes) {
            throw new IllegalArgumentException(holder + memory.byteSize() + " bytes for " + width + "x" + height + " pixels, which take " + bytes);
        }
        return memory;
    }

}
