/*
 * Decodes the VarDCT part of one frame into three float planes indexed X=0, Y=1, B=2, together
 * with per-channel LF planes that hold one sample per 8x8 block. The constructor sizes every plane
 * from the chroma shifts and checks the memory budget before allocating. Per LF group,
 * readLfCoefficients dequantizes LF samples into the shared LF planes and readHfMetadata stores
 * the varblock map. finishLf then correlates and smooths the whole LF. readHfGlobal must run
 * before readPassGroup, which accumulates coefficients per pass group after its LF group's
 * metadata exists. reconstruct consumes those coefficients, dequantizes them, applies
 * chroma-from-luma, and inverse-transforms them into the planes.
 */
package org.drasaria.smalt.image.jxl.internal.vardct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.frame.LfGlobal;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularImage;
import org.drasaria.smalt.internal.limits.LimitChecks;

/**
 * Orchestrates the VarDCT parts of a frame: the LF planes (decoded
 * per LF group from modular channels), the HF metadata (varblock map,
 * adaptive quantization, color correlation), and the per-pass-group
 * HF coefficient decoding.
 */
public final class VarDctFrame {

    private final ImageHeader image;
    private final FrameHeader frame;
    private final LfGlobalVarDct globals;
    /**
     * Per-channel LF dequantization multipliers, indexed X, Y, B, shared by the LF dequantization
     * and the smoothing thresholds.
     */
    private final float[] lfDequant;
    private final MediaLimits limits;

    /**
     * Chroma subsampling per channel (index order).
     */
    private final int[] hshift = new int[3], vshift = new int[3];
    /**
     * True when any channel has a nonzero shift; it disables both color-correlation steps and
     * selects the subsampled smoothing path.
     */
    private final boolean subsampled;

    /**
     * Full 8x8 block grid, rounded to even when upsampled.
     */
    private final int blocksWide, blocksHigh;

    /**
     * Per-channel LF planes (one sample per 8x8 block).
     */
    private final float[][] lf = new float[3][];
    /**
     * LF sample counts per channel: the block grid shifted right by that channel's subsampling.
     */
    private final int[] lfWidth = new int[3];
    private final int[] lfHeight = new int[3];
    /**
     * Per-channel reconstructed planes.
     */
    private final float[][] planes = new float[3][];
    /**
     * Reconstructed plane size in pixels: eight times the channel's LF size, so it can exceed the
     * color rect by up to seven pixels.
     */
    private final int[] planeWidth = new int[3];
    private final int[] planeHeight = new int[3];

    /**
     * Per-LF-group quantized LF coefficients, one plane per channel.
     */
    private final int[][][] lfQuant;
    /**
     * Row width of each channel's quantized LF plane per LF group; the coefficient decoder
     * receives it together with lfQuant.
     */
    private final int[][] lfQuantStride;
    /**
     * Indexed by LF group and null until readHfMetadata runs; readPassGroup rejects a group whose
     * entry is still null.
     */
    private final HfMetadata[] hfMeta;
    /**
     * Indexed by pass group: allocated lazily on the first pass, reused by later passes, and set
     * back to null by reconstruct.
     */
    private final int[][][] coefficients;

    /**
     * Set only by readHfGlobal; readPassGroup and reconstruct use these fields without checking
     * them.
     */
    private DequantMatrices matrices;
    private int numPresets;
    private HfPass[] passes;

