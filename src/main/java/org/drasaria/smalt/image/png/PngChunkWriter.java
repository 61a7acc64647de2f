package org.drasaria.smalt.image.png;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.PixelDensity;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.RenderingIntent;
import org.drasaria.smalt.image.internal.density.DensityTerms;
import org.drasaria.smalt.image.internal.zlib.Zlib;
import org.drasaria.smalt.internal.io.ByteArrays;
import org.drasaria.smalt.internal.io.ByteWriter;

/// A PNG chunk emitter: writes length, type and data to the output buffer,
/// computes each chunk's CRC-32 over the type and data in that buffer, and
/// assembles the metadata and color chunks.
final class PngChunkWriter {

    /**
     * PNG keywords are Latin-1, so both keywords are encoded as ISO-8859-1.
     */
    private static final byte[] ICC_NAME = "ICC profile".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] XMP_KEYWORD = "XML:com.adobe.xmp".getBytes(StandardCharsets.ISO_8859_1);
    /// The gAMA value written with an sRGB chunk (stored as 45455)
    private static final Double SRGB_GAMMA = 0.45455;

    private final ByteWriter out;
    private final CRC32 crc = new CRC32();
    private final long maxSize;
    /**
     * Stays -1 until `header` runs; `colorSpace` reads it to detect gray images, so the header
     * must be written first.
     */
    private int colorType = -1;

    PngChunkWriter(int capacity) {
        this(capacity, 2147483631L);
    }

    PngChunkWriter(int capacity, long maxSize) {
        this.out = new ByteWriter(capacity);
        // A larger cap is lowered to the same bound the one-argument constructor uses.
        this.maxSize = Math.min(maxSize, 2147483631L);
        // The signature goes first and counts toward the size cap of every later chunk.
        out.bytes(PngChunks.SIGNATURE);
    }

    void header(int width, int height, int bitDepth, int colorType, boolean interlaced) {
        byte[] body = new byte[13];
        ByteArrays.put32be(body, 0, width);
        ByteArrays.put32be(body, 4, height);
        body[8] = (byte) bitDepth;
        body[9] = (byte) colorType;
        // Bytes 10 and 11, the compression and filter methods, stay 0.
        body[12] = (byte) (interlaced ? 1 : 0);
        // IHDR
        chunk(1229472850, body, 0, body.length);
        this.colorType = colorType;
    }

    /// Writes the color-description chunks. A high-dynamic-range profile
    /// writes cICP, plus mDCV and cLLI when its color info carries a
    /// mastering display and a content light level. The profile's ICC data
    /// goes into iCCP unless the profile is high-dynamic-range and the image
    /// is grayscale. An sRGB intent writes the sRGB chunk and replaces
    /// `gamma` and `chromaticities` with the sRGB values.
    void colorSpace(ColorProfile profile, RenderingIntent srgbIntent, Double gamma, PngChromaticities chromaticities) {
        if (profile != null && profile.isHighDynamicRange()) {
            // A high-dynamic-range profile must carry color info, otherwise this throws
            // `NoSuchElementException`.
            ColorInfo info = profile.colorInfo().orElseThrow();
            // The last two bytes are matrix coefficients 0 and the full-range flag 1.
            byte[] cicp = {(byte) info.primaries().code(), (byte) info.transfer().code(), 0, 1};
            // cICP
            chunk(1665745744, cicp, 0, cicp.length);
            info.masteringDisplay().ifPresent(mastering -> {
                byte[] mdcv = new byte[24];
                Chromaticity[] primaries = {mastering.red(), mastering.green(), mastering.blue(), mastering.whitePoint()};
                for (int i = 0; i < primaries.length; i++) {
                    // Chromaticities are stored in units of 0.00002, so 0.3127 becomes 15635,
                    // saturating at 65535.
                    ByteArrays.put16be(mdcv, i * 4, fixed(primaries[i].x(), 50000, 65535));
                    ByteArrays.put16be(mdcv, i * 4 + 2, fixed(primaries[i].y(), 50000, 65535));
                }
                // Luminance is stored in units of 0.0001 cd/m^2, so 1000 becomes 10000000.
                ByteArrays.put32be(mdcv, 16, fixed(mastering.maxLuminance(), 10000, Integer.MAX_VALUE));
                ByteArrays.put32be(mdcv, 20, fixed(mastering.minLuminance(), 10000, Integer.MAX_VALUE));
                // mDCV
                chunk(1833190230, mdcv, 0, mdcv.length);
            });
            // Two 32-bit big-endian fields in units of 0.0001 cd/m^2
            info.contentLightLevel().ifPresent(cll -> {
                byte[] clli = new byte[8];
                ByteArrays.put32be(clli, 0, cll.maxContentLightLevel() * 10000);
                ByteArrays.put32be(clli, 4, cll.maxFrameAverageLightLevel() * 10000);
                // cLLI
                chunk(1665944649, clli, 0, clli.length);
            });
        }
        // A grayscale or gray-alpha image with cICP gets no iCCP
        boolean gray = colorType == 0 || colorType == 4;
        if (profile != null && !(profile.isHighDynamicRange() && gray)) {
            // The profile is deflated at level 9.
            byte[] stream = Zlib.deflate(profile.toByteArray(), 9);
            // Keyword, NUL separator and compression method 0 (deflate)
            byte[] data = new byte[ICC_NAME.length + 2 + stream.length];
            System.arraycopy(ICC_NAME, 0, data, 0, ICC_NAME.length);
            System.arraycopy(stream, 0, data, ICC_NAME.length + 2, stream.length);
            // iCCP
            chunk(1766015824, data, 0, data.length);
        }
        if (srgbIntent != null) {
            // sRGB
            chunk(1934772034, new byte[]{(byte) srgbIntent.ordinal()}, 0, 1);
            // The caller's gamma and chromaticities are overwritten, so an sRGB intent always
            // writes the sRGB gAMA and cHRM values.
            gamma = SRGB_GAMMA;
            chromaticities = PngChromaticities.ofSrgb();
        }
        if (gamma != null) {
            byte[] data = new byte[4];
            // The stored value is gamma times 100000, so 0.45455 becomes 45455.
            ByteArrays.put32be(data, 0, (int) Math.round(gamma * 100000));
            // gAMA
            chunk(1732332865, data, 0, data.length);
        }
        if (chromaticities != null) {
            byte[] data = new byte[32];
            Chromaticity[] points = {
                chromaticities.white(), chromaticities.red(), chromaticities.green(), chromaticities.blue()
            };
            for (int i = 0; i < points.length; i++) {
                // The order is white, red, green, blue, each as x then y times 100000; 0.3127
                // becomes 31270.
                ByteArrays.put32be(data, i * 8, (int) Math.round(points[i].x() * 100000));
                ByteArrays.put32be(data, i * 8 + 4, (int) Math.round(points[i].y() * 100000));
            }
            // cHRM
            chunk(1665684045, data, 0, data.length);
        }
    }

    /// A metadata value rounded at the given scale and clamped at the field
    /// range maximum, so a large value saturates instead of wrapping.
    private static int fixed(double value, double scale, int max) {
        // The rounding yields a `long`, and the clamp runs before the `int` cast, so 2.0 at scale
        // 50000 gives 65535, not a wrapped value.
        return (int) Math.min(max, Math.round(value * scale));
    }

    void significantBits(byte[] data) {
        // sBIT
        chunk(1933723988, data, 0, data.length);
    }

    /// Writes the `pHYs` chunk of a density.
    void physicalDimensions(PixelDensity density) {
        long[] terms = physicalTerms(density);
        byte[] data = new byte[9];
        ByteArrays.put32be(data, 0, (int) terms[0]);
        ByteArrays.put32be(data, 4, (int) terms[1]);
        data[8] = (byte) terms[2];
        // pHYs
        chunk(1883789683, data, 0, data.length);
    }

    /// The `pHYs` body terms of a density as stored: horizontal, vertical and
    /// the unit flag, 1 for dots per metre and 0 for a dimensionless aspect
    /// ratio.
    static long[] physicalTerms(PixelDensity density) {
        // A non-physical density stores a plain aspect ratio with unit 0.
        if (!density.isPhysical()) {
            long[] terms = DensityTerms.ratio(density, Integer.MAX_VALUE);
            return new long[]{terms[0], terms[1], 0};
        }
        long[] terms = DensityTerms.rounded(density, PixelDensity.Unit.DOTS_PER_METER, Integer.MAX_VALUE);
        return new long[]{terms[0], terms[1], 1};
    }

    void palette(PngPalette palette) {
        byte[] plte = new byte[palette.size() * 3];
        for (int i = 0; i < palette.size(); i++) {
            int color = palette.color(i);
            // Palette colors are packed with red in the low byte, then green and blue, and alpha
            // in the top byte.
            plte[i * 3] = (byte) color;
            plte[i * 3 + 1] = (byte) (color >>> 8);
            plte[i * 3 + 2] = (byte) (color >>> 16);
        }
        // PLTE
        chunk(1347179589, plte, 0, plte.length);
        if (palette.translucentCount() > 0) {
            byte[] trns = new byte[palette.translucentCount()];
            for (int i = 0; i < trns.length; i++) {
                // Only the first `translucentCount` entries get tRNS bytes, and PNG reads later
                // entries as opaque, so translucent colors must lead the palette.
                trns[i] = (byte) (palette.color(i) >>> 24);
            }
            // tRNS
            chunk(1951551059, trns, 0, trns.length);
        }
    }

    void transparencyKey(int[] samples) {
        // Each sample takes two bytes: one sample for gray, three for RGB.
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            ByteArrays.put16be(data, i * 2, samples[i]);
        }
        // tRNS
        chunk(1951551059, data, 0, data.length);
    }

    /// Emits one chunk at the buffer's position: length, type, the body and the
    /// CRC-32 the standard requires of the type-and-data run.
    /// @throws MediaException.LimitExceeded when the chunk does not fit the size cap
    void chunk(int type, byte[] data, int offset, int length) {
        chunk(type, -1, data, offset, length);
    }

    /// As [#chunk(int, byte[], int, int)], but for an APNG chunk whose data
    /// leads with a 32-bit sequence number (`sequence >= 0`).
    /// @throws MediaException.LimitExceeded when the chunk does not fit the size cap
    void chunk(int type, int sequence, byte[] data, int offset, int length) {
        int prefix = sequence >= 0 ? 4 : 0;
        int start = out.size();
        // Bound the output as it grows, before the chunk is written
        if (start + 12L + prefix + length > maxSize) {
            throw new MediaException.LimitExceeded("encoded PNG exceeds " + maxSize + " bytes");
        }
        // The length field counts the sequence prefix as data.
        out.u32be(length + prefix);
        out.u32be(type);
        if (prefix > 0) {
            out.u32be(sequence);
        }
        out.bytes(data, offset, length);
        // The CRC is over the type and data just streamed (4 + prefix + length bytes)
        crc.reset();
        // Starting at `start + 4` skips the length field, which the CRC does not cover.
        crc.update(out.buffer(), start + 4, prefix + 4 + length);
        out.u32be(crc.getValue());
    }

    /// Writes the optional metadata chunks: an Exif profile as an `eXIf`
    /// chunk and the XMP packet as an uncompressed `iTXt` chunk under the
    /// `XML:com.adobe.xmp` keyword.
    void metadata(byte[] exif, byte[] xmp) {
        if (exif != null) {
            // eXIf
            chunk(1700284774, exif, 0, exif.length);
        }
        if (xmp != null) {
            // The 5 bytes after the keyword stay zero.
            byte[] data = new byte[XMP_KEYWORD.length + 5 + xmp.length];
            System.arraycopy(XMP_KEYWORD, 0, data, 0, XMP_KEYWORD.length);
            // NUL separator, compression flag and method 0, and an empty
            // language tag and translated keyword
            System.arraycopy(xmp, 0, data, XMP_KEYWORD.length + 5, xmp.length);
            // iTXt
            chunk(1767135348, data, 0, data.length);
        }
    }

    void end() {
        // IEND
        chunk(1229278788, new byte[0], 0, 0);
    }

    /// The assembled byte stream.
    byte[] toByteArray() {
        return out.toByteArray();
    }
}
