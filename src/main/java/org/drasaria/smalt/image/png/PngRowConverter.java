/*
 * Turns one unfiltered PNG row into 32-bit pixels written into a MemorySegment. The factory of
 * reads the header's colour type and bit depth once and picks one of nine conversion kinds. It
 * also precomputes what that kind needs: a 256-slot lookup table for palette and sub-16-bit
 * grayscale images, or a raw transparency key for grayscale and truecolor images. convert only
 * dispatches on the stored kind, and the instance holds no per-row state, so one converter can
 * serve every row of an image. Each output pixel is written through PIXEL at a caller-chosen
 * stride, with 16-bit samples narrowed by reduce16.
 */
package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.internal.io.ByteArrays;

/**
 * Expands one reconstructed PNG row into 32-bit pixels, handling every colour type and bit
 * depth.
 *
 * <p>Each pixel lands as a single little-endian {@code int} whose bytes are red, green, blue and
 * alpha in that order; 16-bit samples are reduced to 8 bits by rounded division.
 */
final class PngRowConverter {

    /**
     * Conversion kinds are chosen once by of and switched on in convert; palette images and
     * grayscale below 16 bits share the table kind.
     */
    private static final int KIND_GRAY_TABLE = 0;
    private static final int KIND_RGB8 = 1;
    private static final int KIND_RGB8_KEYED = 2;
    private static final int KIND_RGBA8 = 3;
    private static final int KIND_GRAY_ALPHA8 = 4;
    private static final int KIND_GRAY16 = 5;
    private static final int KIND_RGB16 = 6;
    private static final int KIND_GRAY_ALPHA16 = 7;
    private static final int KIND_RGBA16 = 8;

    /**
     * Unaligned and fixed little-endian, so destOffset need not be a multiple of 4 and the bytes
     * land as red, green, blue, alpha whatever the platform's native order.
     */
    static final ValueLayout.OfInt PIXEL = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

    private final int kind;
    /**
     * Bits per table index as given by the header; read only by the table kind, where 8 takes the
     * byte-per-pixel path.
     */
    private final int indexBits;
    private final int[] table;
    /**
     * Count of valid entries in table, which may be fewer than its length, as for a 4-level gray
     * table inside a 256-slot array.
     */
    private final int tableSize;
    /**
     * For 16-bit grayscale the single key sits in keyRed and the other two key fields stay 0.
     */
    private final boolean keyed;
    private final int keyRed;
    private final int keyGreen;
    private final int keyBlue;

    private PngRowConverter(int kind, int indexBits, int[] table, int tableSize,
                            boolean keyed, int keyRed, int keyGreen, int keyBlue) {
        this.kind = kind;
        this.indexBits = indexBits;
        this.table = table;
        this.tableSize = tableSize;
        this.keyed = keyed;
        this.keyRed = keyRed;
        this.keyGreen = keyGreen;
        this.keyBlue = keyBlue;
    }