    public VarDctFrame(ImageHeader image, FrameHeader frame, LfGlobalVarDct globals,
                       float[] lfDequant, MediaLimits limits) {
        this.image = image;
        this.frame = frame;
        this.globals = globals;
        this.lfDequant = lfDequant;
        this.limits = limits;
        boolean anyHUp = false, anyVUp = false;
        // Mode 1 upsamples in both directions, 2 only horizontally and 3 only vertically, so each
        // mode sets the matching flags.
        for (var m : frame.jpegUpsampling) {
            anyHUp |= m == 1 || m == 2;
            anyVUp |= m == 1 || m == 3;
        }
        boolean sub = false;
        for (int c = 0; c < 3; c++) {
            int[] s = LfGlobal.jpegShifts(frame.jpegUpsampling, c);
            hshift[c] = s[0];
            vshift[c] = s[1];
            sub |= s[0] != 0 || s[1] != 0;
        }
        subsampled = sub;
        int cw = frame.colorWidth(), ch = frame.colorHeight();
        // Rounding to an even block count lets a channel halved by a shift still cover the grid
        // exactly. For example, colorWidth 100 gives 13 blocks, rounded to 14, so a halved channel
        // gets 7 LF samples and 56 plane pixels.
        int bw = (cw + 7) / 8, bh = (ch + 7) / 8;
        if (anyHUp) bw = (bw + 1) / 2 * 2;
        if (anyVUp) bh = (bh + 1) / 2 * 2;
        blocksWide = bw;
        blocksHigh = bh;
        // bound the total decoded-plane memory before allocating
        long planeBytes = 0;
        for (int c = 0; c < 3; c++) {
            lfWidth[c] = bw >> hshift[c];
            lfHeight[c] = bh >> vshift[c];
            planeWidth[c] = lfWidth[c] * 8;
            planeHeight[c] = lfHeight[c] * 8;
            // Each channel counts twice its pixel count, and the total is multiplied by four bytes
            // per float below. Unsubsampled 800x600 gives 3 * 480000 * 2 * 4 = 11,520,000 bytes.
            planeBytes += (long) planeWidth[c] * planeHeight[c] * 2L;
        }
        // The check comes before any plane is allocated, so an oversized frame fails without
        // reserving the memory.
        LimitChecks.checkAllocation(limits, planeBytes * 4);
        for (int c = 0; c < 3; c++) {
            lf[c] = new float[lfWidth[c] * lfHeight[c]];
            planes[c] = new float[planeWidth[c] * planeHeight[c]];
        }
        int numLf = frame.numLfGroups();
        lfQuant = new int[numLf][][];
        lfQuantStride = new int[numLf][];
        hfMeta = new HfMetadata[numLf];
        // The coefficient slots are sized by pass groups, while the other per-group arrays above
        // are sized by LF groups.
        coefficients = new int[frame.numGroups()][][];
    }

    /**
     * Pixel rectangle of the LF group within the color rect:
     * {@code [x0, y0, width, height]}.
     */
    private int[] lfGroupRect(int lfGroup) {
        // For example, with dim 2048 and two LF groups per row, group 3 starts at (2048, 2048).
        // Its width and height are clipped to what is left of the color rect, so edge groups come
        // out smaller.
        int dim = frame.lfGroupDim();
        int wide = frame.lfGroupsPerRow();
        int x0 = (lfGroup % wide) * dim, y0 = (lfGroup / wide) * dim;
        return new int[]{x0, y0, Math.min(dim, frame.colorWidth() - x0),
                Math.min(dim, frame.colorHeight() - y0)};
    }

