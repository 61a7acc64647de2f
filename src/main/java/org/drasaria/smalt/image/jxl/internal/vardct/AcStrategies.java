package org.drasaria.smalt.image.jxl.internal.vardct;

import java.util.Arrays;

/**
 * Per-block transform strategy selection for VarDCT encode.
 * <p>
 * Each candidate strategy is scored by its estimated entropy plus a weighted
 * quantization error, and the cheapest one is kept per area.
 */
final class AcStrategies {

    // Weights of the 5x5 smoothing filter applied to the raw 1x1 mask.
    private static final float[] MASK1X1_FILTER = {
            0.25647068F, 0.20500569F, 0.15408204F, 0.08149577F, 0.05127501F
    };
    // Chroma-from-luma factors per channel (X, Y, B).
    private static final float[] CMAP = {0f, 0f, 1f};

    // 8x8 candidate strategies in fixed evaluation order with their cost
    // multipliers. The same order decides the winner between two equal-cost
    // strategies, so it is not freely permutable.
    private static final int[] TYPES_8X8 = {
            0, 3, 2,
            12, 13, 1,
            14, 15, 16,
            17
    };
    private static final float[] MULS_8X8 = {
            0.8F, 1.08F, 0.95F, 0.85931635F, 0.85931635F, 1.0427543F,
            0.8177949F, 0.8177949F, 0.8177949F, 0.8177949F
    };

    // Per-channel error weights (X, Y, B).
    private static final double[] CHANNEL_MUL = {StrictMath.pow(10.2, 8.0), 1.0, StrictMath.pow(1.03, 8.0)};

    // Merge candidates with their priority and cost multiplier. A merge never
    // starts inside an area already taken by a merge of equal or higher
    // priority.
    private static final Merge[] MERGES = {
            new Merge(6, 2, 1.25F),
            new Merge(7, 2, 1.25F),
            new Merge(11, 4, 1.5F),
            new Merge(10, 4, 1.5F),
            new Merge(19, 6, 2.26F),
            new Merge(20, 6, 2.26F)
    };

    private record Merge(int type, int priority, float mul) {
    }

    // Scratch buffers reused across calls; block holds the three channels of
    // one candidate's coefficients.
    private final float[] block = new float[12288];
    private final float[] mem = new float[4096];
    private final float[] scratch = new float[1024];
    private final float[] lf = new float[1];
    /**
     * entropy and priority hold one value per block of an 8x8-block supertile.
     */
    private final float[] entropy = new float[64];
    private final int[] priority = new int[64];
    private final float[] parts = new float[4];

    private final VarDctEncoder e;
    private final float[][] xyb;
    private final float[] quant;
    private final float[] mask1x1;
    private final int stride;
    private final int[] owner;
    private final float infoLossMul;
    private final float zerosMul;
    private final float costDelta;

    private AcStrategies(VarDctEncoder e,
                         float[][] xyb,
                         float[] quant,
                         float[] mask1x1,
                         int[] owner,
                         float distance) {
        this.e = e;
        this.xyb = xyb;
        this.quant = quant;
        this.mask1x1 = mask1x1;
        // stride is the width in pixels, bw blocks times 8.
        this.stride = e.bw() * 8;
        this.owner = owner;
        // ratio is exactly 1 at distance 1, so each multiplier equals its leading constant there,
        // for example infoLossMul 1.2. The multipliers grow with distance.
        float ratio = (distance + 0.13731743F) / 1.1373174F;
        this.infoLossMul = 1.2F * (float) StrictMath.pow(ratio, 0.3367780666245472);
        this.zerosMul = 9.308906F * (float) StrictMath.pow(ratio, 0.509909267179637);
        this.costDelta = 10.833273F * (float) StrictMath.pow(ratio, 0.3670294066237024);
    }

