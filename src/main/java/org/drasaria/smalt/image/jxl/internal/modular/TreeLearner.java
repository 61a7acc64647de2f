/*
 * Builds a context decision tree for modular channel data. learn first samples pixel values and
 * left differences from every stream to choose bucket edges for each property. gather then walks
 * each channel, computes the neighbour-based properties and every predictor's residual for a
 * pseudo-random subset of pixels, and addSample stores them as deduplicated rows with a weight
 * count. findBestSplit grows the tree depth-first from a single leaf: search prices every bucket
 * cut for every predictor by estimated entropy plus raw bits, and partition reorders rows so each
 * child owns a contiguous range. Rows live in parallel column arrays (token, nbits, value, count)
 * sharing one row index, so any reordering must move all of them together.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Learn a modular decision tree given the actual modular channel data.
 */
final class TreeLearner {
    /**
     * Fixed bucket edges for property 15, used instead of sample quantiles; learn picks the 15-,
     * 29- or 55-edge table when fewer than 32, fewer than 64, or at least 64 property values are
     * requested.
     */
    private static final int[] WP_THRESHOLDS_16 = {
        -127, -63, -31, -15, -7, -3, -1, 0, 1, 3, 7, 15, 31, 63, 127
    };

    private static final int[] WP_THRESHOLDS_32 = {
        -255, -191, -127, -95, -63, -47, -31, -23, -15, -11, -7, -5, -3, -1, 0, 1, 3, 5,
        7, 11, 15, 23, 31, 47, 63, 95, 127, 191, 255
    };

    private static final int[] WP_THRESHOLDS_64 = {
        -255, -223, -191, -159, -127, -111, -95, -79, -63, -55, -47, -39, -31, -27, -23,
        -19, -15, -13, -11, -9, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 9, 11,
        13, 15, 19, 23, 27, 31, 39, 47, 55, 63, 79, 95, 111, 127, 159, 191, 223, 255
    };

    /**
     * Predictor ids tried for every sample; row i of token and nbits holds residuals against
     * predictors[i].
     */
    private final int[] predictors;
    /**
     * Property ids chosen for splitting; position i in value, thresholds and mapping belongs to
     * props[i], and gather fills property slots 0 to 15.
     */
    private final int[] props;
    /**
     * Per property, ascending bucket edges: bucket t holds values above edge t - 1 and at most
     * edge t, so k edges give k + 1 buckets.
     */
    private final int[][] thresholds;
    /**
     * Lookup from a clamped property value plus 511 (0..1022) to its bucket index, precomputed so
     * addSample needs no search.
     */
    private final int[][] mapping;

    /**
     * Per predictor and row, the residual's token and the number of raw bits beyond it.
     */
    private byte[][] token;
    private byte[][] nbits;
    /**
     * Per property and row, the bucket index of the property value.
     */
    private short[][] value;
    /**
     * How many kept pixels collapsed into each distinct row; this is the row's weight in every
     * cost estimate.
     */
    private int[] count;
    /**
     * Number of distinct rows stored; row size itself serves as scratch for the next lookup.
     */
    private int size;
    /**
     * All kept pixels, duplicates included, so it is at least size.
     */
    private long totalSamples;
    /**
     * Open-addressed table of row indices with -1 marking an empty slot; its length stays a power
     * of two so masking picks the slot.
     */
    private int[] table;
    /**
     * Cached hash of each stored row, so rehash never recomputes it.
     */
    private int[] hashes;

    /**
     * Buffers for partition, allocated on its first call; that call splits the root over all rows,
     * so later, smaller ranges fit.
     */
    private int[] order;
    private byte[] movedBytes;
    private short[] movedShorts;
    private int[] movedInts;

    /**
     * Precomputes bucket mappings and allocates room for 1024 rows, doubled later in addSample;
     * the hash table starts at twice that so it is at most half full.
     */
    private TreeLearner(int[] predictors, int[] props, int[][] thresholds) {
        this.predictors = predictors;
        this.props = props;
        this.thresholds = thresholds;
        mapping = new int[props.length][];
        for (int p = 0; p < props.length; p++) {
            int[] map = new int[1023];
            int t = 0;
            final int[] th = thresholds[p];
            // Values -511..511 and the edges are walked together: t moves past every edge below
            // the value, so map[v] is the first bucket whose edge is at least v - 511. With edges
            // {-1, 0, 1}, value -1 maps to 0, value 0 to 1 and value 5 to 3.
            for (int v = 0; v < map.length; v++) {
                while (t < th.length && v - 511 > th[t]) t++;
                map[v] = t;
            }
            mapping[p] = map;
        }

        token = new byte[predictors.length][1024];
        nbits = new byte[predictors.length][1024];
        value = new short[props.length][1024];
        count = new int[1024];
        hashes = new int[1024];
        table = new int[2 * hashes.length];
        Arrays.fill(table, -1);
    }