    /**
     * Decode the LF quant image of one LF group and update its LF
     * planes.
     */
    public void readLfCoefficients(JxlBitReader br, int lfGroup, MaTree globalTree) {
        int[] rect = lfGroupRect(lfGroup);
        // Two bits select 0 to 3; the LF multiplier below is scaled by 2^(9-extraPrecision), which
        // runs from 512 down to 64.
        int extraPrecision = br.readBits(2);
        // Block counts of the group rect rounded up; for example, a 100-pixel-wide edge group gets
        // 13 LF columns.
        int w = (rect[2] + 7) / 8, h = (rect[3] + 7) / 8;
        var chs = new ArrayList<ModularChannel>(3);
        // Channels are added in the order Y, X, B, so the decoded list keeps that order and is
        // remapped below.
        for (int c : new int[]{1, 0, 2}) {
            chs.add(LfGlobal.jpegChannel(w, h, frame.jpegUpsampling, c));
        }
        var modular = ModularImage.read(br, chs, globalTree,
                image.bitDepth().bitsPerSample(), limits, true);
        modular.decode(br, 1 + lfGroup, modular.channels().size());
        List<ModularChannel> done = modular.finish();
        int[][] qc = new int[3][];
        int[] qcStride = new int[3];
        // modular channels come out as Y(1), X(0), B(2)
        qc[0] = done.get(1).data;
        qcStride[0] = done.get(1).width;
        qc[1] = done.get(0).data;
        qcStride[1] = done.get(0).width;
        qc[2] = done.get(2).data;
        qcStride[2] = done.get(2).width;
        lfQuant[lfGroup] = qc;
        lfQuantStride[lfGroup] = qcStride;
        // dequantize into this group's LF region
        int gd = frame.groupDim(), wide = frame.lfGroupsPerRow();
        int lx = lfGroup % wide, ly = lfGroup / wide;
        double dcQuant = (double) globals.globalScale() * globals.quantLf();
        for (int c = 0; c < 3; c++) {
            // With extraPrecision 0 this equals 512 * lfDequant / dcQuant, the same step smoothLf
            // uses as its threshold; each extra precision bit halves it.
            float m = (float) (((double) lfDequant[c] * (1 << (9 - extraPrecision))) / dcQuant);
            int[] plane = qc[c];
            int pStride = qcStride[c];
            // Math.max keeps a zero-width channel from dividing by zero; it then yields no rows.
            int ph = plane.length / Math.max(pStride, 1);
            int baseX = lx * (gd >> hshift[c]), baseY = ly * (gd >> vshift[c]);
            // Clipping to the remaining LF plane keeps edge groups inside the plane; a negative
            // remainder makes the loops do nothing.
            int w2 = Math.min(pStride, lfWidth[c] - baseX);
            int h2 = Math.min(ph, lfHeight[c] - baseY);
            float[] dst = lf[c];
            for (int y = 0; y < h2; y++) {
                int di = (baseY + y) * lfWidth[c] + baseX;
                int si = y * pStride;
                for (int x = 0; x < w2; x++) dst[di + x] = plane[si + x] * m;
            }
        }
    }

    /**
     * Decode the HF metadata (varblock map, quant factors, color
     * factors) of one LF group.
     */
    public void readHfMetadata(JxlBitReader br, int lfGroup, MaTree globalTree) {
        int[] rect = lfGroupRect(lfGroup);
        // Passes the group's pixel width and height, not block counts; the metadata holds the
        // varblock map that both readPassGroup and reconstruct index.
        hfMeta[lfGroup] = HfMetadata.read(br, frame, lfGroup, rect[2], rect[3],
                globals.globalScale(), image.bitDepth().bitsPerSample(), globalTree, limits);
    }

    /**
     * Use a saved LF frame ({@code kDCFrame}) as the LF planes.
     */
    public void useLfFrame(float[] x, float[] y, float[] b, int srcWidth, int srcHeight) {
        float[][] src = {x, y, b};
        for (int c = 0; c < 3; c++) {
            // The source is copied row by row with its own stride. Samples beyond the LF plane are
            // dropped, and LF samples the source doesn't reach keep whatever they held before.
            int w = Math.min(srcWidth, lfWidth[c]), h = Math.min(srcHeight, lfHeight[c]);
            for (int yy = 0; yy < h; yy++) {
                System.arraycopy(src[c], yy * srcWidth, lf[c], yy * lfWidth[c], w);
            }
        }
    }

    /**
     * Apply the global color correlation factors to the LF planes
     * (skipped for subsampled images) and smooth the LF unless the
     * frame disables it.
     */
    public void finishLf() {
        if (!subsampled) {
            // The factor is the base correlation plus the offset of the LF factor from 128,
            // divided by colorFactor. An LF factor of 128 leaves just the base correlation.
            float kx = globals.baseCorrelationX()
                    + (float) (globals.xFactorLf() - 128) / globals.colorFactor();
            float kb = globals.baseCorrelationB()
                    + (float) (globals.bFactorLf() - 128) / globals.colorFactor();
            float[] x = lf[0], y = lf[1], b = lf[2];
            // All three LF planes have the same length here because nothing is subsampled, so one
            // index serves all of them.
            for (int i = 0; i < y.length; i++) {
                float yv = y[i];
                x[i] += kx * yv;
                b[i] += kb * yv;
            }
        }
        // Smoothing runs after correlation, so it sees the corrected X and B values; it needs
        // every LF group already decoded.
        if (!frame.hasFlag(128L)) smoothLf();
    }

