/*
 * Interpolates a sampled multidimensional function stored as one flat float table, where each grid
 * node holds outputs consecutive values and the last input axis varies fastest. The constructor
 * derives the highest node index and the table stride for every axis once. evaluate then picks
 * linear, bilinear or tetrahedral interpolation by the number of inputs. Above three inputs,
 * evaluateN interpolates linearly along the leading axes and recurses until three remain, then
 * finishes with tetrahedral. On hot paths, pairing scratch() with the three-argument evaluate lets
 * the recursion reuse buffers instead of allocating two per call. A scratch set is overwritten on
 * each call, so concurrent calls need separate sets.
 */
package org.drasaria.smalt.image.color;

/**
 * Multidimensional interpolation over a floating-point table, evaluated in
 * {@code [0,1]} input space.
 */
final class FloatInterpolator {

    /**
     * Highest node index per axis, one less than the grid size; multiplying a clamped input by it
     * gives the fractional node position.
     */
    private final int[] domain;
    /**
     * Table strides counted from the fastest axis: opta[0] steps one node along the last input,
     * and opta[i] steps along input inputs-1-i. For grid {17,17,17} with 3 outputs this gives {3,
     * 51, 867}.
     */
    private final int[] opta;
    private final int outputs;
    private final float[] table;

    FloatInterpolator(int[] grid, int outputs, float[] table) {
        int inputs = grid.length;

        this.domain = new int[inputs];
        this.opta = new int[inputs];
        for (int i = 0; i < inputs; i++) domain[i] = grid[i] - 1;

        opta[0] = outputs;
        for (int i = 1; i < inputs; i++) opta[i] = opta[i - 1] * grid[inputs - i];

        this.outputs = outputs;
        this.table = table;
    }

    void evaluate(float[] input, float[] output) {
        switch (domain.length) {
            case 1 -> linear(input[0], output);
            case 2 -> bilinear(input, output);
            case 3 -> tetrahedral(input, 0, 0, 0, output);
            default -> evaluateN(input, 0, 0, domain.length, output, null);
        }
    }

    /**
     * Evaluation with caller-owned scratch space, for hot paths where per-call
     * allocation matters. The scratch must have been obtained with {@link #scratch()}.
     */
    void evaluate(float[] input, float[] output, float[][] scratch) {
        if (domain.length < 4) {
            evaluate(input, output);
        } else {
            evaluateN(input, 0, 0, domain.length, output, scratch);
        }
    }

    /**
     * Scratch space for {@link #evaluate(float[], float[], float[][])}: two buffers
     * per dimension above the third, reused across calls.
     */
    float[][] scratch() {
        if (domain.length < 4) return null;
        float[][] buffers = new float[2 * (domain.length - 3)][];
        for (int i = 0; i < buffers.length; i++) buffers[i] = new float[outputs];
        return buffers;
    }

    private void linear(float value, float[] output) {
        float x = ToneCurve.clamp(value);

        // At the top end, or with a one-node grid, the last node is copied directly, so no
        // neighbour beyond the table is needed.
        if (x == 1.0f || domain[0] == 0) {
            int start = domain[0] * opta[0];
            for (int o = 0; o < outputs; o++) output[o] = table[start + o];
            return;
        }

        x *= domain[0];

        // For example, with 5 nodes and input 0.6, x is 2.4, giving nodes 2 and 3 with weight 0.4
        // on node 3; an integral x makes both cells equal.
        int cell0 = (int) Math.floor(x);
        int cell1 = (int) Math.ceil(x);
        float rest = x - cell0;

        cell0 *= opta[0];
        cell1 *= opta[0];

        for (int o = 0; o < outputs; o++) {
            float y0 = table[cell0 + o];
            float y1 = table[cell1 + o];
            output[o] = y0 + (y1 - y0) * rest;
        }
    }

    private void bilinear(float[] input, float[] output) {
        float x = ToneCurve.clamp(input[0]);
        float y = ToneCurve.clamp(input[1]);

        float px = x * domain[0];
        float py = y * domain[1];

        int x0 = ColorMath.quickFloor(px);
        float fx = px - x0;
        int y0 = ColorMath.quickFloor(py);
        float fy = py - y0;

        // The first input uses the coarser stride opta[1]. When an input is at 1, its floor is
        // already the last node, so the upper neighbour collapses onto the lower one instead of
        // stepping past the grid.
        int xa = opta[1] * x0;
        int xb = xa + (x >= 1.0f ? 0 : opta[1]);
        int ya = opta[0] * y0;
        int yb = ya + (y >= 1.0f ? 0 : opta[0]);

        for (int o = 0; o < outputs; o++) {
            float d00 = table[xa + ya + o];
            float d01 = table[xa + yb + o];
            float d10 = table[xb + ya + o];
            float d11 = table[xb + yb + o];

            float dx0 = d00 + (d10 - d00) * fx;
            float dx1 = d01 + (d11 - d01) * fx;

            output[o] = dx0 + (dx1 - dx0) * fy;
        }
    }

