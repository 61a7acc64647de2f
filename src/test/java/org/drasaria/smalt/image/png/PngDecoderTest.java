/*
 * Tests PngDecoder.decodeInto on stored fixtures and on datastreams rebuilt around them. decode
 * passes a target callback that allocates four bytes per pixel for the size the decoder reports,
 * and keeps that array for comparison. Each fixture's RGBA output is checked by CRC-32 against
 * recorded values. rebuild walks the chunk list, gathers the IDAT data, and lets a test re-cut it
 * or insert chunks after IHDR; chunk computes each length and CRC, so altered files still pass the
 * checksum. The tests cover split image data, an animated default image, metadata, exact mode,
 * limits and malformed input.
 */
package org.drasaria.smalt.image.png;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.image.PixelDensity;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.color.ProfileColorSpace;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class PngDecoderTest {

    /**
     * The CRC-32 of ImageMagick's 8-bit RGBA decode of each fixture under /png, where ImageMagick made
     * them all from one 16x16 picture; 16-bit samples reduce as round(v * 255 / 65535).
     */
    private static final Map<String, Long> IMAGEMAGICK = Map.ofEntries(
            Map.entry("gray1.png", 0xb83afff4L),
            Map.entry("gray2.png", 0x78dda241L),
            Map.entry("gray4.png", 0x91e61dd0L),
            Map.entry("gray8.png", 0x0926a1b7L),
            Map.entry("gray16.png", 0x0926a1b7L),
            Map.entry("graya8.png", 0x946252bbL),
            Map.entry("graya16.png", 0x946252bbL),
            Map.entry("graykey8.png", 0x544da756L),
            Map.entry("graykey16.png", 0xdcde140eL),
            Map.entry("rgb8.png", 0x04b72201L),
            Map.entry("rgb16.png", 0x04b72201L),
            Map.entry("rgbkey8.png", 0xac50c900L),
            Map.entry("rgbkey16.png", 0x0656b3d6L),
            Map.entry("rgba8.png", 0x99f3d10dL),
            Map.entry("rgba16.png", 0x99f3d10dL),
            Map.entry("pal1.png", 0x4eedc759L),
            Map.entry("pal2.png", 0xb5a0c460L),
            Map.entry("pal4.png", 0x3c69adc1L),
            Map.entry("pal8.png", 0xaeb158d7L),
            Map.entry("paltrns4.png", 0xbe73a160L),
            Map.entry("adam7gray2.png", 0x78dda241L),
            Map.entry("adam7pal2.png", 0xb5a0c460L),
            Map.entry("adam7rgba16.png", 0x99f3d10dL),
            Map.entry("iccp.png", 0xaeb158d7L));

    /**
     * Exact mode, which the tests expect to refuse data that the image leaves unused.
     */
    private static final ImageDecoderOptions EXACT = ImageDecoderOptions.builder().exact(true).build();

    private record Decoded(DecodedPixels info, byte[] pixels) {}

    private static Decoded decode(byte[] png, ImageDecoderOptions options) {
        // A one-element array lets the lambda hand back the buffer it allocates.
        byte[][] target = new byte[1][];
        // The callback receives the image size; 4·width·height bytes hold 8-bit RGBA.
        DecodedPixels info = PngDecoder.decodeInto(MediaSource.of(png), options,
                (width, height) -> MemorySegment.ofArray(target[0] = new byte[4 * width * height]));
        return new Decoded(info, target[0]);
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static byte[] fixture(String name) {
        try (InputStream in = PngDecoderTest.class.getResourceAsStream("/png/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] chunk(String type, byte[] data) {
        // Chunk layout: a 4-byte big-endian length, the type, the data, then the CRC.
        ByteBuffer chunk = ByteBuffer.allocate(data.length + 12).putInt(data.length).put(type.getBytes()).put(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data, starting just after the length field.
        crc.update(chunk.array(), 4, data.length + 4);
        return chunk.putInt((int) crc.getValue()).array();
    }

    /** The datastream with `insert` after IHDR, its IDAT data re-cut by `idat` and its other chunks kept. */
    private static byte[] rebuild(byte[] png, byte[] insert, UnaryOperator<byte[]> idat) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The 8-byte signature is copied unchanged.
        out.write(png, 0, 8);
        for (int at = 8; at < png.length; ) {
            int length = ByteBuffer.wrap(png, at, 4).getInt();
            String type = new String(png, at + 4, 4);
            if (type.equals("IDAT")) {
                // IDAT payloads are joined without their framing and written once, just before
                // IEND, by idat.
                data.write(png, at + 8, length);
            } else {
                if (type.equals("IEND")) {
                    // idat must return whole chunks, not bare data.
                    out.writeBytes(idat.apply(data.toByteArray()));
                }
                out.write(png, at, length + 12);
                if (type.equals("IHDR")) {
                    out.writeBytes(insert);
                }
            }
            // Moves past the length, type and CRC fields as well as the data.
            at += length + 12;
        }
        return out.toByteArray();
    }

    private static byte[] zlib(byte[] raw) {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // The 64 extra bytes leave room for the zlib framing around incompressible input; deflate
        // returns the number of bytes it wrote.
        byte[] out = new byte[raw.length + 64];
        int length = deflater.deflate(out);
        deflater.end();
        return Arrays.copyOf(out, length);
    }

    @Test
    void decodesEveryColorTypeDepthAndInterlaceAsImageMagickDoes() {
        IMAGEMAGICK.forEach((name, expected) -> {
            Decoded decoded = decode(fixture(name), ImageDecoderOptions.defaults());
            assertEquals(16, decoded.info().width(), name);
            assertEquals(expected, crc(decoded.pixels()), name);
            // Alpha is expected only for fixtures named as having an alpha channel, a tRNS key or
            // palette transparency.
            assertEquals(name.matches(".*(graya|key|rgba|trns).*"), decoded.info().hasAlpha(), name);
        });
    }

    @Test
    void decodesSplitImageDataAndTheDefaultImageOfAnApng() {
        byte[] png = fixture("rgba8.png");
        long expected = IMAGEMAGICK.get("rgba8.png");
        // Seven-byte IDAT chunks, with an empty one among them
        byte[] split = rebuild(png, new byte[0], data -> {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            for (int at = 0; at < data.length; at += 7) {
                // Seven-byte slices; the last one may be shorter.
                chunks.writeBytes(chunk("IDAT", Arrays.copyOfRange(data, at, Math.min(data.length, at + 7))));
                // The empty IDAT goes after the third chunk, at offsets 0, 7 and 14.
                if (at == 14) {
                    chunks.writeBytes(chunk("IDAT", new byte[0]));
                }
            }
            return chunks.toByteArray();
        });
        assertEquals(expected, crc(decode(split, ImageDecoderOptions.defaults()).pixels()));

        // Two frames: the IDAT is frame 0 and the default image, frame 1 (all zero) follows in fdAT
        byte[] frame = ByteBuffer.allocate(26).putInt(0).putInt(16).putInt(16).putInt(0).putInt(0)
                .putShort((short) 1).putShort((short) 10).put((byte) 0).put((byte) 0).array();
        // The fcTL body holds sequence number 0, width and height 16, offsets 0, a delay of 1/10,
        // and dispose and blend 0. acTL declares 2 frames with 0 plays.
        byte[] actl = chunk("acTL", ByteBuffer.allocate(8).putInt(2).putInt(0).array());
        byte[] first = chunk("fcTL", frame);
        byte[] apng = rebuild(png, concat(actl, first), data -> {
            byte[] second = frame.clone();
            // The second fcTL takes sequence number 1, and the fdAT that follows takes 2.
            second[3] = 1;
            // 16 rows of 65 zero bytes each: one filter byte plus 16·4 RGBA bytes.
            byte[] fdat = zlib(new byte[16 * 65]);
            return concat(chunk("IDAT", data), chunk("fcTL", second),
                    chunk("fdAT", concat(new byte[]{0, 0, 0, 2}, fdat)));
        });
        // The decode still yields frame 0, so the CRC matches the plain fixture.
        assertEquals(expected, crc(decode(apng, ImageDecoderOptions.defaults()).pixels()));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    @Test
    void reportsTheIccProfileExifOrientationAndPhysicalDensity() {
        // A little-endian TIFF whose IFD0 holds Orientation 6
        byte[] tiff = {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 1, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
        // pHYs: 3780 pixels per unit on both axes, with unit 1 (the metre).
        byte[] phys = ByteBuffer.allocate(9).putInt(3780).putInt(3780).put((byte) 1).array();
        // Both chunks are inserted after IHDR, and the IDAT data is kept as a single chunk.
        byte[] png = rebuild(fixture("iccp.png"), concat(chunk("pHYs", phys), chunk("eXIf", tiff)), data -> chunk("IDAT", data));
        Decoded decoded = decode(png, ImageDecoderOptions.defaults());
        assertEquals(IMAGEMAGICK.get("iccp.png"), crc(decoded.pixels()));
        // The fixture's iCCP holds a 580-byte Adobe RGB (1998) compatible profile
        byte[] icc = decoded.info().iccProfile().orElseThrow();
        // The size and CRC are checked against the fixture's embedded profile.
        assertEquals(580, icc.length);
        assertEquals(0xe548a652L, crc(icc));
        assertEquals(ProfileColorSpace.RGB, decoded.info().colorProfile().orElseThrow().colorSpace());
        assertEquals(Orientation.ROTATE_90, decoded.info().orientation());
        assertEquals(PixelDensity.ofDotsPerMeter(3780, 3780), decoded.info().density().orElseThrow());
    }

    @Test
    void exactModeRefusesDataTheImageDoesNotUse() {
        // Five colours, so the encoder writes a 4-bit palette whose every entry is used
        byte[] rgba = new byte[4 * 20 * 10];
        // Red cycles through 0, 50, …, 200; green and blue stay 0, and alpha is 255 (−1 as a
        // byte).
        for (int i = 0; i < 200; i++) {
            rgba[4 * i] = (byte) (i % 5 * 50);
            rgba[4 * i + 3] = -1;
        }
        byte[] png = PngEncoder.encode(RgbaPicture.of(20, 10, 80, rgba, false));
        // An exact decode of the unmodified output reproduces the input pixels.
        assertArrayEquals(rgba, decode(png, EXACT).pixels());

        // Three bytes are appended inside IDAT after the end of the zlib stream.
        byte[] trailing = rebuild(png, new byte[0], data -> chunk("IDAT", concat(data, new byte[]{1, 2, 3})));
        // A sixth palette entry that no pixel uses, in place of the 15-byte PLTE after IHDR
        int plte = 8 + 25;
        // The new 18-byte PLTE body is the old 15 bytes plus the first three bytes of the old CRC.
        // Copying resumes after that CRC, at plte + 27.
        byte[] unused = concat(Arrays.copyOf(png, plte), chunk("PLTE", Arrays.copyOfRange(png, plte + 8, plte + 26)),
                Arrays.copyOfRange(png, plte + 27, png.length));
        for (byte[] refused : new byte[][]{trailing, unused}) {
            // The default mode tolerates both kinds of unused data and still decodes the pixels.
            assertArrayEquals(rgba, decode(refused, ImageDecoderOptions.defaults()).pixels());
            assertThrows(MediaException.Unsupported.class, () -> decode(refused, EXACT));
        }
    }

    @Test
    void limitsRefuseAnOversizeImageBeforeTheTargetIsAsked() {
        byte[] png = fixture("rgba8.png");
        for (MediaLimits limits : new MediaLimits[]{MediaLimits.builder().maxPixels(255).build(),
                MediaLimits.builder().maxDimension(15).build(), MediaLimits.builder().maxBytes(1023).build()}) {
            // A flag the callback sets, so the test can tell whether the target was ever
            // requested.
            boolean[] asked = {false};
            assertThrows(MediaException.LimitExceeded.class, () -> PngDecoder.decodeInto(MediaSource.of(png),
                    ImageDecoderOptions.builder().limits(limits).build(),
                    (width, height) -> {
                        asked[0] = true;
                        return MemorySegment.ofArray(new byte[4 * width * height]);
                    }));
            // The 16×16 fixture has 256 pixels (above 255), a dimension of 16 (above 15) and 1024
            // RGBA bytes (above 1023), so each limit trips before the callback runs.
            assertFalse(asked[0]);
        }
    }

    @Test
    void truncatedOrCorruptDataIsMalformed() {
        byte[] png = fixture("rgb8.png");
        // idat is taken as the offset of the first IDAT, after the 8-byte signature and the
        // 25-byte IHDR.
        int idat = 8 + 25;
        // Cut inside the signature, IHDR, the IDAT header and the IDAT data
        for (int length : new int[]{5, 20, idat + 6, idat + 100}) {
            assertThrows(MediaException.Malformed.class, () -> decode(Arrays.copyOf(png, length),
                    ImageDecoderOptions.defaults()));
        }
        byte[] crc = png.clone();
        // Flipping one bit in the IDAT data breaks that chunk's CRC.
        crc[idat + 60] ^= 1;
        // A bad zlib header, and a filter type 5 row, both under valid CRCs
        byte[] header = rebuild(png, new byte[0], data -> chunk("IDAT", concat(new byte[]{0x78, 0x3c},
                Arrays.copyOfRange(data, 2, data.length))));
        // 16 rows of 49 bytes (one filter byte plus 16·3 RGB bytes). Byte 49 is the second row's
        // filter type, set to 5, past the defined types 0 to 4.
        byte[] rows = new byte[16 * 49];
        rows[49] = 5;
        byte[] filter = rebuild(png, new byte[0], data -> chunk("IDAT", zlib(rows)));
        // Each of the three corruptions must be reported as Malformed.
        for (byte[] corrupt : new byte[][]{crc, header, filter}) {
            assertThrows(MediaException.Malformed.class, () -> decode(corrupt, ImageDecoderOptions.defaults()));
        }
    }
}
