package org.drasaria.smalt.image.jxl.internal.render;

import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Gaborish and edge-preserving filtering, in the encoded domain, before
 * upsampling. Gaborish is the 3×3 symmetric blur; EPF is the
 * sigma-modulated edge-preserving smoothing.
 */
public final class RestorationFilters {

    /**
     * 3×3 symmetric blur of the three colour planes, in place.
     *
     * @param planes  the three encoded colour planes (frame-sized)
     * @param weights two weights per colour plane, side then diagonal
     */
    public static void gaborish(float[][] planes, int width, int height, float[] weights) {
        // pad adds 3 pixels per side; the 3×3 blur reads only 1 of them.
        int paddedWidth = width + 6;
        for (int c = 0; c < 3; c++) {
            float[] padded = pad(planes[c], width, height);
            float[] output = new float[width * height];
            float weight1 = weights[2 * c];
            float weight2 = weights[2 * c + 1];
            // Normalizes the taps to sum to 1. For example, weights 0.1 and 0.05 give 1 / 1.6 =
            // 0.625.
            float norm = 1f / (1f + 4f * weight1 + 4f * weight2);
            int bands = ParallelBands.bands(height, (long) width * height);
            final float[] src = padded;
            // Bands read only src and write disjoint rows of output.
            ParallelBands.run(bands, band -> {
                int start = ParallelBands.start(band, bands, height);
                int end = ParallelBands.start(band + 1, bands, height);
                for (int yy = start; yy < end; yy++) {
                    // padded row yy+3; +3 origin offset
                    int base = (yy + 3) * paddedWidth + 3;
                    int rowUp = base - paddedWidth;
                    int rowDown = base + paddedWidth;
                    int dst = yy * width;
                    for (int xx = 0; xx < width; xx++) {
                        float side = src[rowUp + xx] + src[base + xx - 1] + src[base + xx + 1] + src[rowDown + xx];
                        float diag =
                                src[rowUp + xx - 1] + src[rowUp + xx + 1] + src[rowDown + xx - 1] + src[rowDown + xx
                                        + 1];
                        float filtered = src[base + xx] + weight1 * side + weight2 * diag;
                        output[dst + xx] = filtered * norm;
                    }
                }
            });
            // The plane array is replaced, not written in place.
            planes[c] = output;
        }
    }

    /**
     * Edge-preserving filtering, in place. Iterations 3 run steps 0, 1, 2;
     * iterations 2 run steps 1, 2; iterations 1 run step 1 only.
     *
     * @param sigma     per-8×8-block sigma
     * @param sigmaWidth blocks per row in {@code sigma}
     */
    public static void epf(float[][] planes, int width, int height, float[] sigma, int sigmaWidth,
            FrameHeader.EpfParams epf) {
        int iterations = epf.iterations();
        float[][] src = new float[3][];
        ParallelBands.run(3, c -> src[c] = pad(planes[c], width, height));
        float[][] done = src;
        // Three iterations add step 0 first; one iteration runs step 1 alone.
        if (iterations == 3) {
            done = step(done, width, height, sigma, sigmaWidth, epf, 0);
        }
        done = step(done, width, height, sigma, sigmaWidth, epf, 1);
        if (iterations >= 2) {
            done = step(done, width, height, sigma, sigmaWidth, epf, 2);
        }
        final float[][] result = done;
        int paddedWidth = width + 6;
        ParallelBands.run(3, c -> {
            float[] out = new float[width * height];
            for (int yy = 0; yy < height; yy++) {
                // Copies out the interior, skipping the 3-pixel border.
                System.arraycopy(result[c], (yy + 3) * paddedWidth + 3, out, yy * width, width);
            }
            planes[c] = out;
        });
    }

    /**
     * Places {@code plane} into a {@code (width + 6) × (height + 6)} buffer
     * with a 3-pixel mirrored border, so tap offsets need no per-tap
     * mirroring.
     */
    static float[] pad(float[] plane, int width, int height) {
        int paddedWidth = width + 6;
        float[] padded = new float[paddedWidth * (height + 6)];
        // Rows −3 and height+2 and beyond map back through mirror.
        for (int y = -3; y < height + 3; y++) {
            int srcRow = mirror(y, height) * width;
            int dstRow = (y + 3) * paddedWidth;
            System.arraycopy(plane, srcRow, padded, dstRow + 3, width);
            for (int k = 1; k <= 3; k++) {
                // mirror loops, so a plane narrower than 3 still fills all border columns.
                padded[dstRow + 3 - k] = plane[srcRow + mirror(-k, width)];
                padded[dstRow + 3 + width - 1 + k] = plane[srcRow + mirror(width - 1 + k, width)];
            }
        }
        return padded;
    }

    /**
     * Refreshes the 3-pixel border of a padded buffer from its interior.
     */
    static void mirrorBorders(float[] padded, int width, int height) {
        int paddedWidth = width + 6;
        for (int y = 0; y < height; y++) {
            int rowBase = (y + 3) * paddedWidth;
            for (int k = 1; k <= 3; k++) {
                padded[rowBase + 3 - k] = padded[rowBase + 3 + mirror(-k, width)];
                padded[rowBase + 3 + width - 1 + k] = padded[rowBase + 3 + mirror(width - 1 + k, width)];
            }
        }
        // Whole padded rows are copied after the columns are mirrored, so the corners come out
        // mirrored too.
        for (int k = 1; k <= 3; k++) {
            System.arraycopy(padded, (mirror(-k, height) + 3) * paddedWidth, padded, (3 - k) * paddedWidth,
                    paddedWidth);
            System.arraycopy(padded, (mirror(height - 1 + k, height) + 3) * paddedWidth, padded,
                    (3 + height - 1 + k) * paddedWidth, paddedWidth);
        }
    }

