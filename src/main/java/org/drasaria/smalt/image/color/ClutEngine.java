/*
 * Samples the pipeline once, at construction, into a lattice of 16-bit words, with the last input
 * varying fastest. It can then patch the node at the input white, and converts pixels from that
 * lattice. For three or four inputs, byte pixels go through a hand-written tetrahedral path that
 * uses per-axis lookup tables indexed by the byte value. All other byte pixels, and every 16-bit
 * pixel, go through the generic `Interpolator` built over the same table.
 */
package org.drasaria.smalt.image.color;

import java.util.Arrays;

/// Full transform by per-pixel CLUT interpolation over a lattice sampled from the pipeline. For three
/// and four inputs the 8-bit path uses tetrahedral interpolation driven by per-axis tables of lattice
/// offsets, fractions and steps; four-input conversions interpolate the two neighbouring K slices and
/// then linearly between them.
final class ClutEngine implements ColorEngine {
    private static final int MAX_POINTS = 33;
    /**
     * Lattice size per axis for pipelines with more than four inputs, kept small because the table
     * grows as points to the power of inputs.
     */
    private static final int HUGE_POINTS = 7;

    /// Per-axis lattice size: 2 for an empty pipeline, 7 above four inputs, 17 for four inputs and 33
    /// otherwise.
    private static int gridPoints(int inputs, boolean empty) {
        return empty ? 2 : inputs > 4 ? HUGE_POINTS : inputs == 4 ? 17 : MAX_POINTS;
    }

    /**
     * Multiplies the output count by the grid size once per input and fails as soon as the total
     * passes 33,554,432 entries. Stopping early keeps the long from overflowing when there are
     * many inputs. Example: four inputs and four outputs give 4 × 17^4 = 334,084 entries, which
     * fits.
     */
    static boolean fits(Pipeline pipeline) {
        int points = gridPoints(pipeline.inputs(), pipeline.stages().isEmpty());
        long samples = pipeline.outputs();
        for (int i = 0, inputs = pipeline.inputs(); i < inputs; i++) {
            samples *= points;
            if (samples > 33_554_432) {
                return false;
            }
        }
        return true;
    }

    private final Interpolator interpolator;
    private final int inputs;
    private final int outputs;
    // internal lattice backing the interpolator, retained for the 3-/4-D tetrahedral path
    private final int[] table;
    /**
     * For axis d and byte value v: the table offset of the lower lattice node, scaled by that
     * axis's stride.
     */
    private final int[][] nodes;
    /**
     * The 16-bit position of v between its lower node and the next one.
     */
    private final int[][] fractions;
    /**
     * The table offset from the lower node to the next node on the axis. It is 0 at v = 255, which
     * lies on the last node, so no read goes past the axis.
     */
    private final int[][] steps;

    ClutEngine(Pipeline pipeline, int inputSpace, int outputSpace, boolean fixWhite) {
        inputs = pipeline.inputs();
        outputs = pipeline.outputs();
        int points = gridPoints(inputs, pipeline.stages().isEmpty());
        int[] grid = new int[inputs];
        Arrays.fill(grid, points);
        int nodes = 1;
        for (int i = 0; i < inputs; i++) {
            nodes *= points;
        }
        int[] table = new int[nodes * outputs];
        float[] in = new float[inputs];
        float[] out = new float[outputs];
        // Splits the node number into per-axis coordinates, last axis first. Example: three inputs
        // with 33 points and node 34 give coordinates (0, 1, 1).
        for (int node = 0; node < nodes; node++) {
            int rest = node;
            for (int i = inputs - 1; i >= 0; i--) {
                int colorant = rest % points;
                rest /= points;
                // quantise through the exact 16-bit word
                int quantized = ColorMath.saturateWord(colorant * 65535.0 / (points - 1));
                in[i] = (float) (quantized / 65535.0);
            }
            pipeline.evaluate(in, out);
            for (int o = 0; o < outputs; o++) {
                table[node * outputs + o] = ColorMath.saturateWord(out[o] * 65535.0);
            }
        }
        // The white patch runs after the interpolator exists because it evaluates the input white
        // through it.
        Interpolator interpolator = new Interpolator(grid, outputs, table, false);
        if (fixWhite) {
            fixWhite(interpolator, table, grid, inputSpace, outputSpace);
        }
        this.interpolator = interpolator;
        this.table = table;
        if (inputs == 3 || inputs == 4) {
            this.nodes = new int[inputs][256];
            this.fractions = new int[inputs][256];
            this.steps = new int[inputs][256];
            // Strides start at the output count for the last axis and grow by a factor of points
            // per earlier axis. With three inputs, 33 points and three outputs, they are 3, 99 and
            // 3267.
            for (int d = inputs - 1, step = outputs; d >= 0; step *= points, d--) {
                for (int v = 0; v < 256; v++) {
                    // Widens the byte to a word (0xFF becomes 0xFFFF) and scales it by the number
                    // of cells. The high 16 bits of the result give the cell and the low 16 bits
                    // the fraction.
                    int fixed = ToneCurve.toFixedDomain((v << 8 | v) * (points - 1));
                    this.nodes[d][v] = step * (fixed >> 16);
                    this.fractions[d][v] = fixed & 0xFFFF;
                    this.steps[d][v] = v == 255 ? 0 : step;
                }
            }
        } else {
            this.nodes = this.fractions = this.steps = null;
        }
    }

