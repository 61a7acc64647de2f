/*
 * of selects one decoder per effective matrix and builds it with the weights, transfer and limits
 * that matrix needs. Callers turn each code into a signal with offset and scale, which are the
 * same for every subclass, then pass luma and the two chroma signals to toRgb, which writes R'G'B'
 * into a caller-owned array. The models hold no state that toRgb changes. Lms inverts its matrices
 * once at construction, so decoding a pixel takes only multiplications and transfer calls.
 * Matrices outside this set throw from of, so a caller decides beforehand which matrices reach
 * this class.
 */
package org.drasaria.smalt.internal.color;

import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.TransferCharacteristics;

/// Floating-point decoding of the luma/chroma matrices of ITU-T H.273 that have no
/// fixed Kr/Kb matrix: constant luminance (BT.2020 and chromaticity-derived),
/// chromaticity-derived non-constant luminance, SMPTE ST 2085 Y'D'zD'x, ICtCp and
/// IPT-C2.
///
/// Codes become signals as `(code − offset) / scale`, luma in 0..1 and chroma in
/// −0.5..0.5; [#toRgb] turns these into non-linear R'G'B' signals in 0..1.
public abstract class YcbcrModel {

    /// H.273 constant luminance limits of B' − Y' and R' − Y' for BT.2020: Pb, −Nb, Pr, −Nr.
    private static final double[] BT2020_CL_LIMITS = {0.7910, 0.9702, 0.4969, 0.8591};

    /// BT.2100 ICtCp: linear BT.2020 RGB → LMS, in 1/4096 (2048 is 0.5).
    private static final double[] ICTCP_LMS = {
            1688, 2146, 262,
            683, 2951, 462,
            99, 309, 3688};

    /// BT.2100 ICtCp: PQ-coded L'M'S' → I, Ct, Cp, in 1/4096.
    private static final double[] ICTCP_PQ = {
            2048, 2048, 0,
            6610, -13613, 7003,
            17933, -17390, -543};

    /// BT.2100 ICtCp: HLG-coded L'M'S' → I, Ct, Cp, in 1/4096.
    private static final double[] ICTCP_HLG = {
            2048, 2048, 0,
            3625, -7465, 3840,
            9500, -9212, -288};

    /// IPT-C2: linear BT.2020 RGB → LMS, in 1/4096. These are the Hunt-Pointer-Estevez cone
    /// responses of BT.2020 RGB with 2 % crosstalk between the cones (ICtCp has 4 %).
    private static final double[] IPT_C2_LMS = {
            1747, 2169, 180,
            673, 3029, 394,
            49, 207, 3840};

    /// IPT-C2: PQ-coded L'M'S' → I, P, T (the IPT matrix), scaled to 1/4096.
    private static final double[] IPT_C2_IPT = {
            0.4 * 4096, 0.4 * 4096, 0.2 * 4096,
            4.455 * 4096, -4.851 * 4096, 0.396 * 4096,
            0.8056 * 4096, 0.3572 * 4096, -1.1628 * 4096};

    private YcbcrModel() {
    }

