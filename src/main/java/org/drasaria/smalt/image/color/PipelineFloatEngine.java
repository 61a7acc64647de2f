/*
 * Float-sample engine: for each pixel, the source values are converted to 0..1 pipeline inputs
 * according to the entry code, passed through a per-thread Evaluator, and converted back according
 * to the exit code. encoding() gives 1 for Lab, 2 for XYZ and 0 otherwise, and code 0 copies
 * values unchanged. An entry of 3 treats the single sample as a named-color index. When a gamut
 * check is present, it runs on the converted inputs, and a pixel that fails it receives the alarm
 * color without being evaluated.
 */
package org.drasaria.smalt.image.color;

/**
 * Evaluates a {@link Pipeline} on real-valued color pixels, converting between
 * the ICC and the native encodings of the connection space.
 */
final class PipelineFloatEngine implements FloatEngine {

    private final int entry;
    private final int exit;
    private final int inputs;
    private final int outputs;
    private final int colors;
    private final GamutCheck gamut;
    private final float[] alarm;
    private final ThreadLocal<Scratch> scratch;

    PipelineFloatEngine(Pipeline pipeline, int entry, int exit,
                        GamutCheck gamut, int[] alarm) {
        this.entry = entry;
        this.exit = exit;
        this.inputs = pipeline.inputs();
        this.outputs = pipeline.outputs();
        // Only used for index entry: the color count of a leading NamedColor stage, which is also
        // the index every out-of-range value maps to.
        this.colors = entry == 3 && !pipeline.stages().isEmpty()
                && pipeline.stages().getFirst() instanceof Stage.NamedColor list
                ? list.colors() : 0;
        this.gamut = gamut;
        // Alarm words are turned into 0..1 floats, so 65535 becomes 1.0; without a gamut check the
        // array stays all zeros and is never read.
        this.alarm = new float[outputs];
        if (gamut != null) {
            for (int c = 0; c < outputs; c++) {
                this.alarm[c] = alarm[c] / 65535f;
            }
        }
        // Each thread gets its own evaluator, its own copy of the gamut check's workspace and its
        // own word buffer, sized by the gamut check's input count.
        this.scratch = ThreadLocal.withInitial(() -> new Scratch(pipeline.evaluator(),
                gamut == null ? null : gamut.scratch(),
                gamut == null ? 0 : gamut.inputs()));
    }

    private static final class Scratch {

        final Pipeline.Evaluator evaluator;
        final float[] in = new float[16];
        final float[] out = new float[16];
        final int[] words;
        final int[] marker = new int[1];
        final int[][] levels;

        Scratch(Pipeline.Evaluator evaluator, int[][] levels, int gamutInputs) {
            this.evaluator = evaluator;
            this.levels = levels;
            // words stays null without a gamut check, which is fine because isOutOfGamut only runs
            // when gamut is set.
            this.words = gamutInputs == 0 ? null : new int[gamutInputs];
        }
    }

    @Override
    public void apply(float[] src, int srcOffset, int srcStride,
                      float[] dst, int dstOffset, int dstStride, int count) {
        Scratch space = scratch.get();
        float[] in = space.in;
        float[] out = space.out;
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            switch (entry) {
                // Lab, 0-100 and -128..127 to 0-1
                case 1 -> {
                    in[0] = (float) (src[s] / 100.0);
                    // L of 100 becomes 1.0; a or b of -128 becomes 0 and 127 becomes 1.0.
                    in[1] = (float) ((src[s + 1] + 128f) / 255.0);
                    in[2] = (float) ((src[s + 2] + 128f) / 255.0);
                }
                // XYZ, 1+32767/32768 maps to 1.0
                case 2 -> {
                    // A Y of 1.0 becomes about 0.50001, and 0.9642 becomes about 0.4821.
                    in[0] = (float) (src[s] / 1.999969482421875);
                    in[1] = (float) (src[s + 1] / 1.999969482421875);
                    in[2] = (float) (src[s + 2] / 1.999969482421875);
                }
                // named color index to 0-1, out of range indices map past the list
                case 3 -> {
                    float value = src[s];
                    // With 10 colors, 3.4 rounds to index 3, 9.4 rounds to 9, and 9.6 or -0.7 both
                    // give 10; the index is capped at 65535 and divided by it, so index 3 becomes
                    // 3/65535.
                    int index = value >= -0.5f && value < colors - 0.5f ? Math.round(value) : colors;
                    in[0] = (float) (Math.min(index, 65535) / 65535.0);
                }
                default -> System.arraycopy(src, s, in, 0, inputs);
            }
            // The gamut check sees the already-converted inputs, and a flagged pixel skips the
            // pipeline entirely.
            if (gamut != null && isOutOfGamut(space)) {
                System.arraycopy(alarm, 0, out, 0, outputs);
            } else {
                space.evaluator.evaluate(in, out);
            }
            int d = dstOffset + i * dstStride;
            switch (exit) {
                // Lab, 0-100 and -128..127 from 0-1
                case 1 -> {
                    dst[d] = (float) (out[0] * 100.0);
                    dst[d + 1] = (float) (out[1] * 255.0 - 128.0);
                    dst[d + 2] = (float) (out[2] * 255.0 - 128.0);
                }
                // XYZ, 1.0 maps back to 1+32767/32768
                case 2 -> {
                    dst[d] = (float) (out[0] * 1.999969482421875);
                    dst[d + 1] = (float) (out[1] * 1.999969482421875);
                    dst[d + 2] = (float) (out[2] * 1.999969482421875);
                }
                // There is no index case on exit, so any code other than 1 or 2 copies the raw
                // outputs.
                default -> System.arraycopy(out, 0, dst, d, outputs);
            }
        }
    }

    private boolean isOutOfGamut(Scratch space) {
        int[] words = space.words;
        for (int c = 0; c < inputs; c++) {
            // The inputs are scaled to saturated 16-bit words before the check, so 1.0 becomes
            // 65535.
            words[c] = ColorMath.saturateWord(space.in[c] * 65535.0);
        }
        return gamut.isOutOfGamut(words, space.marker, space.levels);
    }

    /**
     * Maps a color space signature to the entry and exit codes used by apply.
     */
    static int encoding(int space) {
        if (space == IccReader.signature("Lab ")) {
            return 1;
        } else if (space == IccReader.signature("XYZ ")) {
            return 2;
        }
        return 0;
    }
}
