package org.drasaria.smalt.image.jxl.internal.header;

import java.util.Arrays;
import java.util.TreeMap;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The parsed frame header of a JPEG XL frame.
 */
public final class FrameHeader {

    /**
     * The blending settings for one image channel: how a frame is combined with
     * the previous canvas.
     *
     * @param mode          The blend mode (0 to 4; 0 replaces the canvas).
     * @param alphaChannel  The extra channel used as alpha by the modes that read one.
     * @param clamp         Clamp the alpha used in the blend.
     * @param source        The canvas slot the frame is blended over.
     */
    public record BlendingInfo(int mode, int alphaChannel, boolean clamp, int source) {
        /**
         * One shared instance serves as the default for every channel; records are immutable, so
         * sharing is fine.
         */
        public static final BlendingInfo DEFAULT = new BlendingInfo(0, 0, false, 0);

        /**
         * Whether this mode reads an alpha channel.
         */
        public boolean usesAlpha() {
            // readBlending also reads a clamp bit for mode 4, but mode 4 has no alpha index.
            return mode == 2 || mode == 3;
        }
    }

    /**
     * The edge-preserving filter parameters (decoded here; applied by the EPF stage).
     *
     * @param iterations         The EPF iteration count (1, 2, or 3).
     * @param sharpLut           The 8-entry sharpness interpolation weights.
     * @param channelScale       The per-channel EPF strength multipliers.
     * @param quantMul           The quantization-derived EPF multiplier (VarDCT).
     * @param pass0SigmaScale    The step-0 sigma multiplier.
     * @param pass2SigmaScale    The step-2 sigma multiplier.
     * @param borderSadMul       The border-SAD multiplier.
     * @param sigmaForModular    The fixed sigma for modular frames.
     */
    public record EpfParams(int iterations,
                            float[] sharpLut,
                            float[] channelScale,
                            float quantMul,
                            float pass0SigmaScale,
                            float pass2SigmaScale,
                            float borderSadMul,
                            float sigmaForModular) {
    }

    public final int frameType;            // 0 regular, 1 LF, 2 reference only, 3 skip progressive
    public final int encoding;             // 0 VarDCT, 1 modular
    public final long flags;               // raw flags word
    public final boolean doYCbCr;
    public final int encodedColorChannels; // 3, or 1 for a gray modular frame
    public final int[] jpegUpsampling;     // 2-bit chroma upsampling codes per channel
    public final int upsampling;           // color upsampling factor
    public final int[] ecUpsampling;       // per-extra-channel factors
    public final int groupSizeShift;       // read for modular frames only
    public final int xQmScale;             // read for XYB VarDCT frames only
    public final int bQmScale;
    public final int numPasses;
    public final int[] passShift;          // per non-final pass
    public final int[] downsample;         // per downsampling level
    public final int[] lastPass;
    public final int lfLevel;              // 0 unless LF frame
    public final boolean haveCrop;
    public final int x0;
    public final int y0;
    public final int width;                // the coded frame size
    public final int height;
    public final BlendingInfo blending;    // the color-channel blending mode
    public final BlendingInfo[] ecBlending; // per-extra-channel blending
    public final int duration;             // animation ticks
    public final boolean isLast;
    public final int saveAsReference;
    public final boolean resetsCanvas;     // overwrite the whole image
    public final boolean saveBeforeCt;     // save the frame before the color transform
    public final String name;              // may be empty
    public final float[] gaborWeights;     // 6 weights, or null if Gaborish is off
    public final EpfParams epf;            // null if the EPF iteration count is 0
    public final boolean preview;          // sized by the preview dimensions
    public final boolean extended;         // extensions present