    // Chooses strategies and rewrites the quantization field in one call;
    // below effort 5 or without a quant field every block stays type 0.
    static void choose(VarDctEncoder e,
                       float[][] xyb,
                       float[] quant,
                       float[] mask,
                       float distance,
                       int effort) {
        // Every block is reset to type 0 first; below effort 5 or without a quant field this is
        // the final result.
        Arrays.fill(e.strategy, 0);
        if (effort >= 5 && quant != null) {
            // Every block starts as its own anchor, so no strategy crosses any line until set()
            // merges blocks.
            int[] owner = new int[e.bw() * e.bh()];
            for (int i = 0; i < owner.length; i++) {
                owner[i] = i;
            }
            // Each supertile row writes only its own rows of owner, so the
            // selection parallelizes over band-rows (the quant field is only read).
            int tilesY = (e.bh() + 7) / 8;
            int bands = org.drasaria.smalt.internal.task.ParallelBands.bands(tilesY, (long) e.bw() * e.bh() * 64L * 3L * 64L);
            org.drasaria.smalt.internal.task.ParallelBands.run(bands, band -> {
                // Each band gets its own instance because the scratch buffers are per instance and
                // must not be shared between threads.
                AcStrategies s = new AcStrategies(e, xyb, quant, mask, owner, distance);
                for (int ty = org.drasaria.smalt.internal.task.ParallelBands.start(band, bands, tilesY); ty < org.drasaria.smalt.internal.task.ParallelBands.start(band + 1, bands, tilesY); ty++) {
                    // Tiles at the right edge cover fewer than 8 block columns.
                    for (int tx = 0; tx < (e.bw() + 7) / 8; tx++) {
                        s.processTile(tx * 8, ty * 8,
                                      Math.min(8, e.bw() - tx * 8),
                                      Math.min(8, e.bh() - ty * 8),
                                      distance, effort);
                    }
                }
            });
            // This runs only after every band has finished, because it reads the final strategy of
            // every block.
            adjustQuantField(e, quant, distance);
        }
    }

    // ----- mask1x1: smoothed 1/(log1p(|gamma * (pixel - neighbour avg)|) + 0.01) -----

