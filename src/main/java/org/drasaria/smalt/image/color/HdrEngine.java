/*
 * Converts PQ- or HLG-encoded RGB pixels into linear RGB in which the reference white is 1.0, then
 * hands each block of up to 64 pixels to an inner engine that produces the output channels. The
 * byte and short paths decode each channel through a precomputed table and quantize to 16-bit
 * words, while the float path evaluates the curves exactly and keeps floats. HLG pixels are then
 * scaled by an OOTF factor taken from their luminance. When BT.2390 tone mapping applies, a gain
 * derived from the EETF of the pixel's largest channel is also applied. The byte and short paths
 * use `inner` and the float path uses `innerFloat`, and the chosen constructor leaves the other
 * one null.
 */
package org.drasaria.smalt.image.color;

import org.drasaria.smalt.image.TransferCharacteristics;

/// HDR engine: decodes PQ or HLG RGB to linear light relative to the reference white,
/// optionally tone-maps it, and hands the result to an inner engine.
final class HdrEngine implements ColorEngine, FloatEngine {
    /**
     * Pixels per block; the scratch arrays are sized from it, so each call allocates a fixed
     * amount whatever `count` is.
     */
    private static final int BLOCK = 64;

    private final boolean hlg;
    private final float[] decode;
    private final float[] luminance;
    private final float[] ootf;
    private final float[] gain;
    private final float peak;
    private final float inverseWhite;
    private final ColorEngine inner;
    private final FloatEngine innerFloat;
    private final double gamma;
    private final double white;
    private final boolean toneMapped;
    private final int outputs;

    /// @param source source colour description
    /// @param inner engine from the linear RGB to the output
    /// @param outputs engine output channels
    /// @param options tone mapping configuration
    HdrEngine(ColorProfile.HdrSpec source, ColorEngine inner, int outputs,
              ColorTransformOptions options) {
        this(source, inner, null, outputs, options);
    }

    /// Variant for float buffers.
    HdrEngine(ColorProfile.HdrSpec source, FloatEngine inner, int outputs,
              ColorTransformOptions options) {
        this(source, null, inner, outputs, options);
    }

    private HdrEngine(ColorProfile.HdrSpec source, ColorEngine inner, FloatEngine innerFloat,
                      int outputs, ColorTransformOptions options) {
        hlg = source.transfer() == TransferCharacteristics.HLG;
        decode = hlg ? Hdr.Tables.hlgDecode() : Hdr.Tables.pqDecode();

        double[] matrix = Hdr.rgbToXyz(source);
        // The Y row of the RGB-to-XYZ matrix holds each primary's luminance weight, which gives
        // the HLG path its scene luminance.
        luminance = new float[]{(float) matrix[3], (float) matrix[4], (float) matrix[5]};
        ootf = hlg ? Hdr.Tables.hlgOotf() : null;

        peak = (float) source.peak();
        double white = options.referenceWhite();
        if (options.toneMapping() == ToneMapping.BT2390 && source.peak() > white) {
            // Entry k holds eetf(nits)/nits for nits = (k/4096)^2 * peak; k = 0 is set to 1.0 to
            // avoid 0/0. For a 1,000-nit source and a 203-nit white, entry 4096 is at most
            // 203/1000.
            gain = new float[4098];
            for (int k = 0; k <= 4096; k++) {
                double nits = StrictMath.pow(k / 4096.0, 2.0) * source.peak();
                gain[k] = nits > 0
                    ? (float) (Hdr.eetf(nits, source.peak(), white) / nits) : 1.0f;
            }
            gain[4097] = gain[4096];
        } else {
            gain = null;
        }
        inverseWhite = (float) (1.0 / white);
        this.inner = inner;
        this.innerFloat = innerFloat;
        this.outputs = outputs;
        this.gamma = Hdr.hlgGamma(1000.0);
        this.white = white;
        this.toneMapped = gain != null;
    }

    private void linearize(float r, float g, float b, short[] out, int index) {
        if (hlg) {
            float ys = luminance[0] * r + luminance[1] * g + luminance[2] * b;
            // The table holds 1000 * ys^(γ - 1) at position sqrt(ys) * 4096, so the factor turns
            // scene light into nits on a 1,000-nit display.
            float factor = Hdr.lookupSqrt(ootf, ys);
            r *= factor;
            g *= factor;
            b *= factor;
        }
        float scale = inverseWhite;
        if (gain != null) {
            float max = Math.max(r, Math.max(g, b));
            // Dividing by peak puts the largest channel on the gain table's scale; above 1.0 the
            // last entry is scaled down by 1/x.
            scale *= Hdr.lookupGain(gain, max / peak);
        }
        out[index] = quantize(r * scale);
        out[index + 1] = quantize(g * scale);
        out[index + 2] = quantize(b * scale);
    }

