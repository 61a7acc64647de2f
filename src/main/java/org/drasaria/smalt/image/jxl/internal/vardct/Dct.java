/*
 * Computes scaled one- and two-dimensional DCTs and their inverses in place on float arrays. dct2d
 * runs dct1d over every row and then every column. dct1d has closed forms for 1, 2, 4 and 8
 * points, and larger powers of two use a recursive even/odd split that halves the length until it
 * reaches the 8-point case. Each recursive level reads the SEC_HALF tables built once in the
 * static initializer and swaps the roles of the data and scratch arrays, so callers must pass
 * scratch space that does not overlap the block. The forward direction divides so the first output
 * is the mean of the inputs, and the inverse undoes that scaling.
 */
package org.drasaria.smalt.image.jxl.internal.vardct;

/**
 * Forward and inverse one- and two-dimensional DCTs used by the VarDCT transforms.
 */
public final class Dct {

    // sec_half tables for N = 4, 8, 16, 32, 64, 128, 256, indexed by log2(N) - 2.
    private static final float[][] SEC_HALF = new float[7][];

    static {
        SEC_HALF[0] = new float[]{0.541_196_1f, 1.306_563f};
        SEC_HALF[1] = new float[]{0.509_795_6f, 0.601_344_9f, 0.899_976_2f, 2.562_915_6f};
        SEC_HALF[2] = new float[]{0.502_419_3f, 0.522_498_6f, 0.566_944_06f, 0.646_821_8f, 0.788_154_6f,
            1.060_677_6f, 1.722_447_2f, 5.101_148_6f};
        SEC_HALF[3] = new float[]{0.500_603f, 0.505_470_93f, 0.515_447_3f, 0.531_042_6f, 0.553_103_9f,
            0.582_935f, 0.622_504_1f, 0.674_808_3f, 0.744_536_3f, 0.839_349_6f, 0.972_568_2f, 1.169_439_9f,
            1.484_164_6f, 2.057_781f, 3.407_608_5f, 10.190_008f};
        // sec_half[k] = 1 / (2 * cos(PI * (k + 0.5) / n)) for n = 64, 128, 256
        for (int i = 4; i < 7; i++) {
            // For i = 4, 5 and 6, n is 64, 128 and 256, and each table has n / 2 entries, one per
            // butterfly pair in dctLarge.
            int n = 4 << i;
            float[] table = new float[n / 2];
            for (int k = 0; k < n / 2; k++) {
                // 2k + 1 is cast to float before the division; integer division would give 0 for
                // every k.
                float theta = (float) (2 * k + 1) / (2 * n) * (float) Math.PI;
                // StrictMath.cos returns the same bits on every JVM, so the generated tables do
                // not vary by platform.
                table[k] = 1f / (float) StrictMath.cos(theta) / 2f;
            }
            SEC_HALF[i] = table;
        }
    }

    private static final float SQRT2 = (float) Math.sqrt(2.0);

    // scale factors, looked up as SCALE_F[c << logb]
    private static final float[] SCALE_F = {1f, 0.999_604_7f, 0.998_419_46f, 0.996_445_83f, 0.993_686_6f,
        0.990_145_6f, 0.985_827_8f, 0.980_739_2f, 0.974_886_83f, 0.968_278_8f, 0.960_924_4f,
        0.952_833_8f, 0.944_018_07f, 0.934_489_67f, 0.924_261_57f, 0.913_348_1f, 0.901_764_2f,
        0.889_525_9f, 0.876_650_1f, 0.863_154_4f, 0.849_057_5f, 0.834_378_6f, 0.819_137_9f,
        0.803_356_2f, 0.787_054_9f, 0.770_256_4f, 0.752_983_4f, 0.735_259_3f, 0.717_108_13f,
        0.698_554_34f, 0.679_622_8f, 0.660_339_1f};

