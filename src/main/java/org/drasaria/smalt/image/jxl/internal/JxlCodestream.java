package org.drasaria.smalt.image.jxl.internal;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlContainer;
import org.drasaria.smalt.image.jxl.internal.color.IccStream;
import org.drasaria.smalt.image.jxl.internal.frame.DecodedFrame;
import org.drasaria.smalt.image.jxl.internal.frame.FrameDecoder;
import org.drasaria.smalt.image.jxl.internal.frame.Sections;
import org.drasaria.smalt.image.jxl.internal.header.BitDepth;
import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.header.Toc;
import org.drasaria.smalt.image.jxl.internal.header.UpsamplingWeights;
import org.drasaria.smalt.image.jxl.internal.render.Blending;
import org.drasaria.smalt.image.jxl.internal.render.FrameImage;
import org.drasaria.smalt.image.jxl.internal.render.FrameRenderer;
import org.drasaria.smalt.image.jxl.internal.render.SpotColors;
import org.drasaria.smalt.image.jxl.internal.vardct.VarDctFrame;
import org.drasaria.smalt.internal.limits.LimitChecks;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * A JPEG XL codestream under decode: its headers, and the rendering state between frames — the
 * frame reference slots, the saved LF frames and the keyframe count.
 */
public final class JxlCodestream {
    private final JxlContainer container;
    private final ImageHeader header;
    /** The ICC profile, or {@code null} without one. */
    private final byte[] icc;
    private final MediaLimits limits;

    /** The byte offset of the preview frame in the codestream, or {@code -1} without one. */
    private final long previewFrame;
    /** The byte offset of the first frame after the preview in the codestream. */
    private final long firstFrame;
    /** The byte offset of the next frame to decode in the codestream. */
    private long nextFrame;
    /** The reference slots later frames blend against. */
    private final FrameImage[] references = new FrameImage[4];
    /** The LF frames, saved by level. */
    private final FrameImage[] lfFrames = new FrameImage[4];
    /** The index of the next frame to decode, counting every frame after the preview. */
    private int frameIndex;
    /** The number of keyframes decoded so far. */
    private int keyframes;
    /** The index of the most recent keyframe, or {@code -1} before any. */
    private int lastKeyframe = -1;
    /** Whether the last frame has been read. */
    private boolean finished;
    /** Whether spot color channels are mixed into the picture. */
    private boolean renderSpotColors;
    /** Whether anything but a plain sole frame of a bare codestream is refused. */
    private final boolean exact;
    /** Whether features that block-wise decoding does not support are refused. */
    private final boolean bounded;

    /**
     * A displayed frame, its canvas complete: the blend, the color transform and the spot colors
     * already applied.
     *
     * @param canvas   the canvas, owned by the caller
     * @param duration the frame duration, or {@code 0} for a preview
     */
    public record Keyframe(FrameImage canvas, int duration) {
    }

    /**
     * A reduced canvas together with the factor it was reduced by.
     *
     * @param canvas the displayed frame, owned by the caller
     * @param factor the factor the canvas was reduced by, {@code 1} for a full-size canvas
     */
    public record Reduced(FrameImage canvas, int factor) {
    }

    /**
     * A position in the frame stream, to restart from.
     *
     * @param offset       the byte offset of the frame in the codestream
     * @param frameIndex   the frame's index
     * @param keyframes    the number of keyframes before the frame
     * @param lastKeyframe the index of the most recent keyframe before it, or {@code -1}
     * @param header       the frame header, set only by {@link #skipFrameStart()}
     */
    public record FrameStart(long offset, int frameIndex, int keyframes, int lastKeyframe,
                             FrameHeader header) {
    }

    private JxlCodestream(JxlContainer container, ImageHeader header, byte[] icc,
                          long previewFrame, long firstFrame, MediaLimits limits,
                          boolean exact, boolean bounded) {
        this.container = container;
        this.header = header;
        this.icc = icc;
        this.previewFrame = previewFrame;
        this.firstFrame = firstFrame;
        this.nextFrame = firstFrame;
        this.limits = limits;
        this.exact = exact;
        this.bounded = bounded;
    }

    /**
     * Opens the codestream of a JPEG XL file: the image header, the ICC profile, the extent of
     * the preview frame and the byte offset of the first frame. No frame is decoded.
     */
    public static JxlCodestream open(MemorySegment file, MediaLimits limits) {
        return open(JxlContainer.parse(file, limits), limits);
    }