    static float[] mask1x1(float[] y, int w, int h) {
        float[] raw = new float[w * h];
        int bands = org.drasaria.smalt.internal.task.ParallelBands.bands(h, (long) w * h * 32L);
        org.drasaria.smalt.internal.task.ParallelBands.run(bands, band -> {
            for (int py = org.drasaria.smalt.internal.task.ParallelBands.start(band, bands, h); py < org.drasaria.smalt.internal.task.ParallelBands.start(band + 1, bands, h); py++) {
                // Rows at the image edge reuse the centre row in place of the missing neighbour.
                int y1 = py > 0 ? py - 1 : py;
                int y2 = py + 1 < h ? py + 1 : py;
                for (int x = 0; x < w; x++) {
                    // Columns at the image edge reuse the centre column in place of the missing
                    // neighbour.
                    int x1 = x > 0 ? x - 1 : x;
                    int x2 = x + 1 < w ? x + 1 : x;
                    float v = y[py * w + x];
                    // Centre excluded: average of the four neighbours.
                    float base = 0.25F * (y[y2 * w + x] + y[y1 * w + x]
                            + y[py * w + x1] + y[py * w + x2]);
                    float gammac = AdaptiveQuantization.ratio(v + 0.019F, false);
                    float diff = (float) StrictMath.log1p(Math.abs(gammac * (v - base)));
                    raw[py * w + x] = 1.0F / (diff + 0.01F);
                }
            }
        });
        // The weights sum to 1 + 4 * (FILTER[0] + FILTER[1] + FILTER[2] + FILTER[4]) + 8 *
        // FILTER[3], because the FILTER[3] taps occur eight times below. The centre weight is 1
        // before normalising, so n makes all taps sum to 1.
        double sum = 1.0 + 4.0F * (MASK1X1_FILTER[0] + MASK1X1_FILTER[1]
                + MASK1X1_FILTER[2] + MASK1X1_FILTER[4] + 2.0F * MASK1X1_FILTER[3]);
        float n = (float) (1.0 / sum);
        float r = n * MASK1X1_FILTER[0];
        float bigR = n * MASK1X1_FILTER[2];
        float d = n * MASK1X1_FILTER[1];
        float bigD = n * MASK1X1_FILTER[4];
        float l = n * MASK1X1_FILTER[3];
        float[] out = new float[w * h];
        // Each row only reads raw (immutable here) and writes its own output
        // row, so the smoothing parallelizes over rows.
        org.drasaria.smalt.internal.task.ParallelBands.run(bands, band -> {
            for (int py = org.drasaria.smalt.internal.task.ParallelBands.start(band, bands, h); py < org.drasaria.smalt.internal.task.ParallelBands.start(band + 1, bands, h); py++) {
                for (int x = 0; x < w; x++) {
                    out[py * w + x] = n * at(raw, w, h, x, py)
                            + r * (at(raw, w, h, x, py - 1) + at(raw, w, h, x, py + 1)
                            + at(raw, w, h, x - 1, py) + at(raw, w, h, x + 1, py))
                            + bigR * (at(raw, w, h, x, py - 2) + at(raw, w, h, x, py + 2)
                            + at(raw, w, h, x - 2, py) + at(raw, w, h, x + 2, py))
                            + d * (at(raw, w, h, x - 1, py - 1) + at(raw, w, h, x + 1, py - 1)
                            + at(raw, w, h, x - 1, py + 1) + at(raw, w, h, x + 1, py + 1))
                            + bigD * (at(raw, w, h, x - 2, py - 2) + at(raw, w, h, x + 2, py - 2)
                            + at(raw, w, h, x - 2, py + 2) + at(raw, w, h, x + 2, py + 2))
                            + l * (at(raw, w, h, x - 1, py - 2) + at(raw, w, h, x + 1, py - 2)
                            + at(raw, w, h, x - 1, py + 2) + at(raw, w, h, x + 1, py + 2)
                            + at(raw, w, h, x - 2, py - 1) + at(raw, w, h, x + 2, py - 1)
                            + at(raw, w, h, x - 2, py + 1) + at(raw, w, h, x + 2, py + 1));
                }
            }
        });
        return out;
    }

    private static float at(float[] p, int w, int h, int x, int y) {
        // Mirror out-of-range coordinates (-1 -> 0, size -> size - 1); the
        // clamp guards images smaller than the filter reach.
        x = x < 0 ? -x - 1 : x >= w ? 2 * w - 1 - x : x;
        y = y < 0 ? -y - 1 : y >= h ? 2 * h - 1 - y : y;
        return p[Math.clamp(y, 0, h - 1) * w + Math.clamp(x, 0, w - 1)];
    }

    // ----- per-supertile selection -----

