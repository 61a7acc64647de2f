/*
 * Integer-sample engine over a pipeline: for each pixel, the channels are widened to 0..1 floats,
 * run through a per-thread Evaluator, and scaled back to 16-bit words or bytes. Each thread builds
 * its own Scratch lazily from pipeline.evaluator(), so the engine can be shared while each
 * evaluator stays on one thread. Stage changes made before a thread's first call are seen by that
 * thread, and later ones are not.
 */
package org.drasaria.smalt.image.color;

/**
 * Evaluates a {@link Pipeline} directly: 8/16-bit samples become float inputs
 * in 0-1, go through every stage, come back as integers.
 */
final class PipelineEngine implements ColorEngine {

    private final int inputs;
    private final int outputs;
    private final ThreadLocal<Scratch> scratch;

    PipelineEngine(Pipeline pipeline) {
        this.inputs = pipeline.inputs();
        this.outputs = pipeline.outputs();
        this.scratch = ThreadLocal.withInitial(() -> new Scratch(pipeline.evaluator()));
    }

    /**
     * in and out hold 16 floats each and are reused for every pixel of every call on that thread.
     */
    private record Scratch(Pipeline.Evaluator evaluator, float[] in, float[] out) {
        Scratch(Pipeline.Evaluator evaluator) {
            this(evaluator, new float[16], new float[16]);
        }
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset,
                      int dstStride, int count) {
        Scratch space = scratch.get();
        float[] in = space.in();
        float[] out = space.out();
        for (int i = 0; i < count; i++) {
            // Strides count array elements from one pixel to the next, while the channels within a
            // pixel are contiguous.
            int s = srcOffset + i * srcStride;
            for (int c = 0; c < inputs; c++) {
                int value = src[s + c] & 0xFF;
                // Repeating the byte in both halves maps 255 to 0xFFFF, which is exactly 1.0; 128
                // becomes 0x8080, or 32896/65535, which equals 128/255.
                in[c] = (value << 8 | value) / 65535f;
            }
            space.evaluator().evaluate(in, out);
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < outputs; c++) {
                // The float is first scaled to a saturated 16-bit word, and ColorMath.wordToByte
                // then reduces that word to a byte.
                dst[d + c] = (byte) ColorMath.wordToByte(
                        ColorMath.saturateWord(out[c] * 65535.0));
            }
        }
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride, short[] dst, int dstOffset,
                      int dstStride, int count) {
        Scratch space = scratch.get();
        float[] in = space.in();
        float[] out = space.out();
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            for (int c = 0; c < inputs; c++) {
                // The mask reads the short as unsigned, so (short) -1 becomes 65535 and therefore
                // 1.0.
                in[c] = (src[s + c] & 0xFFFF) / 65535f;
            }
            space.evaluator().evaluate(in, out);
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < outputs; c++) {
                dst[d + c] = (short) ColorMath.saturateWord(out[c] * 65535.0);
            }
        }
    }
}
