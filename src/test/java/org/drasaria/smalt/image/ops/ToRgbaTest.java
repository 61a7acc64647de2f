/*
 * Checks ImageOps.toRgba and toRgba16 against reference values computed in floating point here. A
 * fixed set of Y, Cb, Cr code triples goes into a one-row 4:4:4 picture built by samples and yuv.
 * check converts that picture to both output depths and compares each channel with a Decode
 * lambda, within a tolerance that is scaled by 257 at 16 bits. The helper signal, the BT.2020 and
 * PQ transfer pairs and invert supply the reference maths. chroma and taps model the two
 * upsampling filters, so random subsampled pictures can be compared pixel by pixel; further tests
 * cover RGBA widening and narrowing, channel pictures and the array-size limit.
 */
package org.drasaria.smalt.image.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Channel;
import org.drasaria.smalt.image.Channel16Picture;
import org.drasaria.smalt.image.Channel8Picture;
import org.drasaria.smalt.image.ChannelFloatPicture;
import org.drasaria.smalt.image.ChannelType;
import org.drasaria.smalt.image.ChromaFormat;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.PixelLayout;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.junit.jupiter.api.Test;

/// ImageOps.toRgba and toRgba16 from every picture kind, checked against the ITU-T H.273
/// decoding equations evaluated here in floating point.
class ToRgbaTest {

    /// A decoder of one code triple into R'G'B' signals (0 black, 1 white).
    private interface Decode {
        /**
         * Receives codes at the picture's depth, already shifted up from the 8-bit samples; the
         * returned signals may fall outside 0..1, and check clamps them.
         */
        double[] rgb(int y, int cb, int cr);
    }

    /// Y, Cb, Cr code triples at 8 bits, spread over the code range.
    private static final int[][] SAMPLES = {
            {16, 128, 128}, {235, 128, 128}, {81, 90, 240}, {145, 54, 34}, {41, 240, 110},
            {200, 30, 180}, {0, 0, 0}, {255, 255, 255}, {128, 200, 60}};

    /**
     * Primaries are always BT.2020 here; only the matrix, range and transfer vary between cases.
     */
    private static ColorInfo color(MatrixCoefficients matrix, ColorRange range, TransferCharacteristics transfer) {
        return new ColorInfo(matrix, range, ColorPrimaries.BT2020, transfer);
    }

    /// A one-row 4:4:4 picture of the samples, at 8 bits or shifted up to `depth`.
    private static Picture samples(ColorInfo color, int depth) {
        // planes[c] holds channel c (Y, Cb or Cr) of every sample, one pixel per sample, so the
        // picture is SAMPLES.length pixels wide and one row high.
        int[][] planes = new int[3][SAMPLES.length];
        for (int i = 0; i < SAMPLES.length; i++) {
            for (int c = 0; c < 3; c++) {
                // Shifting by depth − 8 keeps the same relative code: at 10 bits {81, 90, 240}
                // becomes {324, 360, 960}.
                planes[c][i] = SAMPLES[i][c] << (depth - 8);
            }
        }
        // No alpha plane is passed, so check expects channel 3 to be fully opaque.
        return yuv(SAMPLES.length, 1, ChromaFormat.YUV444, depth, color, planes[0], planes[1], planes[2], null);
    }

    /// Converts the sample picture to both depths and compares every pixel with `decode`.
    private static void check(String what, ColorInfo color, int depth, Decode decode, double tolerance) {
        Picture picture = samples(color, depth);
        RgbaPicture rgba = ImageOps.toRgba(picture);
        Rgba16Picture rgba16 = ImageOps.toRgba16(picture);
        for (int i = 0; i < SAMPLES.length; i++) {
            int shift = depth - 8;
            // The same shift as in samples, so decode sees exactly the codes stored in the
            // picture.
            double[] expected = decode.rgb(SAMPLES[i][0] << shift, SAMPLES[i][1] << shift, SAMPLES[i][2] << shift);
            for (int c = 0; c < 4; c++) {
                // Alpha is always 1 because the sample picture has none. Colour signals are
                // clamped because codes such as 0 at narrow range decode below black.
                double signal = c == 3 ? 1 : Math.clamp(expected[c], 0, 1);
                String where = what + " depth " + depth + " pixel " + i + " channel " + c;
                // The byte is read unsigned. At tolerance 1.0, a signal of 0.5 (127.5) accepts
                // either 127 or 128.
                assertNear(signal * 255, rgba.pixels()[4 * i + c] & 0xFF, tolerance, where);
                // The tolerance is scaled by 257, which is 65535/255, so both depths allow the
                // same error relative to full scale.
                assertNear(signal * 65535, rgba16.pixels()[4 * i + c] & 0xFFFF, tolerance * 257, where + " (16-bit)");
            }
        }
    }

