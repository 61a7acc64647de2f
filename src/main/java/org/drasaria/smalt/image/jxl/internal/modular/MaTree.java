package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.Arrays;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;

/**
 * The MA (meta–adaptive) context tree that selects a predictor and residual entropy cluster per sample.
 * <p>
 * Each inner node tests a property against a threshold, descending to the left child when the property value exceeds
 * the threshold and to the right child otherwise. Each leaf names a predictor, additive offset {@code uoffset} and
 * multiplier, plus an entropy cluster.
 */
public final class MaTree {

    final int[] property;
    final int[] value;
    final int[] left;
    final int[] right;
    final int[] multiplier;

    private final EntropyDecoder decoder;

    MaTree(int[] property, int[] value, int[] left, int[] right, int[] multiplier, EntropyDecoder decoder) {
        this.property = property;
        this.value = value;
        this.left = left;
        this.right = right;
        this.multiplier = multiplier;

        this.decoder = decoder;
    }

    /**
     * The most MA tree nodes a stream may contain before it is rejected, tightened further when {@code bounded}.
     *
     * @param samples number of samples the image decodes to
     * @return maximum node count for this image
     */
    public static long nodeLimit(long samples, int groups, int channels, boolean bounded) {
        // Caps growth at 2^22 nodes and about one node per 16 samples plus 1024; for 1,000,000
        // samples that is 1024 + 62,500 = 63,524.
        long sampleLimit = Math.min(1L << 22, 1024 + samples / 16);
        if (bounded) {
            // The tree is pruned once per group and channel; keep the total pruning work proportional to the samples.
            long prunings = (groups + 1L) * (2L * channels + 1L);
            return Math.min(sampleLimit, Math.max(1, 16L * samples / prunings));
        }
        return sampleLimit;
    }

    public static MaTree read(JxlBitReader br, long nodeLimit) {
        return read(br, nodeLimit, false);
    }

    /**
     * @param nodeLimit maximum node count to accept
     * @param bounded   whether to reject trees that cannot be decoded with bounded memory
     */
    public static MaTree read(JxlBitReader br, long nodeLimit, boolean bounded) {
        int maxAlphabet = bounded ? 256 : 32768;
        EntropyDecoder eod = EntropyDecoder.read(br, 6, maxAlphabet);
        // A nonzero only-token would make every node an inner node, so the pending count would
        // never reach zero.
        int ctx = eod.cluster(1); // tree distribution context
        int singleToken = eod.singleToken(ctx);
        if (singleToken > 0) {
            throw new MediaException.Malformed("infinite MA tree");
        }
        eod.begin(br);

        // Grow the tree in parallel arrays; child indices are assigned sequentially and fixed at creation time.
        int capacity = 16;
        int[] property = new int[capacity];
        int[] value = new int[capacity];
        int[] left = new int[capacity];
        int[] right = new int[capacity];
        int[] multiplier = new int[capacity];

        int nodes = 0;
        int toDecode = 1;
        int numLeaves = 0;
        while (toDecode > 0) {
            // Checked before the general limit so that a bounded decode reports the
            // bounded-specific error.
            if (bounded && nodes >= nodeLimit) {
                throw ModularTransform.unbounded("a tree of more than " + nodeLimit + " nodes");
            }
            if (nodes >= nodeLimit || nodes >= (1 << 26)) {
                throw new MediaException.Malformed("MA tree too large");
            }
            if (nodes == capacity) {
                capacity <<= 1;
                property = Arrays.copyOf(property, capacity);
                value = Arrays.copyOf(value, capacity);
                left = Arrays.copyOf(left, capacity);
                right = Arrays.copyOf(right, capacity);
                multiplier = Arrays.copyOf(multiplier, capacity);
            }
            // Nodes are consumed in breadth-first order; toDecode counts the nodes still pending
            // after this one.
            toDecode--;
            int prop = eod.readUint(br, 1); // property
            if (prop != 0) { // inner node: property >= 1
                if (prop < 0) {
                    throw new MediaException.Malformed("invalid MA tree property " + prop);
                }
                if (bounded && prop > 16) {
                    throw ModularTransform.unbounded("a tree that reads the previous channels");
                }
                // Stored one lower so that -1 can mark a leaf in the same table.
                property[nodes] = prop - 1;
                value[nodes] = unpackSigned(eod.readUint(br, 0)); // threshold
                // The newly appended children sit after all currently pending nodes, so their indices are deterministic.
                left[nodes] = nodes + toDecode + 1;
                right[nodes] = nodes + toDecode + 2;
                toDecode += 2;
            } else { // leaf node
                int predictor = eod.readUint(br, 2); // predictor
                if (predictor < 0 || predictor > 13) {
                    throw new MediaException.Malformed("invalid modular predictor " + predictor);
                }
                int offset = unpackSigned(eod.readUint(br, 3)); // uoffset
                int mulLog = eod.readUint(br, 4); // mul_log
                if (mulLog < 0 || mulLog > 30) {
                    throw new MediaException.Malformed("invalid MA tree multiplier");
                }
                int mulBits = eod.readUint(br, 5); // mul_bits
                // The 1L avoids overflow at mulLog 0. (mulBits + 1) << mulLog stays at most 2^31 -
                // 2^mulLog, so it fits in an int; at mulLog 30 only mulBits 0 is allowed.
                if (mulBits < 0 || mulBits > (1L << (31 - mulLog)) - 2) {
                    throw new MediaException.Malformed("invalid MA tree multiplier");
                }
                // Leaf layout: value holds the offset, left holds the leaf index (later the
                // cluster), and right holds the predictor.
                property[nodes] = -1;
                value[nodes] = offset;
                left[nodes] = numLeaves++;
                right[nodes] = predictor;
                multiplier[nodes] = (mulBits + 1) << mulLog;
            }
            nodes++;
        }
        eod.checkFinalState();

        // One context per leaf, in the order the leaves were read.
        EntropyDecoder leaveEod = EntropyDecoder.read(br, numLeaves, maxAlphabet);
        int[] clusterMap = leaveEod.clusterMap();
        for (int i = 0; i < nodes; i++) {
            if (property[i] < 0) {
                left[i] = clusterMap[left[i]]; // map leaf index -> cluster index
            }
        }

        // Must run after the loop: it relies on every child index exceeding its parent's.
        checkDepth(property, left, right, nodes, bounded);

        return new MaTree(
                Arrays.copyOf(property, nodes),
                Arrays.copyOf(value, nodes),
                Arrays.copyOf(left, nodes),
                Arrays.copyOf(right, nodes),
                Arrays.copyOf(multiplier, nodes),
                leaveEod
        );
    }

