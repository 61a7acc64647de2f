/*
 * Turns an XYB float image into the data of a VarDCT frame. fromXyb does the analysis in order:
 * quant-matrix scales, global scale and per-block quant field, transform choice through
 * AcStrategies, chroma-from-luma multipliers, and then transform and quantization of every
 * varblock into integer coefficients and a quantized LF image. modularStreams must run before
 * writeLfGroup and writeHfGlobal, because it fills the stream lists those methods read. tokenizeHf
 * must run before writeHfGlobal and writePassGroup, because it builds the shared entropy code and
 * the per-group tokens. The per-block arrays strategy, quantField and sharpness use row stride bw,
 * and the coefficient planes use stride bw*8.
 */
package org.drasaria.smalt.image.jxl.internal.vardct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.encode.EntropyEncoder;
import org.drasaria.smalt.image.jxl.internal.encode.JxlBitWriter;
import org.drasaria.smalt.image.jxl.internal.encode.Tokens;
import org.drasaria.smalt.image.jxl.internal.frame.LfGlobal;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularEncoder;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Only fromXyb calls the private constructor, so each instance is fully quantized before any
 * stream or writer method can see it.
 */
public final class VarDctEncoder {
    private final int width;
    private final int height;
    /**
     * Width and height of the image in 8x8 blocks, rounded up to an even count when any channel
     * mode asks for upsampling in that direction.
     */
    private final int bw;
    private final int bh;
    /**
     * Per-channel horizontal and vertical shifts from LfGlobal.jpegShifts; lfQuant, coefficients
     * and the HF tokenizer shift block coordinates of channel c by these.
     */
    private final int[] hshift = new int[3];
    private final int[] vshift = new int[3];
    private final int[] jpegUpsampling;
    /**
     * Transform type of each block, or a negative value; every loop here skips negative entries,
     * so only a varblock's top-left block carries its type.
     */
    final int[] strategy;
    /**
     * Per-block quant, first set to 1..256 by clampQuant and then overwritten by quantizeRows with
     * the value it actually used; metaStream stores it minus one.
     */
    final int[] quantField;
    /**
     * Filled with 4 by fromXyb and copied unchanged into each LF group's metadata stream.
     */
    final int[] sharpness;
    /**
     * Chroma-from-luma tiles cover 64x64 pixels (8x8 blocks); for example, a width of 100 gives 2
     * tile columns.
     */
    final int cflWidth;
    final int cflHeight;
    /**
     * Signed chroma-from-luma multipliers per tile in -128..127, used as value/84 for X and as 1 +
     * value/84 for B.
     */
    final int[] cmapX;
    final int[] cmapB;
    /**
     * Set by computeGlobalScaleAndQuant; every coefficient quant step is globalScale/65536 times
     * the block's quant.
     */
    int globalScale;
    int quantLf;
    /**
     * Exponents of the matrix multiplier 1.25^(scale-2) that quantize applies to X and B; a value
     * of 2 means a multiplier of 1.
     */
    int xQmScale = 2;
    int bQmScale = 2;
    /**
     * A clone, so changing an entry cannot alter DEFAULT_LF_DEQUANT, which writeLfDequant compares
     * against.
     */
    float[] lfDequant = DEFAULT_LF_DEQUANT.clone();
    /**
     * Empty threshold arrays give a single LF and quant-field context bucket, and (with the
     * default map) let writeLfGlobalVarDct emit just the default flag.
     */
    int[][] lfThresholds = {{}, {}, {}};
    int[] qfThresholds = {};
    int[] blockContextMap = DEFAULT_CONTEXT_MAP;
    /**
     * One more than the largest cluster index (14) in DEFAULT_CONTEXT_MAP.
     */
    int numBlockClusters = 15;
    int colorFactor = 84;
    float baseCorrelationX;
    float baseCorrelationB = 1;
    int xFactorLf = 128;
    int bFactorLf = 128;
    /**
     * Quantized LF value per block of each channel's grid, with row stride bw >> hshift[c].
     */
    final int[][] lfQuant = new int[3][];
    /**
     * Quantized coefficients per channel at pixel resolution; storeCoefficients and tokenizeGroup
     * address them by block position times 8.
     */
    final int[][] coefficients = new int[3][];
    /**
     * Count of 2048x2048-pixel LF groups; numGroups counts 256x256-pixel groups.
     */
    private final int numLf;
    private final int numGroups;
    private final int groupsX;
    private final int lfGroupsX;
    private DequantMatrices matrices;
    private int[][] rawQuantTable;
    /**
     * Filled by modularStreams in LF-group order, so writeLfGroup can index them by group number.
     */
    private final List<ModularEncoder.Stream> lfStreams = new ArrayList<>();
    private final List<ModularEncoder.Stream> metaStreams = new ArrayList<>();
    private ModularEncoder.Stream quantTableStream;
    private EntropyEncoder hfCode;
    /**
     * One Tokens per 256-pixel group in group order, so writePassGroup(g) picks group g.
     */
    private final List<Tokens> hfTokens = new ArrayList<>();

    private VarDctEncoder(int width, int height, int[] jpegUpsampling) {
        this.width = width;
        this.height = height;
        this.jpegUpsampling = jpegUpsampling;
        boolean hUp = false;
        boolean vUp = false;
        // Modes 1 and 2 need horizontal doubling and modes 1 and 3 need vertical doubling; any
        // channel with such a mode forces even block dimensions.
        for (int mode : jpegUpsampling) {
            hUp |= mode == 1 || mode == 2;
            vUp |= mode == 1 || mode == 3;
        }
        for (int c = 0; c < 3; c++) {
            int[] s = LfGlobal.jpegShifts(jpegUpsampling, c);
            hshift[c] = s[0];
            vshift[c] = s[1];
        }
        // Ceiling division into blocks, e.g. width 100 gives 13 blocks, and then 14 if hUp is set.
        int w = (width + 7) / 8;
        int h = (height + 7) / 8;
        if (hUp) {
            w = (w + 1) / 2 * 2;
        }
        if (vUp) {
            h = (h + 1) / 2 * 2;
        }
        bw = w;
        bh = h;
        strategy = new int[bw * bh];
        quantField = new int[bw * bh];
        sharpness = new int[bw * bh];
        cflWidth = (width + 63) / 64;
        cflHeight = (height + 63) / 64;
        cmapX = new int[cflWidth * cflHeight];
        cmapB = new int[cflWidth * cflHeight];
        // Ceiling division into groups, e.g. a 600x300 image gives groupsX 3 and numGroups 3*2 =
        // 6.
        groupsX = (width + 255) / 256;
        numGroups = groupsX * ((height + 255) / 256);
        lfGroupsX = (width + 2047) / 2048;
        numLf = lfGroupsX * ((height + 2047) / 2048);
        for (int c = 0; c < 3; c++) {
            // Each channel's LF grid and coefficient plane shrink by its shifts; with zero shifts
            // they hold bw*bh values and bw*bh*64 values.
            lfQuant[c] = new int[(bw >> hshift[c]) * (bh >> vshift[c])];
            coefficients[c] = new int[(bw >> hshift[c]) * 8 * (bh >> vshift[c]) * 8];
        }
    }

    /**
     * The xyb planes are read with row stride bw*8 and need at least bh*8 rows, so they must
     * already be padded to whole blocks.
     */
    public static VarDctEncoder fromXyb(float[][] xyb, int width, int height, float distance, int effort, boolean gaborish) {
        VarDctEncoder e = new VarDctEncoder(width, height, new int[3]);
        e.matrices = defaultMatrices();
        // X quant matrix scale grows with the distance
        e.xQmScale = 3;
        // Each threshold the distance exceeds adds one, e.g. distance 6 passes 2.5 and 5.5, giving
        // xQmScale 5.
        for (float step : new float[]{2.5f, 5.5f, 9.5f}) {
            if (distance > step) {
                e.xQmScale++;
            }
        }
        e.bQmScale = 2;
        int stride = e.bw * 8;
        if (effort >= 7) {
            // At effort 7 and up the chroma scan can only raise xQmScale (it takes the max), while
            // bQmScale is replaced by 2 plus its level.
            e.adjustChromacity(xyb, width, height, stride);
        }
        float quantDc = initialQuantDc(distance);
        float[] field = null;
        float[] mask = null;
        if (effort >= 5) {
            // Without gaborish the adaptive field targets a smaller distance (0.62 times), so
            // blocks are quantized more finely.
            float target = gaborish ? distance : distance * 0.62f;
            field = AdaptiveQuantization.field(xyb, e.bw, e.bh, target, 0.725f / target);
            mask = AcStrategies.mask1x1(xyb[1], stride, e.bh * 8);
            // The global scale is fixed here from the median 0.39/distance before the float field
            // is turned into integer quants relative to it.
            e.computeGlobalScaleAndQuant(quantDc, 0.39f / distance);
            // Multiplying by 65536/globalScale expresses each block's quant as a multiple of the
            // global step, rounded by +0.5 and then clamped.
            float inv = 65536.0f / e.globalScale;
            for (int i = 0; i < field.length; i++) {
                e.quantField[i] = clampQuant(field[i] * inv + 0.5f);
            }
        } else {
            // Example at distance 1: q = 0.79, initialQuantDc gives about 1.345, the scaled DC cap
            // of about 8812 lowers globalScale from 10354 to 8812, and every block gets
            // clampQuant(0.79*65536/8812 + 0.5) = 6.
            float q = 0.79f / distance;
            e.computeGlobalScaleAndQuant(quantDc, q);
            Arrays.fill(e.quantField, clampQuant(q * 65536.0f / e.globalScale + 0.5f));
        }
        // The filter runs after the quant field and mask were taken from the unfiltered planes,
        // and before transform choice and quantization, which see the filtered samples.
        if (gaborish) {
            for (int c = 0; c < 3; c++) {
                gaborishInverse(xyb[c], stride, e.bh * 8);
            }
        }
        Arrays.fill(e.sharpness, 4);
        // AcStrategies fills strategy, which computeCfl and quantize need; computeCfl also reads
        // quantField, so the order of these calls matters.
        AcStrategies.choose(e, xyb, field, mask, distance, effort);
        if (effort >= 5) {
            e.computeCfl(xyb, effort < 7);
        }
        e.quantize(xyb, effort);
        return e;
    }

