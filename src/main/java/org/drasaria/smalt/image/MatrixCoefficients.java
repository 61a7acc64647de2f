package org.drasaria.smalt.image;

/**
 * The colour matrix that maps RGB to luma and chroma (ITU-T H.273).
 */
public enum MatrixCoefficients {
    /** RGB used directly, no matrix. */
    IDENTITY(0),
    /** ITU-R BT.709. */
    BT709(1),
    /** Unspecified (the code 2). */
    UNSPECIFIED(2),
    /** FCC 73.682. */
    FCC(4),
    /** ITU-R BT.470BG. */
    BT470BG(5),
    /** ITU-R BT.601. */
    BT601(6),
    /** SMPTE 240M. */
    SMPTE240M(7),
    /** YCgCo. */
    YCGCO(8),
    /** ITU-R BT.2020 non-constant luminance. */
    BT2020_NCL(9),
    /** ITU-R BT.2020 constant luminance. */
    BT2020_CL(10),
    /** SMPTE ST 2085. */
    SMPTE2085(11),
    /** Chromaticity-derived, non-constant luminance. */
    CHROMA_DERIVED_NCL(12),
    /** Chromaticity-derived, constant luminance. */
    CHROMA_DERIVED_CL(13),
    /** ITU-R BT.2100 ICtCp. */
    ICTCP(14),
    /** IPT-C2. */
    IPT_C2(15),
    /** YCgCo-Re. */
    YCGCO_RE(16),
    /** YCgCo-Ro. */
    YCGCO_RO(17);

    private final int code;

    /**
     * The codes follow the H.273 numbering; no constant has code 3.
     */
    MatrixCoefficients(int code) {
        this.code = code;
    }

    /**
     * The matrix to use, reading {@link #UNSPECIFIED} as {@link #BT601}.
     */
    public MatrixCoefficients effective() {
        // Only UNSPECIFIED is remapped. Every other constant, IDENTITY included, returns itself.
        return this == UNSPECIFIED ? BT601 : this;
    }
}