    /**
     * Runs three phases in order: collect samples for edge choice, gather weighted rows, then
     * findBestSplit on a tree that starts as one leaf with the first predictor.
     */
    static ModularEncoder.Tree learn(List<ModularEncoder.Stream> streams, ModularEncoder.TreeSettings settings) {
        final List<Integer> pixels = new ArrayList<>();
        final List<Integer> diffs = new ArrayList<>();

        // Sized by the largest stream id and coded channel count so the histograms are indexed by
        // id and channel position directly.
        int maxStream = 0;
        int maxChannel = 0;
        for (ModularEncoder.Stream stream : streams) {
            maxStream = Math.max(maxStream, stream.id);
            maxChannel = Math.max(maxChannel, stream.codedCount());
        }
        long[] groupPixels = new long[maxStream + 1];
        long[] channelPixels = new long[maxChannel + 1];
        long totalPixels = 0;
        for (ModularEncoder.Stream stream : streams) totalPixels += collect(stream, settings.sampleFraction(), groupPixels, channelPixels, pixels, diffs);
        // Caps the gather rate so about 2^21 pixels are kept in expectation: with 8,388,608 pixels
        // and a sample fraction of 1 the rate becomes 0.25.
        final double sampleProportion = Math.min(settings.sampleFraction(), 2097152.0 / Math.max(1, totalPixels));

        final int[] props = settings.properties();
        final int[][] thresholds = new int[props.length][];
        final int values = settings.maxPropertyValues();
        int[] pixelQuant = null;
        int[] absPixelQuant = null;
        int[] diffQuant = null;
        int[] absDiffQuant = null;
        // Picks bucket edges per property family; each sample-based quantile set is computed at
        // most once and shared by all properties of that family.
        for (int i = 0; i < props.length; i++) {
            int prop = props[i];
            if (prop == 0) {
                // Channel position and stream id use pixel-area histograms, so their buckets hold
                // roughly equal pixel counts.
                thresholds[i] = quantizeHistogram(channelPixels, values);
            } else if (prop == 1) {
                thresholds[i] = quantizeHistogram(groupPixels, values);
            } else if (prop == 2 || prop == 3) {
                // Evenly spaced edges over 0..255; with 16 values the edges are 15, 31, ..., 239.
                int[] thresh = new int[values - 1];
                for (int j = 0; j + 1 < values; j++) {
                    thresh[j] = (j + 1) * 256 / values - 1;
                }
                thresholds[i] = thresh;
            } else if (prop == 6 || prop == 7 || prop == 8 || prop >= 16 && (prop - 16) % 4 == 1) {
                if (pixelQuant == null) {
                    pixelQuant = quantizeSamples(pixels, false, values);
                }
                thresholds[i] = pixelQuant;
            } else if (prop == 4 || prop == 5 || prop >= 16 && (prop - 16) % 4 == 0) {
                if (absPixelQuant == null) {
                    absPixelQuant = quantizeSamples(pixels, true, values);
                }
                thresholds[i] = absPixelQuant;
            } else if (prop >= 16 && (prop - 16) % 4 == 2) {
                if (absDiffQuant == null) {
                    absDiffQuant = quantizeSamples(diffs, true, values);
                }
                thresholds[i] = absDiffQuant;
            } else if (prop == 15) {
                thresholds[i] = values < 32 ? WP_THRESHOLDS_16 : values < 64 ? WP_THRESHOLDS_32 : WP_THRESHOLDS_64;
            } else {
                // Signed left-difference quantiles serve every property not matched above, such as
                // 9 to 14.
                if (diffQuant == null) {
                    diffQuant = quantizeSamples(diffs, false, values);
                }
                thresholds[i] = diffQuant;
            }
        }

        TreeLearner learner = new TreeLearner(settings.predictors(), props, thresholds);
        long visitedPixels = 0;
        for (ModularEncoder.Stream stream : streams) visitedPixels += learner.gather(stream, sampleProportion);

        // With no kept samples the single leaf is returned unchanged.
        ModularEncoder.Tree tree = ModularEncoder.Tree.leaf(settings.predictors()[0]);
        if (learner.size == 0) return tree;
        // The node threshold shrinks with the share of visited pixels kept: keeping a quarter
        // gives 0.25 * 0.9 + 0.1 = 0.325, so sparse sampling needs a proportionally smaller gain
        // to split.
        final double keptFraction = (double) learner.totalSamples / Math.max(1, visitedPixels);
        final double thresholdScale = keptFraction * 0.9 + 0.1;

        // Deduplication is finished, so the hash structures are released before the split search.
        learner.table = learner.hashes = null;
        learner.findBestSplit((float) (settings.nodeThreshold() * thresholdScale), settings.fastDecodeMultiplier(), settings.maxNodes(), tree);
        return tree;
    }

