/*
 * Converts an encoder source image into three planar float channels. Each pixel is normalized,
 * linearized by toLinear, given an optional hlg luminance gain and primaries matrix, scaled by the
 * intensity target, mixed by MATRIX and cube-rooted. Rows are split into bands run in parallel,
 * and each band writes only its own output rows. The planes are padded to multiples of 8 in both
 * directions, first by repeating the last column and then the last row, so 13 x 9 becomes 16 x 16.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.List;

import org.drasaria.smalt.image.jxl.internal.color.ColorMath;
import org.drasaria.smalt.image.jxl.internal.header.BitDepth;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.internal.task.ParallelBands;

/** Forward XYB conversion. */
final class XybConverter {

    /**
     * Row-major 3x3 mix. The first two rows sum to 1 and the third sums to 1 within float
     * rounding, so gray input r = g = b gives l equal to m and a first output of about 0.
     */
    private static final float[] MATRIX = {
        0.3f, 0.622f, 0.078f,
        0.23f, 0.692f, 0.078f,
        0.24342269f, 0.20476745f, 0.55180985f
    };

    private static final double[] SRGB_PRIMARIES = {0.639998686, 0.330010138, 0.300003784, 0.600003357, 0.150002046, 0.059997204};
    private static final double[] D65 = {0.3127, 0.329};

