/*
 * Converts pixels into an HDR target signal, PQ or HLG. Each pixel first becomes linear light in
 * nits, either by decoding an HDR source directly or by running a standard-source inner engine and
 * squaring its output up to reference white. An HLG source then gets its OOTF and every source
 * goes through an optional gamut matrix. The encoding step clamps negatives, applies the optional
 * BT.2390 gain, caps at the target limit and applies the target transfer. Byte and short paths use
 * lookup tables; the float path evaluates the curves directly. Inner-engine paths work in 64-pixel
 * strips through reusable buffers.
 */
package org.drasaria.smalt.image.color;

import java.util.Arrays;

import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.TransferCharacteristics;

/**
 * Converts into an HDR target: brings samples to linear light, applies the optional tone map, then encodes the
 * gamut-mapped colors with the target transfer (PQ or HLG).
 */
final class HdrTargetEngine implements ColorEngine, FloatEngine {
    /**
     * Pixels handed to the inner engine per call; the strip buffers hold this many pixels times
     * their channel count.
     */
    private static final int STRIP = 64;

    private final ColorEngine inner;
    private final FloatEngine innerFloat;
    private final int inputs;
    /**
     * Factor that lifts 8-bit input to 16-bit for the inner engine: 255 * 257 = 65535, so full
     * scale maps to full scale. Indexed input keeps its index value and uses 1.
     */
    private final int widen;
    private final float white;

    private final boolean sourceHlg;
    /**
     * Decoding table indexed by a 16-bit code value. The byte path reaches it with value * 257.
     */
    private final float[] decode;
    private final float[] sourceLuminance;
    private final float[] ootf;
    private final float[] gamut;
    private final float peak;
    /**
     * Gain table sampled on a squared grid: entry i holds eetf(n) / n for n = (i / 4096)^2 * peak.
     * It is null when no tone mapping is needed.
     */
    private final float[] gain;
    /**
     * Largest nit value the target can carry. Encoding clamps every channel to it.
     */
    private final float limit;
    private final boolean targetHlg;
    private final float[] targetLuminance;
    private final float[] encode;

    private HdrTargetEngine(ColorEngine inner,
                            FloatEngine innerFloat,
                            int inputs, boolean indexed,
                            ColorProfile.HdrSpec source,
                            ColorProfile.HdrSpec target,
                            ColorTransformOptions options) {
        this.inner = inner;
        this.innerFloat = innerFloat;
        this.inputs = inputs;
        this.widen = indexed ? 1 : 257;
        this.white = (float) options.referenceWhite();
        // A null source means a standard source fed through an inner engine, so decoding, OOTF and
        // gamut fields stay null.
        if (source != null) {
            this.sourceHlg = source.transfer() == TransferCharacteristics.HLG;
            this.decode = sourceHlg ? Hdr.Tables.hlgDecode() : Hdr.Tables.pqDecode();
            this.sourceLuminance = luminance(source);
            this.ootf = sourceHlg ? Hdr.Tables.hlgOotf() : null;
            double[] gamutMatrix = Hdr.gamutMatrix(source, target);
            // An identity gamut matrix is stored as null, so the pixel methods copy channels
            // instead of multiplying.
            this.gamut = ColorMath.isIdentity(gamutMatrix) ? null : toFloat(gamutMatrix);
        } else {
            this.sourceHlg = false;
            this.decode = null;
            this.sourceLuminance = null;
            this.ootf = null;
            this.gamut = null;
        }
        // A standard source peaks at reference white. With white 203 and a PQ limit of 10000, the
        // check below fails and no gain table is built.
        double sourcePeak = source != null ? source.peak() : options.referenceWhite();
        double targetLimit = limit(target);
        this.peak = (float) sourcePeak;
        this.limit = (float) targetLimit;
        // Tone mapping is built only when BT.2390 is requested and the source peak exceeds the
        // target limit. Otherwise no curve could change anything.
        if (options.toneMapping() == ToneMapping.BT2390 && sourcePeak > targetLimit) {
            float[] table = new float[4096 + 2];
            for (int index = 0; index <= 4096; index++) {
                // Squaring the index packs entries toward dark values. With peak 4000, index 2048
                // gives 0.25 * 4000 = 1000 nits.
                double nits = StrictMath.pow((double) index / 4096, 2) * sourcePeak;
                // Stores a ratio, so the gain can multiply all three channels. Zero nits would
                // divide by zero, so it gets a neutral 1.
                table[index] = nits > 0 ? (float) (Hdr.eetf(nits, sourcePeak, targetLimit) / nits) : 1;
            }
            // The slot past 4096 repeats the last ratio.
            table[4096 + 1] = table[4096];
            this.gain = table;
        } else {
            this.gain = null;
        }
        this.targetHlg = target.transfer() == TransferCharacteristics.HLG;
        this.targetLuminance = luminance(target);
        this.encode = targetHlg ? Hdr.Tables.hlgEncode() : Hdr.Tables.pqEncode();
    }

