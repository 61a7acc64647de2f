/*
 * Smooths one row of three float channels by replacing each sample with a weighted average of
 * itself and the samples at given neighbor offsets, weighting each neighbor by channel differences
 * over a small offset pattern. filterRow runs a vector loop for 5-offset and 1-offset patterns
 * over the largest multiple of LANES within width, and hands the remaining columns to
 * ScalarEpfKernel.filterSamples. Both vector loops use the caller's acc array as scratch for four
 * LANES-wide accumulator blocks, so it needs at least 4 * LANES floats and is overwritten on each
 * call.
 */
package org.drasaria.smalt.image.jxl.internal.render;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

import org.drasaria.smalt.internal.simd.Simd;

/**
 * EpfKernel implementation on the incubator Vector API; it holds no instance fields, only static
 * constants.
 */
final class VectorEpfKernel implements EpfKernel {
    /**
     * Vector shape is fixed at class load: 256-bit vectors (8 float lanes) when Simd.WIDE is set,
     * otherwise 128-bit vectors (4 lanes).
     */
    private static final VectorSpecies<Float> FLOATS = Simd.WIDE
            ? FloatVector.SPECIES_256 : FloatVector.SPECIES_128;
    /**
     * vectorType() returns a wildcard class, so it goes through Class<?> to become
     * Class<FloatVector>. Every FLOAT_VECTOR.cast below checks a vector against this class and
     * returns the same object, so the casts change no values.
     */
    @SuppressWarnings("unchecked")
    private static final Class<FloatVector> FLOAT_VECTOR = (Class<FloatVector>) (Class<?>) FLOATS.vectorType();
    /**
     * Floats per vector, 8 or 4; also the stride of the column loops and the size of each
     * accumulator block in acc.
     */
    private static final int LANES = FLOATS.length();
    /**
     * ZERO is the base of the distance sum and the lower clamp for weights. ONE is the center's
     * own weight and the constant term of the weight formula.
     */
    private static final FloatVector ZERO = FloatVector.broadcast(FLOATS, 0f);
    private static final FloatVector ONE = FloatVector.broadcast(FLOATS, 1f);

    /**
     * Splits the row at vectorWidth: a vector loop handles columns below it and the scalar kernel
     * handles the tail. With LANES 8 and width 21, vectorWidth is 16 and the scalar kernel gets
     * columns 16 to 20. With width 5, or with a 3-entry offsets array, vectorWidth is 0 and the
     * scalar kernel gets the whole row.
     */
    @Override
    public void filterRow(float[] in0, float[] in1, float[] in2, float[] out0, float[] out1, float[] out2,
            int out, int center, int width, float[] sigma, int[] neighbors, int[] offsets, float s0, float s1, float s2,
            float[] acc) {
        // Only the 5-tap and 1-tap distance kernels are vectorized; the rest is left to the scalar kernel.
        int vectorWidth = offsets.length == 5 || offsets.length == 1 ? width - width % LANES : 0;
        // This branch matches the vectorWidth test above: for offset counts other than 5 and 1,
        // neither loop runs.
        if (offsets.length == 5) {
            rowPlus(in0, in1, in2, out0, out1, out2, out, center, vectorWidth, sigma, neighbors, s0, s1, s2, acc,
                    offsets[0], offsets[1], offsets[2], offsets[3], offsets[4]);
        } else if (offsets.length == 1) {
            rowSingle(in0, in1, in2, out0, out1, out2, out, center, vectorWidth, sigma, neighbors, s0, s1, s2, acc,
                    offsets[0]);
        }
        // Runs on every call and receives vectorWidth and width as its column range, so it
        // finishes whatever the vector loop did not cover.
        ScalarEpfKernel.filterSamples(in0, in1, in2, out0, out1, out2, out, center, vectorWidth, width, sigma,
                neighbors, offsets, s0, s1, s2);
    }

