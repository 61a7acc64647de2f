package org.drasaria.smalt.image;

import java.util.Optional;

/**
 * Color primaries of the picture, with their numeric codes and the
 * red/green/blue/white chromaticities of each gamut.
 */
public enum ColorPrimaries {
    BT709(1),
    UNSPECIFIED(2),
    BT470M(4),
    BT470BG(5),
    /** Same chromaticities as {@link #SMPTE240M}. */
    SMPTE170M(6),
    SMPTE240M(7),
    FILM(8),
    BT2020(9),
    SMPTE428(10),
    SMPTE431(11),
    SMPTE432(12),
    EBU3213(22),
    ;

    private final int code;

    ColorPrimaries(int code) {
        this.code = code;
    }

    /** Numeric code of these primaries. */
    public int code() {
        return this.code;
    }

    /** Red chromaticity of this gamut, empty when the gamut carries no chromaticities. */
    public Optional<Chromaticity> red() {
        return chromaticity(0);
    }

    /** Green chromaticity of this gamut, empty when the gamut carries no chromaticities. */
    public Optional<Chromaticity> green() {
        return chromaticity(1);
    }

    /** Blue chromaticity of this gamut, empty when the gamut carries no chromaticities. */
    public Optional<Chromaticity> blue() {
        return chromaticity(2);
    }

    /** White point chromaticity of this gamut, empty when the gamut carries no chromaticities. */
    public Optional<Chromaticity> white() {
        return chromaticity(3);
    }

    /** Looks up the x/y pair at {@code index} (red, green, blue, white) in the gamut's table. */
    private Optional<Chromaticity> chromaticity(int index) {
        // Each table lists x,y for red, green, blue and white in that order, eight values; index 2
        // (blue) reads slots 4 and 5.
        double[] table = switch (this) {
            case BT709 -> new double[]{0.640, 0.330, 0.300, 0.600, 0.150, 0.060, 0.3127, 0.3290};
            case BT2020 -> new double[]{0.708, 0.292, 0.170, 0.797, 0.131, 0.046, 0.3127, 0.3290};
            // Both constants share this row, so they agree in every accessor.
            case SMPTE170M, SMPTE240M -> new double[]{0.630, 0.340, 0.310, 0.595, 0.155, 0.070, 0.3127, 0.3290};
            case BT470M -> new double[]{0.670, 0.330, 0.210, 0.710, 0.140, 0.080, 0.3100, 0.3160};
            case BT470BG -> new double[]{0.640, 0.330, 0.290, 0.600, 0.150, 0.060, 0.3127, 0.3290};
            case SMPTE431 -> new double[]{0.680, 0.320, 0.265, 0.690, 0.150, 0.060, 0.3140, 0.3510};
            case SMPTE432 -> new double[]{0.680, 0.320, 0.265, 0.690, 0.150, 0.060, 0.3127, 0.3290};
            case EBU3213 -> new double[]{0.630, 0.340, 0.295, 0.605, 0.155, 0.077, 0.3127, 0.3290};
            // Holds exact 0 and 1 values, which Chromaticity accepts since it only rejects
            // negative and non-finite coordinates.
            case SMPTE428 -> new double[]{1, 0, 0, 1, 0, 0, 1d / 3, 1d / 3};
            case FILM -> new double[]{0.681, 0.319, 0.243, 0.692, 0.145, 0.049, 0.3100, 0.3160};
            // Yields an empty Optional from every accessor.
            case UNSPECIFIED -> null;
        };

        return table == null ? Optional.empty() : Optional.of(new Chromaticity(table[index * 2], table[index * 2 + 1]));
    }

    /** Looks up the primaries for a code; unknown codes map to {@link #UNSPECIFIED}. */
    public static ColorPrimaries of(int code) {
        // Linear scan over distinct codes; unlisted codes such as 3 fall through to UNSPECIFIED,
        // which code 2 also returns.
        for (ColorPrimaries p : values()) {
            if (p.code == code) return p;
        }
        return UNSPECIFIED;
    }
}
