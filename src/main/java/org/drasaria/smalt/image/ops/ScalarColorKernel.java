/*
 * Converts one row of planar luma and chroma samples, or of gray samples, into interleaved
 * four-byte pixels, one column at a time. Each public entry point forwards to a range method over
 * all columns, and each range method can also convert any slice of a row. Per-pixel colour math is
 * done by a Converter taken from the ColorMatrix: it multiplies by fixed-point coefficients,
 * shifts right by 16 and clamps to 0 to 255. Chroma modes 2 and 3 interpolate chroma between
 * neighbouring samples, and mode 3 also blends two chroma rows.
 */
package org.drasaria.smalt.image.ops;

/// The scalar [ColorKernel]: plain per-column row conversions.
final class ScalarColorKernel implements ColorKernel {

    @Override
    public void yuvToRgba(
        byte[] y, int yOffset,
        byte[] u, byte[] v, int chromaOffset, int chromaOffset2,
        byte[] alpha, int alphaOffset,
        byte[] interleaved, int interleavedOffset,
        int width, int chromaMode, ColorMatrix matrix
    ) {
        // The whole row is the range from column 0 up to width.
        yuvToRgbaRange(y, yOffset, u, v, chromaOffset, chromaOffset2, alpha, alphaOffset, interleaved, interleavedOffset, width, chromaMode, matrix, 0, width);
    }

    /// Columns `[firstColumn, end)` of the [ColorKernel#yuvToRgba contract][ColorKernel].
    /// Every chroma mode resolves a column from the untouched rows, so the
    /// columns are independent and any range is exact.
    void yuvToRgbaRange(
        byte[] y, int yOffset,
        byte[] u, byte[] v, int chromaOffset, int chromaOffset2,
        byte[] alpha, int alphaOffset,
        byte[] interleaved, int interleavedOffset,
        int width, int chromaMode, ColorMatrix matrix,
        int firstColumn, int end
    ) {
        // The chroma sample count rounds up, so width 5 gives 3. Modes 2 and 3 use it to clamp the
        // right neighbour to the last sample.
        int chromaWidth = (width + 1) >> 1;
        Converter converter = matrix.converter;
        // The mode is checked before any loop runs, so an unknown mode throws even when the range
        // is empty.
        switch (chromaMode) {
            // One chroma sample per column, at the same index as the luma sample. Each pixel takes
            // four bytes, so column x writes at x << 2. A null alpha plane writes an opaque 255.
            case 0 -> {
                for (int x = firstColumn; x < end; x++) {
                    converter.store(interleaved, interleavedOffset + (x << 2),
                        y[yOffset + x] & 0xFF, u[chromaOffset + x] & 0xFF, v[chromaOffset + x] & 0xFF,
                        alpha == null ? 0xFF : alpha[alphaOffset + x] & 0xFF);
                }
            }
            case 1 -> {
                for (int x = firstColumn; x < end; x++) {
                    // Two columns share one chroma sample, so columns 4 and 5 both read sample 2.
                    int chroma = chromaOffset + (x >> 1);
                    converter.store(interleaved, interleavedOffset + (x << 2),
                        y[yOffset + x] & 0xFF, u[chroma] & 0xFF, v[chroma] & 0xFF,
                        alpha == null ? 0xFF : alpha[alphaOffset + x] & 0xFF);
                }
            }
            case 2 -> {
                for (int x = firstColumn; x < end; x++) {
                    int pair = x >> 1;
                    int cb, cr;
                    // Even columns weight their own sample 3:1 against the left neighbour, and odd
                    // columns against the right one. For example, column 4 with u[2]=100 and
                    // u[1]=60 gives (300+60+1)>>2 = 90. At column 0 the neighbour is the sample
                    // itself, which returns u[0] unchanged.
                    if ((x & 1) == 0) {
                        int previous = pair > 0 ? pair - 1 : 0;
                        cb = (3 * (u[chromaOffset + pair] & 0xFF) + (u[chromaOffset + previous] & 0xFF) + 1) >> 2;
                        cr = (3 * (v[chromaOffset + pair] & 0xFF) + (v[chromaOffset + previous] & 0xFF) + 1) >> 2;
                    } else {
                        // An odd column adds 2 instead of 1 before the shift, so its rounding
                        // differs from an even column's.
                        int next = pair + 1 < chromaWidth ? pair + 1 : chromaWidth - 1;
                        cb = (3 * (u[chromaOffset + pair] & 0xFF) + (u[chromaOffset + next] & 0xFF) + 2) >> 2;
                        cr = (3 * (v[chromaOffset + pair] & 0xFF) + (v[chromaOffset + next] & 0xFF) + 2) >> 2;
                    }
                    converter.store(interleaved, interleavedOffset + (x << 2),
                        y[yOffset + x] & 0xFF, cb, cr, alpha == null ? 0xFF : alpha[alphaOffset + x] & 0xFF);
                }
            }
            case 3 -> {
                for (int x = firstColumn; x < end; x++) {
                    int pair = x >> 1;
                    // On even columns `previous` holds the left neighbour, and on odd columns it
                    // holds the right one, clamped at both ends as in mode 2.
                    int previous = (x & 1) == 0 ? (pair > 0 ? pair - 1 : 0) : (pair + 1 < chromaWidth ? pair + 1 : chromaWidth - 1);
                    int bias = (x & 1) == 0 ? 8 : 7;
                    // The horizontal 3:1 weight and columnSum's vertical 3:1 weight add up to 16,
                    // hence >> 4. With every sample at 100: (1200+400+8)>>4 = 100.
                    int cb = (3 * columnSum(u, chromaOffset, chromaOffset2, pair)
                        + columnSum(u, chromaOffset, chromaOffset2, previous) + bias) >> 4;
                    int cr = (3 * columnSum(v, chromaOffset, chromaOffset2, pair)
                        + columnSum(v, chromaOffset, chromaOffset2, previous) + bias) >> 4;
                    converter.store(interleaved, interleavedOffset + (x << 2),
                        y[yOffset + x] & 0xFF, cb, cr, alpha == null ? 0xFF : alpha[alphaOffset + x] & 0xFF);
                }
            }
            default -> throw new IllegalArgumentException("unknown chroma mode " + chromaMode);
        }
    }

