package org.drasaria.smalt.image.color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.internal.task.ParallelBands;

/// Black-preserving CMYK -> CMYK conversions.
///
/// The linked chain up to the last preserved node is sampled into a 17^4 CMYK lattice, and any trailing
/// CMYK device links are appended after it. When the chain does not qualify, or the K tone curve cannot
/// be built, the plain linked conversion is returned instead.
final class BlackPreservingIntents {
    // index of the last node before the trailing CMYK device links (never below 1)
    private static int lastPreserved(Linker.Node[] nodes) {
        int last = nodes.length - 1;
        // The bound stops trimming at index 1, so with two or more nodes at least two stay in the
        // sampled part.
        while (isCmykDeviceLink(nodes[last]) && last >= 2) {
            last--;
        }
        return last;
    }

    private static boolean isCmykDeviceLink(Linker.Node node) {
        // isLab is tested first so profile() is only read for non-Lab nodes.
        return !node.isLab()
            && node.profile().deviceClass == IccReader.signature("link")
            && node.profile().colorSpace == IccReader.signature("CMYK");
    }

    // first node CMYK, and the last preserved node CMYK or a printer profile
    private static boolean applies(Linker.Node[] nodes, int last) {
        int cmyk = IccReader.signature("CMYK");
        Linker.Node end = nodes[last];
        // A printer end that is not CMYK passes here, but kTone then returns null and the caller
        // falls back to the plain link.
        return nodes[0].colorSpace() == cmyk && (end.colorSpace() == cmyk
            || !end.isLab() && end.profile().deviceClass == IccReader.signature("prtr"));
    }

    /// Builds the K-only conversion: a 17^4 lattice in which pure K input is mapped through the K tone
    /// curve and every other node through the ordinary conversion, followed by the remaining nodes.
    static Pipeline kOnly(Linker.Node[] nodes) {
        int last = lastPreserved(nodes);
        if (!applies(nodes, last)) {
            return Linker.link(nodes);
        }
        // Only nodes 0..last are sampled into the lattice; trailing device links are appended as
        // stages by finish.
        Pipeline cmyk2cmyk = Linker.link(Arrays.copyOf(nodes, last + 1));
        ToneCurve kTone = kTone(Arrays.copyOf(nodes, last + 1));
        if (kTone == null) {
            return Linker.link(nodes);
        }
        // Each band gets its own evaluator and scratch buffers, so a sampler is never shared
        // between bands.
        int[] table = sample(worker -> {
            Pipeline.Evaluator evaluator = cmyk2cmyk.evaluator();
            float[] in = new float[16], out = new float[16];
            return (words, result) -> {
                // pure K input maps to pure K output through the K tone curve
                if (words[0] == 0 && words[1] == 0 && words[2] == 0) {
                    result[0] = result[1] = result[2] = 0;
                    result[3] = kTone.evaluate16(words[3]);
                } else {
                    for (int i = 0; i < 4; i++) {
                        in[i] = words[i] / 65535f;
                    }
                    evaluator.evaluate(in, out);
                    for (int i = 0; i < 4; i++) {
                        result[i] = ColorMath.saturateWord(out[i] * 65535.0);
                    }
                }
            };
        });
        return finish(nodes, last, table);
    }

