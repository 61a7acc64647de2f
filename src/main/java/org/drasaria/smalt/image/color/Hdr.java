package org.drasaria.smalt.image.color;

import java.util.Optional;

import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.TransferCharacteristics;

/// CICP transfer-curve math - PQ and HLG curves, the BT.2390 display mapper and primaries matrices.
final class Hdr {
    /**
     * The BT.2100 HLG constant c = 0.5 − a·ln(4a) with a = 0.17883277, about 0.55991073.
     */
    private static final double HLG_C = 0.5 - 0.17883277 * StrictMath.log(0.71533108);

    /// @param primaries colour primaries
    /// @return red, green, blue and white chromaticities as $(x, y)$
    static double[][] chromaticities(ColorPrimaries primaries) {
        // Unspecified primaries fall back to BT.709.
        ColorPrimaries defined = primaries == ColorPrimaries.UNSPECIFIED
            ? ColorPrimaries.BT709 : primaries;
        return new double[][]{
            xy(defined.red()), xy(defined.green()), xy(defined.blue()), xy(defined.white())
        };
    }

    private static double[] xy(Optional<Chromaticity> chromaticity) {
        // Throws NoSuchElementException when the primaries carry no chromaticity for this colour.
        Chromaticity value = chromaticity.orElseThrow();
        return new double[]{value.x(), value.y()};
    }

    /// PQ signal to absolute luminance in nits.
    ///
    /// @param signal `[0.0; 1.0]`
    static double pqToNits(double signal) {
        // The negated test sends NaN and negative signals to 0; signals above 1.0 are clamped. The
        // constants are SMPTE ST 2084's, so a signal of 1.0 gives exactly 10,000 nits.
        if (!(signal > 0)) {
            return 0;
        }
        double p = StrictMath.pow(Math.min(signal, 1.0), 1.0 / 78.84375);
        // Clamping at 0 stops small signals from raising a negative base to a fractional power,
        // which would give NaN.
        double numerator = Math.max(p - 0.8359375, 0.0);
        return 10000.0 * StrictMath.pow(numerator / (18.8515625 - 18.6875 * p), 1.0 / 0.1593017578125);
    }

    /// Absolute luminance in nits to a PQ signal, $[0.0; 1.0]$.
    ///
    /// @param nits non-negative
    static double nitsToPq(double nits) {
        // Luminance above 10,000 nits saturates to a signal of 1.0.
        if (!(nits > 0)) {
            return 0;
        }
        double y = StrictMath.pow(Math.min(nits / 10000.0, 1.0), 0.1593017578125);
        return StrictMath.pow((0.8359375 + 18.8515625 * y) / (1.0 + 18.6875 * y), 78.84375);
    }

    /// HLG signal to relative scene light, $[0.0; 1.0]$
    ///
    /// @param signal `[0.0; 1.0]`
    static double hlgToScene(double signal) {
        if (!(signal > 0)) {
            return 0;
        }
        // The two branches meet at 0.5, where 0.25/3 = 1/12 equals the log branch.
        if (signal <= 0.5) {
            return signal * signal / 3.0;
        }
        return (StrictMath.exp((Math.min(signal, 1.0) - HLG_C) / 0.17883277) + 0.28466892) / 12.0;
    }

    /// Relative scene light to the HLG signal, $[0.0; 1.0]$.
    ///
    /// @param scene non-negative
    static double hlgOetf(double scene) {
        if (!(scene > 0)) {
            return 0;
        }
        double e = Math.min(scene, 1.0);
        // The two branches meet at scene light 1/12, where sqrt(0.25) = 0.5.
        if (e <= 1.0 / 12) {
            return Math.sqrt(3.0 * e);
        }
        return 0.17883277 * StrictMath.log(12.0 * e - 0.28466892) + HLG_C;
    }

    /// HLG OOTF exponent for a display peak of `peak` nits,
    /// $ \gamma = 1.2 + 0.42 \log_{10}({peak}/{1000}) $.
    static double hlgGamma(double peak) {
        // Gives 1.2 at 1,000 nits and about 1.326 at 2,000 nits. Peak must be positive: 0 yields
        // negative infinity.
        return 1.2 + 0.42 * StrictMath.log10(peak / 1000.0);
    }