    /**
     * Opens the codestream of an already parsed container. See
     * {@link #open(MemorySegment, MediaLimits)}.
     */
    public static JxlCodestream open(JxlContainer container, MediaLimits limits) {
        // Neither exact nor bounded checks apply here, so the depth of 0 is never consulted.
        return open(container, limits, false, 0, false);
    }

    /**
     * Opens the codestream of a JPEG XL file with the exact and bounded-work refusals the options
     * ask for, {@code depth} being the bits per sample the caller decodes to. See
     * {@link #open(MemorySegment, MediaLimits)}.
     *
     * @throws MediaException.Unsupported for anything the options refuse
     */
    public static JxlCodestream open(MemorySegment file, ImageDecoderOptions options, int depth) {
        MediaLimits limits = options.limits();
        return open(JxlContainer.parse(file, limits), limits, options.exact(), depth,
                options.boundedWork());
    }

    private static JxlCodestream open(JxlContainer container, MediaLimits limits,
                                      boolean exact, int depth, boolean bounded) {
        MemorySegment codestream = container.codestream();
        JxlBitReader br = new JxlBitReader(codestream, 0, (int) codestream.byteSize());
        ImageHeader header = ImageHeader.read(br);
        // The size checks run before the ICC stream is read, so an oversized header is refused
        // before any profile bytes are allocated.
        LimitChecks.checkPicture(limits, header.width(), header.height());
        LimitChecks.checkChannels(limits, 3 + header.extraChannels().size());
        // An animated stream's frame count is not known here; frameBound limits it while decoding.
        if (header.animation() == null) LimitChecks.checkFrames(limits, 1);
        if (exact) requireExact(container, header, depth);
        if (bounded) requireBounded(header);
        byte[] icc = null;
        // The ICC profile, encoded as a compressed byte stream of its own.
        if (header.colorEncoding().wantIcc()) icc = IccStream.read(br, limits.maxBytes());
        // Frames start on a byte boundary, so the header's last partial byte is skipped before the
        // offset is taken.
        br.zeroPadToByte();
        long offset = br.bitPosition() / 8;
        long preview = -1;
        if (header.previewWidth() > 0) {
            preview = offset;
            FrameHeader frame = FrameHeader.read(br, header, true);
            // This reader starts at the codestream's first byte, unlike those from readerAt, so
            // the table is read with a base offset of 0.
            Toc toc = Toc.read(br, frame, 0);
            offset = toc.end();
        }
        return new JxlCodestream(container, header, icc, preview, offset, limits, exact, bounded);
    }

    /**
     * Returns the parsed image header.
     */
    public ImageHeader header() {
        return header;
    }

    /**
     * Returns the ICC profile the codestream carries, or {@code null} when it has none.
     */
    public byte[] icc() {
        return icc;
    }

    /**
     * Reports whether the codestream starts with a preview frame of its own.
     */
    public boolean hasPreview() {
        return previewFrame >= 0;
    }

    /**
     * Mixes spot color channels into the picture instead of passing them through as plain extra
     * channels.
     */
    public void setRenderSpotColors(boolean render) {
        this.renderSpotColors = render;
    }

    /**
     * Refuses an image header which is not that of a bare codestream with at most one unnamed
     * alpha channel and samples no deeper than the decoded output.
     */
    private static void requireExact(JxlContainer container, ImageHeader header, int depth) {
        if (!container.bare()) throw refusal("container",
                "the JPEG XL file is a container, not a bare codestream");
        if (header.colorEncoding().wantIcc()) throw refusal("icc profile",
                "the JPEG XL image has an ICC profile");
        if (header.previewWidth() > 0) throw refusal("preview",
                "the JPEG XL image has a preview frame");
        if (header.animation() != null) throw refusal("animation",
                "the JPEG XL image has an animation header");
        if (header.intrinsicWidth() != 0 || header.intrinsicHeight() != 0) throw refusal(
                "intrinsic size", "the JPEG XL image has an intrinsic size");
        // Only the default upsampling weights are accepted.
        if (!Arrays.equals(header.upsampling2(), UpsamplingWeights.UP2)
                || !Arrays.equals(header.upsampling4(), UpsamplingWeights.UP4)
                || !Arrays.equals(header.upsampling8(), UpsamplingWeights.UP8)) throw refusal(
                "upsampling weights", "the JPEG XL image has upsampling weights of its own");
        if (header.extended()) throw refusal("extensions",
                "the JPEG XL image header has extensions");
        // At most one extra channel: an unnamed alpha channel.
        List<ExtraChannelInfo> channels = header.extraChannels();
        ExtraChannelInfo alpha = channels.isEmpty() ? null : channels.getFirst();
        // The && binds tighter than ||. One extra channel passes only when its type is 0 and its
        // name is empty.
        if (channels.size() > 1 || alpha != null && (alpha.type() != 0 || !alpha.name().isEmpty()))
            throw refusal("extra channels",
                    "the JPEG XL image has extra channels other than one unnamed alpha channel");
        // Every sample must fit the decoded depth.
        if (deeper(header.bitDepth(), depth)
                || alpha != null && deeper(alpha.bitDepth(), depth))
            throw refusal("sample depth",
                    "the JPEG XL image has samples deeper than the " + depth + " bits decoded");
    }

