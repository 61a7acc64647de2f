package org.drasaria.smalt.image;

import java.lang.foreign.MemorySegment;

/// A place decoded pixels are written to, reached at a coordinate of the picture.
@FunctionalInterface
public interface PixelTarget {
    /// Returns the memory to write the pixels at a position to.
    ///
    /// @param x the pixel's column
    /// @param y the pixel's row
    /// @return the memory segment for the pixels
    MemorySegment pixels(int x, int y);
}
