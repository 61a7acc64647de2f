/*
 * Holds an ordered stage list with declared input and output channel counts, and runs one pixel
 * through it by copying the input into a working buffer and swapping two buffers, so each stage
 * reads one and writes the other. The one-shot evaluate methods allocate buffers on every call,
 * while Evaluator allocates buffers and per-stage scratch once and must stay on one thread.
 * simplify rewrites the list in place, removing identities and cancelling pairs until a pass
 * changes nothing. An Evaluator copies the stage list when it is created, so later edits to the
 * pipeline do not reach it.
 */
package org.drasaria.smalt.image.color;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of {@link Stage}s, evaluated one after another.
 */
final class Pipeline {

    private final int inputs;
    private final int outputs;
    private final List<Stage> stages = new ArrayList<>();

    Pipeline(int inputs, int outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }

    int inputs() {
        return inputs;
    }

    int outputs() {
        return outputs;
    }

    /**
     * Returns the live list, not a copy, so callers that edit it change this pipeline and every
     * later copy or evaluator built from it.
     */
    List<Stage> stages() {
        return stages;
    }

    /**
     * Appends a stage, returning this pipeline for chaining.
     */
    Pipeline append(Stage stage) {
        stages.add(stage);
        return this;
    }

    /**
     * Prepends a stage, returning this pipeline for chaining.
     */
    Pipeline prepend(Stage stage) {
        stages.addFirst(stage);
        return this;
    }

    /**
     * Appends all stages of another pipeline, returning this pipeline.
     */
    Pipeline append(Pipeline other) {
        // Stage objects are shared with the other pipeline, not duplicated.
        stages.addAll(other.stages);
        return this;
    }

    /**
     * Creates a differently dimensioned pipeline with the same stage list.
     */
    Pipeline copy(int inputs, int outputs) {
        // The new pipeline has its own list but the same Stage objects, so later appends to either
        // pipeline do not show in the other.
        Pipeline copy = new Pipeline(inputs, outputs);
        copy.stages.addAll(stages);
        return copy;
    }

    /**
     * Evaluates one element, allocating the working buffers anew every call.
     */
    void evaluate(float[] in, float[] out) {
        // Width is the largest of 16, inputs and outputs; a 3-in, 4-out pipeline gets 16-element
        // buffers.
        int width = Math.max(16, Math.max(inputs, outputs));
        float[] a = new float[width];
        float[] b = new float[width];
        System.arraycopy(in, 0, a, 0, inputs);
        for (Stage stage : stages) {
            stage.evaluate(a, b);
            // After the swap, a always holds the latest stage output, so after the loop a is the
            // final result; with no stages the input is copied straight to out, with zeros for any
            // output past the inputs.
            float[] swap = a;
            a = b;
            b = swap;
        }
        System.arraycopy(a, 0, out, 0, outputs);
    }

    /**
     * Creates a single-threaded evaluator holding all stage scratch space.
     */
    Evaluator evaluator() {
        return new Evaluator(this);
    }

    /**
     * A single-threaded evaluator pre-bound to the stages' scratch workspaces.
     */
    static final class Evaluator {

        private final Stage[] stages;
        private final Object[] scratch;
        private final int inputs;
        private final int outputs;
        private final float[] first;
        private final float[] second;

        /**
         * Each stage's scratch object is fetched once here and handed back to that same stage on
         * every evaluate.
         */
        private Evaluator(Pipeline pipeline) {
            stages = pipeline.stages.toArray(Stage[]::new);
            scratch = new Object[stages.length];
            for (int i = 0; i < stages.length; i++) {
                scratch[i] = stages[i].scratch();
            }
            inputs = pipeline.inputs;
            outputs = pipeline.outputs;
            int width = Math.max(16, Math.max(inputs, outputs));
            first = new float[width];
            second = new float[width];
        }

        /**
         * Evaluates one element, alternating the two working buffers down the
         * stage chain: the caller's arrays are only read and written in place.
         */
        void evaluate(float[] in, float[] out) {
            // first and second are reused across calls, which is why one evaluator must not run on
            // two threads at once.
            float[] a = first;
            float[] b = second;
            System.arraycopy(in, 0, a, 0, inputs);
            for (int i = 0; i < stages.length; i++) {
                stages[i].evaluate(a, b, scratch[i]);
                float[] swap = a;
                a = b;
                b = swap;
            }
            System.arraycopy(a, 0, out, 0, outputs);
        }
    }

    /**
     * Evaluates one 16-bit element.
     */
    void evaluate16(int[] in, int[] out) {
        float[] floats = new float[Math.max(16, inputs)];
        for (int i = 0; i < inputs; i++) {
            // 65535 becomes exactly 1.0; results are scaled back by 65535 and passed through
            // ColorMath.saturateWord.
            floats[i] = in[i] / 65535f;
        }
        float[] result = new float[Math.max(16, outputs)];
        evaluate(floats, result);
        for (int i = 0; i < outputs; i++) {
            out[i] = ColorMath.saturateWord(result[i] * 65535.0);
        }
    }