    /**
     * Standard source into an HDR target.
     */
    static HdrTargetEngine fromStandard(ColorEngine inner, int inputChannels, boolean indexed,
                                        ColorProfile.HdrSpec target, ColorTransformOptions options) {
        return new HdrTargetEngine(inner, null, inputChannels, indexed, null, target, options);
    }

    /**
     * Floating-point standard source into an HDR target.
     */
    static HdrTargetEngine fromStandard(FloatEngine inner, int inputChannels,
                                        ColorProfile.HdrSpec target, ColorTransformOptions options) {
        return new HdrTargetEngine(null, inner, inputChannels, false, null, target, options);
    }

    /**
     * HDR source into an HDR target.
     */
    static HdrTargetEngine fromHigh(ColorProfile.HdrSpec source, ColorProfile.HdrSpec target,
                                    ColorTransformOptions options) {
        return new HdrTargetEngine(null, null, 3, false, source, target, options);
    }

    /**
     * True when both HDR specs encode scene linear identically and need no change of luminance or peak.
     */
    static boolean isIdentity(ColorProfile.HdrSpec source, ColorProfile.HdrSpec target) {
        // Equal transfers, primaries and white point mean no conversion is needed. The check also
        // requires the source peak to fit the target limit, because a brighter source would still
        // need clamping or tone mapping.
        return source.transfer() == target.transfer()
                && Arrays.equals(source.red(), target.red())
                && Arrays.equals(source.green(), target.green())
                && Arrays.equals(source.blue(), target.blue())
                && Arrays.equals(source.white(), target.white())
                && source.peak() <= limit(target);
    }

    /**
     * Headroom available to the target: HLG scene linear is fixed at 1000 nits, PQ comes from the declared content
     * peak, or the 10000-nit reference signal range.
     */
    static double limit(ColorProfile.HdrSpec target) {
        // HLG output is encoded relative to a 1000-nit display.
        if (target.transfer() == TransferCharacteristics.HLG) return 1000;
        ColorInfo color = target.color();
        // For example, a PQ target with mastering metadata and peak 1000 limits at 1000; with
        // neither metadata block it limits at 10000.
        return color.masteringDisplay().isPresent() || color.contentLightLevel().isPresent()
                ? target.peak() : 10000;
    }

    /**
     * Takes elements 3 to 5 of the row-major RGB-to-XYZ matrix, the Y row. These are the luminance
     * weights of the primaries.
     */
    private static float[] luminance(ColorProfile.HdrSpec spec) {
        double[] matrix = Hdr.rgbToXyz(spec);
        return new float[]{(float) matrix[3], (float) matrix[4], (float) matrix[5]};
    }

    private static float[] toFloat(double[] matrix) {
        float[] out = new float[matrix.length];
        for (int index = 0; index < matrix.length; index++) out[index] = (float) matrix[index];
        return out;
    }