    private void processTile(int bx0, int by0, int bxcount, int bycount, float distance, int effort) {
        float[] entropy = this.entropy;
        int[] priority = this.priority;
        Arrays.fill(entropy, 0f);
        Arrays.fill(priority, 0);
        // At distance 1 this is 1 - 0.4 / 2.4, about 0.83. Lowering the 8x8 costs makes larger
        // merges harder to win.
        float mul8x8 = 1.0F + -0.4F / (distance + 1.4F);

        // 8x8 layer: best candidate per block.
        for (int iy = 0; iy < bycount; iy++) {
            for (int ix = 0; ix < bxcount; ix++) {
                // entropy and priority are indexed row-major over the 8x8 blocks of one supertile.
                entropy[iy * 8 + ix] = best8x8(bx0 + ix, by0 + iy, distance, effort) * mul8x8;
            }
        }
        // Larger merges in MERGES order. Where the whole square fits, both
        // orientations of a size are decided together by divideSquare.
        for (Merge m : MERGES) {
            int cw = TransformType.width(m.type());
            int ch = TransformType.height(m.type());
            // Only areas that fit entirely inside the tile are visited, so partial tiles at the
            // image edges get fewer merges.
            for (int cy = 0; cy + ch - 1 < bycount; cy += ch) {
                for (int cx = 0; cx + cw - 1 < bxcount; cx += cw) {
                    // Full 8x8-block square: decided once for types 19 and 20.
                    if (cy + 7 < bycount && cx + 7 < bxcount) {
                        if (m.type() == 20) {
                            if ((cy | cx) % 8 == 0) {
                                divideSquare(8, true, bx0, by0, cx, cy, m.mul(), 2.26F, entropy);
                            }
                            continue;
                        }
                        if (m.type() == 19) {
                            continue;
                        }
                    }
                    if (m.type() == 11 && cy % 4 != 0) {
                        continue;
                    }
                    if (m.type() == 10 && cx % 4 != 0) {
                        continue;
                    }
                    // Full 4x4-block square: decided once for types 10 and 11.
                    if (cy + 3 < bycount && cx + 3 < bxcount) {
                        if (m.type() == 11) {
                            if ((cy | cx) % 4 == 0) {
                                divideSquare(4, true, bx0, by0, cx, cy, m.mul(), 1.5F, entropy);
                            }
                            continue;
                        }
                        if (m.type() == 10) {
                            continue;
                        }
                    }
                    // Full 2x2-block square: decided once for types 6 and 7.
                    if (cy + 1 < bycount && cx + 1 < bxcount) {
                        if (m.type() == 7) {
                            if ((cy | cx) % 2 == 0) {
                                // The square here uses 1.35, not the 1.25 listed in MERGES.
                                divideSquare(2, true, bx0, by0, cx, cy, m.mul(), 1.35F, entropy);
                            }
                            continue;
                        }
                        if (m.type() == 6) {
                            continue;
                        }
                    }
                    if (m.type() == 7 && cy % 2 == 1) {
                        continue;
                    }
                    if (m.type() == 6 && cx % 2 == 1) {
                        continue;
                    }
                    // This is reached only where the full square does not fit, or for the 8x8
                    // types 19 and 20 when it does not.
                    tryMerge(m.type(), bx0, by0, cx, cy, m.mul(), m.priority(), priority, entropy);
                }
            }
        }
        // Effort 5 stops after the aligned merges.
        if (effort < 6) {
            return;
        }
        // Effort >= 6 also tries 2x2 and 4x4 squares off the aligned grid.
        // Effort <= 9 visits the 4x4 squares on a step-2 grid, effort >= 10
        // on every cell.
        for (int cy = 0; cy + 1 < bycount; cy++) {
            for (int cx = 0; cx + 1 < bxcount; cx++) {
                // Aligned 2x2 squares were already decided above, so only unaligned positions are
                // tried here.
                if (((cy | cx) % 2 != 0)) {
                    divideSquare(2, true, bx0, by0, cx, cy, 1.25F, 1.35F, entropy);
                }
            }
        }
        int step = effort <= 9 ? 2 : 1;
        for (int cy = 0; cy + 3 < bycount; cy += step) {
            for (int cx = 0; cx + 3 < bxcount; cx += step) {
                if (((cy | cx) % 4 != 0)) {
                    divideSquare(4, true, bx0, by0, cx, cy, 1.5F, 1.5F, entropy);
                }
            }
        }
    }

    // ----- first pass: 8x8 candidate with minimal estimated cost -----

