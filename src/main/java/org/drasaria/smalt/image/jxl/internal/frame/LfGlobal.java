/*
 * Reads a frame's global LF section in bitstream order: optional patches, splines and noise chosen
 * by frame flags, then LF dequantization weights, VarDCT globals, an optional global MA tree, and
 * the global part of the modular image. Splines whose estimated area is too large for the frame
 * are rejected. The tree is bounded by a node limit derived from the frame's size. The modular
 * image lists color channels for modular frames and then extra channels. Only its global prefix is
 * decoded, and that prefix end becomes modularGlobalEnd.
 */
package org.drasaria.smalt.image.jxl.internal.frame;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularImage;
import org.drasaria.smalt.image.jxl.internal.vardct.LfGlobalVarDct;

/** The global LF section: patches, splines, noise, LF dequantization, and the global modular image. */
public record LfGlobal(
        Patches patches,
        Splines splines,
        float[] noise,
        float[] lfDequant,
        LfGlobalVarDct varDct,
        MaTree globalTree,
        ModularImage modular,
        int modularColor,
        int modularGlobalEnd
) {

    public static LfGlobal read(JxlBitReader br, ImageHeader image, FrameHeader frame, MediaLimits limits,
                                boolean bounded) {
        Patches patches = null;
        if (frame.hasFlag(2L)) {
            patches = Patches.read(br, image, frame);
        }
        Splines splines = null;
        if (frame.hasFlag(16L)) {
            splines = Splines.read(br, frame);
        }
        float[] noise = null;
        if (frame.hasFlag(1L)) {
            noise = new float[8];
            for (int i = 0; i < 8; i++) {
                // Eight 10-bit values, so each lies in [0, 1023/1024].
                noise[i] = br.readBits(10) / 1024f;
            }
        }
        // These defaults stay when the bit is true. Otherwise three half-floats replace them.
        float[] dequant = {1.0f / 32.0f, 1.0f / 4.0f, 1.0f / 2.0f};
        if (!br.readBool()) {
            dequant[0] = br.readF16();
            dequant[1] = br.readF16();
            dequant[2] = br.readF16();
        }
        for (float value : dequant) {
            // The condition is negated so that NaN also fails. The defaults pass (1/32 / 128 is
            // about 2.4e-4), while zero or negative weights throw.
            if (!(value / 128f >= 1e-8f)) {
                throw new MediaException.Malformed("LF dequantization weight too small");
            }
        }
        LfGlobalVarDct varDct = null;
        if (frame.encoding == 0) {
            varDct = LfGlobalVarDct.read(br);
        }
        // Bounds the estimated spline area relative to the image size.
        if (splines != null) {
            // Without VarDCT globals, the correlations default to 0 and 1.
            float corrX = varDct == null ? 0.0f : varDct.baseCorrelationX();
            float corrB = varDct == null ? 1.0f : varDct.baseCorrelationB();
            long area = splines.estimateArea(corrX, corrB);
            long imageSize = (long) frame.width * frame.height;
            // For a 1000 x 1000 frame the cap is 1024e6 + 2^32, about 5.3e9. The 2^42 ceiling only
            // applies near 4.3e9 pixels.
            if (area > Math.min(1L << 42, 1024L * imageSize + (1L << 32))) {
                throw new MediaException.Malformed("splines cover too large an area");
            }
        }

        int colorChannels = frame.encodedColorChannels;
        int numEc = image.extraChannels().size();
        // Limits the global tree's node count by the frame's size and channel count.
        long maxNodes = MaTree.nodeLimit(
                (long) frame.width * frame.height * (colorChannels + numEc),
                frame.numGroups(), colorChannels + numEc, bounded);
        MaTree globalTree = null;
        if (br.readBool()) {
            globalTree = MaTree.read(br, maxNodes, bounded);
        }

        ArrayList<ModularChannel> channels = new ArrayList<>();
        int colorWidth = frame.colorWidth();
        int colorHeight = frame.colorHeight();
        int modularColor = 0;
        // Only encoding 1 puts color channels in the modular image. YCbCr frames get three
        // channels with JPEG subsampling geometry.
        if (frame.encoding == 1) {
            if (frame.doYCbCr) {
                for (int c = 0; c < 3; c++) {
                    channels.add(jpegChannel(colorWidth, colorHeight, frame.jpegUpsampling, c));
                }
                modularColor = 3;
            } else {
                for (int c = 0; c < colorChannels; c++) {
                    channels.add(new ModularChannel(colorWidth, colorHeight, 0, 0));
                }
                modularColor = colorChannels;
            }
        }
        int colorShift = Integer.numberOfTrailingZeros(frame.upsampling);
        for (int i = 0; i < numEc; i++) {
            // numberOfTrailingZeros gives log2 of the power-of-two factors, and the shift is
            // measured relative to the color upsampling.
            int shift = Integer.numberOfTrailingZeros(frame.ecUpsampling[i])
                    + image.extraChannels().get(i).dimShift() - colorShift;
            // Ceiling division by 2^shift in long, so width 101 with shift 1 gives 51.
            int w = (int) ((colorWidth + (1L << shift) - 1) >> shift);
            int h = (int) ((colorHeight + (1L << shift) - 1) >> shift);
            channels.add(new ModularChannel(w, h, shift, shift));
        }

        ModularImage modular = null;
        int globalEnd = 0;
        if (!channels.isEmpty()) {
            modular = ModularImage.read(br, channels, globalTree, image.bitDepth().bitsPerSample(), limits, true,
                    bounded);
            // Only channels before globalEnd are decoded from this reader.
            globalEnd = modular.globalPrefix(frame.groupDim());
            modular.decode(br, 0, globalEnd);
        }
        return new LfGlobal(patches, splines, noise, dequant, varDct, globalTree, modular, modularColor, globalEnd);
    }

    /** Channel geometry for one component of a JPEG frame. */
    public static ModularChannel jpegChannel(int width, int height, int[] jpegUpsampling, int index) {
        // In a subsampled direction, the size becomes ceil(size/2) when the component is shifted
        // and twice that when it is not. Width 101 gives 51 or 102.
        int[] shifts = jpegShifts(jpegUpsampling, index);
        boolean hscale = shifts[2] != 0;
        boolean vscale = shifts[3] != 0;
        int w = width;
        int h = height;
        if (hscale) {
            int half = (w + 1) / 2;
            w = shifts[0] != 0 ? half : half * 2;
        }
        if (vscale) {
            int half = (h + 1) / 2;
            h = shifts[1] != 0 ? half : half * 2;
        }
        return new ModularChannel(w, h, shifts[0], shifts[1]);
    }

    /** {hshift, vshift, hscale, vscale} for one JPEG component. */
    public static int[] jpegShifts(int[] jpegUpsampling, int index) {
        // hscale is set when any component has mode 1 or 2, and vscale when any has mode 1 or 3.
        // Mode 1 is never shifted, mode 2 only vertically, other nonzero modes only horizontally,
        // and mode 0 in every scaled direction. Modes {1, 0, 0} give {0, 0, 1, 1} for component 0
        // and {1, 1, 1, 1} for the others.
        boolean hscale = false;
        boolean vscale = false;
        for (int mode : jpegUpsampling) {
            hscale |= (mode == 1 || mode == 2);
            vscale |= (mode == 1 || mode == 3);
        }
        boolean h;
        boolean v;
        switch (jpegUpsampling[index]) {
            case 0 -> {
                h = hscale;
                v = vscale;
            }
            case 1 -> {
                h = false;
                v = false;
            }
            case 2 -> {
                h = false;
                v = vscale;
            }
            default -> {
                h = hscale;
                v = false;
            }
        }
        return new int[]{h ? 1 : 0, v ? 1 : 0, hscale ? 1 : 0, vscale ? 1 : 0};
    }

    /** Finishes the global modular image, or returns an empty list when there is none. */
    public List<ModularChannel> finishModular() {
        return modular == null ? List.of() : modular.finish();
    }
}
