/*
 * Compares VarDCT decodes against reference RGBA and supplies fixture and maxDifference, which the
 * container and animation tests import. maxDifference decodes with default options into a buffer
 * sized from the requested dimensions. It checks the length against the .rgba file and returns the
 * largest absolute byte difference, so a result of 1 means no sample is off by more than one step.
 */
package org.drasaria.smalt.image.jxl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.foreign.MemorySegment;

import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JxlDecoderLossyTest {

    static byte[] fixture(String name) {
        try (InputStream in = JxlDecoderLossyTest.class.getResourceAsStream("/jxl/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decodes a fixture to 8-bit RGBA and returns the largest per-sample distance to its {@code .rgba}. */
    static int maxDifference(String name) {
        // The one-element array lets the lambda store the buffer it allocates.
        byte[][] target = new byte[1][];
        JxlDecoder.decodeInto(MediaSource.of(fixture(name + ".jxl")), ImageDecoderOptions.defaults(),
                (width, height) -> MemorySegment.ofArray(target[0] = new byte[4 * width * height]));
        byte[] expected = fixture(name + ".rgba");
        // The lengths must match before the loop, which indexes both arrays by the reference's
        // length.
        assertEquals(expected.length, target[0].length, name);
        int max = 0;
        for (int i = 0; i < expected.length; i++) {
            // Masking with 0xFF reads each byte as 0..255 before subtracting.
            max = Math.max(max, Math.abs((target[0][i] & 0xFF) - (expected[i] & 0xFF)));
        }
        return max;
    }

    /**
     * VarDCT files from cjxl 0.7 beside djxl's 8-bit RGBA of them: effort 9 at distance 1 (DCT8 to
     * DCT16, the rectangular and AFV transforms), alpha at 8x with the colour at 4x (the alpha is
     * upsampled in one step), ISO 409600 photon noise over a 64-wide group (a row of whole noise
     * batches draws one more), and two AC passes after an LF frame (made with libjxl through the
     * npm package @jsquash/jxl, since cjxl 0.7 ignores -p).
     */
    @ParameterizedTest
    @ValueSource(strings = {"vd-e9", "vd-alpha", "vd-noise", "vd-passes"})
    void decodesLikeTheReferenceDecoder(String name) {
        int max = maxDifference(name);
        assertTrue(max <= 1, name + " differs by " + max);
    }
}