    private float best8x8(int bx, int by, float distance, int effort) {
        int[] types = TYPES_8X8;
        float[] muls = MULS_8X8;
        float best = Float.MAX_VALUE;
        int bestType = 0;
        for (int k = 0; k < types.length; k++) {
            int type = types[k];
            // Effort 5 leaves types 12 to 17 out of the competition.
            if (effort < 6 && (type == 12 || type == 13 || (type >= 14 && type <= 17))) {
                continue;
            }
            // Cost multipliers relative to type 0: types 1 and 2 get cheaper
            // below distance 5, all other non-zero types dearer above
            // distance 4.
            float mul = muls[k] / muls[0];
            if ((type == 2 || type == 1)
                    && distance < 5.0F) {
                // At distance 0 the weight is 1, so mul drops by 0.4. At distance 2.5 it is 0.25,
                // so mul drops by 0.1.
                float weight = (float) StrictMath.pow((5.0F - distance) / 5.0F, 2.0);
                mul -= 0.4F * weight;
            }
            if (type != 0 && type != 2 && type != 1
                    && distance > 4.0F) {
                // At distance 6 this adds 0.5 * 4 = 2.0. Just above 4 the term grows very large,
                // and from 12 on it is a flat 0.5.
                float m = distance < 12.0F ? 8.0F / (distance - 4.0F) : 1.0F;
                mul += 0.5F * m;
            }
            float cost = estimate(type, mul, bx * 8, by * 8);
            // Strict `<`, so the first strategy in TYPES_8X8 order wins ties.
            if (cost < best) {
                best = cost;
                bestType = type;
            }
        }
        // A winning 8x8 keeps its owner index unchanged, since one block is its own anchor.
        e.strategy[by * e.bw() + bx] = bestType;
        return best;
    }

    private void tryMerge(int type,
                          int bx,
                          int by,
                          int cx,
                          int cy,
                          float mul,
                          int candidatePriority,
                          int[] priority,
                          float[] entropy) {
        // A merge of equal or higher priority already occupies part of this
        // area, so this one may not start here.
        int cw = TransformType.width(type);
        int ch = TransformType.height(type);
        float current = 0f;
        for (int iy = 0; iy < ch; iy++) {
            for (int ix = 0; ix < cw; ix++) {
                if (priority[(cy + iy) * 8 + cx + ix] >= candidatePriority) {
                    return;
                }
                current += entropy[(cy + iy) * 8 + cx + ix];
            }
        }
        float candidate = estimate(type, mul, (bx + cx) * 8, (by + cy) * 8);
        // A merge must be strictly cheaper than the summed costs it replaces.
        if (candidate >= current) {
            return;
        }
        for (int iy = 0; iy < ch; iy++) {
            for (int ix = 0; ix < cw; ix++) {
                // Only the anchor keeps the merged cost and the rest of the area is zeroed, so a
                // later sum over any area counts this strategy once.
                entropy[(cy + iy) * 8 + cx + ix] = 0f;
                priority[(cy + iy) * 8 + cx + ix] = candidatePriority;
            }
        }
        set(bx + cx, by + cy, type);
        entropy[cy * 8 + cx] = candidate;
    }

    private void setEntropy(int cx, int cy, int type, float value, float[] entropy) {
        for (int dy = 0; dy < TransformType.height(type); dy++) {
            for (int dx = 0; dx < TransformType.width(type); dx++) {
                entropy[(cy + dy) * 8 + cx + dx] = 0f;
            }
        }
        // This is the same anchor rule as in tryMerge: the area cost sits only in its top-left
        // cell.
        entropy[cy * 8 + cx] = value;
    }