    /// Builds the K-plane conversion: the ordinary result is kept unless its K drifted from the K tone
    /// curve, and only then is CMY searched again in the printer's Lab with K fixed and scaled down to
    /// stay below the printer's total area coverage.
    static Pipeline kPlane(Linker.Node[] nodes) {
        int last = lastPreserved(nodes);
        Linker.Node output = nodes[last];
        // K-plane also needs a real printer profile at the end, because the Lab+K to CMY table and
        // the coverage limit come from it.
        if (!applies(nodes, last) || output.isLab() || output.profile().deviceClass != IccReader.signature("prtr")) {
            return Linker.link(nodes);
        }
        Pipeline labK2cmyk = ProfileLuts.input(output.profile(), 1);
        // Coverage comes back in percent for CMYK, so dividing by 100 puts it on the 0..1 ink
        // scale; 320 becomes 3.2.
        double maxTac = detectTotalAreaCoverage(output.profile()) / 100;
        ToneCurve kTone = kTone(Arrays.copyOf(nodes, last + 1));
        // The reverse table must take Lab plus K (4 inputs) and give CMY (3 outputs); any other
        // shape, zero coverage or no tone curve falls back.
        if (labK2cmyk.inputs() != 4 || labK2cmyk.outputs() != 3 || maxTac <= 0 || kTone == null) {
            return Linker.link(nodes);
        }
        Pipeline cmyk2cmyk = Linker.link(Arrays.copyOf(nodes, last + 1));
        Pipeline cmyk2Lab = Linker.link(List.of(Linker.Node.of(output.profile(), 1, false), Linker.Node.lab(4, 1)));
        cmyk2Lab.simplify();
        int[] table = sample(worker -> {
            Pipeline.Evaluator transform = cmyk2cmyk.evaluator();
            Pipeline.Evaluator toLab = cmyk2Lab.evaluator();
            Pipeline.Evaluator reverse = labK2cmyk.evaluator();
            float[] inf = new float[16], outf = new float[16], labK = new float[16];
            Search search = new Search();
            return (words, result) -> {
                for (int i = 0; i < 4; i++) {
                    inf[i] = (float) (words[i] / 65535.0);
                }
                // The tone-curve K is also the fixed K that the reverse search keeps in labK[3].
                labK[3] = kTone.evaluate(inf[3]);

                // any value with CMY == 0 is a pure-K result, forced to the K tone
                if (words[0] == 0 && words[1] == 0 && words[2] == 0) {
                    result[0] = result[1] = result[2] = 0;
                    result[3] = ColorMath.saturateWord(labK[3] * 65535.0);
                    return;
                }

                float k;
                transform.evaluate(inf, outf);
                for (int i = 0; i < 4; i++) {
                    result[i] = ColorMath.saturateWord(outf[i] * 65535.0);
                }

                // unmodified output when the correct K is already in place (three 16-bit codes tolerance)
                k = outf[3];
                // 3.0 / 0xffff is about 4.6e-5 on the 0..1 scale.
                if (Math.abs(k - labK[3]) < 3.0 / 0xffff) {
                    return;
                }

                // k differs from the K tone result, so recompute CMY in the printer's Lab
                toLab.evaluate(outf, search.lab);
                // labK[0..2] becomes the target Lab, and labK[3] keeps the tone-curve K.
                System.arraycopy(search.lab, 0, labK, 0, 3);
                // The ordinary CMY is the Newton start point; on a singular Jacobian the ordinary
                // result already in result is kept.
                if (!evaluateReverse(reverse, 4, labK, outf, outf, search)) {
                    return;
                }
                outf[3] = k = labK[3];
                // scale CMY down so the total stays below the maximum coverage
                double ink = (outf[0] + (double) outf[1]) + outf[2];
                double sum = ink + k;
                double scale = sum > maxTac ? 1 - (sum - maxTac) / ink : 1;
                // When K alone exceeds the limit, scale goes negative (or to -infinity when CMY is
                // zero) and is clamped to 0, so K is never reduced.
                if (scale < 0) {
                    scale = 0;
                }
                result[0] = ColorMath.saturateWord(outf[0] * scale * 65535.0);
                result[1] = ColorMath.saturateWord(outf[1] * scale * 65535.0);
                result[2] = ColorMath.saturateWord(outf[2] * scale * 65535.0);
                result[3] = ColorMath.saturateWord(k * 65535.0);
            };
        });
        return finish(nodes, last, table);
    }

    /**
     * The lattice comes first, then each trailing link's stages in order; the output count is that
     * of the last link, or 4 when there is none.
     */
    private static Pipeline finish(Linker.Node[] nodes, int last, int[] table) {
        int[] grid = {17, 17, 17, 17};
        List<Stage> stages = new ArrayList<>();
        stages.add(new Stage.Clut(grid, 4, table, false, Stage.Role.PLAIN));
        int outputs = 4;
        for (int i = last + 1; i < nodes.length; i++) {
            Pipeline link = ProfileLuts.deviceLink(nodes[i].profile(), nodes[i].intent());
            stages.addAll(link.stages());
            outputs = link.outputs();
        }
        Pipeline result = new Pipeline(4, outputs);
        for (Stage stage : stages) {
            result.append(stage);
        }
        return result;
    }

    @FunctionalInterface
    private interface SamplerFactory {
        Sampler create(int band);
    }

    /// One lattice node: four input words in, the conversion's four output words out.
    @FunctionalInterface
    private interface Sampler {
        void sample(int[] words, int[] result);
    }

