/*
 * Holds each ITU-T H.273 transfer characteristic as an immutable decode/encode pair of lambdas. of
 * returns one shared constant per characteristic, and several characteristics map to the same
 * constant. Most pairs clamp negative inputs to 0. The sRGB, IEC 61966-2-4 and BT.1361 curves
 * instead carry negative values through, and LINEAR passes every value unchanged. decode is
 * public; encode is package-private and used by YcbcrModel, which decodes to linear light,
 * computes, and encodes back.
 */
package org.drasaria.smalt.internal.color;

import java.util.function.DoubleUnaryOperator;

import org.drasaria.smalt.image.TransferCharacteristics;

/// A transfer characteristics of ITU-T H.273 as a pair of functions between the
/// non-linear signal and relative linear light, both nominally in 0..1.
public final class TransferFunction {

    /// α and β of the BT.709 family (H.273 codes 1, 6, 14 and 15).
    private static final double ALPHA = 1.099296826809442;
    /**
     * BETA is the light at which the power segment of the BT.709 curve takes over from the linear
     * toe; the signal there is 4.5β ≈ 0.0812.
     */
    private static final double BETA = 0.018053968510807;

    /// SMPTE ST 2084 constants: m1 = 2610 / 16384, m2 = 2523 / 4096 × 128,
    /// c1 = 3424 / 4096, c2 = 2413 / 4096 × 32 and c3 = 2392 / 4096 × 32.
    private static final double M1 = 0.1593017578125;
    private static final double M2 = 78.84375;
    private static final double C1 = 0.8359375;
    private static final double C2 = 18.8515625;
    private static final double C3 = 18.6875;

    /// ARIB STD-B67 constants: a, b = 1 − 4a and c = 0.5 − a·ln(4a).
    private static final double HLG_A = 0.17883277;
    /**
     * HLG_B works out to 1 − 4 × 0.17883277 = 0.28466892.
     */
    private static final double HLG_B = 1 - 4 * HLG_A;
    /**
     * HLG_C is about 0.55991073. Because 0.5 − c = a·ln(4a), the HLG log branch at the signal 0.5
     * gives (4a + b) / 12 = 1/12, the same value as the square branch 0.25 / 3, so the two
     * segments join.
     */
    private static final double HLG_C = 0.5 - HLG_A * Math.log(4 * HLG_A);

    private static final TransferFunction BT709 = new TransferFunction(
            TransferFunction::bt709Decode, TransferFunction::bt709Encode);
    /**
     * Math.max(v, 0) sends negative inputs to 0, since Math.pow of a negative base with a
     * fractional exponent gives NaN; the PQ, SMPTE 428 and HLG pairs use the same guard.
     */
    private static final TransferFunction GAMMA22 = new TransferFunction(
            v -> Math.pow(Math.max(v, 0), 2.2), l -> Math.pow(Math.max(l, 0), 1 / 2.2));
    private static final TransferFunction GAMMA28 = new TransferFunction(
            v -> Math.pow(Math.max(v, 0), 2.8), l -> Math.pow(Math.max(l, 0), 1 / 2.8));
    // SMPTE 240M: α = 1.1115, β = 0.0228 and a linear toe of slope 4, which the power segment
    // meets at the signal 4β = 0.0912.
    private static final TransferFunction SMPTE240M = new TransferFunction(
            v -> v >= 4 * 0.0228 ? Math.pow((v + 0.1115) / 1.1115, 1 / 0.45) : v / 4,
            l -> l >= 0.0228 ? 1.1115 * Math.pow(l, 0.45) - 0.1115 : 4 * l);
    /**
     * Identity both ways, with no clamping, so values outside 0..1 pass through unchanged.
     */
    private static final TransferFunction LINEAR = new TransferFunction(v -> v, l -> l);
    // Logarithmic over 100:1. The signal 0 stands for the whole span below 0.01 and decodes to
    // black, so only a signal above 0 reaches the logarithmic segment.
    private static final TransferFunction LOG100 = new TransferFunction(
            v -> v > 0 ? Math.pow(10, 2 * (v - 1)) : 0,
            l -> l >= 0.01 ? 1 + Math.log10(l) / 2 : 0);
    // Logarithmic over 100·√10:1, the span below √10 / 1000 coding as 0.
    private static final TransferFunction LOG316 = new TransferFunction(
            v -> v > 0 ? Math.pow(10, 2.5 * (v - 1)) : 0,
            l -> l >= Math.sqrt(10) / 1000 ? 1 + Math.log10(l) / 2.5 : 0);
    // IEC 61966-2-4 (xvYCC) mirrors the BT.709 curve onto negative light.
    private static final TransferFunction IEC61966_2_4 = new TransferFunction(
            v -> Math.copySign(bt709Decode(Math.abs(v)), v),
            l -> Math.copySign(bt709Encode(Math.abs(l)), l));
    // BT.1361 extends below −β/4 with a curve a quarter the size of the BT.709 one, reaching
    // down to −0.25.
    private static final TransferFunction BT1361 = new TransferFunction(
            v -> v >= -4.5 * BETA / 4 ? bt709Decode(v) : -bt709Decode(-4 * v) / 4,
            l -> l >= -BETA / 4 ? bt709Encode(l) : -bt709Encode(-4 * l) / 4);
    // IEC 61966-2-1, extended to negative light as for sYCC.
    private static final TransferFunction SRGB = new TransferFunction(
            v -> Math.copySign(Math.abs(v) > 12.92 * 0.0031308
                    ? Math.pow((Math.abs(v) + 0.055) / 1.055, 2.4) : Math.abs(v) / 12.92, v),
            l -> Math.copySign(Math.abs(l) > 0.0031308
                    ? 1.055 * Math.pow(Math.abs(l), 1 / 2.4) - 0.055 : 12.92 * Math.abs(l), l));
    // SMPTE ST 2084, linear light 1 being 10000 cd/m².
    private static final TransferFunction PQ = new TransferFunction(v -> {
        // Example: the signal 1 gives p = 1, then (1 − c1) / (c2 − c3) = 0.1640625 / 0.1640625 =
        // 1, which decodes to light 1 (10000 cd/m²).
        double p = Math.pow(Math.max(v, 0), 1 / M2);
        // Signals below c1^(1/m2) clamp to a numerator of 0 and decode to black, not to negative
        // light.
        return Math.pow(Math.max(p - C1, 0) / (C2 - C3 * p), 1 / M1);
    }, l -> {
        double y = Math.pow(Math.max(l, 0), M1);
        // Encoding light 1 gives (c1 + c2) / (1 + c3) = 19.6875 / 19.6875 = 1, the inverse of the
        // decode example above.
        return Math.pow((C1 + C2 * y) / (1 + C3 * y), M2);
    });
    // SMPTE ST 428-1: V = (48·L / 52.37)^(1/2.6).
    private static final TransferFunction SMPTE428 = new TransferFunction(
            v -> 52.37 / 48 * Math.pow(Math.max(v, 0), 2.6),
            l -> Math.pow(48 * Math.max(l, 0) / 52.37, 1 / 2.6));
    // ARIB STD-B67 between the signal and relative scene light, the two segments meeting at the
    // signal 0.5 and the light 1/12.
    private static final TransferFunction HLG = new TransferFunction(
            v -> v <= 0.5 ? v * v / 3 : (Math.exp((v - HLG_C) / HLG_A) + HLG_B) / 12,
            l -> l <= 1.0 / 12 ? Math.sqrt(3 * Math.max(l, 0)) : HLG_A * Math.log(12 * l - HLG_B) + HLG_C);

