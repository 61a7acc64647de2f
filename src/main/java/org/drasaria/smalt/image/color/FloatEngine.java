package org.drasaria.smalt.image.color;

/**
 * Executes a pipeline on floating-point samples.
 */
sealed interface FloatEngine permits PipelineFloatEngine, IdentityEngine, HdrEngine, HdrTargetEngine {

    /**
     * Converts count pixels from src to dst, each side with its own offset and stride.
     */
    void apply(float[] src, int srcOffset, int srcStride,
               float[] dst, int dstOffset, int dstStride, int count);
}
