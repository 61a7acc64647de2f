/*
 * Decodes one frame stage by stage: the global LF section, every LF group, the global HF section,
 * each pass over all groups, and then VarDCT reconstruction. The VarDCT state and modular group
 * state are built before the group loops. Tasks for different group indices share them and may run
 * in parallel, while the stages keep this fixed order. The public overloads only fill in defaults
 * for coefficientsOnly, maxPasses and bounded.
 */
package org.drasaria.smalt.image.jxl.internal.frame;

import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.vardct.VarDctFrame;
import org.drasaria.smalt.internal.limits.LimitChecks;
import org.drasaria.smalt.internal.task.ParallelBands;

/** Decodes one frame: reads each section from its bit reader and reconstructs the pixels. */
public final class FrameDecoder {

    public static DecodedFrame decode(Sections sections, ImageHeader image, FrameHeader frame,
                                      float[][] lfFrame, int lfWidth, int lfHeight, MediaLimits limits) {
        return decode(sections, image, frame, lfFrame, lfWidth, lfHeight, limits, false);
    }

    public static DecodedFrame decode(Sections sections, ImageHeader image, FrameHeader frame,
                                      float[][] lfFrame, int lfWidth, int lfHeight,
                                      MediaLimits limits, boolean coefficientsOnly) {
        return decode(sections, image, frame, lfFrame, lfWidth, lfHeight, limits, coefficientsOnly, frame.numPasses);
    }

    public static DecodedFrame decode(Sections sections, ImageHeader image, FrameHeader frame,
                                      float[][] lfFrame, int lfWidth, int lfHeight, MediaLimits limits,
                                      boolean coefficientsOnly, int maxPasses) {
        return decode(sections, image, frame, lfFrame, lfWidth, lfHeight, limits,
                coefficientsOnly, maxPasses, false);
    }

    /** Decodes in bounded mode, without an LF frame. */
    public static DecodedFrame decodeBounded(Sections sections, ImageHeader image, FrameHeader frame,
                                             MediaLimits limits) {
        // No LF frame is passed, so a frame with flag 32 fails with Malformed.
        return decode(sections, image, frame, null, 0, 0, limits, false, frame.numPasses, true);
    }

    private static DecodedFrame decode(Sections sections, ImageHeader image, FrameHeader frame,
                                       float[][] lfFrame, int lfWidth, int lfHeight, MediaLimits limits,
                                       boolean coefficientsOnly, int maxPasses, boolean bounded) {
        LimitChecks.checkPicture(limits, frame.width, frame.height);
        LfGlobal lfGlobal = LfGlobal.read(sections.lfGlobal(), image, frame, limits, bounded);
        MaTree tree = lfGlobal.globalTree();
        int bitDepth = image.bitDepth().bitsPerSample();

        // Null when the global section has no modular image, and then no modular group decoding
        // runs.
        ModularGroups groups = lfGlobal.modular() == null ? null
                : new ModularGroups(lfGlobal.modular(), lfGlobal.modularGlobalEnd(), frame, tree, bitDepth, limits,
                bounded);
        VarDctFrame varDct = null;
        // With flag 32, LF values come from lfFrame, so per-group LF coefficient reading and
        // finishLf are skipped.
        boolean useLfFrame = frame.hasFlag(32L);
        if (frame.encoding == 0) {
            varDct = new VarDctFrame(image, frame, lfGlobal.varDct(), lfGlobal.lfDequant(), limits);
            if (useLfFrame) {
                if (lfFrame == null) {
                    throw new MediaException.Malformed("frame uses a missing LF frame");
                }
                varDct.useLfFrame(lfFrame[0], lfFrame[1], lfFrame[2], lfWidth, lfHeight);
            }
        }

        // varDct is assigned conditionally and so is not effectively final. vd is the copy that
        // the lambdas capture.
        VarDctFrame vd = varDct;
        boolean single = sections.isSingle();
        int numLf = frame.numLfGroups();
        run(single, numLf, index -> {
            JxlBitReader br = sections.lfGroup(index);
            // Each LF group's reader is consumed in this order: LF coefficients, then modular LF
            // data, then HF metadata.
            if (vd != null && !useLfFrame) {
                vd.readLfCoefficients(br, index, tree);
            }
            if (groups != null) {
                groups.decodeLfGroup(br, index);
            }
            if (vd != null) {
                vd.readHfMetadata(br, index, tree);
            }
        });
        if (vd != null) {
            if (!useLfFrame) {
                vd.finishLf();
            }
            vd.readHfGlobal(sections.hfGlobal(), tree);
        }

        int numGroups = frame.numGroups();
        int passes = frame.numPasses;
        // Passes are cut to maxPasses, with a negative value treated as 0. This happens only when
        // there are no modular groups or they report completion after that many. With 3 passes,
        // maxPasses 1 and no modular data, one pass is decoded; if the groups are incomplete after
        // one, all three are decoded.
        if (maxPasses < passes && (groups == null || groups.completeAfter(Math.max(maxPasses, 0)))) {
            passes = Math.max(maxPasses, 0);
        }
        // Passes run one after another, and only the groups within a pass may run in parallel.
        for (int p = 0; p < passes; p++) {
            int pass = p;
            run(single, numGroups, index -> {
                JxlBitReader br = sections.passGroup(pass, index);
                if (vd != null) {
                    vd.readPassGroup(br, pass, index);
                }
                if (groups != null) {
                    groups.decodePassGroup(br, pass, index);
                }
            });
        }
        // With coefficientsOnly, the coefficients are left without reconstruction.
        if (vd != null && !coefficientsOnly) {
            run(single, numGroups, vd::reconstruct);
        }
        List<ModularChannel> modular = lfGlobal.finishModular();
        // passes holds the number of passes actually decoded.
        return new DecodedFrame(frame, lfGlobal, varDct, modular, passes);
    }

    /**
     * Runs inline for single-stream sections or at most one task. Otherwise the indices go to
     * ParallelBands.
     */
    private static void run(boolean single, int count, ParallelBands.Band task) {
        if (single || count <= 1) {
            for (int i = 0; i < count; i++) {
                task.run(i);
            }
        } else {
            ParallelBands.run(count, task);
        }
    }
}
