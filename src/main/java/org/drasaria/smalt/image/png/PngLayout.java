/*
 * Scans a picture once to learn whether its red, green and blue samples are equal, which gray
 * depth its red samples fit, whether its alpha is only fully opaque or fully transparent with one
 * key color, and how many colors it has. A Choice then estimates the raw byte size of each allowed
 * PNG color type and keeps the smallest. The resulting layout reports the chosen color type, bit
 * depth, palette and tRNS key, and its pack method writes one scanline's samples in that format.
 * Pixels come either from an 8-bit memory segment or from a 16-bit picture, and pack dispatches on
 * which one is set. The only mutable state is the last palette lookup, which is why copy exists.
 */
package org.drasaria.smalt.image.png;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.ProfileColorSpace;
import org.drasaria.smalt.internal.io.ByteArrays;

/// Converts pictures into PNG scanlines and metadata for the smallest supported color layout.
final class PngLayout {
    /**
     * Candidate sub-byte depths, in ascending order, tried for gray samples and palette indices.
     */
    private static final int[] LOW_DEPTHS = {1, 2, 4};

    /**
     * Per 8-bit sample value: bit 0 is set unless the value fits depth 1 (a multiple of 255), bit
     * 1 unless it fits depth 2 (a multiple of 85), bit 2 unless it fits depth 4 (a multiple of
     * 17).
     */
    private static final byte[] LEVEL_FLAGS = new byte[256];

    static {
        for (int v = 0; v < 256; v++) {
            // For example, 170 is a multiple of 85 and of 17 but not of 255, so its flags are 1.
            LEVEL_FLAGS[v] = (byte) ((v % 255 != 0 ? 1 : 0) | (v % 85 != 0 ? 2 : 0) | (v % 17 != 0 ? 4 : 0));
        }
    }

    /**
     * 8-bit RGBA source; in the factories shown it is null exactly when wide is set.
     */
    private final MemorySegment narrow;
    private final long narrowStride;
    private final RgbaPicture picture;
    /**
     * 16-bit source, with four shorts per pixel.
     */
    private final Rgba16Picture wide;
    private final int colorType;
    private final int bitDepth;
    private final PngPalette palette;
    /**
     * tRNS sample values already scaled to the chosen depth: one value for gray, three for RGB.
     */
    private final int[] key;
    /**
     * OR-ed into every narrow pixel; 0xff000000 makes alpha opaque when the source has no alpha,
     * so palette lookups match how the palette was built.
     */
    private final int force;
    private final int bitsPerPixel;

    /// Most recent packed PLTE color and its palette index, used to avoid re-probing
    /// the hash table when successive pixels of the scanline share a color.
    private int lastColor;
    private int lastIndex = -1;

    private PngLayout(
            final MemorySegment narrow,
            final long narrowStride,
            final RgbaPicture picture,
            final Rgba16Picture wide,
            final int colorType,
            final int bitDepth,
            final PngPalette palette,
            final int[] key,
            final int force
    ) {

        this.narrow = narrow;
        this.narrowStride = narrowStride;
        this.picture = picture;
        this.wide = wide;
        this.colorType = colorType;
        this.bitDepth = bitDepth;
        this.palette = palette;
        this.key = key;
        this.force = force;
        // Samples per pixel for PNG color types 2 (RGB), 4 (gray and alpha), 6 (RGBA); gray and
        // indexed use one.
        var channels = switch (colorType) {
            case 2 -> 3;
            case 4 -> 2;
            case 6 -> 4;
            default -> 1;
        };
        bitsPerPixel = bitDepth * channels;
    }

    /// Returns a copy with its own palette lookup cache.
    PngLayout copy() {
        // Everything but lastColor and lastIndex is shared with this layout.
        return new PngLayout(narrow, narrowStride, picture, wide, colorType, bitDepth, palette, key, force);
    }

    /// Chooses the smallest lossless color format for an 8-bit RGBA picture.
    static PngLayout of(
            final RgbaPicture picture,
            final ColorProfile profile
    ) {
        return of(
                MemorySegment.ofArray(picture.pixels()),
                picture.stride(),
                picture.width(),
                picture.height(),
                picture.hasAlpha(),
                picture,
                profile);
    }

