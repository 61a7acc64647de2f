/*
 * Converts 16-bit samples through a curves, affine, curves chain using precomputed float tables,
 * with one or three channels in and out. of() checks the pipeline shape and folds every middle
 * matrix into a single matrix and offset in double precision. It also samples the input curves at
 * all 65536 levels and the output curves on a square-root grid, and it returns null when the shape
 * does not fit. apply then does one table lookup per input channel, the affine sum and encode for
 * each output, with an unrolled path for three channels in and three out.
 */
package org.drasaria.smalt.image.color;

import java.util.List;

/**
 * Evaluates a matrix-shaper pipeline (curves, matrices, curves) in floating point
 * on 16-bit samples, with one or three channels on each side.
 */
final class FloatShaperEngine implements ColorEngine {

    /**
     * One table per input channel, mapping a 16-bit level to the curve value.
     */
    private final float[][] input;
    /**
     * Row-major, with one row per output channel and one column per input channel.
     */
    private final float[] matrix;
    private final float[] offset;
    /**
     * Output curves scaled to 0..65535 and indexed by the square root of the linear value, each
     * with one padding entry.
     */
    private final float[][] output;

    private FloatShaperEngine(float[][] input, float[] matrix, float[] offset,
                              float[][] output) {
        this.input = input;
        this.matrix = matrix;
        this.offset = offset;
        this.output = output;
    }

