package org.drasaria.smalt.image.color;

import java.util.List;

/**
 * Pre-linearized transform for 3 input and 3 output channels: the pipeline's
 * response to neutral inputs is tabulated into per-channel curves, and the
 * pipeline behind the inverse of those curves is sampled into a 33-point cube,
 * interpolated tetrahedrally for 8-bit input.
 */
final class PrelinEngine implements ColorEngine {

    private static final int CUBE_SIZE = 33;
    private static final int CUBE_POINTS = CUBE_SIZE * CUBE_SIZE * CUBE_SIZE;
    // highest index of the sampled curves
    private static final int CURVES_MAX = 4095;
    // sampled cube, three interleaved outputs per node
    private final int[] table;
    private final ToneCurve[] curves;
    private final Interpolator interpolator;

    // 8-bit input -> cube cell offsets and fractional positions, channel order R, G, B
    private final int[] x0 = new int[256];
    private final int[] y0 = new int[256];
    private final int[] z0 = new int[256];
    private final int[] rx = new int[256];
    private final int[] ry = new int[256];
    private final int[] rz = new int[256];

    private PrelinEngine(ToneCurve[] curves, int[] table) {
        this.table = table;
        this.curves = curves;
        this.interpolator = new Interpolator(
                new int[]{CUBE_SIZE, CUBE_SIZE, CUBE_SIZE}, 3, table, false);
        // 8-bit codes through the forward curves, in fixed point over the cube's domain
        final int domain = CUBE_SIZE - 1;
        for (int i = 0; i < 256; i++) {
            // For example, 255 becomes 0xFFFF.
            int v = i << 8 | i;
            // With a domain of 32, each value is a 16.16 fixed-point cube coordinate between 0 and
            // 32.
            int v1 = ToneCurve.toFixedDomain(curves[0].evaluate16(v) * domain);
            int v2 = ToneCurve.toFixedDomain(curves[1].evaluate16(v) * domain);
            int v3 = ToneCurve.toFixedDomain(curves[2].evaluate16(v) * domain);
            // The integer part picks the cell; offsets are premultiplied by the strides of the
            // interleaved table: 3*33*33 for x, 3*33 for y, 3 for z.
            x0[i] = 3 * CUBE_SIZE * CUBE_SIZE * (v1 >> 16);
            y0[i] = 3 * CUBE_SIZE * (v2 >> 16);
            z0[i] = 3 * (v3 >> 16);
            // The low 16 bits are the fraction within the cell.
            rx[i] = v1 & 0xFFFF;
            ry[i] = v2 & 0xFFFF;
            rz[i] = v3 & 0xFFFF;
        }
    }

    /**
     * @return the engine, or null when the pipeline's curves are degenerate or
     * not monotonic
     */
    static PrelinEngine of(Pipeline pipeline, boolean fixWhite) {
        List<Stage> stages = pipeline.stages();
        // a degenerate last curve stage rules the engine out
        if (stages.getLast() instanceof Stage.Curves last) {
            for (ToneCurve curve : last.curves) {
                if (isDegenerate(curve.samples())) {
                    return null;
                }
            }
        }
        // sample the pipeline on neutrals; the results become the curves
        int[][] samples = new int[3][CURVES_MAX + 1];
        float[] in = new float[3];
        float[] out = new float[3];
        for (int i = 0; i <= CURVES_MAX; i++) {
            // 4096 evenly spaced neutral inputs, from 0 up to exactly 1.0.
            float v = (float) (i / 4095.0);
            in[2] = in[1] = in[0] = v;
            pipeline.evaluate(in, out);
            for (int t = 0; t < 3; t++) {
                samples[t][i] = ColorMath.saturateWord(out[t] * 65535.0);
            }
        }
        ToneCurve[] curves = new ToneCurve[3];
        ToneCurve[] reverse = new ToneCurve[3];
        for (int t = 0; t < 3; t++) {
            // The ends are straightened before the checks, so steep or flat ends alone don't
            // reject the curve.
            limitSlope(samples[t]);
            if (!isMonotonic(samples[t]) || isDegenerate(samples[t])) {
                return null;
            }
            curves[t] = ToneCurve.tabulated(samples[t]);
            // The reversed curves go in front of the cube, so at run time the forward curves and
            // the cube reproduce the original pipeline.
            reverse[t] = curves[t].reverse();
        }
        // sample the pipeline behind the inverse curves into the cube
        Pipeline withCurves = new Pipeline(3, 3)
                .append(new Stage.Curves(reverse)).append(pipeline);
        int[] table = new int[3 * CUBE_POINTS];
        float[] node = new float[3];
        float[] result = new float[3];
        for (int index = 0; index < CUBE_POINTS; index++) {
            int rest = index;
            // The last channel varies fastest, so node (x, y, z) sits at index (x*33 + y)*33 + z.
            for (int t = 2; t >= 0; t--) {
                // Node k becomes k*65535/32, quantized to a 16-bit word before returning to 0-1.
                node[t] = (float) (ColorMath.saturateWord(rest % CUBE_SIZE * 65535.0 / (CUBE_SIZE - 1)) / 65535.0);
                rest /= CUBE_SIZE;
            }
            withCurves.evaluate(node, result);
            for (int o = 0; o < 3; o++) {
                // Three outputs are interleaved per node, at index*3 + o.
                table[index * 3 + o] = ColorMath.saturateWord(result[o] * 65535.0);
            }
        }
        PrelinEngine engine = new PrelinEngine(curves, table);
        if (fixWhite) {
            engine.fixWhite(curves);
        }
        return engine;
    }

