/*
 * Drives JxlAnimationEncoder with 32x24 synthetic pictures and reads the result back three ways:
 * probe for the summary, decodeInto for the first frame, and JxlCodestream directly for every
 * keyframe and frame header. frame builds the pictures, and frames renders each keyframe to RGBA
 * with its duration. The tests compare these with what was added: repeats folded, durations in
 * millisecond ticks, only a changed rectangle coded, and bad frames or calls after finish refused
 * without altering the output.
 */
package org.drasaria.smalt.image.jxl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ImageInfo;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.jxl.internal.JxlCodestream;
import org.drasaria.smalt.image.jxl.internal.JxlOutput;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.ops.Region;
import org.drasaria.smalt.io.MediaSource;
import org.junit.jupiter.api.Test;

class JxlAnimationEncoderTest {

    private static final int WIDTH = 32, HEIGHT = 24;

    /**
     * Smooth RGBA ramps turned by `shade`, with an alpha ramp when `alpha`; inside `rect`
     * (`[x, y, width, height]`, or `null`) the pixels are flat.
     */
    private static RgbaPicture frame(int shade, boolean alpha, int[] rect) {
        byte[] p = new byte[4 * WIDTH * HEIGHT];
        for (int y = 0, i = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++, i += 4) {
                boolean flat = rect != null && x >= rect[0] && y >= rect[1]
                        && x < rect[0] + rect[2] && y < rect[1] + rect[3];
                // Shade 1 mirrors the red ramp, giving column x the value 40 + (31 - x) * 5. This
                // differs from shade 0 in every column, since 31 - x never equals x.
                p[i] = (byte) (flat ? 200 : 40 + (shade == 0 ? x : WIDTH - 1 - x) * 5);
                p[i + 1] = (byte) (flat ? 60 : 40 + y * 7);
                // Every sample fits a byte: the largest blue is 60 + 50 + (31 + 23) * 2 = 218, and
                // the largest alpha below is 100 + 31 * 4 = 224.
                p[i + 2] = (byte) (flat ? 120 : 60 + shade * 50 + (x + y) * 2);
                p[i + 3] = (byte) (!alpha ? 255 : flat ? 90 : 100 + x * 4);
            }
        }
        return RgbaPicture.of(WIDTH, HEIGHT, 4 * WIDTH, p, alpha);
    }

    private record Shown(byte[] pixels, int duration) {}

    /** Every displayed frame as RGBA with its duration in ticks, plus the loop count. */
    private static List<Shown> frames(byte[] jxl, int loops) {
        JxlCodestream codestream = JxlCodestream.open(MemorySegment.ofArray(jxl), MediaLimits.DEFAULT);
        assertEquals(loops, codestream.header().animation().numLoops());
        // A numerator of 1000 ticks per second makes the durations milliseconds, which the
        // duration checks rely on.
        assertEquals(1000, codestream.header().animation().tpsNumerator());
        List<Shown> shown = new ArrayList<>();
        JxlCodestream.Keyframe keyframe;
        // finished is tested first, and a null keyframe also ends the loop.
        while (!codestream.finished() && (keyframe = codestream.nextKeyframe()) != null) {
            byte[] rgba = new byte[4 * WIDTH * HEIGHT];
            // Each canvas is converted with the codestream's header and ICC and written whole, so
            // alpha is compared as well.
            JxlOutput.convert(keyframe.canvas(), codestream.header(), codestream.icc()).pixels()
                    .writeRgba8(new Region(0, 0, WIDTH, HEIGHT), MemorySegment.ofArray(rgba));
            shown.add(new Shown(rgba, keyframe.duration()));
        }
        return shown;
    }

    @Test
    void foldsRepeatsAndCodesOnlyChangedRegions() {
        for (boolean lossless : new boolean[]{true, false}) {
            // lossless frames carry alpha; the lossy ones are opaque and gain an opaque alpha channel
            RgbaPicture a = frame(0, lossless, null);
            RgbaPicture changed = frame(0, lossless, new int[]{5, 3, 7, 9});
            RgbaPicture b = frame(1, lossless, null);
            // The lossless run builds on lossless() through toBuilder and the lossy run on a plain
            // builder; both set two loops, which frames asserts.
            var options = (lossless ? JxlEncoderOptions.lossless().toBuilder() : JxlEncoderOptions.builder())
                    .loopCount(2).build();
            var encoder = new JxlAnimationEncoder(WIDTH, HEIGHT, options);
            encoder.addFrame(a, Duration.ofMillis(100));
            // identical pixels in a fresh picture: folded into the first frame's 150 ms
            encoder.addFrame(frame(0, lossless, null), Duration.ofMillis(50));
            encoder.addFrame(changed, Duration.ofMillis(40));
            // three frames of 16.667 ms each are shown for 17, 16 and 17 ms
            for (RgbaPicture p : new RgbaPicture[]{b, a, b}) {
                encoder.addFrame(p, Duration.ofNanos(16_667_000));
            }
            byte[] jxl = encoder.finish();

            ImageInfo info = JxlDecoder.probe(MediaSource.of(jxl));
            assertTrue(info.animated());
            assertTrue(info.hasAlpha());
            // Six pictures were added and the repeat was folded, which leaves five frames.
            assertEquals(5, info.frameCount());
            byte[] first = new byte[4 * WIDTH * HEIGHT];
            JxlDecoder.decodeInto(MediaSource.of(jxl), ImageDecoderOptions.defaults(),
                    (width, height) -> MemorySegment.ofArray(first));

            List<Shown> shown = frames(jxl, 2);
            RgbaPicture[] expected = {a, changed, b, a, b};
            // 150 is the folded 100 + 50, and the last three durations add up to 50 ticks for
            // 50.001 ms.
            int[] durations = {150, 40, 17, 16, 17};
            assertEquals(expected.length, shown.size());
            for (int f = 0; f < expected.length; f++) {
                assertEquals(durations[f], shown.get(f).duration(), "frame " + f);
                byte[] want = expected[f].pixels();
                byte[] got = shown.get(f).pixels();
                if (lossless) {
                    assertArrayEquals(want, got, "frame " + f);
                    continue;
                }
                for (int i = 0; i < want.length; i++) {
                    // Alpha must come back exactly, because the lossy pictures hold 255 there;
                    // colour may drift by up to 16.
                    int tolerance = i % 4 == 3 ? 0 : 16;
                    assertTrue(Math.abs((want[i] & 0xFF) - (got[i] & 0xFF)) <= tolerance,
                            "frame " + f + ", sample " + i + ": " + (want[i] & 0xFF) + " vs " + (got[i] & 0xFF));
                }
            }
            // The single frame from decodeInto must match the first keyframe byte for byte.
            assertArrayEquals(shown.getFirst().pixels(), first);

            // only the changed region of the third picture is coded
            JxlCodestream codestream = JxlCodestream.open(MemorySegment.ofArray(jxl), MediaLimits.DEFAULT);
            List<String> crops = new ArrayList<>();
            while (!codestream.finished()) {
                FrameHeader header = codestream.skipFrame();
                crops.add(header.haveCrop ? header.x0 + "," + header.y0 + " " + header.width + "x" + header.height
                        : "full");
            }
            // Only the second frame is cropped, to the flat rectangle 5,3 of size 7x9. The later
            // frames differ from their predecessors in every pixel, so they stay full.
            assertEquals(List.of("full", "5,3 7x9", "full", "full", "full"), crops);
        }
    }

    @Test
    void refusesBadFramesAndUseAfterFinish() {
        assertThrows(IllegalArgumentException.class,
                () -> new JxlAnimationEncoder(0, HEIGHT, JxlEncoderOptions.defaults()));
        var encoder = new JxlAnimationEncoder(WIDTH, HEIGHT, JxlEncoderOptions.lossless());
        // finish with no frame added throws IllegalStateException instead of producing a file.
        assertThrows(IllegalStateException.class, encoder::finish);

        RgbaPicture a = frame(0, true, null);
        // A picture one column wider than the encoder's canvas is refused.
        assertThrows(IllegalArgumentException.class, () -> encoder.addFrame(
                RgbaPicture.allocate(WIDTH + 1, HEIGHT, true), Duration.ofMillis(10)));
        assertThrows(IllegalArgumentException.class, () -> encoder.addFrame(a, Duration.ofMillis(-1)));
        encoder.addFrame(a, Duration.ofMillis(30));
        // a 16-bit frame cannot share the 8-bit header of the first
        assertThrows(IllegalArgumentException.class, () -> encoder.addFrame(
                Rgba16Picture.allocate(WIDTH, HEIGHT, true), Duration.ofMillis(10)));
        // the refused frames leave the animation as it was
        encoder.addFrame(frame(1, true, null), Duration.ofMillis(20));
        // Only the two accepted frames remain, and with no loopCount set the header holds 0 loops.
        List<Shown> shown = frames(encoder.finish(), 0);
        assertEquals(List.of(30, 20), shown.stream().map(Shown::duration).toList());
        assertArrayEquals(a.pixels(), shown.getFirst().pixels());

        // After finish, both another frame and a second finish are refused.
        assertThrows(IllegalStateException.class, () -> encoder.addFrame(a, Duration.ofMillis(10)));
        assertThrows(IllegalStateException.class, encoder::finish);
    }
}