    /**
     * For an HLG source apply the OOTF to reach display light, then gamut-map to the target primaries.
     */
    private void sourceLight(float r, float g, float b, float[] light) {
        // HLG source values are scene light. The OOTF factor depends on the pixel's luminance ys
        // and turns the pixel into display light before gamut mapping.
        if (sourceHlg) {
            float ys = sourceLuminance[0] * r + sourceLuminance[1] * g + sourceLuminance[2] * b;
            float factor = Hdr.lookupSqrt(ootf, ys);
            r *= factor;
            g *= factor;
            b *= factor;
        }
        float[] matrix = gamut;
        // The matrix is row-major: output channel k uses elements 3k to 3k+2.
        if (matrix != null) {
            light[0] = matrix[0] * r + matrix[1] * g + matrix[2] * b;
            light[1] = matrix[3] * r + matrix[4] * g + matrix[5] * b;
            light[2] = matrix[6] * r + matrix[7] * g + matrix[8] * b;
        } else {
            light[0] = r;
            light[1] = g;
            light[2] = b;
        }
    }

    /**
     * Tone-map a linear sample into the target signal, in place.
     */
    private void encode(float[] light) {
        // Gamut mapping can produce negative channels. They are zeroed before gain and encoding.
        float r = Math.max(light[0], 0);
        float g = Math.max(light[1], 0);
        float b = Math.max(light[2], 0);
        if (gain != null) {
            // One scale from the brightest channel, applied to all three, keeps channel ratios and
            // so hue.
            float maximum = Math.max(r, Math.max(g, b));
            float scale = Hdr.lookupGain(gain, maximum / peak);
            r *= scale;
            g *= scale;
            b *= scale;
        }
        r = Math.min(r, limit);
        g = Math.min(g, limit);
        b = Math.min(b, limit);
        // HLG: nits divided by 1000 give 0 to 1 display light. Multiplying by y^(-1/6) undoes the
        // 1.2 system gamma of the 1000-nit OOTF. For y = 0.5, the factor is about 1.122.
        if (targetHlg) {
            r *= 1e-3f;
            g *= 1e-3f;
            b *= 1e-3f;
            float y = targetLuminance[0] * r + targetLuminance[1] * g + targetLuminance[2] * b;
            // Black has no luminance to divide by, so the factor becomes 0 and the pixel encodes
            // as zero.
            float ys = y > 0 ? (float) (1 / Math.sqrt(StrictMath.cbrt(y))) : 0;
            light[0] = Hdr.lookupSqrt(encode, r * ys);
            light[1] = Hdr.lookupSqrt(encode, g * ys);
            light[2] = Hdr.lookupSqrt(encode, b * ys);
        } else {
            // PQ covers 0 to 10000 nits, so 1e-4 normalizes: 1000 nits becomes 0.1 before the
            // table lookup.
            light[0] = Hdr.lookupFourthRoot(encode, r * 1e-4f);
            light[1] = Hdr.lookupFourthRoot(encode, g * 1e-4f);
            light[2] = Hdr.lookupFourthRoot(encode, b * 1e-4f);
        }
    }

    /**
     * Squared standard encoding to scene linear nits, for the inner 16-bit pipeline's output.
     */
    private void standardLight(short[] samples, int offset, float[] light) {
        float scale = white;
        for (int channel = 0; channel < 3; channel++) {
            // Normalizes the 16-bit code to 0..1, squares it and scales it by white. Code 32768 is
            // about 0.5, giving 0.25 * 203 ≈ 50.75 nits at white 203.
            float each = (samples[offset + channel] & 0xffff) * (1f / 65535);
            light[channel] = each * each * scale;
        }
    }