    /**
     * Vector loop for a five-offset pattern p0..p4. The distance to a neighbor is the
     * channel-scaled sum, over the five offsets, of |in[n + pk] - in[p + pk]|. That compares the
     * patch around the neighbor with the patch around the center. width here is already a multiple
     * of LANES.
     */
    private static void rowPlus(float[] in0, float[] in1, float[] in2, float[] out0, float[] out1, float[] out2,
            int out, int center, int width, float[] sigma, int[] neighbors, float s0, float s1, float s2, float[] acc,
            int p0, int p1, int p2, int p3, int p4) {
        // The per-channel scales are broadcast once per row because they weigh every lane's
        // channel difference alike.
        FloatVector vw0 = FLOAT_VECTOR.cast(FloatVector.broadcast(FLOATS, s0));
        FloatVector vw1 = FLOAT_VECTOR.cast(FloatVector.broadcast(FLOATS, s1));
        FloatVector vw2 = FLOAT_VECTOR.cast(FloatVector.broadcast(FLOATS, s2));
        // x steps by LANES up to a multiple of LANES, so every load here is a full vector. The
        // arrays must cover each shifted index plus LANES - 1, or fromArray throws
        // IndexOutOfBoundsException.
        for (int x = 0; x < width; x += LANES) {
            // p indexes the input arrays, but sigma is indexed by x and outputs by out + x, so the
            // three may use different layouts.
            int p = center + x;
            // One sigma per column; it scales the distance of every neighbor of that column.
            FloatVector vs = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, sigma, x));
            // acc holds the weight sum followed by the weighted sums of the three channels.
            ONE.intoArray(acc, 0);
            // Seeding the sums with the center sample and the weight sum with 1 counts the center
            // itself at weight 1.
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p)).intoArray(acc, LANES);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p)).intoArray(acc, LANES * 2);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p)).intoArray(acc, LANES * 3);
            // Each neighbor entry is one index delta from p shared by all lanes, so lane i
            // compares column x + i with its own neighbor.
            for (int neighbor : neighbors) {
                int n = p + neighbor;
                // dc0 sums the absolute differences of channel 0 over the five pattern offsets.
                // dc1 and dc2 below do the same for channels 1 and 2.
                FloatVector dc0 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, n + p0))
                        .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p + p0)))
                        .lanewise(VectorOperators.ABS)
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in0, n + p1))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p + p1)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in0, n + p2))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p + p2)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in0, n + p3))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p + p3)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in0, n + p4))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p + p4)))
                                .lanewise(VectorOperators.ABS));
                FloatVector dc1 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, n + p0))
                        .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p + p0)))
                        .lanewise(VectorOperators.ABS)
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in1, n + p1))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p + p1)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in1, n + p2))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p + p2)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in1, n + p3))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p + p3)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in1, n + p4))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p + p4)))
                                .lanewise(VectorOperators.ABS));
                FloatVector dc2 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, n + p0))
                        .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p + p0)))
                        .lanewise(VectorOperators.ABS)
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in2, n + p1))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p + p1)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in2, n + p2))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p + p2)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in2, n + p3))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p + p3)))
                                .lanewise(VectorOperators.ABS))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR
                                .cast(FloatVector.fromArray(FLOATS, in2, n + p4))
                                .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p + p4)))
                                .lanewise(VectorOperators.ABS));
                // distance = s0*dc0 + s1*dc1 + s2*dc2, lane by lane. Example: differences 0.2,
                // 0.1, 0 with scales 1, 2, 1 give 0.4.
                FloatVector distance = ZERO
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR.cast(vw0).lanewise(VectorOperators.MUL, dc0))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR.cast(vw1).lanewise(VectorOperators.MUL, dc1))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR.cast(vw2).lanewise(VectorOperators.MUL, dc2));
                // The weight is 1 + distance * sigma, clamped below at 0. With distance 0.4 and
                // sigma -1.5, the weight is 1 - 0.6 = 0.4. With sigma -3 it would be -0.2, becomes
                // 0, and that neighbor drops out. For finite sigma, distance 0 gives weight 1.
                FloatVector weight = ONE.lanewise(VectorOperators.ADD, distance.lanewise(VectorOperators.MUL, vs))
                        .lanewise(VectorOperators.MAX, ZERO);
                // The accumulators live in acc, not in local vectors. Each update loads block k at
                // acc[k * LANES], adds to it and stores it back.
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, 0))
                        .lanewise(VectorOperators.ADD, weight).intoArray(acc, 0);
                // The same weight multiplies all three channel samples, so the channels are
                // averaged with identical weights.
                FloatVector sample0 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, n));
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES))
                        .lanewise(VectorOperators.ADD, weight.lanewise(VectorOperators.MUL, sample0)).intoArray(acc, LANES);
                FloatVector sample1 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, n));
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 2))
                        .lanewise(VectorOperators.ADD, weight.lanewise(VectorOperators.MUL, sample1))
                        .intoArray(acc, LANES * 2);
                FloatVector sample2 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, n));
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 3))
                        .lanewise(VectorOperators.ADD, weight.lanewise(VectorOperators.MUL, sample2))
                        .intoArray(acc, LANES * 3);
            }
            // Lanes with a NaN sigma keep their unfiltered input.
            var invalid = FLOAT_VECTOR.cast(vs).compare(VectorOperators.NE, vs);
            // For finite sigma this sum is at least 1, because it starts at 1 and each added
            // weight is clamped at 0, so the division below never divides by zero.
            FloatVector weight = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, 0));
            int outPos = out + x;
            // Each channel result is its weighted sum divided by the weight sum. blend substitutes
            // the unfiltered center sample in lanes flagged invalid, so whatever the division
            // gives there is discarded.
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES))
                    .lanewise(VectorOperators.DIV, weight)
                    .blend(FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p)), invalid)
                    .intoArray(out0, outPos);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 2))
                    .lanewise(VectorOperators.DIV, weight)
                    .blend(FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p)), invalid)
                    .intoArray(out1, outPos);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 3))
                    .lanewise(VectorOperators.DIV, weight)
                    .blend(FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p)), invalid)
                    .intoArray(out2, outPos);
        }
    }

    /**
     * Same as rowPlus, but for a one-offset pattern: each channel's difference is the single term
     * |in[n + p0] - in[p + p0]|. Accumulation, weighting and the NaN fallback match rowPlus line
     * for line, so a change to the weighting must be made in both loops to keep the two patterns
     * consistent.
     */
    private static void rowSingle(float[] in0, float[] in1, float[] in2, float[] out0, float[] out1, float[] out2,
            int out, int center, int width, float[] sigma, int[] neighbors, float s0, float s1, float s2, float[] acc,
            int p0) {
        FloatVector vw0 = FLOAT_VECTOR.cast(FloatVector.broadcast(FLOATS, s0));
        FloatVector vw1 = FLOAT_VECTOR.cast(FloatVector.broadcast(FLOATS, s1));
        FloatVector vw2 = FLOAT_VECTOR.cast(FloatVector.broadcast(FLOATS, s2));
        for (int x = 0; x < width; x += LANES) {
            int p = center + x;
            FloatVector vs = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, sigma, x));
            // acc holds the weight sum followed by the weighted sums of the three channels.
            ONE.intoArray(acc, 0);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p)).intoArray(acc, LANES);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p)).intoArray(acc, LANES * 2);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p)).intoArray(acc, LANES * 3);
            for (int neighbor : neighbors) {
                int n = p + neighbor;
                // With p0 = 0 this compares the neighbor sample with the center sample directly.
                // Other offsets compare the samples shifted by p0 from both positions.
                FloatVector dc0 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, n + p0))
                        .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p + p0)))
                        .lanewise(VectorOperators.ABS);
                FloatVector dc1 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, n + p0))
                        .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p + p0)))
                        .lanewise(VectorOperators.ABS);
                FloatVector dc2 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, n + p0))
                        .lanewise(VectorOperators.SUB, FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p + p0)))
                        .lanewise(VectorOperators.ABS);
                FloatVector distance = ZERO
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR.cast(vw0).lanewise(VectorOperators.MUL, dc0))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR.cast(vw1).lanewise(VectorOperators.MUL, dc1))
                        .lanewise(VectorOperators.ADD, FLOAT_VECTOR.cast(vw2).lanewise(VectorOperators.MUL, dc2));
                // Same weight formula as rowPlus: sigma -2 and distance 0.25 give a weight of 0.5.
                FloatVector weight = ONE.lanewise(VectorOperators.ADD, distance.lanewise(VectorOperators.MUL, vs))
                        .lanewise(VectorOperators.MAX, ZERO);
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, 0))
                        .lanewise(VectorOperators.ADD, weight).intoArray(acc, 0);
                FloatVector sample0 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, n));
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES))
                        .lanewise(VectorOperators.ADD, weight.lanewise(VectorOperators.MUL, sample0)).intoArray(acc, LANES);
                FloatVector sample1 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, n));
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 2))
                        .lanewise(VectorOperators.ADD, weight.lanewise(VectorOperators.MUL, sample1))
                        .intoArray(acc, LANES * 2);
                FloatVector sample2 = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, n));
                FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 3))
                        .lanewise(VectorOperators.ADD, weight.lanewise(VectorOperators.MUL, sample2))
                        .intoArray(acc, LANES * 3);
            }
            // Lanes with a NaN sigma keep their unfiltered input.
            var invalid = FLOAT_VECTOR.cast(vs).compare(VectorOperators.NE, vs);
            // Block 0 of acc holds the weight sum, which is at least 1 in lanes with finite sigma.
            FloatVector weight = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, 0));
            int outPos = out + x;
            // Results go to out + x, independent of center, so the output rows need not share the
            // input layout.
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES))
                    .lanewise(VectorOperators.DIV, weight)
                    .blend(FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in0, p)), invalid)
                    .intoArray(out0, outPos);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 2))
                    .lanewise(VectorOperators.DIV, weight)
                    .blend(FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in1, p)), invalid)
                    .intoArray(out1, outPos);
            FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, acc, LANES * 3))
                    .lanewise(VectorOperators.DIV, weight)
                    .blend(FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, in2, p)), invalid)
                    .intoArray(out2, outPos);
        }
    }
}
