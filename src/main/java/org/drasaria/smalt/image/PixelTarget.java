package org.drasaria.smalt.image;

import java.lang.foreign.MemorySegment;

/// A place decoded pixels are written to, asked for memory for the whole picture.
@FunctionalInterface
public interface PixelTarget {
    /// Returns the memory to write the pixels of a picture of this size to.
    ///
    /// @param width the picture's width in pixels
    /// @param height the picture's height in pixels
    /// @return the memory segment for the pixels
    MemorySegment pixels(int width, int height);
}
