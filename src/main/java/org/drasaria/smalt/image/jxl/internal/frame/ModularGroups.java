/*
 * Decodes the modular channels from index start onward, group by group. The constructor assigns
 * each such channel either to LF groups (-1) or to the first pass whose shift interval contains
 * the smaller of its two shifts. It rejects negative shifts and shifts that would leave a
 * zero-sized group. decodeLfGroup and decodePassGroup turn a group index into grid coordinates and
 * a stream index, then hand off to decodeRegion. decodeRegion reads a sub-image of clipped
 * rectangles for that pass's channels with the shared global tree and copies its rows back into
 * the full channels.
 */
package org.drasaria.smalt.image.jxl.internal.frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularImage;

/**
 * Decoding of the frame's modular channels that are split into groups. Channels before {@code start} are left to
 * {@link ModularImage}; every further channel is assigned to the range it completes at: an LF group for channels
 * shifted by at least 3 in both directions, otherwise the pass whose shift range covers the channel, and is decoded
 * region-by-region as those groups are decoded.
 */
public final class ModularGroups {

    private final ModularImage image;
    private final FrameHeader frame;
    private final MaTree globalTree;
    private final int bitDepth;
    private final MediaLimits limits;
    private final boolean bounded;

    /**
     * Index of the first channel handled here; passOf entries below it stay 0 and every loop
     * starts from it.
     */
    private final int start;

    /** Pass that completes each channel, or -1 for channels decoded in LF groups. */
    private final int[] passOf;

    /**
     * Pool of pruned-tree work objects; each region decode borrows one and always returns it, so
     * later decodes reuse it instead of allocating.
     */
    private final Queue<MaTree.Pruned> idle = new ConcurrentLinkedQueue<>();

    public ModularGroups(ModularImage image, int start, FrameHeader frame, MaTree globalTree, int bitDepth,
            MediaLimits limits, boolean bounded) {
        this.image = image;
        this.frame = frame;
        this.globalTree = globalTree;
        this.bitDepth = bitDepth;
        this.limits = limits;
        this.bounded = bounded;
        this.start = start;
        List<ModularChannel> channels = image.channels();
        this.passOf = new int[channels.size()];
        TreeMap<Integer, int[]> passes = frame.passShifts();
        int dim = frame.groupDim();
        for (int i = start; i < channels.size(); i++) {
            ModularChannel channel = channels.get(i);
            // A negative shift is only allowed for channels before start.
            if (channel.hshift < 0 || channel.vshift < 0) {
                throw new MediaException.Malformed("meta channel outside the global modular prefix");
            }
            // Only channels shifted by at least 3 in both directions go to LF groups; otherwise
            // the smaller shift selects the pass.
            if (channel.hshift < 3 || channel.vshift < 3) {
                int shift = Math.min(channel.hshift, channel.vshift);
                // The -2 sentinel stays negative when no [min, max) interval contains the shift.
                // Entries are visited in ascending pass order, so with 0→[0,2) and 1→[2,4) a shift
                // of 2 picks pass 1.
                int pass = -2;
                for (Map.Entry<Integer, int[]> e : passes.entrySet()) {
                    if (shift >= e.getValue()[0] && shift < e.getValue()[1]) {
                        pass = e.getKey();
                        break;
                    }
                }
                if (pass < 0) {
                    throw new MediaException.Malformed("no pass completes a modular channel");
                }
                // A shift that empties the group, such as dim 256 with shift 9, would give
                // zero-sized regions in decodeRegion.
                if (dim >> channel.hshift == 0 || dim >> channel.vshift == 0) {
                    throw new MediaException.Malformed("channel shift too large for its group");
                }
                passOf[i] = pass;
            } else {
                // LF groups span eight times the group size, so 3 is taken off each shift; dim 256
                // with hshift 3 gives 256 columns per LF group.
                if (dim >> (channel.hshift - 3) == 0 || dim >> (channel.vshift - 3) == 0) {
                    throw new MediaException.Malformed("channel shift too large for its LF group");
                }
                passOf[i] = -1;
            }
        }
    }