    // Raises the X and B quant matrix scales depending on local chroma differences
    private void adjustChromacity(float[][] xyb, int width, int height, int stride) {
        float[] px = xyb[0];
        float[] py = xyb[1];
        float[] pb = xyb[2];
        float dx = 0;
        float db = 0;
        float exposedBlue = 0;
        // Both loops start at 1 so that the left sample (i - 1) and the upper sample (i - stride)
        // always exist.
        for (int y = 1; y < height; y++) {
            for (int x = 1; x < width; x++) {
                int i = y * stride + x;
                dx = Math.max(dx, Math.max(Math.abs(px[i] - px[i - 1]), Math.abs(px[i] - px[i - stride])));
                float curY = py[i];
                float curB = pb[i];
                // Blue counts as exposed where B reaches 1.2 times Y; only those samples, weighted
                // by their local B gradient, feed exposedBlue.
                float exposed = curB - curY * 1.2f;
                float diff = curB - curY;
                float prevRow = pb[i - stride];
                float prev = pb[i - 1];
                db = Math.max(db, Math.abs(diff - (prev - py[i - 1])));
                db = Math.max(db, Math.abs(diff - (prevRow - py[i - stride])));
                if (exposed >= 0) {
                    exposed *= Math.abs(curB - prev) + Math.abs(curB - prevRow);
                    exposedBlue = Math.max(exposedBlue, exposed);
                }
            }
        }
        // Example: a largest X step of 0.02 gives level 1, so xQmScale becomes at least 3.
        int xLevel = dx >= 0.026f ? 3 : dx >= 0.022f ? 2 : dx >= 0.015f ? 1 : 0;
        xQmScale = Math.max(xQmScale, 2 + xLevel);
        int add = exposedBlue >= 0.13f ? 1 : 0;
        // Example: db 0.35 with exposedBlue 0.2 gives level 1 + 1 = 2, so bQmScale is 4; at db
        // 0.28 or below, exposed blue adds nothing.
        int bLevel = db > 0.38f ? 2 + add : db > 0.33f ? 1 + add : db > 0.28f ? 0 + add : 0;
        bQmScale = 2 + bLevel;
    }

    // Chooses the chroma-from-luma multipliers of each 64x64 tile
    private void computeCfl(float[][] xyb, boolean fast) {
        int stride = bw * 8;
        float[] scratch = new float[2048];
        // Buffers of 4096 floats hold the largest varblock (64x64 samples) that a 64-pixel tile
        // can fully contain.
        float[][] block = new float[3][4096];
        float[] yx = new float[4096];
        float[] x = new float[4096];
        float[] yb = new float[4096];
        float[] b = new float[4096];
        // scale times a block's quant equals 128 times the quantizeBlock step
        // globalScale/65536*quant.
        float scale = globalScale / 65536f * 128f;
        for (int ty = 0; ty < cflHeight; ty++) {
            for (int tx = 0; tx < cflWidth; tx++) {
                int y0 = ty * 8;
                int x0 = tx * 8;
                // Tiles on the right and bottom edges are clipped to the block grid.
                int y1 = Math.min(bh, y0 + 8);
                int x1 = Math.min(bw, x0 + 8);
                int num = 0;
                for (int by = y0; by < y1; by++) {
                    for (int bx = x0; bx < x1; bx++) {
                        int type = strategy[by * bw + bx];
                        if (type < 0) {
                            continue;
                        }
                        int w8 = TransformType.width(type);
                        int h8 = TransformType.height(type);
                        // Varblocks reaching past the tile are skipped, so no varblock's
                        // coefficients feed two tiles.
                        if (bx + w8 > x1 || by + h8 > y1) {
                            continue;
                        }
                        for (int c = 0; c < 3; c++) {
                            forward(xyb[c], stride, bx * 8, by * 8, type, block[c], scratch);
                        }
                        int w = w8 * 8;
                        int size = w * h8 * 8;
                        float q = scale * quantField[by * bw + bx];
                        float[] matrixX = matrices.matrix(type, 0);
                        float[] matrixB = matrices.matrix(type, 2);
                        for (int k = 0; k < size; k++) {
                            // Positions with column below w8 and row below h8 form the top-left
                            // corner, which holds the LF values that are coded separately.
                            if (k % w < w8 && k / w < h8) {
                                continue; // DC sits in the LF image
                            }
                            float qx = q / matrixX[k];
                            float qb = q / matrixB[k];
                            yx[num] = block[1][k] * qx;
                            x[num] = block[0][k] * qx;
                            yb[num] = block[1][k] * qb;
                            b[num] = block[2][k] * qb;
                            num++;
                        }
                    }
                }
                // The base is 0 for X and 1 for B, matching kx = cmapX/84 and kb = 1 + cmapB/84 in
                // quantizeRows.
                cmapX[ty * cflWidth + tx] = bestMultiplier(yx, x, num, 0f, fast);
                cmapB[ty * cflWidth + tx] = bestMultiplier(yb, b, num, 1f, fast);
            }
        }
    }

    /**
     * Finds the integer multiplier x for which chroma is best explained as (base + x/84) times
     * luma; with no samples it returns 0.
     */
    private static int bestMultiplier(float[] luma, float[] chroma, int num, float base, boolean fast) {
        if (num == 0) {
            return 0;
        }
        float distanceMul = 1e-9f;
        float invColorFactor = 1 / 84f;
        float x;
        // The fast path is the closed-form minimizer of sum (a*x + bv)^2 plus a small penalty on
        // x: x = -sum(a*bv) / (sum(a^2) + penalty).
        if (fast) {
            float ca = 0;
            float cb = 0;
            for (int i = 0; i < num; i++) {
                float a = invColorFactor * luma[i];
                float bv = base * luma[i] - chroma[i];
                ca += a * a;
                cb += a * bv;
            }
            x = -cb / (ca + num * distanceMul * 0.5f);
        } else {
            // The slow path runs damped Newton steps on a cost whose per-sample derivative is
            // cflDerivative; the second derivative is a central difference over eps = 100, the
            // step is clamped to ±20, and the loop stops after 20 rounds or once a step is below
            // 0.003.
            float eps = 100f;
            x = 0;
            for (int iteration = 0; iteration < 20; iteration++) {
                float d = 2f * distanceMul * num * x;
                float dp = 2f * distanceMul * num * (x + eps);
                float dm = 2f * distanceMul * num * (x - eps);
                for (int i = 0; i < num; i++) {
                    float a = invColorFactor * luma[i];
                    float bv = base * luma[i] - chroma[i];
                    float v = a * x + bv;
                    // Samples whose residual at the current x reaches 100 are left out of all
                    // three derivative sums for this round.
                    if (Math.abs(v) >= 100) {
                        continue;
                    }
                    d += cflDerivative(a, v);
                    dp += cflDerivative(a, a * (x + eps) + bv);
                    dm += cflDerivative(a, a * (x - eps) + bv);
                }
                float dd = (dp - dm) / (2 * eps);
                float step = d / (dd + 0.85f);
                x -= Math.clamp(step, -20f, 20f);
                if (Math.abs(step) < 0.003f) {
                    break;
                }
            }
        }
        // A dead zone of 2.6 pulls the result toward zero, e.g. 5.3 becomes 2.7 and rounds to 3,
        // while 2.0 becomes 0.
        float towardsZero = 2.6f;
        if (x >= towardsZero) {
            x -= towardsZero;
        } else if (x <= -towardsZero) {
            x += towardsZero;
        } else {
            x = 0;
        }
        // The clamp keeps the multiplier in the signed byte range, e.g. -130 shrinks to -127.4 and
        // rounds to -127.
        return Math.clamp(Math.round(x), -128, 127);
    }

    /**
     * Derivative of (|v| + 1)^2 / 3 with respect to x, where v = a*x + bv.
     */
    private static float cflDerivative(float a, float v) {
        float d = 2 / 3f * a * (Math.abs(v) + 1f);
        return v < 0 ? -d : d;
    }

