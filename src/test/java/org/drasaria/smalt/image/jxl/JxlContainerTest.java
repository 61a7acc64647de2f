/*
 * Decodes three container fixtures and checks what comes with the pixels. One checks the size and
 * orientation probe reads when the codestream is split around metadata boxes. Another checks the
 * ICC bytes and description carried in the codestream, and the third checks colours of a wide
 * profile that lie outside sRGB. maxDifference from JxlDecoderLossyTest does the pixel comparison
 * against each fixture's .rgba file.
 */
package org.drasaria.smalt.image.jxl;

import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.fixture;
import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.maxDifference;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;

import org.drasaria.smalt.image.DecodedPixels;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class JxlContainerTest {

    /**
     * A JPEG with EXIF orientation 6 and XMP, transcoded by cjxl: the codestream split over two jxlp
     * boxes around jbrd and the brob-compressed Exif and xml boxes. djxl's pixels are turned back
     * upright for the comparison.
     */
    @Test
    void readsTheCodestreamAroundMetadataBoxes() {
        ImageInfo info = JxlDecoder.probe(MediaSource.of(fixture("box-jpeg.jxl")));
        assertEquals(48, info.width());
        // The orientation is reported as ROTATE_90, while the pixel comparison below still
        // requires an exact match.
        assertEquals(Orientation.ROTATE_90, info.orientation());
        assertEquals(0, maxDifference("box-jpeg"));
    }

    /** A lossless file keeps the PNG's Adobe RGB ICC in the codestream, and reports it as is. */
    @Test
    void reportsTheIccProfileFromTheCodestream() {
        DecodedPixels pixels = JxlDecoder.decodeInto(MediaSource.of(fixture("box-icc.jxl")),
                ImageDecoderOptions.defaults(), (width, height) -> MemorySegment.ofArray(new byte[4 * width * height]));
        // iccProfile returns the raw 580 bytes, while colorProfile parses them for the
        // description.
        assertEquals(580, pixels.iccProfile().orElseThrow().length);
        assertEquals("Compatible with Adobe RGB (1998)", pixels.colorProfile().orElseThrow().description().orElseThrow());
        assertEquals(0, maxDifference("box-icc"));
    }

    /**
     * A lossy (XYB) file with the same ICC, from a saturated green over a saturated red, both
     * outside sRGB: the decoded Adobe RGB values keep them.
     */
    @Test
    void keepsColoursOfAWideIccOutsideSrgb() {
        byte[] rgba = new byte[4 * 64 * 128];
        DecodedPixels pixels = JxlDecoder.decodeInto(MediaSource.of(fixture("box-icc-lossy.jxl")),
                ImageDecoderOptions.defaults(), (width, height) -> MemorySegment.ofArray(rgba));
        assertEquals("Compatible with Adobe RGB (1998)", pixels.colorProfile().orElseThrow().description().orElseThrow());
        int[][] expected = {{10, 240, 20}, {250, 20, 60}};
        for (int half = 0; half < 2; half++) {
            // Samples the centre of each 64x64 half of the 64x128 picture, at row 32 or 96 and
            // column 32; for the lower half that is byte 4 * 64 * 96 + 128 = 24704.
            int at = 4 * 64 * (32 + 64 * half) + 4 * 32;
            for (int c = 0; c < 3; c++) {
                int value = rgba[at + c] & 0xFF;
                // A tolerance of 6 per channel allows for the lossy coding.
                assertTrue(Math.abs(value - expected[half][c]) <= 6, "channel " + c + ": " + value);
            }
        }
    }
}