    /// BT.2390 EETF: maps luminance mastered up to `sourcePeak` onto a display peaking at `targetPeak`.
    ///
    /// @param nits       luminance in nits
    /// @param sourcePeak source peak in nits
    /// @param targetPeak target peak in nits
    static double eetf(double nits, double sourcePeak, double targetPeak) {
        // When the source already fits the target, the only mapping is a clamp.
        if (sourcePeak <= targetPeak) {
            return Math.min(nits, targetPeak);
        }
        double sourceSignal = nitsToPq(sourcePeak);
        // Works in PQ signal normalised so the source peak is 1.0.
        double e1 = nitsToPq(Math.min(nits, sourcePeak)) / sourceSignal;
        double maxLum = nitsToPq(targetPeak) / sourceSignal;
        // Knee start: below ks the mapping is identity. For example, maxLum 0.8 gives ks 0.7.
        double ks = 1.5 * maxLum - 0.5;
        double e2;
        if (e1 < ks) {
            e2 = e1;
        } else {
            // A Hermite spline running from ks at t = 0 to maxLum at t = 1.
            double t = (e1 - ks) / (1.0 - ks);
            double t2 = t * t;
            double t3 = t2 * t;
            e2 = (2.0 * t3 - 3.0 * t2 + 1.0) * ks
                + (t3 - 2.0 * t2 + t) * (1.0 - ks)
                + (-2.0 * t3 + 3.0 * t2) * maxLum;
        }
        // The min absorbs rounding that would land slightly above the target.
        return Math.min(pqToNits(e2 * sourceSignal), targetPeak);
    }