    /**
     * There are 17^4 = 83521 nodes of 4 words each; the node index is base 17 with word 0 as the
     * most significant digit, and grid index 16 gives 65535.
     */
    private static int[] sample(SamplerFactory samplers) {
        int[] table = new int[17 * 17 * 17 * 17 * 4];
        int bands = ParallelBands.bands(table.length / 4, 4096L * (table.length / 4));
        ParallelBands.run(bands, band -> {
            Sampler sampler = samplers.create(band);
            int[] words = new int[4], result = new int[4];
            // Each band covers the range up to the next band's start, so bands write disjoint
            // slices of the table.
            int end = ParallelBands.start(band + 1, bands, table.length / 4);
            for (int node = ParallelBands.start(band, bands, table.length / 4); node < end; node++) {
                int rest = node;
                for (int t = 3; t >= 0; t--) {
                    words[t] = ColorMath.saturateWord(rest % 17 * 65535.0 / 16);
                    rest /= 17;
                }
                sampler.sample(words, result);
                System.arraycopy(result, 0, table, node * 4, 4);
            }
        });
        return table;
    }

    /// K tone mapping of the given node list: the join of the entry and exit K-to-lightness curves, or
    /// `null` when the chain is not CMYK to a CMYK printer or the joined curve is not monotonic.
    static ToneCurve kTone(Linker.Node[] nodes) {
        int cmyk = IccReader.signature("CMYK");
        Linker.Node last = nodes[nodes.length - 1];
        if (nodes[0].colorSpace() != cmyk || last.colorSpace() != cmyk) {
            return null; // src and dest must be black-based
        }
        if (last.isLab() || last.profile().deviceClass != IccReader.signature("prtr")) {
            return null; // dest must be printer
        }
        // The entry curve covers every node but the last; the exit curve covers the printer alone.
        ToneCurve in = kToLightness(Arrays.copyOf(nodes, nodes.length - 1));
        ToneCurve out = kToLightness(new Linker.Node[]{last});
        ToneCurve kTone = in.join(out, 4096);
        // A curve that is not monotonic would let more input K give less output K, so such chains
        // get no tone curve.
        return kTone.isMonotonic() ? kTone : null;
    }

    // darkness of pure K: the chain to Lab read at zero CMY, inverted lightness
    private static ToneCurve kToLightness(Linker.Node[] nodes) {
        List<Linker.Node> chain = new ArrayList<>(Arrays.asList(nodes));
        chain.add(Linker.Node.lab(4, 1));
        Pipeline pipeline = Linker.link(chain);
        pipeline.simplify();
        Pipeline.Evaluator evaluator = pipeline.evaluator();
        float[] samples = new float[4096];
        float[] in = new float[16], out = new float[16];
        for (int i = 0; i < samples.length; i++) {
            // i = 4095 gives exactly 100% K; i = 2048 gives about 50.01%.
            float k = (float) (i * 100.0 / 4095); // K percentage
            in[0] = in[1] = in[2] = 0;
            in[3] = k / 100;
            evaluator.evaluate(in, out);
            double lightness = out[0] * 100.0; // L in 0..100
            samples[i] = (float) (1 - lightness / 100); // inverted: white maps to 0
        }
        return ToneCurve.tabulatedFloat(samples);
    }

    private static final int NEWTON_RAPHSON_MAX_ITERATIONS = 30;

    private static final class Search {
        /**
         * One Search serves every node of a band and is overwritten per call, so it must not be
         * shared between bands.
         */
        final float[] lab = new float[16], x = new float[16], fx = new float[16], xd = new float[16], fxd = new float[16];
        final double[] jacobian = new double[9];
    }