    // The LFSmoothing constants of the spec.
    private static final float W_SELF = 0.052262735f, W_SIDE = 0.2034514f, W_DIAG = 0.03348292f;

    private void smoothLf() {
        double dcQuant = (double) globals.globalScale() * globals.quantLf();
        // Per-channel thresholds: the LF quantization step at extraPrecision 0. The gap below
        // divides by them to measure change in quantization steps.
        float lfX = (float) (512.0 * lfDequant[0] / dcQuant);
        float lfY = (float) (512.0 * lfDequant[1] / dcQuant);
        float lfB = (float) (512.0 * lfDequant[2] / dcQuant);
        int maxW = Math.max(lfWidth[0], Math.max(lfWidth[1], lfWidth[2]));
        int maxH = Math.max(lfHeight[0], Math.max(lfHeight[1], lfHeight[2]));
        // A plane two samples wide or high has no interior sample to smooth.
        if (maxW <= 2 || maxH <= 2) return;
        if (subsampled) {
            smoothLfSubsampled(maxW, maxH, lfX, lfY, lfB);
            return;
        }
        float[] lfChX = lf[0], lfChY = lf[1], lfChB = lf[2];
        // Without subsampling all three LF planes share these dimensions, so one index works for
        // every channel.
        int w = maxW, h = maxH;
        // Vertical sums are taken before any update, so the up and down neighbors are always the
        // original values, even though the planes are rewritten in place.
        float[] vX = verticalSums(lfChX, w, h);
        float[] vY = verticalSums(lfChY, w, h);
        float[] vB = verticalSums(lfChB, w, h);
        for (int y = 1; y < h - 1; y++) {
            int row = y * w, rowv = (y - 1) * w;
            // selfX starts as column 0, the left neighbor of x=1, and then carries each sample's
            // pre-update value to the next column. The right neighbor i+1 is not yet updated, so
            // every neighbor is an original value.
            float selfX = lfChX[row], selfY = lfChY[row], selfB = lfChB[row];
            for (int x = 1; x < w - 1; x++) {
                int i = row + x, v = rowv + x;
                float mx = W_SELF * lfChX[i] + W_SIDE * (selfX + lfChX[i + 1] + vX[v])
                        + W_DIAG * (vX[v - 1] + vX[v + 1]);
                float my = W_SELF * lfChY[i] + W_SIDE * (selfY + lfChY[i + 1] + vY[v])
                        + W_DIAG * (vY[v - 1] + vY[v + 1]);
                float mb = W_SELF * lfChB[i] + W_SIDE * (selfB + lfChB[i + 1] + vB[v])
                        + W_DIAG * (vB[v - 1] + vB[v + 1]);
                // The gap is the largest change across the three channels, in quantization steps,
                // and never below 0.5. A gap of 0.5 gives weight 1 and full replacement, 0.6 gives
                // 0.6, and 0.75 or more gives 0 and leaves the sample unchanged.
                float gap = Math.max(0.5f, Math.max(Math.abs(mx - lfChX[i]) / lfX,
                        Math.max(Math.abs(my - lfChY[i]) / lfY, Math.abs(mb - lfChB[i]) / lfB)));
                float gapW = Math.max(3f - 4f * gap, 0f);
                // The original value is saved before being overwritten, because it is the next
                // column's left neighbor.
                selfX = lfChX[i];
                selfY = lfChY[i];
                selfB = lfChB[i];
                lfChX[i] = (mx - lfChX[i]) * gapW + lfChX[i];
                lfChY[i] = (my - lfChY[i]) * gapW + lfChY[i];
                lfChB[i] = (mb - lfChB[i]) * gapW + lfChB[i];
            }
        }
    }

    /**
     * Entry (y, x) is row y plus row y+2, the vertical neighbors of row y+1; the output has h-2
     * rows, so h must exceed 2.
     */
    private static float[] verticalSums(float[] plane, int w, int h) {
        float[] out = new float[w * (h - 2)];
        for (int y = 0; y < h - 2; y++) {
            int r1 = y * w, r2 = (y + 2) * w, d = y * w;
            for (int x = 0; x < w; x++) out[d + x] = plane[r1 + x] + plane[r2 + x];
        }
        return out;
    }