    /**
     * Adds each channel's area to its stream and channel-position histograms and appends
     * pseudo-randomly spaced pixel values and horizontal differences to the shared lists; returns
     * the area counted. Channels narrower than 2 or with no rows are skipped entirely, so neither
     * their area nor their samples are recorded.
     */
    private static long collect(ModularEncoder.Stream stream, float sampleFraction, long[] groupPixels, long[] channelPixels, List<Integer> pixels, List<Integer> diffs) {
        final double baseRate = 0.1;
        // Collection samples a tenth of the requested fraction, capped at 0.99: a fraction of 0.5
        // gives 0.05.
        final double sampleRate = Math.min(sampleFraction * baseRate, 0.99);
        // Seeding by stream id makes the sample positions repeatable for the same input.
        final SplittableRandom random = new SplittableRandom(stream.id);
        long totalPixels = 0;

        for (int chi = 0; chi < stream.codedCount(); chi++) {
            final ModularChannel channel = stream.channels.get(chi);
            if (channel.width <= 1 || channel.height == 0) continue;
            long area = (long) channel.width * channel.height;
            groupPixels[stream.id] += area;
            channelPixels[chi] += area;
            totalPixels += area;
            if (sampleRate <= 0) continue;

            // Gaps are drawn uniformly from 1 to 2 * average - 1, so they average average: a rate
            // of 0.05 gives average 20 and gaps of 1..39. Collection stops once the shared lists
            // hold 524,288 samples across all streams.
            final int average = Math.max(1, (int) Math.round(1 / sampleRate));
            for (int i = random.nextInt(average); i < area && pixels.size() < 64 * 8192; i += 1 + random.nextInt(2 * average - 1)) {
                final int x = i % channel.width;
                final int pixel = channel.data[i];
                // In column 0 the difference is taken against the pixel to the right, which exists
                // because width is at least 2 here.
                final int west = x == 0 ? 1 : x - 1;
                final int diff = pixel - channel.data[i - x + west];
                pixels.add(pixel);
                diffs.add(diff);
            }
        }
        return totalPixels;
    }

    /**
     * Returns bin indices where the running total first reaches each next 1/values share of the
     * total; a bin larger than one share yields a single edge and the target skips past it. The
     * last bin never becomes an edge. For {5, 5, 5, 5} with 4 values the edges are 0, 1 and 2.
     */
    private static int[] quantizeHistogram(long[] histogram, int values) {
        long total = 0;
        for (long value : histogram) total += value;
        final List<Integer> thresholds = new ArrayList<>();
        long currentSum = 0;
        long lastSum = 1;
        for (int i = 0; i + 1 < histogram.length; i++) {
            currentSum += histogram[i];
            if (currentSum >= lastSum * total / values) {
                thresholds.add(i);
                while (currentSum > lastSum * total / values) lastSum++;
            }
        }
        return thresholds.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Histograms the values (or absolute values) clamped to -512..512, offset by the clamped
     * minimum so index 0 is the smallest, then shifts the bin edges back to value space. No
     * samples give no edges, leaving the property a single bucket.
     */
    private static int[] quantizeSamples(List<Integer> samples, boolean abs, int values) {
        if (samples.isEmpty()) return new int[0];
        final int range = 512;
        int min = Integer.MAX_VALUE;
        for (int sample : samples) min = Math.min(min, abs ? Math.abs(sample) : sample);
        min = Math.clamp(min, -range, range);
        final long[] histogram = new long[2 * range + 1];
        for (int sample : samples) {
            int value = abs ? Math.abs(sample) : sample;
            value = Math.clamp(value, -range, range);
            histogram[value - min]++;
        }
        final int[] thresholds = quantizeHistogram(histogram, values);
        for (int i = 0; i < thresholds.length; i++) thresholds[i] += min;
        return thresholds;
    }

    /**
     * Visits every pixel of every coded channel, computes the 16 property slots and all
     * predictions, and keeps a pseudo-random subset as rows through addSample; returns the pixels
     * visited. When any predictor or property needs the weighted predictor, it is fed every pixel
     * in raster order, kept or not, so its state matches a full pass.
     */
    private long gather(ModularEncoder.Stream stream, double sampleFrac) {
        long visited = 0;
        boolean anyWp = false;
        for (int p : predictors) anyWp |= p == 6;
        for (int p : props) anyWp |= p == 15;
        final int[] pred = new int[predictors.length];
        final int[] all = new int[16];

        // Fixed xorshift128+-style generator state; the same sequence restarts for each stream.
        long s0 = 0x94d0_49bb_1331_11ebL;
        long s1 = 0xbf58_476d_1ce4_e5b9L;

        for (int ci = 0; ci < stream.codedCount(); ci++) {
            final ModularChannel channel = stream.channels.get(ci);
            if (channel.width == 0 || channel.height == 0) continue;
            final int w = channel.width;
            final int h = channel.height;
            final int[] data = channel.data;
            double p = sampleFrac;
            // Small channels keep about 1024 pixels at least: a 16x16 channel raises p to 1,
            // keeping every pixel. A rate of 0 leaves p at 0, so a pixel is kept only when the
            // generator's top 32 bits are 0.
            if (p > 0) p = Math.max(p, Math.min(1, 1024.0 / ((double) w * h)));
            // Keep limit on the generator's top 32 bits, giving a keep probability close to p.
            final long keepLimit = (long) (p * ((1L << 32) - 1));

            final WeightedPredictor weighted = anyWp ? new WeightedPredictor(WpHeader.DEFAULT, w) : null;
            // Slots 0 and 1, channel position and stream id, stay fixed for the whole channel;
            // slot 2 is the row.
            all[0] = ci;
            all[1] = stream.id;
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                // prevGrad is reset at each row start; property 8 uses the previous pixel's top -
                // topLeft + left.
                int prevGrad = 0;
                all[2] = y;
                for (int x = 0; x < w; x++, offset++) {
                    // left falls back to the pixel above in column 0 and to 0 at the origin. The
                    // other neighbours fall back to nearer ones at the edges.
                    int left = x > 0 ? data[offset - 1] : y > 0 ? data[offset - w] : 0;
                    int top = y > 0 ? data[offset - w] : left;
                    int topLeft = x > 0 && y > 0 ? data[offset - w - 1] : left;
                    int topRight = y > 0 && x + 1 < w ? data[offset - w + 1] : top;
                    int topTop = y > 1 ? data[offset - 2 * w] : top;
                    int leftLeft = x > 1 ? data[offset - 2] : left;
                    int topRightRight = y > 0 && x + 2 < w ? data[offset - w + 2] : topRight;

                    // The prediction and its maximum error must be read before record consumes the
                    // actual pixel.
                    if (weighted != null) {
                        weighted.predict(top, topLeft, topRight, left, topTop);
                        all[15] = weighted.maxError;
                    }
                    visited++;
                    // The generator advances once per visited pixel, so keep decisions do not
                    // depend on which earlier pixels were kept.
                    long a = s0;
                    long b = s1;
                    long n = a + b;
                    s0 = b;
                    a ^= a << 23;
                    s1 = a ^ b ^ (a >>> 18) ^ (b >>> 5);
                    if (n >>> 32 > keepLimit) {
                        if (weighted != null) weighted.record(data[offset]);
                        // Skipped pixels still update prevGrad so the next kept pixel sees its true
                        // left neighbour.
                        prevGrad = top - topLeft + left;
                        continue;
                    }

                    // Slots: 3 column, 4 and 5 absolute top and left, 6 and 7 top and left, 8 left
                    // minus the previous gradient, 9 the gradient, 10 to 14 neighbour differences;
                    // slot 15 was set above.
                    all[3] = x;
                    all[4] = Math.abs(top);
                    all[5] = Math.abs(left);
                    all[6] = top;
                    all[7] = left;
                    all[8] = left - prevGrad;
                    all[9] = top - topLeft + left;
                    all[10] = left - topLeft;
                    all[11] = topLeft - top;
                    all[12] = top - topRight;
                    all[13] = top - topTop;
                    all[14] = left - leftLeft;
                    for (int i = 0; i < predictors.length; i++) {
                        // The weighted prediction is divided by 8 with an offset of 3 before use;
                        // every other predictor id goes through Predictors.predict.
                        pred[i] = predictors[i] == 6 ? (int) (weighted.prediction + 3 >> 3) :
                            Predictors.predict(predictors[i], top, left, topLeft, topRight, topTop, leftLeft, topRightRight);
                    }
                    addSample(data[offset], all, pred);
                    prevGrad = all[9];
                    if (weighted != null) weighted.record(data[offset]);
                }
            }
        }
        return visited;
    }