    /// Chooses the smallest lossless color format for pixel data stored in a memory segment.
    static PngLayout of(
            final MemorySegment pixels,
            final long stride,
            final int width,
            final int height,
            final boolean hasAlpha,
            final ColorProfile profile
    ) {

        return of(pixels, stride, width, height, hasAlpha, null, profile);
    }

    private static PngLayout of(
            final MemorySegment pixels,
            final long stride,
            final int width,
            final int height,
            final boolean hasAlpha,
            final RgbaPicture picture,
            final ColorProfile profile
    ) {

        // Without source alpha every pixel is read as opaque, so transparency and keying never
        // arise.
        var force = hasAlpha ? 0 : 0xff000000;
        var gray = true;
        var levels = 0;
        var binary = true;
        var transparent = false;
        var conflict = false;
        var key = 0;
        for (int y = 0; y < height; y++) {
            // Byte offset of row y; each pixel takes four bytes.
            long o = y * stride;
            for (int x = 0; x < width; x++) {
                // The code treats red as the low byte and alpha as the top byte of the packed
                // pixel.
                int c = pixels.get(PngRowConverter.PIXEL, o + x * 4L) | force;
                int r = c & 0xff;
                int rgb = c & 0x00ffffff;
                // Gray only while green and blue both equal red, e.g. 0x404040 equals 0x40 *
                // 0x010101.
                gray &= rgb == (r * 0x010101);
                // Accumulates the depth flags of every red sample; a flag stays clear only if all
                // samples fit that depth.
                levels |= LEVEL_FLAGS[r];
                int a = c >>> 24;
                // The first fully transparent pixel sets the key color; any later transparent
                // pixel with a different RGB marks a conflict, which rules out a single tRNS key.
                if (a == 0) {
                    if (!transparent) {
                        transparent = true;
                        key = rgb;
                    } else {
                        conflict |= rgb != key;
                    }
                } else if (a != 0xff) {
                    // Any partial alpha forces an alpha channel.
                    binary = false;
                }
            }
        }
        boolean opaque = binary && !transparent;
        // A key is usable only if no opaque pixel has the same RGB, since tRNS would make that
        // pixel transparent too.
        boolean keyed = binary && transparent && !conflict && !opaqueHas(pixels, stride, width, height, key);
        // Null when the picture has more than 256 distinct colors, in which case no indexed layout
        // is offered.
        final var palette = PngPalette.of(pixels, stride, width, height, !hasAlpha);
        var choice = new Choice(width, height, profile);
        if (choice.allowsGray(gray)) {
            int depth = 8;
            // Walks from depth 4 down to 1 and keeps the smallest depth whose flag is clear: reds
            // of 0 and 255 give depth 1, reds that are multiples of 85 give 2, multiples of 17
            // give 4, anything else stays 8.
            for (int i = LOW_DEPTHS.length - 1; i >= 0; i--) {
                if ((levels & 1 << i) == 0) {
                    depth = LOW_DEPTHS[i];
                }
            }
            // A gray tRNS chunk carries one 2-byte sample.
            if (opaque || keyed) {
                choice.offer(0, depth, keyed ? 2 : 0);
            } else {
                // Partial alpha or an unusable key needs 8-bit gray with alpha, whatever the gray
                // levels allow.
                choice.offer(4, 8, 0);
            }
        }
        if (choice.allowsColor()) {
            if (opaque || keyed) {
                // An RGB tRNS chunk carries three 2-byte samples.
                choice.offer(2, 8, keyed ? 6 : 0);
            } else {
                choice.offer(6, 8, 0);
            }
            if (palette != null) {
                int depth = 8;
                for (int i = LOW_DEPTHS.length - 1; i >= 0; i--) {
                    // Keeps the smallest depth whose index range holds every color: 3 colors fail
                    // 1 << 1 = 2 but fit 1 << 2 = 4, giving depth 2.
                    if (palette.size() <= 1 << LOW_DEPTHS[i]) {
                        depth = LOW_DEPTHS[i];
                    }
                }
                // Three PLTE bytes per color, plus a tRNS chunk of 12 overhead bytes and one alpha
                // per translucent entry when any exist; the palette orders translucent colors
                // first so tRNS can stop after them.
                var extra = palette.size() * 3 + (palette.translucentCount() > 0
                        ? 12 + palette.translucentCount()
                        : 0);
                choice.offerIndexed(depth, extra);
            }
        }
        // Throws only when a gray profile forbids color and the picture is not gray.
        choice.check();

        final int[] transparentPixel;
        if (choice.trns > 0) {
            if (choice.type == 0) {
                // Scales the 8-bit key gray to the chosen depth, e.g. 170 at depth 2 gives 170 * 3
                // / 255 = 2.
                var gk = (key & 0xff);
                transparentPixel = new int[]{
                        gk * ((1 << choice.depth) - 1) / 255
                };
            } else {
                // Red, green, blue, taken from the low, middle and next byte of the key.
                transparentPixel = new int[]{
                        key & 0xff, key >>> 8 & 0xff, key >>> 16 & 0xff
                };
            }
        } else {
            transparentPixel = null;
        }
        return new PngLayout(
                pixels,
                stride,
                picture,
                null,
                choice.type,
                choice.depth,
                choice.type == 3 ? palette : null,
                transparentPixel,
                force);
    }

