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

    void filterRow(float[] in, float[] dst, float[] resid,
                   float[] wInv, float[] sdInv, float[] sdOut,
                   int x0, int x1, int y, float[] ch,
                   int[] wx, int[] wy, float sigmaMul,
                   float sharp0, float sharp1, float[] wSum);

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
