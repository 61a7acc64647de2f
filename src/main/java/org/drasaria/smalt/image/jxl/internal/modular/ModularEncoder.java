/*
 * Encodes modular image streams. buildTree makes one MA tree for each settings range, merges them
 * into a single tree that branches on stream id, and flattens it breadth-first while emitting tree
 * tokens. tokenize then walks that tree for every sample of every stream in parallel, turning
 * residuals into context-tagged tokens, and builds the entropy codes. Call encode first, then
 * writeGlobal for the tree and histograms, then writeStream for each stream's header and tokens.
 * The flattened tree arrays and numLeaves are shared by all tokenizing tasks and are only read
 * there.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.image.jxl.internal.encode.EntropyEncoder;
import org.drasaria.smalt.image.jxl.internal.encode.JxlBitWriter;
import org.drasaria.smalt.image.jxl.internal.encode.Tokens;
import org.drasaria.smalt.internal.task.ParallelBands;

/** Encodes modular streams, builds MA trees, generates tokens */
public final class ModularEncoder {

    /**
     * Holds the channels of one modular stream and its transform list. The id picks the tree
     * settings in buildTree and is the value of property 1 during tokenization.
     */
    public static final class Stream {
        final int id;
        final List<ModularChannel> channels;
        int nbMeta;
        /** Only the first codedCount() channels are coded; negative means all of them. */
        int coded = -1;
        /**
         * Each entry starts with its kind (0 for RCT, 1 for palette), followed by that kind's
         * fields in the order writeHeader emits them.
         */
        final List<int[]> transforms = new ArrayList<>();
        int bitDepth = 8;

        public Stream(int id, List<ModularChannel> channels) {
            this.id = id;
            // Copies the list so later changes to the caller's list do not reach the stream; the
            // channel objects themselves are shared.
            this.channels = new ArrayList<>(channels);
        }

        public List<ModularChannel> channels() {
            return channels;
        }

        public int nbMeta() {
            return nbMeta;
        }

        /** Limits coding to the first {@code count} channels */
        public void codeOnly(int count) {
            this.coded = count;
        }

        public void bitDepth(int bitDepth) {
            this.bitDepth = bitDepth;
        }

        /**
         * Returns true when every coded channel has zero width or height, and also when codedCount
         * is 0. buildTree uses this to leave the stream out of every tree.
         */
        public boolean isEmpty() {
            for (int i = 0; i < codedCount(); i++) {
                ModularChannel c = channels.get(i);
                if (c.width > 0 && c.height > 0) {
                    return false;
                }
            }
            return true;
        }

        int codedCount() {
            // For example, coded=3 with 5 channels gives 3, coded=7 gives 5, and coded=-1 gives 5.
            return coded < 0 ? channels.size() : Math.min(coded, channels.size());
        }

        void addRct(int beginC, int type) {
            transforms.add(new int[]{0, beginC, type});
        }

        void addPalette(int beginC, int numC, int nbColors, int nbDeltas, int predictor) {
            transforms.add(new int[]{1, beginC, numC, nbColors, nbDeltas, predictor});
        }

        /** Writes the stream header: two flags, then the transform list */
        void writeHeader(JxlBitWriter w) {
            w.writeBool(true);
            w.writeBool(true);
            w.writeU32(transforms.size(), 0, 0, 1, 0, 2, 4, 18, 8);
            for (int[] t : transforms) {
                // The transform kind is written in 2 bits, so only kinds 0 to 3 fit.
                w.write(2, t[0]);
                w.writeU32(t[1], 0, 3, 8, 6, 72, 10, 1096, 13); // begin_c
                // RCT carries only its type, while palette also carries channel count, colour
                // count, delta count and a 4-bit predictor.
                if (t[0] == 0) {
                    w.writeU32(t[2], 6, 0, 0, 2, 2, 4, 10, 6); // rct type
                } else {
                    w.writeU32(t[2], 1, 0, 3, 0, 4, 0, 1, 13);
                    w.writeU32(t[3], 0, 8, 256, 10, 1280, 12, 5376, 16);
                    w.writeU32(t[4], 0, 0, 1, 8, 257, 10, 1281, 16); // nb_deltas
                    w.write(4, t[5]); // predictor
                }
            }
        }
    }