    /**
     * Refuses, up front, image header features that bounded decoding does not support: ICC
     * profiles, previews, XYB and subsampled extra channels. Frame features are refused per frame.
     */
    private static void requireBounded(ImageHeader header) {
        if (header.colorEncoding().wantIcc()) throw refusal("icc profile",
                "the JPEG XL image has an ICC profile");
        if (header.previewWidth() > 0) throw refusal("preview",
                "the JPEG XL image has a preview frame");
        if (header.xybEncoded()) throw refusal("xyb", "the JPEG XL image is XYB encoded");
        for (ExtraChannelInfo extra : header.extraChannels()) {
            if (extra.dimShift() != 0) throw refusal("subsampling",
                    "the JPEG XL image has a subsampled extra channel");
        }
    }

    /**
     * Refuses, from a frame header, every feature bounded decoding does not support, before any
     * group decodes.
     */
    private static void requireBoundedFrame(FrameHeader frame) {
        if (frame.frameType == 1) throw refusal("lf frame", "the JPEG XL frame is an LF frame");
        if (frame.encoding != 1) throw refusal("vardct",
                "the JPEG XL frame is coded with VarDCT");
        if (frame.doYCbCr) throw refusal("ycbcr", "the JPEG XL frame is coded in YCbCr");
        // Mask 0x33 covers flag bits 1, 2, 16 and 32, the same bits that lfOnly and decodePreview
        // test one at a time.
        if ((frame.flags & 0x33) != 0) throw refusal("synthesis",
                "the JPEG XL frame has noise, splines or patches, or uses an LF frame");
        boolean upsampled = frame.upsampling != 1;
        // The frame counts as upsampled if any extra channel has a factor other than 1.
        for (int factor : frame.ecUpsampling) upsampled |= factor != 1;
        if (upsampled) throw refusal("upsampling", "the JPEG XL frame is upsampled");
        if (frame.gaborWeights != null || frame.epf != null) throw refusal("restoration filter",
                "the JPEG XL frame has a restoration filter");
        if (frame.numPasses != 1) throw refusal("passes", "the JPEG XL frame has more than one pass");
        // Only a group size shift of 1 passes. The message reports the pixel size that shift
        // gives.
        if (frame.groupSizeShift != 1) throw refusal("group size",
                "the JPEG XL frame has groups of " + frame.groupDim() + " pixels");
    }

    /**
     * Reports whether a sample needs more bits than the decoded output holds.
     */
    private static boolean deeper(BitDepth sample, int depth) {
        // A float sample is refused at any depth.
        return sample.floatSample() || sample.bitsPerSample() > depth;
    }

    /**
     * Refuses a frame which is not the plain sole frame of the codestream: a last, normal,
     * uncropped and unnamed frame without extensions, with nothing after it.
     */
    private void requireSoleFrame(FrameHeader frame, Toc toc) {
        if (!frame.isLast || !frame.isNormalFrame()) throw refusal("frames",
                "the JPEG XL codestream has more than one frame");
        if (frame.haveCrop) throw refusal("crop", "the JPEG XL frame is cropped");
        if (!frame.name.isEmpty()) throw refusal("frame name", "the JPEG XL frame is named");
        if (frame.extended) throw refusal("extensions",
                "the JPEG XL frame header has extensions");
        // The frame's sections must end exactly at the last byte of the codestream.
        if (toc.end() != container.codestream().byteSize()) throw refusal("trailing data",
                "the JPEG XL codestream goes on after its frame");
    }

    private static MediaException.Unsupported refusal(String what, String message) {
        return new MediaException.Unsupported("jpeg xl " + what, message);
    }

    /**
     * Rewinds to the first frame after the preview, forgetting the decoded frames.
     */
    public void rewind() {
        // Counters start at zero, and -1 means there is no keyframe yet.
        restart(new FrameStart(firstFrame, 0, 0, -1, null));
    }

