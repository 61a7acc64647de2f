/*
 * Exercises ImageDecoderOptions on lossless fixtures through decode, fixture and crc from
 * JxlDecoderLosslessTest. The tests cover a region cut across group borders and a minimum size met
 * by a preview frame or a reduced decode. They also cover the exact and boundedWork switches and
 * size limits applied from the header. assertBoxFiltered is the reference for a reduced decode,
 * checking its size and each sample against the mean of the matching block of the full decode.
 */
package org.drasaria.smalt.image.jxl;

import static org.drasaria.smalt.image.jxl.JxlDecoderLosslessTest.crc;
import static org.drasaria.smalt.image.jxl.JxlDecoderLosslessTest.decode;
import static org.drasaria.smalt.image.jxl.JxlDecoderLosslessTest.fixture;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.jxl.JxlDecoderLosslessTest.Decoded;
import org.junit.jupiter.api.Test;

class JxlDecoderOptionsTest {

    private static final ImageDecoderOptions DEFAULTS = ImageDecoderOptions.defaults();

    private static ImageDecoderOptions minSize(int width, int height) {
        return ImageDecoderOptions.builder().minSize(width, height).build();
    }

    /** Asserts that {@code reduced} is {@code full} averaged over factor-sized blocks, within 1. */
    private static void assertBoxFiltered(Decoded full, Decoded reduced, int factor) {
        int width = full.info().width();
        int height = full.info().height();
        // Sizes round up: 160x136 at factor 8 gives 20x17, 64x48 gives 8x6, and a 65-wide picture
        // would give 9 columns.
        assertEquals((width + factor - 1) / factor, reduced.info().width());
        assertEquals((height + factor - 1) / factor, reduced.info().height());
        for (int y = 0; y < reduced.info().height(); y++) {
            for (int x = 0; x < reduced.info().width(); x++) {
                for (int c = 0; c < 4; c++) {
                    int sum = 0;
                    int count = 0;
                    // Math.min trims the last block row and column to the picture, so edge blocks
                    // average fewer pixels.
                    for (int sy = y * factor; sy < Math.min(height, (y + 1) * factor); sy++) {
                        for (int sx = x * factor; sx < Math.min(width, (x + 1) * factor); sx++) {
                            sum += full.rgba()[(sy * width + sx) * 4 + c] & 0xff;
                            count++;
                        }
                    }
                    int got = reduced.rgba()[(y * reduced.info().width() + x) * 4 + c] & 0xff;
                    // The mean is kept as a double, so the tolerance of 1 absorbs the reduced
                    // decode's rounding.
                    assertTrue(Math.abs(got - (double) sum / count) <= 1, x + "," + y + " channel " + c);
                }
            }
        }
    }

    @Test
    void regionIsCutFromTheImageAcrossGroups() {
        byte[] file = fixture("ml-groups128-e7.jxl");
        Decoded full = decode(file, DEFAULTS);
        // 160x136 in 128-pixel groups: the region takes a corner of each of the four
        Decoded part = decode(file, ImageDecoderOptions.builder().region(100, 90, 60, 46).build());
        assertEquals(60, part.info().width());
        // width is the region's width, while sourceWidth is the whole image's.
        assertEquals(160, part.info().sourceWidth());
        for (int y = 0; y < 46; y++) {
            // Row y of the part must equal full-decode pixels (90 + y) * 160 + 100 up to (90 + y)
            // * 160 + 160, times 4 bytes each.
            assertArrayEquals(Arrays.copyOfRange(full.rgba(), ((90 + y) * 160 + 100) * 4, ((90 + y) * 160 + 160) * 4),
                    Arrays.copyOfRange(part.rgba(), y * 60 * 4, (y + 1) * 60 * 4), "row " + y);
        }
    }

