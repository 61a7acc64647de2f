package org.drasaria.smalt.image;

import java.util.Objects;

/// A decoded picture of 8-bit `RGBA` pixels.
public final class RgbaPicture implements Picture {
    private final int width;
    private final int height;
    private final int stride;
    private final byte[] pixels;
    private final boolean hasAlpha;

    /// Allocates a picture whose rows are packed without padding.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    private RgbaPicture(int width, int height, boolean hasAlpha) {
        // allocatePixels rejects oversized pictures before the stride is used, so a width * 4 that
        // overflowed never reaches the checks.
        this(width, height, width * 4, allocatePixels(width, height), hasAlpha);
    }

    /// Builds a picture with a given row stride.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param stride   the distance between the starts of two rows, in bytes.
    /// @param pixels   the packed pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    private RgbaPicture(int width, int height, int stride, byte[] pixels, boolean hasAlpha) {
        Objects.requireNonNull(pixels, "pixels");
        // of() skips allocatePixels, so the size checks are repeated here for wrapped arrays.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        }
        if (stride < width * 4L) {
            throw new IllegalArgumentException("stride " + stride + " is smaller than " + (width * 4L));
        }
        // Only the last row may be shorter than a stride. For example, width 3, height 2 and
        // stride 16 need 16 + 12 = 28 bytes.
        if (pixels.length < (long) stride * (height - 1) + width * 4L) {
            throw new IllegalArgumentException("pixel array of " + pixels.length + " bytes is too short");
        }
        this.width = width;
        this.height = height;
        this.stride = stride;
        // The caller's array is kept as is, without copying, and pixels() returns it.
        this.pixels = pixels;
        this.hasAlpha = hasAlpha;
    }

    /// Allocates a picture.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    /// @return the picture.
    public static RgbaPicture allocate(int width, int height, boolean hasAlpha) {
        return new RgbaPicture(width, height, hasAlpha);
    }

    /// Wraps already decoded pixels.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param stride   the distance between the starts of two rows, in bytes.
    /// @param pixels   the packed pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    /// @return the picture.
    public static RgbaPicture of(int width, int height, int stride, byte[] pixels, boolean hasAlpha) {
        return new RgbaPicture(width, height, stride, pixels, hasAlpha);
    }

    /// Allocates a zeroed pixel array of the size of an RGBA picture.
    ///
    /// @param width  the width, in pixels.
    /// @param height the height, in pixels.
    /// @return a zeroed array of `width * height * 4` bytes.
    private static byte[] allocatePixels(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        }
        long bytes = (long) width * height * 4;
        // The byte count is computed in long, so an oversized product is caught instead of
        // wrapping.
        if (bytes > Integer.MAX_VALUE - 16) {
            throw new IllegalArgumentException("picture size " + width + "x" + height + " is too large");
        }
        return new byte[(int) bytes];
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    /// Returns the distance between the starts of two adjacent rows, in bytes.
    public int stride() {
        return stride;
    }

    /// Returns the packed pixels.
    public byte[] pixels() {
        // Bytes are signed, so channel values above 127 read as negative; mask them with 0xFF.
        return pixels;
    }

    /// Returns whether the alpha channel carries image data.
    public boolean hasAlpha() {
        return hasAlpha;
    }
}