    /**
     * Writes the pixel's residual tokens and property buckets into row size, then looks that row
     * up in the hash table: a match raises the existing row's count and leaves row size to be
     * overwritten, otherwise the row is kept with count 1.
     */
    private void addSample(int pixel, int[] properties, int[] pred) {
        // All column arrays grow together by doubling so a row index stays valid in each of them.
        if (size == count.length) {
            final int newSize = size * 2;
            for (int i = 0; i < predictors.length; i++) {
                token[i] = Arrays.copyOf(token[i], newSize);
                nbits[i] = Arrays.copyOf(nbits[i], newSize);
            }
            for (int i = 0; i < props.length; i++) {
                value[i] = Arrays.copyOf(value[i], newSize);
            }
            count = Arrays.copyOf(count, newSize);
            hashes = Arrays.copyOf(hashes, newSize);
        }

        for (int i = 0; i < predictors.length; i++) {
            // Each residual is split into a token, which the cost model counts as a symbol, and
            // raw bits, which it charges one bit each.
            final int u = packSigned(pixel - pred[i]);
            token[i][size] = (byte) tokenOf(u);
            nbits[i][size] = (byte) nbitsOf(u);
        }
        for (int i = 0; i < props.length; i++) {
            int prop = properties[props[i]];
            // Properties are clamped to -511..511 and shifted to 0..1022 to index mapping.
            prop = Math.clamp(prop, -511, 511) + 511;
            value[i][size] = (short) mapping[i][prop];
        }
        totalSamples++;

        // Rehashing before insertion keeps the table at most half full, so linear probing always
        // reaches an empty slot.
        if (size * 2 >= table.length) rehash(table.length * 2);
        final int hash = hash(size);
        int index = hash & table.length - 1;
        for (; ; index = index + 1 & table.length - 1) {
            if (table[index] < 0) break;
            final int sample = table[index];
            // The stored hash is compared first so the full row comparison runs only on likely
            // matches.
            if (hashes[sample] != hash || !same(sample, size)) continue;
            count[sample]++;
            return;
        }
        table[index] = size;
        hashes[size] = hash;
        count[size] = 1;
        size++;
    }

    /**
     * Reinserts every stored row by its cached hash; rows are already distinct, so no equality
     * check is needed, and newSize must be a power of two for the mask.
     */
    private void rehash(int newSize) {
        table = new int[newSize];
        Arrays.fill(table, -1);
        for (int i = 0; i < size; i++) {
            int index = hashes[i] & newSize - 1;
            for (; ; index = index + 1 & newSize - 1) {
                if (table[index] < 0) break;
            }
            table[index] = i;
        }
    }

