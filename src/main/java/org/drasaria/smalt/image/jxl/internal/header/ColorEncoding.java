/*
 * Reads the colour encoding bundle into a record and maps its enumerator codes to chromaticity
 * coordinates. read takes an all-default shortcut first, then reads fields in a fixed order, where
 * whether a field is present depends on earlier ones: the ICC flag, the colour space, the white
 * point and then the primaries. Every enumerator passes through checked, so an unknown code stops
 * decoding as malformed. Fields the stream leaves out keep the values of SRGB. primariesXy and
 * whiteXy turn the codes into coordinate arrays and hand out copies of any custom values.
 */
package org.drasaria.smalt.image.jxl.internal.header;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The colour encoding of the image header: either a wish for an ICC profile, which follows the
 * image header, or an encoding named by code points.
 *
 * @param wantIcc         An ICC profile describes the colour; only the colour space is kept here.
 * @param colorSpace      0 RGB, 1 gray, 2 XYB, 3 unknown.
 * @param whitePoint      1 D65, 2 custom ({@link #white}), 10 CIE E, 11 DCI-P3.
 * @param white           The custom white point's x and y, or null.
 * @param primaries       1 sRGB, 2 custom ({@link #customPrimaries}), 9 BT.2100, 11 P3.
 * @param customPrimaries The custom red, green and blue x and y, or null.
 * @param transfer        0 for the power law of {@link #gamma}, else 1 BT.709, 2 unknown, 8 linear,
 *                        13 sRGB, 16 PQ, 17 DCI, 18 HLG.
 * @param gamma           The encoding exponent times 1e7 when {@code transfer} is 0, e.g. 4545455
 *                        for 1/2.2.
 * @param renderingIntent 0 perceptual, 1 relative, 2 saturation, 3 absolute.
 */
public record ColorEncoding(
        boolean wantIcc,
        int colorSpace,
        int whitePoint,
        double[] white,
        int primaries,
        double[] customPrimaries,
        int transfer,
        int gamma,
        int renderingIntent
) {

    /** sRGB with the relative intent, the encoding an all-default bundle implies. */
    public static final ColorEncoding SRGB = new ColorEncoding(false, 0, 1, null, 1, null, 13, 0, 1);

    /** Reads the colour encoding bundle. */
    public static ColorEncoding read(JxlBitReader br) {
        // An all-default bundle skips every other field and yields the shared SRGB constant.
        if (br.readBool()) {
            return SRGB;
        }
        boolean wantIcc = br.readBool();
        int colorSpace = checked(br.readEnum(), "colour space", 0, 1, 2, 3);
        // These defaults stand for fields the stream leaves out, e.g. XYB keeps the D65 white
        // point.
        int whitePoint = 1;
        double[] white = null;
        int primaries = 1;
        double[] customPrimaries = null;
        int transfer = 13;
        int gamma = 0;
        int renderingIntent = 1;
        // With an ICC profile nothing but the colour space is signalled.
        if (!wantIcc) {
            // XYB implies the D65 white point and has no primaries; gray has no primaries.
            if (colorSpace != 2) {
                whitePoint = checked(br.readEnum(), "white point", 1, 2, 10, 11);
                // The custom xy pair directly follows its enumerator and comes before the
                // primaries, so the read order must stay as written.
                if (whitePoint == 2) {
                    white = readCustomXy(br);
                }
                if (colorSpace != 1) {
                    primaries = checked(br.readEnum(), "primaries", 1, 2, 9, 11);
                    if (primaries == 2) {
                        // Three xy pairs in red, green and blue order fill indices 0-1, 2-3 and
                        // 4-5.
                        customPrimaries = new double[6];
                        for (int i = 0; i < 6; i += 2) {
                            double[] xy = readCustomXy(br);
                            customPrimaries[i] = xy[0];
                            customPrimaries[i + 1] = xy[1];
                        }
                    }
                }
            }
            if (colorSpace == 2) {
                // XYB implies the transfer function, a gamma of 1/3, and signals none.
                transfer = 0;
                gamma = 3_333_333;
            } else if (br.readBool()) {
                // have_gamma: 24 bits of the exponent times 1e7, in (0, 1] and at least 1/8192.
                transfer = 0;
                gamma = br.readBits(24);
                // The product is taken in long arithmetic: 4545455 passes, while 1000 gives
                // 8192000, which is below 1e7 and is refused.
                if (gamma > 10_000_000 || gamma * 8192L < 10_000_000) {
                    throw new MediaException.Malformed("invalid JPEG XL gamma " + gamma);
                }
            } else {
                transfer = checked(br.readEnum(), "transfer function", 1, 2, 8, 13, 16, 17, 18);
            }
            // The rendering intent is read last and only without an ICC profile; otherwise it
            // keeps the relative default.
            renderingIntent = checked(br.readEnum(), "rendering intent", 0, 1, 2, 3);
        }
        return new ColorEncoding(wantIcc, colorSpace, whitePoint, white, primaries, customPrimaries, transfer,
                gamma, renderingIntent);
    }

    /** Reads a chromaticity coordinate pair, each zig-zag coded in millionths. */
    private static double[] readCustomXy(JxlBitReader br) {
        // Each coordinate uses the same U32 distribution, then zig-zag decoding, then division by
        // a million.
        double x = unpackSigned(br.readU32(0, 19, 0x80000, 19, 0x100000, 20, 0x200000, 21)) / 1e6;
        double y = unpackSigned(br.readU32(0, 19, 0x80000, 19, 0x100000, 20, 0x200000, 21)) / 1e6;
        return new double[]{x, y};
    }

    private static int unpackSigned(int value) {
        // Zig-zag decoding maps 0 to 0, 1 to -1, 2 to 1 and 3 to -2.
        return (value >>> 1) ^ -(value & 1);
    }

    /** Returns {@code value} when it is one of the enumerators of the field. */
    private static int checked(int value, String field, int... valid) {
        // A linear scan over the allowed codes is enough, since no list is longer than seven.
        for (int v : valid) {
            if (v == value) {
                return value;
            }
        }
        // Any code that is not listed, e.g. a white point of 3, ends decoding with a
        // malformed-stream error.
        throw new MediaException.Malformed("invalid JPEG XL " + field + " " + value);
    }

    public boolean isGray() {
        return colorSpace == 1;
    }

    /** Whether the transfer function is PQ or HLG. */
    public boolean isHdr() {
        return transfer == 16 || transfer == 18;
    }

    /** The red, green and blue chromaticities as {@code {rx, ry, gx, gy, bx, by}}. */
    public double[] primariesXy() {
        // Any code without its own case, including 1, falls to the default values.
        return switch (primaries) {
            // read sets customPrimaries exactly when primaries is 2, and the clone keeps callers
            // from changing the record's array.
            case 2 -> customPrimaries.clone();
            case 9 -> new double[]{0.708, 0.292, 0.170, 0.797, 0.131, 0.046};
            case 11 -> new double[]{0.680, 0.320, 0.265, 0.690, 0.150, 0.060};
            // sRGB / BT.709.
            default -> new double[]{0.639998686, 0.330010138, 0.300003784, 0.600003357, 0.150002046, 0.059997204};
        };
    }

    /** The white point chromaticity as {@code {x, y}}. */
    public double[] whiteXy() {
        return switch (whitePoint) {
            // As with the primaries, read leaves white non-null only when whitePoint is 2.
            case 2 -> white.clone();
            case 10 -> new double[]{1.0 / 3, 1.0 / 3};
            case 11 -> new double[]{0.314, 0.351};
            // D65.
            default -> new double[]{0.3127, 0.3290};
        };
    }
}