    /**
     * Returns to {@code start}, a position in the frame stream saved earlier, with the reference
     * slots and the LF frames cleared.
     */
    public void restart(FrameStart start) {
        nextFrame = start.offset();
        frameIndex = start.frameIndex();
        keyframes = start.keyframes();
        lastKeyframe = start.lastKeyframe();
        finished = false;
        // The slots are cleared rather than restored, because a FrameStart carries no images.
        Arrays.fill(references, null);
        Arrays.fill(lfFrames, null);
    }

    /**
     * Reports the end of the frame stream.
     */
    public boolean finished() {
        return finished;
    }

    /**
     * Returns the stream's position between frames, to restart from.
     */
    public FrameStart position() {
        return new FrameStart(nextFrame, frameIndex, keyframes, lastKeyframe, null);
    }

    /**
     * Steps over the next frame without decoding it, returning its header, or {@code null} at
     * the end of the stream.
     */
    public FrameHeader skipFrame() {
        FrameStart start = skipFrameStart();
        return start == null ? null : start.header();
    }

    /**
     * Steps over the next frame without decoding it, returning its position together with its
     * header, or {@code null} at the end of the stream.
     */
    public FrameStart skipFrameStart() {
        if (finished) return null;
        long start = nextFrame;
        JxlBitReader br = readerAt(nextFrame);
        FrameHeader frame = FrameHeader.read(br, header, false);
        Toc toc = Toc.read(br, frame, nextFrame);
        // The position is taken before the counters advance, so it describes the state just before
        // this frame.
        FrameStart result =
                new FrameStart(start, frameIndex, keyframes, lastKeyframe, frame);
        // The frame is not decoded, so a skipped frame never fills a reference or LF slot.
        nextFrame = toc.end();
        // The counters a decoded frame would have advanced.
        if (frame.isKeyframe()) {
            keyframes++;
            lastKeyframe = frameIndex;
        }
        frameIndex++;
        if (frame.isLast) finished = true;
        return result;
    }

    private JxlBitReader readerAt(long offset) {
        MemorySegment codestream = container.codestream();
        long length = codestream.byteSize();
        // An offset equal to the length is still let through, and yields an empty reader.
        if (offset > length) throw new MediaException.Malformed("truncated JPEG XL codestream");
        return new JxlBitReader(codestream, (int) offset, (int) (length - offset));
    }

    /**
     * Decodes the preview frame, which must be a normal, uncropped frame that replaces a whole
     * canvas without patches or an LF frame.
     *
     * @throws IllegalStateException    without a preview frame
     * @throws MediaException.Malformed for a preview frame that does not replace a whole canvas
     */
    public Keyframe decodePreview() {
        if (previewFrame < 0) throw new IllegalStateException("the codestream has no preview frame");
        JxlBitReader br = readerAt(previewFrame);
        FrameHeader frame = FrameHeader.read(br, header, true);
        Toc toc = Toc.read(br, frame, previewFrame);
        // Flag 32 marks the use of an LF frame and flag 2 marks patches; either one is refused for
        // a preview.
        if (!frame.isNormalFrame() || frame.haveCrop || !frame.resetsCanvas
                || frame.hasFlag(32L)
                || frame.hasFlag(2L)) throw new MediaException.Malformed(
                "a JPEG XL preview frame must replace a whole canvas on its own");
        for (FrameHeader.BlendingInfo blend : frame.ecBlending) {
            if (blend.mode() != 0) throw new MediaException.Malformed(
                    "a JPEG XL preview frame must replace a whole canvas on its own");
        }
        Sections sections = new Sections(container.codestream(), toc, frame);
        DecodedFrame decoded =
                FrameDecoder.decode(sections, header, frame, null, 0, 0, limits);
        boolean spotsLinear = renderSpotColors
                && SpotColors.present(header)
                && SpotColors.linear(header, frame);
        FrameRenderer.Context context =
                new FrameRenderer.Context(new FrameImage[4], 0L, 1L, spotsLinear);
        FrameImage rendered = FrameRenderer.render(decoded, header, context, limits);
        return new Keyframe(display(rendered, frame, spotsLinear), 0);
    }

