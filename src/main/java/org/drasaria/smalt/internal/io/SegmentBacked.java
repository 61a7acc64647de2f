package org.drasaria.smalt.internal.io;

import java.lang.foreign.MemorySegment;

import org.drasaria.smalt.io.MediaSource;

/**
 * A source whose bytes are readable in place from a memory segment.
 */
public interface SegmentBacked {

    MemorySegment segment();

    /**
     * Null when the source exposes no segment, in which case SourceReader reads through its
     * buffer.
     */
    static SegmentBacked of(MediaSource source) {
        return source instanceof SegmentBacked backed ? backed : null;
    }

}
