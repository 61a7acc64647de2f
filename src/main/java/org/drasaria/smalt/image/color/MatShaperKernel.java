package org.drasaria.smalt.image.color;

import org.drasaria.smalt.internal.simd.Simd;

/**
 * The fixed-point shaper-matrix-shaper pass over 8-bit pixels, with a vector implementation when SIMD is
 * enabled and a scalar one otherwise.
 */
sealed interface MatShaperKernel permits ScalarMatShaperKernel, VectorMatShaperKernel {

    /**
     * The implementation is chosen once, when the interface is initialised.
     */
    MatShaperKernel INSTANCE = Simd.ENABLED ? VectorMatShaperKernel.create() : new ScalarMatShaperKernel();

    /**
     * The kernel's tables. {@code red}/{@code green}/{@code blue} are the input curves rendered onto
     * {@code 256} fixed-point entries; the {@code Out} arrays are the 8-bit output curves.
     */
    record Tables(int[] red, int[] green, int[] blue, int[] matrix, int[] offset, byte[] redOut, byte[] greenOut,
                  byte[] blueOut) {
    }

    /**
     * MatShaperEngine calls this with strips of at most 64 pixels and a 384-int buffer.
     */
    void apply(byte[] src, int offset, int stride, byte[] dst, int dstOffset, int dstStride, int count,
               Tables tables, int[] buffer);
}
