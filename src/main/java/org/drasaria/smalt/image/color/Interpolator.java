/*
 * Maps 16-bit input words through a table of 16-bit nodes by interpolating between the nodes that
 * surround each input. The constructor derives each axis's highest node and its stride. evaluate
 * dispatches on the input count to linear, bilinear, trilinear or tetrahedral code; above three
 * inputs, evaluateN recurses one axis at a time down to the tetrahedral case and blends the two
 * results of each level. Every path locates words through position and keeps intermediate values
 * in fixed point, rounding once at the end.
 */
package org.drasaria.smalt.image.color;

/**
 * Multidimensional interpolation over a table of 16-bit words, evaluated on
 * 16-bit input words in 16.16 fixed point.
 */
final class Interpolator {

    /**
     * Fractional bits of the partial results the recursion over more than three
     * inputs hands up, so that only the final result is rounded to a word.
     */
    private static final int WIDE = 15;

    /**
     * Highest node index on each axis, so 65535 scales to the last node.
     */
    private final int[] domain;
    /**
     * The table stride of each axis in ints, indexed from the fastest axis. opta[0] is the output
     * count, so input i steps by opta[inputs - 1 - i].
     */
    private final int[] opta;
    private final int outputs;
    /**
     * Node words interleaved per node; a node's outputs sit at consecutive indices starting at its
     * offset.
     */
    private final int[] table;
    private final boolean trilinear;

    /**
     * @param grid      the nodes on each axis; input 0 varies slowest in the table.
     * @param outputs   the count of output channels, interleaved per node.
     * @param table     the nodes, as 16-bit words.
     * @param trilinear if three inputs are interpolated trilinearly instead of
     *                  tetrahedrally.
     */
    Interpolator(int[] grid, int outputs, int[] table, boolean trilinear) {
        int inputs = grid.length;

        this.domain = new int[inputs];
        this.opta = new int[inputs];
        // The highest node index of each axis, for example 16 for a 17-node axis.
        for (int i = 0; i < inputs; i++) domain[i] = grid[i] - 1;

        opta[0] = outputs;
        // Same layout as FloatInterpolator: for grid {17,17,17} with 3 outputs, opta is
        // {3, 51, 867}, and input 0 steps by opta[2].
        for (int i = 1; i < inputs; i++) opta[i] = opta[i - 1] * grid[inputs - i];

        this.outputs = outputs;
        this.table = table;
        this.trilinear = trilinear;
    }

    /**
     * @return the count of input channels.
     */
    int inputs() {
        return domain.length;
    }

    /**
     * The input array must hold at least inputs() words in 0..65535, and output must hold at least
     * outputs ints. Above three inputs, this overload allocates two buffers per recursion level on
     * every call.
     */
    void evaluate(int[] input, int[] output) {
        switch (domain.length) {
            case 1 -> linear(input[0], output);
            case 2 -> bilinear(input, output);
            case 3 -> {
                if (trilinear) {
                    trilinear(input, output);
                } else {
                    tetrahedral(input, 0, 0, 0, output, 16);
                }
            }
            default -> evaluateN(input, 0, 0, domain.length, output, null);
        }
    }

    /**
     * Evaluation with caller-owned scratch space, for hot paths where per-call
     * allocation matters. The scratch must have been obtained with {@link #scratch()}.
     */
    void evaluate(int[] input, int[] output, int[][] scratch) {
        // With fewer than four inputs nothing recurses, so the scratch (null here) is never used.
        if (domain.length < 4) {
            evaluate(input, output);
        } else {
            evaluateN(input, 0, 0, domain.length, output, scratch);
        }
    }

    /**
     * Scratch space for {@link #evaluate(int[], int[], int[][])}: two buffers
     * per dimension above the third, reused across calls.
     */
    int[][] scratch() {
        // Four inputs need two buffers and five need four, because levels 0 and 1 of evaluateN
        // each take a pair.
        if (domain.length < 4) return null;
        int[][] buffers = new int[2 * (domain.length - 3)][];
        for (int i = 0; i < buffers.length; i++) buffers[i] = new int[outputs];
        return buffers;
    }

    /**
     * The word's position on one axis in 16.16 fixed point: the node below in the
     * high half, the fraction toward the next node in the low half. 65535 gives
     * exactly the last node with a zero fraction.
     */
    private int position(int word, int dimension) {
        // Scales the word by the axis's highest node index, so the full word range spans every
        // node of the axis.
        return ToneCurve.toFixedDomain(word * domain[dimension]);
    }

    /**
     * Rounds a value to the nearest after dropping shift fractional bits: 16 turns
     * 65536ths of a word into a word.
     */
    private static int round(long fixed, int shift) {
        // Example with shift 16: 0x18000, one and a half words, becomes 2, since halves round up.
        // shift must be at least 1.
        return (int) ((fixed + (1L << (shift - 1))) >> shift);
    }

