/*
 * Decodes JPEG XL input in two ways: probe reads only the header and the keyframe count, while
 * decodeInto draws one canvas and writes it as 8-bit RGBA into memory obtained from the caller's
 * target. Both send their parsing through run, so malformed input is reported through the shared
 * malformed-input guard. decodeInto first checks the animation's frame count and the requested
 * region against the header. canvas then picks a reduced-resolution decode, the preview frame or
 * the next displayed keyframe. The converted pixels may be smaller than the header size, so the
 * region is mapped onto them before copying.
 */
package org.drasaria.smalt.image.jxl;

import java.util.Objects;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageFormat;
import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.image.PixelTarget;
import org.drasaria.smalt.image.jxl.internal.JxlAnimationReader;
import org.drasaria.smalt.image.jxl.internal.JxlCodestream;
import org.drasaria.smalt.image.jxl.internal.JxlOutput;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.render.FrameImage;
import org.drasaria.smalt.image.ops.Region;
import org.drasaria.smalt.internal.io.SharedSegments;
import org.drasaria.smalt.internal.limits.Guards;
import org.drasaria.smalt.internal.limits.LimitChecks;
import org.drasaria.smalt.internal.task.ParallelBands;
import org.drasaria.smalt.io.MediaSource;

/**
 * Decodes a JPEG XL codestream into the shared {@link DecodedPixels}
 * description.
 *
 * <p>The orientation from the header is reported alongside the pixels.</p>
 */
public final class JxlDecoder {

    /**
     * Throwing here means the class is never instantiated, even reflectively; every entry point is
     * static.
     */
    private JxlDecoder() {
        throw new AssertionError();
    }

    /** Reads {@code source} and returns its header description. */
    public static ImageInfo probe(MediaSource source) {
        Objects.requireNonNull(source, "source");
        return run(() -> {
            // The whole input is read into memory before the codestream is parsed.
            var data = source.readAll(MediaLimits.DEFAULT, false);
            var codestream = JxlCodestream.open(data, LimitChecks.UNLIMITED);
            ImageHeader header = codestream.header();
            // Keyframes are counted with no limit here, so the reported count is exact.
            int frames = JxlAnimationReader.countKeyframes(codestream, LimitChecks.UNLIMITED);
            // An animation header alone does not mark the image animated: it also needs more than
            // one keyframe, and a file with no counted keyframes still reports one frame.
            return new ImageInfo(ImageFormat.JXL, header.width(), header.height(),
                    header.alphaChannel() >= 0,
                    header.animation() != null && frames > 1, Math.max(frames, 1),
                    Orientation.ofExif(header.orientation()));
        });
    }