    private static short quantize(float value) {
        // Values above reference white saturate; 65535 narrows to the short -1, which is the same
        // 16-bit word once it is read back with & 0xFFFF.
        return (short) Math.round(Math.min(Math.max(value, 0.0f), 1.0f) * 65535.0f);
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int count) {
        short[] linear = new short[BLOCK * 3];
        short[] result = new short[BLOCK * outputs];
        float[] table = decode;
        for (int start = 0; start < count; start += BLOCK) {
            int n = Math.min(BLOCK, count - start);
            for (int i = 0; i < n; i++) {
                int s = srcOffset + (start + i) * srcStride;
                linearize(
                    table[(src[s] & 0xFF) * 0x0101],
                    table[(src[s + 1] & 0xFF) * 0x0101],
                    table[(src[s + 2] & 0xFF) * 0x0101], linear, i * 3
                );
            }
            // The inner engine works in 16-bit words, and each word is reduced back to a byte
            // afterwards.
            inner.apply(linear, 0, 3, result, 0, outputs, n);
            for (int i = 0; i < n; i++) {
                int d = dstOffset + (start + i) * dstStride;
                for (int c = 0; c < outputs; c++) {
                    dst[d + c] = (byte) ColorMath.wordToByte(result[i * outputs + c] & 0xFFFF);
                }
            }
        }
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride, short[] dst,
                      int dstOffset, int dstStride, int count) {
        short[] linear = new short[BLOCK * 3];
        float[] table = decode;
        for (int start = 0; start < count; start += BLOCK) {
            int n = Math.min(BLOCK, count - start);
            for (int i = 0; i < n; i++) {
                int s = srcOffset + (start + i) * srcStride;
                linearize(
                    table[src[s] & 0xFFFF],
                    table[src[s + 1] & 0xFFFF],
                    table[src[s + 2] & 0xFFFF], linear, i * 3
                );
            }
            // The inner engine writes straight into dst at this block's offset, so no result
            // buffer is needed.
            inner.apply(linear, 0, 3, dst, dstOffset + start * dstStride, dstStride, n);
        }
    }

    @Override
    public void apply(float[] src, int srcOffset, int srcStride, float[] dst, int dstOffset, int dstStride, int count) {
        float[] linear = new float[BLOCK * 3];
        for (int start = 0; start < count; start += BLOCK) {
            int n = Math.min(BLOCK, count - start);
            for (int i = 0; i < n; i++) {
                int s = srcOffset + (start + i) * srcStride;
                linearize(
                    decode(src[s]),
                    decode(src[s + 1]),
                    decode(src[s + 2]), linear, i * 3
                );
            }
            innerFloat.apply(linear, 0, 3, dst, dstOffset + start * dstStride, dstStride, n);
        }
    }

    /**
     * Curves are evaluated directly, so float input is not quantized; both curves return 0 for
     * input at or below 0 and cap signals above 1.0.
     */
    private double decode(float signal) {
        return hlg ? Hdr.hlgToScene(signal) : Hdr.pqToNits(signal);
    }

    private void linearize(double r, double g, double b, float[] out, int index) {
        if (hlg) {
            double ys = luminance[0] * r + luminance[1] * g + luminance[2] * b;
            // Luminance at or below zero yields a zero factor, which avoids pow on a negative
            // base.
            double factor = ys > 0 ? 1000.0 * StrictMath.pow(ys, gamma - 1.0) : 0;
            r *= factor;
            g *= factor;
            b *= factor;
        }
        double scale = 1.0 / white;
        // The EETF is computed per pixel instead of through the gain table, and no clamp follows,
        // so without tone mapping values above reference white pass through.
        if (toneMapped) {
            double max = Math.max(r, Math.max(g, b));
            if (max > 0) {
                scale *= Hdr.eetf(max, peak, white) / max;
            }
        }
        out[index] = (float) (r * scale);
        out[index + 1] = (float) (g * scale);
        out[index + 2] = (float) (b * scale);
    }
}
