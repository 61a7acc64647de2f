package org.drasaria.smalt.image.color;

import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.internal.task.ParallelBands;

/// Soft-proofing gamut check.  A source colour is taken to CIE L\*a\*b\*, through the proofing
/// device and back, twice; the L\*a\*b\* differences of the two round trips, compared with a
/// threshold, decide whether and how far the colour is out of gamut.  Results are tabulated on a
/// grid when it fits in `CLUT` nodes; otherwise each colour is tested directly by a per-thread
/// `Sampler`.
final class GamutCheck {
    /// Largest grid, in nodes, that is tabulated.
    private static final long CLUT = 32L * 1024 * 1024;

    private final Interpolator interpolator;
    private final ThreadLocal<Sampler> samplers;
    private final int inputs;

    private GamutCheck(Interpolator interpolator) {
        this.interpolator = interpolator;
        this.samplers = null;
        this.inputs = interpolator.inputs();
    }

    private GamutCheck(Pipeline toLab, Pipeline forward, Pipeline reverse,
                       double threshold, int inputs) {
        this.interpolator = null;
        this.samplers = ThreadLocal.withInitial(
            () -> new Sampler(toLab, forward, reverse, threshold, toLab.inputs())
        );
        this.inputs = inputs;
    }

    /// Builds the check for `source` and the proofing profile.
    ///
    /// @param source source node
    /// @param proof  proofing profile
    /// @return gamut check, tabulated when the grid fits
    static GamutCheck of(Linker.Node source, IccReader proof) {
        Linker.Node lab = Linker.Node.lab(4, 1);

        Pipeline toLab = simplified(List.of(source, lab));
        Pipeline forward = simplified(List.of(lab, Linker.Node.of(proof, 1, false)));
        Pipeline reverse = simplified(List.of(Linker.Node.of(proof, 1, false), lab));

        // Passed to the samplers as the ΔE threshold: 1.0 for a matrix-shaper proofing profile,
        // 5.0 otherwise.
        double threshold = ProfileLuts.isMatrixShaper(proof) ? 1.0 : 5.0;
        int sourceChannels = toLab.inputs();
        int dimensions = Math.max(sourceChannels, forward.outputs());

        // 49 points per axis up to three axes, 23 for four, 7 beyond; e.g. 49³ = 117,649 nodes and
        // 23⁴ = 279,841 nodes.
        int points = gridPoints(dimensions);
        int[] grid = new int[dimensions];
        Arrays.fill(grid, points);

        // Multiplying one axis at a time and stopping at the first product over CLUT keeps the
        // long from overflowing. For example, 7⁸ = 5,764,801 nodes is tabulated, but 7⁹ =
        // 40,353,607 is not.
        long size = 1L;
        for (int i = 0; i < dimensions; i++) {
            size *= points;
            if (size > GamutCheck.CLUT) {
                // Too many nodes, so every colour is sampled directly; inputs is then the full
                // grid dimension.
                return new GamutCheck(toLab, forward, reverse, threshold, dimensions);
            }
        }

        // size is at most CLUT here, so the cast is exact.
        int nodes = (int) size;
        int[] table = new int[nodes];
        int used = sourceChannels;
        int total = nodes;
        int bands = ParallelBands.bands(total, 2048L * total);
        ParallelBands.run(
            bands, band -> {
                // One Sampler per band, because a Sampler's in, out and Lab arrays are mutable
                // scratch.
                Sampler sampler = new Sampler(toLab, forward, reverse, threshold, sourceChannels);
                int[] words = new int[dimensions];
                int end = ParallelBands.start(band + 1, bands, total);
                for (int index = ParallelBands.start(band, bands, total); index < end; index++) {
                    // Decodes the flat index with the last axis varying fastest; e.g. with 49
                    // points, colorant 24 gives 24·65535/48 = 32767.5 before saturateWord.
                    int rest = index;
                    boolean redundant = false;
                    for (int t = dimensions - 1; t >= 0; t--) {
                        int colorant = rest % points;
                        rest /= points;
                        words[t] = ColorMath.saturateWord(colorant * 65535.0 / (points - 1));
                        // Nodes with a nonzero colorant on an axis past the source channels are
                        // not sampled; the pass below fills them.
                        if (t >= used && colorant != 0) {
                            redundant = true;
                        }
                    }
                    if (!redundant) {
                        table[index] = sampler.sample(words);
                    }
                }
            }
        );

        // grid axes beyond the source channels repeat the value sampled at colorant 0
        if (used < dimensions) {
            // block = points^(dimensions − used) is the run of consecutive nodes that share the
            // same source-axis coordinates.
            int block = 1;
            for (int i = used; i < dimensions; i++) {
                block *= points;
            }
            for (int node = 0; node < nodes; node++) {
                // The first node of each run has all extra axes at 0 and was sampled, so it is
                // copied across the run.
                if (node % block != 0) {
                    table[node] = table[node - node % block];
                }
            }
        }

        // One output per node: the out-of-gamut level returned by Sampler.sample.
        return new GamutCheck(new Interpolator(grid, 1, table, false));
    }

