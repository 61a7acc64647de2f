/*
 * Checks JxlDecoder on a three-frame animation fixture. probe must report it as animated with
 * three frames, and the first frame must decode within 1 of the reference RGBA. A frame limit
 * below the count must be refused before any pixel buffer is requested.
 */
package org.drasaria.smalt.image.jxl;

import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.fixture;
import static org.drasaria.smalt.image.jxl.JxlDecoderLossyTest.maxDifference;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.image.PixelTarget;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class JxlAnimationDecodeTest {

    /** cjxl from a three-frame APNG whose second frame is a blended crop; djxl's first frame is beside it. */
    private static ImageInfo info(byte[] file) {
        return JxlDecoder.probe(MediaSource.of(file));
    }

    @Test
    void countsTheFramesAndDecodesTheFirst() {
        ImageInfo info = info(fixture("anim-blend.jxl"));
        assertTrue(info.animated());
        assertEquals(3, info.frameCount());
        // maxDifference compares the decoded first frame with the reference sample by sample.
        assertTrue(maxDifference("anim-blend") <= 1);
    }

    /** The frame limit refuses the animation before a frame is decoded, and three frames pass. */
    @Test
    void frameLimitRefusesTheAnimation() {
        byte[] file = fixture("anim-blend.jxl");
        // Any request for a buffer fails the test, so a LimitExceeded below can only come before
        // pixels are asked for.
        PixelTarget target = (width, height) -> {
            throw new AssertionError("asked for pixels");
        };
        // Limits of 1 and 2 both fall short of the file's 3 frames.
        for (int frames = 1; frames <= 2; frames++) {
            ImageDecoderOptions options = ImageDecoderOptions.builder()
                    .limits(MediaLimits.builder().maxFrames(frames).build()).build();
            assertThrows(MediaException.LimitExceeded.class,
                    () -> JxlDecoder.decodeInto(MediaSource.of(file), options, target));
        }
        ImageDecoderOptions three = ImageDecoderOptions.builder()
                .limits(MediaLimits.builder().maxFrames(3).build()).build();
        // At exactly three frames the limit passes, and the decode into a 4-bytes-per-pixel buffer
        // reports the probed width.
        assertEquals(info(file).width(), JxlDecoder.decodeInto(MediaSource.of(file), three,
                (width, height) -> MemorySegment.ofArray(new byte[4 * width * height])).width());
    }
}