    /**
     * The arrays are stored by reference from the Builder; the fields are final, but their
     * contents stay writable.
     */
    private FrameHeader(Builder b) {
        frameType = b.frameType;
        encoding = b.encoding;
        flags = b.flags;
        doYCbCr = b.doYCbCr;
        encodedColorChannels = b.encodedColorChannels;
        jpegUpsampling = b.jpegUpsampling;
        upsampling = b.upsampling;
        ecUpsampling = b.ecUpsampling;
        groupSizeShift = b.groupSizeShift;
        xQmScale = b.xQmScale;
        bQmScale = b.bQmScale;
        numPasses = b.numPasses;
        passShift = b.passShift;
        downsample = b.downsample;
        lastPass = b.lastPass;
        lfLevel = b.lfLevel;
        haveCrop = b.haveCrop;
        x0 = b.x0;
        y0 = b.y0;
        width = b.width;
        height = b.height;
        blending = b.blending;
        ecBlending = b.ecBlending;
        duration = b.duration;
        isLast = b.isLast;
        saveAsReference = b.saveAsReference;
        resetsCanvas = b.resetsCanvas;
        saveBeforeCt = b.saveBeforeCt;
        name = b.name;
        gaborWeights = b.gaborWeights;
        epf = b.epf;
        preview = b.preview;
        extended = b.extended;
    }

