/*
 * Checks ColorTransform results against reference figures for identity, wide-gamut, Lab-chain,
 * CMYK, black-preservation, PQ tone-mapping and proofing transforms. The floats, words and bytes
 * helpers convert values between the reference units and each sample type, run one transform call
 * over every pixel, and convert back. The last test checks which profiles, chain lengths and
 * option combinations are refused.
 */
package org.drasaria.smalt.image.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.junit.jupiter.api.Test;

/**
 * Expected values come from Little CMS 2.14 on the same profiles: floats from transicc, in its units (RGB
 * 0-255, CMYK 0-100, Lab), 8-bit and 16-bit samples from its 8-bit and 16-bit transforms. The CMYK
 * profiles are {@link TestProfiles#cmyk(double)} with 0.5 and 1.0.
 */
class ColorTransformTest {
    private static final ColorProfile SRGB = ColorProfile.srgb();
    /**
     * The same generator as FULL_GCR with a different argument; FULL_GCR serves only as the target
     * for black preservation.
     */
    private static final ColorProfile CMYK = ColorProfile.parse(TestProfiles.cmyk(0.5));
    private static final ColorProfile FULL_GCR = ColorProfile.parse(TestProfiles.cmyk(1.0));

    private static ColorTransformOptions options(RenderingIntent intent, boolean bpc, BlackPreservation black) {
        return ColorTransformOptions.builder().intent(intent).blackPointCompensation(bpc).blackPreservation(black)
                .build();
    }

    /** Converts the values, given and returned in transicc units. */
    private static double[] floats(ColorTransform t, double inScale, double outScale, double... values) {
        // The pixel count comes from integer division, so a partial trailing pixel is ignored.
        int pixels = values.length / t.inputChannels();
        float[] in = new float[values.length];
        for (int i = 0; i < in.length; i++) {
            // Scales into 0-1; for example 255 with inScale 255 gives 1.0, and CMYK 100 with
            // inScale 100 gives 1.0.
            in[i] = (float) (values[i] / inScale);
        }
        float[] out = new float[pixels * t.outputChannels()];
        t.transform(in, 0, t.inputChannels(), out, 0, t.outputChannels(), pixels);
        double[] result = new double[out.length];
        for (int i = 0; i < out.length; i++) {
            // With outScale 1 the values come back unscaled, as the Lab checks use.
            result[i] = out[i] * outScale;
        }
        return result;
    }

    /** Converts the values, given in transicc units, as 16-bit samples. */
    private static int[] words(ColorTransform t, double inScale, double... values) {
        int pixels = values.length / t.inputChannels();
        short[] in = new short[values.length];
        for (int i = 0; i < in.length; i++) {
            // 128 with inScale 255 gives round(128 / 255 × 65535) = 32896, which is 128 × 257; the
            // cast keeps the 16 bits, so 65535 is stored as -1.
            in[i] = (short) Math.round(values[i] / inScale * 65535);
        }
        short[] out = new short[pixels * t.outputChannels()];
        t.transform(in, 0, t.inputChannels(), out, 0, t.outputChannels(), pixels);
        int[] result = new int[out.length];
        for (int i = 0; i < out.length; i++) {
            // Masking reads the stored bits back as an unsigned 0-65535 sample.
            result[i] = out[i] & 0xFFFF;
        }
        return result;
    }

    private static int[] bytes(ColorTransform t, int... values) {
        int pixels = values.length / t.inputChannels();
        byte[] in = new byte[values.length];
        for (int i = 0; i < in.length; i++) {
            // Values from 128 to 255 become negative bytes with the intended bits; the mask below
            // restores them.
            in[i] = (byte) values[i];
        }
        byte[] out = new byte[pixels * t.outputChannels()];
        t.transform(in, 0, t.inputChannels(), out, 0, t.outputChannels(), pixels);
        int[] result = new int[out.length];
        for (int i = 0; i < out.length; i++) {
            result[i] = out[i] & 0xFF;
        }
        return result;
    }