    static float scaleF(int c, int logb) {
        // c << logb must stay below 32, the table length; for example, c = 3 and logb = 2 read
        // entry 12.
        return SCALE_F[c << logb];
    }

    // one-dimensional DCT, in place on io[off..off+n)
    static void dct1d(float[] io, int off, float[] scratch, int soff, int n, boolean inverse) {
        // n must be 1, 2, 4, 8 or a power of two from 16 to 256. scratch needs n free floats from
        // soff only when n >= 16, and smaller sizes ignore it.
        switch (n) {
            case 1 -> {
                // identity
            }
            case 2 -> {
                float a = io[off];
                float b = io[off + 1];
                if (inverse) {
                    io[off] = a + b;
                    io[off + 1] = a - b;
                } else {
                    // The forward pair halves so the first output is the mean: [3, 1] becomes [2,
                    // 1], and the inverse branch turns [2, 1] back into [3, 1].
                    io[off] = (a + b) / 2f;
                    io[off + 1] = (a - b) / 2f;
                }
            }
            case 4 -> dct4(io, off, inverse);
            case 8 -> dct8(io, off, inverse);
            default -> dctLarge(io, off, scratch, soff, n, inverse);
        }
    }

    private static void dct4(float[] io, int off, boolean inverse) {
        float sec0 = 0.541_196_1f; // 1 / (2 * cos(PI/8))
        float sec1 = 1.306_563f;   // 1 / (2 * cos(3*PI/8))
        float i0 = io[off], i1 = io[off + 1], i2 = io[off + 2], i3 = io[off + 3];
        if (!inverse) {
            float sum03 = i0 + i3;
            float sum12 = i1 + i2;
            float tmp0 = (i0 - i3) * sec0;
            float tmp1 = (i1 - i2) * sec1;
            float out0 = (tmp0 + tmp1) / 4f;
            float out1 = (tmp0 - tmp1) / 4f;
            // The division by 4 makes io[off] the mean: [1, 1, 1, 1] becomes [1, 0, 0, 0], and the
            // inverse branch maps that back to all ones.
            io[off] = (sum03 + sum12) / 4f;
            // Each odd output adds its upper neighbour, and the first is scaled by SQRT2, the same
            // pattern dctLarge applies to its odd half.
            io[off + 1] = out0 * SQRT2 + out1;
            io[off + 2] = (sum03 - sum12) / 4f;
            io[off + 3] = out1;
        } else {
            // This branch mirrors the forward steps in reverse order: it first rebuilds the odd
            // pair from io[1] and io[3], then applies the sec-weighted butterfly.
            float tmp0 = i1 * SQRT2;
            float tmp1 = i1 + i3;
            float out0 = (tmp0 + tmp1) * sec0;
            float out1 = (tmp0 - tmp1) * sec1;
            float sum02 = i0 + i2;
            float sub02 = i0 - i2;
            io[off] = sum02 + out0;
            io[off + 1] = sub02 + out1;
            io[off + 2] = sub02 - out1;
            io[off + 3] = sum02 - out0;
        }
    }

