package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.image.RgbaPicture;

/**
 * Factory for the intermediate pictures the operations allocate.
 */
interface PictureBuffers {
    /** Allocates every buffer fresh. */
    PictureBuffers FRESH = new PictureBuffers() {
        // Every call returns a new picture; nothing is reused between calls.
        @Override
        public RgbaPicture rgba(int width, int height, boolean alpha) {
            return RgbaPicture.allocate(width, height, alpha);
        }

    };

    /**
     * Allocates a byte RGBA picture of the given size.
     */
    RgbaPicture rgba(int width, int height, boolean hasAlpha);
}