    /**
     * Returns the fewest leading passes of the first displayed frame after which it is
     * downsampled by {@code factor} at most, or {@code -1} when it cannot be reduced that way.
     */
    public int reductionPasses(int factor) {
        FrameHeader frame = firstDisplayedFrame();
        if (frame == null) return -1;
        // The loop stops before numPasses, so a full decode is never named. A single-pass frame
        // gives 8 at pass 0, so it returns 0 for a factor of 8 or more and -1 for anything
        // smaller.
        for (int passes = 0; passes < frame.numPasses; passes++) {
            if (downsamplingAfter(frame, passes) <= factor) return passes;
        }
        return -1;
    }

    /**
     * Returns the header of the first normal frame, skipping LF and reference-only frames, if it
     * is a keyframe that qualifies for reduction, or {@code null} otherwise. The stream position
     * is left as it was.
     */
    private FrameHeader firstDisplayedFrame() {
        FrameStart saved = position();
        // Saved on its own because FrameStart does not carry the finished flag.
        boolean savedFinished = finished;
        try {
            nextFrame = firstFrame;
            frameIndex = 0;
            keyframes = 0;
            lastKeyframe = -1;
            finished = false;
            // Bounds how many frames the scan steps over.
            long maxSteps = frameBound();
            for (long steps = 0; !finished; ) {
                if (++steps > maxSteps)
                    throw new MediaException.LimitExceeded("too many JPEG XL frames");
                // Never null here, because the loop runs only while the stream is unfinished.
                FrameHeader frame = skipFrame();
                if (frame.isNormalFrame())
                    return frame.isKeyframe() && qualifiesForReduction(frame) ? frame : null;
                // LF and reference-only frames are skipped; any other frame ends the search.
                if (frame.frameType != 1 && frame.frameType != 2) break;
            }
            return null;
        } finally {
            nextFrame = saved.offset();
            frameIndex = saved.frameIndex();
            keyframes = saved.keyframes();
            lastKeyframe = saved.lastKeyframe();
            finished = savedFinished;
        }
    }

    /**
     * Bounds how many frames a scan or a decode may step through: four per allowed frame plus
     * some slack.
     */
    private long frameBound() {
        // The multiplication is done in long, so no int overflow occurs. For example, maxFrames 10
        // allows 56 steps.
        return limits.maxFrames() * 4L + 16L;
    }

    /**
     * Reports whether a frame is uncropped and replaces the canvas in every channel.
     */
    private static boolean qualifiesForReduction(FrameHeader frame) {
        // Blend mode 0 is the only mode taken as replacing the canvas.
        if (frame.haveCrop || frame.blending.mode() != 0) return false;
        for (FrameHeader.BlendingInfo blend : frame.ecBlending) {
            if (blend.mode() != 0) return false;
        }
        return true;
    }

    /**
     * Returns the downsampling factor of the image after the first {@code passes} passes: the
     * finest factor whose last pass has been decoded, 8 before any, and 1 once every pass is
     * decoded.
     */
    static int downsamplingAfter(FrameHeader frame, int passes) {
        // Worked example: with downsample {4, 2}, lastPass {0, 1} and three passes, 0 passes gives
        // 8, 1 gives 4, 2 gives 2 and 3 gives 1.
        if (passes >= frame.numPasses) return 1;
        int target = 8;
        for (int i = 0; i < frame.downsample.length; i++) {
            if (passes > frame.lastPass[i]) {
                target = Math.min(target, frame.downsample[i]);
            }
        }
        return target;
    }