    /**
     * Decodes the part of the modular data an LF group completes.
     */
    public void decodeLfGroup(JxlBitReader br, int lfGroup) {
        int perRow = frame.lfGroupsPerRow();
        // LF groups are numbered row-major over the LF-group grid.
        int gx = lfGroup % perRow;
        int gy = lfGroup / perRow;
        int dim = frame.groupDim();
        // extraShift 3 makes the region eight times larger per side. With 4 LF groups, LF group 2
        // uses stream 1 + 4 + 2 = 7.
        decodeRegion(br, -1, gx, gy, dim, 3, 1 + frame.numLfGroups() + lfGroup);
    }

    /**
     * Decodes the part of the modular data a pass group completes.
     */
    public void decodePassGroup(JxlBitReader br, int pass, int group) {
        int perRow = frame.groupsPerRow();
        int gx = group % perRow;
        int gy = group / perRow;
        // With 2 LF groups and 16 groups, pass 1 group 5 uses stream 1 + 6 + 17 + 16 + 5 = 45.
        int stream = 1 + 3 * frame.numLfGroups() + 17 + pass * frame.numGroups() + group;
        decodeRegion(br, pass, gx, gy, frame.groupDim(), 0, stream);
    }

    /**
     * Pass -1 selects LF-group channels; the three lists stay index-aligned, so entry k describes
     * the same channel in each.
     */
    private void decodeRegion(JxlBitReader br, int pass, int gx, int gy, int dim, int extraShift, int streamIndex) {
        List<ModularChannel> channels = image.channels();
        List<Integer> indices = new ArrayList<>();
        List<int[]> regions = new ArrayList<>();
        List<ModularChannel> rects = new ArrayList<>();
        for (int i = start; i < channels.size(); i++) {
            if (passOf[i] != pass) {
                continue;
            }
            ModularChannel channel = channels.get(i);
            // Region extent in channel samples; dim 256, hshift 1 and extraShift 0 give 128
            // columns.
            int goutH = dim >> (channel.hshift - extraShift);
            int goutV = dim >> (channel.vshift - extraShift);
            // A long multiply keeps large grid positions from overflowing before the comparison
            // with the channel size.
            long x0 = (long) gx * goutH;
            long y0 = (long) gy * goutV;
            if (x0 >= channel.width || y0 >= channel.height) {
                continue;
            }
            // Edge regions are clipped: width 300, goutH 128 and gx 2 give x0 256 and w 44.
            int w = (int) Math.min(goutH, channel.width - x0);
            int h = (int) Math.min(goutV, channel.height - y0);
            if (w == 0 || h == 0) {
                continue;
            }
            indices.add(i);
            regions.add(new int[]{(int) x0, (int) y0, w, h});
            rects.add(new ModularChannel(w, h, channel.hshift, channel.vshift));
        }
        // When no channel touches this region, nothing is read from br.
        if (rects.isEmpty()) {
            return;
        }
        ModularImage sub = ModularImage.read(br, rects, globalTree, bitDepth, limits, true, bounded);
        MaTree.Pruned pruned = idle.poll();
        if (pruned == null) {
            pruned = new MaTree.Pruned();
        }
        try {
            // The finally block returns the work object to the pool even when decoding throws.
            sub.decode(br, streamIndex, sub.channels().size(), pruned);
        } finally {
            idle.add(pruned);
        }
        // The decoded channels come back in rects order, which is what matches them to indices and
        // regions by k.
        List<ModularChannel> decoded = sub.finish();
        for (int k = 0; k < indices.size(); k++) {
            ModularChannel target = channels.get(indices.get(k));
            int[] r = regions.get(k);
            ModularChannel source = decoded.get(k);
            for (int y = 0; y < r[3]; y++) {
                // Row y of the w-wide block lands at row y0 + y, column x0 of the target's
                // row-major data.
                System.arraycopy(source.data, y * r[2], target.data, (r[1] + y) * target.width + r[0], r[2]);
            }
        }
    }

    /**
     * Whether every group channel is final after {@code passes} passes.
     */
    public boolean completeAfter(int passes) {
        // A channel counts as final if its pass is below passes or it is residual; LF channels
        // (-1) always count, so passes 2 accepts channels of passes -1, 0 and 1.
        List<ModularChannel> channels = image.channels();
        for (int i = start; i < passOf.length; i++) {
            if (passOf[i] >= passes && !channels.get(i).residual) {
                return false;
            }
        }
        return true;
    }
}
