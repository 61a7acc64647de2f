package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.internal.simd.Simd;

/// Pixel kernels converting planar YUV sources into RGBA destinations.
sealed interface ColorKernel permits ScalarColorKernel, VectorColorKernel {

    /// The process-wide kernel: vectorised when SIMD is enabled, portable otherwise.
    ColorKernel INSTANCE = Simd.ENABLED
            ? VectorColorKernel.create() : new ScalarColorKernel();

    /// Converts a row of planar YUV into RGBA.
    void yuvToRgba(byte[] y, int yOffset,
                   byte[] u,
                   byte[] v,
                   int chromaOffset,
                   int chromaOffset2,
                   byte[] alpha,
                   int alphaOffset,
                   byte[] rgba,
                   int rgbaOffset,
                   int width,
                   int chromaMode,
                   ColorMatrix matrix);

    /// Converts a row of gray luma into RGBA.
    void grayToRgba(byte[] gray,
                    int grayOffset,
                    byte[] alpha,
                    int alphaOffset,
                    byte[] rgba,
                    int rgbaOffset,
                    int width,
                    ColorMatrix matrix);
}