    /**
     * Polynomial hash over the row's token, nbits and bucket columns, with high bits folded down
     * because only the low bits pick the slot.
     */
    private int hash(int a) {
        long hash = 0x1e35_a7bdL;
        for (int pi = 0; pi < predictors.length; pi++) {
            hash = hash * 0x1e35a7bdL + token[pi][a];
            hash = hash * 0x1e35a7bdL + nbits[pi][a];
        }
        for (int pi = 0; pi < props.length; pi++) hash = hash * 0x1e35a7bdL + value[pi][a];
        return (int) (hash ^ (hash >>> 29));
    }

    private boolean same(int a, int b) {
        for (int i = 0; i < predictors.length; i++) {
            if (token[i][a] != token[i][b] || nbits[i][a] != nbits[i][b]) return false;
        }
        for (int i = 0; i < props.length; i++) {
            if (value[i][a] != value[i][b]) return false;
        }
        return true;
    }

    /**
     * Zigzag mapping of a signed residual: 0, -1, 1, -2, 2 become 0, 1, 2, 3, 4.
     */
    private static int packSigned(int value) {
        return (value << 1) ^ (value >> 31);
    }

    /**
     * Values below 16 are their own token. Larger ones encode the top set bit position n, the bit
     * just below it and the two lowest bits: for 100, n = 6 and 100 - 64 = 36, so the token is 16
     * + 16 + 4 + 0 = 36.
     */
    private static int tokenOf(int value) {
        if (Integer.compareUnsigned(value, 16) < 0) return value;
        final int n = 31 - Integer.numberOfLeadingZeros(value);
        value -= 1 << n;
        return 16 + (n - 4 << 3) + (value >>> (n - 1) << 2) + (value & 0x3);
    }

    /**
     * Bits below the top bit that tokenOf does not keep, that is all of them minus one high and
     * two low bits: 100 gives 6 - 3 = 3.
     */
    private static int nbitsOf(int value) {
        if (Integer.compareUnsigned(value, 16) < 0) return 0;
        return 31 - Integer.numberOfLeadingZeros(value) - 3;
    }

    /**
     * Entropy of a symbol histogram in bits, the sum of count * -log2(count / total). Zero counts,
     * and a symbol holding the whole total, cost nothing; {2, 2} costs 4 bits. For totals below
     * terms.length each term is memoised per count, with 0 marking an empty slot because a real
     * term is never 0.
     */
    private static double estimateBits(int[] counts, int offset, int length, long total, double[][] terms) {
        if (total == 0) return 0;
        final double invTotal = 1.0 / total;
        double bits = 0;
        if (total >= terms.length) {
            for (int i = 0; i < length; i++) {
                final int count = counts[offset + i];
                if (count == 0 || count == total) continue;
                bits -= term(count, invTotal);
            }
            return bits;
        }
        double[] costs = terms[(int) total];
        if (costs == null) terms[(int) total] = costs = new double[(int) total];
        for (int i = 0; i < length; i++) {
            final int count = counts[offset + i];
            if (count == 0 || count == total) continue;
            if (costs[count] == 0) costs[count] = term(count, invTotal);
            bits -= costs[count];
        }
        return bits;
    }

    /**
     * The probability is floored at 1/4096, so a rare symbol costs at most 12 bits per occurrence.
     */
    private static double term(int count, double inverseSum) {
        // natural log scaled by 1 / ln(2) to get bits
        return count * StrictMath.log(Math.max(count * inverseSum, 1.0 / 4096)) * 1.4426950408889634;
    }

    /**
     * Read-only node context for search: row range, used-property mask, per-predictor token
     * histograms laid out as predictor * symbols + token, per-predictor raw bit totals, total
     * weight, the node's predictor and the cost of switching predictor.
     */
    private record Tally(int begin, int end, long used, int[] counts, long[] extra, int symbols, long weight, int predictor, double changePenalty) {
    }

    /**
     * Best cut so far in one category: property position, bucket v whose edge becomes the split
     * value, and the row where the upper side starts after partition. An unset split costs
     * infinity, as the two MAX_VALUE halves overflow.
     */
    private static final class Split {
        int prop;
        int val;
        int pos;
        double lcost = Double.MAX_VALUE;
        double rcost = Double.MAX_VALUE;
        int lpred;
        int rpred;

        double cost() {
            return lcost + rcost;
        }
    }

