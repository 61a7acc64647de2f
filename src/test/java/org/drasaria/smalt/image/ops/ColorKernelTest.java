/*
 * Runs the vector colour kernel and the scalar one on the same random rows and requires
 * byte-identical RGBA output from both. The loops cover four matrices, every range, widths 1 to
 * 80, rows with and without alpha, chroma modes 0 to 3, and the gray path. The test is skipped
 * when the boot layer lacks jdk.incubator.vector.
 */
package org.drasaria.smalt.image.ops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Random;

import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.junit.jupiter.api.Test;

/// The vector YUV kernels against the scalar ones, on the same rows.
class ColorKernelTest {

    @Test
    void vectorKernelsMatchScalar() {
        assumeTrue(ModuleLayer.boot().findModule("jdk.incubator.vector").isPresent(), "no vector module");
        ColorKernel scalar = new ScalarColorKernel();
        ColorKernel vector = VectorColorKernel.create();
        // A fixed seed gives the same random rows on every run, so a mismatch can be reproduced.
        Random random = new Random(9);
        // YCgCo has no standard shape and takes the scalar route inside the vector kernel.
        MatrixCoefficients[] matrices = {MatrixCoefficients.BT601, MatrixCoefficients.BT709,
                MatrixCoefficients.BT2020_NCL, MatrixCoefficients.YCGCO};
        for (MatrixCoefficients coefficients : matrices) {
            for (ColorRange range : ColorRange.values()) {
                ColorMatrix matrix = ColorMatrix.of(coefficients, range);
                // Every width from 1 to 80 is tried, including lengths that no lane count divides,
                // so both short rows and leftover tail samples get compared.
                for (int width = 1; width <= 80; width++) {
                    // Offsets into the arrays keep the row starts away from index 0.
                    int off = 3;
                    byte[] y = bytes(random, off + width);
                    // Chroma rows hold 2 × (off + width) bytes. This leaves the second row used by
                    // mode 3, which starts at off + width, a full width of samples, since off +
                    // 2·width ≤ 2·(off + width).
                    byte[] u = bytes(random, 2 * (off + width));
                    byte[] v = bytes(random, 2 * (off + width));
                    byte[] alpha = bytes(random, off + width);
                    for (boolean withAlpha : new boolean[]{false, true}) {
                        byte[] a = withAlpha ? alpha : null;
                        for (int mode = 0; mode <= 3; mode++) {
                            // Mode 3 blends the chroma row at off with the one after it.
                            int far = mode == 3 ? off + width : off;
                            // Output starts at byte off × 4 = 12 in a freshly zeroed buffer, so
                            // comparing the whole arrays also checks that neither kernel writes
                            // before its start.
                            byte[] expected = new byte[off * 4 + 4 * width];
                            byte[] actual = new byte[off * 4 + 4 * width];
                            scalar.yuvToRgba(y, off, u, v, off, far, a, off, expected, off * 4, width, mode, matrix);
                            vector.yuvToRgba(y, off, u, v, off, far, a, off, actual, off * 4, width, mode, matrix);
                            assertArrayEquals(expected, actual, coefficients + " " + range + " mode " + mode
                                    + " width " + width + " alpha " + withAlpha);
                        }
                        // Fresh buffers for the gray path, so bytes left over from the modes above
                        // cannot hide a difference.
                        byte[] expected = new byte[off * 4 + 4 * width];
                        byte[] actual = new byte[off * 4 + 4 * width];
                        scalar.grayToRgba(y, off, a, off, expected, off * 4, width, matrix);
                        vector.grayToRgba(y, off, a, off, actual, off * 4, width, matrix);
                        assertArrayEquals(expected, actual, coefficients + " " + range + " gray width " + width);
                    }
                }
            }
        }
    }

    private static byte[] bytes(Random random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