    // 8-point DCT: split into halved sums and sec-weighted differences, run a 4-point DCT on
    // each half, then interleave the even and odd outputs.
    private static void dct8(float[] io, int off, boolean inverse) {
        // sec[0..3] weight the four mirrored differences, while sec0 and sec1 drive the two inner
        // 4-point stages.
        float[] sec = SEC_HALF[1]; // N = 8 table
        float sec0 = 0.541_196_1f;
        float sec1 = 1.306_563f;
        if (!inverse) {
            float i0 = io[off], i1 = io[off + 1], i2 = io[off + 2], i3 = io[off + 3];
            float i4 = io[off + 4], i5 = io[off + 5], i6 = io[off + 6], i7 = io[off + 7];
            // Sums and differences are halved here, and each 4-point stage divides by 4, so
            // all-ones input still gives io[off] = 1.
            float t0 = (i0 + i7) / 2f, t1 = (i1 + i6) / 2f, t2 = (i2 + i5) / 2f, t3 = (i3 + i4) / 2f;
            float t4 = (i0 - i7) * sec[0] / 2f, t5 = (i1 - i6) * sec[1] / 2f;
            float t6 = (i2 - i5) * sec[2] / 2f, t7 = (i3 - i4) * sec[3] / 2f;
            // 1D dct-4 on the sums, written to the even outputs
            float sum03 = t0 + t3;
            float sum12 = t1 + t2;
            float tmp0 = (t0 - t3) * sec0;
            float tmp1 = (t1 - t2) * sec1;
            float out0 = (tmp0 + tmp1) / 4f;
            float out1 = (tmp0 - tmp1) / 4f;
            io[off] = (sum03 + sum12) / 4f;
            io[off + 2] = out0 * SQRT2 + out1;
            io[off + 4] = (sum03 - sum12) / 4f;
            io[off + 6] = out1;
            // 1D dct-4 on the differences, then adjacent sums into the odd outputs
            float sum47 = t4 + t7;
            float sum56 = t5 + t6;
            float tmp4 = (t4 - t7) * sec0;
            float tmp5 = (t5 - t6) * sec1;
            float out4 = (tmp4 + tmp5) / 4f;
            float out5 = (tmp4 - tmp5) / 4f;
            // v0, v1, v2 and out5 are the 4-point results on the differences, with the first
            // scaled by SQRT2. Each odd output adds its upper neighbour, and io[off + 7] keeps
            // out5 alone.
            float v0 = (sum47 + sum56) / 4f * SQRT2;
            float v1 = out4 * SQRT2 + out5;
            float v2 = (sum47 - sum56) / 4f;
            io[off + 1] = v0 + v1;
            io[off + 3] = v1 + v2;
            io[off + 5] = v2 + out5;
            io[off + 7] = out5;
        } else {
            float t0 = io[off], t1 = io[off + 2], t2 = io[off + 4], t3 = io[off + 6];
            // This mirrors the forward odd-output step: each odd coefficient is added to the next
            // lower one, and the first takes the SQRT2 factor.
            float t4 = io[off + 1] * SQRT2;
            float t5 = io[off + 3] + io[off + 1];
            float t6 = io[off + 5] + io[off + 3];
            float t7 = io[off + 7] + io[off + 5];
            // 1D dct-4 on the even values
            float tmp0 = t1 * SQRT2;
            float tmp1 = t1 + t3;
            float out0 = (tmp0 + tmp1) * sec0;
            float out1 = (tmp0 - tmp1) * sec1;
            float sum02 = t0 + t2;
            float sub02 = t0 - t2;
            float u0 = sum02 + out0;
            float u1 = sub02 + out1;
            float u2 = sub02 - out1;
            float u3 = sum02 - out0;
            // 1D dct-4 on the odd values
            float tmp4 = t5 * SQRT2;
            float tmp5 = t5 + t7;
            float out4 = (tmp4 + tmp5) * sec0;
            float out5 = (tmp4 - tmp5) * sec1;
            float sum46 = t4 + t6;
            float sub46 = t4 - t6;
            // Only the odd half is multiplied by sec before the butterfly writes each index i and
            // its mirror 7 - i.
            float r0 = (sum46 + out4) * sec[0];
            float r1 = (sub46 + out5) * sec[1];
            float r2 = (sub46 - out5) * sec[2];
            float r3 = (sum46 - out4) * sec[3];
            io[off] = u0 + r0;
            io[off + 7] = u0 - r0;
            io[off + 1] = u1 + r1;
            io[off + 6] = u1 - r1;
            io[off + 2] = u2 + r2;
            io[off + 5] = u2 - r2;
            io[off + 3] = u3 + r3;
            io[off + 4] = u3 - r3;
        }
    }

