/*
 * Turns PNG or JPEG XL data into a direct buffer of four bytes per pixel, and keeps one encoded
 * copy of the image for the network. The local decode paths detect the format from the header when
 * none is given and cap images at 4194304 pixels. JPEG XL is probed before it is decoded. The read
 * path takes its pixel budget from the caller, decodes strictly, and caches the received bytes as
 * the network copy. network() creates that copy lazily as lossless JPEG XL, and write() reuses it
 * when the formats match; otherwise it encodes from the pixels.
 */
package com.zigythebird.playeranimcore.animation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageFormat;
import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.image.PixelTarget;
import org.drasaria.smalt.image.jxl.JxlDecoder;
import org.drasaria.smalt.image.jxl.JxlEncoder;
import org.drasaria.smalt.image.jxl.JxlEncoderOptions;
import org.drasaria.smalt.image.png.PngDecoder;
import org.drasaria.smalt.image.png.PngEncoder;
import org.drasaria.smalt.image.png.PngEncoderOptions;
import org.drasaria.smalt.io.MediaSink;
import org.drasaria.smalt.io.MediaSource;
import org.drasaria.smalt.io.StreamSourceOptions;

public final class AnimationImage {
    /**
     * Lossless JPEG XL settings at effort 9, shared by network() and write(), so both encode the
     * same way.
     */
    private static final JxlEncoderOptions NETWORK_ENCODING = JxlEncoderOptions.lossless().toBuilder().effort(9).build();
    private static final String NOT_PNG_OR_JXL = "Not a PNG or JPEG XL image";

    private final int width;
    private final int height;
    private final boolean alpha;
    private final ByteBuffer pixels;
    /**
     * Filled by read() with the received bytes or lazily by network(); it is volatile for the
     * double-checked locking in network().
     */
    private volatile @Nullable Encoded network;

    /**
     * The decoder asks Allocation for a buffer of its chosen size, so pixels is the buffer the
     * decoder filled; received turns on exact and bounded-work decoding for data that came through
     * read().
     */
    private AnimationImage(MediaSource file, ImageFormat format, MediaLimits limits, boolean received) {
        ImageDecoderOptions options = ImageDecoderOptions.builder()
                .limits(limits)
                .exact(received)
                .boundedWork(received)
                .build();
        Allocation target = new Allocation();
        DecodedPixels decoded = switch (format) {
            case PNG -> PngDecoder.decodeInto(file, options, target);
            case JXL -> JxlDecoder.decodeInto(file, options, target);
            default -> throw new IllegalArgumentException(NOT_PNG_OR_JXL);
        };
        this.width = decoded.width();
        this.height = decoded.height();
        this.alpha = decoded.hasAlpha();
        this.pixels = target.pixels;
    }

    private static MediaLimits.Builder limits(long maxPixels) {
        // A budget of 0 or less fails here, before any decoding starts, so a caller whose pixel
        // allowance is used up gets LimitExceeded.
        if (maxPixels < 1) throw new MediaException.LimitExceeded("No pixels are left for this image");

        // Takes the lower of the budget and the library default, so a larger budget never raises
        // the default cap.
        return MediaLimits.builder().maxPixels(Math.min(maxPixels, MediaLimits.DEFAULT.maxPixels()));
    }

    /**
     * Only the header is probed; the product is taken in long so that, for example, 65536x65536
     * does not overflow int, and the limits then allow exactly that many pixels and a single
     * frame.
     */
    private static MediaLimits jxlLimits(MediaSource file, long maxPixels) {
        ImageInfo info = JxlDecoder.probe(file);
        long pixels = (long) info.width() * info.height();
        if (pixels > maxPixels) {
            throw new MediaException.LimitExceeded("Image of " + info.width() + "x" + info.height() + " is over the " + maxPixels + " pixels allowed");
        }

        return limits(pixels).maxFrames(1).build();
    }

    private static AnimationImage decode(MediaSource file, ImageFormat format) {
        MediaLimits limits = limits(4194304).build();
        // Any non-JXL format decodes straight from the source; an unsupported one fails in the
        // constructor's switch.
        if (format != ImageFormat.JXL) return new AnimationImage(file, format, limits, false);

        // JPEG XL is buffered in memory so its size can be probed before decoding
        try (MediaSource memory = MediaSource.of(file.readAll(limits, true))) {
            // The probe checks the buffered data against the same 4194304 cap before the
            // constructor decodes it.
            return new AnimationImage(memory, format, jxlLimits(memory, 4194304), false);
        }
    }

    private static ImageFormat format(MediaSource file) {
        // Loops because a read may return fewer bytes than asked; it stops at a non-positive
        // return, so a short file is detected from the bytes it has.
        byte[] header = new byte[ImageFormat.DETECTION_LENGTH];
        int length = 0;
        while (length < header.length) {
            int read = file.read(length, header, length, header.length - length);
            if (read <= 0) break;
            length += read;
        }

        return ImageFormat.detect(header, length).orElseThrow(() -> new IllegalArgumentException(NOT_PNG_OR_JXL));
    }

