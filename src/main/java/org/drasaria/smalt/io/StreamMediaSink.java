/*
 * Adapts writes to an OutputStream. Array-backed buffers go out in a single stream call; other
 * buffers pass through a 64 KiB scratch array allocated on first need. Each completed write adds
 * its byte count to position, and close only flushes, at most once, leaving the stream open for
 * its owner.
 */
package org.drasaria.smalt.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.drasaria.smalt.MediaException;

/** {@link MediaSink} over an {@link OutputStream}. */
final class StreamMediaSink implements MediaSink {

    private final OutputStream stream;
    private long position;
    private byte[] scratch;
    private boolean closed;

    StreamMediaSink(OutputStream stream) {
        this.stream = Objects.requireNonNull(stream, "stream");
    }

    @Override
    public void write(ByteBuffer data) {
        Objects.requireNonNull(data, "data");
        int length = data.remaining();
        try {
            if (data.hasArray()) {
                stream.write(data.array(), data.arrayOffset() + data.position(), length);
                // The stream call does not move the buffer, so its position is set to the limit to
                // mark every byte as consumed.
                data.position(data.limit());
            } else {
                if (scratch == null) {
                    scratch = new byte[64 * 1024];
                }
                while (data.hasRemaining()) {
                    // Example: 150,000 remaining bytes go out as 65,536, 65,536 and 18,928.
                    int count = Math.min(scratch.length, data.remaining());
                    data.get(scratch, 0, count);
                    stream.write(scratch, 0, count);
                }
            }
        } catch (IOException e) {
            throw new MediaException.Io("cannot write the output", e);
        }
        // Reached only after every byte was written; a failed write leaves position unchanged.
        position += length;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before flushing, so a second close after a failed flush returns without retrying.
        closed = true;
        try {
            stream.flush();
        } catch (IOException e) {
            throw new MediaException.Io("cannot flush the output", e);
        }
    }
}
