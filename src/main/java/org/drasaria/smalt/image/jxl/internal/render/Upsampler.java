/*
 * Enlarges float image planes by powers of two. upsample chains factor-8 passes with one final
 * factor-2 or factor-4 pass. Each pass rebuilds 5x5 kernels from the header's packed weights, then
 * writes every k-by-k output block from the 5x5 neighbourhood of one input sample, clamped to that
 * neighbourhood's range. upsampleChroma is a separate linear 0.25/0.75 interpolation that doubles
 * chroma planes horizontally and/or vertically.
 */
package org.drasaria.smalt.image.jxl.internal.render;

import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Nonlinear upsampling by factors 2, 4 and 8.
 */
public final class Upsampler {

    /**
     * The total factor is 2^shift. shift 4 gives one x8 pass and then an x2 pass, for x16, while
     * shift 0 returns the input array itself.
     */
    public static float[] upsample(float[] plane, int width, int height, int shift, ImageHeader image) {
        float[] current = plane;
        int w = width;
        int h = height;
        for (int i = 0; i < shift / 3; i++) {
            current = upsampleOnce(current, w, h, 8, image.upsampling8());
            w *= 8;
            h *= 8;
        }
        switch (shift % 3) {
            case 1 -> current = upsampleOnce(current, w, h, 2, image.upsampling2());
            case 2 -> current = upsampleOnce(current, w, h, 4, image.upsampling4());
            default -> {
            }
        }
        return current;
    }

    /**
     * Output is (width*k) by (height*k). weights must hold n(n+1)/2 values for n = 5*k/2, so 15
     * for k=2, 55 for k=4 and 210 for k=8.
     */
    private static float[] upsampleOnce(float[] plane, int width, int height, int k, float[] weights) {
        int matN = k / 2;
        // Only a top-left quadrant of matN by matN kernels is stored, and the other quadrants
        // reuse them with flipped taps.
        float[][] quarter = new float[matN * matN][25];
        int idx = 0;
        // Weights cover the upper triangle of a symmetric matrix; mirror them into both halves.
        for (int y = 0; y < 5 * matN; y++) {
            int matY = y / 5;
            int ky = y % 5;
            for (int x = y; x < 5 * matN; x++) {
                int matX = x / 5;
                int kx = x % 5;
                float w = weights[idx++];
                quarter[matY * matN + matX][ky * 5 + kx] = w;
                quarter[matX * matN + matY][kx * 5 + ky] = w;
            }
        }
        int outWidth = width * k;
        int outHeight = height * k;
        float[] out = new float[outWidth * outHeight];
        // Bands split the input rows, and each input row writes only its own k output rows, so
        // bands never write the same output. The per-band arrays below keep the bands from sharing
        // scratch space.
        int bands = ParallelBands.bands(height, (long) outWidth * outHeight * 4);
        ParallelBands.run(bands, band -> {
            int from = ParallelBands.start(band, bands, height);
            int to = ParallelBands.start(band + 1, bands, height);
            int[] cols = new int[5];
            int[] rows = new int[5];
            float[] window = new float[25];
            for (int refY = from; refY < to; refY++) {
                for (int i = 0; i < 5; i++) {
                    // Row and column indices past the plane edges are mapped through
                    // RestorationFilters.mirror before the window is read.
                    rows[i] = RestorationFilters.mirror(refY + i - 2, height) * width;
                }
                for (int refX = 0; refX < width; refX++) {
                    for (int i = 0; i < 5; i++) {
                        cols[i] = RestorationFilters.mirror(refX + i - 2, width);
                    }
                    float min = Float.POSITIVE_INFINITY;
                    float max = Float.NEGATIVE_INFINITY;
                    // min and max become NaN if any window sample is NaN, because Math.min and
                    // Math.max propagate NaN.
                    for (int iy = 0; iy < 5; iy++) {
                        for (int ix = 0; ix < 5; ix++) {
                            float sample = plane[rows[iy] + cols[ix]];
                            window[iy * 5 + ix] = sample;
                            min = Math.min(min, sample);
                            max = Math.max(max, sample);
                        }
                    }
                    for (int dy = 0; dy < k; dy++) {
                        // The kernel is chosen by distance from the nearer edge of the block. For
                        // k=4 and dy=3 this gives matY1 0 with flipV set, which reuses the dy=0
                        // kernel with its rows reversed.
                        int matY1 = Math.min(dy, k - dy - 1);
                        boolean flipV = dy >= matN;
                        int outRow = (refY * k + dy) * outWidth + refX * k;
                        for (int dx = 0; dx < k; dx++) {
                            int matX1 = Math.min(dx, k - dx - 1);
                            boolean flipH = dx >= matN;
                            float[] kernel = quarter[matY1 * matN + matX1];
                            float sum = 0.0f;
                            for (int iy = 0; iy < 5; iy++) {
                                int kyy = flipV ? 4 - iy : iy;
                                for (int ix = 0; ix < 5; ix++) {
                                    int kxx = flipH ? 4 - ix : ix;
                                    sum += kernel[kyy * 5 + kxx] * window[iy * 5 + ix];
                                }
                            }
                            // Clamping to the window's range keeps the result from overshooting
                            // its neighbours. A NaN or infinite minimum yields NaN.
                            out[outRow + dx] = Float.isFinite(min) ? Math.clamp(sum, min, max) : Float.NaN;
                        }
                    }
                }
            }
        });
        return out;
    }

