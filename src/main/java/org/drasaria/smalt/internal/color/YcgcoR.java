/*
 * Holds the static helpers for decoding YCgCo-R. applies tests the matrix, and rgbDepth gives the
 * output depth. inverse undoes the integer lifting per pixel, and toSignal maps the resulting RGB
 * codes to 0..1.
 */
package org.drasaria.smalt.internal.color;

import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;

/// The reversible YCgCo-R matrices of ITU-T H.273 (YCgCo-Re and YCgCo-Ro): integer
/// lifting steps that code RGB losslessly, the luma/chroma depth exceeding the RGB
/// depth by 2 (Re) or 1 (Ro). The forward lifting is
/// `Co = R − B`, `t = B + (Co >> 1)`, `Cg = G − t`, `Y = t + (Cg >> 1)`, with both
/// chroma codes offset by half their code range.
public final class YcgcoR {

    private YcgcoR() {
    }

    /// Whether the matrix is YCgCo-Re or YCgCo-Ro.
    public static boolean applies(MatrixCoefficients matrix) {
        return matrix == MatrixCoefficients.YCGCO_RE || matrix == MatrixCoefficients.YCGCO_RO;
    }

    /// Depth of the RGB samples coded at the luma/chroma depth `depth`: 2 bits less for
    /// YCgCo-Re, 1 bit less for YCgCo-Ro.
    public static int rgbDepth(MatrixCoefficients matrix, int depth) {
        // For example, 10-bit YCgCo-Re samples carry 8-bit RGB, while YCgCo-Ro at depth 9 does.
        return depth - (matrix == MatrixCoefficients.YCGCO_RE ? 2 : 1);
    }

    /// Undoes the lifting: luma and the offset chroma codes at `depth` into RGB codes
    /// at `rgbDepth`, written to `rgb[0..2]` and clamped to the RGB code range.
    public static void inverse(int y, int cg, int co, int depth, int rgbDepth, int[] rgb) {
        int half = 1 << (depth - 1);
        int g = cg - half;
        int o = co - half;
        // The steps of the forward lifting in reverse order, each restoring exactly what it
        // added, so the arithmetic shifts round the same way both ways.
        int t = y - (g >> 1);
        // Example: R 200, G 100, B 50 code forward as Co 150, Cg −25, Y 112. The inverse then
        // gives t = 112 − (−13) = 125, green 100, blue 125 − 75 = 50 and red 200.
        int green = g + t;
        int blue = t - (o >> 1);
        int red = blue + o;
        int max = (1 << rgbDepth) - 1;
        // Clamping only affects codes that the forward lifting of in-range RGB cannot produce.
        rgb[0] = Math.clamp(red, 0, max);
        rgb[1] = Math.clamp(green, 0, max);
        rgb[2] = Math.clamp(blue, 0, max);
    }

    /// An RGB code at `rgbDepth` as a signal, 0 for black and 1 for white: over
    /// `2^rgbDepth − 1` at full range, over 16..235 × 2^(rgbDepth − 8) at limited range.
    public static double toSignal(int code, ColorRange range, int rgbDepth) {
        if (range == ColorRange.FULL) {
            return code / (double) ((1 << rgbDepth) - 1);
        }
        double unit = (1 << rgbDepth) / 256.0;
        // At limited range and rgbDepth 8 the unit is 1, so code 16 maps to 0 and code 235 maps to
        // 1.
        return (code - 16 * unit) / (219 * unit);
    }
}
