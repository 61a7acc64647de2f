/*
 * Converts pictures of every kind between colour profiles with ImageOps.convertColor and checks
 * the results against colorimetry worked out in the test itself. sRGB to Display P3 is checked
 * through matrices built from the primaries' chromaticities. sRGB to CMYK goes through a small ICC
 * profile built byte by byte, whose inks are simple functions of linear RGB. YUV inputs are
 * checked against the test's own ImageOps.toRgba result, so only the colour step is under test
 * there. Tolerances are one step in 8 bits, 32 in 16 bits and 1e-3 in float.
 */
package org.drasaria.smalt.image.ops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.drasaria.smalt.image.Channel;
import org.drasaria.smalt.image.Channel16Picture;
import org.drasaria.smalt.image.Channel8Picture;
import org.drasaria.smalt.image.ChannelFloatPicture;
import org.drasaria.smalt.image.ChannelType;
import org.drasaria.smalt.image.ChromaFormat;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorModel;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.PixelLayout;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.ColorTransform;
import org.drasaria.smalt.image.color.ColorTransformOptions;
import org.junit.jupiter.api.Test;

/// ImageOps.convertColor on every picture kind, against the colorimetry computed here.
class ConvertColorTest {

    /// sRGB test colours, 8-bit.
    private static final int[][] COLORS = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {128, 64, 200}, {255, 255, 255}, {10, 20, 30}};

    /// Linear RGB → XYZ of primaries and white given as x, y chromaticities.
    private static double[][] toXyz(double[] xy) {
        // Each column starts as one primary's XYZ at Y = 1: x/y, 1 and z/y, where z = 1 − x − y.
        double[][] m = new double[3][3];
        for (int c = 0; c < 3; c++) {
            double x = xy[2 * c];
            double y = xy[2 * c + 1];
            m[0][c] = x / y;
            m[1][c] = 1;
            m[2][c] = (1 - x - y) / y;
        }
        // The white point at Y = 1, from the last chromaticity pair.
        double[] white = {xy[6] / xy[7], 1, (1 - xy[6] - xy[7]) / xy[7]};
        // s scales the columns so that linear RGB (1, 1, 1) lands on the white point; afterwards
        // each row of the matrix sums to white's component.
        double[] s = multiply(invert(m), white);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m[r][c] *= s[c];
            }
        }
        return m;
    }

    static double[][] invert(double[][] m) {
        // Determinant by expansion along the first row.
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        double[][] inverse = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The cyclic row and column indices give each 2×2 minor its cofactor sign without
                // an explicit flip. Writing the cofactor of m[j][i] into [i][j] transposes, so the
                // result is the adjugate divided by the determinant.
                double[] r0 = m[(j + 1) % 3];
                double[] r1 = m[(j + 2) % 3];
                inverse[i][j] = (r0[(i + 1) % 3] * r1[(i + 2) % 3] - r0[(i + 2) % 3] * r1[(i + 1) % 3]) / det;
            }
        }
        return inverse;
    }

    private static double[] multiply(double[][] m, double[] v) {
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    private static double srgbLinear(double v) {
        // The sRGB decoding curve: linear below 0.04045 and a 2.4 power above. For example, 0.5 →
        // ((0.5 + 0.055) / 1.055)^2.4 ≈ 0.214.
        return v > 0.04045 ? Math.pow((v + 0.055) / 1.055, 2.4) : v / 12.92;
    }

    private static double srgbSignal(double l) {
        // Inverse of srgbLinear; its break at 0.0031308 is 0.04045 / 12.92.
        return l > 0.0031308 ? 1.055 * Math.pow(l, 1 / 2.4) - 0.055 : 12.92 * l;
    }

    /// sRGB → Display P3, both D65 with the sRGB curve: P3 = M_P3⁻¹ · M_sRGB · linear sRGB.
    private static final double[][] SRGB_TO_P3 = product(
            invert(toXyz(new double[]{0.680, 0.320, 0.265, 0.690, 0.150, 0.060, 0.3127, 0.3290})),
            toXyz(new double[]{0.64, 0.33, 0.30, 0.60, 0.15, 0.06, 0.3127, 0.3290}));

    private static double[][] product(double[][] a, double[][] b) {
        double[][] m = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // An ordinary row-by-column product, so applying product(a, b) to a vector applies
                // b first and then a.
                m[r][c] = a[r][0] * b[0][c] + a[r][1] * b[1][c] + a[r][2] * b[2][c];
            }
        }
        return m;
    }

    /// An sRGB signal triple (0..1) in Display P3.
    private static double[] p3(double[] srgb) {
        // Decodes to linear, changes primaries, then encodes again; both spaces use the sRGB
        // curve, so the same pair of functions serves both ends.
        double[] linear = multiply(SRGB_TO_P3, new double[]{srgbLinear(srgb[0]), srgbLinear(srgb[1]), srgbLinear(srgb[2])});
        return new double[]{srgbSignal(linear[0]), srgbSignal(linear[1]), srgbSignal(linear[2])};
    }

    private static void assertNear(double expected, double actual, double tolerance, String where) {
        // The message is built through a supplier, so only when the check fails.
        assertTrue(Math.abs(actual - expected) <= tolerance, () -> where + ": expected " + expected + ", got " + actual);
    }

    /// Checks packed RGBA samples against the P3 of `source`, alpha left as it was.
    private static void checkP3(int[] source, int[] converted, int max, double tolerance, String what) {
        // Both arrays are packed four samples per pixel. The source is scaled to 0..1 by max
        // before conversion, and the expectation is scaled back by max.
        for (int i = 0; i < source.length / 4; i++) {
            double[] expected = p3(new double[]{source[4 * i] / (double) max, source[4 * i + 1] / (double) max,
                    source[4 * i + 2] / (double) max});
            for (int c = 0; c < 3; c++) {
                assertNear(expected[c] * max, converted[4 * i + c], tolerance, what + " pixel " + i + " channel " + c);
            }
            // Alpha must come through unchanged, neither converted nor rescaled.
            assertEquals(source[4 * i + 3], converted[4 * i + 3], what + " alpha " + i);
        }
    }

    private static int[] samples(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // An unsigned view of the bytes, so 200 reads as 200 rather than −56.
            out[i] = bytes[i] & 0xFF;
        }
        return out;
    }

    private static int[] samples(short[] shorts) {
        int[] out = new int[shorts.length];
        for (int i = 0; i < shorts.length; i++) {
            out[i] = shorts[i] & 0xFFFF;
        }
        return out;
    }

    @Test
    void srgbToDisplayP3() {
        ColorProfile srgb = ColorProfile.srgb();
        ColorProfile p3 = ColorProfile.displayP3();
        ColorTransform transform = ColorTransform.create(srgb, p3);
        int n = COLORS.length;

        RgbaPicture rgba = RgbaPicture.allocate(n, 1, true);
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                rgba.pixels()[4 * i + c] = (byte) COLORS[i][c];
            }
            // Alpha runs 0, 40, …, 200 and differs per pixel, so a mix-up between pixels would
            // show.
            rgba.pixels()[4 * i + 3] = (byte) (40 * i);
        }
        RgbaPicture converted = (RgbaPicture) ImageOps.convertColor(rgba, srgb, p3, ColorTransformOptions.defaults());
        checkP3(samples(rgba.pixels()), samples(converted.pixels()), 255, 1, "rgba");
        // The compiled transform gives the same pixels as the profiles.
        assertArrayEquals(converted.pixels(), ((RgbaPicture) ImageOps.convertColor(rgba, transform)).pixels());

        // The 16-bit copy is checked against its own samples with tolerance 32, about an eighth of
        // one 8-bit step of 257.
        Rgba16Picture rgba16 = ImageOps.toRgba16(rgba);
        Rgba16Picture converted16 = (Rgba16Picture) ImageOps.convertColor(rgba16, transform);
        checkP3(samples(rgba16.pixels()), samples(converted16.pixels()), 65535, 32, "rgba16");

        // YUV converts through its RGBA: 8-bit YUV to 8-bit RGBA, deeper YUV to 16-bit RGBA.
        YuvPicture yuv = YuvPicture.allocate(8, 2, ChromaFormat.YUV420, true, ColorInfo.BT709_LIMITED);
        Yuv16Picture yuv16 = Yuv16Picture.allocate(8, 2, ChromaFormat.YUV422, 10, false, ColorInfo.BT709_LIMITED);
        for (int i = 0; i < 16; i++) {
            yuv.y()[i] = (byte) (16 + 13 * i);
            // The 10-bit samples stay in range: luma runs 64 … 844, u 240 … 720 and v 800 … 440.
            yuv16.y()[i] = (short) (64 + 52 * i);
            yuv.alpha()[i] = (byte) (i * 16);
        }
        for (int i = 0; i < 4; i++) {
            yuv.u()[i] = (byte) (60 + 40 * i);
            yuv.v()[i] = (byte) (200 - 30 * i);
            yuv16.u()[i] = (short) (240 + 160 * i);
            yuv16.v()[i] = (short) (800 - 120 * i);
        }
        Picture fromYuv = ImageOps.convertColor(yuv, transform);
        // The expected values come from the picture's own ImageOps.toRgba, so this checks the
        // colour step and not the YUV decoding.
        checkP3(samples(ImageOps.toRgba(yuv).pixels()), samples(((RgbaPicture) fromYuv).pixels()), 255, 1, "yuv");
        Picture fromYuv16 = ImageOps.convertColor(yuv16, transform);
        checkP3(samples(ImageOps.toRgba16(yuv16).pixels()), samples(((Rgba16Picture) fromYuv16).pixels()), 65535, 32, "yuv16");

        // Channel pictures keep their kind; a straight alpha rides along.
        ChannelFloatPicture floats = ChannelFloatPicture.allocate(n, 1, PixelLayout.RGBA);
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                floats.pixels()[4 * i + c] = COLORS[i][c] / 255f;
            }
            // A constant straight alpha of 0.25 must come back exactly, untouched by the colour
            // step.
            floats.pixels()[4 * i + 3] = 0.25f;
        }
        ChannelFloatPicture floatsP3 = (ChannelFloatPicture) ImageOps.convertColor(floats, transform);
        assertEquals(PixelLayout.RGBA, floatsP3.layout());
        for (int i = 0; i < n; i++) {
            double[] expected = p3(new double[]{COLORS[i][0] / 255.0, COLORS[i][1] / 255.0, COLORS[i][2] / 255.0});
            for (int c = 0; c < 3; c++) {
                assertNear(expected[c], floatsP3.pixels()[4 * i + c], 1e-3, "float pixel " + i + " channel " + c);
            }
            assertEquals(0.25f, floatsP3.pixels()[4 * i + 3]);
        }
        // A premultiplied 8-bit picture is converted straight and premultiplied again.
        PixelLayout premultiplied = PixelLayout.RGB.withChannel(Channel.of(ChannelType.PREMULTIPLIED_ALPHA));
        Channel8Picture pre = Channel8Picture.allocate(1, 1, premultiplied);
        // One pixel premultiplied by alpha 128, so its straight colour is 64/128, 32/128, 100/128,
        // that is 0.5, 0.25 and 0.78125.
        System.arraycopy(new byte[]{64, 32, 100, (byte) 128}, 0, pre.pixels(), 0, 4);
        Channel8Picture preP3 = (Channel8Picture) ImageOps.convertColor(pre, transform);
        double[] straight = p3(new double[]{64 / 128.0, 32 / 128.0, 100 / 128.0});
        for (int c = 0; c < 3; c++) {
            // The expected value is the converted straight colour times 128. The bound of 1.5
            // allows for rounding in both the straightening and the premultiplying again.
            assertNear(straight[c] * 128, preP3.pixels()[c] & 0xFF, 1.5, "premultiplied channel " + c);
        }
        // The alpha byte, written as (byte) 128, reads back as 128 once masked and is unchanged.
        assertEquals(128, preP3.pixels()[3] & 0xFF);
    }

    @Test
    void rgbToCmykChannels() {
        ColorProfile cmyk = ColorProfile.parse(cmykProfile());
        ColorTransform transform = ColorTransform.create(ColorProfile.srgb(), cmyk);
        int n = COLORS.length;
        RgbaPicture rgba = RgbaPicture.allocate(n, 1, true);
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                rgba.pixels()[4 * i + c] = (byte) COLORS[i][c];
            }
            // Alpha 200 − i differs per pixel, which shows it lands in the fifth channel of the
            // right pixel.
            rgba.pixels()[4 * i + 3] = (byte) (200 - i);
        }
        // The test profile's inks: C, M, Y = 1 − linear R, G, B, and no black.
        Channel8Picture eight = (Channel8Picture) ImageOps.convertColor(rgba, transform);
        // RGBA with alpha gives five channels, C, M, Y, K and alpha, so pixel i starts at 5 × i.
        assertEquals(PixelLayout.CMYKA, eight.layout());
        Channel16Picture sixteen = (Channel16Picture) ImageOps.convertColor(ImageOps.toRgba16(rgba), transform);
        assertEquals(ColorModel.CMYK, sixteen.layout().colorModel());
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                // For example, 128 → linear ≈ 0.216, ink ≈ 0.784, about 199.9 of 255.
                double ink = 1 - srgbLinear(COLORS[i][c] / 255.0);
                assertNear(ink * 255, eight.pixels()[5 * i + c] & 0xFF, 1, "8-bit pixel " + i + " ink " + c);
                assertNear(ink * 65535, sixteen.pixels()[5 * i + c] & 0xFFFF, 32, "16-bit pixel " + i + " ink " + c);
            }
            assertNear(0, eight.pixels()[5 * i + 3] & 0xFF, 1, "8-bit black " + i);
            assertEquals(200 - i, eight.pixels()[5 * i + 4] & 0xFF);
            // Alpha passes through toRgba16 and the transform unchanged, widened by 257, so 200
            // becomes 51400.
            assertEquals((200 - i) * 257, sixteen.pixels()[5 * i + 4] & 0xFFFF);
        }
        // YUV goes through its RGBA: 8-bit YUV to byte channels, deeper YUV to 16-bit ones.
        YuvPicture yuv = YuvPicture.allocate(6, 2, ChromaFormat.YUV420, false, ColorInfo.JPEG);
        // 6×2 pixels in 4:2:0 have 3 chroma samples per plane, and only u[1] and v[2] are set. The
        // 12-bit 4:4:4 picture has 12 samples per plane: u ramps through 600 … 3350, and v keeps
        // its allocated values.
        Yuv16Picture yuv16 = Yuv16Picture.allocate(6, 2, ChromaFormat.YUV444, 12, true, ColorInfo.BT709_LIMITED);
        for (int i = 0; i < 12; i++) {
            yuv.y()[i] = (byte) (20 * i);
            yuv16.y()[i] = (short) (256 + 300 * i);
            yuv16.u()[i] = (short) (600 + 250 * i);
        }
        yuv.u()[1] = (byte) 30;
        yuv.v()[2] = (byte) 220;
        int[] rgb8 = samples(ImageOps.toRgba(yuv).pixels());
        int[] rgb16 = samples(ImageOps.toRgba16(yuv16).pixels());
        Channel8Picture fromYuv = (Channel8Picture) ImageOps.convertColor(yuv, transform);
        Channel16Picture fromYuv16 = (Channel16Picture) ImageOps.convertColor(yuv16, transform);
        // The 8-bit YUV picture has no alpha and gives four channels, indexed 4 × i below; the
        // 16-bit one has alpha and gives five.
        assertEquals(PixelLayout.CMYK, fromYuv.layout());
        assertEquals(PixelLayout.CMYKA, fromYuv16.layout());
        for (int i = 0; i < 12; i++) {
            for (int c = 0; c < 3; c++) {
                // The expected inks come from the test's own RGBA of each YUV picture.
                assertNear((1 - srgbLinear(rgb8[4 * i + c] / 255.0)) * 255, fromYuv.pixels()[4 * i + c] & 0xFF, 1, "yuv " + i);
                assertNear((1 - srgbLinear(rgb16[4 * i + c] / 65535.0)) * 65535, fromYuv16.pixels()[5 * i + c] & 0xFFFF, 32,
                        "yuv16 " + i);
            }
        }
    }

    @Test
    void mismatchedChannelsAreRefused() {
        ColorTransform fromCmyk = ColorTransform.create(ColorProfile.parse(cmykProfile()), ColorProfile.srgb());
        // Packed pictures convert only from RGB or gray.
        assertThrows(IllegalArgumentException.class,
                () -> ImageOps.convertColor(RgbaPicture.allocate(2, 2, false), fromCmyk));
        // A channel picture must hold as many colour channels as the transform reads.
        assertThrows(IllegalArgumentException.class,
                () -> ImageOps.convertColor(Channel8Picture.allocate(2, 2, PixelLayout.RGB), fromCmyk));
        // Gray input reaches no CMYK target through a packed picture.
        ColorTransform grayToCmyk = ColorTransform.create(ColorProfile.gray22(), ColorProfile.parse(cmykProfile()));
        assertThrows(IllegalArgumentException.class,
                () -> ImageOps.convertColor(RgbaPicture.allocate(2, 2, false), grayToCmyk));
        // The CMYK channels themselves do convert back.
        assertInstanceOf(Channel8Picture.class, ImageOps.convertColor(Channel8Picture.allocate(2, 2, PixelLayout.CMYK), fromCmyk));
    }

    /// A CMYK output profile of ICC version 2 with an XYZ connection space, whose inks are
    /// ideal: linear R, G, B = (1 − C, M, Y)·(1 − K), carried to XYZ by the D50 sRGB colorants.
    /// Both lookup tables are exact on a grid of two points.
    private static byte[] cmykProfile() {
        // Columns are the XYZ of the R, G and B colorants, so multiply(colorants, linear) gives
        // XYZ. The rows sum to the white point: 0.9643, 1.0000 and 0.8251.
        double[][] colorants = {{0.4361, 0.3851, 0.1431}, {0.2225, 0.7169, 0.0606}, {0.0139, 0.0971, 0.7141}};
        // CMYK → XYZ: the 16 corners of the ink cube; the 16-bit XYZ encoding puts 1.0 at 32768.
        ByteBuffer toPcs = lut16(4, 3, null);
        for (int corner = 0; corner < 16; corner++) {
            // The first input varies slowest.
            double k = corner & 1;
            double[] linear = new double[3];
            for (int c = 0; c < 3; c++) {
                // An ink bit of 1 takes its channel to 0. Corner 0, with no ink, gives linear (1,
                // 1, 1) and so the white point.
                linear[c] = (1 - (corner >> (3 - c) & 1)) * (1 - k);
            }
            for (double xyz : multiply(colorants, linear)) {
                // Y = 1.0 encodes as 32768, which does not fit a signed short; the cast keeps the
                // bit pattern 0x8000, and that pattern is what gets written.
                toPcs.putShort((short) Math.round(xyz * 32768));
            }
        }
        // The output curves fill the tag to its end.
        identityTables(toPcs, 3);
        // XYZ → CMYK: the matrix takes the encoded XYZ to linear RGB, then C, M, Y = 1 − RGB.
        double[][] toRgb = invert(colorants);
        for (double[] row : toRgb) {
            for (int c = 0; c < 3; c++) {
                // The mft2 matrix sees XYZ normalised so that 65535 is full scale, while 1.0 is
                // encoded at 32768. Scaling by 65535/32768 turns the input back into real XYZ
                // before toRgb applies.
                row[c] *= 65535 / 32768.0;
            }
        }
        ByteBuffer fromPcs = lut16(3, 4, toRgb);
        for (int corner = 0; corner < 8; corner++) {
            for (int c = 0; c < 3; c++) {
                // A component at the top of its grid axis, full linear light, needs no ink; at the
                // bottom it needs full ink, 65535. The first input again varies slowest.
                fromPcs.putShort((short) ((corner >> (2 - c) & 1) == 1 ? 0 : 65535));
            }
            // K is always 0, since this profile's inks use no black.
            fromPcs.putShort((short) 0);
        }
        identityTables(fromPcs, 4);
        // An 'XYZ ' tag: the type, four zero reserved bytes, then X, Y and Z in s15Fixed16 at 8,
        // 12 and 16, 20 bytes in all.
        byte[] white = ByteBuffer.allocate(20).put("XYZ ".getBytes(StandardCharsets.US_ASCII))
                .putInt(8, s15(0.9642)).putInt(12, s15(1)).putInt(16, s15(0.8249)).array();
        // A2B1 and B2A1 reuse the arrays of A2B0 and B2A0, so both rendering intents give the same
        // conversion.
        byte[][] tags = {white, toPcs.array(), fromPcs.array(), toPcs.array(), fromPcs.array()};
        String[] names = {"wtpt", "A2B0", "B2A0", "A2B1", "B2A1"};

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The tag count, then 12 bytes per tag: signature, offset and size.
        ByteBuffer table = ByteBuffer.allocate(4 + 12 * tags.length).putInt(tags.length);
        // Tag data begins after the 128-byte header and the 64-byte table, at 192; the wtpt tag's
        // 20 bytes put A2B0 at 212.
        int offset = 128 + table.capacity();
        for (int i = 0; i < tags.length; i++) {
            table.put(names[i].getBytes(StandardCharsets.US_ASCII)).putInt(offset).putInt(tags[i].length);
            body.writeBytes(tags[i]);
            offset += tags[i].length;
        }
        // After the loop, offset is the whole profile size, which the header's first field must
        // hold. A zero CMM field and version 2.1 follow.
        ByteBuffer header = ByteBuffer.allocate(128).putInt(offset).putInt(0).putInt(0x02100000);
        // Written from byte 12, four bytes each: device class prtr, colour space CMYK and
        // connection space XYZ.
        header.put("prtrCMYKXYZ ".getBytes(StandardCharsets.US_ASCII));
        // The acsp file signature goes at byte 36; absolute puts leave the buffer position alone.
        header.put(36, "acsp".getBytes(StandardCharsets.US_ASCII));
        // The illuminant at byte 68, the same D50 white as the wtpt tag.
        header.putInt(68, s15(0.9642)).putInt(72, s15(1)).putInt(76, s15(0.8249));
        ByteArrayOutputStream profile = new ByteArrayOutputStream();
        profile.writeBytes(header.array());
        profile.writeBytes(table.array());
        profile.writeBytes(body.toByteArray());
        return profile.toByteArray();
    }

    private static int s15(double value) {
        // s15Fixed16: the value times 65536, rounded, so 1.0 → 65536 and 0.9642 → 63190.
        return (int) Math.round(value * 65536);
    }

    /// A 'mft2' tag of two grid points with two-entry identity tables, positioned at its table.
    private static ByteBuffer lut16(int inputs, int outputs, double[][] matrix) {
        // A fixed 52-byte head holds the type, the reserved bytes, four count bytes, nine matrix
        // entries and two table lengths. Then come 2 entries × 2 bytes per input curve, 2^inputs
        // grid points × outputs × 2 bytes, and 4 bytes per output curve. With 4 in and 3 out that
        // is 52 + 16 + 96 + 12 = 176.
        int size = 52 + 4 * inputs + 2 * (1 << inputs) * outputs + 4 * outputs;
        ByteBuffer tag = ByteBuffer.allocate(size).put("mft2".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        // Input and output channel counts, two grid points per axis, and a padding byte.
        tag.put((byte) inputs).put((byte) outputs).put((byte) 2).put((byte) 0);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                tag.putInt(s15(matrix == null ? (r == c ? 1 : 0) : matrix[r][c]));
            }
        }
        // The input curves and the output curves each hold two entries.
        tag.putShort((short) 2).putShort((short) 2);
        // Only the input curves are written here; the caller writes the grid next and then the
        // output curves.
        identityTables(tag, inputs);
        return tag;
    }

    private static void identityTables(ByteBuffer tag, int channels) {
        for (int c = 0; c < channels; c++) {
            // A two-entry curve from 0 to 0xFFFF, which is the identity under linear
            // interpolation.
            tag.putShort((short) 0).putShort((short) 0xFFFF);
        }
    }
}
