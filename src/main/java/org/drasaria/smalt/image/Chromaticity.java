package org.drasaria.smalt.image;

/**
 * One CIE xy chromaticity point; both coordinates must be finite and non-negative.
 *
 * @param x - chromaticity x
 * @param y - chromaticity y
 */
public record Chromaticity(double x, double y) {
    public Chromaticity {
        // NaN fails isFinite, so it is rejected even though NaN < 0 is false.
        if (x < 0 || y < 0 || !Double.isFinite(x) || !Double.isFinite(y))
            throw new IllegalArgumentException("invalid chromaticity (" + x + ", " + y + ")");
    }
}
