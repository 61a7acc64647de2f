package org.drasaria.smalt.image.jxl.internal.vardct;

/**
 * The 27 VarDCT transform types, with their block footprints, coefficient-order ids and
 * dequantization-matrix sets.
 */
public final class TransformType {

    /**
     * Footprints are counted in 8×8 blocks, so type 0 covers one block.
     */
    private static final int[] WIDTH = {1, 1, 1, 1, 2, 4, 1, 2, 1, 4, 2, 4, 1, 1, 1, 1, 1, 1, 8, 4, 8, 16,
            8, 16, 32, 16, 32};
    private static final int[] HEIGHT = {1, 1, 1, 1, 2, 4, 2, 1, 4, 1, 4, 2, 1, 1, 1, 1, 1, 1, 8, 8, 4, 16,
            16, 8, 32, 32, 16};
    /** The coefficient-order id (0..12) of each transform type. */
    private static final int[] ORDER = {0, 1, 1, 1, 2, 3, 4, 4, 5, 5, 6, 6, 1, 1, 1, 1, 1, 1,
            7, 8, 8, 9, 10, 10, 11, 12, 12};
    /** The dequantization-matrix set (0..16) of each transform type. */
    private static final int[] MATRIX = {0, 1, 2, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 10,
            10, 11, 12, 12, 13, 14, 14, 15, 16, 16};
    /** Per-matrix-set block footprints. */
    private static final int[] MATRIX_WIDTH = {8, 8, 8, 8, 16, 32, 16, 32, 32, 8, 8, 64,
            64, 128, 128, 256, 256};
    /**
     * Matrix sets are in pixels and always at least as wide as tall. Types 6 (1×2 blocks) and 7
     * (2×1 blocks) both use set 6, which is 16×8.
     */
    private static final int[] MATRIX_HEIGHT = {8, 8, 8, 8, 16, 32, 8, 8, 16, 8, 8, 64,
            32, 128, 64, 256, 128};

    public static int width(int type) {
        return WIDTH[type];
    }

    public static int height(int type) {
        return HEIGHT[type];
    }

    public static int order(int type) {
        return ORDER[type];
    }

    public static int matrix(int type) {
        return MATRIX[type];
    }

    public static int matrixWidth(int set) {
        return MATRIX_WIDTH[set];
    }

    public static int matrixHeight(int set) {
        return MATRIX_HEIGHT[set];
    }

    /** Whether the HF coefficients of this transform are read transposed. */
    public static boolean needsTranspose(int type) {
        // These types are read untransposed even though they are square.
        if (type == 1 || type == 2 || type == 3
                || type == 12 || type == 13 || (type >= 14 && type <= 17)) {
            return false;
        }
        // Any other square type returns true, e.g. type 0, as do taller-than-wide types such as 6.
        // Wider ones such as 7 return false.
        return HEIGHT[type] >= WIDTH[type];
    }

}
