package org.drasaria.smalt.image;

/** Chroma sampling relative to luma: horizontal and vertical subsampling shifts plus presence. */
public enum ChromaFormat {
    /**
     * Zero shifts, but chroma sizes still come out 0 through hasChroma.
     */
    MONOCHROME(0, 0, false),
    YUV420(1, 1, true),
    YUV422(1, 0, true),
    YUV444(0, 0, true),
    /** Vertical subsampling only. */
    YUV440(0, 1, true);

    private final int shiftX;
    private final int shiftY;
    private final boolean hasChroma;

    ChromaFormat(int shiftX, int shiftY, boolean hasChroma) {
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.hasChroma = hasChroma;
    }

    /** Horizontal subsampling shift (0 = 1:1, 1 = half width). */
    public int shiftX() {
        return this.shiftX;
    }

    /** Vertical subsampling shift (0 = 1:1, 1 = half height). */
    public int shiftY() {
        return this.shiftY;
    }

    /** True when the image carries chroma planes at all. */
    public boolean hasChroma() {
        return this.hasChroma;
    }

    /** Chroma plane width for the given luma width, rounded up; 0 without chroma. */
    public int chromaWidth(int lumaWidth) {
        // Adding 2^shift - 1 before shifting rounds up; e.g. YUV420 with luma width 1921 gives
        // (1921 + 1) >> 1 = 961.
        return this.hasChroma ? (lumaWidth + (1 << this.shiftX) - 1) >> this.shiftX : 0;
    }

    /** Chroma plane height for the given luma height, rounded up; 0 without chroma. */
    public int chromaHeight(int lumaHeight) {
        // Same rounding vertically; YUV422 keeps full height since its shiftY is 0.
        return this.hasChroma ? (lumaHeight + (1 << this.shiftY) - 1) >> this.shiftY : 0;
    }
}
