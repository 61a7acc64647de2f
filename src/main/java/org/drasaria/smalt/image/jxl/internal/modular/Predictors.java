/*
 * Computes predictions from already decoded neighbours, and checks whether an MA tree held in
 * node-indexed arrays reduces, for one channel and stream, to property 9 splits with plain
 * gradient leaves. usesGradientLookup resolves channel and stream splits directly and walks both
 * sides of any other split. isLookupSplit and isLookupLeaf test the nodes it meets.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.ArrayDeque;

/**
 * The modular predictors and the check whether an MA tree can use the gradient lookup.
 */
final class Predictors {

    /**
     * Leaves have a negative property and keep their predictor in right and their offset in value.
     * The result is true only if some property 9 split was met, so a tree that is a single leaf
     * gives false.
     */
    static boolean usesGradientLookup(int[] property, int[] value, int[] left, int[] right,
                                      int[] multiplier, int root, int channel, int stream) {
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        pending.push(root);
        boolean splits = false;
        while (!pending.isEmpty()) {
            int node = pending.pop();
            while (true) {
                if (property[node] == 0) {
                    node = channel > value[node] ? left[node] : right[node];
                    continue;
                }
                if (property[node] == 1) {
                    node = stream > value[node] ? left[node] : right[node];
                    continue;
                }
                break;
            }
            if (property[node] < 0) {
                if (!isLookupLeaf(right[node], value[node], multiplier[node])) {
                    return false;
                }
            } else {
                if (!isLookupSplit(property[node], value[node])) {
                    return false;
                }
                splits = true;
                pending.push(left[node]);
                pending.push(right[node]);
            }
        }
        return splits;
    }

    // splits on property 9 within the lookup range; leaves with the plain gradient predictor
    static boolean isLookupSplit(int property, int value) {
        return property == 9 && value >= -8193 && value <= 8190;
    }

    static boolean isLookupLeaf(int predictor, int offset, int multiplier) {
        return predictor == 5 && offset == 0 && multiplier == 1;
    }

    static int lookupGradient(int n, int w, int nw) {
        // Taken in long so w - nw + n cannot overflow before clamping.
        return Math.clamp((long) w - nw + n, -8192, 8191);
    }

    /** Gradient predictor: n + w - nw clamped between n and w. */
    static int gradient(int n, int w, int nw) {
        // n 5, w 10, nw 2 gives 13, limited to 10.
        long lo = Math.min(n, w);
        long hi = Math.max(n, w);
        long g = (long) n + w - nw;
        return (int) (g < lo ? lo : Math.min(g, hi));
    }

    static int predict(int predictor, int n, int w, int nw, int ne, int nn, int ww, int nee) {
        // predictor 6, the weighted one, is handled by WeightedPredictor
        return switch (predictor) {
            case 0 -> 0;
            case 1 -> w;
            case 2 -> n;
            case 3 -> (int) (((long) w + n) / 2);
            // Chooses w when n is closer to nw than w is, otherwise n.
            case 4 -> Math.abs((long) n - nw) < Math.abs((long) w - nw) ? w : n;
            case 5 -> gradient(n, w, nw);
            case 7 -> ne;
            case 8 -> nw;
            case 9 -> ww;
            case 10 -> (int) (((long) w + nw) / 2);
            case 11 -> (int) (((long) n + nw) / 2);
            case 12 -> (int) (((long) n + ne) / 2);
            // Predictor 13 and every number not listed, 6 included, land here.
            default -> (int) ((6L * n - 2L * nn + 7L * w + ww + nee + 3L * ne + 8) / 16);
        };
    }
}
