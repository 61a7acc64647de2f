package org.drasaria.smalt.image.jxl;

import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.fixture;
import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.maxDifference;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class JxlAnimationDecodeTest {

    /** cjxl from a three-frame APNG whose second frame is a blended crop; djxl's first frame is beside it. */
    @Test
    void countsTheFramesAndDecodesTheFirst() {
        ImageInfo info = JxlDecoder.probe(MediaSource.of(fixture("anim-blend.jxl")));
        assertTrue(info.animated());
        assertEquals(3, info.frameCount());
        assertTrue(maxDifference("anim-blend") <= 1);
    }
}
