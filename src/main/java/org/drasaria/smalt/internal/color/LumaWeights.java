/*
 * Provides Kr, Kg and Kb either from a fixed table keyed by matrix or from the chromaticities of
 * the colour primaries. Both paths go through weights, which sets green to the remainder, so the
 * three values always sum to 1. YcbcrModel uses derived for the chromaticity-derived matrices.
 */
package org.drasaria.smalt.internal.color;

import java.util.Optional;

import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.MatrixCoefficients;

/// The luma weights Kr, Kg and Kb of a YCbCr matrix (ITU-T H.273): luma is
/// `Kr·R + Kg·G + Kb·B`, and the three sum to 1.
///
/// @param kr weight of red
/// @param kg weight of green
/// @param kb weight of blue
public record LumaWeights(double kr, double kg, double kb) {

    /// The weights of a non-constant luminance matrix that fixes them. Matrices
    /// without fixed weights give an empty result: identity, the YCgCo ones, the
    /// constant luminance ones, SMPTE 2085, ICtCp, IPT-C2, the chromaticity-derived
    /// ones (their weights come from the primaries) and unspecified.
    public static Optional<LumaWeights> of(MatrixCoefficients matrix) {
        return switch (matrix) {
            case BT709 -> Optional.of(weights(0.2126, 0.0722));
            case FCC -> Optional.of(weights(0.30, 0.11));
            // BT470BG and BT601 share one set of weights, so Kg is 1 − 0.299 − 0.114 = 0.587 for
            // both.
            case BT470BG, BT601 -> Optional.of(weights(0.299, 0.114));
            case SMPTE240M -> Optional.of(weights(0.212, 0.087));
            // Kg here is 1 − 0.2627 − 0.0593 = 0.678.
            case BT2020_NCL -> Optional.of(weights(0.2627, 0.0593));
            default -> Optional.empty();
        };
    }

    /// The weights derived from the chromaticities of the primaries, as the
    /// chromaticity-derived matrices use them: Kr and Kb are the luminances of the
    /// red and blue primaries in a white of luminance 1. Unspecified primaries read as
    /// BT.709.
    static LumaWeights derived(ColorPrimaries primaries) {
        // Substituting BT.709 for unspecified primaries means those primaries never reach the
        // orElseThrow calls below.
        ColorPrimaries defined = primaries == ColorPrimaries.UNSPECIFIED
                ? ColorPrimaries.BT709 : primaries;
        // orElseThrow throws NoSuchElementException for primaries that give no chromaticity for a
        // colour.
        Chromaticity r = defined.red().orElseThrow();
        Chromaticity g = defined.green().orElseThrow();
        Chromaticity b = defined.blue().orElseThrow();
        Chromaticity w = defined.white().orElseThrow();
        // Each z is the third chromaticity coordinate, 1 − x − y.
        double zr = 1 - r.x() - r.y();
        double zg = 1 - g.x() - g.y();
        double zb = 1 - b.x() - b.y();
        double zw = 1 - w.x() - w.y();
        // H.273 equations for Kr and Kb, sharing one denominator.
        double denominator = w.y() * (r.x() * (g.y() * zb - b.y() * zg)
                + g.x() * (b.y() * zr - r.y() * zb)
                + b.x() * (r.y() * zg - g.y() * zr));
        double kr = r.y() * (w.x() * (g.y() * zb - b.y() * zg)
                + w.y() * (b.x() * zg - g.x() * zb)
                + zw * (g.x() * b.y() - b.x() * g.y())) / denominator;
        double kb = b.y() * (w.x() * (r.y() * zg - g.y() * zr)
                + w.y() * (g.x() * zr - r.x() * zg)
                + zw * (r.x() * g.y() - g.x() * r.y())) / denominator;
        // With the standard BT.709 chromaticities this yields about Kr 0.2126 and Kb 0.0722,
        // matching the fixed BT.709 weights in of.
        return weights(kr, kb);
    }

    private static LumaWeights weights(double kr, double kb) {
        // Green takes the rest, so the three sum to 1: 0.7152 for BT.709.
        return new LumaWeights(kr, 1 - kr - kb, kb);
    }
}