    static FloatShaperEngine of(Pipeline pipeline) {
        List<Stage> stages = pipeline.stages();
        if (stages.size() < 3 || !(stages.getFirst() instanceof Stage.Curves first)
            || !(stages.getLast() instanceof Stage.Curves last)) {
            return null;
        }

        // The middle stages must reduce to a single affine transform whose input
        // domain is the output of the first curve and whose output feeds the last curve.
        int linear = first.outputs;
        int outputs = last.inputs;
        // One or three channels are accepted on either side; any other count, a first or last
        // stage that is not curves, or fewer than three stages yields null.
        if ((linear != 1 && linear != 3) || (outputs != 1 && outputs != 3)) return null;

        int afterMatrix = linear;
        double[] coefficients = null;
        double[] shift = null;
        for (int i = 1; i < stages.size() - 1; i++) {
            // Each middle stage must be a matrix whose inputs match the outputs of the stage
            // before it.
            if (!(stages.get(i) instanceof Stage.Matrix step)
                || step.inputs != afterMatrix) return null;

            if (coefficients == null) {
                coefficients = step.coefficients.clone();
                // A missing offset counts as zero.
                shift = step.offset == null ? new double[step.outputs] : step.offset.clone();
            } else {
                // Fold this matrix into the ones before it, in double precision.
                double[] ab = new double[step.outputs * linear];
                double[] ob = new double[step.outputs];
                // The new matrix is step times the accumulated one, and the new offset is step
                // times the accumulated offset plus step's own. For matrices A then B with offsets
                // a and b, this gives B·A and B·a + b. The column count stays at linear, the width
                // of the original input.
                for (int r = 0; r < step.outputs; r++) {
                    for (int c = 0; c < linear; c++) {
                        double sum = 0.0;
                        for (int k = 0; k < step.inputs; k++) {
                            sum += step.coefficients[r * step.inputs + k] * coefficients[k * linear + c];
                        }
                        ab[r * linear + c] = sum;
                    }
                    double b = step.offset == null ? 0.0 : step.offset[r];
                    for (int k = 0; k < step.inputs; k++) {
                        b += step.coefficients[r * step.inputs + k] * shift[k];
                    }
                    ob[r] = b;
                }
                coefficients = ab;
                shift = ob;
            }
            afterMatrix = step.outputs;
        }
        // The chain must end with as many channels as the last curve stage takes.
        if (afterMatrix != outputs) return null;

        // Sample the input curves at every 16-bit level.
        float[][] in = new float[linear][65536];
        for (int ch = 0; ch < linear; ch++) {
            for (int v = 0; v < 65536; v++) {
                // Level v stands for v/65535, so 0 and 65535 map to exactly 0 and 1.
                in[ch][v] = first.curves[ch].evaluate((float) (v / 65535.0));
            }
        }

        // Sample the output curves on a square-root grid, scaled to words; the extra
        // entry repeats the last one so encode can always read one index ahead.
        int entries = 16384;
        float[][] out = new float[outputs][entries + 2];
        for (int ch = 0; ch < outputs; ch++) {
            // Entry k is the curve at (k/16384)², which packs samples closer together near zero;
            // for example, entry 4096 is the curve at 0.0625.
            for (int k = 0; k <= entries; k++) {
                double x = k / (double) entries;
                float value = last.curves[ch].evaluate((float) (x * x));
                // Clamping to [0,1] before scaling makes every entry a non-negative word value.
                out[ch][k] = Math.min(Math.max(value, 0.0f), 1.0f) * 65535.0f;
            }
            out[ch][entries + 1] = out[ch][entries];
        }

        // The coefficients are narrowed to float only after all folding is done in double.
        float[] matrix = new float[coefficients.length];
        for (int i = 0; i < coefficients.length; i++) matrix[i] = (float) coefficients[i];
        float[] offset = new float[shift.length];
        for (int i = 0; i < shift.length; i++) offset[i] = (float) shift[i];

        return new FloatShaperEngine(in, matrix, offset, out);
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride,
                      byte[] dst, int dstOffset, int dstStride, int count) {
        // Only 16-bit samples are supported, so 8-bit calls fail.
        throw new IllegalStateException("16-bit engine");
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride,
                      short[] dst, int dstOffset, int dstStride, int count) {
        int inputs = input.length;
        int outputs = output.length;
        // Three channels in and three out take the unrolled path; other sizes use the general loop
        // below.
        if (inputs == 3 && outputs == 3) {
            applyRgb(src, srcOffset, srcStride, dst, dstOffset, dstStride, count);
            return;
        }

        // Reused for every pixel of this call.
        float[] linear = new float[inputs];
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;

            for (int ch = 0; ch < inputs; ch++) {
                linear[ch] = input[ch][src[s + ch] & 0xFFFF];
            }
            for (int r = 0; r < outputs; r++) {
                float sum = offset[r];
                for (int ch = 0; ch < inputs; ch++) sum += matrix[r * inputs + ch] * linear[ch];
                // The encoded word 0..65535 is stored as the low 16 bits of the signed short.
                dst[d + r] = (short) encode(output[r], sum);
            }
        }
    }

    private void applyRgb(short[] src, int srcOffset, int srcStride,
                          short[] dst, int dstOffset, int dstStride, int count) {
        float[] inR = input[0];
        float[] inG = input[1];
        float[] inB = input[2];
        float[] outR = output[0];
        float[] outG = output[1];
        float[] outB = output[2];
        float[] m = matrix;
        // Coefficients are read into locals in row-major order, with row r feeding output r.
        float m00 = m[0], m01 = m[1], m02 = m[2];
        float m10 = m[3], m11 = m[4], m12 = m[5];
        float m20 = m[6], m21 = m[7], m22 = m[8];
        float o0 = offset[0], o1 = offset[1], o2 = offset[2];

        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;

            float r = inR[src[s] & 0xFFFF];
            float g = inG[src[s + 1] & 0xFFFF];
            float b = inB[src[s + 2] & 0xFFFF];

            dst[d] = (short) encode(outR, o0 + m00 * r + m01 * g + m02 * b);
            dst[d + 1] = (short) encode(outG, o1 + m10 * r + m11 * g + m12 * b);
            dst[d + 2] = (short) encode(outB, o2 + m20 * r + m21 * g + m22 * b);
        }
    }

    /**
     * Looks the value up in a table indexed by its square root, interpolating
     * between neighbouring entries and rounding to a word.
     */
    private static int encode(float[] table, float value) {
        // The negated comparison sends NaN, as well as zero and negatives, to the first entry.
        if (!(value > 0.0f)) return (int) (table[0] + 0.5f);
        // Values at or above 1 take the last sampled entry.
        if (value >= 1.0f) return (int) (table[16384] + 0.5f);

        // For value 0.25, the square root is 0.5 and position is 8192, which hits the entry
        // sampled at exactly 0.25. The padding entry keeps index+1 readable if position rounds up
        // to 16384.
        float position = (float) Math.sqrt(value) * 16384.0f;
        int index = (int) position;
        float fraction = position - index;
        float low = table[index];
        // Adding 0.5 before truncation rounds to the nearest word, since the interpolated table
        // values are non-negative.
        return (int) (low + (table[index + 1] - low) * fraction + 0.5f);
    }
}
