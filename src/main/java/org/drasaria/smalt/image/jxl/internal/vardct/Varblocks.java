package org.drasaria.smalt.image.jxl.internal.vardct;

/**
 * Transforms for the individual varblock types. Large blocks go through
 * {@link Dct#dct2d}; the small types (DCT2, DCT4, HORNUSS, DCT4X8/DCT8X4, AFV)
 * combine butterflies with smaller DCTs.
 */
public final class Varblocks {

    /**
     * Fills the lowest frequencies of the block at {@code buf[off..]} from the
     * LF values at {@code lf[lfOff..]}, then applies the transform of the given
     * varblock type in place.
     *
     * @param scratch working space for {@link Dct#dct2d}
     */
    public static void transform(int type, float[] buf, int off, int stride, float[] lf, int lfOff, int lfStride, float[] scratch) {
        int bw = TransformType.width(type), bh = TransformType.height(type);
        if (bw == 1 && bh == 1) {
            buf[off] = lf[lfOff]; // 1:1 -- LF coefficient IS the coefficient
        } else {
            // copy the bw x bh LF values, DCT them, rescale
            for (int y = 0; y < bh; y++)
                for (int x = 0; x < bw; x++) buf[off + y * stride + x] = lf[lfOff + y * lfStride + x];
            // This pass runs with the last flag false, unlike the flag-true passes that finish
            // each block type.
            Dct.dct2d(buf, off, stride, bw, bh, scratch, false);
            // numberOfTrailingZeros is log2 only for power-of-two widths, so bw and bh must be 1,
            // 2, 4, ... in 8x8 units. For example, bw = 4 gives logbw = 2, and columns are divided
            // by scaleF(x, 3).
            int logbw = Integer.numberOfTrailingZeros(bw), logbh = Integer.numberOfTrailingZeros(bh);
            for (int y = 0; y < bh; y++)
                for (int x = 0; x < bw; x++) buf[off + y * stride + x] /= Dct.scaleF(y, 5 - logbh) * Dct.scaleF(x, 5 - logbw);
        }

        // Types 1, 2, 3 and 12..17 rewrite a full 8x8 area, so they assume bw = bh = 1. Types 13
        // and 14..17 select the transposed and flipped variants.
        switch (type) {
            case 1 -> hornuss(buf, off, stride);
            case 2 -> dct2(buf, off, stride);
            case 3 -> dct4(buf, off, stride, scratch);
            case 12, 13 -> dct4x8(buf, off, stride, type == 13, scratch);
            case 14, 15, 16, 17 -> afv(buf, off, stride, type - 14, scratch);
            default -> {
                // All other types run a single transform over the whole bw*8 x bh*8 block.
                Dct.dct2d(buf, off, stride, bw * 8, bh * 8, scratch, true);
            }
        }
    }

    /**
     * In-place 2x2 inverse Hadamard applied to the quadrant values of a
     * {@code size x size} block.
     */
    private static void auxIdct2(float[] buf, int off, int stride, int size) {
        int half = size / 2;
        // A separate buffer is needed because each output 2x2 group lands on cells that other
        // iterations still read as quadrant inputs.
        float[] tmp = new float[size * size];
        for (int y = 0; y < half; y++)
            for (int x = 0; x < half; x++) {
                float c00 = buf[off + y * stride + x], c01 = buf[off + y * stride + x + half];
                float c10 = buf[off + (y + half) * stride + x], c11 = buf[off + (y + half) * stride + x + half];
                tmp[2 * y * size + 2 * x] = c00 + c01 + c10 + c11;
                tmp[2 * y * size + 2 * x + 1] = c00 + c01 - c10 - c11;
                tmp[(2 * y + 1) * size + 2 * x] = c00 - c01 + c10 - c11;
                tmp[(2 * y + 1) * size + 2 * x + 1] = c00 - c01 - c10 + c11;
            }
        for (int y = 0; y < size; y++)
            System.arraycopy(tmp, y * size, buf, off + y * stride, size);
    }

