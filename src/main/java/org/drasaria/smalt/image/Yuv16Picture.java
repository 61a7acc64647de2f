package org.drasaria.smalt.image;

import java.util.Arrays;
import java.util.Objects;

/// A decoded picture holding planes of `YUV` samples at some fixed __bit depth__ between 8 and 16,
/// each sample stored in a `short`, from `0` to `(1 << bitDepth) - 1`.
///
/// The chroma planes are sized by the chroma sub-sampling and are absent when the format has no
/// chroma.
public final class Yuv16Picture implements Picture {
    private final int width;
    private final int height;
    private final ChromaFormat format;
    private final int bitDepth;
    private final ColorInfo color;
    private final short[] y;
    private final short[] u;
    private final short[] v;
    private final short[] alpha;
    private final int yStride;
    private final int uvStride;
    private final int alphaStride;

    /// Allocates a picture whose row strides equal the plane widths, with neutral chroma and
    /// opaque alpha.
    ///
    /// @param width    the luma width, in pixels.
    /// @param height   the luma height, in pixels.
    /// @param format   the chroma sub-sampling.
    /// @param bitDepth the bit depth, from 8 to 16.
    /// @param hasAlpha whether to allocate an alpha plane.
    /// @param color    the color metadata.
    public static Yuv16Picture allocate(int width, int height, ChromaFormat format, int bitDepth, boolean hasAlpha, ColorInfo color) {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(color, "color");
        checkBitDepth(bitDepth);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        }
        // Only the luma area is bounded here; the long product keeps the check itself from
        // wrapping.
        if ((long) width * height > Integer.MAX_VALUE - 16) {
            throw new IllegalArgumentException("picture size " + width + "x" + height + " is too large");
        }

        // The check above guarantees width * height fits in an int.
        short[] y = new short[width * height];
        short[] u = null;
        short[] v = null;
        // The chroma stride is computed even without chroma; the constructor then stores 0 as the
        // chroma stride in that case.
        int chromaStride = format.chromaWidth(width);

        if (format.hasChroma()) {
            int chromaHeight = format.chromaHeight(height);
            int chromaPlane = chromaStride * chromaHeight;
            u = new short[chromaPlane];
            v = new short[chromaPlane];
            // Neutral chroma is the midpoint of the range: 128 at 8 bits and 512 at 10 bits. At 16
            // bits, 32768 is stored as the short -32768, whose unsigned value is 32768.
            Arrays.fill(u, (short) (1 << (bitDepth - 1)));
            Arrays.fill(v, (short) (1 << (bitDepth - 1)));
        }

        short[] a = null;
        if (hasAlpha) {
            a = new short[width * height];
            // Fully opaque is the maximum value at the picture's bit depth; at 16 bits it is stored as the unsigned 0xFFFF.
            Arrays.fill(a, (short) ((1 << bitDepth) - 1));
        }
        // Luma and alpha rows are packed, so their strides equal the width; luma starts at zero.
        return new Yuv16Picture(width, height, format, bitDepth, color, y, width, u, v, chromaStride, a, width);
    }

    /// Builds a picture with given row strides.
    ///
    /// @param width       the luma width, in pixels.
    /// @param height      the luma height, in pixels.
    /// @param format      the chroma sub-sampling.
    /// @param bitDepth    the bit depth, from 8 to 16.
    /// @param color       the color metadata.
    /// @param y           the luma plane.
    /// @param yStride     the distance between the starts of two luma rows, in samples.
    /// @param u           the `U` plane, or `null` without chroma.
    /// @param v           the `V` plane, or `null` without chroma.
    /// @param uvStride    the distance between the starts of two chroma rows, in samples.
    /// @param alpha       the alpha plane, or `null` without alpha.
    /// @param alphaStride the distance between the starts of two alpha rows, in samples.
    private Yuv16Picture(int width, int height, ChromaFormat format, int bitDepth, ColorInfo color, short[] y, int yStride,
            /* Chroma */ short[] u, short[] v, int uvStride,
            /* Alpha */ short[] alpha, int alphaStride) {
        // Nothing is validated here; allocate, the only caller, has already checked the format,
        // color, bit depth and size.
        this.width = width;
        this.height = height;
        this.format = format;
        this.bitDepth = bitDepth;
        this.color = color;
        this.y = y;
        this.u = u;
        this.v = v;
        this.alpha = alpha;
        this.yStride = yStride;
        // Absent planes report a stride of 0, so a stride never describes a plane that does not
        // exist.
        this.uvStride = format.hasChroma() ? uvStride : 0;
        this.alphaStride = alpha != null ? alphaStride : 0;
    }

    /// Checks if the bit depth is supported.
    ///
    /// @param bitDepth the bit depth.
    private static void checkBitDepth(int bitDepth) {
        // The 8 to 16 range keeps every sample within the unsigned 16 bits of a short.
        if (bitDepth < 8 || bitDepth > 16) {
            throw new IllegalArgumentException("unsupported bit depth " + bitDepth);
        }
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    /// Returns whether this picture has alpha channel.
    public boolean hasAlpha() {
        return alpha != null;
    }

    /// Returns the bit depth.
    public int bitDepth() {
        return bitDepth;
    }

    /// Returns the chroma sub-sampling.
    public ChromaFormat chromaFormat() {
        return format;
    }

    /// Returns the color metadata of the pixel data of this image.
    public ColorInfo color() {
        return color;
    }

    /// @return the `Y` plane.
    public short[] y() {
        // Returns the backing array, not a copy; the sample at a position is y()[x + y *
        // yStride()].
        return y;
    }

    /// @return the `U` plane, or `null` without chroma.
    public short[] u() {
        return u;
    }

    /// @return the `V` plane, or `null` without chroma.
    public short[] v() {
        return v;
    }

    /// Returns the alpha plane, or `null` without alpha; the sample at a position is
    /// `alpha()[x + y * alphaStride()]`.
    public short[] alpha() {
        return alpha;
    }

    /// Returns the distance between the starts of two adjacent luma rows, in samples.
    public int yStride() {
        return yStride;
    }

    /// Returns the distance between the starts of two adjacent chroma rows, in samples.
    public int uvStride() {
        return uvStride;
    }

    /// Returns the distance between the starts of two adjacent alpha rows, in samples.
    public int alphaStride() {
        return alphaStride;
    }

    /// Returns the chroma plane width, in pixels.
    public int chromaWidth() {
        return format.chromaWidth(width);
    }

    /// Returns the chroma plane height, in pixels.
    public int chromaHeight() {
        return format.chromaHeight(height);
    }
}
