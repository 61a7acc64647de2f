/*
 * Precomputes fixed-point tables for a shaper-matrix-shaper transform and runs 8-bit pixels
 * through the shared kernel. The constructor samples each input curve at 256 points and each
 * output curve at 16385 points, rounds the matrix and offset to 14 fractional bits, and packs
 * everything into one immutable Tables. Each apply call reuses one scratch buffer across strips.
 */
package org.drasaria.smalt.image.color;

/**
 * A shaper-matrix-shaper as one fixed-point pass: three {@code 256}-entry input curves in {@code 15.14},
 * the matrix and the offset rounded to {@code 15.14}, and three {@code 16385}-entry 8-bit output curves.
 * Pixels are processed in strips of 64.
 */
final class MatShaperEngine implements ColorEngine {

    private final MatShaperKernel.Tables tables;

    MatShaperEngine(ToneCurve[] curves1, double[] matrix, double[] offset, ToneCurve[] curves2) {
        var in = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 256; i++) {
                float v = curves1[c].evaluate((float) (i / 255.0));
                // Values at or above 131072 become Integer.MAX_VALUE, because 131072 × 16384 =
                // 2^31 would overflow an int.
                in[c][i] = v < 131072.0 ? toFixed14(v) : Integer.MAX_VALUE;
            }
        }
        var out = new byte[3][16385];
        for (int c = 0; c < 3; c++) {
            // Entry i stands for i/16384, so the 16385 entries cover 0 to 1 inclusive.
            for (int i = 0; i < 16385; i++) {
                float v = curves2[c].evaluate((float) (i / 16384.0));
                if (v < 0) v = 0;
                if (v > 1) v = 1;
                out[c][i] = (byte) ColorMath.wordToByte(ColorMath.saturateWord(v * 65535.0));
            }
        }
        var m = new int[9];
        for (int i = 0; i < 9; i++) m[i] = toFixed14(matrix[i]);
        var off = new int[3];
        if (offset != null) {
            for (int i = 0; i < 3; i++) off[i] = toFixed14(offset[i]);
        }
        tables = new MatShaperKernel.Tables(in[0], in[1], in[2], m, off, out[0], out[1], out[2]);
    }

    private static int toFixed14(double v) {
        // Rounds half up, for example 1/3 gives 5461.33 + 0.5, floored to 5461.
        return (int) Math.floor(v * 16384.0 + 0.5);
    }

    @Override
    public void apply(byte[] src, int offset, int stride, byte[] dst, int dstOffset, int dstStride, int count) {
        var buffer = new int[384]; // scratch space for one strip of 64 pixels.
        var kernel = MatShaperKernel.INSTANCE;
        for (int done = 0; done < count; done += 64) {
            // For count 100 this gives strips of 64 and 36; both offsets advance by whole strides.
            int n = Math.min(64, count - done);
            kernel.apply(src, offset + done * stride, stride, dst, dstOffset + done * dstStride, dstStride,
                n, tables, buffer);
        }
    }

    @Override
    public void apply(short[] src, int offset, int stride, short[] dst, int dstOffset, int dstStride, int count) {
        throw new IllegalStateException("8-bit engine");
    }
}