    /**
     * Reads a frame header, including the restoration filter and the extensions.
     *
     * @param br      The stream, positioned at the frame header.
     * @param image   The decoded image header, which fixes the frame-size defaults
     *                and the number of extra channels.
     * @param preview Read the preview frame, which takes its size from the image
     *                header's preview dimensions.
     * @return The parsed frame header.
     */
    public static FrameHeader read(JxlBitReader br, ImageHeader image, boolean preview) {
        var b = new Builder();
        b.preview = preview;
        int numEc = image.extraChannels().size();
        // A preview frame is sized by the image header's preview size; every other
        // frame by the full image size.
        int defaultWidth = preview ? image.previewWidth() : image.width();
        int defaultHeight = preview ? image.previewHeight() : image.height();
        b.width = defaultWidth;
        b.height = defaultHeight;
        // Extra channels default to no upsampling and replace blending; the non-default branch
        // overwrites only what it reads.
        b.ecUpsampling = new int[numEc];
        Arrays.fill(b.ecUpsampling, 1);
        b.ecBlending = new BlendingInfo[numEc];
        Arrays.fill(b.ecBlending, BlendingInfo.DEFAULT);
        boolean xyb = image.xybEncoded();

        // When all_default is set, nothing else, not even the restoration filter or the
        // extensions, is read, and the Builder defaults stand.
        boolean allDefault = br.readBool(); // all_default
        if (!allDefault) {
            b.frameType = br.readBits(2);
            b.encoding = br.readBits(1);
            b.flags = br.readU64();
            if (!xyb) {
                b.doYCbCr = br.readBool();
            }
            boolean useLfFrame = (b.flags & 0x20L) != 0; // the use-LF-frame flag
            if (b.doYCbCr && !useLfFrame) {
                for (int i = 0; i < 3; i++) {
                    b.jpegUpsampling[i] = br.readBits(2);
                }
            }
            if (!useLfFrame) {
                // The four choices carry no extra bits, so the factor is 1, 2, 4 or 8; validate()
                // depends on it being a power of two.
                b.upsampling = br.readU32(1, 0, 2, 0, 4, 0, 8, 0);
                for (int i = 0; i < numEc; i++) {
                    b.ecUpsampling[i] = br.readU32(1, 0, 2, 0, 4, 0, 8, 0);
                }
            }
            if (b.encoding == 1) {
                // VarDCT frames keep the default shift of 1.
                b.groupSizeShift = br.readBits(2);
            }
            if (xyb && b.encoding == 0) {
                b.xQmScale = br.readBits(3);
                b.bQmScale = br.readBits(3);
            }
            if (b.frameType != 2 /*kReferenceOnly*/) {
                readPasses(br, b);
            }
            if (b.frameType == 1 /*kLFFrame*/) {
                // lfLevel is 1 to 4 here, so sampleWidth() divides by up to 8^4 = 4096.
                b.lfLevel = 1 + br.readBits(2);
            }
            boolean partial = false;
            if (b.frameType != 1 /*kLFFrame*/) {
                b.haveCrop = br.readBool();
                if (b.haveCrop) {
                    if (b.frameType == 0 /*kRegular*/ || b.frameType == 3 /*kSkipProgressive*/) {
                        // Crop offsets are zig-zag coded, so x0 and y0 may be negative; only
                        // regular and skip-progressive frames carry them, the others keep 0.
                        b.x0 = unpackSigned(br.readU32(0, 8, 256, 11, 2304, 14, 18688, 30));
                        b.y0 = unpackSigned(br.readU32(0, 8, 256, 11, 2304, 14, 18688, 30));
                    }
                    b.width = br.readU32(0, 8, 256, 11, 2304, 14, 18688, 30);
                    b.height = br.readU32(0, 8, 256, 11, 2304, 14, 18688, 30);
                    if (b.width == 0 || b.height == 0) {
                        throw new MediaException.Malformed("JPEG XL frame with zero width or height");
                    }
                    if (b.frameType == 0 /*kRegular*/ || b.frameType == 3 /*kSkipProgressive*/) {
                        // A crop that does not cover the whole image makes the frame partial.
                        partial = b.x0 > 0 || b.y0 > 0
                                || (long) b.width + b.x0 < defaultWidth
                                || (long) b.height + b.y0 < defaultHeight;
                    }
                }
            }
            boolean replace = b.frameType == 0 /*kRegular*/ || b.frameType == 3 /*kSkipProgressive*/;
            if (replace) {
                b.blending = readBlending(br, numEc, partial);
                for (int i = 0; i < numEc; i++) {
                    b.ecBlending[i] = readBlending(br, numEc, partial);
                }
                // Duration and timecode are present only for animated images; the 32 timecode bits
                // must be consumed to stay aligned.
                if (image.animation() != null) {
                    b.duration = br.readU32(0, 0, 1, 0, 0, 8, 0, 32);
                    if (image.animation().haveTimecodes()) {
                        // The 32-bit timecode is skipped.
                        br.readBits(32);
                    }
                }
                b.isLast = br.readBool();
            } else {
                // Overrides the Builder default of true, which only an all-default frame keeps.
                b.isLast = false; // only regular and skip-progressive frames can be last
            }
            // LF frames and the last frame never signal a slot, so saveAsReference stays 0 for
            // them.
            if (b.frameType != 1 /*kLFFrame*/ && !b.isLast) {
                b.saveAsReference = br.readBits(2);
            }
            // A non-partial replace-mode frame overwrites the whole image; otherwise it
            // reads the previous canvas.
            b.resetsCanvas = b.blending.mode() == 0 /*kReplace*/ && !partial;
            // Whether the frame may stay in the reference slots: not the last frame,
            // not an LF frame, and either zero-duration or saved as a reference.
            boolean canReference = !b.isLast && (b.duration == 0 || b.saveAsReference != 0)
                    && b.frameType != 1 /*kLFFrame*/;
            // Whether the frame is saved before the color transform.
            if (b.frameType == 1 /*kLFFrame*/) {
                b.saveBeforeCt = true; // an LF frame is saved before the color transform
            } else if (canReference && b.blending.mode() == 0 /*kReplace*/ && !partial
                    && replace) {
                b.saveBeforeCt = br.readBool();
            } else if (b.frameType == 2 /*kReferenceOnly*/) {
                b.saveBeforeCt = br.readBool();
            }
            else {
                b.saveBeforeCt = false;
            }
            b.name = ExtraChannelInfo.readName(br);
            readRestorationFilter(br, b);
            b.extended |= Extensions.skip(br);
        } else {
            b.resetsCanvas = true; // default blend mode is replace
            b.saveBeforeCt = false;
            // default quantizer scales
            b.xQmScale = xyb ? 3 : 2;
        }
        // Only a modular, non-YCbCr, non-XYB frame of a gray image codes a single color channel.
        b.encodedColorChannels = (b.encoding == 1 && !b.doYCbCr && !xyb && image.isGray()) ? 1 : 3;
        if (b.encoding == 0 /*kVarDCT*/ && xyb && allDefault) {
            // An all-default XYB VarDCT frame uses an x quantizer scale of 3.
            b.xQmScale = 3;
        }
        // Runs before any caller sizes buffers from width and height.
        validate(b, image); // bound the dimensions before allocation
        return new FrameHeader(b);
    }