    /** Tree settings for the streams from firstStream up to the next entry's firstStream */
    public record TreeSettings(
            int firstStream,
            int kind,
            int[] predictors,
            int[] properties,
            int maxPropertyValues,
            float nodeThreshold,
            float sampleFraction,
            float fastDecodeMultiplier,
            int maxNodes) {

        /** @param kind tree kind selector */
        public static TreeSettings fixed(int firstStream, int kind) {
            // Fixed kinds use only predictor 5 with no properties, zero thresholds, multiplier 1
            // and no node limit.
            return new TreeSettings(firstStream, kind, new int[]{5}, new int[0], 0,
                    0f, 0f, 1f, Integer.MAX_VALUE);
        }
    }

    /**
     * Holds 33 ascending cutoffs, symmetric around 0 at the middle index 16, for the balanced
     * splits in fixedTree.
     */
    private static final int[] FIXED_CUTOFFS = {
            -500, -392, -255, -191, -127, -95, -63, -47, -31, -23, -15, -11, -7, -4, -3, -1,
            0, 1, 3, 5, 7, 11, 15, 23, 31, 47, 63, 95, 127, 191, 255, 392, 500,
    };

    /**
     * Order matters, because position in this list is the index into streamTokens used by
     * writeStream.
     */
    private final List<Stream> streams;

    /** Flattened tree, one entry per node; for leaves (property -1) left holds the context and right the predictor */
    private int[] treeProperty;
    /**
     * For inner nodes this holds the split value; for leaves it holds the offset subtracted from
     * each residual.
     */
    private int[] treeValue;
    /**
     * For inner nodes this is the child taken when the property value is greater than the split
     * value.
     */
    private int[] treeLeft;
    /**
     * For inner nodes this is the child taken when the property value is less than or equal to the
     * split value.
     */
    private int[] treeRight;
    /**
     * Holds 1 for inner nodes; for leaves it is the divisor applied to the residual.
     */
    private int[] treeMultiplier;
    /**
     * Leaf count, which is also the number of sample contexts given to the stream entropy code.
     */
    private int numLeaves;

    /**
     * Uses six contexts: 0 for split value, 1 for property+1, 2 for predictor, 3 for offset, 4 for
     * multiplier log and 5 for multiplier remainder.
     */
    private final Tokens treeTokens = new Tokens();
    private final List<Tokens> streamTokens = new ArrayList<>();
    /**
     * Both codes stay null when no stream had samples to code, and writeGlobal tests this.
     */
    private EntropyEncoder treeCode;
    private EntropyEncoder code;

    private ModularEncoder(List<Stream> streams) {
        this.streams = streams;
    }

    /** Builds the tree and tokenizes every stream */
    public static ModularEncoder encode(List<Stream> streams, List<TreeSettings> settings,
                                        EntropyEncoder.Params histograms) {
        ModularEncoder encoder = new ModularEncoder(streams);
        encoder.buildTree(settings);
        // Must run after buildTree, because tokenization reads the flattened tree arrays.
        encoder.tokenize(histograms);
        return encoder;
    }

    /**
     * With a tree, writes the flag, then the tree histograms and tokens, then only the header of
     * the sample code; the sample tokens follow later in writeStream.
     */
    public void writeGlobal(JxlBitWriter w) {
        if (code == null) {
            w.writeBool(false); // all streams empty
            return;
        }
        w.writeBool(true);
        treeCode.writeHeader(w);
        treeCode.writeTokens(treeTokens, w);
        code.writeHeader(w);
    }

    /** Writes the stream header, its transforms and its samples */
    public void writeStream(Stream stream, JxlBitWriter w) {
        // Stream does not override equals, so this is an identity lookup. A stream not given to
        // encode yields -1, and get then throws when code is set.
        int index = streams.indexOf(stream);
        stream.writeHeader(w);
        // The header is written even when no tokens exist.
        if (code != null) {
            code.writeTokens(streamTokens.get(index), w);
        }
    }

