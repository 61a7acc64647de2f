package org.drasaria.smalt.image.jxl.internal.render;

/**
 * Noise synthesis: white noise through a fixed 5×5 kernel, shaped by the
 * noise LUT against intensity, and added to the encoded-domain planes.
 */
public final class Noise {

    /**
     * @param visibleFrames   decoder-wide rendered-frame counter
     * @param invisibleFrames decoder-wide non-displayed-frame counter
     * @param lut             8 noise LUT entries
     * @param corrX           base_correlation_x
     * @param corrB           base_correlation_b
     */
    public static void apply(
            float[] x,
            float[] y,
            float[] b,
            int width,
            int height,
            int groupDim,
            long visibleFrames,
            long invisibleFrames,
            float[] lut,
            float corrX,
            float corrB
    ) {
        // Visible count in the high 32 bits plus the invisible count. For example, visible 2 and
        // invisible 1 give 0x200000001.
        long frameSeed = (visibleFrames << 32) + invisibleFrames;

        // 1. White noise per group; every channel fills the same window from
        // the group seed.
        float[][] white = new float[3][width * height];
        int groupsX = (width + groupDim - 1) / groupDim;
        int groupsY = (height + groupDim - 1) / groupDim;
        for (int gy = 0; gy < groupsY; gy++) {
            for (int gx = 0; gx < groupsX; gx++) {
                int x0 = gx * groupDim;
                int y0 = gy * groupDim;
                // Edge groups are clipped to the frame.
                int gw = Math.min(groupDim, width - x0);
                int gh = Math.min(groupDim, height - y0);
                // The seed comes from the group's pixel origin: x0 in the high 32 bits, y0 in the
                // low.
                long groupSeed = ((long) x0 << 32) + y0;
                fillGroup(white, width, x0, y0, gw, gh, frameSeed, groupSeed);
            }
        }

        // 2. The fixed 5×5 kernel.
        float[][] noise = new float[3][];
        for (int c = 0; c < 3; c++) {
            noise[c] = convolve(white[c], width, height);
        }

        // 3. Intensity-dependent scaling and channel mix, strength 0.22.
        float[] scale = new float[9];
        // A ninth entry repeats the last one, so index li + 1 stays in range when li is 7.
        System.arraycopy(lut, 0, scale, 0, 8);
        scale[8] = lut[7];
        int size = width * height;
        for (int i = 0; i < size; i++) {
            float xv = x[i];
            float yv = y[i];
            float inI = xv + yv;
            float inP = yv - xv;
            // Intensity is scaled by 3 onto the LUT; negatives clamp to 0. For example, inI 1.2
            // gives 3.6: entry 3, fraction 0.6.
            float valI = Math.max(0f, inI * 3f);
            float valP = Math.max(0f, inP * 3f);
            // Past 7 the fraction can exceed 1, but scale[8] equals scale[7], so the result stays
            // at the last LUT value.
            int li = Math.min((int) valI, 7);
            float ti = valI - li;
            int lp = Math.min((int) valP, 7);
            float tp = valP - lp;
            float fi = (scale[li + 1] - scale[li]) * ti + scale[li];
            float fp = (scale[lp + 1] - scale[lp]) * tp + scale[lp];
            // The weights are 1/128 and 127/128. noise[2] is shared, which correlates the X and Y
            // noise.
            float nx = 0.22f * fi * (0.0078125f * noise[0][i] + 0.9921875f * noise[2][i]);
            float ny = 0.22f * fp * (0.0078125f * noise[1][i] + 0.9921875f * noise[2][i]);
            x[i] += corrX * (nx + ny) + nx - ny;
            y[i] += nx + ny;
            b[i] += corrB * (nx + ny);
        }
    }

    /**
     * Fills one group region with uniform [1, 2) noise from 8 interleaved
     * xorshift128+ streams, two floats per stream step.
     */
    private static void fillGroup(float[][] white, int stride, int x0, int y0, int gw, int gh, long frameSeed,
            long groupSeed) {
        // Eight independent streams, each seeded by chaining splitMix64 from the previous one.
        long[] s0 = new long[8];
        long[] s1 = new long[8];
        s0[0] = splitMix64(frameSeed + 0x9E3779B97F4A7C15L);
        s1[0] = splitMix64(groupSeed + 0x9E3779B97F4A7C15L);
        for (int i = 1; i < 8; i++) {
            s0[i] = splitMix64(s0[i - 1]);
            s1[i] = splitMix64(s1[i - 1]);
        }

        // Each batch yields 16 floats (8 streams × 2). A row takes its whole batches plus one more
        // for the rest, drawn even when gw is a multiple of 16; only gw are copied, but the
        // surplus draws still advance the state.
        int batches = gw / 16 + 1;
        float[] row = new float[batches * 8 * 2];
        // Stream state carries across channels and rows, so the fill order fixes every value.
        for (int c = 0; c < 3; c++) {
            float[] plane = white[c];
            for (int yy = 0; yy < gh; yy++) {
                for (int v = 0; v < batches; v++) {
                    for (int i = 0; i < 8; i++) {
                        long a = s0[i];
                        long bb = s1[i];
                        long sum1 = a + bb;
                        s0[i] = bb;
                        a ^= a << 23;
                        bb ^= a ^ (a >>> 18) ^ (bb >>> 5);
                        s1[i] = bb;
                        int bitsLo = (int) sum1;
                        int bitsHi = (int) (sum1 >>> 32);
                        // The top 23 bits become the mantissa under 1.0's exponent, giving [1, 2).
                        row[v * 8 * 2 + i * 2] = Float.intBitsToFloat((bitsLo >>> 9) | 0x3F800000);
                        row[v * 8 * 2 + i * 2 + 1] =
                                Float.intBitsToFloat((bitsHi >>> 9) | 0x3F800000);
                    }
                }
                System.arraycopy(row, 0, plane, (y0 + yy) * stride + x0, gw);
            }
        }
    }

    private static long splitMix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111ebL;
        return z ^ (z >>> 31);
    }

    /** The fixed 5×5 filter: 0.16 on every tap, minus 4 times the centre; mirrored borders. */
    private static float[] convolve(float[] src, int w, int h) {
        float[] out = new float[w * h];
        int[] row = new int[5];
        // Mirrored column indices, with a 2-sample margin each side, so the inner loop needs no
        // bounds checks.
        int[] localX = new int[w + 4];
        for (int i = 0; i < localX.length; i++) {
            localX[i] = RestorationFilters.mirror(i - 2, w);
        }
        for (int yy = 0; yy < h; yy++) {
            for (int r = 0; r < 5; r++) {
                row[r] = RestorationFilters.mirror(yy + r - 2, h) * w;
            }
            for (int xx = 0; xx < w; xx++) {
                float sum = 0f;
                for (int r = 0; r < 5; r++) {
                    int base = row[r];
                    for (int dx = 0; dx < 5; dx++) {
                        sum += src[base + localX[xx + dx]] * 0.16f;
                    }
                }
                // Net centre weight: 0.16 − 4 = −3.84.
                sum -= src[row[2] + xx] * 4f;
                out[yy * w + xx] = sum;
            }
        }
        return out;
    }
}