    /**
     * Validates the frame header: each side must be in [1, 2^30] and the area at
     * most 2^40, blending may only use alpha extra channels, and the extra-channel
     * upsampling must stay within its bounds.
     */
    private static void validate(Builder b, ImageHeader image) {
        // Each side must be at most 2^30 and the area at most 2^40; the area is multiplied in
        // long, since 2^30·2^30 overflows int.
        if (b.width <= 0 || b.height <= 0
                || b.width > 1 << 30 || b.height > 1 << 30
                || (long) b.width * b.height > 1L << 40) {
            throw new MediaException.Malformed("invalid JPEG XL frame size " + b.width + "x" + b.height);
        }
        int numEc = image.extraChannels().size();
        BlendingInfo[] allBlending = new BlendingInfo[numEc + 1];
        allBlending[0] = b.blending;
        System.arraycopy(b.ecBlending, 0, allBlending, 1, numEc);
        for (BlendingInfo info : allBlending) {
            // With no extra channels, modes 2 and 3 pass without an alpha check, matching
            // readBlending, which then reads no index.
            if (info.usesAlpha() && numEc > 0
                    && (info.alphaChannel() >= numEc
                    || !image.extraChannels().get(info.alphaChannel()).isAlpha())) {
                throw new MediaException.Malformed("blending alpha channel is not an alpha channel");
            }
        }
        // The upsampling factors are powers of two, so counting trailing zeros gives log2: 1→0,
        // 2→1, 4→2, 8→3.
        int colorShift = Integer.numberOfTrailingZeros(b.upsampling);
        for (int i = 0; i < numEc; i++) {
            int ecShift = Integer.numberOfTrailingZeros(b.ecUpsampling[i]);
            int dimShift = image.extraChannels().get(i).dimShift();
            // An extra channel may not be coarser-grained in total than the color channels are
            // upsampled.
            if (ecShift + dimShift < colorShift) {
                throw new MediaException.Malformed("extra channel upsampling below color upsampling");
            }
            // The combined shift is capped at 6, a factor of 64.
            if (ecShift + dimShift > 6) {
                throw new MediaException.Malformed("extra channel upsampling too large");
            }
            // With groupSizeShift 1, the extra shift beyond color may be at most 8.
            if (ecShift + dimShift - colorShift > 7 + b.groupSizeShift) {
                throw new MediaException.Malformed("extra channel dimension shift too large");
            }
        }
    }

    /**
     * Reads the pass structure of a frame: the pass count, the shifts of the
     * non-final passes, and the progressive downsampling levels.
     */
    private static void readPasses(JxlBitReader br, Builder b) {
        b.numPasses = br.readU32(1, 0, 2, 0, 3, 0, 4, 3);
        // Only the first numPasses-1 shifts are read; the final pass keeps shift 0.
        b.passShift = new int[b.numPasses];
        if (b.numPasses == 1) {
            // With one pass, downsample and lastPass keep the empty arrays set by the Builder.
            return; // a single final pass: no shifts, no downsampling levels
        }
        int numDs = br.readU32(0, 0, 1, 0, 2, 0, 3, 1);
        if (numDs > b.numPasses) {
            throw new MediaException.Malformed("more downsampling levels than passes");
        }
        for (int i = 0; i < b.numPasses - 1; i++) {
            b.passShift[i] = br.readBits(2);
        }
        b.downsample = new int[numDs];
        b.lastPass = new int[numDs];
        for (int i = 0; i < numDs; i++) {
            b.downsample[i] = br.readU32(1, 0, 2, 0, 4, 0, 8, 0);
            // Downsampling factors must strictly decrease, e.g. 8, 4, 2.
            if (i > 0 && b.downsample[i] >= b.downsample[i - 1]) {
                throw new MediaException.Malformed("downsampling sequence not decreasing");
            }
        }
        for (int i = 0; i < numDs; i++) {
            b.lastPass[i] = br.readU32(0, 0, 1, 0, 2, 0, 0, 3);
            // Last-pass indices must strictly increase and stay below numPasses.
            if (i > 0 && b.lastPass[i] <= b.lastPass[i - 1]) {
                throw new MediaException.Malformed("last pass sequence not increasing");
            }
            if (b.lastPass[i] >= b.numPasses) {
                throw new MediaException.Malformed("last pass beyond the pass count");
            }
        }
    }