    /// Chooses the smallest lossless color format for a 16-bit RGBA picture.
    static PngLayout of(
            final Rgba16Picture picture,
            final ColorProfile profile
    ) {

        var width = picture.width();
        var height = picture.height();
        var pixels = picture.pixels();
        var stride = picture.stride();
        // Without source alpha each pixel is treated as alpha 0xffff.
        var force = !picture.hasAlpha();

        var gray = true;
        var binary = true;
        var transparent = false;
        var conflict = false;
        var key = 0L;
        for (int y = 0; y < height; y++) {
            int o = y * stride;
            for (int x = 0; x < width; x++) {
                int i = o + x * 4;
                int r = pixels[i] & 0xffff;
                int g = pixels[i + 1] & 0xffff;
                int b = pixels[i + 2] & 0xffff;
                int a = force ? 0xffff : (pixels[i + 3] & 0xffff);
                gray &= r == g && g == b;
                if (a == 0) {
                    // Packs red, green and blue 16-bit samples into 48 bits so one long comparison
                    // detects a conflicting key.
                    long c = ((long) r << 32) | ((long) g << 16) | b;
                    if (!transparent) {
                        transparent = true;
                        key = c;
                    } else {
                        conflict |= c != key;
                    }
                } else if (a != 0xffff) {
                    binary = false;
                }
            }
        }
        boolean opaque = binary && !transparent;
        boolean keyed = binary && transparent && !conflict && !opaqueHas(picture, key);

        var choice = new Choice(width, height, profile);
        if (choice.allowsGray(gray)) {
            // Always 16-bit, since no reduction of 16-bit samples is attempted.
            choice.offer(opaque || keyed ? 0 : 4, 16, keyed ? 2 : 0);
        }
        if (choice.allowsColor()) {
            choice.offer(opaque || keyed ? 2 : 6, 16, keyed ? 6 : 0);
        }
        choice.check();

        final int[] transparentPixel;
        if (choice.trns > 0) {
            // Unpacks the key into the 16-bit samples written to tRNS; gray uses red, which equals
            // green and blue.
            var rk = (int) (key >>> 32);
            var gk = (int) (key >>> 16) & 0xffff;
            var bk = (int) key & 0xffff;
            transparentPixel = choice.type == 0 ? new int[]{rk} : new int[]{rk, gk, bk};
        } else {
            transparentPixel = null;
        }
        return new PngLayout(
                null,
                0,
                null,
                picture,
                choice.type,
                16,
                null,
                transparentPixel,
                0);
    }