    private static void assertNear(double expected, int actual, double tolerance, String where) {
        // The message supplier is lazy, so the string is built only when the check fails.
        assertTrue(Math.abs(actual - expected) <= tolerance,
                () -> where + ": expected " + expected + ", got " + actual);
    }

    /// H.273 quantization: the signal of a luma (channel 0) or chroma code.
    private static double signal(int code, int channel, ColorRange range, int depth) {
        // unit is the size of one 8-bit code step at this depth, for example 4 at 10 bits.
        double unit = 1 << (depth - 8);
        if (range == ColorRange.FULL) {
            // Full range divides by 2^depth − 1, and chroma first subtracts the midpoint 128·unit,
            // so Cb 512 at 10 bits gives 0.
            return (code - (channel == 0 ? 0 : 128 * unit)) / ((1 << depth) - 1);
        }
        // Narrow range maps luma 16..235 to 0..1 and chroma 16..240 to −0.5..0.5; for example Y
        // 235 at 8 bits gives (235 − 16)/219 = 1.
        return channel == 0 ? (code - 16 * unit) / (219 * unit) : (code - 128 * unit) / (224 * unit);
    }

    @Test
    void rgbaNarrowsAndWidens() {
        // A 2×1 picture with alpha, so eight bytes cover both pixels.
        RgbaPicture rgba = RgbaPicture.allocate(2, 1, true);
        byte[] eight = {0, 61, (byte) 128, (byte) 255, 1, 2, 3, 4};
        System.arraycopy(eight, 0, rgba.pixels(), 0, 8);
        // An 8-bit RGBA picture comes back unchanged from toRgba, and a 16-bit one likewise from
        // toRgba16.
        assertSame(rgba, ImageOps.toRgba(rgba));
        Rgba16Picture wide = ImageOps.toRgba16(rgba);
        assertSame(wide, ImageOps.toRgba16(wide));
        for (int i = 0; i < 8; i++) {
            // Widening multiplies by 257, so 255 becomes 65535 and 128 becomes 32896.
            assertEquals((eight[i] & 0xFF) * 257, wide.pixels()[i] & 0xFFFF);
        }
        // Narrowing rounds v·255/65535: 32767 and 32768 straddle the half-way point 127.5.
        short[] sixteen = {0, 32767, (short) 32768, (short) 65535, 128, 129, 385, 386};
        Rgba16Picture deep = Rgba16Picture.of(2, 1, 8, sixteen, false);
        // Worked: 128·255/65535 ≈ 0.498 rounds to 0 and 129 gives ≈ 0.502, rounding to 1; 385
        // gives ≈ 1.498, rounding to 1, and 386 gives ≈ 1.502, rounding to 2.
        int[] narrowed = {0, 127, 128, 255, 0, 1, 1, 2};
        RgbaPicture narrow = ImageOps.toRgba(deep);
        for (int i = 0; i < 8; i++) {
            assertEquals(narrowed[i], narrow.pixels()[i] & 0xFF, "sample " + i);
        }
    }

