package org.drasaria.smalt.internal.io;

import org.drasaria.smalt.io.MediaSource;

/**
 * A source whose bytes are a sub-range of a byte array.
 */
public interface ArrayBacked {

    byte[] array();

    int arrayOffset();

    /**
     * Null when the source keeps no backing array, in which case it must be read through the
     * source instead.
     */
    static ArrayBacked of(MediaSource source) {
        return source instanceof ArrayBacked backed ? backed : null;
    }

}
