package org.drasaria.smalt.internal.io;

import java.util.Objects;

import org.drasaria.smalt.io.MediaSource;

/**
 * The reads a forward-only source needs: read a byte range once, let the source drop it right after.
 */
public interface ForwardOnlySource {

    int readOnce(long position, byte[] target, int offset, int length);

    void release(long position);

    /** Drops the bytes below {@code position} if the source forgets them, a no-op if not. */
    static void release(MediaSource source, long position) {
        if (source instanceof ForwardOnlySource forward) {
            forward.release(position);
        }
    }

    /**
     * Reads up to {@code length} bytes once, letting a forward-only source drop them. Any other
     * source is read normally until it runs out.
     */
    static int readOnce(MediaSource source, long position, byte[] target, int offset, int length) {
        if (source instanceof ForwardOnlySource forward) {
            return forward.readOnce(position, target, offset, length);
        }
        // Bounds are checked up front, so a bad offset fails even when the loop reads nothing.
        Objects.checkFromIndexSize(offset, length, target.length);
        int done = 0;
        while (done < length) {
            int read = source.read(position + done, target, offset + done, length - done);
            // A zero or negative count ends the loop, so a source that stops making progress
            // cannot spin it. The short count goes back to the caller.
            if (read <= 0) {
                break;
            }
            done += read;
        }
        return done;
    }

}
