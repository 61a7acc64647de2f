package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.zip.Adler32;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.ChannelPicture;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.internal.zlib.ZlibDeflater;
import org.drasaria.smalt.image.ops.ImageOps;
import org.drasaria.smalt.internal.io.ByteArrays;
import org.drasaria.smalt.internal.io.SharedSegments;
import org.drasaria.smalt.internal.limits.Guards;
import org.drasaria.smalt.internal.task.ParallelBands;
import org.drasaria.smalt.io.MediaSink;

/**
 * Encodes images to PNG, interlaced or not, with color management data (an embedded
 * {@linkplain ColorProfile profile}, an sRGB intent, or gamma and chromaticities), significant bits,
 * physical dimensions and metadata.
 */
public final class PngEncoder {
    // the Adam7 pass geometry: {x0, y0, dx, dy}
    private static final int[][] ADAM7 = {
        {0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4},
        {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}
    };

    /**
     * Static-only class; the constructor throws, so not even reflective access yields an instance.
     */
    private PngEncoder() {
        throw new AssertionError();
    }

    /**
     * Encodes a picture to PNG with the default options.
     *
     * @param picture the picture to encode
     * @return the PNG data
     * @throws NullPointerException      if {@code picture} is {@code null}
     */
    public static byte[] encode(Picture picture) {
        return encode(picture, PngEncoderOptions.defaults());
    }

    /**
     * Encodes a picture to PNG. A {@link ChannelPicture} or {@link Yuv16Picture} at more than 8-bit depth is
     * converted to 16-bit-per-channel RGBA, any other non-RGBA picture to 8-bit-per-channel RGBA.
     *
     * @param picture the picture to encode
     * @param options the encoder options
     * @return the PNG data
     * @throws NullPointerException      if {@code picture} or {@code options} is {@code null}
     */
    public static byte[] encode(Picture picture, PngEncoderOptions options) {
        Objects.requireNonNull(picture, "picture");
        Objects.requireNonNull(options, "options");
        var profile = options.colorProfile().orElse(null);
        // The layout is built inside the supplier, so any conversion to RGBA runs under the
        // encoding guard and the band scope. Case order matters: a ChannelPicture or Yuv16Picture
        // of 8 bits or fewer falls through to the 8-bit default.
        return datastream(() -> switch (picture) {
            case RgbaPicture rgba -> PngLayout.of(rgba, profile);
            case Rgba16Picture wide -> PngLayout.of(wide, profile);
            case ChannelPicture channels when channels.bitDepth() > 8 ->
                PngLayout.of(ImageOps.toRgba16(channels), profile);
            case Yuv16Picture yuv when yuv.bitDepth() > 8 -> PngLayout.of(ImageOps.toRgba16(yuv), profile);
            default -> PngLayout.of(ImageOps.toRgba(picture), profile);
        }, picture.width(), picture.height(), options);
    }