    /// The model of a colour description's effective matrix, with the primaries and
    /// transfer it needs.
    ///
    /// @throws IllegalArgumentException for a matrix this class does not decode
    public static YcbcrModel of(ColorInfo color) {
        MatrixCoefficients matrix = color.matrix().effective();
        return switch (matrix) {
            // Only the primaries matter here; this model never applies a transfer.
            case CHROMA_DERIVED_NCL -> new NonConstantLuminance(LumaWeights.derived(color.primaries()));
            case BT2020_CL -> {
                // BT.2020 weights and H.273's fixed limits, which assume the BT.2020 curve; an
                // unspecified transfer reads as that curve.
                TransferCharacteristics transfer = color.transfer() == TransferCharacteristics.UNSPECIFIED
                        ? TransferCharacteristics.BT2020_10 : color.transfer();
                // The fixed limits equal the CHROMA_DERIVED_CL formula below under the BT.709
                // curve with Kb 0.0593: Pb = 1 − TF(0.0593) ≈ 1 − 0.209 = 0.7910.
                yield new ConstantLuminance(LumaWeights.of(MatrixCoefficients.BT2020_NCL).orElseThrow(),
                        TransferFunction.of(transfer), BT2020_CL_LIMITS);
            }
            case CHROMA_DERIVED_CL -> {
                LumaWeights weights = LumaWeights.derived(color.primaries());
                // Unlike the BT2020_CL branch, an unspecified transfer here goes straight to
                // TransferFunction.of, which reads it as sRGB.
                TransferFunction function = TransferFunction.of(color.transfer());
                // B' − Y' spans −TF(1 − Kb) (blue off, red and green full) to 1 − TF(Kb) (blue
                // alone); likewise for red.
                yield new ConstantLuminance(weights, function, new double[]{
                        1 - function.encode(weights.kb()), function.encode(1 - weights.kb()),
                        1 - function.encode(weights.kr()), function.encode(1 - weights.kr())});
            }
            // Y'D'zD'x uses neither weights nor a transfer; its inverse is fixed arithmetic.
            case SMPTE2085 -> new Ydzdx();
            // H.273 gives ICtCp for PQ and HLG; any transfer other than HLG decodes as PQ.
            case ICTCP -> color.transfer() == TransferCharacteristics.HLG
                    ? new Lms(ICTCP_HLG, ICTCP_LMS, TransferFunction.of(TransferCharacteristics.HLG))
                    : new Lms(ICTCP_PQ, ICTCP_LMS, TransferFunction.of(TransferCharacteristics.PQ));
            // IPT-C2 always uses PQ, whatever transfer the colour description names.
            case IPT_C2 -> new Lms(IPT_C2_IPT, IPT_C2_LMS, TransferFunction.of(TransferCharacteristics.PQ));
            // Any matrix not listed above throws, including the fixed-weight ones that
            // LumaWeights.of covers.
            default -> throw new IllegalArgumentException(
                    "the " + matrix + " matrix coefficients have no floating-point model");
        };
    }

    /// The span of a channel's codes that maps to a signal of 1 (channel 0 luma, 1 and
    /// 2 chroma): `2^depth − 1` at full range, 219 or 224 × 2^(depth − 8) at limited
    /// range.
    public double scale(int channel, ColorRange range, int depth) {
        if (range == ColorRange.FULL) {
            // At full range the code span is 2^depth − 1, for example 255 at depth 8 or 1023 at
            // depth 10.
            return (1 << depth) - 1;
        }
        // At limited range and depth 10 this gives 219 × 1024 / 256 = 876 for luma and 896 for
        // chroma.
        return (channel == 0 ? 219 : 224) * (1 << depth) / 256.0;
    }

    /// The code of a zero signal: 0 or 16 × 2^(depth − 8) for luma, 2^(depth − 1) for
    /// chroma.
    public double offset(int channel, ColorRange range, int depth) {
        if (channel != 0) {
            // Chroma is centred on half the code range in both ranges: 512 at depth 10.
            return 1 << (depth - 1);
        }
        // Limited-range luma starts at 16 × 1024 / 256 = 64 at depth 10.
        return range == ColorRange.FULL ? 0 : 16 * (1 << depth) / 256.0;
    }

    /// Decodes luma (0..1) and the two chroma signals (−0.5..0.5) into non-linear R',
    /// G' and B' written to `rgb[0..2]`; out-of-gamut values are left unclamped.
    public abstract void toRgb(double y, double cb, double cr, double[] rgb);

    /// Y'CbCr over weights derived from the primaries.
    private static final class NonConstantLuminance extends YcbcrModel {
        private final LumaWeights weights;

        NonConstantLuminance(LumaWeights weights) {
            this.weights = weights;
        }

        @Override
        public void toRgb(double y, double cb, double cr, double[] rgb) {
            // Cb = (B' − Y') / (2(1 − Kb)) and Cr = (R' − Y') / (2(1 − Kr)).
            double r = y + 2 * (1 - weights.kr()) * cr;
            double b = y + 2 * (1 - weights.kb()) * cb;
            rgb[0] = r;
            // Green is solved from Y' = Kr·R' + Kg·G' + Kb·B'. A grey pixel (y 0.5, zero chroma)
            // gives r = g = b = 0.5.
            rgb[1] = (y - weights.kr() * r - weights.kb() * b) / weights.kg();
            rgb[2] = b;
        }
    }

    /// Constant luminance: Y' codes the luminance of linear RGB, and the chroma
    /// differences are divided by their own limit on each side of zero.
    private static final class ConstantLuminance extends YcbcrModel {
        private final LumaWeights weights;
        private final TransferFunction function;
        private final double pb;
        private final double nb;
        private final double pr;
        private final double nr;

        /// `limits` holds Pb, −Nb, Pr and −Nr, all positive.
        ConstantLuminance(LumaWeights weights, TransferFunction function, double[] limits) {
            this.weights = weights;
            this.function = function;
            this.pb = limits[0];
            this.nb = limits[1];
            this.pr = limits[2];
            this.nr = limits[3];
        }