    // N >= 16, in place: scratch holds tmp = sec*(a-b)/2 in the upper half
    private static void dctLarge(float[] io, int off, float[] scratch, int soff, int n, boolean inverse) {
        int half = n / 2;
        // n must be a power of two; for example, n = 16 has 4 trailing zeros and selects
        // SEC_HALF[2].
        float[] sec = SEC_HALF[Integer.numberOfTrailingZeros(n) - 2];
        if (!inverse) {
            for (int i = 0; i < half; i++) {
                float a = io[off + i];
                float b = io[off + n - i - 1];
                scratch[soff + i] = (a + b) / 2f;
                scratch[soff + half + i] = (a - b) / 2f * sec[i];
            }
            // Both halves now live in scratch, so io[off..off+n) is free to serve as scratch for
            // the half-length calls. The first call uses io[off..off+half) and the second uses
            // io[off+half..off+n).
            dct1d(scratch, soff, io, off, half, false);
            dct1d(scratch, soff + half, io, off + half, half, false);
            scratch[soff + half] *= SQRT2;
            // Ascending order reads entry i + 1 before it changes. With half = 4 and odd results
            // o0..o3, this produces o0*SQRT2 + o1, o1 + o2, o2 + o3 and o3.
            for (int i = 0; i < half - 1; i++) {
                scratch[soff + half + i] += scratch[soff + half + i + 1];
            }
            // Even outputs come from the sum half and odd outputs from the difference half.
            for (int i = 0; i < half; i++) {
                io[off + i * 2] = scratch[soff + i];
                io[off + i * 2 + 1] = scratch[soff + half + i];
            }
        } else {
            for (int i = 0; i < half; i++) {
                scratch[soff + i] = io[off + i * 2];
                scratch[soff + half + i] = io[off + i * 2 + 1];
            }
            // Descending order adds each entry's still-unchanged lower neighbour, so half = 4
            // gives d0, d1 + d0, d2 + d1, d3 + d2. The SQRT2 step must come after, or the scaled
            // d0 would leak into index half + 1.
            for (int i = 1; i < half; i++) {
                scratch[soff + half + half - i] += scratch[soff + half + half - i - 1];
            }
            scratch[soff + half] *= SQRT2;
            dct1d(scratch, soff, io, off, half, true);
            dct1d(scratch, soff + half, io, off + half, half, true);
            for (int i = 0; i < half; i++) {
                // The sec weights are applied after the inverse sub-transforms, the reverse of the
                // forward order.
                scratch[soff + half + i] *= sec[i];
            }
            // The butterfly writes each index i and its mirror n - 1 - i.
            for (int i = 0; i < half; i++) {
                float a = scratch[soff + i];
                float b = scratch[soff + half + i];
                io[off + i] = a + b;
                io[off + n - 1 - i] = a - b;
            }
        }
    }

    // 2D DCT of a width x height block inside a row-major float array with given stride,
    // rows first then columns, in place.
    static void dct2d(float[] buf, int off, int stride, int width, int height, float[] scratch, boolean inverse) {
        // Skipping length 1 is only a shortcut, since dct1d leaves a single point unchanged.
        if (width > 1) {
            for (int y = 0; y < height; y++) {
                dct1d(buf, off + y * stride, scratch, 0, width, inverse);
            }
        }
        if (height > 1) {
            float[] column = scratch;
            // Each column is copied to scratch[base..base+height) while dct1d uses
            // scratch[0..height) as its own scratch. base = max(width, height) keeps the two
            // regions apart, so scratch must hold at least max(width, height) + height floats.
            int base = Math.max(width, height);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    column[base + y] = buf[off + y * stride + x];
                }
                // column and scratch are the same array, and only the offsets keep the data and
                // work areas separate.
                dct1d(column, base, scratch, 0, height, inverse);
                for (int y = 0; y < height; y++) {
                    buf[off + y * stride + x] = column[base + y];
                }
            }
        }
    }
}