    private static void checkDepth(int[] property, int[] left, int[] right, int nodes, boolean bounded) {
        // Depth of a node = number of inner nodes above it; leaf depths are implied by their parent's.
        int[] depth = new int[nodes];
        // One forward pass is enough because each parent's depth is set before its children are
        // visited.
        for (int i = 0; i < nodes; i++) {
            if (property[i] >= 0) {
                int d = depth[i] + 1;
                if (d > 2048) {
                    throw new MediaException.Malformed("MA tree too deep");
                }
                if (bounded && d > 64) {
                    throw ModularTransform.unbounded("a tree deeper than 64 decisions");
                }
                depth[left[i]] = d;
                depth[right[i]] = d;
            }
        }
    }

    static int unpackSigned(int value) {
        // Zigzag decoding: 0, 1, 2, 3, 4 become 0, -1, 1, -2, 2.
        return (value >>> 1) ^ -(value & 1);
    }

    public EntropyDecoder decoder() {
        return decoder;
    }

    /**
     * Collapses the splits of this tree whose outcome is fixed for {@code channel} at this {@code stream} index and
     * previous-channel count, leaving only the part that can be hit by a sample in {@code channel}.
     *
     * @param prevChannels number of previous channels available to {@code channel}
     * @param out          overwritten with the pruned node tables; reused across channels
     */
    void prune(int channel, int stream, int prevChannels, Pruned out) {
        // Each original node is reached by at most one path, so the pruned tree never exceeds the
        // full node count.
        int[] nodes = out.queue(property.length);
        int size = 0;
        nodes[size++] = skip(0, channel, stream, prevChannels);
        for (int i = 0; i < size; i++) {
            int n = nodes[i];
            if (property[n] >= 0) {
                // Children are appended in the same order that nextSlot later numbers them, so
                // slot numbers equal queue positions.
                nodes[size++] = skip(left[n], channel, stream, prevChannels);
                nodes[size++] = skip(right[n], channel, stream, prevChannels);
            }
        }
        out.reserve(size, property.length);
        int[] propV = out.property;
        int[] valV = out.value;
        int[] leftV = out.left;
        int[] rightV = out.right;
        int[] mulV = out.multiplier;
        // Children get consecutive positions in breadth-first order, following the root at position 0.
        int nextSlot = 1;
        int maxPrev = 0;
        boolean weighted = false;
        boolean splits = false;
        boolean lookup = true;
        for (int i = 0; i < size; i++) {
            int node = nodes[i];
            int p = property[node];
            propV[i] = p;
            valV[i] = value[node];
            if (p < 0) {
                leftV[i] = left[node];
                rightV[i] = right[node];
                mulV[i] = multiplier[node];
                // Predictor 6 is the weighted predictor.
                weighted |= right[node] == 6;
                lookup &= Predictors.isLookupLeaf(right[node], value[node], multiplier[node]);
            } else {
                // Property 15 reads the weighted predictor; properties from 16 on read previous channels, four each.
                if (p == 15) {
                    weighted = true;
                } else if (p >= 16) {
                    // Properties 16..19 need one previous channel, 20..23 need two, and so on.
                    maxPrev = Math.max(maxPrev, (p - 16) / 4 + 1);
                }
                splits = true;
                lookup &= Predictors.isLookupSplit(p, value[node]);
                leftV[i] = nextSlot++;
                rightV[i] = nextSlot++;
            }
        }
        out.maxPrev = maxPrev;
        out.usesWeighted = weighted;
        // A tree with no split at all never enables the lookup path.
        out.gradientLookup = splits && lookup;
    }