    public static AnimationImage read(ByteBuf buf, int length, ImageFormat format, long maxPixels) {
        // The slice is taken first, so buf's reader index moves past length bytes even when
        // decoding throws; the format is trusted as given.
        ByteBuf file = buf.readSlice(length);
        AnimationImage image;
        try (MediaSource source = MediaSource.of(file.nioBuffer())) {
            image = new AnimationImage(source, format, limits(maxPixels).build(), true);
        }
        // A copy of the received bytes becomes the cached encoding, so network() sends them
        // unchanged, even PNG, and never re-encodes.
        image.network = new Encoded(Unpooled.copiedBuffer(file), format);

        return image;
    }

    public static AnimationImage decode(byte[] file) {
        try (MediaSource source = MediaSource.of(file)) {
            return decode(source, format(source));
        }
    }

    public static AnimationImage decode(byte[] file, ImageFormat format) {
        try (MediaSource source = MediaSource.of(file)) {
            return decode(source, format);
        }
    }

    public static AnimationImage decode(ByteBuffer file) {
        try (MediaSource source = MediaSource.of(file)) {
            return decode(source, format(source));
        }
    }

    public static AnimationImage decode(ByteBuffer file, ImageFormat format) {
        try (MediaSource source = MediaSource.of(file)) {
            return decode(source, format);
        }
    }

    public static AnimationImage decode(InputStream stream) {
        // Length -1 marks the stream size as unknown; the stream is held in memory only.
        try (MediaSource source = MediaSource.of(stream, -1, StreamSourceOptions.memoryOnly())) {
            return decode(source, format(source));
        }
    }

    public static AnimationImage decode(InputStream stream, ImageFormat format) {
        try (MediaSource source = MediaSource.of(stream, -1, StreamSourceOptions.memoryOnly())) {
            return decode(source, format);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public ByteBuffer pixels() {
        // A read-only view over the shared pixels, so callers cannot change the image.
        return pixels.asReadOnlyBuffer();
    }

    /**
     * Double-checked locking encodes at most once per image, and later calls get the same Encoded.
     */
    public Encoded network() {
        Encoded network = this.network;
        if (network == null) {
            synchronized (this) {
                network = this.network;
                if (network == null) {
                    ByteBuf encoded = Unpooled.buffer();

                    try (MediaSink sink = MediaSink.of(new ByteBufOutputStream(encoded))) {
                        JxlEncoder.encode(MemorySegment.ofBuffer(pixels), this.width, this.height, alpha, NETWORK_ENCODING, sink);
                    }
                    this.network = network = new Encoded(encoded, ImageFormat.JXL);
                }
            }
        }

        return network;
    }

    public void write(ImageFormat format, OutputStream out) {
        // For JXL, network() may encode and cache; for PNG, only a PNG cached by read() can be
        // reused.
        Encoded network = format == ImageFormat.JXL ? network() : this.network;
        if (network != null && network.format() == format) {
            // bytes() returns a duplicate, so reading it here leaves the cached indices unchanged.
            ByteBuf file = network.bytes();
            try {
                file.readBytes(out, file.readableBytes());
            } catch (IOException e) {
                throw new MediaException.Io("Cannot write the image", e);
            }
            return;
        }

        // Without a matching cache, the pixels are encoded fresh, and nothing is cached.
        try (MediaSink sink = MediaSink.of(out)) {
            MemorySegment pixels = MemorySegment.ofBuffer(this.pixels);
            switch (format) {
                case PNG -> PngEncoder.encode(pixels, this.width, this.height, alpha, PngEncoderOptions.defaults(), sink);
                case JXL -> JxlEncoder.encode(pixels, this.width, this.height, alpha, NETWORK_ENCODING, sink);
                default -> throw new IllegalArgumentException(NOT_PNG_OR_JXL);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares size and pixel content only; alpha and the cached encoding are ignored.
        return this == o || o instanceof AnimationImage other &&
                (this.width == other.width && this.height == other.height && this.pixels.equals(other.pixels));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.width + this.height) + this.pixels.hashCode();
    }

    private static final class Allocation implements PixelTarget {
        private ByteBuffer pixels;

        @Override
        public MemorySegment pixels(int width, int height) {
            // Four bytes per pixel, with the size computed in int.
            this.pixels = ByteBuffer.allocateDirect(width * height * 4);
            return MemorySegment.ofBuffer(this.pixels);
        }
    }

    /**
     * Holds only PNG or JXL bytes, stored as a read-only duplicate that cannot be released.
     */
    public record Encoded(ByteBuf bytes, ImageFormat format) {
        public Encoded {
            if (format != ImageFormat.PNG && format != ImageFormat.JXL) {
                throw new IllegalArgumentException(NOT_PNG_OR_JXL);
            }

            bytes = Unpooled.unreleasableBuffer(bytes.duplicate().asReadOnly());
        }

        public ByteBuf bytes() {
            // Each call returns a new duplicate with its own reader index, so callers never
            // consume one another's view.
            return this.bytes.duplicate();
        }
    }
}
