package org.drasaria.smalt.image.color;

/// Small colorimetry: Bradford chromatic adaptation in CIE XYZ, RGB to {@code D50} primary matrices, CIELAB and
/// saturating fixed point rounding.
///
/// All matrices are row major linear algebra over {@code double[9]}; vectors are {@code double[3]}.
final class ColorMath {

    /// Bradford cone response matrix.
    private static final double[] BRADFORD = {
            0.8951, 0.2664, -0.1614,
            -0.7502, 1.7135, 0.0367,
            0.0389, -0.0685, 1.0296,
    };

    /// ICC profile connection space illuminant (CIE {@code D50}) in XYZ with {@code Y = 1}.
    static double[] d50() {
        // A fresh array on each call, so callers may change it.
        return new double[]{0.9642, 1.0, 0.8249};
    }

    static double[] identity() {
        return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    static double[] multiply(double[] a, double[] b) {
        double[] r = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row major product, so apply(multiply(a, b), v) equals apply(a, apply(b, v)).
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        return r;
    }

    /// Inverts a 3x3 matrix; {@code null} when singular.
    static double[] invert(double[] m) {
        double c00 = m[4] * m[8] - m[5] * m[7];
        double c01 = m[3] * m[8] - m[5] * m[6];
        double c02 = m[3] * m[7] - m[4] * m[6];
        double det = m[0] * c00 - m[1] * c01 + m[2] * c02;
        // Magnitudes below 1e-4 count as singular, not only exact zero.
        if (Math.abs(det) < 1e-4) {
            return null;
        }
        return new double[]{
                c00 / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
                -c01 / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
                c02 / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det,
        };
    }

    static double[] apply(double[] m, double[] v) {
        return new double[]{
                m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
                m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
                m[6] * v[0] + m[7] * v[1] + m[8] * v[2],
        };
    }

    static boolean isIdentity(double[] m) {
        for (int i = 0; i < 9; i++) {
            double expected = i % 4 == 0 ? 1 : 0;
            // Indices 0, 4 and 8 are the diagonal; the tolerance is one 16 bit step.
            if (Math.abs(m[i] - expected) >= 1 / 65535.0) {
                return false;
            }
        }
        return true;
    }

    /// Bradford chromatic adaptation matrix between two white points (XYZ); {@code null} when degenerate.
    static double[] bradford(double[] sourceWhite, double[] destinationWhite) {
        double[] cone = invert(BRADFORD);
        if (cone == null) {
            return null;
        }
        double[] source = apply(BRADFORD, sourceWhite);
        double[] destination = apply(BRADFORD, destinationWhite);
        // A near zero cone response of the source white would blow up the scale factors.
        if (Math.abs(source[0]) < 1e-4 || Math.abs(source[1]) < 1e-4 || Math.abs(source[2]) < 1e-4) {
            return null;
        }
        double[] scale = {
                destination[0] / source[0], 0, 0,
                0, destination[1] / source[1], 0,
                0, 0, destination[2] / source[2],
        };
        // Into cone space, scale each cone by destination over source, then back to XYZ.
        return multiply(cone, multiply(scale, BRADFORD));
    }

    /// xyY white point to CIE XYZ with {@code Y = 1}.
    static double[] xyToXyz(double x, double y) {
        return new double[]{x / y, 1, (1 - x - y) / y};
    }

    /// Builds the {@code RGB} (linear) to {@code D50}-adapted CIE XYZ matrix from primary chromaticities and a white
    /// point; {@code null} when degenerate.
    ///
    /// Each primary is scaled so that {@code RGB = (1, 1, 1)} maps to the white point, then Bradford adapted to
    /// {@code D50}.
    static double[] rgbToD50(double[] red, double[] green, double[] blue, double[] white) {
        double[] p = {
                red[0], green[0], blue[0],
                red[1], green[1], blue[1],
                1 - red[0] - red[1], 1 - green[0] - green[1], 1 - blue[0] - blue[1],
        };
        double[] pInverse = invert(p);
        if (pInverse == null || white[1] == 0) {
            return null;
        }
        double[] whiteXyz = xyToXyz(white[0], white[1]);
        // Solves p * s = white, so the columns scaled by s add up to the white point and RGB (1,
        // 1, 1) maps to white.
        double[] s = apply(pInverse, whiteXyz);
        double[] scale = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                scale[row * 3 + col] = s[col] * p[row * 3 + col];
            }
        }
        double[] adaptation = bradford(whiteXyz, d50());
        return adaptation == null ? null : multiply(adaptation, scale);
    }

    // CIELAB forward and inverse, /D50.

    static double labForward(double t) {
        // limit is (6/29)^3, 7.787 is (29/6)^2 / 3 and 0.1379 is 4/29; both branches give 6/29 at
        // the limit.
        double limit = 0.008856451679035631;
        return t <= limit
                ? 7.787037037037037 * t + 0.13793103448275862
                : StrictMath.pow(t, 0.3333333333333333);
    }

    /**
     * 0.2069 is 6/29 and 0.1284 is 3 * (6/29)^2, the inverse of labForward.
     */
    static double labInverse(double f) {
        return f <= 0.20689655172413793
                ? 0.12841854934601665 * (f - 0.13793103448275862)
                : f * f * f;
    }

    /// CIE XYZ ({@code D50}) to CIELAB.
    static double[] xyzToLab(double[] xyz) {
        double fx = labForward(xyz[0] / 0.9642);
        double fy = labForward(xyz[1] / 1.0);
        double fz = labForward(xyz[2] / 0.8249);
        // The D50 white gives L = 100 and a = b = 0.
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    /// CIELAB to CIE XYZ ({@code D50}).
    static double[] labToXyz(double[] lab) {
        double fy = (lab[0] + 16) / 116;
        double fx = fy + 0.002 * lab[1];
        double fz = fy - 0.005 * lab[2];
        return new double[]{labInverse(fx) * 0.9642, labInverse(fy), labInverse(fz) * 0.8249};
    }

    /// Rounds a value to the nearest integer, saturating to {@code [0, 65535]}.
    static int saturateWord(double v) {
        double x = v + 0.5;
        if (x <= 0) {
            return 0;
        }
        if (x >= 65535) {
            return 65535;
        }
        // x - 32767 stays within (-32767, 32768), where quickFloor keeps its precision; adding
        // 32767 back is exact.
        return quickFloor(x - 32767) + 32767;
    }

    static int quickFloor(double v) {
        // Near 1.5 * 2^36 doubles are spaced 2^-16 apart, so the add and subtract snaps v to a
        // multiple of 2^-16: 2.999999 floors to 3.
        final double magic = (1L << 36) * 1.5;

        return (int) Math.floor(v + magic - magic);
    }

    /// Unsigned 16 bit word to an 8 bit {@code word / 65535 * 255} byte, rounded.
    static int wordToByte(int word) {
        // 65281 * 257 = 2^24 + 1 and 0x800000 is half of 2^24, so this is word / 257 rounded: 257
        // gives 1, 128 gives 0, 65535 gives 255.
        return (int) ((((word & 0xffffL) * 65281 + 0x800000) >>> 24) & 0xff);
    }
}