    /// When the interpolated input white does not give the output white, writes the exact output white
    /// into the lattice node at the input white, provided that node lies exactly on the grid.
    private void fixWhite(Interpolator interpolator, int[] table, int[] grid, int inputSpace, int outputSpace) {
        int[] whiteIn = white(inputSpace);
        int[] whiteOut = white(outputSpace);
        // Spaces without a known white, or whose white has the wrong channel count, are left
        // alone.
        if (whiteIn == null || whiteOut == null || whiteIn.length != inputs || whiteOut.length != outputs) {
            return;
        }
        int[] obtained = new int[outputs];
        interpolator.evaluate(whiteIn, obtained);
        if (matches(whiteOut, obtained)) {
            return; // white already maps to white
        }
        if (inputs != 1 && inputs != 3 && inputs != 4) {
            return; // only 1-, 3- and 4-channel inputs are fixed
        }
        // Builds the table index with the same stride layout used when sampling. Example: Lab
        // white a = 0x8080 on a 17-point grid falls at 526336 / 65535 ≈ 8.03, which is off-grid,
        // so nothing is written.
        int index = 0;
        for (int i = inputs - 1, step = outputs; i >= 0; i--) {
            double position = (double) whiteIn[i] * (grid[i] - 1) / 65535;
            int cube = (int) Math.floor(position);
            if (position != cube) {
                return; // white is off-grid — leave the LUT as is
            }
            index += step * cube;
            step *= grid[i];
        }
        System.arraycopy(whiteOut, 0, table, index, outputs);
    }

