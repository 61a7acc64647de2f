/*
 * Encodes small synthetic pictures to JPEG XL and decodes them back through JxlDecoder. The tests
 * check lossless identity, lossy error bounds, and files that shrink as the distance grows. They
 * also check the container boxes that carry Exif, XMP and orientation, and the refusal of bad
 * options and buffers. Every picture is WIDTH by HEIGHT and built from samples, then narrowed to 8
 * bits where it is compared, since decode always asks the decoder for four bytes per pixel. decode
 * also asserts the decoded size, so every round trip checks the dimensions too.
 */
package org.drasaria.smalt.image.jxl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.drasaria.smalt.image.Channel16Picture;
import org.drasaria.smalt.image.Channel8Picture;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.PixelLayout;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.io.MediaSink;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class JxlEncoderTest {

    /**
     * The ramp divisors in samples fit these sizes: 31 × 46 and 23 × 62 both equal 1426, so the
     * red and green ramps reach their top exactly at the last column and the last row.
     */
    private static final int WIDTH = 32, HEIGHT = 24;

    /** A little-endian TIFF whose IFD0 holds Orientation 1. */
    private static final byte[] EXIF = {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 1, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 16-bit RGBA samples: smooth ramps inside [40, 215] / 255 (in gamut for sRGB and P3), or hashed
     * noise; gray repeats red, and alpha is a ramp or opaque.
     */
    private static short[] samples(boolean noisy, boolean gray, boolean alpha) {
        short[] p = new short[4 * WIDTH * HEIGHT];
        for (int y = 0, i = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++, i += 4) {
                for (int c = 0; c < 3; c++) {
                    // Each ramp starts at 40 × 257 and rises by at most 175 × 257, so it narrows
                    // to 40..215. Red reaches 215 × 257 at x = 31 and green at y = 23, while blue
                    // tops out at 54 × 26 = 1404, just short of 1426.
                    int ramp = 40 * 257 + 175 * 257 * (c == 0 ? x * 46 : c == 1 ? y * 62 : (x + y) * 26) / 1426;
                    // A hash of the sample index that is the same on every run; only its low 13
                    // bits are used, as noise.
                    int hash = (int) (((y * WIDTH + x) * 3 + c) * 2654435761L >>> 7);
                    // Noise adds at most 0x1FFF = 8191, so the largest sample, 215 × 257 + 8191 =
                    // 63446, stays below 65535 and no sample wraps.
                    p[i + c] = (short) (noisy ? ramp + (hash & 0x1FFF) : ramp);
                }
                // Gray copies red into green and blue after the noise is added, so the three
                // channels stay equal even in noisy samples.
                if (gray) {
                    p[i + 1] = p[i];
                    p[i + 2] = p[i];
                }
                // Alpha runs from 0 at the top-left to 65535 at the bottom-right, where x + 2y =
                // 31 + 46 = 77 equals the divisor.
                p[i + 3] = (short) (alpha ? (x + 2 * y) * 65535 / (WIDTH + 2 * HEIGHT - 3) : 65535);
            }
        }
        return p;
    }

    /** 16-bit samples rounded to 8 bits, as the decoder narrows them. */
    private static byte[] narrow(short[] wide) {
        byte[] b = new byte[wide.length];
        for (int i = 0; i < wide.length; i++) {
            // Rounds to the nearest 8-bit value, and 257k always lands on k: 10280 → (10280 × 255
            // + 32767) / 65535 = 40, and 65535 → 255.
            b[i] = (byte) (((wide[i] & 0xFFFF) * 255 + 32767) / 65535);
        }
        return b;
    }

    private static RgbaPicture rgba(byte[] pixels, boolean alpha) {
        // Packed RGBA with a tight stride of four bytes per pixel.
        return RgbaPicture.of(WIDTH, HEIGHT, 4 * WIDTH, pixels, alpha);
    }

    private record Decoded(DecodedPixels info, byte[] pixels) {}

    private static Decoded decode(byte[] jxl) {
        // A one-element array lets the allocation callback hand back the buffer it made, because a
        // lambda cannot assign a local variable.
        byte[][] target = new byte[1][];
        DecodedPixels info = JxlDecoder.decodeInto(MediaSource.of(jxl), ImageDecoderOptions.defaults(),
                (width, height) -> MemorySegment.ofArray(target[0] = new byte[4 * width * height]));
        assertEquals(WIDTH, info.width());
        assertEquals(HEIGHT, info.height());
        return new Decoded(info, target[0]);
    }

    /** The largest difference per channel between two RGBA buffers. */
    private static int[] maxDiff(byte[] a, byte[] b) {
        int[] max = new int[4];
        for (int i = 0; i < a.length; i++) {
            // The channel is i % 4. Both buffers are read unsigned, so 0 and 255 differ by 255
            // rather than by 1.
            max[i % 4] = Math.max(max[i % 4], Math.abs((a[i] & 0xFF) - (b[i] & 0xFF)));
        }
        return max;
    }

    @Test
    void losslessRoundTripsEveryLayout() {
        // Noisy samples with ramped alpha, so each channel carries many distinct values.
        byte[] noisy = narrow(samples(true, false, true));
        // Efforts 1 and 10 are the ends of the accepted range; refusesOutOfRangeOptionsAndBuffers
        // rejects 0 and 11.
        for (int effort : new int[]{1, 2, 3, 7, 10}) {
            byte[] jxl = JxlEncoder.encode(rgba(noisy, true),
                    JxlEncoderOptions.lossless().toBuilder().effort(effort).build());
            // With only lossless options set, the output begins directly with the two-byte
            // codestream marker, read big-endian, not with a box.
            assertEquals(0xFF0A, ByteBuffer.wrap(jxl).getShort() & 0xFFFF, "a bare codestream");
            assertArrayEquals(noisy, decode(jxl).pixels(), "effort " + effort);
        }

        // Without alpha the decode is opaque; gray pixels travel as one channel and decode back alike
        for (boolean gray : new boolean[]{false, true}) {
            byte[] opaque = narrow(samples(true, gray, false));
            Decoded d = decode(JxlEncoder.encode(rgba(opaque, false), JxlEncoderOptions.lossless()));
            assertFalse(d.info().hasAlpha());
            assertArrayEquals(opaque, d.pixels());
        }

        // 16-bit samples come back rounded to 8 bits
        short[] deep = samples(true, false, true);
        // The 16-bit picture must decode to exactly what narrow computes, so the decoder's
        // rounding has to match narrow's.
        assertArrayEquals(narrow(deep), decode(JxlEncoder.encode(Rgba16Picture.of(WIDTH, HEIGHT, 4 * WIDTH,
                deep, true), JxlEncoderOptions.lossless())).pixels());

        // Channel pictures: 8-bit gray with alpha and 16-bit gray
        short[] grayDeep = samples(true, true, true);
        Channel8Picture grayAlpha = Channel8Picture.allocate(WIDTH, HEIGHT, PixelLayout.GRAY_ALPHA);
        Channel16Picture gray16 = Channel16Picture.allocate(WIDTH, HEIGHT, PixelLayout.GRAY);
        byte[] grayNarrow = narrow(grayDeep);
        // Gray is taken from the red slot and alpha from the fourth slot. gray16 takes the full
        // 16-bit red sample, so its decode can be compared with the narrowed one.
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            grayAlpha.pixels()[2 * i] = grayNarrow[4 * i];
            grayAlpha.pixels()[2 * i + 1] = grayNarrow[4 * i + 3];
            gray16.pixels()[i] = grayDeep[4 * i];
        }
        assertArrayEquals(grayNarrow, decode(JxlEncoder.encode(grayAlpha, JxlEncoderOptions.lossless())).pixels());
        // gray16 has no alpha, so its decode is expected with every fourth byte at 255, which is
        // -1 as a byte.
        byte[] grayOpaque = grayNarrow.clone();
        for (int i = 3; i < grayOpaque.length; i += 4) {
            grayOpaque[i] = -1;
        }
        assertArrayEquals(grayOpaque, decode(JxlEncoder.encode(gray16, JxlEncoderOptions.lossless())).pixels());

        // The segment route ignores the fourth byte without alpha; an ICC profile travels with the pixels
        byte[] junk = noisy.clone();
        for (int i = 3; i < junk.length; i += 4) {
            // The alpha slots get varying values, (byte) i, so an encoder that read them would
            // make the decode differ from the opaque expectation.
            junk[i] = (byte) i;
        }
        var out = new ByteArrayOutputStream();
        try (MediaSink sink = MediaSink.of(out)) {
            // The segment route takes raw RGBA bytes with hasAlpha false and writes to a sink. The
            // try-with-resources block closes that sink before the bytes are read.
            JxlEncoder.encode(MemorySegment.ofArray(junk), WIDTH, HEIGHT, false, JxlEncoderOptions.lossless()
                    .toBuilder().colorProfile(ColorProfile.displayP3()).build(), sink);
        }
        Decoded p3 = decode(out.toByteArray());
        byte[] opaque = noisy.clone();
        for (int i = 3; i < opaque.length; i += 4) {
            opaque[i] = -1;
        }
        assertArrayEquals(opaque, p3.pixels());
        // The embedded profile comes back byte for byte.
        assertArrayEquals(ColorProfile.displayP3().toByteArray(), p3.info().iccProfile().orElseThrow());
    }

    @Test
    void lossyStaysCloseAndShrinksWithDistance() {
        // Smooth ramps with no noise and a ramped alpha.
        byte[] smooth = narrow(samples(false, false, true));
        // per-channel bounds on the largest and the mean difference, for distances 0.5, 2 and 6
        float[] distances = {0.5f, 2f, 6f};
        int[] tolerance = {20, 48, 48};
        for (int effort : new int[]{3, 7}) {
            // Reset for each effort, so sizes are compared only across the distances of one
            // effort.
            int last = Integer.MAX_VALUE;
            for (int k = 0; k < distances.length; k++) {
                byte[] jxl = JxlEncoder.encode(rgba(smooth, true),
                        JxlEncoderOptions.builder().distance(distances[k]).effort(effort).build());
                // Distances rise, so each file must be strictly smaller than the one before; the
                // first pass compares against Integer.MAX_VALUE.
                assertTrue(jxl.length < last, "smaller at distance " + distances[k]);
                last = jxl.length;
                byte[] decoded = decode(jxl).pixels();
                int[] diff = maxDiff(smooth, decoded);
                // alpha travels losslessly beside the VarDCT colour
                assertEquals(0, diff[3]);
                // Sums of absolute differences per channel. The bound below allows a mean of 1.5 +
                // distance per sample: at distance 2 that is a mean of 3.5, or 2688 over the 768
                // pixels.
                long[] sum = new long[4];
                for (int i = 0; i < smooth.length; i++) {
                    sum[i % 4] += Math.abs((smooth[i] & 0xFF) - (decoded[i] & 0xFF));
                }
                for (int c = 0; c < 3; c++) {
                    String at = Arrays.toString(diff) + " at distance " + distances[k] + ", effort " + effort;
                    // The worst single sample may be off by 20 at distance 0.5, and by 48 at
                    // distances 2 and 6.
                    assertTrue(diff[c] <= tolerance[k], at);
                    assertTrue(sum[c] <= (1.5 + distances[k]) * WIDTH * HEIGHT, at);
                }
            }
        }

        // 16-bit, gray and P3 pictures at the default distance; the P3 colours are muted towards gray
        // so that they stay inside sRGB, through which the decoder converts
        short[] deep = samples(false, false, false);
        byte[] gray = narrow(samples(false, true, false));
        byte[] muted = smooth.clone();
        for (int i = 0; i < muted.length; i++) {
            // Halves each colour sample's distance from 128 and leaves alpha alone: 40 → 84 and
            // 215 → 171.
            muted[i] = (byte) (i % 4 == 3 ? muted[i] : ((muted[i] & 0xFF) + 128) / 2);
        }
        Picture[] pictures = {Rgba16Picture.of(WIDTH, HEIGHT, 4 * WIDTH, deep, false), rgba(gray, false),
                rgba(muted, true)};
        // The 16-bit picture is compared against its rounding to 8 bits, and the other two against
        // their own bytes.
        byte[][] expected = {narrow(deep), gray, muted};
        // the P3 bound is well below the 22 that coding the samples as sRGB would give
        int[] bound = {24, 4, 10};
        for (int i = 0; i < pictures.length; i++) {
            // A builder left untouched gives the default distance; only the P3 case sets a
            // profile.
            var options = JxlEncoderOptions.builder();
            if (i == 2) {
                options.colorProfile(ColorProfile.displayP3());
            }
            Decoded d = decode(JxlEncoder.encode(pictures[i], options.build()));
            int[] diff = maxDiff(expected[i], d.pixels());
            // Pictures 0 and 1 were built opaque, so their expected alpha is 255 and the decode
            // must match it; picture 2 must keep its alpha ramp exactly.
            assertEquals(0, diff[3]);
            for (int c = 0; c < 3; c++) {
                assertTrue(diff[c] <= bound[i], Arrays.toString(diff) + " for picture " + i);
            }
            if (i == 2) {
                assertArrayEquals(ColorProfile.displayP3().toByteArray(), d.info().iccProfile().orElseThrow());
            }
        }
    }

    @Test
    void containerCarriesExifXmpAndOrientation() {
        byte[] pixels = narrow(samples(true, false, true));
        // The Exif option is given with its six-byte "Exif\0\0" prefix, and the box checked below
        // must hold the TIFF without it.
        byte[] prefixed = new byte[EXIF.length + 6];
        System.arraycopy("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, prefixed, 0, 6);
        System.arraycopy(EXIF, 0, prefixed, 6, EXIF.length);
        byte[] xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'/>".getBytes(StandardCharsets.UTF_8);
        // With metadata and an orientation set, the output is a sequence of boxes instead of the
        // bare codestream of the plain lossless case.
        byte[] jxl = JxlEncoder.encode(rgba(pixels, true), JxlEncoderOptions.lossless().toBuilder()
                .exif(prefixed).xmp(xmp).orientation(Orientation.ROTATE_90).build());

        // boxes: signature, ftyp, Exif (a zero TIFF offset, then the TIFF), xml, then the codestream
        StringBuilder types = new StringBuilder();
        ByteBuffer file = ByteBuffer.wrap(jxl);
        while (file.hasRemaining()) {
            // A box's size is the big-endian 32-bit value at its start and counts the 8-byte
            // size-and-type header. The reads use absolute positions, so the position moves only
            // at the end of each pass.
            int size = file.getInt(file.position());
            String type = new String(jxl, file.position() + 4, 4, StandardCharsets.ISO_8859_1);
            byte[] body = Arrays.copyOfRange(jxl, file.position() + 8, file.position() + size);
            types.append(type).append('|');
            if (type.equals("Exif")) {
                // The Exif body starts with a four-byte zero offset to the TIFF header, so the
                // TIFF follows directly.
                assertArrayEquals(new byte[4], Arrays.copyOf(body, 4));
                assertArrayEquals(EXIF, Arrays.copyOfRange(body, 4, body.length));
            } else if (type.equals("xml ")) {
                assertArrayEquals(xmp, body);
            }
            file.position(file.position() + size);
        }
        assertEquals("JXL |ftyp|Exif|xml |jxlc|", types.toString());

        // The samples are stored as given, under the orientation the header reports
        Decoded d = decode(jxl);
        // The pixels come back unrotated: the encoder records ROTATE_90 instead of turning the
        // samples, and both decode and probe report it.
        assertArrayEquals(pixels, d.pixels());
        assertEquals(Orientation.ROTATE_90, d.info().orientation());
        assertEquals(Orientation.ROTATE_90, JxlDecoder.probe(MediaSource.of(jxl)).orientation());

        // A container is written on request alone
        byte[] boxed = JxlEncoder.encode(rgba(pixels, true), JxlEncoderOptions.lossless().toBuilder()
                .container(true).build());
        // Offset 16 holds the second box's type when the first box is 12 bytes long, so ftyp
        // directly follows the signature box.
        assertEquals("ftyp", new String(boxed, 16, 4, StandardCharsets.ISO_8859_1));
        assertArrayEquals(pixels, decode(boxed).pixels());
    }

    @Test
    void refusesOutOfRangeOptionsAndBuffers() {
        // Quality 100 returns the lossless instance itself, not just an equal copy.
        assertSame(JxlEncoderOptions.lossless(), JxlEncoderOptions.ofQuality(100));
        // Quality 90 maps to distance 1.
        assertEquals(1f, JxlEncoderOptions.ofQuality(90).distance(), 1e-6f);
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.ofQuality(101));
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.ofQuality(-1));
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.builder().effort(0).build());
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.builder().effort(11).build());
        // Zero, 25.5 and NaN distances are all refused.
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.ofDistance(0f));
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.ofDistance(25.5f));
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.ofDistance(Float.NaN));
        assertThrows(IllegalArgumentException.class, () -> JxlEncoderOptions.builder().loopCount(-1).build());

        // Exactly enough bytes for WIDTH × HEIGHT RGBA pixels: 4 × 32 × 24 = 3072.
        MemorySegment pixels = MemorySegment.ofArray(new byte[4 * WIDTH * HEIGHT]);
        MediaSink sink = MediaSink.of(new ByteArrayOutputStream());
        JxlEncoderOptions options = JxlEncoderOptions.defaults();
        assertThrows(IllegalArgumentException.class,
                () -> JxlEncoder.encode(pixels, 0, HEIGHT, true, options, sink));
        // One more row needs 4 × 32 × 25 = 3200 bytes, more than the 3072 the segment holds.
        assertThrows(IllegalArgumentException.class,
                () -> JxlEncoder.encode(pixels, WIDTH, HEIGHT + 1, true, options, sink));
        // A null sink fails with NullPointerException rather than IllegalArgumentException.
        assertThrows(NullPointerException.class,
                () -> JxlEncoder.encode(pixels, WIDTH, HEIGHT, true, options, null));
    }
}