    private final DoubleUnaryOperator decode;
    private final DoubleUnaryOperator encode;

    /**
     * The first argument is decode and the second is encode; swapping them in a constant would
     * silently invert that characteristic.
     */
    private TransferFunction(DoubleUnaryOperator decode, DoubleUnaryOperator encode) {
        this.decode = decode;
        this.encode = encode;
    }

    /// The functions of a transfer characteristics. An unspecified one reads as sRGB, as
    /// profiles built for it do.
    public static TransferFunction of(TransferCharacteristics transfer) {
        // The switch has no default, so it must name every TransferCharacteristics constant, and a
        // new constant needs a case here before the code compiles.
        return switch (transfer) {
            // BT.601, BT.2020 10 and 12 bit share the BT.709 curve, with the same α and β.
            case BT709, SMPTE170M, BT2020_10, BT2020_12 -> BT709;
            case GAMMA22 -> GAMMA22;
            case GAMMA28 -> GAMMA28;
            case SMPTE240M -> SMPTE240M;
            case LINEAR -> LINEAR;
            case LOG100 -> LOG100;
            case LOG316 -> LOG316;
            case IEC61966_2_4 -> IEC61966_2_4;
            case BT1361 -> BT1361;
            case SRGB, UNSPECIFIED -> SRGB;
            case PQ -> PQ;
            case SMPTE428 -> SMPTE428;
            case HLG -> HLG;
        };
    }

    /// Linear light of a non-linear signal, the inverse of the H.273 transfer (for PQ, light 1 is
    /// 10000 cd/m²; for HLG it is relative scene light).
    public double decode(double signal) {
        return decode.applyAsDouble(signal);
    }

    /// The non-linear signal of linear light, the H.273 transfer itself.
    double encode(double linear) {
        // YcbcrModel uses this to turn linear results back into signals.
        return encode.applyAsDouble(linear);
    }

    /**
     * The linear toe slope of 4.5 carries the signal 4.5β ≈ 0.0812 to the light β, where the power
     * segment begins.
     */
    private static double bt709Decode(double v) {
        // The power segment starts at the signal 4.5β, where the linear toe ends.
        return v >= 4.5 * BETA ? Math.pow((v + ALPHA - 1) / ALPHA, 1 / 0.45) : v / 4.5;
    }

    private static double bt709Encode(double l) {
        // The power segment and the linear toe meet at light β, where both give a signal of about
        // 0.0812.
        return l >= BETA ? ALPHA * Math.pow(l, 0.45) - (ALPHA - 1) : 4.5 * l;
    }
}
