/*
 * Reads the entropy-coded high-frequency coefficients of one group and adds them into per-channel
 * coefficient planes. It works on a copy of the pass decoder, and a preset read from the leading
 * bits selects a slice of the cluster map. Each block whose info is marked as data gets a context
 * from its HF multiplier and the LF quantizers. For each channel, a non-zero count predicted from
 * neighbouring counts is read, and then coefficients are read along the pass's scan order until
 * that count is used up.
 */
package org.drasaria.smalt.image.jxl.internal.vardct;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;

public final class CoefficientDecoder {

    /**
     * Both tables are indexed by values already divided by the varblock's block count, so one
     * table serves every varblock size.
     */
    private static final int[] FREQ_CONTEXT = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23,
            23, 23, 23, 24, 24, 24, 24, 25, 25, 25, 25, 26, 26, 26, 26, 27,
            27, 27, 27, 28, 28, 28, 28, 29, 29, 29, 29, 30, 30, 30, 30
    };
    private static final int[] NONZERO_CONTEXT = {
            0, 31, 62, 62, 93, 93, 93, 93, 123, 123, 123, 123, 152, 152, 152, 152,
            152, 152, 152, 152, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180,
            206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206,
            206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206, 206
    };

    private static final int[] CHANNEL_ORDER = {1, 0, 2}; // Y, X, B

    /**
     * Decodes coefficients for one group and adds them into coeff. blocks holds one
     * info int per 8x8 (see HfMetadata); (top,left) is the group in the block grid.
     * shift is applied to every decoded coefficient.
     */
    public static void decode(JxlBitReader br, HfPass pass, int numPresets,
                              LfGlobalVarDct globals, int[] blocks, int blockStride,
                              int left, int top, int width, int height, int[] hshift, int[] vshift,
                              int[][] lfQuant, int[] lfStride, int shift,
                              int[][] coeff, int[] coeffStride) {
        EntropyDecoder decoder = pass.decoder().copy();
        int[] qfThr = globals.qfThresholds();
        int[][] lfThr = globals.lfThresholds();
        int[] contextMap = globals.blockContextMap();
        int numClusters = globals.numBlockClusters();
        int lfIdxMul = (lfThr[0].length + 1) * (lfThr[1].length + 1) * (lfThr[2].length + 1);
        int hfIdxMul = qfThr.length + 1;

        // presetBits is the bit length of numPresets - 1, so 5 presets read 3 bits and 1 preset
        // reads none.
        int presetBits = 32 - Integer.numberOfLeadingZeros(numPresets - 1);
        if (numPresets == 1) {
            presetBits = 0;
        }
        int preset = br.readBits(presetBits);
        if (preset >= numPresets) {
            throw new MediaException.Malformed("HF preset out of range");
        }

        // Each preset owns 495 contexts per cluster: first 37·numClusters for non-zero counts,
        // then 458 per block context for coefficients, which matches ctxBase below.
        int contextSize = 495 * numClusters;
        int[] allClusters = decoder.clusterMap();
        int clusterBase = contextSize * preset;
        if (clusterBase + contextSize > allClusters.length) {
            throw new MediaException.Malformed("HF context map too small");
        }
        decoder.begin(br);
        // Each channel has one row of counts at its subsampled width. Entries still hold the
        // previous block row until they are overwritten, and the prediction reads them.
        int[][] nzRows = new int[3][];
        for (int c = 0; c < 3; c++) {
            nzRows[c] = new int[(width + (1 << hshift[c]) - 1) >> hshift[c]];
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int info = blocks[(top + y) * blockStride + (left + x)];
                if (!HfMetadata.isData(info)) {
                    continue;
                }
                int type = HfMetadata.type(info);
                int qf = HfMetadata.hfMul(info);
                int w8 = TransformType.width(type);
                int h8 = TransformType.height(type);
                int numBlocks = w8 * h8;
                int numBlocksLog = Integer.numberOfTrailingZeros(numBlocks);
                int orderId = TransformType.order(type);
                boolean transposed = TransformType.needsTranspose(type);

                // lfIdx is a mixed-radix number over channels 0, 2 and 1, where each digit counts
                // the thresholds that the channel's LF quantizer exceeds. Without lfQuant it stays
                // 0.
                int lfIdx = 0;
                if (lfQuant != null) {
                    for (int c : new int[]{0, 2, 1}) {
                        int[] thr = lfThr[c];
                        lfIdx *= thr.length + 1;
                        int lx = (left + x) >> hshift[c];
                        int ly = (top + y) >> vshift[c];
                        int q = lfQuant[c][ly * lfStride[c] + lx];
                        for (int t : thr) {
                            if (q > t) {
                                lfIdx++;
                            }
                        }
                    }
                }
                int hfIdx = 0;
                for (int t : qfThr) {
                    if (qf > t) {
                        hfIdx++;
                    }
                }

                for (int ci = 0; ci < 3; ci++) {
                    int chIdx = ci * 13 + orderId;
                    int c = CHANNEL_ORDER[ci];
                    int hs = hshift[c];
                    int vs = vshift[c];
                    int sx = x >> hs;
                    int sy = y >> vs;
                    // A subsampled channel is read only at block positions aligned to its shift
                    // where the downscaled block is data.
                    if ((hs != 0 || vs != 0) && ((sx << hs) != x || (sy << vs) != y
                            || !HfMetadata.isData(blocks[(top + sy) * blockStride + (left + sx)]))) {
                        continue;
                    }
                    int idx = (chIdx * hfIdxMul + hfIdx) * lfIdxMul + lfIdx;
                    int blockCtx = contextMap[idx];

                    int[] nz = nzRows[c];
                    int predicted;
                    // The count is predicted from the left and upper counts, or is 32 at the group
                    // origin. For example, 5 above and 8 to the left give (13 + 1) >> 1 = 7.
                    if (sy == 0) {
                        predicted = sx == 0 ? 32 : nz[sx - 1];
                    } else if (sx == 0) {
                        predicted = nz[sx];
                    } else {
                        predicted = (nz[sx] + nz[sx - 1] + 1) >> 1;
                    }
                    // Predictions of 8 and up share contexts in pairs, so nzIdx stays within the
                    // 37 count contexts.
                    int nzIdx = predicted >= 8 ? 4 + predicted / 2 : predicted;
                    int nonZeroCtx = blockCtx + nzIdx * numClusters;

                    int nonZeros = decoder.readUintClustered(br, allClusters[clusterBase + nonZeroCtx], 0);
                    // The unsigned compare also rejects negative counts; the limit is 63 per 8x8
                    // block.
                    if (Integer.compareUnsigned(nonZeros, 63 << numBlocksLog) > 0) {
                        throw new MediaException.Malformed("too many non-zero coefficients");
                    }
                    // The count per block is rounded up, so 9 non-zeros in a 4-block varblock give
                    // 3. It is stored in every column the varblock covers.
                    int nzValue = (nonZeros + numBlocks - 1) >> numBlocksLog;
                    if (sx + w8 > nz.length) {
                        throw new MediaException.Malformed("varblock outside its group");
                    }
                    for (int dx = 0; dx < w8; dx++) {
                        nz[sx + dx] = nzValue;
                    }
                    if (nonZeros == 0) {
                        continue;
                    }

                    boolean prevNonZero = nonZeros <= numBlocks * 4;
                    int[] order = pass.order(orderId, c);
                    int ctxBase = clusterBase + blockCtx * 458 + 37 * numClusters;
                    int[] target = coeff[c];
                    int stride = coeffStride[c];
                    // The first numBlocks positions of the order are skipped, and prevNonZero
                    // starts true only for at most 4 non-zeros per block.
                    for (int k = numBlocks; k < order.length; k++) {
                        int i = k - numBlocks;
                        // Example: 10 non-zeros remaining, i = 0, one block and prevNonZero give
                        // 123·2 + 1 = 247.
                        int ctx = (NONZERO_CONTEXT[(nonZeros - 1) >> numBlocksLog]
                                + FREQ_CONTEXT[i >> numBlocksLog]) * 2 + (prevNonZero ? 1 : 0);
                        if (ctx >= 458 || ctxBase + ctx >= allClusters.length) {
                            throw new MediaException.Malformed("too many zeros in a varblock");
                        }
                        int u = decoder.readUintClustered(br, allClusters[ctxBase + ctx], 0);
                        if (u == 0) {
                            prevNonZero = false;
                            continue;
                        }
                        // Zig-zag sign mapping: u = 1 gives -1, 4 gives 2 and 3 gives -2, and the
                        // value is then shifted left.
                        int value = ((u >>> 1) ^ -(u & 1)) << shift;
                        int position = order[k];
                        // The column sits in the low 16 bits and the row above them; transposed
                        // types swap the two.
                        int dx = position & 0xffff;
                        int dy = position >>> 16;
                        if (transposed) {
                            int tmp = dx;
                            dx = dy;
                            dy = tmp;
                        }
                        // Coordinates are relative to the group in the channel's subsampled grid,
                        // and values add to what coeff already holds.
                        target[(sy * 8 + dy) * stride + sx * 8 + dx] += value;
                        prevNonZero = true;
                        // Reading stops once the count is used up, so later positions stay
                        // unchanged.
                        if (--nonZeros == 0) {
                            break;
                        }
                    }
                }
            }
        }
        decoder.checkFinalState();
    }
}