    private static int gridPoints(int channels) {
        if (channels > 4) {
            return 7;
        }
        return channels == 4 ? 23 : 49;
    }

    private static Pipeline simplified(List<Linker.Node> chain) {
        Pipeline pipeline = Linker.link(chain);
        pipeline.simplify();
        return pipeline;
    }

    /// @return channels per input pixel
    int inputs() {
        return inputs;
    }

    /// @return interpolation scratch, or `null` when checking colours directly
    int[][] scratch() {
        return interpolator == null ? null : interpolator.scratch();
    }

    /// @param words source colour, 16-bit words
    /// @return whether the colour falls outside the representable gamut
    boolean isOutOfGamut(int[] words, int[] result, int[][] scratch) {
        if (interpolator == null) {
            // The ThreadLocal gives each thread its own Sampler; result and scratch are not used
            // on this path.
            return samplers.get().sample(words) >= 1;
        }
        // A value of 1 or more counts as out of gamut; nodes that sampled 0 are in gamut.
        interpolator.evaluate(words, result, scratch);
        return result[0] >= 1;
    }

    /// One colour's round-trip test.
    private static final class Sampler {
        private final Pipeline.Evaluator toLab;
        private final Pipeline.Evaluator forward;
        private final Pipeline.Evaluator reverse;
        private final double threshold;
        private final int sourceChannels;
        private final int proofChannels;
        private final float[] in = new float[16];
        private final float[] out = new float[16];
        private final double[] labIn1 = new double[3];
        private final double[] labOut1 = new double[3];
        private final double[] labOut2 = new double[3];

        Sampler(Pipeline toLab, Pipeline forward, Pipeline reverse, double threshold, int sourceChannels) {
            this.toLab = toLab.evaluator();
            this.forward = forward.evaluator();
            this.reverse = reverse.evaluator();
            this.threshold = threshold;
            this.sourceChannels = sourceChannels;
            this.proofChannels = forward.outputs();
        }

        /// @param words source colour, 16-bit words
        /// @return rounded $\Delta E$ beyond the threshold, or 0 when in gamut
        int sample(int[] words) {
            // Only the first sourceChannels words are read; any further words are ignored.
            for (int c = 0; c < sourceChannels; c++) {
                in[c] = words[c] / 65535.0f;
            }
            // First source to Lab (labIn1), then Lab through the proof device and back (labOut1),
            // then a second device round trip (labOut2).
            toLab(toLab, labIn1);
            fromLab(labIn1);
            toLab(reverse, labOut1);
            fromLab(labOut1);
            toLab(reverse, labOut2);
            double dE1 = deltaE(labIn1, labOut1);
            double dE2 = deltaE(labOut1, labOut2);
            if (dE1 < threshold && dE2 < threshold) {
                return 0;
            }
            // A first round trip under the threshold counts as in gamut whatever the second one
            // gives. A ΔE exactly equal to the threshold falls through to the ratio branch.
            if (dE1 < threshold && dE2 > threshold) {
                return 0;
            }
            if (dE1 > threshold && dE2 < threshold) {
                // For example, threshold 1.0 and dE1 3.7 give floor(3.2) = 3.
                return ColorMath.quickFloor(dE1 - threshold + 0.5) & 0xFFFF;
            }
            // A zero dE2 uses dE1 itself, which avoids dividing by zero. For example, dE1 6, dE2 2
            // and threshold 1 give a ratio of 3 and a result of floor(2.5) = 2.
            double ratio = dE2 == 0.0 ? dE1 : dE1 / dE2;
            return ratio > threshold ? ColorMath.quickFloor(ratio - threshold + 0.5) & 0xFFFF : 0;
        }

        private void toLab(Pipeline.Evaluator pipeline, double[] lab) {
            pipeline.evaluate(in, out);
            // The pipeline's Lab encoding maps 0..1 to L* 0..100, and maps a* and b* as v·255 −
            // 128, so 0.5 becomes −0.5.
            lab[0] = out[0] * 100.0;
            lab[1] = out[1] * 255.0 - 128.0;
            lab[2] = out[2] * 255.0 - 128.0;
        }

        private void fromLab(double[] lab) {
            in[0] = (float) (lab[0] / 100.0);
            in[1] = (float) ((lab[1] + 128.0) / 255.0);
            in[2] = (float) ((lab[2] + 128.0) / 255.0);
            forward.evaluate(in, out);
            for (int c = 0; c < proofChannels; c++) {
                // Device values are rounded to a 16-bit step before they are fed back as input;
                // this overwrites the first proofChannels entries of in.
                in[c] = ColorMath.saturateWord(out[c] * 65535.0) / 65535.0f;
            }
        }

        /**
         * Plain Euclidean distance in L\*a\*b\* (CIE76).
         */
        private static double deltaE(double[] a, double[] b) {
            double dL = Math.abs(a[0] - b[0]);
            double da = Math.abs(a[1] - b[1]);
            double db = Math.abs(a[2] - b[2]);
            return Math.sqrt(dL * dL + da * da + db * db);
        }
    }
}