    private static void assertNear(int[] expected, int[] actual, int tolerance, String message) {
        assertEquals(expected.length, actual.length, message);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual[i], tolerance, message + " at " + i);
        }
    }

    @Test
    void srgbToItselfIsAnIdentity() {
        // The destination is the built-in profile parsed back from its own bytes.
        var t = ColorTransform.create(SRGB, ColorProfile.parse(SRGB.toByteArray()));
        int[] samples = {0, 0, 0, 255, 255, 255, 255, 0, 0, 10, 200, 30, 128, 64, 1, 37, 254, 99};
        double[] values = Arrays.stream(samples).asDoubleStream().toArray();
        assertArrayEquals(samples, bytes(t, samples));
        // Every 8-bit value v maps to v × 257, so 255 becomes 65535 exactly.
        assertArrayEquals(Arrays.stream(samples).map(v -> v * 257).toArray(), words(t, 255, values));
        assertArrayEquals(values, floats(t, 255, 255, values), 1e-3);
    }

    @Test
    void srgbToWideGamutMatchesLittleCms() throws IOException {
        var t = ColorTransform.create(SRGB, ColorProfileTest.resource("compatibleWithAdobeRGB1998.icc"));
        double[] in = {255, 0, 0, 0, 255, 0, 10, 200, 30, 128, 128, 128};
        assertArrayEquals(new double[]{218.9391, 1.6281, 0.0000, 144.0675, 255.0006, 59.7773,
            112.9169, 198.6762, 56.4031, 126.9957, 126.9953, 126.9942}, floats(t, 255, 255, in), 0.01);
        assertNear(new int[]{56267, 418, 0, 37025, 65535, 15363, 29023, 51060, 14511, 32639, 32639, 32639},
                words(t, 255, in), 20, "16-bit");
        assertNear(new int[]{219, 0, 0, 144, 255, 60, 113, 199, 56, 127, 127, 127},
                bytes(t, 255, 0, 0, 0, 255, 0, 10, 200, 30, 128, 128, 128), 0, "8-bit");
    }

    @Test
    void chainThroughTheLabProfile() {
        var relative = options(RenderingIntent.RELATIVE_COLORIMETRIC, false, BlackPreservation.NONE);
        double[] in = {255, 0, 0, 10, 200, 30};
        // A list of profiles is chained in order; Lab comes back as L 0-100 with a and b unscaled.
        var toLab = ColorTransform.create(List.of(SRGB, ColorProfile.lab()), relative);
        assertArrayEquals(new double[]{54.2900, 80.8108, 69.8956, 70.5619, -65.0020, 63.3377},
                floats(toLab, 255, 1, in), 1e-3);
        assertNear(new int[]{35579, 53664, 50859, 46243, 16194, 49166}, words(toLab, 255, in), 4, "16-bit Lab");
        // Going through Lab into CMYK gives the same figures as the direct relative colorimetric
        // sRGB-to-CMYK case for red and for 10, 200, 30.
        assertArrayEquals(new double[]{4.4205, 99.5819, 99.7955, 4.0604, 95.6329, 27.9713, 98.0667, 21.7960},
                floats(ColorTransform.create(List.of(SRGB, ColorProfile.lab(), CMYK), relative), 255, 100, in),
                0.02);
    }

    @Test
    void cmykBothWaysFollowsTheIntentAndBlackPointCompensation() {
        double[] rgb = {255, 0, 0, 128, 128, 128, 10, 200, 30};
        // Two CMYK pixels in percent: pure black, and a mixed ink.
        double[] cmyk = {0, 0, 0, 100, 20, 40, 60, 10};
        record Case(RenderingIntent intent, boolean bpc, double[] toCmyk, int[] toCmyk16, double[] toRgb,
                    int[] toRgb16) {
        }
        // In these figures perceptual equals relative colorimetric going to CMYK, and equals
        // relative with black point compensation coming back.
        for (var c : List.of(
                new Case(RenderingIntent.PERCEPTUAL, false,
                        new double[]{4.4205, 99.5819, 99.7955, 4.0604, 67.6539, 67.6570, 67.6722, 40.2609,
                            95.6329, 27.9713, 98.0667, 21.7960},
                        new int[]{2897, 65261, 65401, 2661, 44338, 44340, 44350, 26385, 62680, 18332, 64271, 14285},
                        new double[]{-0.0156, 0.0011, 0.0446, 220.3197, 193.2630, 160.5587},
                        new int[]{0, 0, 11, 56610, 49668, 41264}),
                new Case(RenderingIntent.RELATIVE_COLORIMETRIC, false,
                        new double[]{4.4205, 99.5819, 99.7955, 4.0604, 67.6539, 67.6570, 67.6722, 40.2609,
                            95.6329, 27.9713, 98.0667, 21.7960},
                        new int[]{2897, 65261, 65401, 2661, 44338, 44340, 44350, 26385, 62680, 18332, 64271, 14285},
                        new double[]{48.3809, 48.3856, 48.3970, 221.4660, 195.4991, 164.4754},
                        new int[]{12434, 12435, 12438, 56906, 50244, 42276}),
                new Case(RenderingIntent.RELATIVE_COLORIMETRIC, true,
                        new double[]{4.0177, 98.6343, 99.0021, 3.6118, 64.3000, 64.3015, 64.3198, 39.0311,
                            93.9315, 26.9429, 96.3851, 21.0407},
                        new int[]{2633, 64640, 64881, 2367, 42138, 42139, 42150, 25579, 61566, 17658, 63171, 13790},
                        new double[]{-0.0156, 0.0011, 0.0446, 220.3197, 193.2630, 160.5587},
                        new int[]{0, 0, 11, 56610, 49668, 41264}),
                new Case(RenderingIntent.ABSOLUTE_COLORIMETRIC, false,
                        new double[]{3.6225, 99.4965, 99.7375, 3.3280, 68.4932, 66.6896, 63.7491, 38.6069,
                            95.7824, 25.9083, 97.5174, 20.3906},
                        new int[]{2374, 65205, 65363, 2181, 44885, 43705, 41778, 25302, 62779, 16981, 63910, 13363},
                        new double[]{48.3584, 47.1732, 45.3647, 220.0235, 191.4333, 155.4048},
                        new int[]{12428, 12124, 11659, 56536, 49199, 39944}))) {
            var options = options(c.intent, c.bpc, BlackPreservation.NONE);
            var forward = ColorTransform.create(SRGB, CMYK, options);
            var back = ColorTransform.create(CMYK, SRGB, options);
            String name = c.intent + (c.bpc ? " with" : " without") + " black point compensation";
            assertArrayEquals(c.toCmyk, floats(forward, 255, 100, rgb), 0.02, name);
            // The 16-bit figures allow 16 steps out of 65535.
            assertNear(c.toCmyk16, words(forward, 255, rgb), 16, name);
            assertArrayEquals(c.toRgb, floats(back, 100, 255, cmyk), 0.02, name);
            assertNear(c.toRgb16, words(back, 100, cmyk), 16, name);
        }
    }

    @Test
    void blackPreservationKeepsTheBlackInk() {
        // Four CMYK pixels: full black only, half black only, a mixed ink, and 50% of every ink.
        double[] in = {0, 0, 0, 100, 0, 0, 0, 50, 20, 40, 60, 10, 50, 50, 50, 50};
        // The lists are indexed by BlackPreservation ordinal, so they must follow the enum's
        // declaration order.
        var expected = List.of(
                new double[]{3.8117, 0.0305, 13.0297, 99.9893, 0.0381, 0.0412, 0.0549, 49.5598,
                    0.0000, 21.5000, 46.4469, 28.3085, 0.0366, 0.0397, 0.0565, 74.8486},
                new double[]{0, 0, 0, 99.9969, 0, 0, 0, 50.0023,
                    0.0000, 21.3764, 46.3828, 28.4443, 0.0381, 0.0412, 0.0580, 74.8486},
                new double[]{0, 0, 0, 99.9969, 0, 0, 0, 50.0023,
                    20.4974, 37.4502, 57.1603, 10.0008, 49.7642, 49.7536, 49.7566, 50.0023});
        var expected16 = List.of(
                new int[]{2498, 20, 8539, 65528, 25, 27, 36, 32480, 0, 14009, 30397, 18641, 25, 27, 38, 49052},
                new int[]{0, 0, 0, 65533, 0, 0, 0, 32769, 0, 14009, 30396, 18641, 26, 28, 39, 49052},
                new int[]{0, 0, 0, 65533, 0, 0, 0, 32769, 13433, 24543, 37460, 6554, 32613, 32607, 32609, 32769});
        for (var black : BlackPreservation.values()) {
            var t = ColorTransform.create(CMYK, FULL_GCR,
                    options(RenderingIntent.RELATIVE_COLORIMETRIC, false, black));
            assertArrayEquals(expected.get(black.ordinal()), floats(t, 100, 100, in), 0.02, black.name());
            assertNear(expected16.get(black.ordinal()), words(t, 100, in), 16, black.name());
        }
    }

    @Test
    void pqToSdrWithEachToneMapping() {
        var pq = ColorProfile.of(new ColorInfo(MatrixCoefficients.IDENTITY, ColorRange.FULL, ColorPrimaries.BT2020,
                TransferCharacteristics.PQ));
        // Grey at 100 and 400 nits (PQ 0.508078, 0.652579) against a 203-nit white and a 1000-nit peak,
        // in sRGB 0-255; the BT.2390 values are the EETF of ITU-R BT.2390 computed independently.
        double[] in = {0.508078, 0.508078, 0.508078, 0.652579, 0.652579, 0.652579};
        double[] clip = {186.270, 186.270, 186.270, 255, 255, 255};
        double[] bt2390 = {185.735, 185.735, 185.735, 249.743, 249.743, 249.743};
        for (var mapping : ToneMapping.values()) {
            var t = ColorTransform.create(pq, SRGB, ColorTransformOptions.builder().toneMapping(mapping).build());
            // The PQ inputs are already 0-1, so inScale is 1; dividing by 257 brings the 16-bit
            // output back to 0-255.
            double[] out = Arrays.stream(words(t, 1, in)).mapToDouble(v -> v / 257.0).toArray();
            // Every mapping other than CLIP must give the BT.2390 figures. Under CLIP, 100 nits
            // over a 203-nit white is linear 0.493, which encodes to about 186.3, and 400 nits
            // exceeds white and clips to 255.
            assertArrayEquals(mapping == ToneMapping.CLIP ? clip : bt2390, out, 0.02, mapping.name());
        }
    }

    @Test
    void proofingMarksColoursOutsideTheProofGamut() {
        var options = ColorTransformOptions.defaults();
        // The three numbers are the 16-bit alarm colour; red, out of the proof gamut, comes back
        // as 65535, 0, 65535.
        var proofing = ProofingOptions.of(RenderingIntent.RELATIVE_COLORIMETRIC, true, 0xFFFF, 0, 0xFFFF);
        var t = ColorTransform.create(SRGB, CMYK, SRGB, options, proofing);
        // Identical arguments return the same transform instance.
        assertSame(t, ColorTransform.create(SRGB, CMYK, SRGB, options, proofing));
        double[] in = {255, 0, 0, 128, 128, 128, 200, 150, 120};
        // Grey and the 200, 150, 120 colour are inside the proof gamut and come back as their
        // round trip through CMYK.
        assertArrayEquals(new double[]{255, 0, 255, 127.6486, 127.6498, 127.3346, 200.0709, 149.7020, 118.4522},
                floats(t, 255, 255, in), 0.02);
        assertNear(new int[]{65535, 0, 65535, 32804, 32805, 32724, 51420, 38475, 30425}, words(t, 255, in), 16,
                "16-bit");
        assertNear(new int[]{255, 0, 255, 128, 128, 127, 200, 150, 118},
                bytes(t, 255, 0, 0, 128, 128, 128, 200, 150, 120), 0, "8-bit");
        var plain = ColorTransform.create(SRGB, CMYK, SRGB, options,
                ProofingOptions.of(RenderingIntent.RELATIVE_COLORIMETRIC, false));
        // Without the alarm, red comes back as its round trip through CMYK instead.
        assertArrayEquals(new double[]{245.1474, 51.0879, 49.2210}, floats(plain, 255, 255, 255, 0, 0), 0.02);
    }

    @Test
    void refusesWhatTheTransformsCannotTake() {
        for (String type : List.of("link", "nmcl")) {
            byte[] bytes = SRGB.toByteArray();
            // Bytes 12-15 of an ICC header hold the device class; the profile still parses but can
            // serve as neither source nor destination.
            System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, bytes, 12, 4);
            var profile = ColorProfile.parse(bytes);
            assertThrows(MediaException.Unsupported.class, () -> ColorTransform.create(profile, SRGB), type);
            assertThrows(MediaException.Unsupported.class, () -> ColorTransform.create(SRGB, profile), type);
        }
        var defaults = ColorTransformOptions.defaults();
        // A chain needs at least one profile, and a chain of 256 profiles is refused.
        assertThrows(IllegalArgumentException.class, () -> ColorTransform.create(List.of(), defaults));
        assertThrows(IllegalArgumentException.class,
                () -> ColorTransform.create(Collections.nCopies(256, SRGB), defaults));
        var builder = ColorTransformOptions.builder().blackPreservation(BlackPreservation.K_ONLY);
        // The builder is reused, so only the intent differs between the accepted build and the
        // refused one.
        builder.intent(RenderingIntent.RELATIVE_COLORIMETRIC).build();
        assertThrows(IllegalArgumentException.class,
                () -> builder.intent(RenderingIntent.ABSOLUTE_COLORIMETRIC).build());
        var white = ColorTransformOptions.builder().referenceWhite(10_000);
        assertEquals(10_000, white.build().referenceWhite());
        // The reference white accepts 10 000 but refuses 0.5 and 10 001.
        assertThrows(IllegalArgumentException.class, () -> white.referenceWhite(0.5).build());
        assertThrows(IllegalArgumentException.class, () -> white.referenceWhite(10_001).build());
    }
}