    /**
     * Decides one square area of 2x2, 4x4 or 8x8 blocks: the full square
     * transform, two vertical halves, two horizontal halves, or keeping the
     * current contents of each half. Areas crossed by an existing strategy
     * on their border are left alone; a crossed middle line rules out the
     * matching halves.
     */
    private void divideSquare(int blocks,
                              boolean allowSquare,
                              int bx,
                              int by,
                              int cx,
                              int cy,
                              float mulJxk,
                              float mulJxj,
                              float[] entropy) {
        int half = blocks / 2;
        // Each size maps to its types: 2 gives 6/7/4, 4 gives 10/11/5, and anything else gives
        // 19/20/18.
        int jxk = blocks == 2 ? 6 : blocks == 4 ? 10 : 19;
        int kxj = blocks == 2 ? 7 : blocks == 4 ? 11 : 20;
        int jxj = blocks == 2 ? 4 : blocks == 4 ? 5 : 18;
        int bx0 = bx + cx;
        int by0 = by + cy;
        // A strategy crossing the border of the square keeps it as it is.
        if (crossesHorizontal(bx0, by0, bx0 + blocks) ||
                crossesHorizontal(bx0, by0 + blocks, bx0 + blocks) ||
                crossesVertical(bx0, by0, by0 + blocks) ||
                crossesVertical(bx0 + blocks, by0, by0 + blocks)) {
            return;
        }
        // A strategy across the vertical middle line rules out left and right halves; one across
        // the horizontal middle line rules out top and bottom halves.
        boolean allowJxk = !crossesVertical(bx0 + half, by0, by0 + blocks);
        boolean allowKxj = !crossesHorizontal(bx0, by0 + half, bx0 + blocks);
        float[] parts = this.parts;
        Arrays.fill(parts, 0f);
        for (int dy = 0; dy < blocks; dy++) {
            for (int dx = 0; dx < blocks; dx++) {
                // Quadrant index: 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                parts[(dy / half) * 2 + dx / half] += entropy[(cy + dy) * 8 + cx + dx];
            }
        }
        // MAX_VALUE marks an option that is ruled out; the min against the parts sums then keeps
        // the current contents.
        float left = Float.MAX_VALUE;
        float right = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float square = Float.MAX_VALUE;
        // A half that already holds the candidate type is not estimated again.
        if (allowJxk) {
            // If the half already holds jxk, left stays at MAX_VALUE and Math.min falls back to
            // the parts sum, which already holds that cost.
            if (typeAt(bx0, by0) != jxk)
                left = estimate(jxk, mulJxk, bx0 * 8, by0 * 8);
            if (typeAt(bx0 + half, by0) != jxk)
                right = estimate(jxk, mulJxk, (bx0 + half) * 8, by0 * 8);
        }
        if (allowKxj) {
            if (typeAt(bx0, by0) != kxj)
                top = estimate(kxj, mulJxk, bx0 * 8, by0 * 8);
            if (typeAt(bx0, by0 + half) != kxj)
                bottom = estimate(kxj, mulJxk, bx0 * 8, (by0 + half) * 8);
        }
        if (allowSquare)
            square = estimate(jxj, mulJxj, bx0 * 8, by0 * 8);
        float topLeft = parts[0], topRight = parts[1], bottomLeft = parts[2], bottomRight = parts[3];
        float costJxn = Math.min(left, topLeft + bottomLeft) + Math.min(right, topRight + bottomRight);
        float costNxj = Math.min(top, topLeft + topRight) + Math.min(bottom, bottomLeft + bottomRight);
        // The square must be strictly cheaper than both splits. When the two splits are equal, the
        // horizontal halves branch is taken.
        if (square < costJxn && square < costNxj) {
            set(bx0, by0, jxj);
            setEntropy(cx, cy, jxj, square, entropy);
        } else if (costJxn < costNxj) {
            // Each half is replaced only when strictly cheaper than its current contents.
            if (left < topLeft + bottomLeft) {
                set(bx0, by0, jxk);
                setEntropy(cx, cy, jxk, left, entropy);
            }
            if (right < topRight + bottomRight) {
                set(bx0 + half, by0, jxk);
                setEntropy(cx + half, cy, jxk, right, entropy);
            }
        } else {
            if (top < topLeft + topRight) {
                set(bx0, by0, kxj);
                setEntropy(cx, cy, kxj, top, entropy);
            }
            if (bottom < bottomLeft + bottomRight) {
                set(bx0, by0 + half, kxj);
                setEntropy(cx, cy + half, kxj, bottom, entropy);
            }
        }
    }

    // Type stored for the block at (bx, by), or -1 if the block is not the
    // top-left anchor of its strategy.
    private int typeAt(int bx, int by) {
        int o = owner[by * e.bw() + bx];
        return o == by * e.bw() + bx ? e.strategy[o] : -1;
    }