    /**
     * Reads one channel's blending settings; the source slot is only signaled for
     * a non-replace mode or a partial frame.
     */
    private static BlendingInfo readBlending(JxlBitReader br, int numEc, boolean partial) {
        int mode = br.readU32(0, 0, 1, 0, 2, 0, 3, 2);
        if (mode > 4) {
            throw new MediaException.Malformed("invalid blend mode " + mode);
        }
        int alpha = 0;
        boolean clamp = false;
        // With no extra channels, no alpha index is signaled even for modes 2 and 3, and alpha
        // stays 0.
        boolean usesAlpha = numEc > 0 && (mode == 2 || mode == 3); // modes that read an alpha channel
        if (usesAlpha) {
            alpha = br.readU32(0, 0, 1, 0, 2, 0, 3, 3);
        }
        // Mode 4 reads a clamp bit without an alpha index, so usesAlpha() alone does not decide
        // what was read here.
        if (usesAlpha || mode == 4) {
            clamp = br.readBool();
        }
        int source = 0;
        // The source slot is read only for a non-replace mode or a partial frame; a full-frame
        // replace never reads the old canvas, so source stays 0.
        if (mode != 0 || partial) { // kReplace
            source = br.readBits(2);
        }
        return new BlendingInfo(mode, alpha, clamp, source);
    }

    /**
     * Reads the restoration filter header, storing the Gaborish weights (null when
     * off) and the edge-preserving filter parameters (null when the EPF iteration
     * count is 0).
     */
    private static void readRestorationFilter(JxlBitReader br, Builder b) {
        boolean modular = b.encoding == 1;
        boolean allDefault = br.readBool();
        if (allDefault) {
            b.gaborWeights = defaultGabor();
            b.epf = defaultEpf();
            return;
        }
        if (br.readBool()) { // gab
            if (br.readBool()) { // gab_custom
                float[] weights = new float[6];
                for (int c = 0; c < 3; c++) {
                    weights[2 * c] = br.readF16();
                    weights[2 * c + 1] = br.readF16();
                    // Reject degenerate Gaborish weights.
                    if (Math.abs(1 + 4 * (weights[2 * c] + weights[2 * c + 1])) < 1e-8f) {
                        throw new MediaException.Malformed("degenerate Gaborish weights");
                    }
                }
                b.gaborWeights = weights;
            } else {
                b.gaborWeights = defaultGabor();
            }
        } else {
            b.gaborWeights = null;
        }

        int iterations = br.readBits(2); // epf_iters
        if (iterations == 0) {
            b.epf = null;
        } else {
            float[] sharp = defaultSharpLut();
            // defaultSharpLut() builds a new array on each call, so overwriting entries here never
            // changes the defaults of other frames.
            if (!modular && br.readBool()) { // epf_sharp_custom
                for (int i = 0; i < 8; i++) {
                    sharp[i] = br.readF16();
                }
            }
            float[] scale = {40.0f, 5.0f, 3.5f}; // epf_channel_scale
            if (br.readBool()) { // epf_channel_scale_custom
                scale[0] = br.readF16();
                scale[1] = br.readF16();
                scale[2] = br.readF16();
                // These two values must still be consumed so that the following fields are read
                // from the right bit position.
                br.readF16(); // read and ignored
                br.readF16(); // read and ignored
            }
            float quantMul = 0.46f;
            float pass0SigmaScale = 0.9f;
            float pass2SigmaScale = 6.5f;
            float borderSadMul = 2.0f / 3.0f;
            if (br.readBool()) { // epf_sigma_custom
                // Modular frames carry no quantMul and keep 0.46.
                if (!modular) {
                    quantMul = br.readF16();
                }
                pass0SigmaScale = br.readF16();
                pass2SigmaScale = br.readF16();
                borderSadMul = br.readF16();
            }
            float sigmaModular = 1.0f;
            // Only modular frames signal this sigma; VarDCT frames keep 1.0.
            if (modular) {
                sigmaModular = br.readF16(); // epf_sigma_for_modular (default 1.0)
                if (sigmaModular < 1e-8f) {
                    throw new MediaException.Malformed("EPF sigma for modular frames too small");
                }
            }
            b.epf = new EpfParams(iterations, sharp, scale, quantMul,
                    pass0SigmaScale, pass2SigmaScale, borderSadMul, sigmaModular);
        }
        b.extended |= Extensions.skip(br);
    }