    /**
     * Settings are read in list order, and each covers ids from its firstStream up to the next
     * entry's firstStream, so entries are expected in ascending firstStream order.
     */
    private void buildTree(List<TreeSettings> settings) {
        ArrayList<Tree> trees = new ArrayList<>();
        ArrayList<Integer> splits = new ArrayList<>();
        for (int r = 0; r < settings.size(); r++) {
            TreeSettings s = settings.get(r);
            // The last entry covers every higher id.
            int end = r + 1 < settings.size() ? settings.get(r + 1).firstStream() : Integer.MAX_VALUE;
            ArrayList<Stream> members = new ArrayList<>();
            for (Stream stream : streams) {
                // Empty streams are excluded, so a range holding only empty streams gets no tree
                // and no split.
                if (stream.id >= s.firstStream() && stream.id < end && !stream.isEmpty()) {
                    members.add(stream);
                }
            }
            if (members.isEmpty()) {
                continue;
            }
            // The pixel total over coded channels sets fixedTree depth and the kind 5 choice.
            long pixels = 0;
            for (Stream stream : members) {
                for (int i = 0; i < stream.codedCount(); i++) {
                    pixels += (long) stream.channels.get(i).width * stream.channels.get(i).height;
                }
            }
            // Kind 0 learns a tree. Kinds 2 and 3 build balanced trees on property 9 with
            // predictor 5 and on property 15 with predictor 6. Kinds 4, 6 and the default are
            // single leaves with predictor 0, 1 and 5. Kind 5 is a leaf for fewer than 1024
            // pixels, else acMetaTree.
            Tree tree = switch (s.kind()) {
                case 0 -> TreeLearner.learn(members, s);
                case 2 -> fixedTree(9, 5, pixels);
                case 3 -> fixedTree(15, 6, pixels);
                case 4 -> Tree.leaf(0);
                case 5 -> pixels < 1024 ? Tree.leaf(1) : acMetaTree();
                case 6 -> Tree.leaf(1);
                default -> Tree.leaf(5);
            };
            trees.add(tree);
            // splits.get(i) is the first stream id of trees.get(i).
            splits.add(s.firstStream());
        }
        // With no tree, the tree arrays stay null, tokenize gives every stream an empty token
        // list, and writeGlobal writes false.
        if (trees.isEmpty()) {
            return;
        }
        // This sentinel ends the last range, so merge can read splits.get(mid) for any mid below
        // end.
        splits.add(Integer.MAX_VALUE);
        Tree merged = new Tree();
        merge(trees, splits, 0, trees.size(), merged);
        tokenizeTree(merged);
    }

    /** Merges several MA trees into one, choosing between them by splitting on the stream id (property 1) */
    private static void merge(List<Tree> trees, List<Integer> splits, int begin, int end, Tree out) {
        if (end == begin + 1) {
            // With one tree left, it is copied in with child indices shifted by base; leaves keep
            // zero children.
            int base = out.size();
            Tree t = trees.get(begin);
            for (int i = 0; i < t.size(); i++) {
                boolean leaf = t.property.get(i) < 0;
                out.add(t.property.get(i), t.splitval.get(i),
                        leaf ? 0 : t.lchild.get(i) + base,
                        leaf ? 0 : t.rchild.get(i) + base,
                        t.predictor.get(i), t.offset.get(i), t.multiplier.get(i));
            }
            return;
        }
        // Ids above splits[mid]-1, that is ids of at least splits[mid], go left to trees mid..end,
        // and the rest go right. For example, with splits 0,3,7: root "id > 2" goes left to the
        // node "id > 6", which picks tree 2 or tree 1; otherwise it goes to tree 0. Ids below the
        // first split also end in tree 0.
        int mid = (begin + end) / 2;
        int cur = out.size();
        out.add(1, splits.get(mid) - 1, 0, 0, 0, 0, 1);
        // The left subtree starts at the next free index. The right index is known only after the
        // whole left subtree has been appended.
        out.lchild.set(cur, out.size());
        merge(trees, splits, mid, end, out);
        out.rchild.set(cur, out.size());
        merge(trees, splits, begin, mid, out);
    }