    // True if a strategy spans the horizontal line at block row y for some
    // x in [x0, x1). Supertile edges and the bottom edge are never crossed.
    private boolean crossesHorizontal(int x0, int y, int x1) {
        // Rows y and y - 1 both lie in the same supertile row, so this never reads owner rows
        // another band is writing.
        if (y >= e.bh() || y % 8 == 0) {
            return false;
        }
        for (int x = x0; x < x1 && x < e.bw(); x++) {
            // An equal owner on both sides means one strategy spans this line.
            if (owner[y * e.bw() + x] == owner[(y - 1) * e.bw() + x]) {
                return true;
            }
        }
        return false;
    }

    private boolean crossesVertical(int x, int y0, int y1) {
        if (x >= e.bw() || x % 8 == 0) {
            return false;
        }
        for (int y = y0; y < y1 && y < e.bh(); y++) {
            // An equal owner on both sides means one strategy spans this column line.
            if (owner[y * e.bw() + x] == owner[y * e.bw() + x - 1]) {
                return true;
            }
        }
        return false;
    }

    private void set(int bx, int by, int type) {
        int w = TransformType.width(type);
        int h = TransformType.height(type);
        int first = by * e.bw() + bx;
        // Every block of the new area points to its anchor; only the anchor
        // keeps a type.
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int i = (by + dy) * e.bw() + bx + dx;
                owner[i] = first;
                // Covered blocks get -1, which typeAt and adjustQuantField treat as not an anchor.
                e.strategy[i] = -1;
            }
        }
        e.strategy[first] = type;
    }

    /**
     * Estimated cost of one candidate placed at pixel (x, y): weighted
     * entropy of the quantized coefficients plus the masked quantization
     * error.
     */
    private float estimate(int type, float entropyMul, int x, int y) {
        int w8 = TransformType.width(type);
        int h8 = TransformType.height(type);
        int numBlocks = w8 * h8;
        int size = numBlocks * 64;
        for (int c = 0; c < 3; c++) {
            // The three channels are copied out of mem because mem is reused below for the error
            // of each channel.
            VarDctEncoder.forward(xyb[c], stride, x, y, type, mem, scratch);
            System.arraycopy(mem, 0, block, c * size, size);
        }
        // Quantizer under the area: the value itself for one block, the max
        // for two, the 16th-power mean for more.
        int bw = e.bw();
        float quantNorm;
        if (numBlocks == 1) {
            quantNorm = quant[(y / 8) * bw + x / 8];
        } else if (numBlocks == 2) {
            quantNorm = h8 == 2
                    ? Math.max(quant[(y / 8) * bw + x / 8], quant[(y / 8 + 1) * bw + x / 8])
                    : Math.max(quant[(y / 8) * bw + x / 8], quant[(y / 8) * bw + x / 8 + 1]);
        } else {
            double sum = 0;
            for (int iy = 0; iy < h8; iy++) {
                for (int ix = 0; ix < w8; ix++) {
                    double q = quant[(y / 8 + iy) * bw + x / 8 + ix];
                    // q^16
                    q *= q;
                    q *= q;
                    q *= q;
                    sum += q * q;
                }
            }
            // This is a 16th-power mean, so it stays close to the largest quantizer. For example,
            // two blocks at 1 and two at 2 give (65538 / 4)^(1/16), which is about 1.92.
            quantNorm = (float) StrictMath.pow(sum / numBlocks, 0.0625);
        }
        DequantMatrices matrices = e.matrices();
        float entropy = 0f;
        double loss = 0;
        int w = w8 * 8;
        int h = h8 * 8;
        for (int c = 0; c < 3; c++) {
            float[] matrix = matrices.matrix(type, c);
            float entropyV = 0f;
            int nonZeros = 0;
            for (int i = 0; i < size; i++) {
                // The LF slots are left out of both cost and error.
                if ((i / w < h8) && (i % w < w8)) {
                    mem[i] = 0f;
                    continue;
                }
                float in = block[c * size + i];
                // Chroma from luma removes the Y correlation from X/B.
                float inY = block[size + i] * CMAP[c];
                // Coefficients are scaled by quantNorm / matrix before rounding.
                float val = (in - inY) * (quantNorm / matrix[i]);
                // Plain rounding, no dead zone.
                int rval = Math.round(val);
                // mem keeps the rounding error of each coefficient scaled back by the matrix. The
                // LF slots stay zero.
                mem[i] = matrix[i] * (val - rval);
                int q = Math.abs(rval);
                // The square root of each magnitude serves as the per-coefficient bit cost.
                entropyV += (float) Math.sqrt(q);
                if (q != 0) {
                    nonZeros++;
                }
            }
            // Quantization error back in the pixel domain.
            if (numBlocks == 1 && type != 0) {
                // mem[0] was zeroed above as an LF slot, so lf[0] is 0 here.
                lf[0] = mem[0];
                Varblocks.transform(type, mem, 0, w, lf, 0, 1, scratch);
            } else {
                Dct.dct2d(mem, 0, w, w, h, scratch, true);
            }
            double lossC = 0;
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    int mx = x + px;
                    int my = y + py;
                    // Pixels at or right of stride, or past the end of mask1x1, add no loss.
                    if (mx >= stride || my * stride + mx >= mask1x1.length) {
                        continue;
                    }
                    // The error is weighted by the mask and raised to the 8th power, so a few
                    // large errors dominate the sum.
                    double v = Math.abs(mask1x1[my * stride + mx]) * mem[py * w + px];
                    v *= v;
                    v *= v;
                    v *= v;
                    lossC += v;
                }
            }
            loss += CHANNEL_MUL[c] * lossC;
            entropy += costDelta * entropyV;
            // With 0 non-zeros nbits is 1 and the term is zerosMul * (5 + 1). With 10 non-zeros
            // nbits is 5 and the term is zerosMul * (5 + 5).
            int nbits = ceilLog2(nonZeros + 1) + 1;
            entropy += zerosMul * (ceilLog2(nbits + 17) + nbits);
        }
        // The 8th root undoes the 8th power of each error term; the result is scaled by size and
        // divided by quantNorm.
        float lossScalar = (float) (StrictMath.pow(loss / size, 0.125) * size / quantNorm);
        return entropy * entropyMul + infoLossMul * lossScalar;
    }

    private static int ceilLog2(int x) {
        // Examples: 0 and 1 give 0, 2 gives 1, 3 and 4 give 2, and 5 gives 3.
        return x <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(x - 1);
    }

    /**
     * Sets the quantizer of each multi-block transform from the max of the
     * quant field under it; areas of four or more blocks blend that max with
     * the mean above distance 1.54138. Values are scaled by
     * 65536 / globalScale.
     */
    private static void adjustQuantField(VarDctEncoder e, float[] quant, float distance) {
        float mixer = 1f;
        if (distance > 1.54138F) {
            // At distance 2 mixer is about 0.74. From about 3.31 upward it is 0, so only the mean
            // is used.
            mixer = Math.max(0f, 1.0F - (distance - 1.54138F) * 0.56391F);
        }
        int bw = e.bw();
        float inv = 65536f / e.globalScale;
        for (int by = 0; by < e.bh(); by++) {
            for (int bx = 0; bx < bw; bx++) {
                int type = e.strategy[by * bw + bx];
                if (type < 0) {
                    continue;  // covered by another block's transform
                }
                int cw = TransformType.width(type);
                int ch = TransformType.height(type);
                // Single-block strategies keep their quant field value unchanged.
                if (cw * ch != 1) {
                    float max = quant[by * bw + bx];
                    float sum = 0f;
                    for (int iy = 0; iy < ch; iy++) {
                        for (int ix = 0; ix < cw; ix++) {
                            float q = quant[(by + iy) * bw + bx + ix];
                            sum += q;
                            max = Math.max(q, max);
                        }
                    }
                    // Mean over the area; blended in only for four or more blocks.
                    sum /= cw * ch;
                    if (cw * ch >= 4) {
                        max = max * mixer + (1f - mixer) * sum;
                    }
                    e.quantField[by * bw + bx] = VarDctEncoder.clampQuant(max * inv + 0.5f);
                }
            }
        }
    }
}