    /**
     * Parses a fixed 8-byte buffer with DequantMatrices.read; every matrix(type, c) lookup in this
     * encoder comes from the result.
     */
    static DequantMatrices defaultMatrices() {
        return DequantMatrices.read(
                new JxlBitReader(new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, 0, 8), 8, 1, null, MediaLimits.defaults());
    }

    /**
     * Example: distance 1 gives a DC target of max(0.5, min(1, 0.3*3.333^0.83)) ≈ 0.815, so
     * quantDc ≈ 1.345; very small distances such as 0.01 hit the cap of 50.
     */
    static float initialQuantDc(float distance) {
        float mul = 0.3f;
        float dcTarget = Math.max(0.5f * distance, Math.min(distance, mul * (float) StrictMath.pow(1.0f / mul * distance,
                0.8299999833106995)));
        return Math.min(1.095924f / dcTarget, 50f);
    }

    /**
     * Derives globalScale from the median quant and then quantLf so that quantLf*globalScale/65536
     * ≈ quantDc.
     */
    private void computeGlobalScaleAndQuant(float quantDc, float quantMedian) {
        float scale = 65536f * quantMedian / 5;
        if (scale < 1f) {
            scale = 1f;
        }
        if (scale > 32768f) {
            scale = 32768f;
        }
        // globalScale is kept within 1..32768 and is also lowered to the scaled DC quant when it
        // would exceed that (never below 1); at distance 1 this gives 8812.
        int gs = (int) scale;
        int scaledQuantDc = (int) (quantDc * 4096f * 1.6);
        if (gs > scaledQuantDc) {
            gs = Math.max(scaledQuantDc, 1);
        }
        globalScale = gs;
        // Continuing that example: 1.345*65536/8812 + 0.5 ≈ 10.5, so quantLf is 10.
        quantLf = (int) Math.min(65536f, quantDc * (65536f / gs) + 0.5f);
    }

    /**
     * Truncation after the callers add 0.5 rounds to nearest; results are always within 1..256.
     */
    static int clampQuant(float value) {
        return (int) Math.max(1, Math.min(value, 256));
    }

    float invGlobalScale() {
        return 65536f / globalScale;
    }

    int bw() {
        return bw;
    }

    int bh() {
        return bh;
    }

    DequantMatrices matrices() {
        return matrices;
    }

    private static final float[] GABORISH = {-0.09495816f, -0.041031726f, 0.013710005f, 0.006510206f, -0.0014789064f};

    private static void gaborishInverse(float[] plane, int w, int h) {
        // The center weight is 1; the four direct neighbors, the four two-step axial neighbors,
        // the four diagonals and the four (2,2) corners each take their weight four times, and the
        // eight (1,2) positions take GABORISH[3] eight times, so dividing by the sum keeps flat
        // areas unchanged.
        double sum = 1.0 + 4 * (GABORISH[0] + GABORISH[1] + GABORISH[2] + GABORISH[4] + 2 * GABORISH[3]);
        float normalize = (float) (1.0 / Math.max(sum, 1e-5));
        float r = normalize * GABORISH[0];
        float bigR = normalize * GABORISH[2];
        float d = normalize * GABORISH[1];
        float bigD = normalize * GABORISH[4];
        float l = normalize * GABORISH[3];
        // Each output reads only the unmodified copy, so bands can run in parallel and later rows
        // never see already-filtered values.
        float[] src = plane.clone();
        // Each band writes only its own rows of plane, which is why the bands need no locking.
        int bands = ParallelBands.bands(h, (long) w * h * 25);
        ParallelBands.run(bands, band -> {
            for (int y = ParallelBands.start(band, bands, h); y < ParallelBands.start(band + 1, bands, h); y++) {
                int ym2 = mirror(y - 2, h) * w;
                int ym1 = mirror(y - 1, h) * w;
                int y0 = y * w;
                int yp1 = mirror(y + 1, h) * w;
                int yp2 = mirror(y + 2, h) * w;
                for (int x = 0; x < w; x++) {
                    int xm2 = mirror(x - 2, w);
                    int xm1 = mirror(x - 1, w);
                    int xp1 = mirror(x + 1, w);
                    int xp2 = mirror(x + 2, w);
                    float v = normalize * src[y0 + x]
                            + r * (src[ym1 + x] + src[yp1 + x] + src[y0 + xm1] + src[y0 + xp1])
                            + bigR * (src[ym2 + x] + src[yp2 + x] + src[y0 + xm2] + src[y0 + xp2])
                            + d * (src[ym1 + xm1] + src[ym1 + xp1] + src[yp1 + xm1] + src[yp1 + xp1])
                            + bigD * (src[ym2 + xm2] + src[ym2 + xp2] + src[yp2 + xm2] + src[yp2 + xp2])
                            + l * (src[ym2 + xm1] + src[ym2 + xp1] + src[yp2 + xm1] + src[yp2 + xp1]
                            + src[ym1 + xm2] + src[ym1 + xp2] + src[yp1 + xm2] + src[yp1 + xp2]);
                    plane[y0 + x] = v;
                }
            }
        });
    }

    /**
     * Reflects out-of-range indices about the edge sample, repeating the reflection as needed: -1
     * gives 0, -2 gives 1, size gives size-1, and with size 1 every index maps to 0.
     */
    private static int mirror(int x, int size) {
        while (x < 0 || x >= size) {
            if (x < 0) {
                x = -x - 1;
            } else {
                x = 2 * size - 1 - x;
            }
        }
        return x;
    }

    // Forward transform of one varblock; output rows have a stride of 8 * block width
    static void forward(float[] plane, int stride, int x0, int y0, int type, float[] out, float[] scratch) {
        // The samples are copied first with row stride w, so every transform below works in place
        // on out.
        int w = TransformType.width(type) * 8;
        int h = TransformType.height(type) * 8;
        for (int y = 0; y < h; y++) {
            System.arraycopy(plane, (y0 + y) * stride + x0, out, y * w, w);
        }
        switch (type) {
            case 1 -> hornuss(out, scratch);
            case 2 -> {
                // Three Haar-style passes on the shrinking top-left region (8, 4, 2) build a
                // three-level pyramid whose average ends up at position 0.
                auxDct2(out, 8, scratch);
                auxDct2(out, 4, scratch);
                auxDct2(out, 2, scratch);
            }
            case 3 -> dct4(out, scratch);
            case 12 -> dct4x8(out, false, scratch);
            case 13 -> dct4x8(out, true, scratch);
            // Types 14 to 17 map to AFV variants 0 to 3, which select which corner is treated
            // specially.
            case 14, 15, 16, 17 -> afv(out, type - 14, scratch);
            // Every other type is a full 2D DCT over the whole w x h varblock.
            default -> Dct.dct2d(out, 0, w, w, h, scratch, false);
        }
    }

    /**
     * Each 2x2 cell of the top-left size x size region (row stride 8) becomes an average and three
     * differences, placed in the four quadrants of that region.
     */
    private static void auxDct2(float[] buf, int size, float[] scratch) {
        int half = size / 2;
        // Offset 256 keeps the temporary copy clear of the region of scratch that callers use for
        // their own work.
        int t = 256;
        for (int y = 0; y < half; y++) {
            for (int x = 0; x < half; x++) {
                float a = buf[2 * y * 8 + 2 * x];
                float b = buf[2 * y * 8 + 2 * x + 1];
                float c = buf[(2 * y + 1) * 8 + 2 * x];
                float d = buf[(2 * y + 1) * 8 + 2 * x + 1];
                scratch[t + y * size + x] = (a + b + c + d) * 0.25f;
                scratch[t + y * size + x + half] = (a + b - c - d) * 0.25f;
                scratch[t + (y + half) * size + x] = (a - b + c - d) * 0.25f;
                scratch[t + (y + half) * size + x + half] = (a - b - c + d) * 0.25f;
            }
        }
        for (int y = 0; y < size; y++) {
            System.arraycopy(scratch, t + y * size, buf, y * 8, size);
        }
    }