    /// Returns whether the pixels contain the given RGB color at full opacity.
    private static boolean opaqueHas(
            final MemorySegment pixels,
            final long stride,
            final int width,
            final int height,
            final int color
    ) {
        for (int y = 0; y < height; y++) {
            long o = y * stride;
            for (int x = 0; x < width; x++) {
                // Matches only when alpha is 0xff and the RGB equals the key.
                if (pixels.get(PngRowConverter.PIXEL, o + x * 4L) == (0xff000000 | color)) {
                    return true;
                }
            }
        }
        return false;
    }

    /// Returns whether the picture contains the given packed RGB color at full opacity.
    private static boolean opaqueHas(
            final Rgba16Picture picture,
            final long color
    ) {
        var pixels = picture.pixels();
        for (int y = 0; y < picture.height(); y++) {
            int o = y * picture.stride();
            for (int x = 0; x < picture.width(); x++) {
                int i = o + x * 4;
                // Skips any pixel that is not fully opaque; only opaque pixels clash with the key.
                if ((pixels[i + 3] & 0xffff) != 0xffff) continue;
                if ((pixels[i] & 0xffff) == (color >>> 32)
                    && (pixels[i + 1] & 0xffff) == ((color >>> 16) & 0xffff)
                    && (pixels[i + 2] & 0xffff) == (color & 0xffff)) return true;
            }
        }
        return false;
    }

    /// Returns the selected PNG color type.
    int colorType() {
        return colorType;
    }

    /// Returns the PNG bit depth.
    int bitDepth() {
        return bitDepth;
    }

    /// Returns the selected PLTE palette, or `null` for non-indexed formats.
    PngPalette palette() {
        return palette;
    }

    /// Returns the tRNS key sample values, or `null` when no key is needed.
    int[] key() {
        return key;
    }

    /// Returns the PNG filter distance in bytes.
    int distance() {
        // Bytes per whole pixel, at least 1: RGBA at 16 bits gives 8, gray at depth 2 gives 1.
        return Math.max(1, bitsPerPixel >>> 3);
    }

    /// Whether adaptive scoring should choose the row filter.
    boolean filtersAdaptively() {
        // Indexed rows and sub-byte depths report false.
        return colorType != 3 && bitDepth >= 8;
    }

    /// Returns whether 8-bit RGBA scanlines can be read directly from the source pixels.
    boolean direct() {
        // Only then is each source pixel's four bytes already the PNG sample order.
        return narrow != null && colorType == 6;
    }

    /// Returns the source picture used for direct scanline reads.
    RgbaPicture directPicture() {
        // Null when the layout was built from a bare memory segment.
        return picture;
    }

    /// Returns the source pixels backing direct scanlines.
    MemorySegment directPixels() {
        return narrow;
    }

    /// Returns the direct-access memory segment stride in bytes per row.
    long directStride() {
        return narrowStride;
    }

    /// Returns one unfiltered PNG scanline length in bytes.
    long rowBytes(long width) {
        // Rounds up to whole bytes, e.g. 10 pixels at 2 bits give (20 + 7) >>> 3 = 3 bytes.
        return (width * bitsPerPixel + 7) >>> 3;
    }

    /// Returns the significant-bit tuple for the selected color type.
    byte[] significantBits(int bound) {
        // Indexed layouts fall to the default of 3, since palette entries hold RGB.
        var channels = switch (colorType) {
            case 0 -> 1;
            case 4 -> 2;
            case 6 -> 4;
            default -> 3;
        };
        // Palette entries are always 8-bit, whatever the index depth.
        var depth = colorType == 3 ? 8 : bitDepth;
        var bits = new byte[channels];
        Arrays.fill(bits, (byte) Math.min(bound, depth));
        return bits;
    }

    /// Packs source pixels for one PNG scanline.
    void pack(
            final int y,
            final int x,
            final int dx,
            final int n,
            final byte[] row
    ) {
        // `dx` is the step between source pixels and `n` the number of pixels written. `row` must
        // hold the packed bytes for `n` pixels.
        if (narrow != null) {
            packNarrow(y, x, dx, n, row);
        } else {
            packWide(y, x, dx, n, row);
        }
    }

