/*
 * Wraps one java.util.zip.Inflater so that zlib streams can be decompressed directly from memory
 * segments. reset starts each stream, setInput hands it data, and inflate is called until finished
 * or needsInput reports true.
 */
package org.drasaria.smalt.image.internal.zlib;

import java.lang.foreign.MemorySegment;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A reusable zlib inflater fed from memory segments, one stream after each {@link #reset()}.
 */
public final class ZlibInflater {

    private final Inflater inflater = new Inflater();

    /** Starts a new stream, dropping any input left over. */
    public void reset() {
        inflater.reset();
    }

    /** Hands the next input to the inflater; the segment must stay valid until it is consumed. */
    public void setInput(MemorySegment data) {
        inflater.setInput(data.asByteBuffer());
    }

    public int inflate(byte[] buffer, int offset, int length) throws DataFormatException {
        // Returns 0 when more input or a preset dictionary is needed, and throws
        // DataFormatException on corrupt data.
        return inflater.inflate(buffer, offset, length);
    }

    public boolean finished() {
        return inflater.finished();
    }

    public boolean needsInput() {
        return inflater.needsInput();
    }

    public boolean needsDictionary() {
        return inflater.needsDictionary();
    }

    /** The input bytes not yet consumed. */
    public int getRemaining() {
        return inflater.getRemaining();
    }

    /** Whether the stream has finished and no input is left after it. */
    public boolean finishedAtInputEnd() {
        // False when bytes follow the end of the stream, so trailing data can be told apart from a
        // clean end.
        return inflater.finished() && inflater.getRemaining() == 0;
    }
}