    /**
     * Decodes the first displayed frame from the passes {@link #reductionPasses(int)} names only
     * and reduces it by {@code factor}; a frame whose passes all decode comes back at full size
     * with a factor of 1. The stream position and rendering state are restored when this returns.
     *
     * @throws IllegalArgumentException when the first frame cannot be reduced by {@code factor}
     * @throws MediaException.Malformed for a stream without a displayed frame
     */
    public Reduced decodeReduced(int factor) {
        int passes = reductionPasses(factor);
        if (passes < 0) throw new IllegalArgumentException(
                "the first frame cannot be reduced by " + factor);
        FrameStart saved = position();
        boolean savedFinished = finished;
        // Copies are needed because rewind() clears the slots. The finally block copies them back
        // into the final arrays.
        FrameImage[] savedReferences = references.clone();
        FrameImage[] savedLf = lfFrames.clone();
        // A reduced decode always starts from the first frame after the preview, wherever the
        // stream was.
        rewind();
        try {
            for (long steps = 0; !finished; ) {
                if (++steps > frameBound())
                    throw new MediaException.LimitExceeded("too many JPEG XL frames");
                JxlBitReader br = readerAt(nextFrame);
                FrameHeader frame = FrameHeader.read(br, header, false);
                Toc toc = Toc.read(br, frame, nextFrame);
                Sections sections = new Sections(container.codestream(), toc, frame);
                // Advanced before decoding, so that the continue below moves on to the next frame.
                nextFrame = toc.end();
                finished = frame.isLast;
                LfFrame lf = lfPlanes(frame);
                // Frames that are not normal frames decode in full and are stored, so that the
                // displayed frame can blend against them.
                if (!frame.isNormalFrame()) {
                    DecodedFrame decoded = FrameDecoder.decode(sections, header, frame,
                            lf == null ? null : lf.planes, lf == null ? 0 : lf.width,
                            lf == null ? 0 : lf.height, limits);
                    FrameImage rendered = FrameRenderer.render(decoded, header,
                            new FrameRenderer.Context(references.clone(), 0L,
                                    invisibleCount(), false), limits);
                    store(frame, rendered, null);
                    frameIndex++;
                    continue;
                }
                DecodedFrame decoded = FrameDecoder.decode(sections, header, frame,
                        lf == null ? null : lf.planes, lf == null ? 0 : lf.width,
                        lf == null ? 0 : lf.height, limits, false, passes);
                boolean spotsLinear = renderSpotColors && SpotColors.present(header)
                        && SpotColors.linear(header, frame);
                // The decoder may report every pass decoded. The frame then comes back at full
                // size with factor 1.
                if (decoded.passes() >= frame.numPasses) {
                    // Every pass decoded: the frame renders in full.
                    FrameRenderer.Context context =
                            new FrameRenderer.Context(references.clone(), 1L, 0L, spotsLinear);
                    FrameImage rendered = FrameRenderer.render(decoded, header, context, limits);
                    FrameImage canvas = Blending.blendFrame(rendered, frame, header, references);
                    return new Reduced(display(canvas, frame, spotsLinear), 1);
                }
                if (passes == 0 && lfOnly(decoded)) {
                    // The LF planes alone, cropped to the frame's size at 1/8.
                    VarDctFrame vd = decoded.varDct();
                    // Rounded up: a frame 100 pixels wide gives 13 LF columns.
                    int width = (frame.width + 7) / 8;
                    int height = (frame.height + 7) / 8;
                    float[][] planes = new float[3][];
                    for (int c = 0; c < 3; c++) {
                        // Each LF plane's row stride can exceed the cropped width, so rows are
                        // copied one at a time.
                        planes[c] = crop(vd.lfPlane(c), vd.lfWidth(c), width, height);
                    }
                    FrameImage image = new FrameImage(planes, 3, width, height);
                    return new Reduced(display(image, frame, spotsLinear), 8);
                }
                // Otherwise the partial passes render at full size and are box-filtered down.
                FrameRenderer.Context context =
                        new FrameRenderer.Context(references.clone(), 1L, 0L, spotsLinear);
                FrameImage rendered = FrameRenderer.render(decoded, header, context, limits);
                FrameImage canvas = Blending.blendFrame(rendered, frame, header, references);
                // Integer images are clamped before averaging. Float images keep samples outside
                // [0, 1].
                boolean clamp = !header.bitDepth().floatSample();
                // Averaging runs after display(), so it works on displayed values.
                return new Reduced(reduce(display(canvas, frame, spotsLinear),
                        factor, clamp), factor);
            }
            // Reached when the last frame goes by without any normal frame.
            throw new MediaException.Malformed("JPEG XL file without a displayed frame");
        } finally {
            nextFrame = saved.offset();
            frameIndex = saved.frameIndex();
            keyframes = saved.keyframes();
            lastKeyframe = saved.lastKeyframe();
            finished = savedFinished;
            System.arraycopy(savedReferences, 0, references, 0, 4);
            System.arraycopy(savedLf, 0, lfFrames, 0, 4);
        }
    }

    /**
     * Reports whether the decoded LF planes alone make the picture at 1/8: a VarDCT frame
     * without extra channels, upsampling, patches, splines, noise, an LF frame or chroma
     * subsampling.
     */
    private boolean lfOnly(DecodedFrame decoded) {
        FrameHeader frame = decoded.header();
        VarDctFrame vd = decoded.varDct();
        if (vd == null || !header.extraChannels().isEmpty() || frame.upsampling != 1
                || frame.hasFlag(2L)
                || frame.hasFlag(16L)
                || frame.hasFlag(1L)) return false;
        for (int c = 0; c < 3; c++) {
            if (vd.hshift(c) != 0 || vd.vshift(c) != 0) return false;
        }
        return true;
    }