    /**
     * DCT2: the 2x2 inverse Hadamard stage at sizes 2, 4 and 8.
     */
    private static void dct2(float[] buf, int off, int stride) {
        // The stages must run in this order. Each one reads the quadrants that the previous,
        // smaller stage wrote, so size 8 consumes the 4x4 result.
        auxIdct2(buf, off, stride, 2);
        auxIdct2(buf, off, stride, 4);
        auxIdct2(buf, off, stride, 8);
    }

    /**
     * DCT4: 2x2 inverse Hadamard of the LF, then four independent 4x4 DCTs.
     */
    private static void dct4(float[] buf, int off, int stride, float[] scratch) {
        auxIdct2(buf, off, stride, 2);
        float[] sub = new float[64];
        // sub-block (x,y) holds every second element starting at (x,y), stored transposed
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++) {
                // sub holds four 16-value sub-blocks. Writing into sub transposed and reading it
                // back row-major leaves each 4x4 output quadrant transposed relative to its input.
                int base = (y * 2 + x) * 16;
                for (int iy = 0; iy < 4; iy++)
                    for (int ix = 0; ix < 4; ix++)
                        sub[base + ix * 4 + iy] = buf[off + (y + iy * 2) * stride + x + ix * 2];
                Dct.dct2d(sub, base, 4, 4, 4, scratch, true);
            }
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++) {
                int base = (y * 2 + x) * 16;
                for (int iy = 0; iy < 4; iy++)
                    for (int ix = 0; ix < 4; ix++)
                        buf[off + (y * 4 + iy) * stride + x * 4 + ix] = sub[base + iy * 4 + ix];
            }
    }

    /**
     * HORNUSS: 2x2 inverse Hadamard of the LF, then in each 4x4 sub-block the
     * value at (1,1) moves to (0,0) and all 16 values are offset by the average
     * derived from the sub-block's first value and the residual sum.
     */
    private static void hornuss(float[] buf, int off, int stride) {
        auxIdct2(buf, off, stride, 2);
        float[] sub = new float[64];
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++) {
                int base = (y * 2 + x) * 16;
                for (int iy = 0; iy < 4; iy++)
                    for (int ix = 0; ix < 4; ix++)
                        sub[base + iy * 4 + ix] = buf[off + (y + iy * 2) * stride + x + ix * 2];
                float residualSum = 0;
                for (int i = 1; i < 16; i++) residualSum += sub[base + i];
                // avg is taken before the swap at index 5. For example, a first value of 8 with
                // the other 15 summing to 16 gives avg = 8 - 1 = 7.
                float avg = sub[base] - residualSum / 16;
                // Index 5 is row 1, column 1 of the row-major 4x4. After it is zeroed and avg is
                // added, (1,1) ends up equal to avg.
                sub[base] = sub[base + 5]; // value at (1,1) moves to (0,0)
                sub[base + 5] = 0;
                for (int i = 0; i < 16; i++) sub[base + i] += avg;
            }
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++) {
                int base = (y * 2 + x) * 16;
                for (int iy = 0; iy < 4; iy++)
                    for (int ix = 0; ix < 4; ix++)
                        buf[off + (y * 4 + iy) * stride + x * 4 + ix] = sub[base + iy * 4 + ix];
            }
    }

    /**
     * DCT4x8 (horizontal) / DCT8x4 (transposed): butterflies the first two LF
     * values, then two 8x4 transforms.
     */
    private static void dct4x8(float[] buf, int off, int stride, boolean transposed, float[] scratch) {
        // The values at (0,0) and (0,1) are combined before the split, so each half's DC comes
        // from one of them.
        float c0 = buf[off], c1 = buf[off + stride];
        buf[off] = c0 + c1;
        buf[off + stride] = c0 - c1;
        float[] sub = new float[64];
        for (int idx = 0; idx < 2; idx++) {
            // idx 0 takes the even rows and idx 1 the odd rows. Each yields a 4-row by 8-column
            // half stored at rows idx*4..idx*4+3 of sub.
            int base = idx * 32;
            for (int iy = 0; iy < 4; iy++)
                for (int ix = 0; ix < 8; ix++)
                    sub[base + iy * 8 + ix] = buf[off + (iy * 2 + idx) * stride + ix];
            Dct.dct2d(sub, base, 8, 8, 4, scratch, true);
        }
        // In the transposed form, rows of sub become columns of the block.
        if (transposed) {
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) buf[off + x * stride + y] = sub[y * 8 + x];
        } else {
            for (int y = 0; y < 8; y++)
                System.arraycopy(sub, y * 8, buf, off + y * stride, 8);
        }
    }

    /**
     * AFV: a 4x4 corner built from the AFV basis, a 4x4 DCT beside it and a
     * 4x8 DCT in the other half of the block. {@code variant} = afv kind 0..3,
     * selecting the corner.
     */
    private static void afv(float[] buf, int off, int stride, int variant, float[] scratch) {
        // bit 0 flips horizontally, bit 1 vertically
        int flipX = variant % 2, flipY = variant / 2;

        float[] coeffAfv = new float[16];
        // Coefficient 0 of the corner mixes the three lowest coefficients. The other 15 come from
        // even rows and even columns.
        coeffAfv[0] = (buf[off] + buf[off + 1] + buf[off + stride]) * 4;
        for (int idx = 1; idx < 16; idx++) {
            int iy = idx / 4, ix = idx % 4;
            coeffAfv[idx] = buf[off + 2 * iy * stride + 2 * ix];
        }
        // The samples, s4 and s8 are all built from buf before anything is written back. Each
        // write loop overwrites positions that these reads still need.
        float[] samples = new float[16];
        for (int k = 0; k < 16; k++) {
            float coefficient = coeffAfv[k];
            float[] basis = AFV_BASIS[k];
            // fma rounds once per step, so results can differ slightly from a separate multiply
            // and add.
            for (int i = 0; i < 16; i++) samples[i] = Math.fma(coefficient, basis[i], samples[i]);
        }

        float[] s4 = new float[16];
        float[] s8 = new float[32];
        // The 4x4 part reads even rows and odd columns. Its DC comes from the same three low
        // coefficients with a different sign pattern.
        s4[0] = buf[off] - buf[off + 1] + buf[off + stride];
        for (int iy = 0; iy < 4; iy++)
            for (int ix = 0; ix < 4; ix++) {
                if ((ix | iy) == 0) continue;
                s4[ix * 4 + iy] = buf[off + 2 * iy * stride + 2 * ix + 1]; // transposed 4x4
            }
        Dct.dct2d(s4, 0, 4, 4, 4, scratch, true);

        // The 4x8 part reads the odd rows at full width.
        s8[0] = buf[off] - buf[off + stride];
        for (int iy = 0; iy < 4; iy++)
            for (int ix = 0; ix < 8; ix++) {
                if ((ix | iy) == 0) continue;
                s8[iy * 8 + ix] = buf[off + (2 * iy + 1) * stride + ix];
            }
        Dct.dct2d(s8, 0, 8, 8, 4, scratch, true);

        // AFV samples into the selected corner, mirrored as flipped
        for (int iy = 0; iy < 4; iy++) {
            // For example, variant 3 places the corner at the bottom right, mirrored in both
            // directions. s4 then takes the bottom-left quadrant and s8 the top four rows.
            int afvY = flipY == 0 ? iy : 3 - iy;
            for (int ix = 0; ix < 4; ix++) {
                int afvX = flipX == 0 ? ix : 3 - ix;
                buf[off + (flipY * 4 + iy) * stride + flipX * 4 + ix] = samples[afvY * 4 + afvX];
            }
        }
        for (int iy = 0; iy < 4; iy++) {
            int y = flipY * 4 + iy;
            for (int ix = 0; ix < 4; ix++) buf[off + y * stride + (1 - flipX) * 4 + ix] = s4[iy * 4 + ix];
        }
        for (int iy = 0; iy < 4; iy++) {
            int y = (1 - flipY) * 4 + iy;
            System.arraycopy(s8, iy * 8, buf, off + y * stride, 8);
        }
    }

    // AFV basis functions, 16 samples for each of the 16 coefficients
    static final float[][] AFV_BASIS = {
            {0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f},
            {0.87690294f, 0.2206518f, -0.1014005f, -0.1014005f, 0.2206518f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f, -0.1014005f},
            {0, 0, 0.40670076f, 0.44444817f, 0, 0, 0.195744f, 0.29291f, -0.40670076f, -0.195744f, 0, 0.11379074f, -0.44444817f, -0.29291f, -0.11379074f, 0},
            {0, 0, -0.21255748f, 0.3085497f, 0, 0.47067022f, -0.16212052f, 0, -0.21255748f, -0.16212052f, -0.47067022f, -0.14642918f, 0.3085497f, 0, -0.14642918f, 0.42511496f},
            {0, -0.70710677f, 0, 0, 0.70710677f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-0.41053775f, 0.6235485f, -0.06435072f, -0.06435072f, 0.6235485f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f, -0.06435072f},
            {0, 0, -0.45175567f, 0.15854503f, 0, -0.040385153f, 0.0074182265f, 0.39351034f, -0.45175567f, 0.0074182265f, 0.11074166f, 0.08298163f, 0.15854503f, 0.39351034f, 0.08298163f, -0.45175567f},
            {0, 0, -0.30468476f, 0.51126164f, 0, 0, -0.29048014f, -0.06578702f, 0.30468476f, 0.29048014f, 0, -0.23889774f, -0.51126164f, 0.06578702f, 0.23889774f, 0},
            {0, 0, 0.30179295f, 0.25792363f, 0, 0.1627234f, 0.095200226f, 0, 0.30179295f, 0.095200226f, -0.1627234f, -0.35312384f, 0.25792363f, 0, -0.35312384f, -0.6035859f},
            {0, 0, 0.4082483f, 0, 0, 0, 0, -0.4082483f, -0.4082483f, 0, 0, -0.4082483f, 0, 0.4082483f, 0.4082483f, 0},
            {0, 0, 0.1747867f, 0.08126112f, 0, 0, -0.3675398f, -0.30788222f, -0.1747867f, 0.3675398f, 0, 0.4826689f, -0.08126112f, 0.30788222f, -0.4826689f, 0},
            {0, 0, -0.21105601f, 0.1856718f, 0, 0, 0.4921586f, -0.38525015f, 0.21105601f, -0.4921586f, 0, 0.17419413f, -0.1856718f, 0.38525015f, -0.17419413f, 0},
            {0, 0, -0.14266084f, -0.34164467f, 0, 0.73674977f, 0.24627107f, -0.08574019f, -0.14266084f, 0.24627107f, 0.14883399f, -0.047686804f, -0.34164467f, -0.08574019f, -0.047686804f, -0.14266084f},
            {0, 0, -0.1381354f, 0.33022827f, 0, 0.08755115f, -0.079467066f, -0.46133748f, -0.1381354f, -0.079467066f, 0.49724647f, 0.12538059f, 0.33022827f, -0.46133748f, 0.12538059f, -0.1381354f},
            {0, 0, -0.17437603f, 0.07027907f, 0, -0.29210266f, 0.36238173f, 0, -0.17437603f, 0.36238173f, 0.29210266f, -0.4326608f, 0.07027907f, 0, -0.4326608f, 0.34875205f},
            {0, 0, 0.11354987f, -0.074175045f, 0, 0.19402893f, -0.4351905f, 0.21918684f, 0.11354987f, -0.4351905f, 0.55504435f, -0.25468278f, -0.074175045f, 0.21918684f, -0.25468278f, 0.11354987f},
    };
}