    /**
     * Forces the cube node that white input lands on to exact white, when white
     * comes out close to but not exactly white and lands exactly on a node.
     */
    private void fixWhite(ToneCurve[] curves) {
        int[] white = new int[3];
        evaluate(255, 255, 255, white);
        boolean achieved = true;
        for (int c = 0; c < 3; c++) {
            // If white comes out more than 0xF000 away from 65535 in any channel, it is left
            // alone.
            if (Math.abs(65535 - white[c]) > 0xF000) {
                return;
            }
            if (white[c] != 65535) {
                achieved = false;
            }
        }
        if (achieved) {
            return;
        }
        // table index of the node white lands on
        int index = 0;
        int stride = 3;
        for (int t = 2; t >= 0; t--) {
            // Strides follow the table layout: z uses 3, y uses 3*33, x uses 3*33*33.
            double position = curves[t].evaluate16(65535) * (CUBE_SIZE - 1) / 65535.0;
            int lower = (int) Math.floor(position);
            // White falling between nodes cannot be fixed by setting one node, so nothing changes.
            if (position - lower != 0.0) {
                return;
            }
            index += stride * lower;
            stride *= CUBE_SIZE;
        }
        table[index] = 65535;
        table[index + 1] = 65535;
        table[index + 2] = 65535;
    }

    /**
     * Replaces the first and last 2% of the samples by straight lines running
     * to 0 and 65535 at the ends.
     */
    private static void limitSlope(int[] samples) {
        int entries = samples.length;
        // For 4096 entries, atBegin is floor(81.92 + 0.5) = 82 and atEnd is 4013.
        int atBegin = (int) Math.floor(entries * 0.02 + 0.5);
        int atEnd = entries - atBegin - 1;
        int beginValue;
        int endValue;
        // A falling curve (first above last) swaps the target ends.
        if (samples[0] > samples[entries - 1]) {
            beginValue = 65535;
            endValue = 0;
        } else {
            beginValue = 0;
            endValue = 65535;
        }
        double value = samples[atBegin];
        // The line runs from beginValue at index 0 to samples[atBegin]; beta works out to
        // beginValue.
        double slope = (value - beginValue) / atBegin;
        double beta = value - slope * atBegin;
        for (int i = 0; i < atBegin; i++) {
            samples[i] = ColorMath.saturateWord(i * slope + beta);
        }
        value = samples[atEnd];
        // The slope is spread over atBegin steps, so the line reaches endValue at the last index.
        slope = (endValue - value) / atBegin;
        beta = value - slope * atEnd;
        for (int i = atEnd; i < entries; i++) {
            samples[i] = ColorMath.saturateWord(i * slope + beta);
        }
    }

    // tolerated step against the curve's direction
    private static final int OVERSHOOT = 2;

