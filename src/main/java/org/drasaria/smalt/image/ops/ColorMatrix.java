package org.drasaria.smalt.image.ops;

import java.util.Optional;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.internal.color.LumaWeights;

/// Fixed-point colour transform of 16.16, resolved from [MatrixCoefficients] and
/// [ColorRange] and cached per pair. [#forward] codes YUV from RGB, [#inverse] RGB
/// from YUV.
final class ColorMatrix {

    /**
     * Cache slot = matrix ordinal × RANGES + range ordinal.
     */
    private static final int RANGES = ColorRange.values().length;

    /// Flat `matrix × range` cache, filled on demand.
    private static final ColorMatrix[] BUILT =
            new ColorMatrix[MatrixCoefficients.values().length * RANGES];

    /// Forward 16.16 coefficients, one row each for the codes y, u and v, in RGB column
    /// order.
    final int[] fy;
    final int[] fu;
    final int[] fv;

    /// Forward constants per code, in y, u, v order: the 16.16 offset plus rounding.
    final int[] fk;

    /// Inverse 16.16 coefficients per component, in R, G, B order.
    final int[] ir;
    final int[] ig;
    final int[] ib;

    /// Inverse constants per component: 32768 minus the weighted offset sums.
    final int[] ik;

    /// Scalar converter built from these coefficients.
    final ScalarColorKernel.Converter converter;

    /// Whether the inverse has the standard YCbCr shape: equal luma gains for R, G and B,
    /// no u term in red and no v term in blue.
    final boolean standard;

    /// 16.16 gain from a luma code to an 8-bit gray value.
    final int grayScale;

    /// 16.16 gray constant: rounding minus the scaled luma offset.
    final int grayConstant;


    /// Exact RGB → YUV rows.
    final double[][] forward;

    /// Exact YUV → RGB rows `[r, g, b][y, u, v]`.
    final double[][] inverse;

    /// The matrix coefficients this transform was built for.
    final MatrixCoefficients matrix;

    /// The range this transform was built for.
    final ColorRange range;

    /// Per-code span on the 0..255 scale.
    final double[] scales;

    /// Per-code offset on the 0..255 scale.
    final int[] offsets;

    private ColorMatrix(MatrixCoefficients matrix,
                        ColorRange range,
                        double[][] m,
                        int[] o,
                        double[] scales) {
        this.matrix = matrix;
        this.range = range;
        this.offsets = o;
        this.scales = scales;
        // BT.601 full range uses fixed integer tables. The luma row 19595, 38470, 7471 is 0.299,
        // 0.587, 0.114 scaled by 65536, and it sums to exactly 65536.
        boolean jpeg = matrix == MatrixCoefficients.BT601 && range == ColorRange.FULL;
        this.fy = jpeg ? new int[]{19595, 38470, 7471} : forwardRow(m[0]);
        this.fu = jpeg ? new int[]{-11059, -21709, 32768} : forwardRow(m[1]);
        this.fv = jpeg ? new int[]{32768, -27439, -5329} : forwardRow(m[2]);
        // Luma adds half a unit for rounding. Chroma adds half a unit minus one 16.16 step. For
        // limited luma, 16 << 16 plus 32768 gives 1081344.
        this.fk = new int[]{(o[0] << 16) + (1 << 15),
                (o[1] << 16) + (1 << 15) - 1, (o[2] << 16) + (1 << 15) - 1};

        this.forward = m;
        double[][] inverse = invert(m);
        this.inverse = inverse;
        this.ir = jpeg ? new int[]{65536, 0, 91881} : fixedRow(inverse[0]);
        this.ig = jpeg ? new int[]{65536, -22554, -46802} : fixedRow(inverse[1]);
        this.ib = jpeg ? new int[]{65536, 116130, 0} : fixedRow(inverse[2]);
        // RGB = (row · codes + ik) >> 16. For BT.601 full range, ir's constant is 32768 − 91881 ×
        // 128 = −11728000.
        this.ik = new int[]{inverseConstant(ir, o), inverseConstant(ig, o), inverseConstant(ib, o)};
        this.converter = new ScalarColorKernel.Converter(this);
        this.standard = ir[0] == ig[0] && ig[0] == ib[0] && ir[1] == 0 && ib[2] == 0;

        // The gray path ignores chroma. Limited range gives grayScale 76309 and grayConstant
        // −1188176, so luma 16 maps to 0.
        int lumaScale = range == ColorRange.FULL ? 255 : 219;
        this.grayScale = (int) Math.round(255.0 / lumaScale * 65536.0);
        this.grayConstant = (1 << 15) - grayScale * (range == ColorRange.FULL ? 0 : 16);
    }

    /// Resolves coefficients of a colour description.
    static ColorMatrix of(ColorInfo color) {
        return of(color.matrix(), color.range());
    }

    /// Resolves coefficients of a matrix and a range.
    static ColorMatrix of(MatrixCoefficients matrix, ColorRange range) {
        // The key uses the matrix as passed, not its effective value, so aliases get separate
        // entries.
        int index = matrix.ordinal() * RANGES + range.ordinal();
        ColorMatrix built = BUILT[index];
        if (built == null) {
            built = build(matrix, range);
            BUILT[index] = built;
        }
        return built;
    }