    /**
     * LfSmoothing with chroma upscaling onto the maximum LF image
     * dimensions, as the generic spec algorithm for subsampled LF.
     */
    private void smoothLfSubsampled(int w, int h, float lfX, float lfY, float lfB) {
        for (int c = 0; c < 3; c++) {
            // If any channel is two samples wide or high or less, no channel is smoothed at all.
            if (lfWidth[c] <= 2 || lfHeight[c] <= 2) return;
        }
        // weighted averages of each channel's interior samples
        float[][] wa = new float[3][];
        // The averages are computed from unmodified planes before any write. Entry (y, x) belongs
        // to center sample (y+1, x+1), so later writes never feed into other averages.
        for (int c = 0; c < 3; c++) {
            int cw = lfWidth[c], ch = lfHeight[c];
            float[] src = lf[c], out = new float[(cw - 2) * (ch - 2)];
            for (int y = 0; y < ch - 2; y++) {
                for (int x = 0; x < cw - 2; x++) {
                    int r0 = y * cw + x, r1 = (y + 1) * cw + x, r2 = (y + 2) * cw + x;
                    float vals0 = src[r1 + 1];
                    float vals1 = src[r0 + 1] + src[r1] + src[r1 + 2] + src[r2 + 1];
                    float vals2 = src[r0] + src[r0 + 2] + src[r2] + src[r2 + 2];
                    out[y * (cw - 2) + x] = W_SELF * vals0 + W_SIDE * vals1 + W_DIAG * vals2;
                }
            }
            wa[c] = out;
        }
        // cachedRow starts at 0. Row 0 is always a margin row, so the first processed row always
        // triggers a copy.
        int[] cachedRow = new int[3];
        float[][] lfChCurr = new float[3][];
        for (int c = 0; c < 3; c++) lfChCurr[c] = new float[lfWidth[c]];
        float[] lfTh = {lfX, lfY, lfB}; // X->X, Y->Y, B->B
        for (int y = 0; y < h; y++) {
            int[] ySmall = new int[3];
            boolean yMargin = false;
            for (int c = 0; c < 3; c++) {
                ySmall[c] = y >> vshift[c];
                if (ySmall[c] == 0 || ySmall[c] == lfHeight[c] - 1) yMargin = true;
            }
            // A full-resolution row is skipped when any channel sits on its border row, because
            // the averages exist only for interior samples.
            if (yMargin) continue;
            for (int c = 0; c < 3; c++) {
                if (cachedRow[c] != ySmall[c]) {
                    // A row is copied only when it first maps to a new LF row. Full-resolution
                    // rows that share a halved LF row therefore read its values from before
                    // smoothing, even after earlier writes.
                    System.arraycopy(lf[c], ySmall[c] * lfWidth[c], lfChCurr[c], 0, lfWidth[c]);
                }
                cachedRow[c] = ySmall[c];
            }
            for (int x = 0; x < w; x++) {
                int[] xSmall = new int[3];
                boolean xMargin = false;
                for (int c = 0; c < 3; c++) {
                    xSmall[c] = x >> hshift[c];
                    if (xSmall[c] == 0 || xSmall[c] == lfWidth[c] - 1) xMargin = true;
                }
                if (xMargin) continue;
                float[] cx = new float[3], cwa = new float[3];
                float gap = 0.5f;
                for (int c = 0; c < 3; c++) {
                    cx[c] = lfChCurr[c][xSmall[c]];
                    cwa[c] = wa[c][(ySmall[c] - 1) * (lfWidth[c] - 2) + xSmall[c] - 1];
                    // The gap combines all three channels at the same full-resolution position, so
                    // one channel's large change holds back the smoothing of all of them.
                    gap = Math.max(gap, Math.abs(cwa[c] - cx[c]) / lfTh[c]);
                }
                float gapW = Math.max(3f - 4f * gap, 0f);
                for (int c = 0; c < 3; c++) {
                    // Each LF sample is written only at the first full-resolution position that
                    // maps to it, so it is updated exactly once. With vshift 1, row 3 is written
                    // at y=6 and skipped at y=7.
                    boolean scanAligned = (ySmall[c] << vshift[c]) == y && (xSmall[c] << hshift[c]) == x;
                    if (!scanAligned) continue;
                    lf[c][ySmall[c] * lfWidth[c] + xSmall[c]] = cx[c] + (cwa[c] - cx[c]) * gapW;
                }
            }
        }
    }