    /**
     * plane is read with row pitch stride, and the result is a dense width by height array.
     */
    public static float[] upsampleChroma(float[] plane, int stride, int hshift, int vshift, int width, int height) {
        // Rounds up, so width 5 with hshift 1 gives srcWidth 3.
        int srcWidth = (width + (1 << hshift) - 1) >> hshift;
        int srcHeight = (height + (1 << vshift) - 1) >> vshift;
        float[] horizontal = new float[width * srcHeight];
        for (int y = 0; y < srcHeight; y++) {
            int in = y * stride;
            int out = y * width;
            // Without horizontal subsampling, rows are copied as they are, and only the stride is
            // dropped.
            if (hshift == 0) {
                System.arraycopy(plane, in, horizontal, out, width);
                continue;
            }
            for (int x = 0; x < srcWidth; x++) {
                // Edge samples reuse themselves as the missing neighbour. With prev 0, cur 4 and
                // next 8, the even output is 3 and the odd output is 5.
                float prev = plane[in + Math.max(x - 1, 0)];
                float cur = plane[in + x];
                float next = plane[in + Math.min(x + 1, srcWidth - 1)];
                float evenValue = 0.25f * prev + 0.75f * cur;
                float oddValue = 0.75f * cur + 0.25f * next;
                horizontal[out + 2 * x] = evenValue;
                // The last odd output is skipped when width is odd. In the width-5 case, x=2
                // writes index 4 but not 5.
                if (2 * x + 1 < width) {
                    horizontal[out + 2 * x + 1] = oddValue;
                }
            }
        }
        // With vshift 0, srcHeight equals height, so horizontal is already the full result.
        if (vshift == 0) {
            return horizontal;
        }
        float[] result = new float[width * height];
        // Each source row yields output rows 2y and 2y+1 using the same edge-replicating 0.25/0.75
        // weights, and the odd row is dropped when it would fall past height.
        for (int y = 0; y < srcHeight; y++) {
            int prev = Math.max(y - 1, 0) * width;
            int cur = y * width;
            int next = Math.min(y + 1, srcHeight - 1) * width;
            for (int x = 0; x < width; x++) {
                float top = 0.25f * horizontal[prev + x] + 0.75f * horizontal[cur + x];
                float bottom = 0.75f * horizontal[cur + x] + 0.25f * horizontal[next + x];
                result[2 * y * width + x] = top;
                if (2 * y + 1 < height) {
                    result[(2 * y + 1) * width + x] = bottom;
                }
            }
        }
        return result;
    }
}