    private static void dct4x8(float[] buf, boolean transposed, float[] scratch) {
        int t = 256;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // With transposed set the block is read column-wise, so type 13 is coded as the
                // transpose of type 12.
                scratch[t + y * 8 + x] = transposed ? buf[x * 8 + y] : buf[y * 8 + x];
            }
        }
        Dct.dct2d(scratch, t, 8, 8, 4, scratch, false);
        Dct.dct2d(scratch, t + 32, 8, 8, 4, scratch, false);
        // Rows of the top-half DCT go to even output rows and rows of the bottom half go to odd
        // rows.
        for (int idx = 0; idx < 2; idx++) {
            for (int iy = 0; iy < 4; iy++) {
                System.arraycopy(scratch, t + idx * 32 + iy * 8, buf, (iy * 2 + idx) * 8, 8);
            }
        }
        float d0 = buf[0];
        float d1 = buf[8];
        // The two DC values, at positions 0 and 8, are replaced by their average and their
        // half-difference.
        buf[0] = (d0 + d1) * 0.5f;
        buf[8] = (d0 - d1) * 0.5f;
    }

    private static void afv(float[] buf, int variant, float[] scratch) {
        // Variant bit 0 flips the special corner to the right half and bit 1 flips it to the
        // bottom half.
        int flipX = variant % 2;
        int flipY = variant / 2;
        int samples = 256;
        // Scratch layout: 16 corner samples at 256, 16 AFV coefficients at 272, a 4x4 DCT at 288
        // and a 4x8 DCT at 304.
        int corner = samples + 16;
        int s4 = corner + 16;
        int s8 = s4 + 16;
        for (int iy = 0; iy < 4; iy++) {
            // Indices are mirrored when flipped, so the basis always sees the corner in the same
            // orientation.
            int afvY = flipY == 0 ? iy : 3 - iy;
            for (int ix = 0; ix < 4; ix++) {
                int afvX = flipX == 0 ? ix : 3 - ix;
                scratch[samples + afvY * 4 + afvX] = buf[(flipY * 4 + iy) * 8 + flipX * 4 + ix];
            }
        }
        for (int k = 0; k < 16; k++) {
            float[] basis = Varblocks.AFV_BASIS[k];
            float sum = 0;
            for (int i = 0; i < 16; i++) {
                sum = Math.fma(scratch[samples + i], basis[i], sum);
            }
            // *1/4 normalization is applied by the isolated corner afterwards
            scratch[corner + k] = sum;
        }
        for (int iy = 0; iy < 4; iy++) {
            // The other 4x4 square in the corner's half-row gets a 4x4 DCT, and the opposite 8x4
            // half gets an 8-wide DCT.
            System.arraycopy(buf, (flipY * 4 + iy) * 8 + (1 - flipX) * 4, scratch, s4 + iy * 4, 4);
        }
        Dct.dct2d(scratch, s4, 4, 4, 4, scratch, false);
        System.arraycopy(buf, (1 - flipY) * 32, scratch, s8, 32);
        Dct.dct2d(scratch, s8, 8, 8, 4, scratch, false);
        for (int iy = 0; iy < 4; iy++) {
            for (int ix = 0; ix < 4; ix++) {
                // Even rows interleave the corner coefficients (even columns) with the transposed
                // 4x4 DCT (odd columns), and odd rows take the 8x4 DCT rows.
                buf[2 * iy * 8 + 2 * ix] = scratch[corner + iy * 4 + ix];
                buf[2 * iy * 8 + 2 * ix + 1] = scratch[s4 + ix * 4 + iy];
            }
        }
        for (int iy = 0; iy < 4; iy++) {
            System.arraycopy(scratch, s8 + iy * 8, buf, (2 * iy + 1) * 8, 8);
        }
        // The three DC values are merged: the corner DC (scaled by 1/4) and the 4x4 DC are
        // averaged, then mixed with the 8x4 DC into positions 0 and 8, and their difference goes
        // to position 1.
        float a = scratch[corner] * 0.25f;
        float b = scratch[s4];
        float sum = (a + b) * 0.5f;
        buf[0] = (sum + scratch[s8]) * 0.5f;
        buf[8] = (sum - scratch[s8]) * 0.5f;
        buf[1] = (a - b) * 0.5f;
    }

    private static void dct4(float[] buf, float[] scratch) {
        // Scratch offsets 320 and 336 hold a 4x4 quadrant and the 64-value interleaved output.
        int sub = 320;
        int out = 336;
        for (int qy = 0; qy < 2; qy++) {
            for (int qx = 0; qx < 2; qx++) {
                for (int iy = 0; iy < 4; iy++) {
                    for (int ix = 0; ix < 4; ix++) {
                        scratch[sub + iy * 4 + ix] = buf[(qy * 4 + iy) * 8 + qx * 4 + ix];
                    }
                }
                Dct.dct2d(scratch, sub, 4, 4, 4, scratch, false);
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 4; c++) {
                        // Coefficient (r, c) of quadrant (qx, qy) lands at row qy + 2c and column
                        // qx + 2r, so each quadrant's coefficients are stored transposed and
                        // interleaved.
                        scratch[out + (qy + 2 * c) * 8 + qx + 2 * r] = scratch[sub + r * 4 + c];
                    }
                }
            }
        }
        System.arraycopy(scratch, out, buf, 0, 64);
        // A final 2x2 Haar step merges the four quadrant DCs, which sit at the top-left 2x2
        // positions.
        auxDct2(buf, 2, scratch);
    }

    private static void hornuss(float[] buf, float[] scratch) {
        int out = 320;
        int s = 384;
        for (int qy = 0; qy < 2; qy++) {
            for (int qx = 0; qx < 2; qx++) {
                // In each 4x4 quadrant the sample at (1,1) is the reference that all other samples
                // are stored relative to.
                float avg = buf[(qy * 4 + 1) * 8 + qx * 4 + 1];
                float sum = 0;
                for (int iy = 0; iy < 4; iy++) {
                    for (int ix = 0; ix < 4; ix++) {
                        int i = iy * 4 + ix;
                        if (i == 0 || i == 5) {
                            continue;
                        }
                        scratch[s + i] = buf[(qy * 4 + iy) * 8 + qx * 4 + ix] - avg;
                        sum += scratch[s + i];
                    }
                }
                // Position 5 receives the residual of the quadrant's top-left sample, while
                // position 0 receives the reference plus the mean of all 15 residuals.
                scratch[s + 5] = buf[qy * 4 * 8 + qx * 4] - avg;
                sum += scratch[s + 5];
                scratch[s] = avg + sum / 16f;
                for (int iy = 0; iy < 4; iy++) {
                    for (int ix = 0; ix < 4; ix++) {
                        // The quadrant's 16 values are interleaved into the 8x8 block at row qy +
                        // 2*iy and column qx + 2*ix.
                        scratch[out + (qy + 2 * iy) * 8 + qx + 2 * ix] = scratch[s + iy * 4 + ix];
                    }
                }
            }
        }
        System.arraycopy(scratch, out, buf, 0, 64);
        auxDct2(buf, 2, scratch);
    }

    // Derives the LF values of a varblock from its lowest-frequency coefficients
    static void lfFromLowest(float[] coefficients, int type, float[] lf, float[] scratch) {
        int bwb = TransformType.width(type);
        int bhb = TransformType.height(type);
        int stride = bwb * 8;
        // A single 8x8 block's LF is its DC coefficient as is.
        if (bwb == 1 && bhb == 1) {
            lf[0] = coefficients[0];
            return;
        }
        // Larger varblocks take the top-left bwb x bhb coefficients, rescale them with Dct.scaleF
        // for the block's power-of-two dimensions, and inverse-DCT them into one value per 8x8
        // block, with row stride bwb.
        int logbw = Integer.numberOfTrailingZeros(bwb);
        int logbh = Integer.numberOfTrailingZeros(bhb);
        for (int y = 0; y < bhb; y++) {
            for (int x = 0; x < bwb; x++) {
                lf[y * bwb + x] = coefficients[y * stride + x]
                        * Dct.scaleF(y, 5 - logbh) * Dct.scaleF(x, 5 - logbw);
            }
        }
        Dct.dct2d(lf, 0, bwb, bwb, bhb, scratch, true);
    }

    private void quantize(float[][] xyb, int effort) {
        float[][] lf = new float[3][bw * bh];
        boolean hare = effort >= 5;
        // Example: xQmScale 5 gives a multiplier of 1.25^3 ≈ 1.95.
        float xMul = (float) StrictMath.pow(1.25, xQmScale - 2);
        float bMul = (float) StrictMath.pow(1.25, bQmScale - 2);
        int bands = ParallelBands.bands(bh, (long) bw * bh * 64 * 3 * 16);
        // Each band gets its own QuantScratch because the buffers are overwritten for every
        // varblock.
        ParallelBands.run(bands, band ->
                quantizeRows(xyb, lf, ParallelBands.start(band, bands, bh),
                        ParallelBands.start(band + 1, bands, bh), hare, xMul, bMul, new QuantScratch()));
        // LF quantization waits until every band has stored its LF values, since X and B are
        // predicted from the full Y grid.
        quantizeLf(lf);
    }

    /**
     * Per-band working buffers sized for the largest varblock (4096 coefficients, 1024 LF values).
     */
    private static final class QuantScratch {
        final float[] scratch = new float[2048];
        final float[][] coef = new float[3][4096];
        final float[] lfBuf = new float[1024];
        final int[] quantized = new int[4096];
        final float[] thresY = new float[4];
        final float[] thres = new float[4];
        final int[] qv = new int[1];
        final float[] hfNonZeros = new float[4];
        final float[] hfMaxError = new float[4];
    }

    // Transforms and quantizes the varblocks whose top-left block lies in rows [rowStart, rowEnd)
    private void quantizeRows(float[][] xyb, float[][] lf, int rowStart, int rowEnd,
                              boolean hare, float xMul, float bMul, QuantScratch q) {
        int stride = bw * 8;
        float[] scratch = q.scratch;
        float[][] coef = q.coef;
        float[] lfBuf = q.lfBuf;
        int[] quantized = q.quantized;
        float[] thresY = q.thresY;
        float[] thres = q.thres;
        int[] qv = q.qv;
        for (int by = rowStart; by < rowEnd; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int type = strategy[by * bw + bx];
                if (type < 0) {
                    continue;
                }
                int w8 = TransformType.width(type);
                int h8 = TransformType.height(type);
                int size = w8 * h8 * 64;
                // All three channels are transformed before any quantization, because chroma needs
                // the reconstructed Y of the same block.
                for (int c = 0; c < 3; c++) {
                    forward(xyb[c], stride, bx * 8, by * 8, type, coef[c], scratch);
                }
                for (int c = 0; c < 3; c++) {
                    lfFromLowest(coef[c], type, lfBuf, scratch);
                    storeLf(lf[c], bx, by, w8, h8, lfBuf);
                }
                int quant = quantField[by * bw + bx];
                System.arraycopy(Y_THRESHOLDS, 0, thresY, 0, 4);
                // Each channel's adjustment starts from the same original quant, and the block
                // takes the largest result; the adjusted Y thresholds then replace thresY.
                if (hare) {
                    int maxQuant = 0;
                    int orig = quant;
                    for (int c : CHANNEL_ORDER) {
                        System.arraycopy(ADJUST_THRESHOLDS, 0, thres, 0, 4);
                        qv[0] = orig;
                        adjustQuantBlock(c, c == 0 ? xMul : c == 2 ? bMul : 1f, type,
                                w8, h8, thres, coef[c], qv, q);
                        if (c == 1) {
                            System.arraycopy(thres, 0, thresY, 0, 4);
                        }
                        maxQuant = Math.max(qv[0], maxQuant);
                    }
                    quant = maxQuant;
                }
                // Y is quantized first and then rebuilt from its biased, dequantized values, so
                // chroma is predicted from the quantized Y and not from the raw transform.
                quantizeBlock(1, 1f, type, w8, h8, thresY, coef[1], quant, quantized);
                float[] matrixY = matrices.matrix(type, 1);
                // 65536/(globalScale*quant) is the inverse of the quantizeBlock step, so this
                // undoes the scaling.
                float invQac = invGlobalScale() / quant;
                for (int k = 0; k < size; k++) {
                    coef[1][k] = biased(quantized[k], 1) * matrixY[k] * invQac;
                }
                storeCoefficients(1, bx, by, w8, h8, quantized);
                // Tiles are 8 blocks wide, so the block coordinates divided by 8 select the tile.
                int tile = (by / 8) * cflWidth + bx / 8;
                float kx = cmapX[tile] / 84f;
                float kb = 1f + cmapB[tile] / 84f;
                for (int k = 0; k < size; k++) {
                    coef[0][k] -= kx * coef[1][k];
                    coef[2][k] -= kb * coef[1][k];
                }
                // c steps over 0 and 2 only, X and B, each quantized after subtracting its Y
                // prediction.
                for (int c = 0; c < 3; c += 2) {
                    System.arraycopy(CHROMA_THRESHOLDS, 0, thres, 0, 4);
                    quantizeBlock(c, c == 0 ? xMul : bMul, type, w8, h8, thres, coef[c], quant, quantized);
                    storeCoefficients(c, bx, by, w8, h8, quantized);
                }
                // The final quant is written back so that metaStream emits the value that was
                // actually used.
                quantField[by * bw + bx] = quant;
            }
        }
    }

    /**
     * Spreads one varblock's LF values over the blocks it covers, with row stride bw.
     */
    private void storeLf(float[] lf, int bx, int by, int w8, int h8, float[] values) {
        for (int y = 0; y < h8; y++) {
            for (int x = 0; x < w8; x++) {
                lf[(by + y) * bw + bx + x] = values[y * w8 + x];
            }
        }
    }

    /**
     * Copies a varblock's quantized coefficients (row stride w8*8) into the channel plane at its
     * pixel position.
     */
    private void storeCoefficients(int c, int bx, int by, int w8, int h8, int[] q) {
        int w = w8 * 8;
        int stride = bw * 8;
        int[] target = coefficients[c];
        for (int y = 0; y < h8 * 8; y++) {
            System.arraycopy(q, y * w, target, (by * 8 + y) * stride + bx * 8, w);
        }
    }

    /**
     * Zero stays zero, ±1 shrinks to the channel bias, and larger values move 0.145/q toward zero,
     * e.g. 2 becomes 1.9275 and -3 becomes about -2.952.
     */
    private static float biased(int q, int c) {
        if (q == 0) {
            return 0;
        }
        if (q == 1 || q == -1) {
            return q * QUANT_BIAS[c];
        }
        return q - 0.145f / q;
    }

    private void quantizeBlock(int c, float qmMultiplier, int type, int xsize, int ysize,
                               float[] thresholds, float[] block, int quant, int[] out) {
        float[] matrix = matrices.matrix(type, c);
        float qac = globalScale / 65536f * quant;
        // Chroma thresholds drop on varblocks of 4 or more blocks, e.g. a 2x2-block varblock
        // lowers 0.58 to about 0.550, never below 0.5; the caller's array is modified, so callers
        // refill it each time.
        if (c != 1 && xsize * ysize >= 4) {
            for (int i = 0; i < 4; i++) {
                thresholds[i] = Math.max(0.5f, thresholds[i] - 0.00744f * xsize * ysize);
            }
        }
        int w = xsize * 8;
        int h = ysize * 8;
        float mul = qac * qmMultiplier;
        for (int y = 0; y < h; y++) {
            // The threshold index selects the quadrant: 0 top-left, 1 top-right, 2 bottom-left, 3
            // bottom-right.
            int yfix = y >= h / 2 ? 2 : 0;
            for (int x = 0; x < w; x++) {
                float threshold = thresholds[yfix + (x >= w / 2 ? 1 : 0)];
                int k = y * w + x;
                float val = block[k] * (mul / matrix[k]);
                // The LF corner is always zeroed here, and any other value below its quadrant
                // threshold becomes 0.
                out[k] = x < xsize && y < ysize || Math.abs(val) < threshold ? 0 : Math.round(val);
            }
        }
    }

    private void adjustQuantBlock(int c, float qmMultiplier, int type, int xsize, int ysize,
                                  float[] thresholds, float[] block, int[] quantRef, QuantScratch scratch) {
        // small and special transforms keep their quant
        if (type == 1 || type == 2 || type == 3 || type == 12 || type == 13
                || (type >= 14 && type <= 17)) {
            return;
        }
        // Trial-quantizes the block at the incoming quant, then raises or lowers that quant from
        // the error and activity statistics, writing the result to quantRef[0] and the tuned
        // thresholds back into thresholds.
        float[] matrix = matrices.matrix(type, c);
        int quant = quantRef[0];
        float qac = globalScale / 65536f * quant;
        if (xsize > 1 || ysize > 1) {
            for (int i = 0; i < 4; i++) {
                // Example: a 4x4-block varblock reduces thresholds by 0.048 (capped at 0.08, floor
                // 0.54), so 0.64 becomes 0.592.
                thresholds[i] = Math.max(0.54f, thresholds[i] - Math.clamp(0.003f * xsize * ysize, 0.0f, 0.08f));
            }
        }
        float sumHighest = 0;
        float sumError = 0;
        float sumVals = 0;
        float[] hfNonZeros = scratch.hfNonZeros;
        float[] hfMaxError = scratch.hfMaxError;
        Arrays.fill(hfNonZeros, 0f);
        Arrays.fill(hfMaxError, 0f);
        int w = xsize * 8;
        int h = ysize * 8;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < xsize && y < ysize) {
                    continue; // LF sits in the LF image
                }
                int pos = y * w + x;
                int hfix = (y >= h / 2 ? 2 : 0) + (x >= w / 2 ? 1 : 0);
                float val = block[pos] * (qac * qmMultiplier / matrix[pos]);
                float v = Math.abs(val) < thresholds[hfix] ? 0 : (float) Math.rint(val);
                float error = Math.abs(val - v);
                sumError += error;
                sumVals += Math.abs(v);
                // For Y, records the largest error of a coefficient rounded to zero in each
                // quadrant.
                if (c == 1 && v == 0 && hfMaxError[hfix] < error) {
                    hfMaxError[hfix] = error;
                }
                if (v == 0) {
                    continue;
                }
                hfNonZeros[hfix] += Math.abs(v);
                // sumHighest gathers magnitudes in the highest-frequency region: the bottom-right
                // eighth, or the last row or column inside the bottom-right quarter.
                boolean inCorner = y >= 7 * ysize && x >= 7 * xsize;
                boolean onBorder = y == h - 1 || x == w - 1;
                boolean inLargerCorner = x >= 4 * xsize && y >= 4 * ysize;
                if (inCorner || (onBorder && inLargerCorner)) {
                    sumHighest += Math.abs(val);
                }
            }
        }
        // For nearly empty Y blocks (summed magnitudes below one per 8 blocks), a quadrant 1-3
        // with no nonzeros but a dropped error above 0.46 raises quant by one; one threshold is
        // then set just below the largest dropped error, rescaled by newQuant/orig, checking
        // quadrant 3 first, then 1 and 2, then 0.
        if (c == 1 && sumVals * 8 < xsize * ysize) {
            int orig = quant;
            int newQuant = quant;
            for (int i = 1; i < 4; i++) {
                if (hfNonZeros[i] == 0 && hfMaxError[i] > 0.46f) {
                    newQuant = orig + 1;
                    break;
                }
            }
            quant = newQuant;
            if (hfNonZeros[3] == 0 && hfMaxError[3] > 0.46f) {
                thresholds[3] = 0.9999f * hfMaxError[3] * newQuant / orig;
            } else if ((hfNonZeros[1] == 0 && hfMaxError[1] > 0.46f)
                    || (hfNonZeros[2] == 0 && hfMaxError[2] > 0.46f)) {
                thresholds[1] = 0.9999f * Math.max(hfMaxError[1], hfMaxError[2]) * newQuant / orig;
                thresholds[2] = thresholds[1];
            } else if (hfNonZeros[0] == 0 && hfMaxError[0] > 0.46f) {
                thresholds[0] = 0.9999f * hfMaxError[0] * newQuant / orig;
            }
        }
        // The +1 keeps the divisor positive when every coefficient rounds to zero.
        float all = hfNonZeros[0] + hfNonZeros[1] + hfNonZeros[2] + hfNonZeros[3] + 1;
        float mulHighest = MUL_HIGHEST[c];
        // Example: for Y (multiplier 30), sumHighest 0.2 and all 3 give 30*0.2/3 = 2, so quant
        // rises by 2, capped at 255.
        if (mulHighest * sumHighest >= all) {
            quant += (int) (mulHighest * sumHighest / all);
            if (quant >= 256) {
                quant = 255;
            }
        }
        // A plain 8x8 block whose nonzero magnitudes sum below 11 gets one extra quant step.
        if (type == 0 && (hfNonZeros[0] + hfNonZeros[1] + hfNonZeros[2] + hfNonZeros[3] < 11f) && ++quant >= 256) {
            quant = 255;
        }
        if (type == 4 || type == 5 || type == 10 || type == 11 || type >= 18) {
            double[][] mul1 = LARGE_ERROR_MUL;
            double[][] mul2 = LARGE_VALUE_MUL;
            double normalizer = 2.294270834328472;
            double err = sumError * normalizer;
            double vals = sumVals * normalizer;
            int ix = 3;
            // Rows of the multiplier tables are chosen per type: 4 uses row 0, 10 and 11 use row
            // 1, 5 uses row 2, and 18 and up use row 3.
            if (type == 11 || type == 10) {
                ix = 1;
            } else if (type == 4) {
                ix = 0;
            } else if (type == 5) {
                ix = 2;
            }
            double limit = mul1[ix][c] * xsize * ysize * 64 + mul2[ix][c] * vals;
            // Once err exceeds limit, err/limit is at least 1, so quant rises by 1 or 2, e.g. err
            // = 1.5*limit adds 1.
            int step = (int) Math.clamp(err / limit, 0.0, 2.0);
            if (err > limit) {
                quant += step;
                if (quant >= 256) {
                    quant = 255;
                }
            }
        }
        int div = xsize * ysize;
        // Activity is the smallest per-quadrant nonzero magnitude per block, rounded, capped at
        // 15, and subtracted from quant; the result never falls below max(4, quant/2), e.g. quant
        // 20 with activity 3 gives 17, and quant 6 with activity 5 gives 4.
        int activity = ((int) hfNonZeros[0] + div / 2) / div;
        int origLimit = Math.max(4, quant / 2);
        for (int i = 1; i < 4; i++) {
            activity = Math.min(activity, ((int) hfNonZeros[i] + div / 2) / div);
        }
        activity = Math.min(activity, 15);
        int qp = quant - activity;
        if (c == 1) {
            for (int i = 1; i < 4; i++) {
                thresholds[i] += 0.01f * activity;
            }
        }
        quantRef[0] = Math.max(qp, origLimit);
    }

    // Quantizes the LF image; X and B are predicted from the quantized Y
    private void quantizeLf(float[][] lf) {
        double scaleInv = (double) globalScale * quantLf;
        float[] steps = new float[3];
        for (int c = 0; c < 3; c++) {
            // Example: with globalScale 8812 and quantLf 10, the Y step is 0.25*512/88120 ≈
            // 0.00145.
            steps[c] = (float) (lfDequant[c] * 512 / scaleInv);
        }
        int[] y = lfQuant[1];
        for (int i = 0; i < y.length; i++) {
            y[i] = Math.round(lf[1][i] / steps[1]);
        }
        for (int c : new int[]{0, 2}) {
            // X subtracts the Y prediction with factor 0 and B with factor 1, both using Y's
            // dequantized LF.
            float cfl = c == 0 ? 0f : 1f;
            int[] q = lfQuant[c];
            for (int i = 0; i < q.length; i++) {
                q[i] = Math.round((lf[c][i] - y[i] * steps[1] * cfl) / steps[c]);
            }
        }
    }

    /**
     * Appends to lfStreams and metaStreams on each call; ids are 1+lfg for LF, 1+2*numLf+lfg for
     * metadata and 1+3*numLf for the quant table.
     */
    public List<ModularEncoder.Stream> modularStreams() {
        ArrayList<ModularEncoder.Stream> all = new ArrayList<>();
        for (int lfg = 0; lfg < numLf; lfg++) {
            int[] rect = lfRect(lfg);
            ArrayList<ModularChannel> channels = new ArrayList<>(3);
            // LF channels are added in Y, X, B order, each copying its rectangle of lfQuant with
            // the channel's shifts applied.
            for (int c : CHANNEL_ORDER) {
                ModularChannel spec = LfGlobal.jpegChannel((rect[2] + 7) / 8, (rect[3] + 7) / 8, jpegUpsampling, c);
                int x0 = rect[0] / 8 >> hshift[c];
                int y0 = rect[1] / 8 >> vshift[c];
                int stride = bw >> hshift[c];
                spec.data = new int[spec.width * spec.height];
                for (int y = 0; y < spec.height; y++) {
                    System.arraycopy(lfQuant[c], (y0 + y) * stride + x0, spec.data, y * spec.width, spec.width);
                }
                channels.add(spec);
            }
            lfStreams.add(new ModularEncoder.Stream(1 + lfg, channels));
        }
        all.addAll(lfStreams);
        for (int lfg = 0; lfg < numLf; lfg++) {
            metaStreams.add(metaStream(lfg));
        }
        all.addAll(metaStreams);
        // The quant-table stream exists only when rawQuantTable is non-null, and writeHfGlobal
        // reads it only in that case.
        if (rawQuantTable != null) {
            ArrayList<ModularChannel> channels = new ArrayList<>(3);
            for (int c = 0; c < 3; c++) {
                ModularChannel ch = new ModularChannel(8, 8, 0, 0);
                ch.data = rawQuantTable[c].clone();
                channels.add(ch);
            }
            quantTableStream = new ModularEncoder.Stream(1 + 3 * numLf, channels);
            all.add(quantTableStream);
        }
        return all;
    }

    /**
     * Builds one LF group's metadata: X and B tile multipliers, a two-row list of varblock types
     * and quant minus one, and per-block sharpness.
     */
    private ModularEncoder.Stream metaStream(int lfg) {
        int[] rect = lfRect(lfg);
        int bx0 = rect[0] / 8;
        int by0 = rect[1] / 8;
        // Block counts round up and follow the same even rounding as the constructor, e.g. a
        // 100-pixel-wide edge group has 13 blocks, or 14 with hUp.
        int w = (rect[2] + 7) / 8;
        int h = (rect[3] + 7) / 8;
        boolean hUp = false;
        boolean vUp = false;
        for (int mode : jpegUpsampling) {
            hUp |= mode == 1 || mode == 2;
            vUp |= mode == 1 || mode == 3;
        }
        if (hUp) {
            w = (w + 1) / 2 * 2;
        }
        if (vUp) {
            h = (h + 1) / 2 * 2;
        }
        int cw = (rect[2] + 63) / 64;
        int ch = (rect[3] + 63) / 64;
        ModularChannel cx = new ModularChannel(cw, ch, 0, 0);
        ModularChannel cb = new ModularChannel(cw, ch, 0, 0);
        cx.data = new int[cw * ch];
        cb.data = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                cx.data[y * cw + x] = cmapX[(rect[1] / 64 + y) * cflWidth + rect[0] / 64 + x];
                cb.data[y * cw + x] = cmapB[(rect[1] / 64 + y) * cflWidth + rect[0] / 64 + x];
            }
        }
        // Counts varblocks whose top-left block lies in the group; this is the info channel's
        // width, which writeLfGroup reads back.
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (strategy[(by0 + y) * bw + bx0 + x] >= 0) {
                    count++;
                }
            }
        }
        ModularChannel info = new ModularChannel(count, 2, 0, 0);
        info.data = new int[count * 2];
        ModularChannel sharp = new ModularChannel(w, h, 0, 0);
        sharp.data = new int[w * h];
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index = (by0 + y) * bw + bx0 + x;
                sharp.data[y * w + x] = sharpness[index];
                if (strategy[index] >= 0) {
                    info.data[n] = strategy[index];
                    info.data[count + n] = quantField[index] - 1;
                    n++;
                }
            }
        }
        ModularEncoder.Stream stream = new ModularEncoder.Stream(1 + 2 * numLf + lfg, List.of(cx, cb, info, sharp));
        stream.codeOnly(4);
        return stream;
    }

    /**
     * Returns {x0, y0, width, height} in pixels, with edge groups truncated, e.g. width 3000 makes
     * group 1 start at 2048 with width 952.
     */
    private int[] lfRect(int lfg) {
        int x0 = lfg % lfGroupsX * 2048;
        int y0 = lfg / lfGroupsX * 2048;
        return new int[]{x0, y0, Math.min(2048, width - x0), Math.min(2048, height - y0)};
    }

    /**
     * Adds one entry per stream family in id order: LF streams, id 1+numLf, metadata and the quant
     * table.
     */
    public List<ModularEncoder.TreeSettings> treeSettings(int effort, boolean jpeg) {
        ArrayList<ModularEncoder.TreeSettings> list = new ArrayList<>();
        if (effort >= 8) {
            // At effort 8 and up the LF tree is learned, trying predictors 6 and 5 or all 14 at
            // effort 9 and up; 82 + 14*(10 - effort) is 110 at effort 8 and 96 at effort 9.
            int[] predictors = effort >= 9
                    ? allPredictors()
                    : new int[]{6, 5};
            list.add(new ModularEncoder.TreeSettings(1,
                    0, predictors, new int[]{0, 15, 9, 10, 11, 12, 13, 14, 2, 3, 4, 5, 6, 7, 8},
                    effort >= 9 ? 256 : 96, 82 + 14 * (10 - effort), 0.5f, 1f, Integer.MAX_VALUE));
        } else {
            list.add(ModularEncoder.TreeSettings.fixed(1, 3));
        }
        list.add(ModularEncoder.TreeSettings.fixed(1 + numLf, 4));
        if (jpeg) {
            list.add(ModularEncoder.TreeSettings.fixed(1 + 2 * numLf, 4));
        } else if (effort <= 3) {
            list.add(ModularEncoder.TreeSettings.fixed(1 + 2 * numLf, 6));
        } else {
            list.add(ModularEncoder.TreeSettings.fixed(1 + 2 * numLf, 5));
        }
        list.add(new ModularEncoder.TreeSettings(1 + 3 * numLf,
                0, new int[]{5}, new int[]{0, 2, 3}, 16, 96f, 1f, 1f, Integer.MAX_VALUE));
        return list;
    }

    private static int[] allPredictors() {
        // Swaps 6 into slot 0 and 5 into slot 1, giving {6, 5, 2, 3, 4, 1, 0, 7, ..., 13}.
        int[] p = new int[14];
        for (int i = 0; i < p.length; i++) {
            p[i] = i;
        }
        // try predictors 6 and 5 first
        p[0] = 6;
        p[6] = 0;
        p[1] = 5;
        p[5] = 1;
        return p;
    }

    public void tokenizeHf(EntropyEncoder.Params params) {
        // Groups are tokenized in parallel into fixed slots, so hfTokens keeps group order no
        // matter which finishes first.
        Tokens[] tokens = new Tokens[numGroups];
        ParallelBands.run(numGroups, g -> {
            Tokens group = new Tokens(4096);
            tokenizeGroup(g, group);
            tokens[g] = group;
        });
        hfTokens.addAll(List.of(tokens));
        // Each cluster gets 37 nonzero-count contexts and 458 coefficient contexts, 495 in all.
        hfCode = EntropyEncoder.build(hfTokens, 495 * numBlockClusters, params);
    }

    private void tokenizeGroup(int group, Tokens tokens) {
        // Product of the bucket counts of the three LF channels; with empty thresholds it is 1.
        int lfIdxMul = (lfThresholds[0].length + 1) * (lfThresholds[1].length + 1)
                * (lfThresholds[2].length + 1);

        // Groups span 32 blocks (256 pixels) in each direction, truncated at the right and bottom
        // edges.
        int left = group % groupsX * 32;
        int top = group / groupsX * 32;
        int width = Math.min(bw - left, 32);
        int height = Math.min(bh - top, 32);
        int[][] nonZeroRows = new int[3][];
        for (int c = 0; c < 3; c++) {
            // One predicted nonzero count per column of the channel's grid, reset for each group.
            nonZeroRows[c] = new int[width + (1 << hshift[c]) - 1 >> hshift[c]];
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 1) {
                int type = strategy[(top + y) * bw + left + x];
                if (type < 0) {
                    continue;
                }
                int w8 = TransformType.width(type);
                int h8 = TransformType.height(type);
                int numBlocks = w8 * h8;
                int numBlocksLog = Integer.numberOfTrailingZeros(numBlocks);
                int orderId = TransformType.order(type);
                boolean transpose = TransformType.needsTranspose(type);

                int lfIdx = 0;
                // Each LF channel adds a mixed-radix digit counting how many of its thresholds its
                // quantized LF exceeds, in X, B, Y order.
                for (int c : LF_CONTEXT_ORDER) {
                    int[] thresholds = lfThresholds[c];
                    lfIdx *= thresholds.length + 1;
                    int q = lfQuant[c][(top + y >> vshift[c]) * (bw >> hshift[c]) + (left + x >> hshift[c])];
                    for (int threshold : thresholds) {
                        if (q > threshold) {
                            lfIdx++;
                        }
                    }
                }

                for (int ci = 0; ci < 3; ci++) {
                    int c = CHANNEL_ORDER[ci];
                    int hs = hshift[c];
                    int vs = vshift[c];
                    int sx = x >> hs;
                    int sy = y >> vs;
                    // For a shifted channel, only positions aligned to the shift whose shifted
                    // block starts a varblock are coded.
                    if ((hs != 0 || vs != 0) && (sx << hs != x || sy << vs != y
                            || strategy[(top + sy) * bw + left + sx] < 0)) {
                        continue;
                    }
                    // Rows of 13 order ids per channel in CHANNEL_ORDER; the quant-field bucket is
                    // always the first here.
                    int blockCtx = blockContextMap[(ci * 13 + orderId) * (qfThresholds.length + 1) * lfIdxMul
                            + lfIdx];
                    int[] row = nonZeroRows[c];
                    int predicted;
                    // Prediction uses the left neighbour on the group's first row (32 at the
                    // corner), the block above in the first column, and otherwise the rounded-up
                    // average of both, e.g. 5 and 8 give 7.
                    if (sy == 0) {
                        predicted = sx == 0 ? 32 : row[sx - 1];
                    } else if (sx == 0) {
                        predicted = row[sx];
                    } else {
                        predicted = row[sx] + row[sx - 1] + 1 >> 1;
                    }
                    // Counts below 8 map directly; larger ones are halved and offset, e.g. 20
                    // gives 14.
                    int nzIdx = predicted >= 8 ? 4 + predicted / 2 : predicted;

                    int[] order = HfPass.natural(orderId);
                    int stride = (bw >> hs) * 8;
                    int[] coefficients = this.coefficients[c];
                    int gx = ((left >> hs) + sx) * 8;
                    int gy = ((top >> vs) + sy) * 8;
                    int nonZeros = 0;
                    // The first numBlocks order positions are the LF coefficients and are not
                    // counted.
                    for (int k = numBlocks; k < order.length; k++) {
                        if (coefficientAt(coefficients, stride, gx, gy, order[k], transpose) != 0) {
                            nonZeros++;
                        }
                    }
                    tokens.add(blockCtx + nzIdx * numBlockClusters, nonZeros);

                    // Ceiling of nonzeros per block, e.g. 10 nonzeros over 4 blocks gives 3,
                    // stored for every column the varblock covers.
                    int nzValue = nonZeros + numBlocks - 1 >> numBlocksLog;
                    for (int dx = 0; dx < w8; dx++) {
                        row[sx + dx] = nzValue;
                    }
                    if (nonZeros != 0) {
                        // The first coefficient's context starts as if the previous value were
                        // nonzero when the block holds at most 4 nonzeros per 8x8 block.
                        int prevNonZero = nonZeros <= numBlocks * 4 ? 1 : 0;
                        int ctxBase = blockCtx * 458 + 37 * numBlockClusters;
                        for (int k = numBlocks; k < order.length; k++) {
                            int i = k - numBlocks;
                            int ctx = (NONZERO_CONTEXT[nonZeros - 1 >> numBlocksLog]
                                    + FREQ_CONTEXT[i >> numBlocksLog]) * 2 + prevNonZero;
                            int value = coefficientAt(coefficients, stride, gx, gy, order[k], transpose);
                            tokens.addSigned(ctxBase + ctx, value);
                            if (value == 0) {
                                prevNonZero = 0;
                            } else {
                                prevNonZero = 1;
                                // Coefficients after the last nonzero are not emitted, since the
                                // count already says how many there are.
                                if (--nonZeros == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static int coefficientAt(int[] plane, int stride, int gx, int gy, int position, boolean transpose) {
        // Order entries pack x in the low 16 bits and y in the high bits; transposed types swap
        // them.
        int dx = position & 0xFFFF;
        int dy = position >>> 16;
        if (transpose) {
            int t = dx;
            dx = dy;
            dy = t;
        }
        return plane[(gy + dy) * stride + gx + dx];
    }

    // section writers
    public void writeLfGlobalVarDct(JxlBitWriter w) {
        w.writeU32(globalScale, 1, 11, 2049, 11, 4097, 12, 8193, 16);
        w.writeU32(quantLf, 16, 0, 1, 5, 1, 8, 1, 16);
        // Emits only a single true bit when all thresholds are empty and the block context map is
        // the default.
        boolean defaultMap = qfThresholds.length == 0 && lfThresholds[0].length == 0
                && lfThresholds[1].length == 0 && lfThresholds[2].length == 0
                && Arrays.equals(blockContextMap, DEFAULT_CONTEXT_MAP);
        w.writeBool(defaultMap);
        if (!defaultMap) {
            for (int c = 0; c < 3; c++) {
                w.write(4, lfThresholds[c].length);
                for (int t : lfThresholds[c]) {
                    // LF thresholds are signed and packed first, while quant-field thresholds are
                    // stored minus one.
                    w.writeU32(Tokens.packSigned(t), 0, 4, 16, 8, 272, 16, 65808, 32);
                }
            }
            w.write(4, qfThresholds.length);
            for (int t : qfThresholds) {
                w.writeU32(t - 1, 0, 2, 4, 3, 12, 5, 44, 8);
            }
            EntropyEncoder.writeContextMap(blockContextMap, numBlockClusters, w);
        }
        // Multiplier settings are written in full only when any differs from 84, 0, 1, 128 and
        // 128.
        boolean cflDefault = colorFactor == 84 && baseCorrelationX == 0f
                && baseCorrelationB == 1f && xFactorLf == 128 && bFactorLf == 128;
        w.writeBool(cflDefault);
        if (!cflDefault) {
            w.writeU32(colorFactor, 84, 0, 256, 0, 2, 8, 258, 16);
            w.writeF16(baseCorrelationX);
            w.writeF16(baseCorrelationB);
            w.write(8, xFactorLf);
            w.write(8, bFactorLf);
        }
    }

    public void writeLfDequant(JxlBitWriter w) {
        boolean isDefault = true;
        for (int c = 0; c < 3; c++) {
            // Exact float equality with the defaults decides whether the three values are written
            // as half floats.
            isDefault &= lfDequant[c] == DEFAULT_LF_DEQUANT[c];
        }
        w.writeBool(isDefault);
        if (!isDefault) {
            for (int c = 0; c < 3; c++) {
                w.writeF16(lfDequant[c]);
            }
        }
    }

    /**
     * Requires modularStreams first; writes the LF stream, runs beforeMeta, then the varblock
     * count minus one and the metadata stream.
     */
    public void writeLfGroup(int lfg, ModularEncoder modular, JxlBitWriter w, Runnable beforeMeta) {
        w.write(2, 0L);
        modular.writeStream(lfStreams.get(lfg), w);
        beforeMeta.run();
        ModularEncoder.Stream meta = metaStreams.get(lfg);
        int count = meta.channels().get(2).width;
        int[] rect = lfRect(lfg);
        int w8 = (rect[2] + 7) / 8;
        int h8 = (rect[3] + 7) / 8;
        boolean hUp = false;
        boolean vUp = false;
        for (int mode : jpegUpsampling) {
            hUp |= mode == 1 || mode == 2;
            vUp |= mode == 1 || mode == 3;
        }
        if (hUp) {
            w8 = (w8 + 1) / 2 * 2;
        }
        if (vUp) {
            h8 = (h8 + 1) / 2 * 2;
        }
        // The count field has ceil(log2(w8*h8)) bits, e.g. a full 256x256-block group uses 16 bits
        // and a one-block group uses none.
        int bits = w8 * h8 == 1 ? 0 : 32 - Integer.numberOfLeadingZeros(w8 * h8 - 1);
        w.write(bits, count - 1); // number of varblocks minus one
        modular.writeStream(meta, w);
    }

    public void writeHfGlobal(ModularEncoder modular, JxlBitWriter w) {
        // A true bit keeps the default matrices; otherwise the raw table stream is followed by 16
        // three-bit zero fields.
        if (rawQuantTable == null) {
            w.writeBool(true);
        } else {
            w.writeBool(false);
            w.write(3, 7L);
            w.writeF16(0.0004901961f);
            modular.writeStream(quantTableStream, w);
            for (int i = 1; i < 17; i++) {
                w.write(3, 0L);
            }
        }
        // A zero is written in ceil(log2(numGroups)) bits, none for a single group, followed by
        // the entropy code header that tokenizeHf built.
        int bits = numGroups == 1 ? 0 : 32 - Integer.numberOfLeadingZeros(numGroups - 1);
        w.write(bits, 0L);
        w.writeU32(0, 95, 0, 19, 0, 0, 0, 0, 13);
        hfCode.writeHeader(w);
    }

    /**
     * Requires tokenizeHf first; every group shares the one hfCode.
     */
    public void writePassGroup(int group, JxlBitWriter w) {
        hfCode.writeTokens(hfTokens.get(group), w);
    }

    // accessors
    public int numLfGroups() {
        return numLf;
    }

    public int numGroups() {
        return numGroups;
    }

    public int xQmScale() {
        return xQmScale;
    }

    public int bQmScale() {
        return bQmScale;
    }

    /**
     * Three rows of 13, indexed by channel position in CHANNEL_ORDER (Y, X, B); the X and B rows
     * are the same.
     */
    private static final int[] DEFAULT_CONTEXT_MAP = {
            0, 1, 2, 2, 3, 3, 4, 5, 6, 6, 6, 6, 6,
            7, 8, 9, 9, 10, 11, 12, 13, 14, 14, 14, 14, 14,
            7, 8, 9, 9, 10, 11, 12, 13, 14, 14, 14, 14, 14,
    };

    /**
     * Indexed by coefficient position past the LF, divided by the number of blocks.
     */
    private static final int[] FREQ_CONTEXT = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 15,
            16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22,
            23, 23, 23, 23, 24, 24, 24, 24, 25, 25, 25, 25, 26, 26,
            26, 26, 27, 27, 27, 27, 28, 28, 28, 28, 29, 29, 29, 29,
            30, 30, 30, 30,
    };
    /**
     * Indexed by (remaining nonzeros - 1) divided by the number of blocks, and added to the
     * frequency context.
     */
    private static final int[] NONZERO_CONTEXT = {
            0, 31, 62, 62, 93, 93, 93, 93, 123, 123, 123, 123,
            152, 152, 152, 152, 152, 152, 152, 152, 180, 180, 180, 180,
            180, 180, 180, 180, 180, 180, 180, 180, 206, 206, 206, 206,
            206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206,
            206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206,
            206, 206, 206,
    };

    /**
     * Y comes first because X and B are predicted from its quantized values.
     */
    private static final int[] CHANNEL_ORDER = {1, 0, 2};
    private static final int[] LF_CONTEXT_ORDER = {0, 2, 1};

    /**
     * Rows are selected by transform type in adjustQuantBlock, columns by channel.
     */
    private static final double[][] LARGE_ERROR_MUL = {
            {0.22080615753848404, 0.4579747982426201, 0.29859235095977965},
            {0.7010948651028683, 0.1618528130551264, 0.14387691730035473},
            {0.11498596445621864, 0.44656840441027695, 0.10587658215149048},
            {0.46849665264409396, 0.41239077937781954, 0.08866740776718544},
    };
    private static final double[][] LARGE_VALUE_MUL = {
            {0.27450281941822197, 1.1255766549984996, 0.9895045913412839},
            {0.4652168675598285, 0.4094580798345582, 0.36581899811751367},
            {0.28034972424715715, 0.9182653201929738, 1.5581531543057416},
            {0.2687311811403373, 0.6886371239039248, 1.2082185408666786},
    };
    /**
     * Four quadrant thresholds each: top-left, top-right, bottom-left and bottom-right.
     */
    private static final float[] Y_THRESHOLDS = {0.56f, 0.62f, 0.62f, 0.62f};
    private static final float[] ADJUST_THRESHOLDS = {0.58f, 0.64f, 0.64f, 0.64f};
    private static final float[] CHROMA_THRESHOLDS = {0.58f, 0.62f, 0.62f, 0.62f};
    private static final float[] MUL_HIGHEST = {70f, 30f, 60f};
    /**
     * Indexed by channel; biased is called only with Y here.
     */
    private static final float[] QUANT_BIAS = {0.94534993f, 0.92994547f, 0.9500649f};
    /**
     * LF dequant factors for X, Y and B, compared exactly in writeLfDequant.
     */
    private static final float[] DEFAULT_LF_DEQUANT = {0.03125f, 0.25f, 0.5f};
}