    @Test
    void minimumSizeTakesThePreviewOrAReducedDecode() {
        // A 64x48 gradient whose 32x24 preview frame is another picture (libjxl's preview decode)
        byte[] preview = fixture("opt-preview.jxl");
        Decoded full = decode(preview, DEFAULTS);
        // 32x24 is met by the preview, whose CRC matches the 32x24 picture of ml-rgb8-e1 in
        // LIBJXL.
        assertEquals(0x888313f1L, crc(decode(preview, minSize(32, 24)).rgba()));
        // 8x6 is an eighth of 64x48, matched by box filtering the full decode at factor 8.
        assertBoxFiltered(full, decode(preview, minSize(8, 6)), 8);
        // At 33 wide the 32-wide preview falls short, so the full 64-wide picture is decoded.
        assertEquals(64, decode(preview, minSize(33, 24)).info().width());

        // Squeezed (-R 1) in four groups: at 1/8 the pass groups holding the finer detail are not
        // read, so the file still gives the reduced picture with its end corrupted
        byte[] squeezed = fixture("opt-squeeze.jxl");
        Decoded whole = decode(squeezed, DEFAULTS);
        assertEquals(JxlDecoderLosslessTest.LIBJXL.get("ml-groups128-e7"), crc(whole.rgba()));
        byte[] corrupt = squeezed.clone();
        for (int i = corrupt.length - 20; i < corrupt.length; i++) {
            corrupt[i] ^= 0x5a;
        }
        // 20x17 is an eighth of 160x136. This decode passes with the last 20 bytes damaged, while
        // the full decode below is refused.
        assertBoxFiltered(whole, decode(corrupt, minSize(20, 17)), 8);
        assertThrows(MediaException.Malformed.class, () -> decode(corrupt, DEFAULTS));
    }

    @Test
    void exactAndBoundedWorkRefuseWhatTheyDoNotCover() {
        ImageDecoderOptions exact = ImageDecoderOptions.builder().exact(true).build();
        ImageDecoderOptions bounded = ImageDecoderOptions.builder().boundedWork(true).build();
        byte[] plain = fixture("ml-rgb8-e3.jxl");
        // On this file both switches leave the pixels unchanged.
        assertArrayEquals(decode(plain, DEFAULTS).rgba(), decode(plain, exact).rgba());
        assertArrayEquals(decode(plain, DEFAULTS).rgba(), decode(plain, bounded).rgba());
        // Exactness keeps a minimum size from taking a reduced decode
        assertEquals(32, decode(plain, exact.toBuilder().minSize(4, 3).build()).info().width());
        // 16 bits in a container; a preview frame
        assertThrows(MediaException.Unsupported.class, () -> decode(fixture("ml-rgb16-e7.jxl"), exact));
        assertThrows(MediaException.Unsupported.class, () -> decode(fixture("opt-preview.jxl"), exact));
        // A squeeze transform; 128-pixel groups
        assertThrows(MediaException.Unsupported.class, () -> decode(fixture("ml-squeeze-e7.jxl"), bounded));
        assertThrows(MediaException.Unsupported.class, () -> decode(fixture("ml-groups128-e7.jxl"), bounded));
    }

    @Test
    void limitsRefuseTheImageBeforeItsPixelsAreRead() {
        byte[] file = fixture("ml-groups128-e7.jxl");
        // The header alone: with the pixels missing, only a limit check can answer before Malformed
        byte[] header = Arrays.copyOf(file, 16);
        assertThrows(MediaException.Malformed.class, () -> decode(header, DEFAULTS));
        // The two limits sit one pixel under 160 * 136 = 21760 and one under the 160 width.
        for (MediaLimits limits : new MediaLimits[]{MediaLimits.builder().maxPixels(160 * 136 - 1).build(),
                MediaLimits.builder().maxDimension(159).build()}) {
            ImageDecoderOptions options = ImageDecoderOptions.builder().limits(limits).build();
            // LimitExceeded instead of Malformed shows that the limits are checked before the
            // missing pixel data is needed.
            assertThrows(MediaException.LimitExceeded.class, () -> decode(header, options));
        }
        // Limits equal to the image's own size pass.
        ImageDecoderOptions fits = ImageDecoderOptions.builder()
                .limits(MediaLimits.builder().maxPixels(160 * 136).maxDimension(160).build()).build();
        assertEquals(136, decode(file, fits).info().height());
    }
}