    /**
     * Follows splits whose outcome is fixed for this channel until reaching a leaf or a split depending on per-sample
     * data. A previous-channel property beyond {@code prevChannels} reads as zero.
     */
    private int skip(int node, int channel, int stream, int prevChannels) {
        while (property[node] >= 0) {
            int p = property[node];
            int known;
            if (p == 0) {
                known = channel;
            } else if (p == 1) {
                known = stream;
            } else if (p < 16 || (p - 16) / 4 < prevChannels) {
                return node; // depends on sample data: still undetermined
            } else {
                known = 0;
            }
            // Uses the same comparison as decoding: a value greater than the threshold goes left.
            node = known > value[node] ? left[node] : right[node];

        }
        return node;
    }

    /**
     * Scratch tables for one channel's {@linkplain #prune pruned} tree, grown once and overwritten per channel.
     */
    public static final class Pruned {

        private int[] order = new int[0]; // BFS worklist
        private int[] property = new int[0];
        private int[] value = new int[0];
        private int[] left = new int[0];
        private int[] right = new int[0];
        private int[] multiplier = new int[0];
        private int maxPrev;
        private boolean usesWeighted;
        private boolean gradientLookup;

        /** The BFS worklist, grown to {@code nodes}; sized for the worst-case (unpruned) tree up front. */
        private int[] queue(int nodes) {
            if (order.length < nodes) {
                order = new int[nodes];
            }
            return order;
        }

        /** Grows the node tables for a pruned tree of {@code nodes} ≤ {@code most} nodes, amortized across channels. */
        private void reserve(int nodes, int most) {
            if (property.length < nodes) {
                // Grows by half of the current size, but to at least nodes and at most most. Old
                // contents are dropped, since prune overwrites every used slot.
                int cap = Math.min(most, Math.max(nodes, property.length + (property.length >> 1)));
                property = new int[cap];
                value = new int[cap];
                left = new int[cap];
                right = new int[cap];
                multiplier = new int[cap];
            }
        }

        int[] property() {
            return property;
        }

        int[] value() {
            return value;
        }

        int[] left() {
            return left;
        }

        int[] right() {
            return right;
        }

        int[] multiplier() {
            return multiplier;
        }

        int maxPrev() {
            return maxPrev;
        }

        /** Whether the pruned tree uses the weighted predictor, as a leaf predictor or a split property. */
        boolean usesWeighted() {
            return usesWeighted;
        }

        boolean gradientLookup() {
            return gradientLookup;
        }

        /** Whether the whole pruned tree collapsed to a single leaf. */
        boolean isLeaf() {
            // Valid only after prune has filled position 0 with the root.
            return property[0] < 0;
        }
    }
}
