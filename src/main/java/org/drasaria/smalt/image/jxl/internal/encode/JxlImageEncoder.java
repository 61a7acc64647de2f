/*
 * Turns caller pixel planes into an image header and the sections of one frame, handed to
 * CodestreamWriter. header derives the ImageHeader. writeHeaders puts it, plus an optional ICC
 * profile, at the tail of a BitWriterChain and byte-aligns. writeLosslessFrame or writeLossyFrame
 * then appends a frame after setting coding fields on the caller's HeaderWriter.Frame. The
 * lossless path sends all planes through ModularFrameEncoder; the lossy path converts color to XYB
 * for VarDctEncoder and codes extra channels as Modular streams in the same ModularEncoder.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.image.jxl.internal.header.BitDepth;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.header.UpsamplingWeights;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularEncoder;
import org.drasaria.smalt.image.jxl.internal.vardct.VarDctEncoder;

/**
 * Pixel planes to image header and frame-stream assembly.
 */
public final class JxlImageEncoder {

    /**
     * Input planes.
     *
     * @param color color channels, each of length width*height
     * @param extra extra channels, each of length width*height
     */
    public record Source(
            int width, int height,
            List<int[]> color,
            BitDepth depth,
            List<int[]> extra,
            List<ExtraChannelInfo> extraInfo,
            ColorEncoding colorEncoding,
            byte[] icc,
            int orientation
    ) {}

    public static ImageHeader header(Source s, boolean xyb, ImageHeader.Animation animation, ImageHeader.ToneMapping toneMapping) {
        // The flag holds only when every extra channel has integer samples of at most 12 bits, and
        // the main samples do too unless xyb is set; xyb with a 16-bit extra channel clears it.
        boolean modular16 = xyb || (!s.depth().floatSample() && s.depth().bitsPerSample() <= 12);
        for (ExtraChannelInfo e : s.extraInfo()) {
            modular16 &= (!e.bitDepth().floatSample() && e.bitDepth().bitsPerSample() <= 12);
        }
        return new ImageHeader(
                s.width(), s.height(), s.orientation(),
                0, 0, 0, 0,
                animation,
                s.depth(), modular16,
                s.extraInfo(), xyb,
                s.colorEncoding(), toneMapping, ImageHeader.OpsinInverse.DEFAULT,
                UpsamplingWeights.UP2, UpsamplingWeights.UP4, UpsamplingWeights.UP8,
                false);
    }

    /**
     * Writes the image header, the ICC profile when wanted, and pads to a byte boundary.
     */
    public static void writeHeaders(BitWriterChain out, Source s, ImageHeader header) {
        JxlBitWriter tail = out.tail();
        HeaderWriter.writeImageHeader(tail, header);
        // The color encoding decides whether a profile is sent, so s.icc() is read only then.
        if (header.colorEncoding().wantIcc()) {
            IccWriter.write(tail, s.icc());
        }
        tail.zeroPadToByte();
    }

    /** Writes one lossless (Modular) frame. */
    public static void writeLosslessFrame(
            BitWriterChain out, Source s, ImageHeader header, HeaderWriter.Frame frame,
            int effort) {
        ArrayList<ModularChannel> channels = new ArrayList<>();
        // With a crop the Modular image takes the frame size, and each plane must then hold
        // frame.width*frame.height samples.
        int modularW = frame.haveCrop ? frame.width : s.width();
        int modularH = frame.haveCrop ? frame.height : s.height();
        // Color planes come first, then extra planes; ModularFrameEncoder is told the color count
        // to tell them apart.
        for (int[] plane : s.color()) channels.add(channel(plane, modularW, modularH));
        for (int[] plane : s.extra()) channels.add(channel(plane, modularW, modularH));
        // One bit depth covers all channels, the widest of the main and extra depths.
        int bitDepth = header.bitDepth().bitsPerSample();
        for (ExtraChannelInfo e : header.extraChannels()) {
            bitDepth = Math.max(bitDepth, e.bitDepth().bitsPerSample());
        }
        // These writes change the caller's frame object, which writeFrame then serialises.
        frame.modular = true;
        // Every restoration filter is disabled under Modular.
        frame.gaborish = false;
        frame.epfIterations = 0;
        frame.groupSizeShift = 1;   // 256x256 groups
        List<JxlBitWriter> sections = ModularFrameEncoder.encode(
                channels, s.color().size(), bitDepth, effort, frame.groupSizeShift);
        // Groups are 128 << 1 = 256 pixels square. A 1000x600 image gives 4*3 = 12 groups, written
        // with one pass.
        int groupDim = 128 << frame.groupSizeShift;
        int numGroups = ModularFrameEncoder.ceilDiv(modularW, groupDim) * ModularFrameEncoder.ceilDiv(modularH, groupDim);
        CodestreamWriter.writeFrame(out, frame, header, sections, numGroups, 1);
    }