    /** Reads the padded buffer at exact w+6 offsets. */
    private static float[][] step(float[][] src, int width, int height, float[] sigma, int sigmaWidth,
            FrameHeader.EpfParams epf, int step) {
        // Signed (dx, dy) tap lists.
        int[] kernel = step == 0 ? KERNEL_STEP0 : KERNEL_STEP12;
        int[] dist = step == 0 ? DIST_STEP0 : step == 1 ? DIST_STEP1 : DIST_STEP2;
        float sigmaMul = step == 0 ? epf.pass0SigmaScale() : step == 2 ? epf.pass2SigmaScale() : 1f;
        float borderMul = epf.borderSadMul();
        float[] channelScale = epf.channelScale();
        int paddedWidth = width + 6;
        // Padding lets the kernels skip mirroring: sampled positions index the
        // padded buffer directly, dst write-back starts at (3, 3).
        int[] offs = new int[kernel.length / 2];
        for (int i = 0; i < offs.length; i++) {
            // Tap (dx, dy) becomes dy × paddedWidth + dx. For example, width 10 gives padded width
            // 16, and (0, −2) becomes −32.
            offs[i] = kernel[2 * i + 1] * paddedWidth + kernel[2 * i];
        }

        int[] distOffs = new int[dist.length / 2];
        for (int i = 0; i < distOffs.length; i++) {
            distOffs[i] = dist[2 * i + 1] * paddedWidth + dist[2 * i];
        }

        float[][] dst = new float[3][paddedWidth * (height + 6)];
        int sigmaRows = sigma.length / sigmaWidth;
        int bandCount = ParallelBands.bands(height, 8L * width * height);
        ParallelBands.run(bandCount, band -> {
            int start = ParallelBands.start(band, bandCount, height);
            int end = ParallelBands.start(band + 1, bandCount, height);
            float[] sm = new float[8];
            float[] weights = new float[width];
            float[] scratchRaw = new float[64];
            for (int yy = start; yy < end; yy++) {
                // True when yy mod 8 is 0 or 7; columns 0 and 7 of each block get the same border
                // multiplier.
                boolean yBorder = ((yy + 1) & 6) == 0;
                for (int l = 0; l < 8; l++) {
                    sm[l] = (!yBorder && l != 0 && l != 7) ? sigmaMul : sigmaMul * borderMul;
                }
                // Row and column are clamped so pixels past the sigma grid use its last block.
                int sigmaRow = Math.min(yy / 8, sigmaRows - 1) * sigmaWidth;
                for (int xx = 0; xx < width; xx++) {
                    float s = sigma[sigmaRow + Math.min(xx >> 3, sigmaWidth - 1)];
                    // A sigma under 0.3 is passed as NaN rather than a slope. SLOPE_SCALE is
                    // negative, so slopes are negative.
                    weights[xx] = s < 0.3f ? Float.NaN : SLOPE_SCALE / s * sm[xx & 7];
                }
                EpfKernel.INSTANCE.filterRow(
                        src[0], src[1], src[2],
                        dst[0], dst[1], dst[2],
                        /* dstRowCenter */ (yy + 3) * paddedWidth + 3,
                        /* srcRowCenter */ (yy + 3) * paddedWidth + 3,
                        width, weights, offs, distOffs,
                        channelScale[0], channelScale[1], channelScale[2], scratchRaw);
            }
        });
        // Borders are refreshed so the next step's taps read the filtered interior.
        ParallelBands.run(3, c -> mirrorBorders(dst[c], width, height));
        return dst;
    }

    /** Mirrors an offset into [0, size), repeating the edge sample. */
    static int mirror(int out, int size) {
        // Repeats the reflection for offsets far past an edge. For example, mirror(5, 2) goes 5 →
        // −2 → 1.
        for (; ; ) {
            if (out < 0) out = -out - 1;
            else if (out >= size) out = 2 * size - out - 1;
            else return out;
        }
    }

    // Signed (dx, dy) taps per step, row-major. Step 0 has 12 taps, steps
    // 1 and 2 have 4.
    private static final int[] KERNEL_STEP0 = {0, -2, -1, -1, 0, -1, 1, -1, -2, 0, -1, 0, 1, 0, 2, 0, -1, 1, 0, 1, 1, 1,
            0, 2};
    private static final int[] KERNEL_STEP12 = {0, -1, 0, 1, -1, 0, 1, 0};

    // Distance taps per step: the centre and its four neighbours for steps 0
    // and 1, the centre alone for step 2.
    private static final int[] DIST_STEP0 = {0, -1, 1, 0, 0, 0, -1, 0, 0, 1};
    private static final int[] DIST_STEP1 = {0, -1, 0, 0, 0, 1, -1, 0, 1, 0};
    private static final int[] DIST_STEP2 = {0, 0};

    // 6.6 * (sqrt(0.5) - 1); divided by sigma per pixel.
    private static final float SLOPE_SCALE = 6.6f * ((float) (1.0 / Math.sqrt(2.0)) - 1f);
}