    /**
     * Each popped node's rows are priced under its own predictor; if the best cut found saves more
     * than threshold bits the node becomes a split with two new leaves and its rows are
     * partitioned so each child covers a contiguous range. A node is dropped at an empty range, at
     * depth 64, or when two more nodes would exceed maxNodes.
     */
    private void findBestSplit(float threshold, float fastDecodeMultiplier, int maxNodes, ModularEncoder.Tree tree) {
        final ArrayList<TreeNode> stack = new ArrayList<>();
        stack.add(new TreeNode(0, 0, size, 0, 0));

        final int numPred = predictors.length;
        final int numProps = props.length;

        // Sum and maximum of bucket counts across properties; the maximum sizes the scratch arrays
        // and the sum bounds distinct bucket values in the work estimate.
        long uniqPropVals = 0;
        int numPropVals = 0;
        for (final int[] t : thresholds) {
            uniqPropVals += t.length + 1;
            numPropVals = Math.max(numPropVals, t.length + 1);
        }
        final int propertyValues = numPropVals;
        // Scratch slots indexed by band; only band 0 is built here, the others when their band
        // first runs.
        final Scratch[] scratch = new Scratch[ParallelBands.bands(numProps, Long.MAX_VALUE)];
        scratch[0] = new Scratch(propertyValues);

        while (!stack.isEmpty()) {
            final TreeNode node = stack.removeLast();
            final int pos = node.pos();
            final int begin = node.begin();
            final int end = node.end();
            if (begin == end || node.depth() == 64 || tree.size() + 2 > maxNodes) continue;

            // Token alphabet size for this range: the largest token of any predictor plus one.
            int maxSyms = 0;
            for (int pi = 0; pi < numPred; pi++) {
                final byte[] tok = token[pi];
                for (int i = begin; i < end; i++) {
                    maxSyms = Math.max(maxSyms, (tok[i] & 0xff) + 1);
                }
            }

            final int[] tally = new int[numPred * maxSyms];
            final long[] extraTally = new long[numPred];
            for (int pi = 0; pi < numPred; pi++) {
                final byte[] tok = token[pi];
                final byte[] nb = nbits[pi];
                for (int i = begin; i < end; i++) {
                    int s = tok[i] & 0xff;
                    tally[pi * maxSyms + s] += count[i];
                    extraTally[pi] += (long) nb[i] * count[i];
                }
            }

            int ownPred = tree.predictor.get(pos);
            int ownIdx = 0;
            for (int pi = 0; pi < numPred; pi++) {
                // The last predictor position equal to the node's predictor is used, or position 0
                // if none matches.
                if (predictors[pi] == ownPred) ownIdx = pi;
            }
            // Every row adds its count to exactly one symbol per predictor, so predictor 0's
            // histogram gives the total weight for all of them.
            long totalWeight = 0;
            for (int i = 0; i < maxSyms; i++) {
                totalWeight += tally[i];
            }

            double bitsBefore = estimateBits(tally, ownIdx * maxSyms, maxSyms, totalWeight, scratch[0].terms);
            bitsBefore += extraTally[ownIdx];

            Split[] bestSplits = new Split[]{new Split(), new Split(), new Split(), new Split()};
            if (bitsBefore > threshold) {
                // Switching predictor costs 800 / (100 + threshold) bits: a threshold of 100 gives
                // 4 bits.
                final Tally s = new Tally(begin, end, node.used(), tally, extraTally, maxSyms, totalWeight, ownPred, 800.0 / (100.0 + threshold));
                final int count = end - begin;
                // Rough operation count for the scan, used only to choose how many property bands
                // run in parallel.
                final long work = (long) numProps * (numPred + 1) * count + 2L * numPred * Math.min((long) numProps * count, uniqPropVals) * Math.min(count, maxSyms);
                final int bands = ParallelBands.bands(numProps, work);
                if (bands == 1) {
                    search(0, numProps, s, scratch[0], bestSplits);
                } else {
                    // Band-private Split triples plus band-private scatter buffers; merge keeps the lowest band
                    // on ties, so the chosen split matches the sequential scan exactly.
                    final Split[][] partial = new Split[bands][];
                    ParallelBands.run(bands, band -> {
                        if (scratch[band] == null) scratch[band] = new Scratch(propertyValues);
                        final Split[] bestBand = {new Split(), new Split(), new Split(), new Split()};
                        search(ParallelBands.start(band, bands, numProps),
                            ParallelBands.start(band + 1, bands, numProps), s, scratch[band], bestBand);
                        partial[band] = bestBand;
                    });
                    for (final Split[] split : partial) {
                        for (int i = 0; i < bestSplits.length; i++) {
                            if (split[i].cost() < bestSplits[i].cost()) bestSplits[i] = split[i];
                        }
                    }
                }
            }

            // Categories: 0 channel/stream splits with a zero-cost side, 1 other channel/stream
            // splits, 2 splits on property 15 not yet used on this path or that bring in the
            // weighted predictor, 3 all others. Category 2 is the baseline; 3 and then 1 replace
            // the choice when they save more than threshold and cost at most fastDecodeMultiplier
            // times it, e.g. 108 against 100 with 1.1; category 0 wins whenever it saves more than
            // threshold.
            Split best0 = bestSplits[0];
            Split best1 = bestSplits[1];
            Split best2 = bestSplits[2];
            Split best3 = bestSplits[3];
            Split best = best2;
            if (best3.cost() + threshold < bitsBefore && best3.cost() <= fastDecodeMultiplier * best.cost()) best = best3;
            if (best1.cost() + threshold < bitsBefore && best1.cost() <= fastDecodeMultiplier * best.cost()) best = best1;
            if (best0.cost() + threshold < bitsBefore) best = best0;

            if (best.cost() + threshold < bitsBefore) {
                final int prop = props[best.prop];
                final int splitVal = thresholds[best.prop][best.val];
                final int child = tree.size();
                // The first new node, child, gets rows above the split value with the upper
                // predictor; child + 1 gets rows at or below it with the lower predictor, matching
                // partition's ascending bucket order.
                tree.setSplit(pos, prop, splitVal, child, child + 1);
                tree.add(-1, 0, 0, 0, best.rpred, 0, 1);
                tree.add(-1, 0, 0, 0, best.lpred, 0, 1);
                partition(begin, end, best.prop);

                long used = node.used();
                // Splits on ids 0 and 1 are not recorded in the mask, which only feeds the
                // property 15 check in search.
                if (prop >= 2) used |= 1L << best.prop;
                // child is pushed last, so the upper-range child is processed first.
                stack.add(new TreeNode(child + 1, begin, best.pos, used, node.depth() + 1));
                stack.add(new TreeNode(child, best.pos, end, used, node.depth() + 1));
            }
        }
    }