    @Test
    void krKbMatricesFollowH273() {
        MatrixCoefficients[] matrices = {MatrixCoefficients.BT601, MatrixCoefficients.BT709, MatrixCoefficients.BT2020_NCL};
        // Kr and Kb pairs, in the same order as matrices.
        double[][] weights = {{0.299, 0.114}, {0.2126, 0.0722}, {0.2627, 0.0593}};
        for (int m = 0; m < matrices.length; m++) {
            double kr = weights[m][0];
            double kb = weights[m][1];
            for (ColorRange range : ColorRange.values()) {
                for (int depth : new int[]{8, 10}) {
                    // E'R = E'Y + 2(1 − Kr)·E'PR, E'B = E'Y + 2(1 − Kb)·E'PB, E'G from the luma sum.
                    int d = depth;
                    check(matrices[m] + " " + range, color(matrices[m], range, TransferCharacteristics.BT709), depth,
                            (y, cb, cr) -> {
                                double ey = signal(y, 0, range, d);
                                double r = ey + 2 * (1 - kr) * signal(cr, 2, range, d);
                                double b = ey + 2 * (1 - kb) * signal(cb, 1, range, d);
                                // G solves E'Y = Kr·R + Kg·G + Kb·B with Kg = 1 − Kr − Kb.
                                return new double[]{r, (ey - kr * r - kb * b) / (1 - kr - kb), b};
                            }, 1.0);
                }
            }
        }
    }

    @Test
    void identityAndYcgcoFollowH273() {
        for (ColorRange range : ColorRange.values()) {
            for (int depth : new int[]{8, 10}) {
                // d is an effectively final copy of depth, so both lambdas can capture it.
                int d = depth;
                // Identity: G = Y, B = Cb, R = Cr, all three quantized as luma.
                check("identity " + range, color(MatrixCoefficients.IDENTITY, range, TransferCharacteristics.SRGB), depth,
                        (y, cb, cr) -> new double[]{signal(cr, 0, range, d), signal(y, 0, range, d), signal(cb, 0, range, d)},
                        0.5);
                // YCgCo on the integer codes: t = Y − Cg, G = Y + Cg, B = t − Co, R = t + Co, the
                // RGB codes then quantized as luma.
                int half = 1 << (depth - 1);
                check("ycgco " + range, color(MatrixCoefficients.YCGCO, range, TransferCharacteristics.SRGB), depth,
                        (y, cb, cr) -> {
                            // t stays integral even though it is a double, so the (int) casts
                            // below are exact. half removes the chroma offset, for example 512 at
                            // 10 bits.
                            double t = y - (cb - half);
                            return new double[]{signal((int) (t + cr - half), 0, range, d),
                                    signal(y + cb - half, 0, range, d), signal((int) (t - cr + half), 0, range, d)};
                        }, 1.0);
            }
        }
    }

