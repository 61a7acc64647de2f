package org.drasaria.smalt.image;

import java.util.Objects;

/// A decoded picture of 16-bit `RGBA` pixels, one `short` per channel.
///
/// The pixels are packed four samples each: red, then green, then blue, then alpha. Each row is
/// _stride_ samples apart.
public final class Rgba16Picture implements Picture {
    private final int width;
    private final int height;
    private final int stride;
    private final short[] pixels;
    private final boolean hasAlpha;

    /// Allocates a picture whose rows are packed without padding.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    private Rgba16Picture(int width, int height, boolean hasAlpha) {
        // allocatePixels runs before the stride is used, so a width * 4 that overflowed would
        // already have been rejected there.
        this(width, height, width * 4, allocatePixels(width, height), hasAlpha);
    }

    /// Builds a picture with a given row stride.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param stride   the distance between the starts of two rows, in samples.
    /// @param pixels   the packed pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    private Rgba16Picture(int width, int height, int stride, short[] pixels, boolean hasAlpha) {
        Objects.requireNonNull(pixels, "pixels");
        // of() bypasses allocatePixels, so the size checks are repeated here.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        }
        // Long arithmetic keeps width * 4 from wrapping before the comparison.
        if (stride < width * 4L) {
            throw new IllegalArgumentException("stride " + stride + " is smaller than " + (width * 4L));
        }
        // The last row needs only width * 4 samples, not a full stride. For example, width 2,
        // height 3 and stride 10 need 10 * 2 + 8 = 28 samples.
        if (pixels.length < (long) stride * (height - 1) + width * 4L) {
            throw new IllegalArgumentException("pixel array of " + pixels.length + " samples is too short");
        }
        this.width = width;
        this.height = height;
        this.stride = stride;
        // The caller's array is kept as is, without copying, and pixels() hands back this same
        // array.
        this.pixels = pixels;
        this.hasAlpha = hasAlpha;
    }

    /// Allocates a picture.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    /// @return the picture.
    public static Rgba16Picture allocate(int width, int height, boolean hasAlpha) {
        return new Rgba16Picture(width, height, hasAlpha);
    }

    /// Wraps already decoded pixels.
    ///
    /// @param width    the width, in pixels.
    /// @param height   the height, in pixels.
    /// @param stride   the distance between the starts of two rows, in samples.
    /// @param pixels   the packed pixels.
    /// @param hasAlpha whether the alpha channel carries image data.
    /// @return the picture.
    public static Rgba16Picture of(int width, int height, int stride, short[] pixels, boolean hasAlpha) {
        return new Rgba16Picture(width, height, stride, pixels, hasAlpha);
    }

    /// Allocates a zeroed pixel array of the size of an RGBA picture.
    ///
    /// @param width  the width, in pixels.
    /// @param height the height, in pixels.
    /// @return a zeroed array of `width * height * 4` samples.
    private static short[] allocatePixels(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        }
        long samples = (long) width * height * 4;
        // The product is computed in long so it cannot wrap. For example, 40000x40000 is 6.4e9
        // samples and is rejected.
        if (samples > Integer.MAX_VALUE - 16) {
            throw new IllegalArgumentException("picture size " + width + "x" + height + " is too large");
        }
        return new short[(int) samples];
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    /// Returns the distance between the starts of two adjacent rows, in samples.
    public int stride() {
        return stride;
    }

    /// Returns the packed pixels.
    public short[] pixels() {
        // Samples are signed shorts, so 16-bit values above 32767 read as negative; mask them with
        // 0xFFFF.
        return pixels;
    }

    /// Returns whether the alpha channel carries image data.
    public boolean hasAlpha() {
        return hasAlpha;
    }
}
