package org.drasaria.smalt.image;

import java.util.Objects;

/**
 * Facts about an image.
 *
 * <p>The dimensions are those of the encoded picture, before the
 * {@linkplain #orientation() orientation} is applied. Use the
 * {@code display...} accessors for the oriented size.</p>
 *
 * @param format      the recognised format
 * @param width       the picture width, in pixels, before orientation
 * @param height      the picture height, in pixels, before orientation
 * @param hasAlpha    whether the picture can carry transparency
 * @param animated    whether the image is animated
 * @param frameCount  the number of frames
 * @param orientation the orientation of the image
 */
public record ImageInfo(
        ImageFormat format,
        int width,
        int height,
        boolean hasAlpha,
        boolean animated,
        int frameCount,
        Orientation orientation
) {

    /**
     * @throws IllegalArgumentException if a dimension is not positive
     */
    public ImageInfo {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(orientation, "orientation");
        // Only the dimensions are checked. The frame count is not constrained here and is not tied
        // to animated.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid image size " + width + "x" + height);
        }
    }

    /**
     * The width an image is displayed at, after {@link #orientation() orientation}.
     *
     * @return the width
     */
    public int displayWidth() {
        // For example, a 4000x3000 picture with ROTATE_90 displays 3000 wide and 4000 high.
        return orientation.swapsDimensions() ? height : width;
    }

    /**
     * The height an image is displayed at, after {@link #orientation() orientation}.
     *
     * @return the height
     */
    public int displayHeight() {
        return orientation.swapsDimensions() ? width : height;
    }
}