    /// One column's chroma from two rows, weighted 3:1 towards `rowA`.
    private static int columnSum(byte[] plane, int rowA, int rowB, int x) {
        // `rowA` and `rowB` are row offsets into the same plane, so the weighted sum of two values
        // in 0 to 255 lies in 0 to 1020.
        return 3 * (plane[rowA + x] & 0xFF) + (plane[rowB + x] & 0xFF);
    }

    /// The matrix's fixed-point terms per output channel: `store` converts
    /// one `y`, `u`, `v` triple and writes one interleaved pixel.
    static final class Converter {
        private final int ry, ru, rv, rk;
        private final int gy, gu, gv, gk;
        private final int by, bu, bv, bk;
        /**
         * The coefficients are copied into fields once, so `store` reads no arrays for each pixel.
         */
        Converter(ColorMatrix matrix) {
            ry = matrix.ir[0]; ru = matrix.ir[1]; rv = matrix.ir[2]; rk = matrix.ik[0];
            gy = matrix.ig[0]; gu = matrix.ig[1]; gv = matrix.ig[2]; gk = matrix.ik[1];
            by = matrix.ib[0]; bu = matrix.ib[1]; bv = matrix.ib[2]; bk = matrix.ik[2];
        }
        void store(byte[] interleaved, int offset, int y, int u, int v, int a) {
            // A sum below zero or a shifted value above 255 is clamped, so out-of-gamut colours
            // saturate instead of wrapping when cast to byte.
            interleaved[offset] = (byte) clamp((ry * y + ru * u + rv * v + rk) >> 16);
            interleaved[offset + 1] = (byte) clamp((gy * y + gu * u + gv * v + gk) >> 16);
            interleaved[offset + 2] = (byte) clamp((by * y + bu * u + bv * v + bk) >> 16);
            // Alpha is written as given, with no conversion.
            interleaved[offset + 3] = (byte) a;
        }
    }

    /**
     * Negative values become 0 and values above 255 become 255, so clamp(300) = 255.
     */
    static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    @Override
    public void grayToRgba(
        byte[] gray, int grayOffset,
        byte[] alpha, int alphaOffset,
        byte[] interleaved, int interleavedOffset,
        int width, ColorMatrix matrix
    ) {
        grayToRgbaRange(gray, grayOffset, alpha, alphaOffset, interleaved, interleavedOffset, matrix, 0, width);
    }

    /// Columns `[firstColumn, end)` of the [ColorKernel#grayToRgba contract][ColorKernel].
    void grayToRgbaRange(
        byte[] gray, int grayOffset,
        byte[] alpha, int alphaOffset,
        byte[] interleaved, int interleavedOffset,
        ColorMatrix matrix, int firstColumn, int end
    ) {
        // Gray is one multiply-add per column, then the same byte goes to red, green and blue.
        for (int x = firstColumn; x < end; x++) {
            byte channel = (byte) clamp(((gray[grayOffset + x] & 0xFF) * matrix.grayScale + matrix.grayConstant) >> 16);
            int destination = interleavedOffset + (x << 2);
            interleaved[destination] = channel;
            interleaved[destination + 1] = channel;
            interleaved[destination + 2] = channel;
            // The alpha byte is copied unchanged, and a null alpha plane gives an opaque 255.
            interleaved[destination + 3] = alpha == null ? (byte) 0xFF : alpha[alphaOffset + x];
        }
    }
}