    /**
     * The default Gaborish kernel weights.
     */
    private static float[] defaultGabor() {
        float w1 = 0.115169525f;
        float w2 = 0.061248593f;
        return new float[]{w1, w2, w1, w2, w1, w2};
    }

    /**
     * The default edge-preserving filter parameters.
     */
    private static EpfParams defaultEpf() {
        return new EpfParams(2, defaultSharpLut(), new float[]{40.0f, 5.0f, 3.5f},
                0.46f, 0.9f, 6.5f, 2.0f / 3.0f, 1.0f);
    }

    /**
     * The default EPF sharpness interpolation weights {@code [0/7 ... 7/7]}.
     */
    private static float[] defaultSharpLut() {
        float[] lut = new float[8];
        for (int i = 0; i < 8; i++) {
            lut[i] = i / 7.0f;
        }
        return lut;
    }

    // Zig-zag decoding of a signed value.
    private static int unpackSigned(int value) {
        // Zig-zag decoding maps even codes to non-negative and odd codes to negative values: 0→0,
        // 1→-1, 2→1, 3→-2, 4→2.
        return (value >>> 1) ^ (-(value & 1));
    }

    /**
     * @param flag The flag bits to test.
     */
    public boolean hasFlag(long flag) {
        return (flags & flag) != 0;
    }

    /**
     * @return Whether this is a regular or skip-progressive frame.
     */
    public boolean isNormalFrame() {
        return frameType == 0 /*kRegular*/ || frameType == 3 /*kSkipProgressive*/;
    }

    /**
     * @return Whether this is a normal frame that is the last one or has a nonzero
     * duration.
     */
    public boolean isKeyframe() {
        // A non-last, zero-duration frame is not a keyframe; it is composited with the frames that
        // follow it.
        return isNormalFrame() && (isLast || duration != 0);
    }

    /**
     * @return Whether the frame may stay in the reference slots: not the last frame,
     * not an LF frame, and either zero-duration or saved as a reference.
     */
    public boolean canReference() {
        // Must stay identical to the canReference computation in read().
        return !isLast && (duration == 0 || saveAsReference != 0) && frameType != 1 /*kLFFrame*/;
    }

    /**
     * The frame width divided (rounding up) by a sampling factor, then by
     * {@code 8^lfLevel} for LF frames.
     *
     * @param upsampling The sampling factor.
     */
    public int sampleWidth(int upsampling) {
        int w = this.width;
        if (upsampling > 1) {
            w = (w + upsampling - 1) / upsampling;
        }
        if (lfLevel > 0) {
            int shift = 3 * lfLevel;
            // lfLevel 1 divides by 8 rounding up, so a width of 1000 gives 125. The long
            // arithmetic keeps a width near 2^30 from overflowing.
            w = (int) ((w + (1L << shift) - 1) >> shift);
        }
        return w;
    }

    public int sampleHeight(int upsampling) {
        int h = this.height;
        if (upsampling > 1) {
            h = (h + upsampling - 1) / upsampling;
        }
        if (lfLevel > 0) {
            int shift = 3 * lfLevel;
            h = (int) ((h + (1L << shift) - 1) >> shift);
        }
        return h;
    }

    /**
     * @return The color channels' sample width of this frame.
     */
    public int colorWidth() {
        return sampleWidth(upsampling);
    }

    public int colorHeight() {
        return sampleHeight(upsampling);
    }