    /**
     * Crops a padded plane to its natural size.
     */
    private static float[] crop(float[] plane, int stride, int width, int height) {
        float[] out = new float[width * height];
        for (int y = 0; y < height; y++) {
            // Requires stride >= width and at least height rows in the plane.
            System.arraycopy(plane, y * stride, out, y * width, width);
        }
        return out;
    }

    /**
     * Box-filters {@code canvas} down by {@code factor}, averaging each block over its in-canvas
     * pixels, with samples clamped to [0, 1] when {@code clamp} is set.
     */
    static FrameImage reduce(FrameImage canvas, int factor, boolean clamp) {
        int width = canvas.width;
        int height = canvas.height;
        // Rounded up, so edge blocks can be partial. Width 10 at factor 4 gives 3 columns, the
        // last one 2 pixels wide.
        int outWidth = (width + factor - 1) / factor;
        int outHeight = (height + factor - 1) / factor;
        float[][] planes = new float[canvas.planes.length][];
        for (int c = 0; c < planes.length; c++) {
            planes[c] = new float[outWidth * outHeight];
        }
        int bands = ParallelBands.bands(outHeight, (long) width * height * planes.length);
        ParallelBands.run(bands, band -> {
            // Each band owns the output rows [from, to), so parallel bands never write the same
            // target sample.
            int from = ParallelBands.start(band, bands, outHeight);
            int to = ParallelBands.start(band + 1, bands, outHeight);
            for (int c = 0; c < planes.length; c++) {
                float[] source = canvas.planes[c];
                float[] target = planes[c];
                for (int oy = from; oy < to; oy++) {
                    int y0 = oy * factor;
                    int y1 = Math.min(y0 + factor, height);
                    for (int ox = 0; ox < outWidth; ox++) {
                        int x0 = ox * factor;
                        int x1 = Math.min(x0 + factor, width);
                        // The sum is kept in double because up to factor squared samples are
                        // added.
                        double sum = 0;
                        for (int y = y0; y < y1; y++) {
                            int row = y * width;
                            for (int x = x0; x < x1; x++) {
                                float v = source[row + x];
                                // Integer images average their samples clamped to the nominal range.
                                sum += clamp ? Math.min(Math.max(v, 0f), 1f) : v;
                            }
                        }
                        // Dividing by the in-canvas pixel count keeps partial edge blocks from
                        // being darkened.
                        target[oy * outWidth + ox] = (float) (sum / ((y1 - y0) * (x1 - x0)));
                    }
                }
            }
        });
        FrameImage reduced = new FrameImage(planes, canvas.colorChannels, outWidth, outHeight);
        // The flag is carried over so that a later display() does not transform the reduced canvas
        // again.
        reduced.colorTransformed = canvas.colorTransformed;
        return reduced;
    }

    /**
     * Decodes, renders and blends the next displayed frame, or returns {@code null} at the end of
     * the stream. Frames that are not displayed — LF frames, reference-only frames — are kept
     * where later frames can use them and never surface.
     *
     * @return the next displayed frame, or {@code null} after the last one
     */
    public Keyframe nextKeyframe() {
        while (!finished) {
            // Bounds the number of frames decoded.
            if (frameIndex >= frameBound())
                throw new MediaException.LimitExceeded("too many JPEG XL frames");
            JxlBitReader br = readerAt(nextFrame);
            FrameHeader frame = FrameHeader.read(br, header, false);
            // The bounded checks run before the TOC is read and before any group decodes.
            if (bounded) requireBoundedFrame(frame);
            Toc toc = Toc.read(br, frame, nextFrame, !bounded);
            // This needs the TOC, because the trailing-data check compares its end with the
            // codestream size.
            if (exact) requireSoleFrame(frame, toc);
            Sections sections = new Sections(container.codestream(), toc, frame);
            // Advanced before decoding, so the position has already moved past this frame when a
            // frame is skipped below.
            nextFrame = toc.end();
            if (frame.isLast) finished = true;

            LfFrame lf = lfPlanes(frame);
            DecodedFrame decoded =
                    bounded ? FrameDecoder.decodeBounded(sections, header, frame, limits)
                            : FrameDecoder.decode(sections, header, frame,
                                      lf == null ? null : lf.planes,
                                      lf == null ? 0 : lf.width, lf == null ? 0 : lf.height, limits);
            // Checked only after the decode, since it concerns what the decoder read from the
            // sections.
            if (exact) sections.requireRead();
            boolean keyframe = frame.isKeyframe();
            // The keyframe counter advances only after rendering, so the frame being rendered is
            // added here.
            long visible = keyframes + (keyframe ? 1 : 0);
            long invisible = keyframe ? 0 : invisibleCount();
            // Whether the renderer mixes the spot colors in itself, instead of display().
            boolean spotsLinear = keyframe && renderSpotColors && SpotColors.present(header)
                    && SpotColors.linear(header, frame);
            FrameRenderer.Context context =
                    new FrameRenderer.Context(references.clone(), visible, invisible,
                            spotsLinear);
            FrameImage rendered = FrameRenderer.render(decoded, header, context, limits);
            // The index is taken before the increment and becomes lastKeyframe if this frame is
            // displayed.
            int index = frameIndex++;
            // An LF frame never blends, never fills a reference slot and never surfaces.
            if (frame.lfLevel > 0) {
                // An LF frame feeds the frames that refine against it.
                lfFrames[frame.lfLevel - 1] = rendered;
                continue;
            }

            FrameImage canvas = null;
            // Only normal frames blend onto the canvas. Reference-only frames are stored as
            // rendered.
            if (frame.isNormalFrame()) {
                canvas = Blending.blendFrame(rendered, frame, header, references);
            }
            store(frame, rendered, canvas);
            // A keyframe that is not a normal frame has no canvas, so it does not count and is not
            // returned.
            if (keyframe && canvas != null) {
                keyframes++;
                lastKeyframe = index;
                return new Keyframe(display(canvas, frame, spotsLinear), frame.duration);
            }
        }
        return null;
    }

