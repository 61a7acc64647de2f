package org.drasaria.smalt.image;

import java.util.Objects;

/**
 * The mastering display colour volume: the primaries of the display an HDR frame
 * was graded on, and the luminance range it could show.
 *
 * @param red         the red primary
 * @param green       the green primary
 * @param blue        the blue primary
 * @param whitePoint  the white point
 * @param maxLuminance the maximum luminance of the mastering display, in cd/m²
 * @param minLuminance the minimum luminance of the mastering display, in cd/m²
 */
public record MasteringDisplay(
        Chromaticity red,
        Chromaticity green,
        Chromaticity blue,
        Chromaticity whitePoint,
        double maxLuminance,
        double minLuminance
) {
    public MasteringDisplay {
        Objects.requireNonNull(red, "red");
        Objects.requireNonNull(green, "green");
        Objects.requireNonNull(blue, "blue");
        Objects.requireNonNull(whitePoint, "whitePoint");
        // Each luminance must be finite and non-negative, and NaN fails the finiteness test. The
        // order is not checked, so a minimum above the maximum is accepted.
        if (maxLuminance < 0 || minLuminance < 0 || !Double.isFinite(maxLuminance) || !Double.isFinite(minLuminance)) {
            throw new IllegalArgumentException("invalid mastering luminance " + minLuminance + ".." + maxLuminance);
        }
    }
}