    /** One band of split properties for {@link #findBestSplit}; each band owns a disjoint property range and a private {@link Scratch}. */
    private void search(int from, int to, Tally s, Scratch sc, Split[] splits) {
        // For each cut between occupied buckets the lower and upper sides each get the predictor
        // with the lowest entropy plus raw bits plus penalty, and the cut is filed into one of
        // four categories. The scatter arrays in the scratch are left zeroed on return, which
        // later calls rely on.
        final int numPred = predictors.length;
        final int begin = s.begin();
        final int end = s.end();
        final int[] tally = s.counts();
        final long[] extraTally = s.extra();
        final int maxSyms = s.symbols();
        final int ownPred = s.predictor();
        final double[][] terms = sc.terms;

        sc.reserve(maxSyms);
        final int[] above = sc.above;
        final int[] below = sc.below;
        final int[] used = sc.used;
        final long[] weight = sc.weights;

        for (int prop = from; prop < to; prop++) {
            final int nValues = thresholds[prop].length + 1;
            Arrays.fill(used, 0, nValues, 0);
            Arrays.fill(weight, 0, nValues, 0);

            int first = nValues;
            int last = 0;

            final short[] val = value[prop];

            // Per bucket: rows present, summed weight, and the lowest and highest occupied bucket.
            for (int i = begin; i < end; i++) {
                int v = val[i];
                used[v]++;
                weight[v] += count[i];
                last = Math.max(last, v);
                first = Math.min(first, v);
            }

            // All rows in one bucket leave no cut for this property.
            if (last <= first) continue;
            // One candidate per bucket from first to last - 1, cutting just above it.
            final int nLeaves = last - first;
            final double[] lCostSet = sc.costL;
            final double[] rCostSet = sc.costR;
            final double[] lExtraSet = sc.extraL;
            final double[] rExtraSet = sc.extraR;
            final int[] lPredSet = sc.predL;
            final int[] rPredSet = sc.predR;
            Arrays.fill(lCostSet, 0, nLeaves, Double.MAX_VALUE);
            Arrays.fill(rCostSet, 0, nLeaves, Double.MAX_VALUE);
            Arrays.fill(lExtraSet, 0, nLeaves, 0);
            Arrays.fill(rExtraSet, 0, nLeaves, 0);
            Arrays.fill(lPredSet, 0, nLeaves, 0);
            Arrays.fill(rPredSet, 0, nLeaves, 0);
            final int[] increase = sc.increase;
            final long[] extraIncrease = sc.extraIncrease;
            for (int pi = 0; pi < numPred; pi++) {
                final byte[] tok = token[pi];
                byte[] nb = nbits[pi];
                // Scatter this predictor's token counts and raw bits by bucket; the sweep below
                // clears them again.
                for (int i = begin; i < end; i++) {
                    int v = val[i];
                    increase[v * maxSyms + (tok[i] & 0xff)] += count[i];
                    extraIncrease[v] += (long) nb[i] * count[i];
                }

                System.arraycopy(tally, pi * maxSyms, above, 0, maxSyms);
                Arrays.fill(below, 0, maxSyms, 0);
                long lExtra = 0;
                long lWeight = 0;
                // Cuts are swept upward, moving bucket v from the upper histogram (above) to the
                // lower one (below), so each cut costs O(symbols) instead of a row rescan. Empty
                // buckets are skipped because cutting there equals the previous cut.
                for (int v = first; v < last; v++) {
                    if (used[v] == 0) continue;
                    lExtra += extraIncrease[v];
                    extraIncrease[v] = 0;
                    lWeight += weight[v];
                    for (int symbol = 0; symbol < maxSyms; symbol++) {
                        int ns = increase[v * maxSyms + symbol];
                        above[symbol] -= ns;
                        below[symbol] += ns;
                        increase[v * maxSyms + symbol] = 0;
                    }
                    double rCost = estimateBits(above, 0, maxSyms, s.weight() - lWeight, terms);
                    rCost += extraTally[pi] - lExtra;
                    double lCost = estimateBits(below, 0, maxSyms, lWeight, terms);
                    lCost += lExtra;
                    double costPenalty = 0;
                    // Penalty for leaving the node's predictor, unless that predictor is the
                    // weighted one; the tiny terms break ties against predictor 6 and towards
                    // predictor 0.
                    if (predictors[pi] != ownPred && ownPred != 6) costPenalty = s.changePenalty();
                    if (predictors[pi] == 6) costPenalty += 1e-8;
                    if (predictors[pi] == 0) costPenalty -= 1e-8;

                    int vi = v - first;
                    // Comparisons include the penalty but the stored cost excludes it, so the
                    // split costs compared later are raw bit estimates.
                    if (rCost + costPenalty < rCostSet[vi] + rExtraSet[vi]) {
                        rCostSet[vi] = rCost;
                        rExtraSet[vi] = costPenalty;
                        rPredSet[vi] = predictors[pi];
                    }
                    if (lCost + costPenalty < lCostSet[vi] + lExtraSet[vi]) {
                        lCostSet[vi] = lCost;
                        lExtraSet[vi] = costPenalty;
                        lPredSet[vi] = predictors[pi];
                    }
                }
                // The last bucket is never swept, so its scattered counts are cleared here.
                extraIncrease[last] = 0;
                for (int symbol = 0; symbol < maxSyms; symbol++) increase[last * maxSyms + symbol] = 0;
            }

            // p tracks where the upper side starts once partition sorts rows by bucket: the
            // running count of rows in buckets first..v.
            int p = begin;
            for (int v = first; v < last; v++) {
                if (used[v] == 0) continue;
                p += used[v];

                int vi = v - first;

                double rCost = rCostSet[vi];
                double lCost = lCostSet[vi];

                // A property 15 split is non-static only the first time that property is used on
                // the path; a cut that moves either side to the weighted predictor from another is
                // also non-static.
                boolean isNonStatic = props[prop] == 15 && (s.used() & (1L << prop)) == 0;
                isNonStatic = isNonStatic || (lPredSet[vi] == 6 || rPredSet[vi] == 6) && ownPred != 6;
                final boolean isConstant = rCost == 0 || lCost == 0;
                // Category index: 0 or 1 for properties 0 and 1 depending on whether a side costs
                // nothing, otherwise 2 or 3.
                Split best = splits[props[prop] < 2 ? isConstant ? 0 : 1 : isNonStatic ? 2 : 3];
                if (lCost + rCost < best.cost()) {
                    best.prop = prop;
                    best.val = v;
                    best.pos = p;
                    best.lcost = lCost;
                    best.lpred = lPredSet[vi];
                    best.rcost = rCost;
                    best.rpred = rPredSet[vi];
                }
            }
        }
    }

