/*
 * Builds length-limited Huffman code lengths from symbol counts, turns lengths into canonical
 * codes stored bit-reversed for an LSB-first writer, and serialises a length array as tokens made
 * of literal lengths and the run symbols 16 and 17 with extra bits. create fills the depths that
 * toCodes and writeTree read; the three share nothing but the caller's arrays. Inside writeTree
 * the run helpers append through emit, which advances a one-element position array used as a
 * shared counter.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.Arrays;

/**
 * Huffman code construction for the prefix-code entropy coder.
 */
final class HuffmanTree {

    /**
     * Builds depth-limited code lengths for `histogram`.
     */
    static void create(int[] histogram, int size, int maxBits, int[] depths) {
        Arrays.fill(depths, 0, size, 0);
        int count = 0;
        for (int i = 0; i < size; i++) if (histogram[i] != 0) count++;
        if (count == 0) return;
        // A lone used symbol still gets a 1-bit code, not the depth 0 a one-leaf tree would give.
        if (count == 1) {
            for (int i = 0; i < size; i++) if (histogram[i] != 0) depths[i] = 1;
            return;
        }
        // Symbols with a nonzero count have codes; the limit is relaxed if needed.
        long minCount = 1;
        // Each pass raises every count below minCount to minCount. Once minCount exceeds all
        // counts the weights are equal and the tree is balanced at ceil(log2 count), so the loop
        // ends provided maxBits reaches that depth.
        while (true) {
            int[] symbol = new int[count];
            long[] freq = new long[2 * count];
            int[] parent = new int[2 * count];
            int idx = 0;
            // Leaf node i stands for symbol[i]. Filling from the highest index down, plus the
            // stable object sort, keeps higher symbols first among equal counts.
            for (int i = size - 1; i >= 0; i--) if (histogram[i] != 0) symbol[idx++] = i;
            Integer[] order = new Integer[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;
                freq[i] = Math.max(histogram[symbol[i]], minCount);
            }
            Arrays.sort(order, (a, b) -> Long.compare(freq[a], freq[b]));
            int[] leafOrder = new int[count];
            for (int i = 0; i < count; i++) leafOrder[i] = order[i];
            // Two-queue merge: leafOrder is the sorted leaf queue, and internal nodes from index
            // count upward are created in non-decreasing weight, so each queue's head is its
            // minimum.
            int leaf = 0, internal = count, node = count;
            for (int i = 0; i < count - 1; i++) {
                int a = pick(freq, leafOrder, count, node, internal, leaf);
                if (a < count) leaf++; else internal++;
                int b = pick(freq, leafOrder, count, node, internal, leaf);
                if (b < count) leaf++; else internal++;
                // pick gives a queue position below count for a leaf, mapped here to its leaf node
                // id.
                int na = a < count ? leafOrder[a] : a;
                int nb = b < count ? leafOrder[b] : b;
                freq[node] = freq[na] + freq[nb];
                parent[na] = node;
                parent[nb] = node;
                node++;
            }
            int root = node - 1;
            int maxDepth = 0;
            int[] depth = new int[2 * count];
            // Every parent index is above its children's, so walking down from the root sets a
            // parent's depth first. Example counts {5,1,1}: the two 1s merge and end at depth 2,
            // the 5 at depth 1.
            for (int i = root - 1; i >= 0; i--) depth[i] = depth[parent[i]] + 1;
            for (int i = 0; i < count; i++) {
                depths[symbol[i]] = depth[i];
                maxDepth = Math.max(maxDepth, depth[i]);
            }
            if (maxDepth <= maxBits) return;
            minCount *= 2;   // flatten and retry
        }
    }

    private static int pick(long[] freq, int[] leafOrder, int count, int endNode, int nextNode, int leaf) {
        // Leaves win ties. The leaf queue is also used when no internal node is waiting, which is
        // when nextNode has reached endNode.
        if (leaf < count && (nextNode >= endNode || freq[leafOrder[leaf]] <= freq[nextNode])) return leaf;
        return nextNode;
    }