    /**
     * Encodes {@code width * height} RGBA pixels held in a shared memory segment to PNG.
     *
     * @param pixels     the pixel segment, tightly packed 8-bit RGBA
     * @param width      the image width in pixels
     * @param height     the image height in pixels
     * @param hasAlpha   whether the alpha channel is to be kept
     * @param options    the encoder options
     * @return the PNG data
     * @throws IllegalArgumentException     if {@code width} or {@code height} is not positive
     * @throws NullPointerException         if {@code options} is {@code null}
     * @see #encode(MemorySegment, int, int, boolean, PngEncoderOptions, MediaSink)
     */
    public static byte[] encode(MemorySegment pixels, int width, int height, boolean hasAlpha,
                                PngEncoderOptions options) {
        Objects.requireNonNull(options, "options");
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("image of " + width + "x" + height + " pixels");
        }
        SharedSegments.requireSharedPixels(pixels, width, height);
        var profile = options.colorProfile().orElse(null);
        // Rows are 4 bytes per pixel with no padding. The stride is a long, so 4 * width cannot
        // wrap an int.
        return datastream(() -> PngLayout.of(
            pixels, 4L * width, width, height, hasAlpha, profile), width, height, options);
    }

    /**
     * Encodes {@code width * height} RGBA pixels from a shared memory segment and writes the PNG to a sink.
     *
     * @param pixels     the pixel segment, tightly packed 8-bit RGBA
     * @param width      the image width in pixels
     * @param height     the image height in pixels
     * @param hasAlpha   whether the alpha channel is to be kept
     * @param options    the encoder options
     * @param sink       the destination
     * @throws IllegalArgumentException      if {@code width} or {@code height} is not positive
     * @throws NullPointerException          if {@code options} or {@code sink} is {@code null}
     * @see #encode(MemorySegment, int, int, boolean, PngEncoderOptions)
     */
    public static void encode(MemorySegment pixels, int width, int height, boolean hasAlpha,
                              PngEncoderOptions options, MediaSink sink) {
        Objects.requireNonNull(sink, "sink");
        // The whole PNG is built in memory before the sink sees a byte, so a failed encode writes
        // nothing.
        sink.write(encode(pixels, width, height, hasAlpha, options));
    }

    // runs one encode under the encoding guard and a single parallel band scope
    private static byte[] datastream(Supplier<PngLayout> layout, int width, int height, PngEncoderOptions options) {
        return Guards.encoding("PNG image", () -> {
            try (var ignored = ParallelBands.operation()) {
                return encode(layout.get(), width, height, options);
            }
        });
    }

    private static byte[] encode(PngLayout layout, int width, int height, PngEncoderOptions options) {
        Scan scan = new Scan(layout, width, height, options.isInterlaced());
        // Starts at a quarter of the filtered scan-line bytes, at least 1024 and at most
        // 2147483631. For example, 1000 rows of 4000 bytes plus filter bytes total 4,001,000,
        // which gives 1,000,250.
        var initial = (int) Math.min(2147483631L,
            Math.max(1024, scan.totalBytes / 4));
        var out = new PngChunkWriter(initial);
        // Chunk order: IHDR first, the ancillary chunks and PLTE before any IDAT, and IEND last.
        out.header(width, height, layout.bitDepth(), layout.colorType(), options.isInterlaced());
        out.colorSpace(options.colorProfile().orElse(null), options.srgbIntent().orElse(null),
            options.gamma().isPresent() ? options.gamma().getAsDouble() : null,
            options.chromaticities().orElse(null));
        if (options.significantBits().isPresent()) {
            out.significantBits(layout.significantBits(options.significantBits().getAsInt()));
        }
        options.density().ifPresent(out::physicalDimensions);
        out.metadata(options.exif().orElse(null), options.xmp().orElse(null));
        if (layout.palette() != null) {
            out.palette(layout.palette());
        } else if (layout.key() != null) {
            out.transparencyKey(layout.key());
        }
        writeImageData(layout, scan, options, out);
        out.end();
        return out.toByteArray();
    }

    // filters and deflates the scanlines in parallel bands, then writes them as one zlib stream: the zlib
    // header, the bands' deflated data and the Adler-32 stitched together from the per-band sums
    private static void writeImageData(PngLayout layout, Scan scan, PngEncoderOptions o, PngChunkWriter out) {
        int[] starts = scan.bands();
        int bands = starts.length - 1;
        int level = o.compressionLevel();
        int type = PngFilters.type(o.filter());
        // A negative type means adaptive. If the layout does not filter adaptively, fixedType
        // becomes 0 and every row is stored unfiltered.
        boolean adaptive = type < 0 && layout.filtersAdaptively();
        int fixedType = Math.max(0, type);
        Band[] parts = new Band[bands];
        // Each band gets its own layout.copy(), since bands run in parallel. parts[band] is
        // written by that band alone.
        ParallelBands.run(bands, band -> parts[band] = encodeBand(
            layout.copy(), scan, adaptive, fixedType, starts[band], starts[band + 1], level,
            // filtered data unless every row is stored unfiltered
            adaptive || fixedType != 0));
        // stitch the per-band Adler-32 sums into the stream checksum
        int adler = parts[0].adler();
        for (int b = 1; b < bands; b++) {
            adler = combineAdler(adler, parts[b].adler(), scan.bytes(starts[b], starts[b + 1]));
        }
        // FLEVEL: levels 0-1 give 0, 2-5 give 1, 6 gives 2 and 7-9 give 3. The CMF byte 0x78 is
        // deflate with a 32KiB window.
        int flg = level < 2 ? 0 : level < 6 ? 1 : level == 6 ? 2 : 3;
        // At level 6, 0x7880 is 30848 and 30848 % 31 = 3, so 28 is added, giving 0x789C.
        int header = 0x7800 | flg << 6;
        header += 31 - header % 31; // the cmf/flg checksum multiple of 31
        // the stream's parts pour through one buffer and leave as full 64KiB IDAT chunks
        byte[] idat = new byte[65536];
        var count = 0;
        var trailer = new byte[4];
        ByteArrays.put32be(trailer, 0, adler);
        // zlib fixes this order: the 2-byte header, the band data in scan order, then the
        // big-endian Adler-32.
        byte[][] pieces = new byte[bands + 2][];
        pieces[0] = new byte[] { (byte) (header >>> 8), (byte) header };
        for (int b = 0; b < bands; b++) {
            pieces[b + 1] = parts[b].data();
        }
        pieces[bands + 1] = trailer;
        for (byte[] piece : pieces) {
            int off = 0;
            while (off < piece.length) {
                // A piece may be split across two chunks. IDAT boundaries need not line up with
                // deflate blocks.
                int take = Math.min(piece.length - off, 65536 - count);
                System.arraycopy(piece, off, idat, count, take);
                off += take;
                if ((count += take) == 65536) {
                    out.chunk(1229209940, idat, 0, count); // IDAT
                    count = 0;
                }
            }
        }
        // The last chunk holds the remainder. When the stream is a multiple of 65536 bytes, no
        // empty IDAT follows.
        if (count > 0) {
            out.chunk(1229209940, idat, 0, count); // IDAT
        }
    }

    // folds an Adler-32 sum b of length2 bytes into a, both halves exact mod 65521
    private static int combineAdler(int a, int b, long length2) {
        // The low half is a_lo + b_lo - 1, since both sums count the initial 1. The high half is
        // a_hi + b_hi + rem * a_lo - rem, and the added 65521 keeps both non-negative. Example:
        // "a" gives 0x00620062 and "b" gives 0x00630063; with length2 1 the result is lo 196, hi
        // 294, the Adler-32 of "ab".
        long rem = length2 % 65521,
            lo = (a & 0xFFFFL) + (b & 0xFFFFL) + 65521 - 1,
            hi = rem * (a & 0xFFFFL) % 65521 + (a >>> 16 & 0xFFFFL) + (b >>> 16 & 0xFFFFL) + 65521 - rem;
        // lo stays below 3 * 65521, so two subtractions bring it under 65521. hi stays below 4 *
        // 65521, so subtracting 131042 and then 65521 does the same.
        if (lo >= 65521) lo -= 65521;
        if (lo >= 65521) lo -= 65521;
        if (hi >= 131042) hi -= 131042;
        if (hi >= 65521) hi -= 65521;
        return (int) (lo | hi << 16);
    }

    // one parallel band's deflated output and the Adler-32 of the byte stream it filtered
    private record Band(byte[] data, int adler) {}

    // ADAM7 scan geometry; a non-interlaced image is a single "pass" covering the whole frame
    private static final class Scan {
        private final PngLayout layout;
        // the used passes; the overall scan line at which each starts
        private final int passes;
        private final int[] first;
        // per-pass offsets, step, dimensions, and row stride
        private final int[] x0, y0, dx, dy, widths, strides;
        private final int maxRowBytes;
        private final long totalBytes;

        /**
         * Only passes with pixels are kept, so index p is dense. A 1x1 interlaced image keeps a
         * single pass, with dx 8.
         */
        private Scan(PngLayout layout, int width, int height, boolean interlaced) {
            this.layout = layout;
            int[][] geom = interlaced ? ADAM7 : new int[][]{{0, 0, 1, 1}};
            first = new int[geom.length + 1];
            x0 = new int[geom.length];
            y0 = new int[geom.length];
            dx = new int[geom.length];
            dy = new int[geom.length];
            widths = new int[geom.length];
            strides = new int[geom.length];
            int lines = 0;
            long total = 0;
            long maxRow = 0;
            int p = 0;
            for (int[] g : geom) {
                // Ceiling of the pixels from the pass offset: width 5 with x0 4 and dx 8 gives 1
                // column, and width 4 gives 0.
                int w = (width - g[0] + g[2] - 1) / g[2];
                int h = (height - g[1] + g[3] - 1) / g[3];
                if (w <= 0 || h <= 0) {
                    continue; // the pass holds no pixels at this size
                }
                long rowBytes = layout.rowBytes(w);
                // each scan line carries a leading filter byte, so the row and that byte must fit the limit
                if (rowBytes + 1 > 2147450863L) {
                    throw new MediaException.LimitExceeded("picture of " + width + " pixels per row"
                        + " is too wide to encode");
                }
                maxRow = Math.max(maxRow, rowBytes);
                // first[p] is the overall index of the pass's first scan line. first[passes] ends
                // as the total line count.
                first[p] = lines;
                x0[p] = g[0];
                y0[p] = g[1];
                dx[p] = g[2];
                dy[p] = g[3];
                widths[p] = w;
                // rowBytes + 1 fits an int after the limit check above.
                strides[p] = (int) rowBytes + 1;
                lines += h;
                total += h * (rowBytes + 1);
                p++;
            }
            first[p] = lines;
            passes = p;
            maxRowBytes = (int) maxRow;
            totalBytes = total;
        }

        // the ADAM7 pass a given scan line belongs to
        private int pass(int k) {
            // k must be below first[passes], or the search runs past the array.
            int p = 0;
            while (k >= first[p + 1]) {
                p++;
            }
            return p;
        }

        // the encoded bytes scan lines [from; to) hold, filter bytes included
        private long bytes(int from, int to) {
            // Example: with one pass of 4001-byte lines, bytes(10, 20) = 40010.
            long sum = 0;
            for (int p = 0; p < passes; p++) {
                int lo = Math.max(from, first[p]);
                int hi = Math.min(to, first[p + 1]);
                if (hi > lo) {
                    sum += (long) (hi - lo) * strides[p];
                }
            }
            return sum;
        }

        // the scan-line boundaries, `bands[i]; bands[i + 1]` for band i; a new band starts where the current
        // one would pass 1MiB, so a band may span several ADAM7 passes
        private int[] bands() {
            // Every band holds at least one line, and a line over 1MiB gets a band of its own.
            // With 4001-byte lines a band holds 262 lines, 1,048,262 bytes.
            int lines = first[passes];
            // The worst case is one band per line, hence lines + 1 slots.
            int[] bands = new int[lines + 1];
            int count = 0;
            long fill = 0;
            for (int k = 0; k < lines; k++) {
                int line = strides[pass(k)];
                if (k == 0 || fill + line > 1048576L) {
                    bands[count++] = k;
                    fill = 0;
                }
                fill += line;
            }
            bands[count] = lines;
            return Arrays.copyOf(bands, count + 1);
        }
    }

    // reduces scan lines to the filtered bytes the deflater compresses, one pass row at a time
    private static final class RowFilter {
        private final PngFilterKernel kernel = PngFilterKernel.INSTANCE;
        private final PngLayout layout;
        private final Scan scan;
        // the direct byte source: the layout's packed picture read straight from its array, or its
        // MemorySegment; only one of direct and memory is ever set, a layout with no direct buffer leaves both null
        private final RgbaPicture direct;
        private final MemorySegment memory;
        private final long memoryStride;

        private final MemorySegment zeroMemory;
        // whether the encoder picks the filter per row, rather than applying one fixed filter
        private final boolean adaptive;
        private final int fixedType;
        private final int distance;
        // candidate filtered scan lines for adaptive selection
        private final byte[][] candidates;
        // the current and previous packed scan lines, kept when scan lines are packed rather than read in place
        private byte[] current, previous;

        private final byte[] zero;

        private RowFilter(PngLayout layout, Scan scan, boolean direct, boolean adaptive, int fixedType) {
            this.layout = layout;
            this.scan = scan;
            this.direct = direct ? layout.directPicture() : null;
            this.memory = direct && this.direct == null ? layout.directPixels() : null;
            this.memoryStride = layout.directStride();
            this.adaptive = adaptive;
            this.fixedType = fixedType;
            distance = layout.distance();
            // one buffer per filter type when choosing adaptively, a single buffer under a fixed filter
            candidates = new byte[adaptive ? 5 : 1][scan.maxRowBytes + 1];
            zero = new byte[scan.maxRowBytes];
            zeroMemory = MemorySegment.ofArray(zero);
            // The packing buffers exist only off the direct path. start() skips priming when
            // previous is null.
            current = direct ? null : new byte[scan.maxRowBytes];
            previous = direct ? null : new byte[scan.maxRowBytes];
        }

        // packs pass line k of pass p into target
        private void pack(int p, int k, byte[] target) {
            int y = scan.y0[p] + (k - scan.first[p]) * scan.dy[p];
            layout.pack(y, scan.x0[p], scan.dx[p], scan.widths[p], target);
        }

        // primes the packing rotation at the first scan line a band encodes, so its up/paeth predecessors hold
        // the scan line just before it
        private void start(int k) {
            // Must run before the band's first next(). The first line of a pass needs no
            // predecessor, because it is filtered against zeros.
            int p = scan.pass(k);
            if (previous != null && k > scan.first[p]) {
                pack(p, k - 1, previous);
            }
        }

        // the filtered bytes of pass line k
        private byte[] next(int k) {
            // Lines must be requested in increasing order without gaps, since the packed path
            // keeps only the line before. The returned array is reused by the next call, so
            // callers copy it first.
            int p = scan.pass(k);
            // The first line of every pass filters against a zero line, because PNG restarts
            // prediction in each pass.
            boolean first = k == scan.first[p];
            int rowBytes = scan.strides[p] - 1;

            // a MemorySegment: read each tightly packed scan line in place; the prior line is the previous
            // scan line, or a zero line for the first
            if (memory != null) {
                // Scan line k is image row k here, as the segment is used only non-interlaced. The
                // long stride keeps k * stride from wrapping.
                long at = k * memoryStride;
                var priorMemory = first ? zeroMemory : memory;
                long priorAt = first ? 0 : at - memoryStride;
                if (adaptive) {
                    return PngFilters.filterAdaptive(memory, at, priorMemory, priorAt, rowBytes, distance,
                        candidates);
                }
                PngFilters.filter(fixedType, memory, at, priorMemory, priorAt, rowBytes, distance, candidates[0]);
                return candidates[0];
            }

            // a direct packed picture: read the row in place — scan line k starts at k * stride, the prior line
            // is scan line k - 1 (a zero line before the first)
            byte[] cur, prior;
            int at, priorAt;
            if (direct != null) {
                int stride = direct.stride();
                cur = direct.pixels();
                at = k * stride;
                prior = first ? zero : cur;
                priorAt = first ? 0 : at - stride;
            } else {
                // pack the scan line and filter it against the packed line before it, or a zero line for the first
                pack(p, k, current);
                cur = current;
                at = 0;
                prior = first ? zero : previous;
                priorAt = 0;
            }

            byte[] result;
            if (adaptive) {
                result = PngFilters.filterAdaptive(kernel, cur, at, prior, priorAt, rowBytes, distance, candidates);
            } else {
                PngFilters.filter(kernel, fixedType, cur, at, prior, priorAt, rowBytes, distance, candidates[0]);
                result = candidates[0];
            }
            // The line just packed becomes previous, and the old previous buffer takes the next
            // pack.
            if (direct == null) {
                byte[] swap = previous;
                previous = current;
                current = swap;
            }
            return result;
        }
    }

    // filters this band's scan lines and deflates them as one segment of the shared stream; up to 32KiB of the
    // filtered scan lines before the band go ahead of it as the deflate dictionary
    private static Band encodeBand(PngLayout layout, Scan scan, boolean adaptive, int fixedType, int from, int to,
                                   int level, boolean filtered) {
        // direct addressing only for a non-interlaced image
        var direct = layout.direct() && scan.passes == 1 && scan.dx[0] == 1;
        // Rows are read in place only for a single pass with dx 1. A 1x1 interlaced image also has
        // one pass, but its dx is 8, so it packs.
        var rowFilter = new RowFilter(layout, scan, direct, adaptive, fixedType);
        // step back over the scan lines before the band until they cover the dictionary span
        int back = from;
        long primed = 0;
        // Dictionary lines are filtered just as the band before filtered them, so the preset
        // dictionary matches what the stream already holds. With 4001-byte lines, 9 lines are
        // stepped back (36,009 bytes), so used is 32,768 and the first 3,241 bytes are skipped.
        while (back > 0 && primed < 32768) {
            primed += scan.strides[scan.pass(--back)];
        }
        int used = (int) Math.min(32768, primed);
        long skip = primed - used;
        int length = (int) scan.bytes(from, to);
        // the dictionary prefix, the band, and 16 bytes of slack
        var buffer = new byte[used + length + 16];
        int n = 0;
        // Priming happens at back, not at from, so the dictionary lines also get their right
        // predecessor.
        rowFilter.start(back);
        for (int k = back; k < from; k++) {
            byte[] line = rowFilter.next(k);
            int stride = scan.strides[scan.pass(k)];
            var part = (int) Math.min(stride, skip);
            skip -= part;
            System.arraycopy(line, part, buffer, n, stride - part);
            n += stride - part;
        }
        for (int k = from; k < to; k++) {
            byte[] line = rowFilter.next(k);
            int stride = scan.strides[scan.pass(k)];
            System.arraycopy(line, 0, buffer, n, stride);
            n += stride;
        }
        var adler = new Adler32();
        // The checksum covers only the band, not the dictionary prefix. writeImageData stitches
        // the per-band sums together.
        adler.update(buffer, used, length);
        // The last argument is true only for the band that ends at the last scan line.
        byte[] data = ZlibDeflater.segment(buffer, used, length, level, filtered, to == scan.first[scan.passes]);
        return new Band(data, (int) adler.getValue());
    }
}