    @Test
    void cicpMatricesFollowH273() {
        ColorRange full = ColorRange.FULL;
        for (int depth : new int[]{8, 10}) {
            int d = depth;
            // BT.2020 constant luminance: B' = Y' + 2·E'PB·(Nb or Pb), R' likewise; linear G from
            // the linear luminance Yc = Kr·R + Kg·G + Kb·B.
            check("bt2020 cl", color(MatrixCoefficients.BT2020_CL, full, TransferCharacteristics.BT2020_10), depth,
                    (y, cb, cr) -> {
                        double ey = signal(y, 0, full, d);
                        double pb = signal(cb, 1, full, d);
                        double pr = signal(cr, 2, full, d);
                        // The H.273 constant-luminance equations use different factors for
                        // negative and positive chroma; the sign of the signal selects between
                        // them here.
                        double b = ey + 2 * pb * (pb <= 0 ? 0.9702 : 0.7910);
                        double r = ey + 2 * pr * (pr <= 0 ? 0.8591 : 0.4969);
                        // G is recovered in linear light and then re-encoded, because constant
                        // luminance weights linear R, G and B rather than their signals.
                        double g = (bt2020Linear(ey) - 0.2627 * bt2020Linear(r) - 0.0593 * bt2020Linear(b)) / (1 - 0.2627 - 0.0593);
                        return new double[]{r, bt2020Signal(g), b};
                    }, 1.0);
            // ICtCp (PQ): L'M'S' from I, Ct, Cp; LMS = PQ⁻¹; RGB = LMS matrix⁻¹; then PQ again.
            double[][] toLms = invert(new double[][]{{1688, 2146, 262}, {683, 2951, 462}, {99, 309, 3688}});
            // Both matrices are written in 1/4096 units. After invert, toCones maps I, Ct, Cp to
            // L'M'S', and toLms maps LMS back to RGB.
            double[][] toCones = invert(new double[][]{{2048, 2048, 0}, {6610, -13613, 7003}, {17933, -17390, -543}});
            check("ictcp", color(MatrixCoefficients.ICTCP, full, TransferCharacteristics.PQ), depth,
                    (y, cb, cr) -> {
                        double[] ictcp = {signal(y, 0, full, d), signal(cb, 1, full, d), signal(cr, 2, full, d)};
                        double[] lms = new double[3];
                        for (int i = 0; i < 3; i++) {
                            // PQ is undone per component after the matrix, so lms holds linear
                            // cone values.
                            lms[i] = pqLinear(toCones[i][0] * ictcp[0] + toCones[i][1] * ictcp[1] + toCones[i][2] * ictcp[2]);
                        }
                        double[] rgb = new double[3];
                        for (int i = 0; i < 3; i++) {
                            // Applying the inverse of the RGB-to-LMS matrix gives linear RGB,
                            // which is PQ-encoded again to compare with the output signal.
                            rgb[i] = pqSignal(toLms[i][0] * lms[0] + toLms[i][1] * lms[1] + toLms[i][2] * lms[2]);
                        }
                        return rgb;
                    }, 1.0);
            // YCgCo-Re and -Ro: lifting undone on the integer codes, RGB at 2 or 1 bits less.
            for (MatrixCoefficients matrix : new MatrixCoefficients[]{MatrixCoefficients.YCGCO_RE, MatrixCoefficients.YCGCO_RO}) {
                // The RGB code maximum: YCgCo-Re drops 2 bits and -Ro drops 1, giving 255 or 511
                // at 10 bits.
                int rgbMax = (1 << (depth - (matrix == MatrixCoefficients.YCGCO_RE ? 2 : 1))) - 1;
                int half = 1 << (depth - 1);
                check(matrix.name(), color(matrix, full, TransferCharacteristics.SRGB), depth,
                        (y, cb, cr) -> {
                            int cg = cb - half;
                            int co = cr - half;
                            // Arithmetic shifts floor the halving, as integer lifting requires;
                            // for example cg = −3 gives −2.
                            int t = y - (cg >> 1);
                            int b = t - (co >> 1);
                            // R = B + Co and G = Cg + t, each divided by rgbMax to give a signal.
                            return new double[]{(double) (b + co) / rgbMax, (double) (cg + t) / rgbMax, (double) b / rgbMax};
                        }, 0.5);
            }
        }
    }

    private static double bt2020Linear(double v) {
        // The inverse BT.2020 curve divides the linear segment below 4.5·β by 4.5 and inverts the
        // power segment with exponent 1/0.45.
        return v >= 4.5 * 0.018053968510807 ? Math.pow((v + 0.099296826809442) / 1.099296826809442, 1 / 0.45) : v / 4.5;
    }

    private static double bt2020Signal(double l) {
        // The forward curve, the exact inverse of bt2020Linear, so the recovered G is compared as
        // a signal.
        return l >= 0.018053968510807 ? 1.099296826809442 * Math.pow(l, 0.45) - 0.099296826809442 : 4.5 * l;
    }

    private static double pqLinear(double e) {
        // Math.max keeps a negative input out of the fractional power, which would otherwise give
        // NaN.
        double p = Math.pow(Math.max(e, 0), 4096 / (2523 * 128.0));
        // Clamping p − c1 at 0 maps signals below the PQ offset to zero luminance.
        return Math.pow(Math.max(p - 3424 / 4096.0, 0) / (2413 / 128.0 - 2392 / 128.0 * p), 16384 / 2610.0);
    }

    private static double pqSignal(double l) {
        double y = Math.pow(Math.max(l, 0), 2610 / 16384.0);
        // The forward PQ curve, taking linear values back to 0..1 signals.
        return Math.pow((3424 / 4096.0 + 2413 / 128.0 * y) / (1 + 2392 / 128.0 * y), 2523 * 128 / 4096.0);
    }