    /**
     * Decode the HF global section: dequant matrices, the number of
     * presets, and the passes.
     */
    public void readHfGlobal(JxlBitReader br, MaTree globalTree) {
        matrices = DequantMatrices.read(br, image.bitDepth().bitsPerSample(),
                frame.numLfGroups(), globalTree, limits);
        int numGroups = frame.numGroups();
        // bits is ceil(log2(numGroups)); for example, 5 groups give 32 - 29 = 3 bits, so
        // numPresets ranges from 1 to 8.
        int bits = Integer.SIZE - Integer.numberOfLeadingZeros(numGroups - 1);
        if (numGroups == 1) bits = 0;
        numPresets = br.readBits(bits) + 1;
        // Each pass reads its own HfPass, and readPassGroup selects it by pass index.
        passes = new HfPass[frame.numPasses];
        for (int p = 0; p < frame.numPasses; p++) {
            passes[p] = HfPass.read(br, numPresets, globals.numBlockClusters());
        }
    }

    /**
     * Pixel rectangle of a pass group within channel {@code c} of the
     * color rect: {@code [x0, y0, width, height]} (clipped to the
     * plane bounds for subsampled channels).
     */
    private int[] groupRect(int group, int c) {
        int wide = frame.groupsPerRow(), gd = frame.groupDim();
        // For example, with groupDim 256 and hshift 1, the group is 128 wide, so group column 2
        // starts at x0 256. The size clamps to 0 when the start lies beyond the plane.
        int gw = gd >> hshift[c], gh = gd >> vshift[c];
        int x0 = (group % wide) * gw, y0 = (group / wide) * gh;
        return new int[]{x0, y0, Math.max(0, Math.min(gw, planeWidth[c] - x0)),
                Math.max(0, Math.min(gh, planeHeight[c] - y0))};
    }

    /**
     * Decode the HF coefficients of one pass group (accumulating
     * across passes).
     */
    public void readPassGroup(JxlBitReader br, int pass, int group) {
        int lfGroup = frame.lfGroupOfGroup(group);
        HfMetadata meta = hfMeta[lfGroup];
        if (meta == null) {
            throw new MediaException.Malformed("pass group before its LF group");
        }
        int wide = frame.groupsPerRow();
        // The group's position is taken modulo 8 in each axis and stepped by 32 blocks, giving its
        // block offset within the LF group's varblock map.
        int groupX = (group % wide) % 8, groupY = (group / wide) % 8;
        int bx = groupX * 32, by = groupY * 32;
        // the varblock rows belonging to this 32x32 coefficient area
        int gw = Math.min(meta.blockWidth() - bx, 32);
        int gh = Math.min(meta.blockHeight() - by, 32);
        // Groups that fall outside the varblock map return before any coefficient storage is
        // allocated.
        if (gw <= 0 || gh <= 0) return;
        // a new coefficient region starts accumulating across passes
        int[][] co = coefficients[group];
        int[] stride = new int[3];
        // The first pass allocates zeroed per-channel storage sized by groupRect; later passes
        // reuse it, so the decoder adds onto earlier passes' values.
        if (co == null) {
            co = new int[3][];
            for (int c = 0; c < 3; c++) {
                int[] rect = groupRect(group, c);
                co[c] = new int[rect[2] * rect[3]];
            }
            coefficients[group] = co;
        }
        for (int c = 0; c < 3; c++) stride[c] = groupRect(group, c)[2];
        // Passes with no passShift entry use shift 0.
        int shift = pass < frame.passShift.length ? frame.passShift[pass] : 0;
        CoefficientDecoder.decode(br, passes[pass], numPresets, globals,
                meta.blocks(), meta.blockWidth(), bx, by, gw, gh,
                hshift, vshift, lfQuant[lfGroup], lfQuantStride[lfGroup],
                shift, co, stride);
    }