    static float[][] convert(JxlImageEncoder.Source source, float intensityTarget) {
        int width = source.width();
        int height = source.height();
        int pw = (width + 7) / 8 * 8;
        int ph = (height + 7) / 8 * 8;
        float[][] out = new float[3][pw * ph];
        List<int[]> color = source.color();
        boolean gray = color.size() == 1;
        ColorEncoding enc = source.colorEncoding();
        BitDepth depth = source.depth();
        boolean floatSamples = depth.floatSample();
        // Integer samples are divided by 2^bits - 1, so at 8 bits 255 becomes 1.0. Float samples
        // keep their value, and scale goes unused.
        float scale = floatSamples ? 1f : 1f / ((1L << depth.bitsPerSample()) - 1);

        float[] toSrgb = null;
        // A gray source, or primaries and white point codes both equal to 1, skips the matrix and
        // leaves toSrgb null.
        boolean samePrimaries = gray || (enc.primaries() == 1 && enc.whitePoint() == 1);
        if (!samePrimaries) {
            double[] toXyz = ColorMath.rgbToXyz(enc.primariesXy(), enc.whiteXy());
            double[] adapt = ColorMath.adapt(enc.whiteXy(), D65);
            double[] fromXyz = ColorMath.invert(ColorMath.rgbToXyz(SRGB_PRIMARIES, D65));
            // The factors apply right to left: source RGB to XYZ, the adapt matrix from the source
            // white to D65, then the inverse of the SRGB_PRIMARIES/D65 matrix.
            double[] m = ColorMath.multiply(fromXyz, ColorMath.multiply(adapt, toXyz));
            toSrgb = new float[9];
            for (int i = 0; i < 9; i++) {
                toSrgb[i] = (float) m[i];
            }
        }
        // A target of 255 leaves linear values unchanged, and 510 doubles them.
        float linearScale = intensityTarget / 255f;
        boolean hlg = enc.transfer() == 18 && !gray && (intensityTarget < 295 || intensityTarget > 305);
        double[] lum = ColorMath.rgbToXyz(enc.primariesXy(), enc.whiteXy());
        // The hlg gain needs color input, transfer code 18 and a target outside 295..305. Its
        // weights are the second row of the row-major source matrix.
        float lr = (float) lum[3];
        float lg = (float) lum[4];
        float lb = (float) lum[5];
        // The exponent is 1.2 times 1.111^log2(target / 1000). A target of 1000 gives 1.2, so the
        // gain is luminance^0.2.
        double hlgGamma = 1.2 * StrictMath.pow(1.111, StrictMath.log(intensityTarget / 1000.0) / StrictMath.log(2.0));
        float cbrtBias = (float) StrictMath.cbrt(0.0037930733524262905);
        // Effectively final copy that the band lambda can capture.
        float[] toSrgbFinal = toSrgb;
        int bands = ParallelBands.bands(height, (long) width * height * 3 * 16);
        ParallelBands.run(bands, band -> {
            // The bounds are computed in long so height * band cannot overflow. A height of 10 in
            // 3 bands gives rows [0,3), [3,6) and [6,10).
            int y0 = (int) ((long) height * band / bands);
            int y1 = (int) ((long) height * (band + 1) / bands);
            for (int y = y0; y < y1; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    float r;
                    float g;
                    float b;
                    if (gray) {
                        r = toLinear(sample(color.get(0)[index], floatSamples, scale), enc, intensityTarget);
                        g = r;
                        b = r;
                    } else {
                        r = toLinear(sample(color.get(0)[index], floatSamples, scale), enc, intensityTarget);
                        g = toLinear(sample(color.get(1)[index], floatSamples, scale), enc, intensityTarget);
                        b = toLinear(sample(color.get(2)[index], floatSamples, scale), enc, intensityTarget);
                        if (hlg) {
                            float ys = lr * r + lg * g + lb * b;
                            // Non-positive luminance gives zero gain instead of raising a zero or
                            // negative base.
                            float mult = ys <= 0f ? 0f : (float) StrictMath.pow(ys, hlgGamma - 1.0);
                            r *= mult;
                            g *= mult;
                            b *= mult;
                        }
                        if (toSrgbFinal != null) {
                            float r2 = toSrgbFinal[0] * r + toSrgbFinal[1] * g + toSrgbFinal[2] * b;
                            float g2 = toSrgbFinal[3] * r + toSrgbFinal[4] * g + toSrgbFinal[5] * b;
                            float b2 = toSrgbFinal[6] * r + toSrgbFinal[7] * g + toSrgbFinal[8] * b;
                            r = r2;
                            g = g2;
                            b = b2;
                        }
                    }
                    r *= linearScale;
                    g *= linearScale;
                    b *= linearScale;
                    // The bias keeps the cube-root argument positive near black. Subtracting its
                    // cube root maps black to about 0.
                    float l = (float) StrictMath.cbrt(MATRIX[0] * r + MATRIX[1] * g + MATRIX[2] * b + 0.0037930734f) - cbrtBias;
                    float m = (float) StrictMath.cbrt(MATRIX[3] * r + MATRIX[4] * g + MATRIX[5] * b + 0.0037930734f) - cbrtBias;
                    float s = (float) StrictMath.cbrt(MATRIX[6] * r + MATRIX[7] * g + MATRIX[8] * b + 0.0037930734f) - cbrtBias;
                    int o = y * pw + x;
                    out[0][o] = 0.5f * (l - m);
                    out[1][o] = 0.5f * (l + m);
                    out[2][o] = s;
                }
                // Pads this row's columns width..pw-1 with its last pixel, so a band touches only
                // rows it owns.
                for (int channel = 0; channel < 3; channel++) {
                    int row = y * pw;
                    for (int x = width; x < pw; x++) {
                        out[channel][row + x] = out[channel][row + width - 1];
                    }
                }
            }
        });
        // Runs after all bands finish, copying the final image row into rows height..ph-1.
        for (int c = 0; c < 3; c++) {
            for (int y = height; y < ph; y++) {
                System.arraycopy(out[c], (height - 1) * pw, out[c], y * pw, pw);
            }
        }
        return out;
    }

    private static float sample(int raw, boolean floatSamples, float scale) {
        return floatSamples ? Float.intBitsToFloat(raw) : raw * scale;
    }

    /**
     * Applies the curve for enc.transfer() to |v| and then restores the sign; unknown codes pass v
     * through. Code 0 raises to 10000000 / gamma, so gamma 5000000 squares the value.
     */
    static float toLinear(float v, ColorEncoding enc, float intensityTarget) {
        float a = Math.abs(v);
        double e;
        switch (enc.transfer()) {
            case 0 -> e = StrictMath.pow(a, 10000000.0 / enc.gamma());
            case 1 -> e = a <= 0.081 ? a / 4.5 : StrictMath.pow((a + 0.099) / 1.099, 1.0 / 0.45);
            case 13 -> e = a <= 0.04045 ? a / 12.92 : StrictMath.pow((a + 0.055) / 1.055, 2.4);
            case 16 -> {
                double p = StrictMath.pow(a, 1.0 / 78.84375);
                double num = Math.max(p - 0.8359375, 0.0);
                double den = 18.8515625 - 18.6875 * p;
                e = StrictMath.pow(num / den, 1.0 / 0.1593017578125) * 10000.0 / intensityTarget;
            }
            case 17 -> e = StrictMath.pow(a, 2.6);
            case 18 -> e = a <= 0.5 ? a * a / 3.0 : (StrictMath.exp((a - 0.55991073) / 0.17883277) + 0.28466892) / 12.0;
            default -> e = a;
        }
        return (float) Math.copySign(e, v);
    }
}