    /**
     * a + (b - a) * rest / 65536, rounded, in the units of a and b.
     */
    private static long lerp(long a, long b, int rest) {
        // Example: a = 0, b = 65536 and rest = 32768 give 32768. Adding 0x8000 before the
        // arithmetic shift rounds the scaled difference to the nearest value, halves upward, also
        // when b is below a.
        return a + (((b - a) * rest + 0x8000) >> 16);
    }

    private void linear(int value, int[] output) {
        int fixed = position(value, 0);
        int rest = fixed & 0xFFFF;

        // A zero fraction reads a single node, which keeps 65535 and a one-node grid
        // (domain[0] == 0) inside the table.
        int cell0 = (fixed >>> 16) * opta[0];
        int cell1 = cell0 + (rest == 0 ? 0 : opta[0]);

        for (int o = 0; o < outputs; o++) {
            output[o] = ToneCurve.linear(rest, table[cell0 + o], table[cell1 + o]);
        }
    }

    private void bilinear(int[] input, int[] output) {
        // Input 0 is the slower axis and strides by opta[1]; input 1 strides by opta[0]. As in
        // linear, a zero fraction reuses the lower node.
        int px = position(input[0], 0);
        int py = position(input[1], 1);

        int fx = px & 0xFFFF;
        int fy = py & 0xFFFF;

        int xa = opta[1] * (px >>> 16);
        int xb = xa + (fx == 0 ? 0 : opta[1]);
        int ya = opta[0] * (py >>> 16);
        int yb = ya + (fy == 0 ? 0 : opta[0]);

        for (int o = 0; o < outputs; o++) {
            // In 65536ths of a word, rounded once at the end.
            long d00 = (long) table[xa + ya + o] << 16;
            long d01 = (long) table[xa + yb + o] << 16;
            long d10 = (long) table[xb + ya + o] << 16;
            long d11 = (long) table[xb + yb + o] << 16;

            // Blends along input 0 on both rows first, then along input 1. Only the last result is
            // rounded back to a word.
            long dx0 = lerp(d00, d10, fx);
            long dx1 = lerp(d01, d11, fx);

            output[o] = round(lerp(dx0, dx1, fy), 16);
        }
    }

    private void trilinear(int[] input, int[] output) {
        int px = position(input[0], 0);
        int py = position(input[1], 1);
        int pz = position(input[2], 2);

        int fx = px & 0xFFFF;
        int fy = py & 0xFFFF;
        int fz = pz & 0xFFFF;

        // Input 0 takes the largest stride, opta[2], and input 2 the smallest, opta[0].
        int xa = opta[2] * (px >>> 16);
        int xb = xa + (fx == 0 ? 0 : opta[2]);
        int ya = opta[1] * (py >>> 16);
        int yb = ya + (fy == 0 ? 0 : opta[1]);
        int za = opta[0] * (pz >>> 16);
        int zb = za + (fz == 0 ? 0 : opta[0]);

        for (int o = 0; o < outputs; o++) {
            long d000 = (long) table[o + xa + ya + za] << 16;
            long d001 = (long) table[o + xa + ya + zb] << 16;
            long d010 = (long) table[o + xa + yb + za] << 16;
            long d011 = (long) table[o + xa + yb + zb] << 16;
            long d100 = (long) table[o + xb + ya + za] << 16;
            long d101 = (long) table[o + xb + ya + zb] << 16;
            long d110 = (long) table[o + xb + yb + za] << 16;
            long d111 = (long) table[o + xb + yb + zb] << 16;

            // The eight corners collapse to four along input 0, then to two along input 1, then to
            // one along input 2.
            long dx00 = lerp(d000, d100, fx);
            long dx01 = lerp(d001, d101, fx);
            long dx10 = lerp(d010, d110, fx);
            long dx11 = lerp(d011, d111, fx);

            long dxy0 = lerp(dx00, dx10, fy);
            long dxy1 = lerp(dx01, dx11, fy);

            output[o] = round(lerp(dxy0, dxy1, fz), 16);
        }
    }