        @Override
        public void toRgb(double y, double cb, double cr, double[] rgb) {
            // The chroma sign is that of B' − Y' (R' − Y'), so it picks the divisor: 2·Nb for a
            // negative difference, 2·Pb for a positive one.
            double b = y + 2 * cb * (cb <= 0 ? nb : pb);
            // At cr = 0.5 this gives r = y + Pr; at cr = −0.5 it gives r = y − Nr, the full
            // negative limit.
            double r = y + 2 * cr * (cr <= 0 ? nr : pr);
            // Green is what remains of the linear luminance, coded back to a signal.
            double green = (function.decode(y) - weights.kr() * function.decode(r)
                    - weights.kb() * function.decode(b)) / weights.kg();
            rgb[0] = r;
            // Green is found in linear light because constant-luminance Y' codes linear luminance,
            // then it is encoded so all three outputs are signals.
            rgb[1] = function.encode(green);
            rgb[2] = b;
        }
    }

    /// SMPTE ST 2085 Y'D'zD'x over X'Y'Z' signals carried as R'G'B':
    /// `D'z = (0.986566·Z' − Y') / 2` and `D'x = (X' − 0.991902·Y') / 2`.
    private static final class Ydzdx extends YcbcrModel {
        @Override
        public void toRgb(double y, double cb, double cr, double[] rgb) {
            // These invert the two formulas above: X' = 2·D'x + 0.991902·Y' and Z' = (2·D'z + Y')
            // / 0.986566, with Y' passed through as green.
            rgb[0] = 2 * cr + 0.991902 * y;
            rgb[1] = y;
            rgb[2] = (2 * cb + y) / 0.986566;
        }
    }

    /// Cone-space models: linear RGB → LMS, the transfer on each cone, then a matrix to
    /// intensity and two opponent channels. Decoding inverts each step.
    private static final class Lms extends YcbcrModel {
        /// Intensity/opponent signals → non-linear L'M'S'.
        private final double[] toCones;
        /// Linear LMS → linear RGB.
        private final double[] toRgb;
        private final TransferFunction function;

        /// Both matrices are the forward ones, row major in units of 1/4096.
        Lms(double[] opponent, double[] cones, TransferFunction function) {
            this.toCones = invert(opponent);
            // Each row of both cone matrices sums to 4096, so RGB 1, 1, 1 gives LMS 1, 1, 1, and
            // the inverse maps equal cones back to grey.
            this.toRgb = invert(cones);
            this.function = function;
        }

        @Override
        public void toRgb(double i, double c1, double c2, double[] rgb) {
            // Each cone is first recovered as a PQ- or HLG-coded value, then decoded to linear
            // light before the RGB matrix is applied.
            double l = function.decode(toCones[0] * i + toCones[1] * c1 + toCones[2] * c2);
            double m = function.decode(toCones[3] * i + toCones[4] * c1 + toCones[5] * c2);
            double s = function.decode(toCones[6] * i + toCones[7] * c1 + toCones[8] * c2);
            for (int c = 0; c < 3; c++) {
                // Row c of the inverted cone matrix gives linear channel c, which is then coded
                // with the same transfer that the cones used.
                rgb[c] = function.encode(toRgb[3 * c] * l + toRgb[3 * c + 1] * m + toRgb[3 * c + 2] * s);
            }
        }

        /// Inverse of a row-major 3×3 matrix given in 1/4096 units.
        private static double[] invert(double[] m) {
            // Dividing by 4096 first makes the inverse come out in plain units; a row 2048, 2048,
            // 0 becomes 0.5, 0.5, 0.
            double a = m[0] / 4096;
            double b = m[1] / 4096;
            double c = m[2] / 4096;
            double d = m[3] / 4096;
            double e = m[4] / 4096;
            double f = m[5] / 4096;
            double g = m[6] / 4096;
            double h = m[7] / 4096;
            double k = m[8] / 4096;
            // These are the cofactors of the first row; the whole inverse is the adjugate divided
            // by the determinant built from them.
            double ca = e * k - f * h;
            double cb = f * g - d * k;
            double cc = d * h - e * g;
            double det = a * ca + b * cb + c * cc;
            return new double[]{
                    ca / det, (c * h - b * k) / det, (b * f - c * e) / det,
                    cb / det, (a * k - c * g) / det, (c * d - a * f) / det,
                    cc / det, (b * g - a * h) / det, (a * e - b * d) / det};
        }
    }
}
