/*
 * Holds the lossless decoder checks and the helpers the other JPEG XL tests import. decode
 * captures the RGBA buffer that decodeInto asks for, fixture reads a file from the /jxl test
 * resources, and crc reduces pixels to the CRC-32 that LIBJXL holds. One test runs every LIBJXL
 * entry through probe and decodeInto. The other truncates and corrupts two fixtures byte by byte
 * and requires each result to be either a decode or MediaException.Malformed.
 */
package org.drasaria.smalt.image.jxl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.foreign.MemorySegment;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class JxlDecoderLosslessTest {

    /**
     * The CRC-32 of libjxl 0.7's decode (the library djxl runs) of each modular fixture, all made by
     * cjxl 0.7 at -d 0, as 8-bit RGBA. decodeInto writes 8 bits only, so libjxl's 16-bit samples are
     * reduced as (v * 255 + 32767) / 65535, the decoder's own rounding. The rgb8 files and squeeze
     * (-R 1) are one 32x24 picture at efforts 1 (gradient predictor), 3 (weighted predictor) and 9;
     * graya16 keeps its alpha at 8 bits (cjxl 0.7 does so for 16-bit input); gray2 is 2-bit
     * (--override_bitdepth), float 32-bit float samples; palette has 6 colours, deltapal a
     * palette of 3 colours after 11 delta entries (--modular_lossy_palette
     * --modular_palette_colors=0); lz77 is a tiled picture at effort 9, whose stream copies runs;
     * groups128 is 160x136 in four 128-pixel groups (-g 0); mullayer, written through libjxl 0.7's
     * encoder API since cjxl sets no blend mode, is a still of two layers, the second multiplied onto
     * the first (blend mode 4 without extra channels, whose header still holds the clamp bit).
     */
    static final Map<String, Long> LIBJXL = Map.ofEntries(
            Map.entry("ml-rgb8-e1", 0x888313f1L),
            Map.entry("ml-rgb8-e3", 0x888313f1L),
            Map.entry("ml-rgb8-e9", 0x888313f1L),
            Map.entry("ml-squeeze-e7", 0x888313f1L),
            Map.entry("ml-rgb16-e7", 0x871651c3L),
            Map.entry("ml-gray8-e7", 0xbf2daad0L),
            Map.entry("ml-gray16-e9", 0xdfb111c3L),
            Map.entry("ml-gray2-e7", 0x91f51b57L),
            Map.entry("ml-float-e7", 0xe6348f9bL),
            Map.entry("ml-rgba8-e7", 0x61294ac1L),
            Map.entry("ml-graya16-e2", 0x9789a37fL),
            Map.entry("ml-palette-e7", 0x06cc1fccL),
            Map.entry("ml-deltapal-e7", 0x3a751366L),
            Map.entry("ml-lz77-e9", 0x04a68f1eL),
            Map.entry("ml-groups128-e7", 0x47301520L),
            Map.entry("ml-mullayer-e7", 0x80cdd390L));

    /**
     * Pairs what decodeInto reports with the buffer it filled.
     */
    record Decoded(DecodedPixels info, byte[] rgba) {
    }

    static Decoded decode(byte[] file, ImageDecoderOptions options) {
        // The one-element array lets the lambda hand out the buffer it allocates, since a local
        // captured by a lambda cannot be reassigned.
        byte[][] target = new byte[1][];
        DecodedPixels info = JxlDecoder.decodeInto(MediaSource.of(file), options,
                (width, height) -> MemorySegment.ofArray(target[0] = new byte[4 * width * height]));
        return new Decoded(info, target[0]);
    }

    static byte[] fixture(String name) {
        try (InputStream in = JxlDecoderLosslessTest.class.getResourceAsStream("/jxl/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    @Test
    void decodesCjxlModularFilesAsLibjxlDoes() {
        LIBJXL.forEach((name, expected) -> {
            byte[] file = fixture(name + ".jxl");
            ImageInfo info = JxlDecoder.probe(MediaSource.of(file));
            Decoded decoded = decode(file, ImageDecoderOptions.defaults());
            assertEquals(info.width(), decoded.info().width(), name);
            // Only names containing rgba or graya may report alpha; here those are ml-rgba8-e7 and
            // ml-graya16-e2.
            assertEquals(name.matches(".*(rgba|graya).*"), info.hasAlpha(), name);
            assertEquals(1, info.frameCount(), name);
            // A CRC match means every byte equals libjxl's output after its 16-to-8-bit reduction.
            assertEquals(expected, crc(decoded.rgba()), name);
        });
        // Lossy modular (-m 1 -d 1: XYB and squeeze) lands within 1 of libjxl's 8-bit output
        byte[] lossy = decode(fixture("ml-lossy-d1.jxl"), ImageDecoderOptions.defaults()).rgba();
        byte[] expected = fixture("ml-lossy-d1.rgba");
        assertEquals(expected.length, lossy.length);
        for (int i = 0; i < lossy.length; i++) {
            assertTrue(Math.abs((lossy[i] & 0xff) - (expected[i] & 0xff)) <= 1, "sample " + i);
        }
    }

    @Test
    void truncatedOrCorruptedFilesAreRefusedAsMalformed() {
        // The preemptive timeout turns a hang on damaged input into a test failure instead of a
        // stalled run.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // A bare codestream and one in a container
            for (String name : List.of("ml-rgb8-e9", "ml-rgb16-e7")) {
                byte[] file = fixture(name + ".jxl");
                // Every proper prefix, from the empty file to one byte short, must be refused as
                // Malformed.
                for (int length = 0; length < file.length; length++) {
                    byte[] cut = Arrays.copyOf(file, length);
                    assertThrows(MediaException.Malformed.class,
                            () -> decode(cut, ImageDecoderOptions.defaults()), name + " cut to " + length);
                }
                for (int at = 0; at < file.length; at++) {
                    byte[] corrupt = file.clone();
                    // XOR with 0x55 flips four bits of a single byte, and every position is tried
                    // once on a fresh copy.
                    corrupt[at] ^= 0x55;
                    try {
                        // A change the format cannot notice decodes to other pixels
                        decode(corrupt, ImageDecoderOptions.defaults());
                    } catch (MediaException.Malformed refused) {
                        // any other exception fails the test
                    }
                }
            }
        });
    }
}
