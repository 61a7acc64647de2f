package org.drasaria.smalt.image;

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
