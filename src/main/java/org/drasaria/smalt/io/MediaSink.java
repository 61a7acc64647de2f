package org.drasaria.smalt.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Write-only destination for encoded output.
 */
public interface MediaSink extends AutoCloseable {

    /**
     * Writes all remaining bytes of {@code data}.
     */
    void write(ByteBuffer data);

    /**
     * Writes {@code data[offset, offset + length)}.
     */
    default void write(byte[] data, int offset, int length) {
        // An out-of-range region throws IndexOutOfBoundsException before the overload taking a
        // ByteBuffer is called.
        Objects.checkFromIndexSize(offset, length, data.length);
        write(ByteBuffer.wrap(data, offset, length));
    }

    /**
     * Writes all of {@code data}.
     */
    default void write(byte[] data) {
        write(data, 0, data.length);
    }

    @Override
    void close();

    /**
     * Creates a {@link MediaSink} writing to {@code stream}. Closing flushes; the caller still owns {@code stream}.
     */
    static MediaSink of(OutputStream stream) {
        // Closing the sink only flushes and never closes the stream.
        return new StreamMediaSink(stream);
    }
}
