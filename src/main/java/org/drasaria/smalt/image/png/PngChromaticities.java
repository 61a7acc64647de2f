package org.drasaria.smalt.image.png;

import java.util.Objects;

import org.drasaria.smalt.image.Chromaticity;

/// The `cHRM` chromaticity white point and primaries of a PNG color space.
///
/// @param white the white point
/// @param red   the red primary
/// @param green the green primary
/// @param blue  the blue primary
public record PngChromaticities(Chromaticity white, Chromaticity red, Chromaticity green, Chromaticity blue) {

    /// The sRGB chromaticities.
    public static PngChromaticities ofSrgb() {
        // The D65 white point and the sRGB primaries; `PngChunkWriter` writes these with every
        // sRGB chunk.
        return new PngChromaticities(
            new Chromaticity(0.3127, 0.3290),
            new Chromaticity(0.64, 0.33),
            new Chromaticity(0.30, 0.60),
            new Chromaticity(0.15, 0.06));
    }

    /// Rejects any coordinate that does not fit the `cHRM` 32-bit
    /// fixed-point value: over 21474.83647 the stored integer
    /// `x * 100_000` would wrap.
    public PngChromaticities {
        Objects.requireNonNull(white, "white");
        Objects.requireNonNull(red, "red");
        Objects.requireNonNull(green, "green");
        Objects.requireNonNull(blue, "blue");
        for (Chromaticity chromaticity : new Chromaticity[]{white, red, green, blue}) {
            // `Math.round` returns a `long`, so the comparison cannot wrap: 21474.83647 stores
            // 2147483647 and passes, while 21474.83648 fails.
            if (Math.round(chromaticity.x() * 100_000.0) > Integer.MAX_VALUE
                || Math.round(chromaticity.y() * 100_000.0) > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("chromaticity " + chromaticity
                    + " exceeds 21474.83647");
            }
        }
    }
}
