/*
 * Checks that the PNG encoder writes every option as the expected chunks in a fixed order and that
 * what it writes decodes back to the same pixels and metadata. The helpers split an encoded file
 * into chunks and verify each CRC along the way, so every test also checks the container framing.
 * `pixels` builds RGBA arrays that fit a particular colour type and bit depth. That lets one test
 * confirm that the encoder picks the smallest layout under every filter, with and without
 * interlacing. The last test covers builder round-trips and the option combinations the builder or
 * encoder rejects.
 */
package org.drasaria.smalt.image.png;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.ContentLightLevel;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.MasteringDisplay;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.image.PixelDensity;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.RenderingIntent;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class PngEncoderTest {

    /**
     * Neither dimension is a multiple of 8, so the Adam7 passes are uneven and 2- and 4-bit rows
     * end in partly filled bytes.
     */
    private static final int WIDTH = 37, HEIGHT = 23;

    /** A little-endian TIFF whose IFD0 holds Orientation 6. */
    private static final byte[] EXIF = {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 1, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};

    /** RGBA test pixels; `kind` picks what the encoder can reduce them to. */
    private static byte[] pixels(int kind) {
        byte[] p = new byte[4 * WIDTH * HEIGHT];
        for (int y = 0, i = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++, i += 4) {
                // Groups pixels into 4x4 blocks that cycle through the values 0 to 4; for example
                // x=9, y=14 gives (2+3)%5 = 0.
                int c = (x / 4 + y / 4) % 5;
                switch (kind) {
                    // partial alpha over many colours: RGBA
                    case 0 -> set(p, i, x * 7 + y * 3, y * 13, x * y, (x + y) * 5);
                    // four gray levels: 2-bit gray
                    case 1 -> set(p, i, (x ^ y) % 4 * 85, (x ^ y) % 4 * 85, (x ^ y) % 4 * 85, 255);
                    // five colours, two of them translucent: a 4-bit palette with tRNS
                    case 2 -> set(p, i, c * 40, 200 - c * 30, c, c == 0 ? 0 : c == 1 ? 128 : 255);
                    // opaque colours and one fully transparent colour: RGB with a tRNS key
                    case 3 -> {
                        // Every ninth anti-diagonal gets the same fully transparent colour
                        // (1,2,3,0) and every other pixel has alpha 255, so a single tRNS key
                        // colour can stand for all the transparency.
                        if ((x + y) % 9 == 0) {
                            set(p, i, 1, 2, 3, 0);
                        } else {
                            set(p, i, x * 7, y * 13, 9 + x * y, 255);
                        }
                    }
                    // gray under partial alpha: gray+alpha
                    default -> set(p, i, x * 7 + y, x * 7 + y, x * 7 + y, x * 9);
                }
            }
        }
        return p;
    }

    /**
     * Only the low 8 bits of each value are kept, so larger values wrap; for example an alpha of
     * 36*9 = 324 is stored as 68.
     */
    private static void set(byte[] p, int i, int r, int g, int b, int a) {
        p[i] = (byte) r;
        p[i + 1] = (byte) g;
        p[i + 2] = (byte) b;
        p[i + 3] = (byte) a;
    }

    private static DecodedPixels decode(byte[] png, byte[] expected) {
        // A one-element array lets the allocator lambda keep the buffer it hands to the decoder,
        // which sizes it at 4 bytes per pixel from the decoded width and height.
        byte[][] target = new byte[1][];
        DecodedPixels info = PngDecoder.decodeInto(MediaSource.of(png), ImageDecoderOptions.defaults(),
                (width, height) -> MemorySegment.ofArray(target[0] = new byte[4 * width * height]));
        assertArrayEquals(expected, target[0]);
        return info;
    }

    /** The chunks in file order, as type followed by data, checking each CRC on the way. */
    private static List<Map.Entry<String, byte[]>> chunks(byte[] png) {
        List<Map.Entry<String, byte[]>> chunks = new ArrayList<>();
        // Starts at 8 to skip the PNG signature; each chunk is then a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC.
        for (int at = 8; at < png.length; ) {
            int length = ByteBuffer.wrap(png, at, 4).getInt();
            var crc = new CRC32();
            // The CRC covers the type and the data, which is length + 4 bytes starting right after
            // the length field.
            crc.update(png, at + 4, length + 4);
            assertEquals((int) crc.getValue(), ByteBuffer.wrap(png, at + 8 + length, 4).getInt());
            chunks.add(Map.entry(new String(png, at + 4, 4, StandardCharsets.ISO_8859_1),
                    Arrays.copyOfRange(png, at + 8, at + 8 + length)));
            // The 12 extra bytes are the length, type and CRC fields around the data.
            at += length + 12;
        }
        return chunks;
    }

    private static String types(byte[] png) {
        return String.join(" ", chunks(png).stream().map(Map.Entry::getKey).toList());
    }

    private static byte[] data(byte[] png, String type) {
        // Takes the first chunk of the type; orElseThrow fails the test if that chunk is absent.
        return chunks(png).stream().filter(c -> c.getKey().equals(type)).findFirst().orElseThrow().getValue();
    }

    @Test
    void writesEveryOptionSoThatItReadsBack() {
        byte[] rgba = pixels(0);
        RgbaPicture picture = RgbaPicture.of(WIDTH, HEIGHT, 4 * WIDTH, rgba, true);
        byte[] xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'/>".getBytes(StandardCharsets.UTF_8);

        byte[] all = PngEncoder.encode(picture, PngEncoderOptions.builder().compressionLevel(9)
                .filter(PngEncoderOptions.Filter.PAETH).colorProfile(ColorProfile.displayP3()).interlaced(true)
                .significantBits(5).density(PixelDensity.ofDotsPerMeter(3780, 3780)).exif(EXIF).xmp(xmp).build());
        assertEquals("IHDR iCCP sBIT pHYs eXIf iTXt IDAT IEND", types(all));
        // IHDR byte 12 is the interlace method, and 1 means Adam7.
        assertEquals(1, data(all, "IHDR")[12]);
        // sBIT has one byte per channel, so four bytes for RGBA, each set to the 5 passed to
        // significantBits.
        assertArrayEquals(new byte[]{5, 5, 5, 5}, data(all, "sBIT"));
        byte[] itxt = data(all, "iTXt");
        // The iTXt keyword fills the first 17 bytes, and because the text comes last the XMP bytes
        // must end the chunk.
        assertEquals("XML:com.adobe.xmp", new String(itxt, 0, 17, StandardCharsets.ISO_8859_1));
        assertArrayEquals(xmp, Arrays.copyOfRange(itxt, itxt.length - xmp.length, itxt.length));
        DecodedPixels decoded = decode(all, rgba);
        assertArrayEquals(ColorProfile.displayP3().toByteArray(), decoded.iccProfile().orElseThrow());
        // The EXIF orientation value 6 reads back as ROTATE_90.
        assertEquals(Orientation.ROTATE_90, decoded.orientation());
        assertEquals(PixelDensity.ofDotsPerMeter(3780, 3780), decoded.density().orElseThrow());

        byte[] srgb = PngEncoder.encode(picture, PngEncoderOptions.builder().compressionLevel(0)
                .filter(PngEncoderOptions.Filter.SUB).srgbIntent(RenderingIntent.RELATIVE_COLORIMETRIC).build());
        // An sRGB intent also produces gAMA and cHRM chunks, but no iCCP.
        assertEquals("IHDR sRGB gAMA cHRM IDAT IEND", types(srgb));
        assertArrayEquals(new byte[]{1}, data(srgb, "sRGB"));
        // gAMA stores gamma times 100000: 0xB18F = 45455, which is 0.45455.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xB1, (byte) 0x8F}, data(srgb, "gAMA"));
        // A file marked with sRGB decodes with no separate colour profile.
        assertTrue(decode(srgb, rgba).colorProfile().isEmpty());

        byte[] gamma = PngEncoder.encode(picture, PngEncoderOptions.builder().filter(PngEncoderOptions.Filter.AVERAGE)
                .gamma(0.5).chromaticities(new PngChromaticities(new Chromaticity(0.3127, 0.329),
                        new Chromaticity(0.68, 0.32), new Chromaticity(0.265, 0.69), new Chromaticity(0.15, 0.06)))
                .density(PixelDensity.ofAspectRatio(2, 3)).build());
        assertEquals("IHDR gAMA cHRM pHYs IDAT IEND", types(gamma));
        // cHRM holds four x,y pairs as ints scaled by 100000, white point first, so offset 8 is
        // red x: 0.68 gives 68000.
        assertEquals(68000, ByteBuffer.wrap(data(gamma, "cHRM")).getInt(8));
        decoded = decode(gamma, rgba);
        // Unlike the sRGB case, explicit gAMA and cHRM decode into a colour profile.
        assertTrue(decoded.colorProfile().isPresent());
        assertEquals(PixelDensity.ofAspectRatio(2, 3), decoded.density().orElseThrow());

        var mastering = new MasteringDisplay(new Chromaticity(0.708, 0.292), new Chromaticity(0.17, 0.797),
                new Chromaticity(0.131, 0.046), new Chromaticity(0.3127, 0.329), 1000, 0.005);
        var light = new ContentLightLevel(800, 400);
        byte[] hdr = PngEncoder.encode(picture, PngEncoderOptions.builder().filter(PngEncoderOptions.Filter.UP)
                .colorProfile(ColorProfile.of(new ColorInfo(MatrixCoefficients.IDENTITY, ColorRange.FULL,
                        ColorPrimaries.BT2020, TransferCharacteristics.PQ).withMasteringDisplay(mastering)
                        .withContentLightLevel(light))).build());
        assertEquals("IHDR cICP mDCV cLLI iCCP IDAT IEND", types(hdr));
        // cICP bytes are primaries 9 (BT.2020), transfer 16 (PQ), matrix 0 (identity) and range
        // flag 1 (full).
        assertArrayEquals(new byte[]{9, 16, 0, 1}, data(hdr, "cICP"));
        // cLLI holds two big-endian ints in units of 0.0001 cd/m²: 0x007A1200 = 8000000 for 800,
        // and 0x003D0900 = 4000000 for 400.
        assertArrayEquals(new byte[]{0, 0x7A, 0x12, 0, 0, 0x3D, 0x09, 0}, data(hdr, "cLLI"));
        ColorInfo info = decode(hdr, rgba).colorProfile().orElseThrow().colorInfo().orElseThrow();
        assertEquals(TransferCharacteristics.PQ, info.transfer());
        assertEquals(mastering, info.masteringDisplay().orElseThrow());
        assertEquals(light, info.contentLightLevel().orElseThrow());
    }

    @Test
    void encodesSegmentsInTheSmallestLayoutUnderEveryFilter() {
        // colour type and bit depth the encoder picks for each kind of pixels
        int[][] layouts = {{6, 8}, {0, 2}, {3, 4}, {2, 8}, {4, 8}};
        for (int kind = 0; kind < layouts.length; kind++) {
            byte[] rgba = pixels(kind);
            // Copies the pixels off-heap so the segment-based encode overload is exercised.
            MemorySegment segment = Arena.ofAuto().allocate(rgba.length).copyFrom(MemorySegment.ofArray(rgba));
            for (PngEncoderOptions.Filter filter : PngEncoderOptions.Filter.values()) {
                byte[] png = PngEncoder.encode(segment, WIDTH, HEIGHT, true, PngEncoderOptions.builder()
                        .filter(filter).interlaced(filter.ordinal() % 2 == 1).build());
                byte[] ihdr = data(png, "IHDR");
                // Compares the colour type (IHDR byte 9) first and then the bit depth (byte 8),
                // matching the order of the layouts pairs.
                assertArrayEquals(layouts[kind], new int[]{ihdr[9], ihdr[8]}, "kind " + kind);
                // Only the palette kind and the key-colour kind need tRNS.
                assertEquals(kind == 2 || kind == 3, types(png).contains("tRNS"));
                decode(png, rgba);
            }
            // Without alpha every pixel is written opaque
            byte[] opaque = rgba.clone();
            // Stepping by 4 from index 3 touches only alpha bytes; -1 is 0xFF.
            for (int i = 3; i < opaque.length; i += 4) {
                opaque[i] = -1;
            }
            assertFalse(decode(PngEncoder.encode(segment, WIDTH, HEIGHT, false, PngEncoderOptions.defaults()), opaque)
                    .hasAlpha());
        }

        // A 16-bit picture is written at 16 bits and decodes to rounded 8-bit samples
        short[] wide = new short[4 * WIDTH * HEIGHT];
        byte[] rounded = new byte[wide.length];
        for (int i = 0; i < wide.length; i++) {
            // Multiplying i by the constant and keeping bits 16 to 31 gives samples spread over
            // the full 16-bit range.
            wide[i] = (short) (i * 2654435761L >>> 16);
            // Rounds to the nearest 8-bit value: 128 gives (32640+32767)/65535 = 0, and 129 gives
            // (32895+32767)/65535 = 1.
            rounded[i] = (byte) (((wide[i] & 0xFFFF) * 255 + 32767) / 65535);
        }
        byte[] png = PngEncoder.encode(Rgba16Picture.of(WIDTH, HEIGHT, 4 * WIDTH, wide, true),
                PngEncoderOptions.builder().interlaced(true).build());
        // IHDR bytes 8 to 12 are bit depth 16, colour type 6, compression 0, filter 0 and
        // interlace 1.
        assertArrayEquals(new byte[]{16, 6, 0, 0, 1}, Arrays.copyOfRange(data(png, "IHDR"), 8, 13));
        decode(png, rounded);
    }

    @Test
    void builderKeepsEveryFieldAndRefusesConflicts() {
        // Puts the six-byte "Exif\0\0" marker in front of the TIFF data.
        byte[] prefixed = new byte[EXIF.length + 6];
        System.arraycopy("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, prefixed, 0, 6);
        System.arraycopy(EXIF, 0, prefixed, 6, EXIF.length);
        PngEncoderOptions options = PngEncoderOptions.builder().compressionLevel(3).filter(PngEncoderOptions.Filter.UP)
                .colorProfile(ColorProfile.gray22()).interlaced(true).significantBits(7)
                .density(PixelDensity.ofAspectRatio(1, 2)).exif(prefixed).xmp(new byte[]{'x'}).build();
        // A builder made from built options must rebuild an equal value, so every field is carried
        // over.
        assertEquals(options, options.toBuilder().build());
        // exif() returns the TIFF data without the marker prefix.
        assertArrayEquals(EXIF, options.exif().orElseThrow());

        // An sRGB intent and an explicit gamma cannot be combined.
        assertThrows(IllegalArgumentException.class, () -> PngEncoderOptions.builder()
                .srgbIntent(RenderingIntent.PERCEPTUAL).gamma(0.45455).build());
        // Levels stop at 9, the highest level used above.
        assertThrows(IllegalArgumentException.class, () -> PngEncoderOptions.builder().compressionLevel(10).build());
        assertThrows(IllegalArgumentException.class, () -> PngEncoderOptions.builder().significantBits(17).build());
        // Gamma must be positive; a gamma of 0 is rejected when building.
        assertThrows(IllegalArgumentException.class, () -> PngEncoderOptions.builder().gamma(0).build());
        // A gray profile cannot describe coloured pixels
        assertThrows(IllegalArgumentException.class, () -> PngEncoder.encode(
                RgbaPicture.of(WIDTH, HEIGHT, 4 * WIDTH, pixels(0), true), options));
    }
}