    /**
     * Dequantize + inverse-transform all varblocks of one pass group
     * and write the result into the XYB planes. Requires the group's LF
     * region already dequantized.
     */
    public void reconstruct(int group) {
        int lfGroup = frame.lfGroupOfGroup(group);
        HfMetadata meta = hfMeta[lfGroup];
        int wide = frame.groupsPerRow();
        int groupX = (group % wide) % 8;
        int groupY = (group / wide) % 8;
        int bx = groupX * 32, by = groupY * 32;
        // Without metadata the group's plane region is left untouched.
        if (meta == null) return;
        int gw = Math.min(meta.blockWidth() - bx, 32);
        int gh = Math.min(meta.blockHeight() - by, 32);
        if (gw <= 0 || gh <= 0) return;
        int[][] co = coefficients[group];
        // The slot is cleared before use. A second reconstruct of the group therefore finds no
        // coefficients, clears the region, and skips dequantization.
        coefficients[group] = null; // release the coefficients once consumed
        int[][] regions = new int[3][];
        for (int c = 0; c < 3; c++) regions[c] = groupRect(group, c);
        int[] blocks = meta.blocks();
        int blockStride = meta.blockWidth();
        ImageHeader.OpsinInverse oim = image.opsinInverse();
        // For example, xQmScale 3 gives 0.8 and xQmScale 2 gives 1; Y always keeps scale 1.
        float[] qmScale = {
                (float) StrictMath.pow(0.8, frame.xQmScale - 2),
                1f,
                (float) StrictMath.pow(0.8, frame.bQmScale - 2)
        };
        float biasNum = oim.quantBiasNumerator();
        // dequantize into the planes
        for (int c = 0; c < 3; c++) {
            int[] rect = regions[c];
            float[] plane = planes[c];
            int pw = planeWidth[c];
            int rx0 = rect[0], ry0 = rect[1];
            int base = ry0 * pw + rx0;
            // clear the group's region
            for (int y = 0; y < rect[3]; y++) {
                Arrays.fill(plane, base + y * pw, base + y * pw + rect[2], 0f);
            }
            if (co == null) continue;
            int[] coeff = co[c];
            float[] bias = oim.quantBias();
            float bi = bias[c];
            int hs = hshift[c], vs = vshift[c];
            for (int j = 0; j < gh; j++) {
                for (int i = 0; i < gw; i++) {
                    int x = bx + i, y = by + j;
                    int info = blocks[y * blockStride + x];
                    // Only entries marked as data start a transform; every other map entry is
                    // skipped here and in the transform loop.
                    if (!HfMetadata.isData(info)) {
                        continue;
                    }
                    int hx = i >> hs, vy = j >> vs;
                    // subsampled channels run once per 2x2 corner group
                    if (hs != 0 || vs != 0) {
                        if (hx << hs != i || vy << vs != j
                                || !HfMetadata.isData(blocks[(by + vy) * blockStride + bx + hx])) {
                            continue;
                        }
                    }
                    int type = HfMetadata.type(info);
                    int hfMul = HfMetadata.hfMul(info);
                    int tw = TransformType.width(type) * 8, th = TransformType.height(type) * 8;
                    // For example, globalScale 32768 with hfMul 2 gives 65536/65536 = 1 before
                    // qmScale.
                    float mul = (65536f / ((float) globals.globalScale() * hfMul)) * qmScale[c];
                    float[] quant = matrices.matrix(type, c);
                    int bx0 = hx * 8, by0 = vy * 8;
                    for (int r = 0; r < th; r++) {
                        int rowCoeff = (by0 + r) * rect[2] + bx0;
                        int rowOut = base + (by0 + r) * pw + bx0;
                        int qoff = r * tw;
                        for (int s = 0; s < tw; s++) {
                            float q = coeff[rowCoeff + s];
                            // Values with magnitude at most 1 are scaled by the channel's bias.
                            // Larger ones move toward zero by biasNum/q, so with biasNum 0.15, q=3
                            // becomes 2.95 and q=-3 becomes -2.95.
                            float v = Math.abs(q) <= 1f ? q * bi : q - biasNum / q;
                            plane[rowOut + s] = v * quant[qoff + s] * mul;
                        }
                    }
                }
            }
        }
        // color correlation applies in the coefficient (DCT) domain
        // (non-subsampled only)
        if (!subsampled) chromaFromLuma(group, meta, regions[0]);
        // inverse transform every block
        float[] scratch = new float[1024];
        for (int c = 0; c < 3; c++) {
            int[] rect = regions[c];
            float[] plane = planes[c];
            int pw = planeWidth[c];
            int base = rect[1] * pw + rect[0];
            int hs = hshift[c], vs = vshift[c];
            float[] lfc = lf[c];
            // The region origin converted to LF sample coordinates, since each LF sample covers
            // one 8x8 block.
            int lw = lfWidth[c], lx0 = rect[0] / 8, ly0 = rect[1] / 8;
            for (int j = 0; j < gh; j++) {
                for (int i = 0; i < gw; i++) {
                    int x = bx + i, y = by + j;
                    int info = blocks[y * blockStride + x];
                    if (!HfMetadata.isData(info)) {
                        continue;
                    }
                    int hx = i >> hs, vy = j >> vs;
                    if (hs != 0 || vs != 0) {
                        if (hx << hs != i || vy << vs != j
                                || !HfMetadata.isData(blocks[(by + vy) * blockStride + bx + hx])) {
                            continue;
                        }
                    }
                    // The block's top-left offset in the plane; the LF index passed alongside is
                    // computed with the same hx and vy.
                    int off = base + (vy * 8) * pw + hx * 8;
                    Varblocks.transform(HfMetadata.type(info), plane, off, pw,
                            lfc, (ly0 + vy) * lw + lx0 + hx, lw, scratch);
                }
            }
        }
    }

