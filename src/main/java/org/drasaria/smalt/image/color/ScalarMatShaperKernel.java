package org.drasaria.smalt.image.color;

/**
 * The scalar {@link MatShaperKernel}: one pixel at a time with fixed-point matrix arithmetic.
 */
final class ScalarMatShaperKernel implements MatShaperKernel {
    @Override
    public void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int count, Tables tables, int[] scratch) {
        int[] red = tables.red();
        int[] green = tables.green();
        int[] blue = tables.blue();
        int[] m = tables.matrix();
        int[] o = tables.offset();
        int m00 = m[0], m01 = m[1], m02 = m[2];
        int m10 = m[3], m11 = m[4], m12 = m[5];
        int m20 = m[6], m21 = m[7], m22 = m[8];
        // Half of 1 << 14 is folded into the offsets for rounding.
        int k0 = o[0] + 8192, k1 = o[1] + 8192, k2 = o[2] + 8192;
        byte[] redOut = tables.redOut();
        byte[] greenOut = tables.greenOut();
        byte[] blueOut = tables.blueOut();
        for (int s = srcOffset, d = dstOffset, i = 0; i < count; s += srcStride, d += dstStride, i++) {
            int r = red[src[s] & 0xFF];
            int g = green[src[s + 1] & 0xFF];
            int b = blue[src[s + 2] & 0xFF];
            // Matrix outputs are clamped to 0..16384 before the output tables.
            int l0 = (m00 * r + m01 * g + m02 * b + k0) >> 14;
            int l1 = (m10 * r + m11 * g + m12 * b + k1) >> 14;
            int l2 = (m20 * r + m21 * g + m22 * b + k2) >> 14;
            // Because of the clamp, each output table must hold at least 16385 entries.
            dst[d] = redOut[Math.min(Math.max(l0, 0), 16384)];
            dst[d + 1] = greenOut[Math.min(Math.max(l1, 0), 16384)];
            dst[d + 2] = blueOut[Math.min(Math.max(l2, 0), 16384)];
        }
    }
}