    /** Writes one lossy (VarDCT) frame. */
    public static void writeLossyFrame(
            BitWriterChain out, Source s, ImageHeader header, HeaderWriter.Frame frame,
            float distance, int effort) {
        int width = s.width(), height = s.height();
        float[][] xyb = XybConverter.convert(s, header.toneMapping().intensityTarget());
        // Gaborish needs effort 5 or more and distance above 0.5; the same flag goes to the
        // encoder and the frame header.
        boolean gaborish = effort >= 5 && distance > 0.5f;
        VarDctEncoder vd = VarDctEncoder.fromXyb(xyb, width, height, distance, effort, gaborish);
        ArrayList<ModularEncoder.Stream> streams = new ArrayList<>();
        ArrayList<ModularEncoder.TreeSettings> settings = new ArrayList<>();
        int numLfGroups = vd.numLfGroups();
        ModularFrameEncoder.Prepared extra = null;
        // Extra channels are coded as Modular data beside VarDCT, as a global stream plus
        // per-group streams, at the widest extra bit depth and at least 1.
        if (!s.extra().isEmpty()) {
            ArrayList<ModularChannel> channels = new ArrayList<>();
            for (int[] plane : s.extra()) channels.add(channel(plane, width, height));
            int bitDepth = 1;
            for (ExtraChannelInfo e : header.extraChannels()) bitDepth = Math.max(bitDepth, e.bitDepth().bitsPerSample());
            extra = ModularFrameEncoder.prepare(channels, 0, bitDepth, effort, 256, numLfGroups);
            streams.add(extra.global());
            settings.add(ModularFrameEncoder.treeSettings(effort, 30, 0, Integer.MAX_VALUE));
        }
        // Streams run extra global, then VarDCT's Modular streams, then extra group streams;
        // settings are added in the same order.
        streams.addAll(vd.modularStreams());
        settings.addAll(vd.treeSettings(effort, false));
        if (extra != null) {
            for (ModularEncoder.Stream g : extra.groups()) if (g != null) streams.add(g);
            // With 2 LF groups dcBase is 1 + 6 + 17 = 24.
            int dcBase = 1 + 3 * numLfGroups + 17;
            settings.add(ModularFrameEncoder.treeSettings(effort, 30, dcBase, Integer.MAX_VALUE));
        }
        // The first tree settings must start at stream 0.
        if (settings.getFirst().firstStream() != 0) {
            // The copy keeps every field but firstStream, forced to 0.
            ModularEncoder.TreeSettings first = settings.removeFirst();
            settings.addFirst(new ModularEncoder.TreeSettings(
                    0, first.kind(), first.predictors(), first.properties(),
                    first.maxPropertyValues(), first.nodeThreshold(), first.sampleFraction(),
                    first.fastDecodeMultiplier(), first.maxNodes()));
        }
        ModularEncoder modular = ModularEncoder.encode(streams, settings,
                EntropyEncoder.Params.forEffort(effort, true));
        vd.tokenizeHf(EntropyEncoder.Params.forEffort(effort, false));

        frame.modular = false;
        frame.gaborish = gaborish;
        int epf = 0;
        // One EPF iteration per threshold reached: distance 1.0 gives 1, 2.0 gives 2, 5.0 gives 3,
        // 0.5 gives 0.
        for (float threshold : new float[] {0.7f, 1.5f, 4f}) if (distance >= threshold) epf++;
        frame.epfIterations = epf;
        frame.xQmScale = vd.xQmScale();
        frame.bQmScale = vd.bQmScale();

        // Sections go LfGlobal, each LF group, HfGlobal, each pass group, and writeFrame receives
        // them in that order. LfGlobal carries LF dequantisation, VarDCT LF data, the Modular
        // global part and the extra global stream.
        ArrayList<JxlBitWriter> sections = new ArrayList<>();
        JxlBitWriter lfGlobal = new JxlBitWriter(4096);
        vd.writeLfDequant(lfGlobal);
        vd.writeLfGlobalVarDct(lfGlobal);
        modular.writeGlobal(lfGlobal);
        if (extra != null) modular.writeStream(extra.global(), lfGlobal);
        sections.add(lfGlobal);
        for (int i = 0; i < numLfGroups; i++) {
            JxlBitWriter w = new JxlBitWriter(4096);
            vd.writeLfGroup(i, modular, w, () -> {});
            sections.add(w);
        }
        JxlBitWriter hfGlobal = new JxlBitWriter(4096);
        vd.writeHfGlobal(modular, hfGlobal);
        sections.add(hfGlobal);
        for (int g = 0; g < vd.numGroups(); g++) {
            JxlBitWriter w = new JxlBitWriter(8192);
            vd.writePassGroup(g, w);
            // Each pass group carries its extra channel group data after the VarDCT data.
            if (extra != null) extra.writeGroup(modular, g, w);
            sections.add(w);
        }
        CodestreamWriter.writeFrame(out, frame, header, sections, vd.numGroups(), 1);
    }

    private static ModularChannel channel(int[] plane, int width, int height) {
        ModularChannel c = new ModularChannel(width, height, 0, 0);
        // The channel shares the caller's array, so changes made through either show in both.
        c.data = plane;
        return c;
    }

}
