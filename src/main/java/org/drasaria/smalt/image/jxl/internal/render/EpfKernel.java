package org.drasaria.smalt.image.jxl.internal.render;

import org.drasaria.smalt.internal.simd.Simd;

/**
 * Row filter of the edge-preserving filter (EPF), with a scalar and a vector implementation.
 */
interface EpfKernel {

    /**
     * The implementation is chosen once, when the interface is initialized. Both implementations
     * follow the same filterRow contract.
     */
    EpfKernel INSTANCE = Simd.ENABLED ? VectorHolder.create() : new ScalarEpfKernel();

    void filterRow(float[] in0, float[] in1, float[] in2,
                   float[] out0, float[] out1, float[] out2,
                   int outputRow, int inputRow, int width, float[] negInvSigma,
                   int[] kernelOffsets, int[] distOffsets, float scale0,
                   float scale1, float scale2, float[] scratch);

    /**
     * Holds the vector implementation in a separate class, so that {@link VectorEpfKernel}
     * is only loaded when SIMD is enabled.
     */
    final class VectorHolder {
        static EpfKernel create() {
            return new VectorEpfKernel();
        }
    }
}
