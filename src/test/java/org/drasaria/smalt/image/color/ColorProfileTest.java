/*
 * Tests ColorProfile parsing, building and writing. It uses ICC files from the classpath,
 * generated CMYK profiles and the built-in and CICP-made profiles. Each profile must report its
 * version, colour space and class and read back equal from its own bytes. Each must also map a
 * primary and a 50% grey to the expected D50 XYZ through a chained transform. The resource and
 * cicp helpers are shared with ColorTransformTest and the cases here.
 */
package org.drasaria.smalt.image.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.junit.jupiter.api.Test;

class ColorProfileTest {

    static ColorProfile resource(String name) throws IOException {
        try (InputStream in = ColorProfileTest.class.getResourceAsStream("/icc/" + name)) {
            return ColorProfile.parse(in.readAllBytes());
        }
    }

    private static ColorInfo cicp(ColorPrimaries primaries, TransferCharacteristics transfer) {
        // Only primaries and transfer vary; the matrix is identity and the range full.
        return new ColorInfo(MatrixCoefficients.IDENTITY, ColorRange.FULL, primaries, transfer);
    }

    @Test
    void parsesV2AndV4ProfilesAndWritesThemBack() throws IOException {
        byte[] cmyk = TestProfiles.cmyk(0.5);
        byte[] cmykV4 = cmyk.clone();
        // Byte 8 of an ICC header is the major version, so 2.1.0 becomes 4.1.0 with the rest
        // unchanged.
        cmykV4[8] = 4;
        record Expected(ColorProfile profile, String version, ProfileColorSpace space, ProfileClass type) {
        }
        for (var e : List.of(
                new Expected(resource("compatibleWithAdobeRGB1998.icc"), "2.2.0", ProfileColorSpace.RGB,
                        ProfileClass.DISPLAY),
                new Expected(resource("Gray.icc"), "2.3.0", ProfileColorSpace.GRAY, ProfileClass.DISPLAY),
                new Expected(ColorProfile.parse(cmyk), "2.1.0", ProfileColorSpace.CMYK, ProfileClass.OUTPUT),
                new Expected(ColorProfile.parse(cmykV4), "4.1.0", ProfileColorSpace.CMYK, ProfileClass.OUTPUT),
                new Expected(ColorProfile.srgb(), "4.3.0", ProfileColorSpace.RGB, ProfileClass.DISPLAY),
                new Expected(ColorProfile.gray22(), "4.3.0", ProfileColorSpace.GRAY, ProfileClass.DISPLAY),
                new Expected(ColorProfile.lab(), "4.4.0", ProfileColorSpace.LAB, ProfileClass.ABSTRACT),
                new Expected(ColorProfile.xyz(), "4.4.0", ProfileColorSpace.XYZ, ProfileClass.ABSTRACT))) {
            assertEquals(e.version, e.profile.version(), e.profile.toString());
            assertEquals(e.space, e.profile.colorSpace(), e.profile.toString());
            assertEquals(e.type, e.profile.deviceClass(), e.profile.toString());
            // Writing a profile and parsing the bytes must give an equal profile.
            assertEquals(e.profile, ColorProfile.parse(e.profile.toByteArray()), e.profile.toString());
        }
        // The v2 and v4 CMYK tables are read alike: 100% cyan gives the same sRGB either way (transicc,
        // relative colorimetric).
        var relative = ColorTransformOptions.builder().intent(RenderingIntent.RELATIVE_COLORIMETRIC).build();
        float[] cyan = {1, 0, 0, 0};
        float[] v2 = new float[3];
        float[] v4 = new float[3];
        // One pixel, with 4 input and 3 output floats per pixel.
        ColorTransform.create(ColorProfile.parse(cmyk), ColorProfile.srgb(), relative).transform(cyan, 0, 4, v2, 0, 3, 1);
        ColorTransform.create(ColorProfile.parse(cmykV4), ColorProfile.srgb(), relative)
                .transform(cyan, 0, 4, v4, 0, 3, 1);
        // Expected values are in 0-255 divided by 255; the blue value lies just above 1, so the
        // float output is not clamped.
        assertArrayEquals(new float[]{48.2106f / 255, 254.9998f / 255, 255.0471f / 255}, v2, 1e-4f);
        assertArrayEquals(v2, v4);
    }