    /// The inverse of a matrix given in 1/4096 units.
    private static double[][] invert(double[][] m) {
        // A matrix m in 1/4096 units is the true matrix m/4096, whose inverse is 4096·m⁻¹; hence
        // the scaling below.
        double[][] inverse = ConvertColorTest.invert(m);
        for (double[] row : inverse) {
            for (int j = 0; j < 3; j++) {
                row[j] *= 4096;
            }
        }
        return inverse;
    }

    /// The triangle filter places chroma between luma pairs and blends the two nearest chroma
    /// samples 3:1 in each subsampled direction, clamped at the edges; nearest repeats them.
    private static double chroma(int[] plane, ChromaFormat format, int width, int height, boolean nearest, int x, int y) {
        int cw = format.chromaWidth(width);
        int ch = format.chromaHeight(height);
        // Horizontally subsampled chroma of at most two samples is expected to repeat rather than
        // blend, so the reference switches to nearest in that case.
        nearest |= format.shiftX() == 1 && cw <= 2;
        double[] wx = taps(x, format.shiftX(), cw, nearest);
        double[] wy = taps(y, format.shiftY(), ch, nearest);
        double sum = 0;
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 2; i++) {
                // The indexes are stored as doubles in the taps array and cast back. The four
                // products form the 2×2 blend, whose weights sum to 1.
                sum += plane[(int) wy[j] * cw + (int) wx[i]] * wx[2 + i] * wy[2 + j];
            }
        }
        return sum;
    }

    /// Two sample indexes then their two weights, for a position along one direction.
    private static double[] taps(int p, int shift, int size, boolean nearest) {
        if (shift == 0 || nearest) {
            // When unsubsampled or nearest, both taps name the same sample with weights 1 and 0,
            // clamped to the last sample.
            int at = Math.min(p >> shift, size - 1);
            return new double[]{at, at, 1, 0};
        }
        // Chroma sample k sits at luma position 2k + 0.5: an even pixel blends 3:1 with the
        // sample on its left, an odd one with the sample on its right.
        int own = p >> 1;
        // At the edges the neighbour is clamped: pixel 0 has own 0 and other −1, which is clamped
        // to 0, so it blends sample 0 with itself.
        int other = Math.clamp((p & 1) == 0 ? own - 1 : own + 1, 0, size - 1);
        return new double[]{Math.min(own, size - 1), other, 0.75, 0.25};
    }

    /// A picture of the given planes, 8-bit or deeper.
    private static Picture yuv(int width, int height, ChromaFormat format, int depth, ColorInfo color,
                               int[] y, int[] u, int[] v, int[] a) {
        // At 8 bits the planes are bytes; deeper pictures use shorts.
        if (depth == 8) {
            YuvPicture yuv = YuvPicture.allocate(width, height, format, a != null, color);
            for (int i = 0; i < y.length; i++) {
                // The (byte) cast keeps the low 8 bits, so codes 128..255 are stored as negative
                // bytes.
                yuv.y()[i] = (byte) y[i];
                if (a != null) {
                    yuv.alpha()[i] = (byte) a[i];
                }
            }
            for (int i = 0; i < u.length; i++) {
                yuv.u()[i] = (byte) u[i];
                yuv.v()[i] = (byte) v[i];
            }
            return yuv;
        }
        // Alpha is indexed alongside luma because both planes are full size.
        Yuv16Picture yuv = Yuv16Picture.allocate(width, height, format, depth, a != null, color);
        for (int i = 0; i < y.length; i++) {
            yuv.y()[i] = (short) y[i];
            if (a != null) {
                yuv.alpha()[i] = (short) a[i];
            }
        }
        for (int i = 0; i < u.length; i++) {
            yuv.u()[i] = (short) u[i];
            yuv.v()[i] = (short) v[i];
        }
        return yuv;
    }

    @Test
    void chromaFormatsAlphaAndUpsampling() {
        // The identity matrix at full range copies Cr, Y, Cb into R, G, B, which shows the
        // upsampled chroma as it is; YCgCo-Ro takes the separate floating-point path, which
        // rounds the upsampled chroma before undoing the lifting.
        ColorInfo identity = color(MatrixCoefficients.IDENTITY, ColorRange.FULL, TransferCharacteristics.SRGB);
        ColorInfo lifting = color(MatrixCoefficients.YCGCO_RO, ColorRange.FULL, TransferCharacteristics.SRGB);
        // A fixed seed keeps the random planes, and thus any failure, reproducible.
        Random random = new Random(4);
        // An odd width and height make the last chroma samples and the edge clamping in taps
        // matter.
        int width = 11;
        int height = 5;
        for (ChromaFormat format : ChromaFormat.values()) {
            for (boolean alpha : new boolean[]{false, true}) {
                for (int depth : new int[]{8, 10}) {
                    int max = (1 << depth) - 1;
                    int half = 1 << (depth - 1);
                    int lumaSize = width * height;
                    int chromaSize = format.chromaWidth(width) * format.chromaHeight(height);
                    // Codes are drawn over the whole range 0..max, so both lifting paths overflow
                    // and clamp somewhere.
                    int[] y = random.ints(lumaSize, 0, max + 1).toArray();
                    int[] u = random.ints(chromaSize, 0, max + 1).toArray();
                    int[] v = random.ints(chromaSize, 0, max + 1).toArray();
                    int[] a = alpha ? random.ints(lumaSize, 0, max + 1).toArray() : null;
                    for (ColorInfo color : new ColorInfo[]{identity, lifting}) {
                        Picture picture = yuv(width, height, format, depth, color, y, u, v, a);
                        for (ChromaUpsampling upsampling : ChromaUpsampling.values()) {
                            RgbaPicture rgba = ImageOps.toRgba(picture, upsampling);
                            Rgba16Picture rgba16 = ImageOps.toRgba16(picture, upsampling);
                            assertEquals(alpha, rgba.hasAlpha());
                            assertEquals(alpha, rgba16.hasAlpha());
                            boolean nearest = upsampling == ChromaUpsampling.NEAREST;
                            for (int py = 0; py < height; py++) {
                                for (int px = 0; px < width; px++) {
                                    int i = py * width + px;
                                    // Without chroma planes, both chroma values take the midpoint
                                    // code.
                                    double cb = format.hasChroma() ? chroma(u, format, width, height, nearest, px, py) : half;
                                    double cr = format.hasChroma() ? chroma(v, format, width, height, nearest, px, py) : half;
                                    double[] expected;
                                    if (color == identity) {
                                        // Monochrome decodes to gray.
                                        expected = format.hasChroma() ? new double[]{cr, y[i], cb} : new double[]{y[i], y[i], y[i]};
                                    } else {
                                        // The lifting path rounds the filtered chroma to integers
                                        // before removing the offset.
                                        int cg = (int) Math.round(cb) - half;
                                        int co = (int) Math.round(cr) - half;
                                        int t = y[i] - (cg >> 1);
                                        int b = t - (co >> 1);
                                        // YCgCo-Ro RGB codes span 0..half − 1, one bit less than
                                        // the depth, and are scaled to the full range; at 8 bits
                                        // 127 maps to 255.
                                        double scale = max / (half - 1.0);
                                        expected = new double[]{Math.clamp(b + co, 0, half - 1) * scale,
                                                Math.clamp(cg + t, 0, half - 1) * scale, Math.clamp(b, 0, half - 1) * scale};
                                    }
                                    for (int c = 0; c < 4; c++) {
                                        // Alpha is expected to pass through as it is, or to be max
                                        // (opaque) when there is no alpha plane.
                                        double code = c < 3 ? expected[c] : alpha ? a[i] : max;
                                        String where = color.matrix() + " " + format + " " + upsampling + " depth " + depth
                                                + " alpha " + alpha + " at " + px + "," + py + " channel " + c;
                                        // 0.51 accepts rounding to either side of a half-way
                                        // value, plus a little floating-point slack.
                                        assertNear(code * 255 / max, rgba.pixels()[4 * i + c] & 0xFF, 0.51, where);
                                        assertNear(code * 65535 / max, rgba16.pixels()[4 * i + c] & 0xFFFF, 0.51, where + " (16-bit)");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Test
    void channelPicturesPack() {
        // CMYK: each colour is (max − ink)·(max − K) / max, alpha kept.
        Channel8Picture cmyk = Channel8Picture.allocate(1, 1, PixelLayout.CMYKA);
        // C 55, M 0, Y 255, K 55, alpha 200.
        byte[] ink = {55, 0, (byte) 255, 55, (byte) 200};
        System.arraycopy(ink, 0, cmyk.pixels(), 0, 5);
        RgbaPicture packed = ImageOps.toRgba(cmyk);
        assertTrue(packed.hasAlpha());
        // With K 55, max − K is 200: R = 200·200/255 ≈ 156.9 → 157, G = 255·200/255 = 200, and B =
        // 0.
        int[] expected = {(int) Math.round(200 * 200 / 255.0), 200, 0, 200};
        for (int c = 0; c < 4; c++) {
            assertEquals(expected[c], packed.pixels()[c] & 0xFF, "cmyk channel " + c);
        }

        // Premultiplied 16-bit gray: the colour is divided by alpha, then narrowed and spread.
        Channel16Picture gray = Channel16Picture.allocate(1, 1,
                PixelLayout.GRAY.withChannel(Channel.of(ChannelType.PREMULTIPLIED_ALPHA)));
        // A gray of 16384 under an alpha of 32768, about one half.
        gray.pixels()[0] = (short) 16384;
        gray.pixels()[1] = (short) 32768;
        RgbaPicture grayRgba = ImageOps.toRgba(gray);
        Rgba16Picture gray16 = ImageOps.toRgba16(gray);
        // Unpremultiplied: 16384·65535/32768 = 32767.5 rounds to 32768, which narrows to
        // 32768·255/65535 ≈ 127.5 → 128.
        int straight = (int) Math.round(16384 * 65535.0 / 32768);
        for (int c = 0; c < 3; c++) {
            assertEquals(Math.round(straight * 255 / 65535.0), grayRgba.pixels()[c] & 0xFF);
            assertEquals(straight, gray16.pixels()[c] & 0xFFFF);
        }
        // Alpha itself is narrowed only: 32768 becomes 128.
        assertEquals(128, grayRgba.pixels()[3] & 0xFF);
        assertEquals(32768, gray16.pixels()[3] & 0xFFFF);

        // Float RGB: quantized to 16 bits with clamping, opaque without alpha.
        ChannelFloatPicture floats = ChannelFloatPicture.allocate(1, 1, PixelLayout.RGB);
        System.arraycopy(new float[]{0.5f, -0.25f, 1.5f}, 0, floats.pixels(), 0, 3);
        Rgba16Picture float16 = ImageOps.toRgba16(floats);
        RgbaPicture float8 = ImageOps.toRgba(floats);
        // 0.5·65535 = 32767.5 rounds to 32768, −0.25 clamps to 0 and 1.5 clamps to 65535; alpha is
        // opaque.
        int[] wide = {32768, 0, 65535, 65535};
        int[] narrow = {128, 0, 255, 255};
        for (int c = 0; c < 4; c++) {
            assertEquals(wide[c], float16.pixels()[c] & 0xFFFF, "float channel " + c);
            assertEquals(narrow[c], float8.pixels()[c] & 0xFF, "float channel " + c);
        }

        // Ink separations have no RGB of their own.
        Channel8Picture inks = Channel8Picture.allocate(1, 1, PixelLayout.ofInks(List.of("Orange", "Green")));
        // Converting ink channels is refused rather than guessed.
        assertThrows(MediaException.Unsupported.class, () -> ImageOps.toRgba(inks));
    }

    @Test
    void tooLargeForAnArrayIsRefused() {
        // 32768 × 16384 luma samples fit one array, but four RGBA bytes per pixel do not.
        YuvPicture huge = YuvPicture.allocate(32768, 16384, ChromaFormat.MONOCHROME, false, ColorInfo.JPEG);
        // 32768 × 16384 = 2^29 luma bytes, but RGBA needs 2^31 bytes, above the largest Java
        // array; at 16 bits it is 2^32.
        assertThrows(MediaException.LimitExceeded.class, () -> ImageOps.toRgba(huge));
        assertThrows(MediaException.LimitExceeded.class, () -> ImageOps.toRgba16(huge));
    }
}