    /**
     * Builds a converter for the colour type and depth announced by {@code header}, with the
     * {@code palette} and tRNS payload the decoder collected.
     */
    static PngRowConverter of(PngHeader header, int[] palette, int paletteSize, int[] transparency) {
        int bits = header.bitDepth();
        return switch (header.colorType()) {
            case 0 -> {
                // 16-bit gray skips the table, whose 256 slots hold at most 8-bit levels, and gets
                // its own kind.
                if (bits == 16) {
                    // The transparency key matches the raw 16-bit sample.
                    boolean keyed = transparency != null;
                    yield new PngRowConverter(KIND_GRAY16, 0, null, 0, keyed, keyed ? transparency[0] : 0, 0, 0);
                }
                // Gray levels are spread evenly over 0..255; e.g. 2 bits gives levels 0..3, mapped
                // by level*255/3 to 0, 85, 170, 255.
                int levels = 1 << bits;
                // Always 256 slots whatever the level count, while tableSize records how many are
                // valid so convertTable can flag indices beyond it.
                int[] luts = new int[256];
                for (int level = 0; level < levels; level++) {
                    int gray = level * 255 / (levels - 1);
                    // A tRNS key is folded into the table as alpha 0 on the matching level, so the
                    // table kind needs no per-pixel key test.
                    int alpha = transparency != null && transparency[0] == level ? 0 : 255;
                    luts[level] = pack(gray, gray, gray, alpha);
                }
                yield new PngRowConverter(KIND_GRAY_TABLE, bits, luts, levels, false, 0, 0, 0);
            }
            case 2 -> {
                // With no tRNS all keys stay 0 and keyed is false, so 8-bit truecolor takes the
                // unkeyed kind.
                boolean keyed = transparency != null;
                int r = keyed ? transparency[0] : 0;
                int g = keyed ? transparency[1] : 0;
                int b = keyed ? transparency[2] : 0;
                yield bits == 16 ? new PngRowConverter(KIND_RGB16, 0, null, 0, keyed, r, g, b)
                        : new PngRowConverter(keyed ? KIND_RGB8_KEYED : KIND_RGB8, 0, null, 0, keyed, r, g, b);
            }
            // Palette entries serve as the table unchanged, so they must already be packed pixels;
            // paletteSize bounds the valid indices.
            case 3 -> new PngRowConverter(KIND_GRAY_TABLE, bits, palette, paletteSize, false, 0, 0, 0);
            case 4 -> new PngRowConverter(bits == 16 ? KIND_GRAY_ALPHA16 : KIND_GRAY_ALPHA8,
                    0, null, 0, false, 0, 0, 0);
            // Every other colour type, including 6, is read as RGBA.
            default -> new PngRowConverter(bits == 16 ? KIND_RGBA16 : KIND_RGBA8, 0, null, 0, false, 0, 0, 0);
        };
    }

    /** Packs channels into one pixel whose little-endian bytes are red, green, blue, alpha. */
    static int pack(int red, int green, int blue, int alpha) {
        // Masking lets callers pass signed bytes straight from raw: byte -1 becomes 0xFF instead
        // of setting higher bits. E.g. pack(1, 2, 3, 255) is 0xFF030201, stored as bytes 01 02 03
        // FF.
        return (red & 0xFF) | ((green & 0xFF) << 8) | ((blue & 0xFF) << 16) | ((alpha & 0xFF) << 24);
    }

    /** Rounded 16-to-8 bit reduction: {@code 0x0000 -> 0}, {@code 0xFFFF -> 255}. */
    static int reduce16(int sample) {
        // E.g. 0x8080 gives (32896*255 + 32895) >>> 16 = 8421375 >>> 16 = 128; the product stays
        // below 2^24, so the int never overflows.
        return (sample * 255 + 0x807F) >>> 16;
    }

