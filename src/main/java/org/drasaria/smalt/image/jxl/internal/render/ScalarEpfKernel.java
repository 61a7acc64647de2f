/*
 * Runs one edge-preserving smoothing pass over three colour planes: each output sample is a
 * weighted mean of its centre and of the taps at kernelOffsets. A tap's weight falls linearly with
 * how much the patch around it differs from the patch around the centre. filterRow covers a whole
 * row by passing the range zero to width to filterSamples, which is static and takes any [from,
 * to) range.
 */
package org.drasaria.smalt.image.jxl.internal.render;

/**
 * Portable scalar reference implementation of the Edge Preserving Filter kernels.
 */
final class ScalarEpfKernel implements EpfKernel {

    @Override
    public void filterRow(float[] in0, float[] in1, float[] in2, float[] out0, float[] out1, float[] out2,
            int outputRow, int inputRow, int width,
            float[] negInvSigma, int[] kernelOffsets, int[] distOffsets,
            float scale0, float scale1, float scale2, float[] scratch) {
        filterSamples(in0, in1, in2, out0, out1, out2, outputRow, inputRow, 0, width,
            negInvSigma, kernelOffsets, distOffsets, scale0, scale1, scale2);
    }

    static void filterSamples(float[] in0, float[] in1, float[] in2, float[] out0, float[] out1, float[] out2,
            int outputRow, int inputRow, int from, int to,
            float[] negInvSigma, int[] kernelOffsets, int[] distOffsets,
            float scale0, float scale1, float scale2) {
        // Input and output use separate base offsets, so a padded input row can feed an unpadded
        // output row. Every center + kernelOffset + distOffset must stay inside the input arrays.
        for (int x = from; x < to; x++) {
            int center = inputRow + x;
            int o = outputRow + x;
            float slope = negInvSigma[x];
            // A NaN slope marks a sample to leave unfiltered, so all three channels are copied
            // through unchanged.
            if (Float.isNaN(slope)) {
                out0[o] = in0[center];
                out1[o] = in1[center];
                out2[o] = in2[center];
                continue;
            }
            // The centre always carries weight one, so sumWeights is at least one and the
            // divisions below cannot divide by zero.
            float sumWeights = 1.0f;
            float sum0 = in0[center];
            float sum1 = in1[center];
            float sum2 = in2[center];
            // The patch distance for each channel is the sum of absolute differences between the
            // neighbourhood of the tap and that of the centre, taken over distOffsets.
            for (int kernelOffset : kernelOffsets) {
                int tap = center + kernelOffset;
                float acc0 = 0;
                for (int distOffset : distOffsets) {
                    acc0 += Math.abs(in0[tap + distOffset] - in0[center + distOffset]);
                }
                float acc1 = 0;
                for (int distOffset : distOffsets) {
                    acc1 += Math.abs(in1[tap + distOffset] - in1[center + distOffset]);
                }
                float acc2 = 0;
                for (int distOffset : distOffsets) {
                    acc2 += Math.abs(in2[tap + distOffset] - in2[center + distOffset]);
                }
                float distance = 0.0f + scale0 * acc0;
                distance += scale1 * acc1;
                distance += scale2 * acc2;
                // With slope -1, a distance of 0.5 gives weight 0.5, while a distance of 2 gives
                // -1, which is clamped to 0 and drops the tap. An exactly matching patch weighs as
                // much as the centre.
                float weight = Math.max(1.0f + distance * slope, 0.0f);
                sumWeights += weight;
                sum0 += weight * in0[tap];
                sum1 += weight * in1[tap];
                sum2 += weight * in2[tap];
            }
            out0[o] = sum0 / sumWeights;
            out1[o] = sum1 / sumWeights;
            out2[o] = sum2 / sumWeights;
        }
    }
}