    public static DecodedPixels decodeInto(MediaSource source, ImageDecoderOptions options,
                                           PixelTarget target) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(target, "target");
        // sRGB conversion is refused on this path; as the message says, that belongs to decode,
        // which builds a picture.
        if (options.convertToSrgb()) {
            throw new IllegalArgumentException(
                    "decodeInto does not convert to sRGB: decode converts into a picture");
        }
        Region region = options.region().orElse(null);
        try (var ignored = ParallelBands.operation()) {
            var decoded = run(() -> {
                var codestream = JxlCodestream.open(
                        source.readAll(options.limits(), true), options, 8);
                ImageHeader header = codestream.header();
                // An animation's frames are counted against the frame limit before any is decoded.
                if (header.animation() != null) {
                    JxlAnimationReader.countKeyframes(codestream, options.limits());
                }
                ImageDecoderOptions whole = options;
                if (region != null) {
                    org.drasaria.smalt.internal.region.ImageRegions
                            .check(region, header.width(), header.height());
                    // The region is first checked against the header size. The decode is then
                    // asked for the whole image with a size hint scaled from the region, so canvas
                    // may pick a reduced decode, and cropping happens later on the converted
                    // pixels.
                    whole = org.drasaria.smalt.internal.region.ImageRegions
                            .scaledHint(options.toBuilder().wholeImage().build(),
                                    region, header.width(), header.height());
                }
                // Spot colour channels are rendered into the output.
                codestream.setRenderSpotColors(true);
                var canvas = canvas(codestream, whole);
                return new Decoded(codestream, JxlOutput.convert(canvas, header, codestream.icc()));
            });
            // The codestream leaves the guarded lambda inside Decoded so its header is still
            // available for mapping the region and for the result's metadata.
            ImageHeader header = decoded.codestream().header();
            var conversion = decoded.conversion();
            var pixels = conversion.pixels();
            // Region coordinates are in header pixels. When a reduced or preview canvas was
            // decoded the converted pixels are smaller, so map rescales the region to their size;
            // with no region the window is the whole converted image.
            Region window = region == null ? new Region(0, 0, pixels.width(), pixels.height())
                    : org.drasaria.smalt.internal.region.ImageRegions.map(
                    region, header.width(), header.height(), pixels.width(), pixels.height());
            // The target is asked for exactly the window's dimensions, and requireTarget checks
            // the memory it returns against that size.
            var memory = SharedSegments.requireTarget(target.pixels(window.width(), window.height()),
                    window.width(), window.height());
            Guards.bounded("JPEG XL file", () -> {
                pixels.writeRgba8(window, memory);
                return null;
            });
            // Width and height are the window's, while the header's full size is reported as well.
            return new DecodedPixels(window.width(), window.height(), pixels.hasAlpha(),
                    ImageFormat.JXL, Orientation.ofExif(header.orientation()),
                    header.width(), header.height(), conversion.icc(), conversion.profile(),
                    java.util.Optional.empty());
        }
    }

    private record Decoded(JxlCodestream codestream, JxlOutput.Conversion conversion) {
    }

    /**
     * Picks the canvas the decode is drawn from. A pure size constraint
     * (no exactness guard, no work budget) may be served by a reduced-resolution
     * decode or by the preview frame; otherwise the next displayed keyframe is
     * used.
     */
    private static FrameImage canvas(JxlCodestream codestream, ImageDecoderOptions options) {
        // Exact decodes, decodes with a work budget and decodes with no minimum size all go
        // straight to the next keyframe.
        if (!options.exact() && !options.boundedWork()
                && (options.minWidth() > 0 || options.minHeight() > 0)) {
            FrameImage reduced = reducedCanvas(codestream, options);
            if (reduced != null) {
                return reduced;
            }
        }
        JxlCodestream.Keyframe keyframe = codestream.nextKeyframe();
        if (keyframe == null) {
            throw new MediaException.Malformed("JPEG XL file without a displayed frame");
        }
        return keyframe.canvas();
    }

    /**
     * The reduced canvas a size constraint can take, or null when none of the
     * reductions beats the full image.
     */
    private static FrameImage reducedCanvas(JxlCodestream codestream, ImageDecoderOptions options) {
        ImageHeader header = codestream.header();
        int minWidth = options.minWidth();
        int minHeight = options.minHeight();
        // best holds the smallest pixel count found so far. A candidate must meet both minimums
        // and be strictly smaller, so the full image wins ties.
        long best = (long) header.width() * header.height();
        boolean preview = false;
        if (codestream.hasPreview() && header.previewWidth() >= minWidth
                && header.previewHeight() >= minHeight
                && (long) header.previewWidth() * header.previewHeight() < best) {
            best = (long) header.previewWidth() * header.previewHeight();
            preview = true;
        }
        int factor = 1;
        // Example: a 1000x600 image with a 200x100 minimum gives 500x300 at factor 2 and 250x150
        // at factor 4, but 125x75 at factor 8 is too narrow, so factor 4 is kept. A negative
        // reductionPasses rules a factor out.
        for (int candidate : new int[]{2, 4, 8}) {
            int width = (header.width() + candidate - 1) / candidate;
            int height = (header.height() + candidate - 1) / candidate;
            if (width >= minWidth && height >= minHeight
                    && (long) width * height < best
                    && codestream.reductionPasses(candidate) >= 0) {
                best = (long) width * height;
                factor = candidate;
            }
        }
        if (factor > 1) {
            var reduced = codestream.decodeReduced(factor);
            // decodeReduced can return a factor of 1. In that case the preview is used if it
            // qualified, and otherwise the returned canvas is still used.
            if (reduced.factor() > 1 || !preview) {
                return reduced.canvas();
            }
        }
        // A null result makes canvas fall back to the next displayed keyframe.
        return preview ? codestream.decodePreview().canvas() : null;
    }

    /** Runs {@code body}, mapping malformed input to the shared exception. */
    private static <T> T run(java.util.function.Supplier<T> body) {
        // Failures raised inside body are reported by Guards.malformed under the JPEG XL file
        // label.
        try (var ignored = ParallelBands.operation()) {
            return Guards.malformed("JPEG XL file", body);
        }
    }
}