    /// Packs narrow source pixels for one PNG scanline.
    private void packNarrow(
            final int y,
            final int x,
            final int dx,
            final int n,
            final byte[] row
    ) {
        var pixels = narrow;
        // Byte offset of the first source pixel; increment skips dx pixels of four bytes each.
        var offset = y * narrowStride + (x * 4L);
        var increment = dx * 4L;
        switch (colorType) {
            case 6 -> {
                if (dx == 1) {
                    // With a step of 1 the RGBA bytes are contiguous and copied in bulk.
                    MemorySegment.copy(pixels, JAVA_BYTE, offset, row, 0, n * 4);
                } else {
                    for (int i = 0; i < n; i++) {
                        MemorySegment.copy(pixels, JAVA_BYTE, offset + i * increment, row, i * 4, 4);
                    }
                }
            }
            case 2 -> {
                for (int i = 0; i < n; i++) {
                    long s = offset + i * increment;
                    // Copies red, green and blue and drops alpha.
                    row[i * 3] = pixels.get(JAVA_BYTE, s);
                    row[i * 3 + 1] = pixels.get(JAVA_BYTE, s + 1);
                    row[i * 3 + 2] = pixels.get(JAVA_BYTE, s + 2);
                }
            }
            case 4 -> {
                for (int i = 0; i < n; i++) {
                    long s = offset + i * increment;
                    row[i * 2] = pixels.get(JAVA_BYTE, s);
                    // Gray comes from red at byte 0 and alpha from byte 3.
                    row[i * 2 + 1] = pixels.get(JAVA_BYTE, s + 3);
                }
            }
            case 0 -> {
                if (bitDepth == 8) {
                    for (int i = 0; i < n; i++) {
                        row[i] = pixels.get(JAVA_BYTE, offset + i * increment);
                    }
                } else {
                    // Maps 8-bit values to the depth: 255 at depth 1, 85 at depth 2, 17 at depth
                    // 4, so 170 at depth 2 becomes 2.
                    int divisor = 255 / ((1 << bitDepth) - 1);
                    int accumulated = 0;
                    int bits = 0;
                    int r = 0;
                    for (int i = 0; i < n; i++) {
                        // Samples fill each byte from the high bits down, as PNG packs sub-byte
                        // samples.
                        accumulated = accumulated << bitDepth
                                | (pixels.get(JAVA_BYTE, offset + i * increment) & 0xff) / divisor;
                        bits += bitDepth;
                        if (bits == 8) {
                            row[r++] = (byte) accumulated;
                            accumulated = 0;
                            bits = 0;
                        }
                    }
                    // Pads a partial last byte with zero low bits, e.g. 10 pixels at depth 1 leave
                    // 2 bits shifted left by 6.
                    if (bits > 0) row[r] = (byte) (accumulated << (8 - bits));
                }
            }
            default -> {
                int accumulated = 0;
                int bits = 0;
                int r = 0;
                for (int i = 0; i < n; i++) {
                    int c = pixels.get(PngRowConverter.PIXEL, offset + i * increment) | force;
                    // The lastIndex check makes the first lookup happen even when the color equals
                    // the initial lastColor of 0.
                    if (c != lastColor || lastIndex < 0) {
                        lastColor = c;
                        // The palette was built from these pixels with the same forced alpha, so
                        // the color is looked up as read.
                        lastIndex = palette.indexOf(c);
                    }
                    accumulated = accumulated << bitDepth | lastIndex;
                    bits += bitDepth;
                    if (bits == 8) {
                        row[r++] = (byte) accumulated;
                        accumulated = 0;
                        bits = 0;
                    }
                }
                if (bits > 0) row[r] = (byte) (accumulated << (8 - bits));
            }
        }
    }