    /**
     * Add the chroma-from-luma correlation onto the X/B planes of one
     * pass group, using the group's 64x64 correlation factors.
     */
    private void chromaFromLuma(int group, HfMetadata meta, int[] rect) {
        int wide = frame.groupsPerRow(), gd = frame.groupDim();
        // Tile offset in 64-pixel units; for example, groupDim 256 at column 3 gives 3 * 256 / 64
        // = 12.
        int baseCx = ((group % wide) % 8) * gd / 64;
        int baseCy = ((group / wide) % 8) * gd / 64;
        int pw = planeWidth[0];
        int base = rect[1] * pw + rect[0];
        float[] x = planes[0], y = planes[1], b = planes[2];
        float colorFactor = globals.colorFactor();
        int cflWidth = meta.cflWidth();
        for (int r = 0; r < rect[3]; r++) {
            // For example, r = 130 uses tile row baseCy + 2.
            int cy = baseCy + r / 64; // 64 rows per correlation tile
            int cflRow = cy * cflWidth;
            for (int c64 = 0; c64 * 64 < rect[2]; c64++) {
                int col = cflRow + baseCx + c64;
                float kx = globals.baseCorrelationX() + meta.xFromY()[col] / colorFactor;
                float kb = globals.baseCorrelationB() + meta.bFromY()[col] / colorFactor;
                // The last tile of a row is clipped to the region width, so a region 100 wide has
                // tiles 0-63 and 64-99.
                int hi = Math.min(rect[2], c64 * 64 + 64);
                for (int ix = c64 * 64; ix < hi; ix++) {
                    int i = base + r * pw + ix;
                    float yv = y[i];
                    x[i] += kx * yv;
                    b[i] += kb * yv;
                }
            }
        }
    }

    public float[][] planes() {
        // Returns the internal arrays themselves, so the caller sees later reconstructions and its
        // writes change this frame's planes.
        return planes;
    }

    public float[] lfPlane(int c) {
        // Returns the live LF array, which smoothing and reconstruction keep using.
        return lf[c];
    }

    public int lfWidth(int c) {
        return lfWidth[c];
    }

    public int planeWidth(int c) {
        return planeWidth[c];
    }

    public int hshift(int c) {
        return hshift[c];
    }

    public int vshift(int c) {
        return vshift[c];
    }

    public HfMetadata hfMetadata(int lfGroup) {
        return hfMeta[lfGroup];
    }
}
