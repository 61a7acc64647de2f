package org.drasaria.smalt.image;

/**
 * The transformation that presents an image the way it was meant to be seen —
 * the 8 orientations of an EXIF `Orientation` tag.
 *
 * @see ImageInfo
 */
public enum Orientation {

    /** As stored. */
    NORMAL(1, false),
    /** Mirrored left to right. */
    FLIP_HORIZONTAL(2, false),
    /** Rotated by 180 degrees. */
    ROTATE_180(3, false),
    /** Mirrored top to bottom. */
    FLIP_VERTICAL(4, false),
    /** Mirrored top-left to bottom-right. */
    TRANSPOSE(5, true),
    /** Rotated 90 degrees clockwise. */
    ROTATE_90(6, true),
    /** Mirrored top-right to bottom-left. */
    TRANSVERSE(7, true),
    /** Rotated 270 degrees clockwise. */
    ROTATE_270(8, true);

    private final int exifCode;
    private final boolean swapsDimensions;

    /**
     * Only codes 5 to 8 swap width and height.
     */
    Orientation(int exifCode, boolean swapsDimensions) {
        this.exifCode = exifCode;
        this.swapsDimensions = swapsDimensions;
    }

    /**
     * The value of the corresponding EXIF `Orientation` tag, from 1 to 8.
     */
    public int exifCode() {
        return exifCode;
    }

    /**
     * Whether width and height trade places once this orientation is applied.
     */
    public boolean swapsDimensions() {
        return swapsDimensions;
    }

    /**
     * The orientation with the given EXIF code.
     *
     * <p>Out-of-range codes read as {@link #NORMAL}.</p>
     *
     * @param exifCode the EXIF code
     * @return the orientation
     */
    public static Orientation ofExif(int exifCode) {
        // Indexing by exifCode - 1 depends on the constants being declared in code order 1..8; for
        // example, 6 gives index 5, ROTATE_90. Zero, negative values and values above 8 give
        // NORMAL.
        return exifCode < 1 || exifCode > 8 ? NORMAL : values()[exifCode - 1];
    }
}