    /// matrix mapping source RGB, in relative light, to CIE XYZ with white at $Y = 1.0$
    ///
    /// @param red,green,blue `{x, y}` chromaticities
    /// @param white `{x, y}` chromaticities
    /// @return 3×3 matrix
    static double[] rgbToXyz(double[] red, double[] green, double[] blue, double[] white) {
        // Columns hold each primary as (x, y, z) with z = 1 − x − y.
        double[] primaries = {
            red[0], green[0], blue[0],
            red[1], green[1], blue[1],
            1.0 - red[0] - red[1], 1.0 - green[0] - green[1], 1.0 - blue[0] - blue[1]
        };
        // Scales each primary so that the columns sum to the white point's XYZ at Y = 1.
        double[] coefficients = ColorMath.apply(
            ColorMath.invert(primaries),
            ColorMath.xyToXyz(white[0], white[1])
        );
        double[] matrix = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // primaries · diag(coefficients); the middle row (indices 3..5) holds the
                // luminance weights.
                matrix[row * 3 + column]
                    = coefficients[column] * primaries[row * 3 + column];
            }
        }
        return matrix;
    }

    /// @param spec HDR colour description
    /// @return 3×3 matrix from RGB to XYZ for it
    static double[] rgbToXyz(ColorProfile.HdrSpec spec) {
        return rgbToXyz(spec.red(), spec.green(), spec.blue(), spec.white());
    }

    /// Matrix from source-linear to target-linear RGB, with Bradford adaptation between the white points.
    ///
    /// @param source source colour description
    /// @param target target colour description
    /// @return 3×3 matrix from source-linear to target-linear
    static double[] gamutMatrix(ColorProfile.HdrSpec source, ColorProfile.HdrSpec target) {
        double[] toXyz = rgbToXyz(source);
        double[] fromXyz = ColorMath.invert(rgbToXyz(target));
        double[] adaptation = ColorMath.bradford(
            ColorMath.xyToXyz(source.white()[0], source.white()[1]),
            ColorMath.xyToXyz(target.white()[0], target.white()[1])
        );
        // With a null adaptation, toXyz is used unadapted.
        double[] adapted = adaptation == null ? toXyz : ColorMath.multiply(adaptation, toXyz);
        return ColorMath.multiply(fromXyz, adapted);
    }

    /// @param transfer transfer characteristics
    /// @param signal   normalised signal [0.0; 1.0]
    /// @return luminance tone-mapped from 1,000 to 203 nits, relative to 203 nits, at most 1.0
    static double iccCurve(TransferCharacteristics transfer, double signal) {
        // Any transfer other than PQ is treated as HLG: scene light^1.2 scaled to a 1,000-nit
        // display.
        double nits = transfer == TransferCharacteristics.PQ
            ? pqToNits(signal)
            : 1000.0 * StrictMath.pow(hlgToScene(signal), 1.2);
        return Math.min(eetf(nits, 1000.0, 203.0) / 203.0, 1.0);
    }

    /// Gain from a square-root-indexed table; above 1.0 the last entry is scaled by `1 / x`.
    static float lookupGain(float[] gain, float x) {
        // Above 1.0 the result times x stays gain[4096], so the output holds at the mapped peak.
        return x > 1.0f ? gain[4096] / x : lookupSqrt(gain, x);
    }

    /// Linear interpolation in a table indexed by `sqrt(x) * 4096`.
    static float lookupSqrt(float[] table, float x) {
        // NaN and non-positive input read entry 0.
        if (!(x > 0.0f)) {
            return table[0];
        }
        if (x >= 1.0f) {
            return table[4096];
        }
        float position = (float) Math.sqrt(x) * 4096.0f;
        // For x just below 1.0 the float position can round to 4096, so index + 1 may reach 4097;
        // the tables carry that spare entry.
        int index = (int) position;
        float low = table[index];
        return low + (table[index + 1] - low) * (position - index);
    }

    /// Linear interpolation in a table indexed by the fourth root of `x` times 4096.
    static float lookupFourthRoot(float[] table, float x) {
        if (!(x > 0.0f)) {
            return table[0];
        }
        if (x >= 1.0f) {
            return table[4096];
        }
        // For example, x = 0.0625 has a fourth root of 0.5, which gives position 2048.
        float position = (float) Math.sqrt(Math.sqrt(x)) * 4096.0f;
        int index = (int) position;
        float low = table[index];
        return low + (table[index + 1] - low) * (position - index);
    }

    /// Lookup tables reused by per-pixel HDR curves;
    /// initialized lockless via Java's class laziness.
    final static class Tables {
        /// lookup table with `pqToNits(x / 65535)`
        static float[] pqDecode() {
            return PqDecode.TABLE;
        }

        /// lookup table with `hlgToScene(x / 65535)`
        static float[] hlgDecode() {
            return HlgDecode.TABLE;
        }

        /// lookup table with `nitsToPq((k / 4096)^4 * 10000)`
        static float[] pqEncode() {
            return PqEncode.TABLE;
        }

        /// lookup table with `hlgOetf((k / 4096)^2)`
        static float[] hlgEncode() {
            return HlgEncode.TABLE;
        }

        /// lookup table with `1000 * ((k / 4096)^2)^(γ - 1)`, γ for a 1,000-nit peak
        static float[] hlgOotf() {
            return HlgOotf.TABLE;
        }

        /**
         * Each holder class builds its table on first use only.
         */
        private static final class HlgOotf {
            static final float[] TABLE = ootf();
        }

        /**
         * Entry k uses Ys = (k/4096)², so it is read with lookupSqrt(ootf, Ys). At k = 0 the value
         * is 0, since γ − 1 = 0.2.
         */
        private static float[] ootf() {
            double g = Hdr.hlgGamma(1000.0);
            float[] table = new float[4098];
            for (int k = 0; k <= 4096; k++) {
                double ys = StrictMath.pow(k / 4096.0, 2.0);
                table[k] = (float) (1000.0 * StrictMath.pow(ys, g - 1.0));
            }
            table[4097] = table[4096];
            return table;
        }

        private static final class PqDecode {
            static final float[] TABLE = decode(false);
        }

        private static final class HlgDecode {
            static final float[] TABLE = decode(true);
        }

        private static final class PqEncode {
            static final float[] TABLE = encode(false);
        }

        private static final class HlgEncode {
            static final float[] TABLE = encode(true);
        }

        private static float[] decode(boolean hlg) {
            // One entry per 16-bit code value.
            float[] table = new float[65536];
            for (int v = 0; v < 65536; v++) {
                double signal = v / 65535.0;
                table[v] = (float) (hlg ? hlgToScene(signal) : pqToNits(signal));
            }
            return table;
        }

        // the spare last entry lets interpolation read index + 1 at the end
        private static float[] encode(boolean hlg) {
            float[] table = new float[4098];
            for (int k = 0; k <= 4096; k++) {
                double x = k / 4096.0;
                table[k] = (float) (hlg ? hlgOetf(x * x) : nitsToPq(x * x * x * x * 10000.0));
            }
            table[4097] = table[4096];
            return table;
        }
    }
}