    /**
     * Returns how many frames came since the most recent keyframe, or, before any keyframe, the
     * frames so far plus one, and one more with a preview frame.
     */
    private long invisibleCount() {
        // Worked example: with lastKeyframe 3 and frameIndex 5 this gives 2. Before any keyframe,
        // frameIndex 2 with a preview gives 4.
        if (lastKeyframe >= 0) return frameIndex - (long) lastKeyframe;
        return 1L + frameIndex + (previewFrame >= 0 ? 1 : 0);
    }

    /**
     * Resolves the LF frame a frame refines against, or {@code null} when it uses none.
     */
    private LfFrame lfPlanes(FrameHeader frame) {
        if (!frame.hasFlag(32L)) return null;
        // A frame at lfLevel L reads the slot at index L, which store() fills from an LF frame of
        // level L + 1; a frame at level 0 reads slot 0, which a level-1 LF frame wrote.
        FrameImage lf = lfFrames[frame.lfLevel];
        // A saved frame with fewer or more than three color channels cannot serve as an LF frame.
        if (lf == null || lf.colorChannels != 3)
            throw new MediaException.Malformed("frame uses a missing LF frame");
        // The plane arrays are shared with the saved LF frame, not copied.
        return new LfFrame(new float[][]{lf.planes[0], lf.planes[1], lf.planes[2]},
                lf.width, lf.height);
    }

    /**
     * The three color planes of a saved LF frame, with its dimensions.
     */
    private record LfFrame(float[][] planes, int width, int height) {
    }

    /**
     * Saves a decoded frame where later frames can use it: an LF frame into its level's slot, a
     * referenceable frame into its reference slot — its blended canvas, or the rendered frame
     * when it is saved before the color transform or was not blended.
     */
    private void store(FrameHeader frame, FrameImage rendered, FrameImage canvas) {
        if (frame.lfLevel > 0) {
            lfFrames[frame.lfLevel - 1] = rendered;
            return;
        }
        if (frame.canReference()) {
            references[frame.saveAsReference] =
                    frame.saveBeforeCt || canvas == null ? rendered : canvas;
        }
    }

    /**
     * Produces a frame's displayable canvas: the color transform applied to a copy unless it was
     * already applied, and the spot colors mixed in when the renderer did not.
     */
    private FrameImage display(FrameImage canvas, FrameHeader frame, boolean spotsLinear) {
        FrameImage output = canvas.colorTransformed
                ? canvas : FrameRenderer.transformColor(canvas.copy(), header, frame, spotsLinear);
        if (renderSpotColors && !spotsLinear && SpotColors.present(header)) {
            // Copied only while the output still aliases the canvas, so the mix never writes into
            // a frame held in a reference slot.
            if (output == canvas) output = canvas.copy();
            SpotColors.mix(output.planes, output.colorChannels, output.width * output.height, header);
        }
        return output;
    }
}