    // Newton search for the CMY that, with K fixed, reproduces the target Lab; the best estimate is
    // written into result, and false is returned when the Jacobian cannot be inverted
    private static boolean evaluateReverse(Pipeline.Evaluator lut, int inputs, float[] target, float[] result, float[] hint, Search search) {
        float h = 0.001f; // finite-difference step
        float[] x = search.x, fx = search.fx, xd = search.xd, fxd = search.fxd;
        double[] jac = search.jacobian;
        // The large start value means the first iteration is always accepted.
        double lastErr = 1E20;

        x[0] = hint[0];
        x[1] = hint[1];
        x[2] = hint[2];
        // Only C, M and Y are solved; K stays at target[3] for every iteration.
        x[3] = inputs == 4 ? target[3] : 0; // K attached
        for (int j = 0; j < NEWTON_RAPHSON_MAX_ITERATIONS; j++) {
            lut.evaluate(x, fx);
            double err = distance(fx, target);
            // result always holds the x with the lowest error so far, and a rise or a tie stops
            // the search there.
            if (err >= lastErr) {
                break; // not converging
            }
            lastErr = err;
            System.arraycopy(x, 0, result, 0, inputs);
            if (err <= 0) {
                break;
            }
            // Xn+1 = Xn - [J]-1 * F(Xn)
            for (int i = 0; i < 3; i++) {
                xd[0] = x[0];
                xd[1] = x[1];
                xd[2] = x[2];
                xd[3] = x[3];
                // Stepping backward at the top of the range keeps the probe inside 0..1.
                if (xd[i] < 1 - 0.001f) {
                    xd[i] += h;
                } else {
                    xd[i] -= h;
                }
                lut.evaluate(xd, fxd);
                // The matrix is row-major 3x3: the row is the Lab channel and the column the ink
                // being varied.
                jac[i] = (fxd[0] - fx[0]) / h;
                jac[3 + i] = (fxd[1] - fx[1]) / h;
                jac[6 + i] = (fxd[2] - fx[2]) / h;
            }
            double[] inv = ColorMath.invert(jac);
            if (inv == null) {
                return false;
            }
            double r0 = fx[0] - target[0], r1 = fx[1] - target[1], r2 = fx[2] - target[2];
            x[0] -= (float) (inv[0] * r0 + inv[1] * r1 + inv[2] * r2);
            x[1] -= (float) (inv[3] * r0 + inv[4] * r1 + inv[5] * r2);
            x[2] -= (float) (inv[6] * r0 + inv[7] * r1 + inv[8] * r2);
            // clamp to 0..1
            for (int i = 0; i < 3; i++) {
                if (x[i] < 0) {
                    x[i] = 0;
                } else if (x[i] > 1) {
                    x[i] = 1;
                }
            }
        }
        // Running out of iterations still counts as success, with the best x so far left in
        // result.
        return true;
    }

    private static float distance(float[] a, float[] b) {
        float q = 0;
        for (int i = 0; i < 3; i++) {
            float diff = b[i] - a[i];
            q += diff * diff;
        }
        return (float) Math.sqrt(q);
    }

    /// Maximum total area coverage of a printer profile (in percent for ink spaces), found by sampling
    /// Lab through the profile; 0 when it cannot be determined.
    static double detectTotalAreaCoverage(IccReader profile) {
        if (profile.deviceClass != IccReader.signature("prtr")) {
            return 0;
        }
        int channels = IccReader.channels(profile.colorSpace);
        // Sixteen or more channels would overrun the 16-slot buffers used below.
        if (channels == 0 || channels >= 16) {
            return 0;
        }
        double maximum = isInkSpace(profile.colorSpace) ? 100 : 1;
        Pipeline roundTrip;
        try {
            roundTrip = Linker.link(List.of(
                Linker.Node.lab(4, 0),
                Linker.Node.of(profile, 0, false)));
        } catch (MediaException e) {
            // A profile that cannot be linked reports 0, and kPlane treats that as no usable limit
            // and falls back.
            return 0;
        }
        roundTrip.simplify();
        Pipeline.Evaluator evaluator = roundTrip.evaluator();
        // TAC detection does not need many points, so use a fixed 6x74x74 lattice
        int[] points = {6, 74, 74};
        float[] in = new float[16], out = new float[16];
        var maxTac = 0F;
        int total = points[0] * points[1] * points[2];
        for (int i = 0; i < total; i++) {
            int rest = i;
            for (int t = 2; t >= 0; t--) {
                int colorant = rest % points[t];
                rest = rest / points[t];
                in[t] = ColorMath.saturateWord(colorant * 65535.0 / (points[t] - 1)) / 65535f;
            }
            evaluator.evaluate(in, out);
            var tac = 0F;
            for (int c = 0; c < channels; c++) {
                tac += (float) (out[c] * maximum);
            }
            if (tac > maxTac) {
                maxTac = tac;
            }
        }
        return maxTac;
    }

    /// True for CMY, CMYK and for colorant spaces whose leading hexadecimal count is at least five.
    static boolean isInkSpace(int colorSpace) {
        String name = IccReader.name(colorSpace);
        if (name.equals("CMY ") || name.equals("CMYK")) {
            return true;
        }
        // Non-hex leading characters give -1 and fail; "6CLR" and "ACLR" qualify, "3CLR" does not.
        if (name.endsWith("CLR")) {
            return Character.digit(name.charAt(0), 16) >= 5;
        }
        if (name.startsWith("MCH")) {
            return Character.digit(name.charAt(3), 16) >= 5;
        }
        return false;
    }
}