    /**
     * first selects the input slot holding x, dimension selects which axis of domain scales it,
     * and base is the table offset of the enclosing slab. The strides opta[2], opta[1] and opta[0]
     * belong to the last three axes, which are the axes both callers pass here.
     */
    private void tetrahedral(float[] input, int first, int dimension, int base, float[] output) {
        float x = ToneCurve.clamp(input[first]);
        float y = ToneCurve.clamp(input[first + 1]);
        float z = ToneCurve.clamp(input[first + 2]);

        float px = x * domain[dimension];
        float py = y * domain[dimension + 1];
        float pz = z * domain[dimension + 2];

        int x0 = (int) Math.floor(px);
        float rx = px - x0;
        int y0 = (int) Math.floor(py);
        float ry = py - y0;
        int z0 = (int) Math.floor(pz);
        float rz = pz - z0;

        int xa = opta[2] * x0;
        int xb = xa + (x >= 1.0f ? 0 : opta[2]);
        int ya = opta[1] * y0;
        int yb = ya + (y >= 1.0f ? 0 : opta[1]);
        int za = opta[0] * z0;
        int zb = za + (z >= 1.0f ? 0 : opta[0]);

        for (int o = 0; o < outputs; o++) {
            int t = base + o;
            float c0 = table[t + xa + ya + za];
            float c1;
            float c2;
            float c3;
            // The cube is split into six tetrahedra by the order of the fractions. Each branch
            // walks from the low corner to the high corner one axis at a time in that order, and
            // c1, c2 and c3 are the steps along x, y and z. For rx 0.5, ry 0.3 and rz 0.1, the
            // first branch walks x, then y, then z.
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
            } else if (rz >= ry && ry >= rx) {
                c1 = table[t + xb + yb + zb] - table[t + xa + yb + zb];
                c2 = table[t + xa + yb + zb] - table[t + xa + ya + zb];
                c3 = table[t + xa + ya + zb] - c0;
            } else {
                c1 = 0.0f;
                c2 = 0.0f;
                c3 = 0.0f;
            }
            output[o] = c0 + c1 * rx + c2 * ry + c3 * rz;
        }
    }

    private void evaluateN(float[] input, int first, int base, int count, float[] output,
                            float[][] scratch) {
        // count is the number of axes still to resolve, and dimension is the axis handled here;
        // the leading remaining axis uses stride opta[count-1].
        int dimension = domain.length - count;

        float value = ToneCurve.clamp(input[first]);

        float pk = value * domain[dimension];
        int k0 = ColorMath.quickFloor(pk);
        float rest = pk - k0;

        int low = base + opta[count - 1] * k0;
        // At value 1 both slabs are the same, as in the lower-dimensional modes.
        int high = low + (value >= 1.0f ? 0 : opta[count - 1]);

        int level = domain.length - count;

        // Each recursion depth owns the pair of buffers at 2*level, so deeper calls work in their
        // own buffers and cannot overwrite these. Without scratch, two arrays are allocated per
        // call.
        float[] tmp1 = scratch == null ? new float[outputs] : scratch[2 * level];
        float[] tmp2 = scratch == null ? new float[outputs] : scratch[2 * level + 1];

        // With four axes left, the remaining three go to tetrahedral, shifted to the next input
        // slot and axis.
        if (count == 4) {
            tetrahedral(input, first + 1, dimension + 1, low, tmp1);
            tetrahedral(input, first + 1, dimension + 1, high, tmp2);
        } else {
            evaluateN(input, first + 1, low, count - 1, tmp1, scratch);
            evaluateN(input, first + 1, high, count - 1, tmp2, scratch);
        }

        // Blends the two slab results linearly along this axis.
        for (int o = 0; o < outputs; o++) {
            float y0 = tmp1[o];
            float y1 = tmp2[o];
            output[o] = y0 + (y1 - y0) * rest;
        }
    }
}