    /// Packs wide source pixels for one PNG scanline.
    private void packWide(
            final int y,
            final int x,
            final int dx,
            final int n,
            final byte[] row
    ) {
        var pixels = wide.pixels();
        // Offset and step here count shorts, not bytes.
        var offset = y * wide.stride() + x * 4;
        var increment = dx * 4;
        switch (colorType) {
            // Covers gray: the red sample, equal to green and blue, is written big-endian.
            default -> {
                for (int i = 0; i < n; i++) {
                    ByteArrays.put16be(row, i * 2, pixels[offset + i * increment]);
                }
            }
            case 2 -> {
                for (int i = 0; i < n; i++) {
                    int s = offset + i * increment;
                    int j = i * 6;
                    ByteArrays.put16be(row, j, pixels[s]);
                    ByteArrays.put16be(row, j + 2, pixels[s + 1]);
                    ByteArrays.put16be(row, j + 4, pixels[s + 2]);
                }
            }
            case 4 -> {
                for (int i = 0; i < n; i++) {
                    int s = offset + i * increment;
                    ByteArrays.put16be(row, i * 4, pixels[s]);
                    // Gray from red and alpha from the fourth short.
                    ByteArrays.put16be(row, i * 4 + 2, pixels[s + 3]);
                }
            }
            case 6 -> {
                for (int i = 0; i < n; i++) {
                    int s = offset + i * increment;
                    int j = i * 8;
                    ByteArrays.put16be(row, j, pixels[s]);
                    ByteArrays.put16be(row, j + 2, pixels[s + 1]);
                    ByteArrays.put16be(row, j + 4, pixels[s + 2]);
                    ByteArrays.put16be(row, j + 6, pixels[s + 3]);
                }
            }
        }
    }

    /// Tracks the smallest supported color format.
    private static final class Choice {
        private final long width;
        private final long height;
        private final boolean rgbProfile;
        private final boolean grayProfile;
        /**
         * Stays -1 until an offer is accepted, which check tests.
         */
        private int type = -1;
        private int depth;
        private int trns;
        /**
         * Estimated byte size of the best offer so far; starts at the maximum so the first offer
         * always wins.
         */
        private long size = Long.MAX_VALUE;

        private Choice(
                final int width,
                final int height,
                final ColorProfile profile
        ) {
            this.width = width;
            this.height = height;
            // A high dynamic range profile imposes neither restriction.
            boolean icc = profile != null && !profile.isHighDynamicRange();
            rgbProfile = icc && profile.colorSpace() == ProfileColorSpace.RGB;
            grayProfile = icc && profile.colorSpace() == ProfileColorSpace.GRAY;
        }

        private boolean allowsGray(boolean gray) {
            // An RGB profile rules out gray layouts even for a gray picture.
            return gray && !rgbProfile;
        }

        private boolean allowsColor() {
            return !grayProfile;
        }

        private void offer(int type, int depth, int trns) {
            var channels = switch (type) {
                case 2 -> 3;
                case 4 -> 2;
                case 6 -> 4;
                default -> 1;
            };
            // Each row costs one filter byte plus its packed samples, plus tRNS overhead: 100 by
            // 10 RGB at 8 bits gives 10 * (1 + 300) = 3010.
            var size = height * (1 + ((width * channels * depth + 7L) >>> 3))
                       + (trns > 0 ? 12 + trns : 0);
            // Strictly smaller wins, so on a tie the earlier offer stays: gray before color,
            // truecolor before indexed.
            if (size < this.size) {
                this.type = type;
                this.depth = depth;
                this.trns = trns;
                this.size = size;
            }
        }

        private void offerIndexed(int depth, long extra) {
            // One index per pixel plus the 12-byte PLTE overhead: 100 by 10 with 200 opaque colors
            // at depth 8 gives 10 * 101 + 12 + 600 = 1622, beating 3010 for RGB.
            var size = height * (1 + ((width * depth + 7L) >>> 3)) + 12L + extra;
            if (size < this.size) {
                type = 3;
                this.depth = depth;
                trns = 0;
                this.size = size;
            }
        }

        private void check() {
            if (type < 0) {
                throw new IllegalArgumentException(
                        "a gray color profile needs a picture whose red, green and blue samples are equal");
            }
        }
    }
}
