/*
 * Builds one quantization multiplier per 8x8 block from three planes of bw·8 by bh·8 floats. field
 * measures the local contrast of plane 1 at each pixel and sums it into cells of 4x4 pixels, which
 * gives twice the block resolution in each direction. erode then keeps the smallest neighbours of
 * each cell and folds each 2x2 group of cells into one block value. For each block, computeMask
 * turns that value into a log-domain mask, three modulation steps add corrections taken from the
 * block's pixels, and the result is exponentiated and scaled.
 */
package org.drasaria.smalt.image.jxl.internal.vardct;

import java.util.Arrays;

final class AdaptiveQuantization {

    static float[] field(float[][] xyb, int bw, int bh, float distance, float quantMul8) {
        int block = 8;
        int w = bw * block;
        int h = bh * block;
        float[] yPlane = xyb[1];
        int bw2 = bw * 2;
        int bh2 = bh * 2;

        // prech holds bw2 by bh2 cells of 4x4 pixels, and row sums each pixel column over the four
        // pixel rows of the current cell row.
        float[] prech = new float[bw2 * bh2];
        float[] row = new float[w];
        for (int py = 0; py < h; py++) {
            int py1 = py > 0 ? py - 1 : py;
            int py2 = py + 1 < h ? py + 1 : py;
            for (int x = 0; x < w; x++) {
                int x1 = x > 0 ? x - 1 : x;
                int x2 = x + 1 < w ? x + 1 : x;
                float val = yPlane[py * w + x];
                float cval = 0.25f * (yPlane[py2 * w + x] + yPlane[py1 * w + x]
                        + yPlane[py * w + x1] + yPlane[py * w + x2]);
                // The contrast to the mean of the four neighbours, with indices clamped at the
                // border, is weighted by ratio of the pixel value, then squared and capped at 0.2
                // so sharp edges stay bounded.
                float gammac = ratio(val + 0.019f, false);
                float diff = gammac * (val - cval);
                diff *= diff;
                if (diff >= 0.2f) {
                    diff = 0.2f;
                }
                diff = maskingSqrt(diff);
                row[x] = (py % 4 != 0) ? row[x] + diff : diff;
            }
            // After the fourth pixel row, each cell gets the sum of its 16 pixel values times
            // 0.25.
            if (py % 4 == 3) {
                int out = py / 4 * bw2;
                for (int x = 0; x < bw2; x++) {
                    prech[out + x] = (row[x * 4] + row[x * 4 + 1]
                            + row[x * 4 + 2] + row[x * 4 + 3]) * 0.25f;
                }
            }
        }

        float[] out = new float[bw * bh];
        erode(distance, prech, bw2, bh2, out, bw);

        // From distance 2 on, the adaptive part is faded out towards a flat base level.
        float biasOffset = 0f;
        if (distance >= 2f) {
            // Example: distance 8 gives t = 0.5, so half of quantMul8 stays adaptive and
            // biasOffset is 0.24·quantMul8. From distance 14 on, t is 0 and every block gets
            // exactly 0.48·quantMul8.
            float t = Math.max(0f, 1f - (distance - 2f) / 12f);
            biasOffset = (1f - t) * (0.48f * quantMul8);
            quantMul8 = quantMul8 * t;
        }
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                float maskv = computeMask(out[by * bw + bx]);
                maskv = hfModulation(bx * block, by * block, yPlane, w, maskv);
                maskv = gammaModulation(bx * block, by * block, xyb[0], yPlane, w, maskv);
                maskv = blueModulation(bx * block, by * block, xyb[0], yPlane, xyb[2], w, maskv);
                out[by * bw + bx] = biasOffset + quantMul8 * (float) StrictMath.exp(maskv);
            }
        }
        return out;
    }

    /**
     * Rational curve of v clamped at 0. At v = 0, num is just epsilon, so den/num is about 540.
     */
    static float ratio(float v, boolean invert) {
        float epsilon = 0.01f;
        v = Math.max(v, 0);
        float numMul = 119.90658f;
        float a0 = 5.3944864f + epsilon;
        float denMul = 157.18648f;
        float val2 = v * v;
        float num = numMul * val2 + epsilon;
        float den = denMul * v * val2 + a0;
        return invert ? num / den : den / num;
    }

    private static float maskingSqrt(float v) {
        float mul = 2.1166567E10f;
        return 0.25f * (float) Math.sqrt(v * (float) Math.sqrt(mul) + 27.505836f);
    }

    /**
     * Flooring the scaled value at 0.001 keeps all three reciprocals finite.
     */
    private static float computeMask(float out) {
        float base = -0.7647f;
        float mul4 = 9.470874f;
        float mul2 = 17.350365f;
        float add2 = 302.5959f;
        float mul3 = 6.794325f;
        float add3 = 3.7179635f;
        float add4 = 0.25f * add3;
        float mul0 = 0.80061764f;
        out = Math.max(out * mul0, 0.001f);
        float v1 = 1.0f / (out + add2);
        float v2 = 1.0f / (out * out + add3);
        float v3 = 1.0f / (out * out + add4);
        return base + mul4 * v3 + mul2 * v1 + mul3 * v2;
    }

    /**
     * Sums the absolute differences to the right and lower neighbours, each capped at norm2. The
     * last row compares with itself and the last column has no right pair, so only 112 pairs
     * count, and a busier block lowers the mask.
     */
    private static float hfModulation(int x, int y, float[] yPlane, int w, float out) {
        float diff = 0;
        float norm2 = 0.0206f;
        for (int dy = 0; dy < 8; ++dy) {
            int row = (y + dy) * w + x;
            int rowN = dy == 7 ? row : row + w;
            for (int dx = 0; dx < 8; ++dx) {
                float img = yPlane[row + dx];
                if (dx < 7) {
                    diff += Math.min(norm2, Math.abs(img - yPlane[row + dx + 1]));
                }
                diff += Math.min(norm2, Math.abs(img - yPlane[rowN + dx]));
            }
        }
        return out + diff * -0.38f + 0.42f;
    }

    private static float gammaModulation(int x, int y, float[] xPlane, float[] yPlane, int w, float out) {
        float overall = 0;
        float bias = 0.16f;
        // average over the 128 samples of the block
        float invSampleCount = 0.0078125f;
        for (int dy = 0; dy < 8; dy++) {
            int row = (y + dy) * w + x;
            for (int dx = 0; dx < 8; dx++) {
                float iny = yPlane[row + dx] + bias;
                float inx = xPlane[row + dx];
                overall += ratio(iny - inx, true);
                overall += ratio(iny + inx, true);
            }
        }
        overall *= invSampleCount;
        return out + 0.100561336f * (float) (StrictMath.log(overall) / StrictMath.log(2));
    }

    private static float blueModulation(int x, int y, float[] xPlane, float[] yPlane, float[] zPlane, int w, float out) {
        float base = 0.08438164f;
        float limit = 0.027121074f;
        float overall = 0;
        for (int dy = 0; dy < 8; dy++) {
            int row = (y + dy) * w + x;
            for (int dx = 0; dx < 8; dx++) {
                float az = zPlane[row + dx];
                float ax = xPlane[row + dx];
                float ix = base + yPlane[row + dx] + Math.abs(ax);
                if (az > ix) {
                    overall += Math.min(az - ix, limit);
                }
            }
        }
        // A sum past half of its 64·limit maximum is mirrored, so 40·limit becomes 24·limit, and
        // it is then capped near 15.4·limit.
        if (overall >= 32 * limit) {
            overall = 64 * limit - overall;
        }
        if (overall >= 15.398788f * limit) {
            overall = 15.398788f * limit;
        }
        return out + overall * 0.14207001f;
    }

    /**
     * Reduces the bw2 by bh2 cell grid to the bw by bh block grid, using weighted sums of the four
     * smallest values in each cell's clamped 3x3 neighbourhood.
     */
    private static void erode(float distance, float[] from, int fw, int fh, float[] to, int tw) {
        float mul0 = 0.29959705f;
        float mul = 0;
        if (distance < 2.0f) {
            mul = (2.0f - distance) * 0.5f;
        }
        float filter0 = 1.0f / 8.0f;
        float filter1 = 0.1f + mul * -0.1f;
        float filter2 = 0.09f + mul * -0.09f;
        float filter3 = 0.06f + mul * -0.06f;
        // The four weights sum to mul0. At distance 0 filters 1 to 3 vanish and only the smallest
        // neighbour counts; at distance 2 or more the weights keep the ratio 0.125 : 0.1 : 0.09 :
        // 0.06.
        float mulSum = filter0 + filter1 + filter2 + filter3;
        mulSum = mul0 / mulSum;
        filter0 *= mulSum;
        filter1 *= mulSum;
        filter2 *= mulSum;
        filter3 *= mulSum;
        float[] m = new float[4];
        for (int fy = 0; fy < fh; fy++) {
            int ym1 = fy >= 1 ? fy - 1 : fy;
            int yp1 = fy + 1 < fh ? fy + 1 : fy;
            for (int fx = 0; fx < fw; fx++) {
                int xm1 = fx >= 1 ? fx - 1 : fx;
                int xp1 = fx + 1 < fw ? fx + 1 : fx;

                // m starts with four of the nine neighbours, sorted. storeMin4 then feeds in the
                // other five, leaving the four smallest in ascending order.
                m[0] = from[fy * fw + fx];
                m[1] = from[fy * fw + xm1];
                m[2] = from[fy * fw + xp1];
                m[3] = from[ym1 * fw + xm1];
                Arrays.sort(m);
                storeMin4(from[ym1 * fw + fx], m);
                storeMin4(from[ym1 * fw + xp1], m);
                storeMin4(from[yp1 * fw + xm1], m);
                storeMin4(from[yp1 * fw + fx], m);
                storeMin4(from[yp1 * fw + xp1], m);
                float v = filter0 * m[0] + filter1 * m[1] + filter2 * m[2] + filter3 * m[3];

                int tx = fx / 2;
                int ty = fy / 2;
                int index = ty * tw + tx;

                // The even-even cell of each 2x2 group is visited first, so it initialises the
                // block entry and the other three cells add to it.
                if (fx % 2 == 0 && fy % 2 == 0) {
                    to[index] = v;
                } else {
                    to[index] = to[index] + v;
                }
            }
        }
    }

    private static void storeMin4(float v, float[] min) {
        if (v < min[3]) {
            if (v < min[0]) {
                min[3] = min[2];
                min[2] = min[1];
                min[1] = min[0];
                min[0] = v;
            } else if (v < min[1]) {
                min[3] = min[2];
                min[2] = min[1];
                min[1] = v;
            } else if (v < min[2]) {
                min[3] = min[2];
                min[2] = v;
            } else {
                min[3] = v;
            }
        }
    }
}
