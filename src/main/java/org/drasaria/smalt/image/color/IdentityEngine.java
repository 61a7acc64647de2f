/*
 * Copies pixels from src to dst without colour conversion, for byte, short and float buffers.
 * Pixel i sits at offset + i × stride in each array, and only its first channels elements are
 * written, so stride elements beyond them keep their dst values. Byte and short samples are copied
 * verbatim, while float samples are clamped into [0,1] one at a time.
 */
package org.drasaria.smalt.image.color;

/** A pass-through engine: copies channels unchanged, clamping floats to [0,1]. */
record IdentityEngine(int channels) implements ColorEngine, FloatEngine {

    public void apply(byte[] src, int srcOffset, int srcStride,
                      byte[] dst, int dstOffset, int dstStride, int count) {
        for (int i = 0; i < count; i++) {
            System.arraycopy(src, srcOffset + i * srcStride, dst, dstOffset + i * dstStride, channels);
        }
    }

    public void apply(short[] src, int srcOffset, int srcStride,
                      short[] dst, int dstOffset, int dstStride, int count) {
        for (int i = 0; i < count; i++) {
            System.arraycopy(src, srcOffset + i * srcStride, dst, dstOffset + i * dstStride, channels);
        }
    }

    @Override
    public void apply(float[] src, int srcOffset, int srcStride,
                      float[] dst, int dstOffset, int dstStride, int count) {
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < channels; c++) {
                // Values outside the range are pinned: 1.3 becomes 1 and -0.2 becomes 0.
                dst[d + c] = Math.clamp(src[s + c], 0, 1);
            }
        }
    }
}