    @Override
    public void apply(byte[] source, int sourceOffset, int sourceStep,
                      byte[] destination, int destinationOffset, int destinationStep, int count) {
        float[] light = new float[3];
        // Without an inner engine the bytes are HDR signal. Each one is looked up directly in the
        // 16-bit decoding table.
        if (inner == null) {
            float[] table = decode;
            for (int index = 0; index < count; index++) {
                int from = sourceOffset + index * sourceStep;
                sourceLight(table[(source[from] & 0xff) * 257], table[(source[from + 1] & 0xff) * 257],
                        table[(source[from + 2] & 0xff) * 257], light);
                encode(light);
                int to = destinationOffset + index * destinationStep;
                // Adding 0.5 before the cast truncates to the nearest 8-bit code.
                destination[to] = (byte) (light[0] * 255 + 0.5f);
                destination[to + 1] = (byte) (light[1] * 255 + 0.5f);
                destination[to + 2] = (byte) (light[2] * 255 + 0.5f);
            }
            return;
        }
        // Input is repacked contiguously, with step equal to inputs, so the inner engine reads one
        // strip of widened samples at a time.
        short[] stripe = new short[STRIP * inputs];
        short[] targetStripe = new short[STRIP * 3];
        for (int done = 0; done < count; done += STRIP) {
            // The last strip may be shorter than STRIP. For count 150 the blocks are 64, 64 and
            // 22.
            int block = Math.min(STRIP, count - done);
            for (int index = 0; index < block; index++) {
                int from = sourceOffset + (done + index) * sourceStep;
                for (int channel = 0; channel < inputs; channel++)
                    stripe[index * inputs + channel] = (short) ((source[from + channel] & 0xff) * widen);
            }
            // The inner engine writes three channels per pixel at step 3, matching the indexing of
            // standardLight.
            inner.apply(stripe, 0, inputs, targetStripe, 0, 3, block);
            for (int index = 0; index < block; index++) {
                standardLight(targetStripe, index * 3, light);
                encode(light);
                int to = destinationOffset + (done + index) * destinationStep;
                destination[to] = (byte) (light[0] * 255 + 0.5f);
                destination[to + 1] = (byte) (light[1] * 255 + 0.5f);
                destination[to + 2] = (byte) (light[2] * 255 + 0.5f);
            }
        }
    }

    @Override
    public void apply(short[] source, int sourceOffset, int sourceStep,
                      short[] destination, int destinationOffset, int destinationStep, int count) {
        float[] light = new float[3];
        // Direct HDR path: 16-bit codes index the decoding table without widening.
        if (inner == null) {
            float[] table = decode;
            for (int index = 0; index < count; index++) {
                int from = sourceOffset + index * sourceStep;
                sourceLight(table[source[from] & 0xffff], table[source[from + 1] & 0xffff],
                        table[source[from + 2] & 0xffff], light);
                encode(light);
                int to = destinationOffset + index * destinationStep;
                destination[to] = (short) (light[0] * 65535 + 0.5f);
                destination[to + 1] = (short) (light[1] * 65535 + 0.5f);
                destination[to + 2] = (short) (light[2] * 65535 + 0.5f);
            }
            return;
        }
        short[] targetStripe = new short[STRIP * 3];
        for (int done = 0; done < count; done += STRIP) {
            int block = Math.min(STRIP, count - done);
            // Unlike the byte path, the caller's 16-bit samples go straight to the inner engine at
            // their own offset and step. Only the output needs a strip buffer.
            inner.apply(source, sourceOffset + done * sourceStep, sourceStep, targetStripe, 0, 3, block);
            for (int index = 0; index < block; index++) {
                standardLight(targetStripe, index * 3, light);
                encode(light);
                int to = destinationOffset + (done + index) * destinationStep;
                destination[to] = (short) (light[0] * 65535 + 0.5f);
                destination[to + 1] = (short) (light[1] * 65535 + 0.5f);
                destination[to + 2] = (short) (light[2] * 65535 + 0.5f);
            }
        }
    }