    /**
     * Stable counting sort of rows [begin, end) by their bucket for property position prop,
     * applied to every column array through order and the moved buffers, so rows in lower buckets
     * precede those in higher ones.
     */
    private void partition(int begin, int end, int prop) {
        final short[] val = value[prop];
        // lim[b + 1] first counts bucket b; the prefix sum then makes lim[b] the offset where
        // bucket b starts, so counts {2, 0, 3} give starts 0, 2, 2.
        final int[] lim = new int[thresholds[prop].length + 2];
        for (int i = begin; i < end; i++) {
            lim[val[i] + 1]++;
        }
        for (int i = 1; i < lim.length; i++) {
            lim[i] += lim[i - 1];
        }
        final int range = end - begin;
        if (order == null) {
            order = new int[range];
            movedBytes = new byte[range];
            movedShorts = new short[range];
            movedInts = new int[range];
        }

        for (int i = begin; i < end; i++) {
            // order[j] is the original row that moves to begin + j; incrementing lim keeps rows of
            // equal bucket in their old order.
            order[lim[val[i]]++] = i;
        }
        for (int i = 0; i < predictors.length; i++) {
            permute(token[i], begin, range);
            permute(nbits[i], begin, range);
        }
        for (int i = 0; i < props.length; i++) {
            final short[] p = value[i];
            for (int j = 0; j < range; j++) movedShorts[j] = p[order[j]];
            System.arraycopy(movedShorts, 0, p, begin, range);
        }
        for (int i = 0; i < range; i++) movedInts[i] = count[order[i]];
        System.arraycopy(movedInts, 0, count, begin, range);
    }

    /**
     * Applies order to one byte column over range rows starting at begin, staged through
     * movedBytes.
     */
    private void permute(byte[] values, int begin, int range) {
        for (int i = 0; i < range; i++) {
            movedBytes[i] = values[order[i]];
        }
        System.arraycopy(movedBytes, 0, values, begin, range);
    }

    /** Mutable per-band scratch state for {@link #findBestSplit}; the sequential path keeps a single set. */
    private static final class Scratch {
        /**
         * Memo of entropy terms per total below 512, used only by this scratch's band.
         */
        private final double[][] terms = new double[512][];
        /**
         * Per-bucket arrays sized for the largest bucket count of any property.
         */
        private final int[] used;
        private final long[] weights;
        private final long[] extraIncrease;
        private final double[] costL, costR, extraL, extraR;
        private final int[] predL, predR;
        /**
         * Symbol arrays sized by reserve; increase holds one row of symbols per bucket.
         */
        private int[] above = new int[0];
        private int[] below = new int[0];
        private int[] increase = new int[0];

        private Scratch(int values) {
            used = new int[values];
            weights = new long[values];
            extraIncrease = new long[values];
            costL = new double[values];
            costR = new double[values];
            extraL = new double[values];
            extraR = new double[values];
            predL = new int[values];
            predR = new int[values];
        }

        /**
         * Grows the symbol arrays at least twofold when the alphabet exceeds capacity; new arrays
         * start zeroed, matching the state search leaves behind.
         */
        private void reserve(int symbols) {
            if (above.length < symbols) {
                final int capacity = Math.max(symbols, above.length * 2);
                above = new int[capacity];
                below = new int[capacity];
                increase = new int[used.length * capacity];
            }
        }
    }
}
