package org.drasaria.smalt.image;

import java.util.Arrays;
import java.util.Objects;

/// A decoded picture holding planes of 8-bit `YUV` samples.
public final class YuvPicture implements Picture {
    private int width;
    private int height;
    private ChromaFormat format;
    private ColorInfo color;
    private byte[] y;
    private byte[] u;
    private byte[] v;
    private byte[] alpha;
    private int yStride;
    private int uvStride;
    private int alphaStride;

    /// Allocates a picture whose row strides equal the plane widths, with neutral chroma and
    /// opaque alpha.
    ///
    /// @param width    the luma width, in pixels.
    /// @param height   the luma height, in pixels.
    /// @param format   the chroma sub-sampling.
    /// @param hasAlpha whether to allocate an alpha plane.
    /// @param color    the color metadata.
    public static YuvPicture allocate(int width, int height, ChromaFormat format, boolean hasAlpha, ColorInfo color) {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(color, "color");
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        }
        // The long product keeps the check from wrapping; chroma planes are never larger than luma.
        if ((long) width * height > Integer.MAX_VALUE - 16) {
            throw new IllegalArgumentException("picture size " + width + "x" + height + " is too large");
        }

        byte[] y = new byte[width * height];
        byte[] u = null;
        byte[] v = null;
        int chromaStride = format.chromaWidth(width);
        if (format.hasChroma()) {
            int chromaPlane = chromaStride * format.chromaHeight(height);
            u = new byte[chromaPlane];
            v = new byte[chromaPlane];
            // Neutral chroma is the midpoint code 128.
            Arrays.fill(u, (byte) 128);
            Arrays.fill(v, (byte) 128);
        }
        byte[] a = null;
        if (hasAlpha) {
            a = new byte[width * height];
            Arrays.fill(a, (byte) 0xFF);
        }
        return new YuvPicture(width, height, format, color, y, width, u, v, chromaStride, a, width);
    }

    /// Builds a picture with given row strides; absent planes report a stride of 0.
    private YuvPicture(int width, int height, ChromaFormat format, ColorInfo color, byte[] y, int yStride,
            byte[] u, byte[] v, int uvStride, byte[] alpha, int alphaStride) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.color = color;
        this.y = y;
        this.u = u;
        this.v = v;
        this.alpha = alpha;
        this.yStride = yStride;
        this.uvStride = format.hasChroma() ? uvStride : 0;
        this.alphaStride = alpha != null ? alphaStride : 0;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    public boolean hasAlpha() {
        // Alpha is present exactly when the alpha plane is non-null.
        return alpha != null;
    }

    public ChromaFormat chromaFormat() {
        return format;
    }

    public ColorInfo color() {
        return color;
    }

    /// @return the `Y` plane.
    public byte[] y() {
        // Samples are signed bytes, so values above 127 read as negative; mask them with 0xFF.
        return y;
    }

    /// @return the `U` plane.
    public byte[] u() {
        return u;
    }

    /// @return the `V` plane.
    public byte[] v() {
        return v;
    }

    /// Returns the alpha plane, or `null` without alpha; the sample at a position is
    /// `alpha()[x + y * alphaStride()]`.
    public byte[] alpha() {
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
        // The chroma size is derived from the luma width through the chroma format on each call,
        // rather than stored.
        return format.chromaWidth(width);
    }

    /// Returns the chroma plane height, in pixels.
    public int chromaHeight() {
        return format.chromaHeight(height);
    }
}