    /**
     * Compares channel by channel in order, so channels after the first one that differs by more
     * than 0xF000 are never checked.
     */
    private static boolean matches(int[] expected, int[] actual) {
        for (int i = 0; i < expected.length; i++) {
            if (Math.abs(expected[i] - actual[i]) > 0xF000) {
                return true; // a near full-range difference is treated as a match
            }
            if (expected[i] != actual[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * White in each space's 16-bit encoding; for the ink spaces CMY and CMYK, white is zero ink.
     */
    private static int[] white(int colorSpace) {
        return switch (IccReader.name(colorSpace)) {
            case "RGB " -> new int[]{0xFFFF, 0xFFFF, 0xFFFF};
            case "Lab " -> new int[]{0xFFFF, 0x8080, 0x8080};
            case "CMYK" -> new int[]{0, 0, 0, 0};
            case "CMY " -> new int[]{0, 0, 0};
            case "GRAY" -> new int[]{0xFFFF};
            default -> null;
        };
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int count) {
        // The tables exist only for three or four inputs, so only those byte conversions take the
        // tetrahedral path.
        if (nodes != null) {
            applyTetrahedral(src, srcOffset, srcStride, dst, dstOffset, dstStride, count);
            return;
        }
        int[] in = new int[inputs];
        int[] out = new int[outputs];
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < inputs; c++) {
                int v = src[s + c] & 0xFF;
                // Widens the byte to a word, for example 0x80 to 0x8080, so 0 and 255 land on the
                // lattice ends.
                in[c] = v << 8 | v;
            }
            interpolator.evaluate(in, out);
            for (int c = 0; c < outputs; c++) {
                dst[d + c] = (byte)ColorMath.wordToByte(out[c]);
            }
        }
    }

    /**
     * With four inputs, channels 1 to 3 form the tetrahedron and channel 0 picks the two slices to
     * blend. With three inputs, channels 0 to 2 form the tetrahedron.
     */
    private void applyTetrahedral(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int count) {
        boolean four = inputs == 4;
        int first = four ? 1 : 0;
        int[] nx = this.nodes[first], ny = this.nodes[first + 1], nz = this.nodes[first + 2];
        int[] fxs = this.fractions[first], fys = this.fractions[first + 1], fzs = this.fractions[first + 2];
        int[] sxs = this.steps[first], sys = this.steps[first + 1], szs = this.steps[first + 2];
        int[] t = table;
        int outs = outputs;
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int x = src[s + first] & 0xFF;
            int y = src[s + first + 1] & 0xFF;
            int z = src[s + first + 2] & 0xFF;
            int fx = fxs[x], fy = fys[y], fz = fzs[z];
            int p1, p2, w1, w2, w3, sx = sxs[x], sy = sys[y], sz = szs[z];
            // Ordering the three fractions selects one of six tetrahedra. p1 steps along the axis
            // with the largest fraction, p2 adds the second axis, and w1 to w3 are the fractions
            // in falling order.
            if (fx >= fy) {
                if (fy >= fz) {
                    p1 = sx; p2 = sx + sy; w1 = fx; w2 = fy; w3 = fz;
                } else if (fz >= fx) {
                    p1 = sz; p2 = sz + sx; w1 = fz; w2 = fx; w3 = fy;
                } else {
                    p1 = sx; p2 = sx + sz; w1 = fx; w2 = fz; w3 = fy;
                }
            } else {
                if (fx >= fz) {
                    p1 = sy; p2 = sy + sx; w1 = fy; w2 = fx; w3 = fz;
                } else if (fy >= fz) {
                    p1 = sy; p2 = sy + sz; w1 = fy; w2 = fz; w3 = fx;
                } else {
                    p1 = sz; p2 = sz + sy; w1 = fz; w2 = fy; w3 = fx;
                }
            }
            // The opposite corner of the cube, shared by all six tetrahedra.
            int p3 = sx + sy + sz;
            int base = nx[x] + ny[y] + nz[z];
            int d = dstOffset + i * dstStride;
            if (four) {
                // tetrahedral interpolation in the two neighbouring K slices, then linear between them
                int k = src[s] & 0xFF;
                int low = base + this.nodes[0][k];
                // At a first-channel value of 255 the step is 0, so both slices read the same
                // nodes.
                int high = low + this.steps[0][k];
                int fk = this.fractions[0][k];
                for (int o = 0; o < outs; o++) {
                    int a = low + o;
                    int c0 = t[a];
                    int v1 = t[a + p1], v2 = t[a + p2];
                    int rest = (v1 - c0) * w1 + (v2 - v1) * w2 + (t[a + p3] - v2) * w3;
                    // The weighted sum is in 16.16 form; 0x8000 rounds it before the shift, and
                    // the mask keeps a word.
                    int lower = (c0 + ((ToneCurve.toFixedDomain(rest) + 0x8000) >> 16)) & 0xFFFF;
                    int b = high + o;
                    c0 = t[b];
                    v1 = t[b + p1];
                    v2 = t[b + p2];
                    rest = (v1 - c0) * w1 + (v2 - v1) * w2 + (t[b + p3] - v2) * w3;
                    int upper = (c0 + ((ToneCurve.toFixedDomain(rest) + 0x8000) >> 16)) & 0xFFFF;
                    dst[d + o] = (byte)ColorMath.wordToByte(ToneCurve.linear(fk, lower, upper));
                }
                continue;
            }
            for (int o = 0; o < outs; o++) {
                int a = base + o;
                int c0 = t[a];
                int v1 = t[a + p1], v2 = t[a + p2];
                // Adding rest >> 16 before the final shift makes up for dividing by 65536 instead
                // of 65535, and 0x8001 rounds the result.
                int rest = (v1 - c0) * w1 + (v2 - v1) * w2 + (t[a + p3] - v2) * w3 + 0x8001;
                dst[d + o] = (byte)ColorMath.wordToByte((c0 + ((rest + (rest >> 16)) >> 16)) & 0xFFFF);
            }
        }
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride, short[] dst, int dstOffset, int dstStride, int count) {
        // 16-bit pixels always use the generic interpolator, even when tetrahedral tables exist.
        int[] in = new int[inputs];
        int[] out = new int[outputs];
        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < inputs; c++) {
                in[c] = src[s + c] & 0xFFFF;
            }
            interpolator.evaluate(in, out);
            for (int c = 0; c < outputs; c++) {
                // The cast keeps the low 16 bits of each output word.
                dst[d + c] = (short)out[c];
            }
        }
    }
}