    /** Balanced tree over FIXED_CUTOFFS on one property; smaller images get fewer splits */
    private static Tree fixedTree(int property, int predictor, long pixels) {
        // ceil(log2(size)), 0 for a single sample
        int logPx = pixels <= 1 ? 0 : 64 - Long.numberOfLeadingZeros(pixels - 1);
        // For example, 256 pixels gives logPx 8 and minGap 48, which is more than 33 cutoffs, so
        // the tree stays one leaf. 4096 pixels gives minGap 16: one split at index 16 (value 0),
        // and both halves then stop. At 2^14 or more pixels, minGap is 0 and all 33 cutoffs split,
        // giving 34 leaves.
        int minGap = logPx < 14 ? 8 * (14 - logPx) : 0;
        Tree tree = Tree.leaf(predictor);
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Each entry is the half-open cutoff range {begin, end} plus the node that should split on
        // it; the root starts as a leaf.
        queue.add(new int[]{0, FIXED_CUTOFFS.length, 0});
        while (!queue.isEmpty()) {
            int[] info = queue.poll();
            if (info[0] + minGap >= info[1]) {
                continue;
            }
            int mid = (info[0] + info[1]) / 2;
            int cur = info[2];
            int child = tree.size();
            // Turns leaf cur into a split. The left child (value above the cutoff) later refines
            // the upper half, and the right child refines the lower half.
            tree.setSplit(cur, property, FIXED_CUTOFFS[mid], child, child + 1);
            queue.add(new int[]{mid + 1, info[1], child});
            // Children are appended as leaves at child and child+1, in the same order as their
            // queue entries, and may be split later in breadth-first order.
            tree.add(-1, 0, 0, 0, predictor, 0, 1);
            queue.add(new int[]{info[0], mid, child + 1});
            tree.add(-1, 0, 0, 0, predictor, 0, 1);
        }
        return tree;
    }

    /** Fixed tree for AC metadata streams */
    private static Tree acMetaTree() {
        // Child fields are absolute node indices, so inserting or reordering an add shifts every
        // reference after it. There are 27 nodes: splits on properties 0, 2, 6 and 7, with leaves
        // using predictors 5, 1 and 0.
        Tree t = new Tree();
        t.add(0, 1, 1, 2, 0, 0, 1);
        t.add(0, 2, 3, 4, 0, 0, 1);
        t.add(0, 0, 5, 6, 0, 0, 1);
        t.add(6, 3, 21, 22, 0, 0, 1);
        t.add(2, 0, 7, 8, 0, 0, 1);
        t.add(-1, 0, 0, 0, 5, 0, 1);
        t.add(-1, 0, 0, 0, 5, 0, 1);
        t.add(7, 5, 9, 10, 0, 0, 1);
        t.add(7, 5, 15, 16, 0, 0, 1);
        t.add(7, 11, 11, 12, 0, 0, 1);
        t.add(7, 3, 13, 14, 0, 0, 1);
        for (int i = 0; i < 4; i++) {
            t.add(-1, 0, 0, 0, 1, 0, 1);
        }
        t.add(7, 11, 17, 18, 0, 0, 1);
        t.add(7, 3, 19, 20, 0, 0, 1);
        for (int i = 0; i < 4; i++) {
            t.add(-1, 0, 0, 0, 0, 0, 1);
        }
        t.add(7, 3, 23, 24, 0, 0, 1);
        t.add(7, 3, 25, 26, 0, 0, 1);
        for (int i = 0; i < 4; i++) {
            t.add(-1, 0, 0, 0, 0, 0, 1);
        }
        return t;
    }

    /**
     * Re-lays the tree in breadth-first order, and leaves get contexts 0,1,2... in that order.
     * Tokens are emitted per node in the same order: property+1, then either the split value, or
     * predictor, offset, multiplier log and remainder.
     */
    private void tokenizeTree(Tree tree) {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(0);
        ArrayList<Integer> property = new ArrayList<>();
        ArrayList<Integer> value = new ArrayList<>();
        ArrayList<Integer> left = new ArrayList<>();
        ArrayList<Integer> right = new ArrayList<>();
        ArrayList<Integer> multiplier = new ArrayList<>();
        int leaves = 0;
        while (!queue.isEmpty()) {
            Integer cur = queue.poll();
            int p = tree.property.get(cur);
            // property is coded +1 so that leaves (-1) become 0
            treeTokens.add(1, p + 1);
            if (p < 0) {
                int mul = tree.multiplier.get(cur);
                // The multiplier is split into a power of two and an odd part. For example, 12
                // gives mulLog 2 and remainder 3-1=2, while 1 gives 0 and 0.
                int mulLog = Integer.numberOfTrailingZeros(mul);
                treeTokens.add(2, tree.predictor.get(cur));
                treeTokens.add(3, Tokens.packSigned(tree.offset.get(cur)));
                treeTokens.add(4, mulLog);
                treeTokens.add(5, (mul >>> mulLog) - 1);
                property.add(-1);
                value.add(tree.offset.get(cur));
                left.add(leaves++);
                right.add(tree.predictor.get(cur));
                multiplier.add(mul);
            } else {
                property.add(p);
                value.add(tree.splitval.get(cur));
                // Nodes are output in queue order, so a new child's final index is the nodes
                // already output plus those still queued. For example, at the root property.size()
                // is 1 and the queue is empty, so the children are 1 and 2.
                left.add(property.size() + queue.size());
                right.add(property.size() + queue.size() + 1);
                multiplier.add(1);
                queue.add(tree.lchild.get(cur));
                queue.add(tree.rchild.get(cur));
                treeTokens.add(0, Tokens.packSigned(tree.splitval.get(cur)));
            }
        }
        int n = property.size();
        treeProperty = new int[n];
        treeValue = new int[n];
        treeLeft = new int[n];
        treeRight = new int[n];
        treeMultiplier = new int[n];
        for (int i = 0; i < n; i++) {
            treeProperty[i] = property.get(i);
            treeValue[i] = value.get(i);
            treeLeft[i] = left.get(i);
            treeRight[i] = right.get(i);
            treeMultiplier[i] = multiplier.get(i);
        }
        numLeaves = leaves;
    }