    /**
     * Fills `bits` with the canonical code (little-endian significance) for the lengths.
     */
    static void toCodes(int[] depths, int size, int[] bits) {
        // Depths must stay below 16. Each length's first code follows the codes of all shorter
        // lengths; bl[0] is cleared so unused symbols shift nothing. Example depths {1,2,2}: codes
        // 0, 10, 11, stored reversed as 0, 1, 3.
        int[] bl = new int[16];
        for (int i = 0; i < size; i++) bl[depths[i]]++;
        bl[0] = 0;
        int[] next = new int[16];
        int code = 0;
        for (int bits2 = 1; bits2 < 16; bits2++) {
            code = (code + bl[bits2 - 1]) << 1;
            next[bits2] = code;
        }
        for (int i = 0; i < size; i++) {
            if (depths[i] != 0) bits[i] = reverse(next[depths[i]]++, depths[i]);
        }
    }

    private static int reverse(int code, int bits) {
        return Integer.reverse(code) >>> (32 - bits);
    }

    /**
     * Serialises the depth sequence into the 18-symbol tree, returning the token count.
     */
    static int writeTree(int[] depths, int size, int[] tree, int[] extra) {
        // previous starts at 8, so a leading run of 8 needs no literal. It changes only on nonzero
        // runs, so a zero run in between does not reset it.
        int previous = 8;
        // Drop trailing zero lengths.
        while (size > 0 && depths[size - 1] == 0) size--;
        // The helpers advance pos; its final value is the token count, and tree and extra must
        // hold that many entries.
        int[] pos = new int[1];
        int i = 0;
        while (i < size) {
            int value = depths[i];
            int run = 1;
            while (i + run < size && depths[i + run] == value) run++;
            if (value == 0) repeatZeros(run, tree, extra, pos);
            else { repeat(previous, value, run, tree, extra, pos); previous = value; }
            i += run;
        }
        return pos[0];
    }

    /**
     * Represents `reps` copies of `value` using repeat symbol 16.
     */
    private static void repeat(int previous, int value, int reps, int[] tree, int[] extra, int[] pos) {
        // A change of value costs one literal; the remaining copies then repeat it.
        if (previous != value) {
            emit(tree, extra, pos, value, 0);
            reps--;
        }
        if (reps == 7) {
            emit(tree, extra, pos, value, 0);
            reps--;
        }
        if (reps < 3) {
            for (int j = 0; j < reps; j++) emit(tree, extra, pos, value, 0);
        } else {
            // Counts of 3 or more become base-4 digits of reps-3, with one subtracted between
            // digits, least significant first, then reversed so the most significant comes first.
            // Example 10 copies: 7 gives 16/3, then 0 gives 16/0, reversed to 16/0, 16/3.
            int start = pos[0];
            reps -= 3;
            while (true) {
                emit(tree, extra, pos, 16, reps & 3);
                reps >>= 2;
                if (reps == 0) break;
                reps--;
            }
            reverseRange(tree, extra, start, pos[0]);
        }
    }

    /**
     * Represents `reps` copies of length value 0 using repeat symbol 17.
     */
    private static void repeatZeros(int reps, int[] tree, int[] extra, int[] pos) {
        // Same scheme in base 8 with symbol 17. Eleven is sent as one literal 0 plus ten, and ten
        // fits a single 17 with extra 7.
        if (reps == 11) {
            emit(tree, extra, pos, 0, 0);
            reps--;
        }
        if (reps < 3) {
            for (int j = 0; j < reps; j++) emit(tree, extra, pos, 0, 0);
        } else {
            int start = pos[0];
            reps -= 3;
            while (true) {
                emit(tree, extra, pos, 17, reps & 7);
                reps >>= 3;
                if (reps == 0) break;
                reps--;
            }
            reverseRange(tree, extra, start, pos[0]);
        }
    }

    private static void emit(int[] tree, int[] extra, int[] pos, int sym, int xtra) {
        tree[pos[0]] = sym;
        extra[pos[0]] = xtra;
        pos[0]++;
    }

    private static void reverseRange(int[] tree, int[] extra, int first, int end) {
        for (int a = first, b = end - 1; a < b; a++, b--) {
            int t = tree[a];
            tree[a] = tree[b];
            tree[b] = t;
            t = extra[a];
            extra[a] = extra[b];
            extra[b] = t;
        }
    }
}