    /**
     * Expands {@code count} pixels of {@code raw} (starting at {@code offset}) and stores them
     * into {@code dest} starting at {@code destOffset}, advancing {@code pixelStride} bytes per
     * pixel.
     */
    void convert(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int pixelStride) {
        // Dispatch happens once per row, not per pixel; the default arm covers the 16-bit RGBA
        // kind.
        switch (kind) {
            case KIND_GRAY_TABLE -> convertTable(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_RGB8 -> convertRgb8(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_RGB8_KEYED -> convertRgb8Keyed(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_RGBA8 -> convertRgba8(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_GRAY_ALPHA8 -> convertGrayAlpha8(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_GRAY16 -> convertGray16(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_RGB16 -> convertRgb16(raw, offset, count, dest, destOffset, pixelStride);
            case KIND_GRAY_ALPHA16 -> convertGrayAlpha16(raw, offset, count, dest, destOffset, pixelStride);
            default -> convertRgba16(raw, offset, count, dest, destOffset, pixelStride);
        }
    }

    /**
     * An index at or past tableSize is detected only after the whole row is written, so dest
     * already holds that row when the exception is thrown.
     */
    private void convertTable(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        int[] luts = table;
        int last = tableSize - 1;
        // Any index past the table makes (last - index) negative, leaving the sign bit set
        int over = 0;
        if (indexBits == 8) {
            for (int i = 0; i < count; i++) {
                int index = raw[offset + i] & 0xFF;
                over |= last - index;
                // The long cast keeps i * stride from overflowing int for large destinations.
                dest.set(PIXEL, destOffset + (long) i * stride, luts[index]);
            }
        } else {
            int bits = indexBits;
            int perByte = 8 / bits;
            int mask = (1 << bits) - 1;
            // Packed indices start at the most significant bits; e.g. with 2 bits perByte is 4,
            // and pixel 5 reads byte offset+1 at shift 8-2-1*2 = 4.
            for (int i = 0; i < count; i++) {
                int cell = raw[offset + i / perByte] & 0xFF;
                int shift = 8 - bits - (i % perByte) * bits;
                int index = (cell >>> shift) & mask;
                over |= last - index;
                dest.set(PIXEL, destOffset + (long) i * stride, luts[index]);
            }
        }
        if (over < 0) {
            throw new MediaException.Malformed("PNG pixel refers past the " + tableSize + "-entry palette");
        }
    }

    private static void convertRgb8(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            int source = offset + i * 3;
            dest.set(PIXEL, destOffset + (long) i * stride,
                    pack(raw[source], raw[source + 1], raw[source + 2], 255));
        }
    }

    private void convertRgb8Keyed(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        int r = keyRed;
        int g = keyGreen;
        int b = keyBlue;
        for (int i = 0; i < count; i++) {
            int source = offset + i * 3;
            int red = raw[source] & 0xFF;
            int green = raw[source + 1] & 0xFF;
            int blue = raw[source + 2] & 0xFF;
            // Only an exact match of all three 8-bit channels with the tRNS key becomes
            // transparent.
            int alpha = red == r && green == g && blue == b ? 0 : 255;
            dest.set(PIXEL, destOffset + (long) i * stride, pack(red, green, blue, alpha));
        }
    }

    private static void convertRgba8(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            // Source bytes are already red, green, blue, alpha, the PIXEL byte order, so each
            // pixel is read through ByteArrays.i32le and stored as one int without repacking.
            dest.set(PIXEL, destOffset + (long) i * stride, ByteArrays.i32le(raw, offset + i * 4));
        }
    }

    private static void convertGrayAlpha8(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            int source = offset + i * 2;
            int gray = raw[source] & 0xFF;
            // The alpha byte reaches pack unmasked; pack's own masking makes it unsigned.
            dest.set(PIXEL, destOffset + (long) i * stride, pack(gray, gray, gray, raw[source + 1]));
        }
    }

    private void convertGray16(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        // -1 never equals an unsigned 16-bit sample, so an unkeyed image never matches.
        int key = keyed ? keyRed : -1;
        for (int i = 0; i < count; i++) {
            int sample = ByteArrays.u16be(raw, offset + i * 2);
            int gray = reduce16(sample);
            // The key is tested against the raw 16-bit sample, before reduce16 narrows it.
            dest.set(PIXEL, destOffset + (long) i * stride, pack(gray, gray, gray, sample == key ? 0 : 255));
        }
    }

    private void convertRgb16(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        boolean keyed = this.keyed;
        for (int i = 0; i < count; i++) {
            int source = offset + i * 6;
            int r = ByteArrays.u16be(raw, source);
            int g = ByteArrays.u16be(raw, source + 2);
            int b = ByteArrays.u16be(raw, source + 4);
            // The key is compared on full 16-bit values, so two colours that reduce to the same 8
            // bits can still differ in alpha.
            int alpha = keyed && r == keyRed && g == keyGreen && b == keyBlue ? 0 : 255;
            dest.set(PIXEL, destOffset + (long) i * stride, pack(reduce16(r), reduce16(g), reduce16(b), alpha));
        }
    }

    private static void convertGrayAlpha16(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            int source = offset + i * 4;
            int gray = reduce16(ByteArrays.u16be(raw, source));
            int alpha = reduce16(ByteArrays.u16be(raw, source + 2));
            dest.set(PIXEL, destOffset + (long) i * stride, pack(gray, gray, gray, alpha));
        }
    }

    private static void convertRgba16(byte[] raw, int offset, int count, MemorySegment dest, long destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            int source = offset + i * 8;
            // Each of the four big-endian 16-bit channels is narrowed separately before packing.
            int pixel = pack(reduce16(ByteArrays.u16be(raw, source)),
                    reduce16(ByteArrays.u16be(raw, source + 2)),
                    reduce16(ByteArrays.u16be(raw, source + 4)),
                    reduce16(ByteArrays.u16be(raw, source + 6)));
            dest.set(PIXEL, destOffset + (long) i * stride, pixel);
        }
    }
}