    /**
     * @return The side of a group, {@code 128 << groupSizeShift}.
     */
    public int groupDim() {
        // groupSizeShift is 0 to 3, giving sides of 128 to 1024; the default of 1 gives 256.
        return 128 << groupSizeShift;
    }

    /**
     * @return The side of an LF group: 8 group sides.
     */
    public int lfGroupDim() {
        return groupDim() * 8;
    }

    public int groupsPerRow() {
        return ceilDiv(colorWidth(), groupDim());
    }

    public int groupRows() {
        return ceilDiv(colorHeight(), groupDim());
    }

    public int numGroups() {
        return groupsPerRow() * groupRows();
    }

    public int lfGroupsPerRow() {
        return ceilDiv(colorWidth(), lfGroupDim());
    }

    public int lfGroupRows() {
        return ceilDiv(colorHeight(), lfGroupDim());
    }

    public int numLfGroups() {
        return lfGroupsPerRow() * lfGroupRows();
    }

    /**
     * The LF group a group belongs to, in row-major LF-group order (eight groups
     * per LF-group side).
     */
    public int lfGroupOfGroup(int group) {
        int perRow = groupsPerRow();
        // With 20 groups per row, 3 LF groups per row and group 170 (row 8, column 10), the result
        // is LF column 1 and LF row 1, which is LF group 4.
        return (group % perRow) / 8 + (group / perRow) / 8 * lfGroupsPerRow();
    }

    /**
     * Maps the last pass of each downsampling level, and the final pass, to the
     * {@code {minShift, maxShift}} coefficient shift range it completes.
     */
    public java.util.TreeMap<Integer, int[]> passShifts() {
        var map = new java.util.TreeMap<Integer, int[]>();
        // 3 is the shift of downsampling factor 8, the coarsest level.
        int maxShift = 3;
        for (int i = 0; i < downsample.length; i++) {
            int minShift = Integer.numberOfTrailingZeros(downsample[i]);
            // Each level completes the shifts between its own factor and the previous level's.
            // With downsample {4, 2}, lastPass {0, 1} and 3 passes: 0→[2,3], 1→[1,2], 2→[0,1].
            map.put(lastPass[i], new int[]{minShift, maxShift});
            maxShift = minShift;
        }
        // The final pass completes everything down to shift 0; the TreeMap keeps the entries
        // ordered by pass index.
        map.put(numPasses - 1, new int[]{0, maxShift});
        return map;
    }

    private static int ceilDiv(int a, int b) {
        // Done in long so that a + b - 1 cannot overflow near Integer.MAX_VALUE.
        return (int) ((a + (long) b - 1) / b);
    }

    /**
     * The mutable header state collected while reading, initialized to the header
     * defaults.
     */
    private static final class Builder {
        /**
         * These initial values are the all-default frame: a regular VarDCT frame with one pass
         * that is the last frame.
         */
        private int frameType = 0;
        private int encoding = 0;
        private long flags;
        private boolean doYCbCr;
        private int encodedColorChannels = 3;
        private int[] jpegUpsampling = new int[3];
        private int upsampling = 1;
        private int[] ecUpsampling;
        private int groupSizeShift = 1;
        private int xQmScale = 2;
        private int bQmScale = 2;
        private int numPasses = 1;
        private int[] passShift = new int[]{0};
        private int[] downsample = new int[0];
        private int[] lastPass = new int[0];
        private int lfLevel;
        private boolean haveCrop;
        private int x0;
        private int y0;
        private int width;
        private int height;
        private BlendingInfo blending = BlendingInfo.DEFAULT;
        private BlendingInfo[] ecBlending;
        private int duration;
        private boolean isLast = true;
        private int saveAsReference;
        private boolean resetsCanvas;
        private boolean saveBeforeCt;
        private String name = "";
        /**
         * All-default frames therefore have Gaborish on and EPF with 2 iterations.
         */
        private float[] gaborWeights = FrameHeader.defaultGabor(); // default when no restoration filter is signaled
        private EpfParams epf = FrameHeader.defaultEpf();
        private boolean preview;
        private boolean extended;
    }

}