    @Override
    public void apply(float[] source, int sourceOffset, int sourceStep,
                      float[] destination, int destinationOffset, int destinationStep, int count) {
        // The float path works in double and calls the exact curves instead of tables, so results
        // are not limited by table resolution.
        double[] light = new double[3];
        if (innerFloat == null) {
            for (int index = 0; index < count; index++) {
                int from = sourceOffset + index * sourceStep;
                sourceLight(decode(source[from]), decode(source[from + 1]), decode(source[from + 2]), light);
                encodeExact(light, destination, destinationOffset + index * destinationStep);
            }
            return;
        }
        float[] targetStripe = new float[STRIP * 3];
        for (int done = 0; done < count; done += STRIP) {
            int block = Math.min(STRIP, count - done);
            innerFloat.apply(source, sourceOffset + done * sourceStep, sourceStep, targetStripe, 0, 3, block);
            for (int index = 0; index < block; index++) {
                for (int channel = 0; channel < 3; channel++) {
                    double each = targetStripe[index * 3 + channel];
                    // A sign-preserving square. For example, -0.5 becomes -0.25 * white, so
                    // out-of-range negatives survive until encodeExact clamps them.
                    light[channel] = each * Math.abs(each) * white;
                }
                encodeExact(light, destination, destinationOffset + (done + index) * destinationStep);
            }
        }
    }

    private double decode(float signal) {
        // Exact per-sample decode, to scene-relative values for HLG or to nits for PQ.
        return sourceHlg ? Hdr.hlgToScene(signal) : Hdr.pqToNits(signal);
    }

    private void sourceLight(double r, double g, double b, double[] light) {
        if (sourceHlg) {
            double ys = sourceLuminance[0] * r + sourceLuminance[1] * g + sourceLuminance[2] * b;
            // Exact HLG OOTF at 1000 nits: 1000 * ys^(gamma - 1). Luminance at or below zero gives
            // factor 0, keeping pow away from non-positive bases.
            double factor = ys > 0 ? 1000 * StrictMath.pow(ys, Hdr.hlgGamma(1000) - 1) : 0;
            r *= factor;
            g *= factor;
            b *= factor;
        }
        float[] matrix = gamut;
        if (matrix != null) {
            light[0] = matrix[0] * r + matrix[1] * g + matrix[2] * b;
            light[1] = matrix[3] * r + matrix[4] * g + matrix[5] * b;
            light[2] = matrix[6] * r + matrix[7] * g + matrix[8] * b;
        } else {
            light[0] = r;
            light[1] = g;
            light[2] = b;
        }
    }

    private void encodeExact(double[] light, float[] destination, int offset) {
        double r = Math.max(light[0], 0);
        double g = Math.max(light[1], 0);
        double b = Math.max(light[2], 0);
        // Computes the BT.2390 curve exactly rather than reading the gain table. Only the table's
        // presence is used, as the flag that tone mapping applies.
        if (gain != null) {
            double maximum = Math.max(r, Math.max(g, b));
            // A black pixel would divide by zero, and it needs no scaling anyway.
            if (maximum > 0) {
                double scale = Hdr.eetf(maximum, peak, limit) / maximum;
                r *= scale;
                g *= scale;
                b *= scale;
            }
        }
        r = Math.min(r, limit);
        g = Math.min(g, limit);
        b = Math.min(b, limit);
        // Same inverse OOTF as the table path, evaluated with the HLG OETF itself.
        if (targetHlg) {
            r /= 1000;
            g /= 1000;
            b /= 1000;
            double y = targetLuminance[0] * r + targetLuminance[1] * g + targetLuminance[2] * b;
            double ys = y > 0 ? 1 / Math.sqrt(StrictMath.cbrt(y)) : 0;
            destination[offset] = (float) Hdr.hlgOetf(r * ys);
            destination[offset + 1] = (float) Hdr.hlgOetf(g * ys);
            destination[offset + 2] = (float) Hdr.hlgOetf(b * ys);
        } else {
            // The exact PQ encoding takes nits directly, so no 1e-4 normalization appears here.
            destination[offset] = (float) Hdr.nitsToPq(r);
            destination[offset + 1] = (float) Hdr.nitsToPq(g);
            destination[offset + 2] = (float) Hdr.nitsToPq(b);
        }
    }
}
