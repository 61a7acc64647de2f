package org.drasaria.smalt.image.color;

/// A compiled pixel conversion: interleaved source pixels in, converted pixels out. Offsets and
/// strides count array elements — bytes for the 8-bit path and shorts for the 16-bit path.
sealed interface ColorEngine permits IdentityEngine, CurvesEngine, MatShaperEngine, PrelinEngine,
    ClutEngine, FloatShaperEngine, HdrEngine, HdrTargetEngine, NamedColorEngine, GamutAlarmEngine,
    PipelineEngine {
    /**
     * Pixel i starts at offset + i * stride in each array, so a stride larger than the channel
     * count skips padding.
     */
    void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int count);

    void apply(short[] src, int srcOffset, int srcStride, short[] dst, int dstOffset, int dstStride, int count);
}