    /**
     * first picks the three inputs, dimension picks their axes in domain, and base is the offset
     * of the enclosing sub-table. shift is 16 for results in words and 16 - WIDE for partial
     * results of the recursion.
     */
    private void tetrahedral(int[] input, int first, int dimension, int base, int[] output, int shift) {
        // The three axes here are always the fastest three, so their strides are opta[2], opta[1]
        // and opta[0] whatever dimension is. base places the cube inside the right sub-table.
        int px = position(input[first], dimension);
        int py = position(input[first + 1], dimension + 1);
        int pz = position(input[first + 2], dimension + 2);

        int rx = px & 0xFFFF;
        int ry = py & 0xFFFF;
        int rz = pz & 0xFFFF;

        int xa = opta[2] * (px >>> 16);
        int xb = xa + (rx == 0 ? 0 : opta[2]);
        int ya = opta[1] * (py >>> 16);
        int yb = ya + (ry == 0 ? 0 : opta[1]);
        int za = opta[0] * (pz >>> 16);
        int zb = za + (rz == 0 ? 0 : opta[0]);

        for (int o = 0; o < outputs; o++) {
            int t = base + o;
            // c0 is the cube's lower corner. c1, c2 and c3 are the steps along x, y and z on the
            // corner path that the fraction ordering picks, so each is a signed difference of two
            // node words.
            int c0 = table[t + xa + ya + za];
            int c1;
            int c2;
            int c3;
            // The six orderings of the fractions cover every case; ties fall to the first match,
            // where the neighbouring tetrahedra agree anyway.
            if (rx >= ry && ry >= rz) {
                c1 = table[t + xb + ya + za] - c0;
                c2 = table[t + xb + yb + za] - table[t + xb + ya + za];
                c3 = table[t + xb + yb + zb] - table[t + xb + yb + za];
            } else if (rx >= rz && rz >= ry) {
                c1 = table[t + xb + ya + za] - c0;
                c2 = table[t + xb + yb + zb] - table[t + xb + ya + zb];
                c3 = table[t + xb + ya + zb] - table[t + xb + ya + za];
            } else if (rz >= rx && rx >= ry) {
                c1 = table[t + xb + ya + zb] - table[t + xa + ya + zb];
                c2 = table[t + xb + yb + zb] - table[t + xb + ya + zb];
                c3 = table[t + xa + ya + zb] - c0;
            } else if (ry >= rx && rx >= rz) {
                c1 = table[t + xb + yb + za] - table[t + xa + yb + za];
                c2 = table[t + xa + yb + za] - c0;
                c3 = table[t + xb + yb + zb] - table[t + xb + yb + za];
            } else if (ry >= rz && rz >= rx) {
                c1 = table[t + xb + yb + zb] - table[t + xa + yb + zb];
                c2 = table[t + xa + yb + za] - c0;
                c3 = table[t + xa + yb + zb] - table[t + xa + yb + za];
            } else {
                c1 = table[t + xb + yb + zb] - table[t + xa + yb + zb];
                c2 = table[t + xa + yb + zb] - table[t + xa + ya + zb];
                c3 = table[t + xa + ya + zb] - c0;
            }
            // Each product needs up to 32 bits, so the sum, in 65536ths of a word, is a long.
            long sum = ((long) c0 << 16) + (long) c1 * rx + (long) c2 * ry + (long) c3 * rz;
            // Example: rx = 32768 with ry and rz at 0 takes the first branch and gives c0 plus
            // half of c1, the midpoint of the x edge. With shift 1 the result keeps 15 fractional
            // bits for the caller.
            output[o] = round(sum, shift);
        }
    }

    private void evaluateN(int[] input, int first, int base, int count, int[] output,
                           int[][] scratch) {
        // first always equals dimension here, since both start at 0 and advance by one per level.
        int dimension = domain.length - count;

        int fixed = position(input[first], dimension);
        int rest = fixed & 0xFFFF;

        // The axis handled at this depth steps by opta[count - 1]; a zero fraction reuses low, as
        // in the 3-D case.
        int low = base + opta[count - 1] * (fixed >>> 16);
        int high = low + (rest == 0 ? 0 : opta[count - 1]);

        // Each depth owns buffers 2 * level and 2 * level + 1, as in FloatInterpolator. They hold
        // partial results with WIDE fractional bits.
        int level = domain.length - count;

        // Without scratch, each level allocates a fresh pair on every call. A shared scratch is
        // overwritten by every call, so one scratch array serves one evaluation at a time.
        int[] tmp1 = scratch == null ? new int[outputs] : scratch[2 * level];
        int[] tmp2 = scratch == null ? new int[outputs] : scratch[2 * level + 1];

        // Recursion stops when three axes remain; those go to tetrahedral.
        if (count == 4) {
            // Example with five inputs: level 0 handles input 0 and recurses. Level 1 (count 4)
            // handles input 1 and sends inputs 2 to 4 to tetrahedral twice, once at its low
            // sub-table and once at its high one.
            tetrahedral(input, first + 1, dimension + 1, low, tmp1, 16 - WIDE);
            tetrahedral(input, first + 1, dimension + 1, high, tmp2, 16 - WIDE);
        } else {
            evaluateN(input, first + 1, low, count - 1, tmp1, scratch);
            evaluateN(input, first + 1, high, count - 1, tmp2, scratch);
        }

        // Only the outermost level rounds to words; the others hand WIDE bits up.
        for (int o = 0; o < outputs; o++) {
            // lerp works in the units of its arguments, so blending values that carry WIDE
            // fractional bits keeps those bits. The outermost level drops the 15 bits with
            // rounding; inner levels pass them up unrounded.
            long value = lerp(tmp1[o], tmp2[o], rest);
            output[o] = level == 0 ? round(value, WIDE) : (int) value;
        }
    }
}
