package org.drasaria.smalt.image.jxl;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.jxl.internal.encode.BitWriterChain;
import org.drasaria.smalt.image.jxl.internal.encode.JxlImageEncoder;
import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.internal.limits.Guards;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Builds a JPEG XL animation one frame at a time.
 *
 * <p>Adjacent frames that are pixel-identical are folded into the earlier
 * frame's duration, and other frames are coded only over the region that
 * changed since the previous frame.</p>
 */
public final class JxlAnimationEncoder {

    private final int width;
    private final int height;
    private final JxlEncoderOptions options;
    private final BitWriterChain out = new BitWriterChain(4096);

    private ImageHeader header;
    private boolean lossless;
    private JxlImageEncoder.Source previous;
    /** The coded frame not yet written. */
    private JxlImageEncoder.Source pending;
    /** {@code [x, y, width, height]} the pending frame is coded over. */
    private int[] pendingRect;
    private long pendingTicks;
    private long elapsedMicros;
    private boolean finished;

    /** Prepares an animation drawn on a {@code width x height} canvas. */
    public JxlAnimationEncoder(int width, int height, JxlEncoderOptions options) {
        Objects.requireNonNull(options, "options");
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid canvas size " + width + "x" + height);
        }
        // Sides above 2^30 are reported as a limit being exceeded, not as an invalid argument.
        if (width > 1073741824 || height > 1073741824) {
            throw new MediaException.LimitExceeded(
                    "JPEG XL canvas of " + width + "x" + height
                            + " exceeds 2^30 pixels per side");
        }
        this.width = width;
        this.height = height;
        this.options = options;
    }

    /**
     * Adds a frame shown for {@code duration}, folded into the previous frame
     * when its pixels are identical.
     *
     * @param frame    the frame, matching the canvas size
     * @param duration how long the frame is shown; sub-millisecond precision is
     *                 kept by rounding the cumulative time, so a long run of
     *                 short frames still plays for the right total time
     */
    public void addFrame(Picture frame, Duration duration) {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(duration, "duration");
        if (finished) {
            throw new IllegalStateException("the animation is finished");
        }
        if (frame.width() != width || frame.height() != height) {
            throw new IllegalArgumentException("frame of " + frame.width() + "x" + frame.height()
                    + " does not match the canvas of " + width + "x" + height);
        }
        if (duration.isNegative()) {
            throw new IllegalArgumentException("negative frame duration " + duration);
        }
        // Sub-microsecond parts are dropped; addExact below throws rather than wrapping on
        // overflow.
        long micros = duration.toNanos() / 1_000L;
        long end = Math.addExact(elapsedMicros, micros);
        // Round the cumulative time so per-frame rounding error does not
        // compound: the total stays within one millisecond of the real one.
        long ticks = round(end) - round(elapsedMicros);
        try (var ignored = ParallelBands.operation()) {
            Guards.encoding("JPEG XL animation frame", () -> {
                add(frame, ticks);
                return null;
            });
        }
        // Time advances only after the frame was accepted, so a rejected frame leaves the timeline
        // unchanged.
        elapsedMicros = end;
    }

    /**
     * Converts microseconds to whole milliseconds, rounding half up. Three frames of 16667 us end
     * at 16667, 33334 and 50001 us, which round to 17, 33 and 50, so the frames get 17, 16 and 17
     * ms for a total of 50.
     */
    private static long round(long micros) {
        return (micros * 1_000 + 500_000) / 1_000_000;
    }

    private void add(Picture frame, long ticks) {
        boolean frameLossless = JxlEncoder.isLossless(frame, options);
        // The first frame fixes lossless or lossy for the whole animation. Later frames are coded
        // in that mode, and one that disagrees is rejected below.
        if (header == null) {
            lossless = frameLossless;
        }
        boolean grayProfile = options.colorProfile()
                .map(p -> p.colorSpace() == org.drasaria.smalt.image.color.ProfileColorSpace.GRAY)
                .orElse(false);
        JxlImageEncoder.Source source = JxlEncoder.source(frame, options, lossless, grayProfile);
        // Every frame carries an alpha channel, so frames with and without
        // transparency can share one header.
        source = withAlpha(source);

        // The first frame writes the headers and becomes pending over the whole canvas; there is
        // nothing to compare it against yet.
        if (header == null) {
            var animation = new ImageHeader.Animation(
                    1000, 1, options.loopCount(), false);
            header = JxlImageEncoder.header(source, !lossless, animation,
                    JxlEncoder.toneOf(source.colorEncoding()));
            JxlImageEncoder.writeHeaders(out, source, header);
            pending = JxlEncoder.coded(source, options, lossless);
            pendingRect = new int[]{0, 0, width, height};
            pendingTicks = ticks;
            previous = source;
            return;
        }
        if (frameLossless != lossless || !sameChannels(previous, source)) {
            throw new IllegalArgumentException("a frame's channels, sample depth or color model "
                    + "differ from the first frame's");
        }
        // The comparison is against the last distinct frame, since previous is not replaced when a
        // frame repeats.
        int[] rect = changed(previous, source);
        if (rect == null) {
            // An identical frame only lengthens the pending frame's duration, so a run of repeats
            // costs no frame data.
            pendingTicks += ticks;
            return;
        }
        // A frame is written only when a differing one arrives or the animation finishes, because
        // until then its duration can still grow.
        flush(false);
        pending = JxlEncoder.coded(source, options, lossless);
        pendingRect = rect;
        pendingTicks = ticks;
        previous = source;
    }

    /** Whether both frames carry the same channel layout. */
    private static boolean sameChannels(JxlImageEncoder.Source first, JxlImageEncoder.Source second) {
        // Matching layouts let changed() and crop() pair both frames' planes one to one.
        if (first.color().size() != second.color().size()
                || !first.depth().equals(second.depth())
                || first.extraInfo().size() != second.extraInfo().size()) {
            return false;
        }
        for (int i = 0; i < first.extraInfo().size(); i++) {
            ExtraChannelInfo a = first.extraInfo().get(i);
            ExtraChannelInfo b = second.extraInfo().get(i);
            if (a.type() != b.type() || !a.bitDepth().equals(b.bitDepth())
                    || a.alphaAssociated() != b.alphaAssociated()
                    || !a.name().equals(b.name())) {
                return false;
            }
        }
        return true;
    }

    /** Adds an opaque alpha channel when the frame has no extra channels. */
    private static JxlImageEncoder.Source withAlpha(JxlImageEncoder.Source source) {
        if (!source.extra().isEmpty()) {
            return source;
        }
        var depth = source.depth();
        int[] alpha = new int[source.width() * source.height()];
        // Opaque is the largest sample value: 255 at 8 bits, or 1.0 as raw float bits.
        java.util.Arrays.fill(alpha, depth.floatSample() ? Float.floatToRawIntBits(1f)
                : (int) ((1L << depth.bitsPerSample()) - 1));
        var info = new ExtraChannelInfo(0, depth, 0, "", false, null, 0);
        return new JxlImageEncoder.Source(source.width(), source.height(), source.color(),
                depth, List.of(alpha), List.of(info), source.colorEncoding(),
                source.icc(), source.orientation());
    }

    /**
     * The bounding rectangle of the pixels that differ between two frames, or
     * {@code null} when they are identical. Every channel is compared.
     */
    private static int[] changed(JxlImageEncoder.Source a, JxlImageEncoder.Source b) {
        int w = a.width();
        int h = a.height();
        // The box starts empty, with the minimum at the far edge and the maximum at -1, so x1
        // stays -1 when nothing differs.
        int x0 = w;
        int y0 = h;
        int x1 = -1;
        int y1 = -1;
        var planesA = new java.util.ArrayList<int[]>(a.color());
        planesA.addAll(a.extra());
        var planesB = new java.util.ArrayList<int[]>(b.color());
        planesB.addAll(b.extra());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                boolean differs = false;
                for (int p = 0; p < planesA.size() && !differs; p++) {
                    differs = planesA.get(p)[i] != planesB.get(p)[i];
                }
                if (differs) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (x1 < 0) {
            return null;
        }
        // Example: differences at (3, 5) and (10, 2) give [3, 2, 8, 4].
        return new int[]{x0, y0, x1 - x0 + 1, y1 - y0 + 1};
    }

    /** Writes the pending frame. */
    private void flush(boolean last) {
        // The stored duration is an unsigned 32-bit count; the int cast below keeps that bit
        // pattern for values above Integer.MAX_VALUE.
        if (pendingTicks > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("frame duration of " + pendingTicks
                    + " milliseconds exceeds what JPEG XL stores");
        }
        var frame = new org.drasaria.smalt.image.jxl.internal.encode.HeaderWriter.Frame();
        frame.duration = (int) pendingTicks;
        frame.isLast = last;
        // Non-final frames are kept as a reference so that a cropped successor can blend over
        // them; the final frame has no successor.
        frame.saveAsReference = last ? 0 : 1;
        boolean full = pendingRect[0] == 0 && pendingRect[1] == 0
                && pendingRect[2] == width && pendingRect[3] == height;
        JxlImageEncoder.Source source = pending;
        if (!full) {
            frame.haveCrop = true;
            frame.x0 = pendingRect[0];
            frame.y0 = pendingRect[1];
            frame.width = pendingRect[2];
            frame.height = pendingRect[3];
            // Blending over the previous canvas keeps the unchanged pixels
            // around the region, so only the region is coded.
            frame.blendSource = 1;
            source = crop(pending, pendingRect);
        }
        if (lossless) {
            JxlImageEncoder.writeLosslessFrame(out, source, header, frame, options.effort());
        } else {
            JxlImageEncoder.writeLossyFrame(out, source, header, frame,
                    options.distance(), options.effort());
        }
    }

    /** Crops a full-canvas source down to the given rectangle. */
    private static JxlImageEncoder.Source crop(JxlImageEncoder.Source source, int[] rect) {
        var color = new java.util.ArrayList<int[]>();
        for (int[] p : source.color()) {
            color.add(cropPlane(p, source.width(), rect));
        }
        var extra = new java.util.ArrayList<int[]>();
        for (int[] p : source.extra()) {
            extra.add(cropPlane(p, source.width(), rect));
        }
        return new JxlImageEncoder.Source(rect[2], rect[3], color, source.depth(), extra,
                source.extraInfo(), source.colorEncoding(), source.icc(), source.orientation());
    }

    private static int[] cropPlane(int[] plane, int stride, int[] rect) {
        int[] out = new int[rect[2] * rect[3]];
        for (int y = 0; y < rect[3]; y++) {
            // Each row of the rectangle is one contiguous run. With stride 10 and rect [2, 1, 3,
            // 2], the copies start at 12 and 22.
            System.arraycopy(plane, (rect[1] + y) * stride + rect[0], out, y * rect[2], rect[2]);
        }
        return out;
    }

    /** The finished file, the final frame marked as the last. */
    public byte[] finish() {
        var file = file();
        return Guards.encoding("JPEG XL animation", file::toByteArray);
    }

    private BitWriterChain file() {
        if (finished) {
            throw new IllegalStateException("the animation is finished");
        }
        if (header == null) {
            throw new IllegalStateException("no frame was added");
        }
        // This is set before flushing, so a failed finish also ends the animation and a retry
        // throws.
        finished = true;
        try (var ignored = ParallelBands.operation()) {
            return Guards.encoding("JPEG XL animation", () -> {
                flush(true);
                return JxlEncoder.wrap(out, header, options);
            });
        }
    }
}