    private void tokenize(EntropyEncoder.Params params) {
        // streams are fully independent and the tree is read-only: tokenize them in parallel
        Tokens[] tokens = new Tokens[streams.size()];
        // Without a tree, each stream still gets a token list, keeping indices aligned for
        // writeStream, and both codes stay null.
        if (treeProperty == null) {
            for (int i = 0; i < tokens.length; i++) {
                streamTokens.add(new Tokens(8));
            }
            return;
        }
        // Each task writes only its own slot of tokens and only reads the shared tree arrays.
        ParallelBands.run(tokens.length, streamIndex -> {
            Stream stream = streams.get(streamIndex);
            long samples = 0;
            for (int c = 0; c < stream.codedCount(); c++) {
                ModularChannel channel = stream.channels.get(c);
                samples += (long) channel.width * channel.height;
            }
            // The size comes from the sample count, capped below Integer.MAX_VALUE so the int cast
            // cannot overflow.
            Tokens coded = new Tokens((int) Math.min(samples, Integer.MAX_VALUE - 8L));
            tokenizeStream(stream, coded);
            tokens[streamIndex] = coded;
        });
        streamTokens.addAll(List.of(tokens));
        treeCode = EntropyEncoder.build(treeTokens, 6, EntropyEncoder.Params.BEST);
        // The context count equals the leaf count, since each leaf's context is its breadth-first
        // leaf number.
        code = EntropyEncoder.build(streamTokens, numLeaves, params);
    }

    private void tokenizeStream(Stream stream, Tokens tokens) {
        List<ModularChannel> channels = stream.channels;
        int count = stream.codedCount();
        // walk the tree once to see what this stream needs: wp property and previous channels
        boolean usesWp = false;
        int maxPrev = 0;
        for (int i = 0; i < treeProperty.length; i++) {
            if (treeProperty[i] == 15 || (treeProperty[i] < 0 && treeRight[i] == 6)) {
                usesWp = true;
            }
            if (treeProperty[i] >= 16) {
                // Properties 16 and up come in groups of four per earlier channel. For example,
                // property 21 is in group (21-16)/4 = 1, so two earlier channels are needed.
                maxPrev = Math.max(maxPrev, (treeProperty[i] - 16) / 4 + 1);
            }
        }
        for (int i = 0; i < count; i++) {
            ModularChannel channel = channels.get(i);
            // Zero-size channels are skipped, but i still counts them, so the channel index
            // property keeps their position.
            if (channel.width == 0 || channel.height == 0) {
                continue;
            }
            ArrayList<int[]> prev = new ArrayList<>();
            // Collects the nearest earlier non-empty channels with the same geometry, nearest
            // first, up to maxPrev; property group k reads prev.get(k).
            for (int j = i - 1; j >= 0 && prev.size() < maxPrev; j--) {
                ModularChannel other = channels.get(j);
                if (other.width != 0 && other.height != 0 && other.sameGeometry(channel)) {
                    prev.add(other.data);
                }
            }
            tokenizeChannel(channel, i, stream.id, prev, usesWp, tokens);
        }
    }