    @Test
    void builtInAndMadeProfilesCarryTheirPrimariesAndCurves() {
        var d65 = new Chromaticity(0.3127, 0.329);
        // With gamma 1.0 the 50% grey maps to Y of exactly 0.5.
        var linearSrgb = ColorProfile.rgb(new Chromaticity(0.64, 0.33), new Chromaticity(0.30, 0.60),
                new Chromaticity(0.15, 0.06), d65, 1.0);
        // Red primary as D50 XYZ (published Bradford-adapted values), then Y of a 50% grey.
        Object[][] cases = {
            {ColorProfile.srgb(), 0.4360, 0.2225, 0.0139, 0.2140},
            {ColorProfile.rec709(), 0.4360, 0.2225, 0.0139, 0.2596},
            {ColorProfile.displayP3(), 0.5151, 0.2412, -0.0011, 0.2140},
            {ColorProfile.adobeRgb(), 0.6097, 0.3111, 0.0195, 0.2178},
            {ColorProfile.proPhoto(), 0.7977, 0.2880, 0.0000, 0.2872},
            {ColorProfile.rec2020(), 0.6734, 0.2790, -0.0019, 0.2596},
            {linearSrgb, 0.4360, 0.2225, 0.0139, 0.5},
            {ColorProfile.of(cicp(ColorPrimaries.BT2020, TransferCharacteristics.GAMMA22)),
                0.6734, 0.2790, -0.0019, 0.2176},
            {ColorProfile.gray22(), 0.9642, 1.0, 0.8249, 0.2176},
            {ColorProfile.gray(1.8), 0.9642, 1.0, 0.8249, 0.2872},
        };
        // Each case feeds two pixels: the first with only channel 0 at 1, giving the red primary
        // or, for grey profiles, the D50 white; the second all at 0.5.
        for (Object[] c : cases) {
            var profile = (ColorProfile) c[0];
            int n = profile.channels();
            var toXyz = ColorTransform.create(List.of(profile, ColorProfile.xyz()), ColorTransformOptions.defaults());
            float[] in = new float[n * 2];
            in[0] = 1;
            Arrays.fill(in, n, 2 * n, 0.5f);
            float[] out = new float[6];
            toXyz.transform(in, 0, n, out, 0, 3, 2);
            assertArrayEquals(new float[]{((Double) c[1]).floatValue(), ((Double) c[2]).floatValue(),
                ((Double) c[3]).floatValue()}, Arrays.copyOf(out, 3), 2e-4f, profile.toString());
            // out[4] is Y of the second pixel; for gamma 2.2, 0.5^2.2 ≈ 0.2176, and for 1.8,
            // 0.5^1.8 ≈ 0.2872.
            assertEquals((Double) c[4], out[4], 2e-4, profile.toString());
        }
        // A CICP BT.709 profile with the sRGB transfer counts as sRGB; Display P3 does not.
        assertTrue(ColorProfile.of(cicp(ColorPrimaries.BT709, TransferCharacteristics.SRGB)).isSrgb());
        assertFalse(ColorProfile.displayP3().isSrgb());
    }

    @Test
    void cicpHighDynamicRangeProfiles() {
        for (var transfer : List.of(TransferCharacteristics.PQ, TransferCharacteristics.HLG)) {
            var profile = ColorProfile.of(cicp(ColorPrimaries.BT2020, transfer));
            // PQ and HLG transfers count as high dynamic range, while the BT.709 transfer does
            // not.
            assertTrue(profile.isHighDynamicRange());
            assertEquals(transfer, profile.colorInfo().orElseThrow().transfer());
            assertEquals(ColorPrimaries.BT2020, profile.colorInfo().orElseThrow().primaries());
            // The cicp tag carries the description through the bytes.
            assertEquals(profile, ColorProfile.parse(profile.toByteArray()));
        }
        assertFalse(ColorProfile.of(cicp(ColorPrimaries.BT2020, TransferCharacteristics.BT709)).isHighDynamicRange());
    }

    @Test
    void refusesMalformedProfiles() {
        byte[] bytes = ColorProfile.srgb().toByteArray();
        // 100 bytes is shorter than the 128-byte ICC header.
        assertThrows(MediaException.Malformed.class, () -> ColorProfile.parse(Arrays.copyOf(bytes, 100)));
        // Byte 36 begins the header's profile file signature, so changing it makes the bytes
        // unreadable as a profile.
        bytes[36] = 'x';
        assertThrows(MediaException.Malformed.class, () -> ColorProfile.parse(bytes));
    }
}