    /**
     * Whether the samples are monotonic, tolerating small steps back.
     */
    private static boolean isMonotonic(int[] samples) {
        int n = samples.length;
        // Equal first and last samples count as rising. A step against the direction of more than
        // OVERSHOOT rejects the curve.
        if (samples[0] > samples[n - 1]) {
            int last = samples[0];
            for (int i = 1; i < n; i++) {
                if (samples[i] - last > OVERSHOOT) {
                    return false;
                }
                last = samples[i];
            }
        } else {
            int last = samples[n - 1];
            for (int i = n - 2; i >= 0; i--) {
                if (samples[i] - last > OVERSHOOT) {
                    return false;
                }
                last = samples[i];
            }
        }
        return true;
    }

    /**
     * Whether more than 5% of the samples are 0 or 65535; a single 0 together
     * with a single 65535 is acceptable.
     */
    private static boolean isDegenerate(int[] samples) {
        int zeros = 0;
        int poles = 0;
        for (int sample : samples) {
            if (sample == 0) {
                zeros++;
            }
            if (sample == 65535) {
                poles++;
            }
        }
        if (zeros == 1 && poles == 1) {
            return false;
        }
        // For 4096 samples the limit is 204 zeros or 204 poles.
        return zeros > samples.length / 20 || poles > samples.length / 20;
    }

    private void evaluate(int r, int g, int b, int[] output) {
        int fx = rx[r];
        int fy = ry[g];
        int fz = rz[b];
        // A zero fraction makes the step 0, so no neighbour node is read; at the top node this
        // keeps indices inside the table.
        int sx = fx == 0 ? 0 : 3 * CUBE_SIZE * CUBE_SIZE;
        int sy = fy == 0 ? 0 : 3 * CUBE_SIZE;
        int sz = fz == 0 ? 0 : 3;
        // pick the tetrahedron by ordering the fractional parts
        int p1;
        int p2;
        int w1;
        int w2;
        int w3;
        if (fx >= fy) {
            if (fy >= fz) {
                p1 = sx;
                p2 = sx + sy;
                w1 = fx;
                w2 = fy;
                w3 = fz;
            } else if (fz >= fx) {
                p1 = sz;
                p2 = sz + sx;
                w1 = fz;
                w2 = fx;
                w3 = fy;
            } else {
                p1 = sx;
                p2 = sx + sz;
                w1 = fx;
                w2 = fz;
                w3 = fy;
            }
        } else if (fx >= fz) {
            p1 = sy;
            p2 = sy + sx;
            w1 = fy;
            w2 = fx;
            w3 = fz;
        } else if (fy >= fz) {
            p1 = sy;
            p2 = sy + sz;
            w1 = fy;
            w2 = fz;
            w3 = fx;
        } else {
            p1 = sz;
            p2 = sz + sy;
            w1 = fz;
            w2 = fy;
            w3 = fx;
        }
        int p3 = sx + sy + sz;
        int base = x0[r] + y0[g] + z0[b];
        int[] t = table;
        for (int o = 0; o < 3; o++) {
            int at = base + o;
            int c0 = t[at];
            int v1 = t[at + p1];
            int v2 = t[at + p2];
            int v3 = t[at + p3];
            // Weights are 16-bit fractions. Adding 32769 and then (rest + (rest >> 16)) >> 16
            // approximates rounded division by 65535.
            int rest = (v1 - c0) * w1 + (v2 - v1) * w2 + (v3 - v2) * w3 + 32769;
            // + binds tighter than &, so the whole sum is masked to 16 bits.
            output[o] = c0 + (rest + (rest >> 16) >> 16) & 0xFFFF;
        }
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset,
                      int dstStride, int count) {
        // The buffer is per call and the tables are only read, so concurrent calls share no
        // mutable state.
        int[] out = new int[3];
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            evaluate(src[s] & 0xFF, src[s + 1] & 0xFF, src[s + 2] & 0xFF, out);
            dst[d] = (byte) ColorMath.wordToByte(out[0]);
            dst[d + 1] = (byte) ColorMath.wordToByte(out[1]);
            dst[d + 2] = (byte) ColorMath.wordToByte(out[2]);
        }
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride, short[] dst, int dstOffset,
                      int dstStride, int count) {
        int[] in = new int[3];
        int[] out = new int[3];
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < 3; c++) {
                // The 16-bit path runs the forward curves and the general interpolator instead of
                // the precomputed 8-bit tables.
                in[c] = curves[c].evaluate16(src[s + c] & 0xFFFF);
            }
            interpolator.evaluate(in, out);
            for (int c = 0; c < 3; c++) {
                dst[d + c] = (short) out[c];
            }
        }
    }
}