    private void tokenizeChannel(ModularChannel channel, int index, int streamId,
                                 List<int[]> prev, boolean usesWp, Tokens tokens) {
        int width = channel.width;
        int height = channel.height;
        int[] data = channel.data;
        // descend through the channel index and stream id splits, which are constant for the whole channel
        int node = 0;
        // Properties 0 (channel index) and 1 (stream id) are constant over the channel, so those
        // splits are resolved once. The walk stops at the first leaf or other property.
        while (treeProperty[node] >= 0 && (treeProperty[node] == 0 || treeProperty[node] == 1)) {
            int v = treeProperty[node] == 0 ? index : streamId;
            node = v > treeValue[node] ? treeLeft[node] : treeRight[node];
        }
        int root = node;

        // A leaf without predictor 6 needs neither properties nor weighted state, so every sample
        // uses the same context, predictor, offset and multiplier.
        if (treeProperty[root] < 0 && treeRight[root] != 6) {
            // hot path: every sample shares one context, one prediction per sample, no property array at all
            int ctx = treeLeft[root];
            int predictor = treeRight[root];
            int offset = treeValue[root];
            int multiplier = treeMultiplier[root];
            for (int y = 0; y < height; y++) {
                int row = y * width;
                for (int x = 0; x < width; x++) {
                    int idx = row + x;
                    // Missing neighbours fall back to nearby ones: at (0,0) all of them are 0. In
                    // column 0, w takes the sample above; in row 0, n takes w.
                    int w = x > 0 ? data[idx - 1] : (y > 0 ? data[idx - width] : 0);
                    int n = y > 0 ? data[idx - width] : w;
                    int nw = x > 0 && y > 0 ? data[idx - width - 1] : w;
                    int ne = y > 0 && x + 1 < width ? data[idx - width + 1] : n;
                    int nn = y > 1 ? data[idx - 2 * width] : n;
                    int ww = x > 1 ? data[idx - 2] : w;
                    int nee = y > 0 && x + 2 < width ? data[idx - width + 2] : ne;
                    int pred = Predictors.predict(predictor, n, w, nw, ne, nn, ww, nee);
                    // Java division truncates toward zero; with multiplier 1 the residual is
                    // exact, for example value 10, prediction 4, offset 0 gives 6.
                    tokens.addSigned(ctx, (data[idx] - pred - offset) / multiplier);
                }
            }
            return;
        }

        // general path: properties required by the tree
        int[] props = new int[16 + 4 * prev.size()];
        props[0] = index;
        props[1] = streamId;
        // There is one weighted predictor per channel, carrying error state across samples and
        // rows; it exists whenever predictor 6 can be reached.
        WeightedPredictor weighted = usesWp ? new WeightedPredictor(WpHeader.DEFAULT, width) : null;
        // property 9 is either the gradient or the gradient lookup, as Predictors.usesGradientLookup decides
        boolean lookup = Predictors.usesGradientLookup(treeProperty, treeValue, treeLeft, treeRight, treeMultiplier,
                root, index, streamId);
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // prevGrad resets per row, so property 8 at x=0 is just w.
            int prevGrad = 0;
            props[2] = y;
            for (int x = 0; x < width; x++) {
                int idx = row + x;
                int w = x > 0 ? data[idx - 1] : (y > 0 ? data[idx - width] : 0);
                int n = y > 0 ? data[idx - width] : w;
                int nw = x > 0 && y > 0 ? data[idx - width - 1] : w;
                int ne = y > 0 && x + 1 < width ? data[idx - width + 1] : n;
                int nn = y > 1 ? data[idx - 2 * width] : n;
                int ww = x > 1 ? data[idx - 2] : w;
                int nee = y > 0 && x + 2 < width ? data[idx - width + 2] : ne;
                if (weighted != null) {
                    // fills the prediction and maxError before the wp property is read
                    weighted.predict(n, nw, ne, w, nn);
                    props[15] = weighted.maxError;
                }
                int grad = w - nw + n;
                props[3] = x;
                props[4] = Math.abs(n);
                props[5] = Math.abs(w);
                props[6] = n;
                props[7] = w;
                props[8] = w - prevGrad;
                props[9] = lookup ? Predictors.lookupGradient(n, w, nw) : grad;
                props[10] = w - nw;
                props[11] = nw - n;
                props[12] = n - ne;
                props[13] = n - nn;
                props[14] = w - ww;
                for (int k = 0; k < prev.size(); k++) {
                    referenceProperties(prev.get(k), idx, x, y, width, props, 16 + 4 * k);
                }
                int p;
                node = root;
                // Descends from the channel subtree: a property value above the split goes to
                // treeLeft, otherwise to treeRight, until a leaf is reached.
                while ((p = treeProperty[node]) >= 0) {
                    node = props[p] > treeValue[node] ? treeLeft[node] : treeRight[node];
                }

                int predictor = treeRight[node];
                int pred;
                if (predictor == 6) {
                    // The weighted prediction is scaled by 8, and the arithmetic shift floors. For
                    // example, 20 becomes 2 and 21 becomes 3.
                    pred = (int) ((weighted.prediction + 3L) >> 3);
                } else {
                    pred = Predictors.predict(predictor, n, w, nw, ne, nn, ww, nee);
                }
                // The leaf's context is in treeLeft and its offset in treeValue, matching the tree
                // tokens.
                tokens.addSigned(treeLeft[node], (data[idx] - pred - treeValue[node]) / treeMultiplier[node]);
                if (weighted != null) {
                    // The actual sample is recorded after coding, so the next prediction and
                    // maxError see it.
                    weighted.record(data[idx]);
                }
                // Stores w+n-nw for property 8 of the next sample in this row.
                prevGrad = grad;
            }
        }
    }

    /** Properties taken from an earlier channel of the same size */
    static void referenceProperties(int[] channel, int idx, int x, int y, int width, int[] props, int base) {
        // c is the co-located sample. g predicts it from that channel's own neighbours: 0 at the
        // origin, the sample above in column 0, the left sample in row 0, otherwise the gradient.
        int c = channel[idx];
        int g;
        if (x == 0 && y == 0) {
            g = 0;
        } else if (x == 0) {
            g = channel[idx - width];
        } else if (y == 0) {
            g = channel[idx - 1];
        } else {
            g = Predictors.gradient(channel[idx - width], channel[idx - 1], channel[idx - width - 1]);
        }
        props[base] = Math.abs(c);
        props[base + 1] = c;
        // The difference is taken in long so that c-g does not wrap before the absolute value.
        props[base + 2] = (int) Math.abs((long) c - g);
        props[base + 3] = c - g;
    }


    /** MA tree builder and storage, parallel primitive arrays */
    static final class Tree {
        /**
         * Lists are parallel by node index: property -1 marks a leaf, and child lists hold
         * absolute indices into the same tree.
         */
        final IntList property = new IntList();
        final IntList splitval = new IntList();
        final IntList lchild = new IntList();
        final IntList rchild = new IntList();
        final IntList predictor = new IntList();
        final IntList offset = new IntList();
        final IntList multiplier = new IntList();

        static Tree leaf(int predictor) {
            Tree t = new Tree();
            t.add(-1, 0, 0, 0, predictor, 0, 1);
            return t;
        }

        int size() {
            return property.size();
        }

        /**
         * Appends to all seven lists, keeping them the same length so that size() can read
         * property alone.
         */
        void add(int p, int v, int l, int r, int pred, int off, int mul) {
            property.add(p);
            splitval.add(v);
            lchild.add(l);
            rchild.add(r);
            predictor.add(pred);
            offset.add(off);
            multiplier.add(mul);
        }

        /**
         * Only the split fields change; the predictor, offset and multiplier left over from the
         * leaf stay but are not tokenized for inner nodes.
         */
        void setSplit(int pos, int p, int v, int l, int r) {
            property.set(pos, p);
            splitval.set(pos, v);
            lchild.set(pos, l);
            rchild.set(pos, r);
        }
    }

    /**
     * A growable int array starting at 16 slots.
     */
    static final class IntList {
        private int[] data = new int[16];
        private int size;

        void add(int v) {
            if (size == data.length) {
                // Doubles capacity when full, so appends take amortized constant time.
                data = Arrays.copyOf(data, size * 2);
            }
            data[size++] = v;
        }

        int get(int i) {
            return data[i];
        }

        void set(int i, int v) {
            data[i] = v;
        }

        int size() {
            return size;
        }
    }
}