    /**
     * Removes stages that cancel out: identities outright, inverse conversion
     * pairs (XYZ<->Lab both ways, Lab v4/v2 both ways, float/PCS encodings),
     * and folds adjacent plain 3x3 matrices into one, repeating until nothing
     * changes.
     */
    void simplify() {
        // Repeating matters because a removal can make new stages adjacent: in [XYZ_TO_LAB,
        // LAB_V4_TO_V2, LAB_V2_TO_V4, LAB_TO_XYZ] the first pass removes only the middle pair, and
        // the second pass then cancels the outer pair.
        boolean changed;
        do {
            // removeIf reports whether anything was removed, which starts this pass's changed
            // flag.
            changed = stages.removeIf(s -> s.role == Stage.Role.IDENTITY);
            changed |= removePairs(Stage.Kind.XYZ_TO_LAB, null,
                                   Stage.Kind.LAB_TO_XYZ, null);
            changed |= removePairs(Stage.Kind.LAB_TO_XYZ, null,
                                   Stage.Kind.XYZ_TO_LAB, null);
            changed |= removePairs(null, Stage.Role.LAB_V4_TO_V2,
                                   null, Stage.Role.LAB_V2_TO_V4);
            changed |= removePairs(null, Stage.Role.LAB_V2_TO_V4,
                                   null, Stage.Role.LAB_V4_TO_V2);
            changed |= removePairs(null, Stage.Role.LAB_FLOAT_TO_PCS,
                                   null, Stage.Role.PCS_TO_LAB_FLOAT);
            changed |= removePairs(null, Stage.Role.XYZ_FLOAT_TO_PCS,
                                   null, Stage.Role.PCS_TO_XYZ_FLOAT);
            changed |= multiplyMatrices();
        } while (changed);
    }

    private boolean removePairs(Stage.Kind firstKind, Stage.Role firstRole,
                                Stage.Kind secondKind, Stage.Role secondRole) {
        boolean removed = false;
        // The index is not advanced after a removal, so the stage that slides into position i is
        // tested against its new neighbour; [A, B, A, B] with an A-then-B rule empties fully in
        // one call.
        for (int i = 0; i + 1 < stages.size(); ) {
            Stage first = stages.get(i);
            Stage second = stages.get(i + 1);
            if (matches(first, firstKind, firstRole) &&
                    matches(second, secondKind, secondRole)) {
                stages.remove(i + 1);
                stages.remove(i);
                removed = true;
            } else {
                i++;
            }
        }
        return removed;
    }

    /**
     * When a kind is given, the stage must also have the PLAIN role, so a stage of that kind
     * carrying a special role is not cancelled; otherwise only the role is compared and the kind
     * is ignored.
     */
    private static boolean matches(Stage stage, Stage.Kind kind, Stage.Role role) {
        if (kind != null) {
            return stage.kind() == kind && stage.role == Stage.Role.PLAIN;
        }
        return stage.role == role;
    }

    private boolean multiplyMatrices() {
        boolean any = false;
        for (int i = 0; i + 1 < stages.size(); ) {
            Stage first = stages.get(i);
            Stage second = stages.get(i + 1);
            if (!(first instanceof Stage.Matrix m1)
                    || first.role != Stage.Role.PLAIN
                    || !(second instanceof Stage.Matrix m2)
                    || second.role != Stage.Role.PLAIN) {
                i++;
                continue;
            }
            // Folding stops at the first plain matrix pair that has an offset or is not 3x3.
            if (m1.offset != null || m2.offset != null
                    || m1.inputs != 3 || m1.outputs != 3
                    || m2.inputs != 3 || m2.outputs != 3) {
                return false;
            }
            // The later stage's matrix is passed first.
            double[] product = ColorMath.multiply(m2.coefficients, m1.coefficients);
            stages.remove(i + 1);
            stages.remove(i);
            // A product within tolerance of the identity is dropped entirely; because i stays put,
            // a third matrix is then tested against whatever now sits at i, so a chain of three
            // folds into one.
            if (!isNearIdentity(product)) {
                stages.add(i, new Stage.Matrix(product, null));
            }
            any = true;
        }
        return any;
    }

    private static boolean isNearIdentity(double[] m) {
        for (int i = 0; i < 9; i++) {
            // Indices 0, 4 and 8 are the diagonal of a row-major 3x3, so each diagonal element
            // must lie within 1e-5 of 1 and each off-diagonal element within 1e-5 of 0.
            int expected = i % 4 == 0 ? 1 : 0;
            if (Math.abs(m[i] - expected) >= 1e-5f) {
                return false;
            }
        }
        return true;
    }
}
