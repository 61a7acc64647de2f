package org.drasaria.smalt.image.jxl;

import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.fixture;
import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.maxDifference;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals(Orientation.ROTATE_90, info.orientation());
        assertEquals(0, maxDifference("box-jpeg"));
    }

    /** A lossless file keeps the PNG's Adobe RGB ICC in the codestream, and reports it as is. */
    @Test
    void reportsTheIccProfileFromTheCodestream() {
        DecodedPixels pixels = JxlDecoder.decodeInto(MediaSource.of(fixture("box-icc.jxl")),
                ImageDecoderOptions.defaults(), (width, height) -> MemorySegment.ofArray(new byte[4 * width * height]));
        assertEquals(580, pixels.iccProfile().orElseThrow().length);
        assertEquals("Compatible with Adobe RGB (1998)", pixels.colorProfile().orElseThrow().description().orElseThrow());
        assertEquals(0, maxDifference("box-icc"));
    }
}
