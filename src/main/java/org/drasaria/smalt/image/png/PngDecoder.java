/*
 * Decodes a PNG into pixel memory supplied by the caller, in two guarded phases. The first phase
 * reads the stream up to the header and checks the picture and allocation limits. The second phase
 * asks the target for memory, converts the image rows into it and reads the rest of the stream.
 * Requests for a region or for conversion to sRGB are rejected before any reading starts. In exact
 * mode, further checks follow the pixels.
 */
package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;
import java.util.Objects;
import java.util.Optional;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageFormat;
import org.drasaria.smalt.image.PixelTarget;
import org.drasaria.smalt.internal.io.SharedSegments;
import org.drasaria.smalt.internal.limits.Guards;
import org.drasaria.smalt.internal.limits.LimitChecks;
import org.drasaria.smalt.internal.task.ParallelBands;
import org.drasaria.smalt.io.MediaSource;

/// PNG pixel decoding into a caller-owned target.
///
/// @hidden
public final class PngDecoder {

    /**
     * The class is never instantiated, and only its static method is used.
     */
    private PngDecoder() {
        throw new AssertionError();
    }

    /// Decodes a PNG datastream into a caller-owned RGBA target.
    ///
    /// @throws IllegalArgumentException if a region or a conversion to sRGB is requested
    public static DecodedPixels decodeInto(MediaSource source, ImageDecoderOptions options, PixelTarget target) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(target, "target");
        // Reject options this path does not support rather than ignore them
        if (options.region().isPresent()) {
            throw new IllegalArgumentException("decodeInto does not cut out a region: decode cuts it out of a picture");
        }
        if (options.convertToSrgb()) {
            throw new IllegalArgumentException("decodeInto does not convert to sRGB: decode converts into a picture");
        }
        // The scope is closed even when decoding throws.
        try (var scope = ParallelBands.operation()) {
            var limits = options.limits();
            PngReader read = Guards.malformed("PNG datastream", () -> {
                var reader = new PngReader(source, limits, true, false);
                // Release the data of each consumed chunk while reading
                reader.releaseWhileReading();
                // The strictness is set before the prelude is read, so it applies from the first
                // chunk on.
                if (options.exact()) {
                    reader.requireExact(8);
                }
                reader.readPrelude();
                var header = reader.header();
                LimitChecks.checkPicture(limits, header.width(), header.height());
                // Four bytes per pixel, checked before any row is decoded
                LimitChecks.checkAllocation(limits, 4L * header.width() * header.height());
                return reader;
            });
            var header = read.header();
            int width = header.width(), height = header.height();
            // The target is asked for memory only after the limits have passed, and it is sized to
            // the header's dimensions.
            MemorySegment destination = SharedSegments.requireTarget(target.pixels(width, height), width, height);
            return Guards.malformed("PNG datastream", () -> {
                PngRowConverter converter = PngRowConverter.of(header, read.palette(), read.paletteSize(), read.transparencyKey());
                // The pixel decoder is closed before finishImageData runs.
                try (PngPixelDecoder decoder = new PngPixelDecoder(header, converter, PngFilterKernel.INSTANCE)) {
                    decoder.decodeInto(read, width, height, destination);
                    // Exact mode checks that the palette is used and that the pixel data ends
                    // where it should. After the image data is finished, it checks that the stream
                    // ends there too.
                    if (options.exact()) {
                        read.requirePaletteUsed(destination);
                        decoder.requireEnd(read);
                    }
                }
                // This runs in every mode, not only in exact mode.
                read.finishImageData();
                if (options.exact()) {
                    read.requireEnd();
                }
                return new DecodedPixels(width, height, read.hasAlpha(), ImageFormat.PNG, read.orientation(), width, height,
                    Optional.ofNullable(read.iccProfile()),
                    Optional.ofNullable(read.colorProfile()),
                    Optional.ofNullable(read.density()));
            });
        }
    }

}