    private static ColorMatrix build(MatrixCoefficients matrix, ColorRange range) {
        MatrixCoefficients resolved = matrix.effective();
        Optional<LumaWeights> standard = LumaWeights.of(resolved);
        if (standard.isPresent()) {
            // BT470BG has BT.601 weights. It is rebuilt as BT601 so the constructor's BT.601
            // full-range tables apply to it as well.
            return standard(resolved == MatrixCoefficients.BT470BG
                    ? MatrixCoefficients.BT601 : resolved, range, standard.get());
        }
        boolean full = range == ColorRange.FULL;
        // Limited-range luma spans 219 of the 255 codes (16..235). Chroma spans 224.
        double lumaScale = (full ? 255.0 : 219.0) / 255.0;
        int lumaOffset = full ? 0 : 16;
        return switch (resolved) {
            // YCgCo: y = (r + 2g + b) / 4, cg = (2g - r - b) / 4, co = (r - b) / 2
            case YCGCO -> new ColorMatrix(matrix, range,
                    new double[][]{
                            {lumaScale / 4, lumaScale / 2, lumaScale / 4},
                            {-lumaScale / 4, lumaScale / 2, -lumaScale / 4},
                            {lumaScale / 2, 0, -lumaScale / 2}
                    },
                    new int[]{lumaOffset, 128, 128},
                    new double[]{255.0 * lumaScale, 255.0 * lumaScale, 255.0 * lumaScale});
            // Identity (GBR): y = g, u = b, v = r, all with the luma offset
            case IDENTITY -> new ColorMatrix(matrix, range,
                    new double[][]{
                            {0, lumaScale, 0},
                            {0, 0, lumaScale},
                            {lumaScale, 0, 0}
                    },
                    new int[]{lumaOffset, lumaOffset, lumaOffset},
                    new double[]{255.0 * lumaScale, 255.0 * lumaScale, 255.0 * lumaScale});
            // Matrices with no Kr/Kb weights, other than YCGCO and IDENTITY, are decoded by
            // CicpColor instead.
            default -> throw new MediaException.Unsupported("matrix " + matrix.name().toLowerCase(),
                    "the " + matrix + " matrix coefficients have no fixed-point coefficients");
        };
    }

    /// Derives a Kr/Kb description's exact rows.
    private static ColorMatrix standard(MatrixCoefficients matrix,
                                        ColorRange range,
                                        LumaWeights w) {
        double kr = w.kr();
        double kb = w.kb();
        boolean full = range == ColorRange.FULL;
        double lumaScale = (full ? 255.0 : 219.0) / 255.0;
        double chromaScale = (full ? 255.0 : 224.0) / 255.0;
        double kg = w.kg();
        // Dividing by 2(1 − Kb) keeps Cb within ±0.5 before scaling. For BT.601, Kb = 0.114 gives
        // 1.772.
        double cb = 2 * (1 - kb);
        double cr = 2 * (1 - kr);
        return new ColorMatrix(matrix, range,
                new double[][]{
                        {lumaScale * kr, lumaScale * kg, lumaScale * kb},
                        {chromaScale * (-kr / cb), chromaScale * (-kg / cb), chromaScale * 0.5},
                        {chromaScale * 0.5, chromaScale * (-kg / cr), chromaScale * (-kb / cr)}
                },
                new int[]{full ? 0 : 16, 128, 128},
                new double[]{255.0 * lumaScale, 255.0 * chromaScale, 255.0 * chromaScale});
    }

    /// Rounds a forward row to 16.16, with the middle coefficient adjusted so the fixed
    /// row sums to the rounded sum of the exact weights.
    private static int[] forwardRow(double[] weights) {
        int[] fixed = fixedRow(weights);
        // Keeping the fixed row sum equal to the rounded exact sum keeps greys exact. A full-range
        // luma row sums to 65536, so white stays 255. Chroma rows sum to 0, so greys get zero
        // chroma.
        long sum = Math.round((weights[0] + weights[1] + weights[2]) * 65536.0);
        fixed[1] = (int) (sum - fixed[0] - fixed[2]);
        return fixed;
    }

    /// Rounds one row to 16.16 fixed point.
    private static int[] fixedRow(double[] weights) {
        int[] fixed = new int[3];
        for (int i = 0; i < 3; i++) {
            fixed[i] = (int) Math.round(weights[i] * 65536.0);
        }
        return fixed;
    }

    /// An inverse constant: 32768 minus the offsets weighted by the row.
    private static int inverseConstant(int[] row, int[] offsets) {
        return (1 << 15) - row[0] * offsets[0] - row[1] * offsets[1] - row[2] * offsets[2];
    }

    /// Inverts a 3×3 matrix, clamping the float noise below 1e-9 to exact zeros.
    private static double[][] invert(double[][] r) {
        double a = r[0][0];
        double b = r[0][1];
        double c = r[0][2];
        double d = r[1][0];
        double e = r[1][1];
        double f = r[1][2];
        double g = r[2][0];
        double h = r[2][1];
        double i = r[2][2];
        // Cofactors of the first row, reused both for the determinant and for the inverse's first
        // column.
        double ca = e * i - f * h;
        double cb = -(d * i - f * g);
        double cc = d * h - e * g;
        double det = a * ca + b * cb + c * cc;
        double[][] inverse = {
                {ca / det, -(b * i - c * h) / det, (b * f - c * e) / det},
                {cb / det, (a * i - c * g) / det, -(a * f - c * d) / det},
                {cc / det, -(a * h - b * g) / det, (a * e - b * d) / det}
        };
        // Entries that are zero in exact arithmetic, such as red's Cb weight, come out as tiny
        // residues. They are set to true zeros.
        for (double[] row : inverse) {
            for (int j = 0; j < 3; j++) {
                if (Math.abs(row[j]) < 1e-9) {
                    row[j] = 0;
                }
            }
        }
        return inverse;
    }
}
