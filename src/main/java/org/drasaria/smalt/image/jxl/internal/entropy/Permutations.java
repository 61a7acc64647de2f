/*
 * Decodes a permutation from a Lehmer code read through the entropy decoder. Each code value picks
 * the k-th still-unused element from a Fenwick tree of remaining counts, and unused elements
 * follow in ascending order.
 */
package org.drasaria.smalt.image.jxl.internal.entropy;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

public final class Permutations {

    /** Reads a permutation of {@code size} elements; the first {@code skip} keep their position. */
    public static int[] read(JxlBitReader br, EntropyDecoder decoder, int size, int skip) {
        int end = decoder.readUint(br, context(size));
        // The unsigned comparison also rejects negative values. Entry i must be below size - skip
        // - i, the number of elements still left.
        if (Integer.compareUnsigned(end, size - skip) > 0) {
            throw new MediaException.Malformed("invalid permutation length");
        }
        int[] lehmer = new int[end];
        int prev = 0;
        for (int i = 0; i < end; i++) {
            int value = decoder.readUint(br, context(prev));
            if (Integer.compareUnsigned(value, size - skip - i) >= 0) {
                throw new MediaException.Malformed("invalid permutation entry");
            }
            lehmer[i] = value;
            prev = value;
        }

        int count = size - skip;
        // Fenwick tree over count elements, all present. It is built in linear time by adding each
        // node into its parent.
        int[] tree = new int[count + 1];
        for (int i = 1; i <= count; i++) {
            tree[i]++;
            int parent = i + (i & -i);
            if (parent <= count) {
                tree[parent] += tree[i];
            }
        }
        int topBit = count == 0 ? 0 : Integer.highestOneBit(count);
        int[] permutation = new int[size];
        for (int i = 0; i < skip; i++) {
            permutation[i] = i;
        }
        boolean[] taken = new boolean[count];
        int out = skip;
        // Example: size 4, skip 1 and code [2, 0] pick element 2 and then element 0, and leftover
        // element 1 follows, giving [0, 3, 1, 2].
        for (int index : lehmer) {
            int element = kthRemaining(tree, count, topBit, index);
            taken[element] = true;
            permutation[out++] = skip + element;
            // element + 1 is the element's 1-based tree index, and each node covering it drops by
            // one.
            for (int j = element + 1; j <= count; j += j & -j) {
                tree[j]--;
            }
        }
        for (int element = 0; element < count && out < size; element++) {
            if (!taken[element]) {
                permutation[out++] = skip + element;
            }
        }
        return permutation;
    }

    /**
     * Descends by powers of two, passing over subtrees holding fewer than k + 1 remaining
     * elements. With all 4 present and k = 2, it returns 2.
     */
    private static int kthRemaining(int[] tree, int count, int topBit, int k) {
        int position = 0;
        int remaining = k + 1;
        for (int step = topBit; step > 0; step >>>= 1) {
            int next = position + step;
            if (next <= count && tree[next] < remaining) {
                position = next;
                remaining -= tree[next];
            }
        }
        return position;
    }

    private static int context(int x) {
        return Math.min(EntropyDecoder.addLog2Ceil(x), 7);
    }
}
