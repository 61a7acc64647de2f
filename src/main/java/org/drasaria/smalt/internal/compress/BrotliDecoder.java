/*
 * Decompresses a Brotli stream held in a memory segment into a heap byte array. It copies the
 * segment onto the heap, lets the library decoder read it, and pulls the output in 8192-byte
 * chunks while keeping a running total, so output past the caller's cap stops the read. Library
 * failures become MediaException.Malformed, while the limit error passes through unchanged.
 */
package org.drasaria.smalt.internal.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.brotli.dec.BrotliInputStream;
import org.drasaria.smalt.MediaException;

/**
 * Bounded Brotli decompression (RFC 7932), handed to org.brotli:dec.
 */
public final class BrotliDecoder {

    private BrotliDecoder() {
    }

    /**
     * Decompresses a whole Brotli stream.
     *
     * @param maxBytes the most bytes the result may hold
     * @throws MediaException.LimitExceeded when the stream decodes to more than {@code maxBytes}
     * @throws MediaException.Malformed when the stream is corrupt or truncated
     */
    public static byte[] decompress(MemorySegment compressed, long maxBytes) {
        byte[] input = compressed.toArray(ValueLayout.JAVA_BYTE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try (InputStream in = new BrotliInputStream(new ByteArrayInputStream(input))) {
            long total = 0;
            int read;
            // Ends when read returns -1 at the end of the stream; each chunk is counted before it
            // is kept.
            while ((read = in.read(chunk)) > 0) {
                total += read;
                // The check runs before the write, so no more than maxBytes bytes are ever
                // buffered; with maxBytes 0, the first non-empty chunk throws.
                if (total > maxBytes) {
                    throw new MediaException.LimitExceeded(
                            "Brotli data decompresses past the limit of " + maxBytes + " bytes");
                }
                out.write(chunk, 0, read);
            }
        } catch (MediaException e) {
            // LimitExceeded is unchecked and so also a RuntimeException; without this clause the
            // next catch would rewrap it as Malformed.
            throw e;
        } catch (IOException | RuntimeException e) {
            // org.brotli:dec reports corrupt data as IOException or its own runtime exception.
            throw new MediaException.Malformed("corrupt Brotli data: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
