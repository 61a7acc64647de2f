/*
 * Builds one shared entropy code for one or more token streams, then serializes both the code
 * description and the tokens. build first counts every context under a default hybrid-uint config
 * and may rewrite runs of repeated values into LZ77 length tokens that use an extra context. It
 * then chooses between prefix codes and ANS, clusters the contexts and writes the context map,
 * picks a config per cluster, recounts with those configs, and writes each cluster's prefix code
 * or normalized ANS histogram into a private header buffer. Callers append that header with
 * writeHeader and then pass the very same Tokens objects to writeTokens, because rewritten streams
 * are looked up by identity. ANS tokens are coded from last to first, and the final state is
 * written ahead of the buffered bits.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.PriorityQueue;

import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Builds a clustered entropy code (prefix codes or ANS, with optional LZ77 runs) for token
 * streams and writes its header and tokens.
 */
public final class EntropyEncoder {

    /**
     * Config used for every LZ77 length. With a split exponent of 0, only the value 0 maps to
     * itself. A value v of 1 or more becomes token 1 + floor(log2 v), and every bit below its top
     * bit is sent raw. For example, 5 becomes token 3 plus the two raw bits 01.
     */
    private static final int[] LZ77_LENGTH_CONFIG = {0, 0, 0};

    /**
     * Fixed code for the log-count entries of a general ANS histogram. Entry k gives the bit
     * length, and entry k of LOG_COUNT_SYMBOLS gives the bit pattern written for log code k. Index
     * 13 is the marker that starts a run of repeated log codes.
     */
    private static final int[] LOG_COUNT_BIT_LENGTHS = {
            5, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 6, 7, 7
    };
    /**
     * Paired index for index with LOG_COUNT_BIT_LENGTHS, so both tables need the same 14 entries.
     */
    private static final int[] LOG_COUNT_SYMBOLS = {
            17, 11, 15, 3, 9, 7, 4, 2, 5, 6, 0, 33, 1, 65
    };
    /**
     * Order in which storeHuffmanTree writes the depths of the 18 code-length symbols. Trailing
     * zero depths in this order are trimmed, and two or three leading zeros can be skipped.
     */
    private static final int[] CODE_LENGTH_ORDER = {
            1, 2, 3, 4, 0, 5, 17, 6, 16, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };
    /**
     * Fixed code for a code-length-code depth l from 0 to 5: CODE_LENGTH_LENGTH_BITS[l] bits
     * holding CODE_LENGTH_LENGTH_SYMBOLS[l]. storeHuffmanTree caps those depths at 5, so every
     * index fits.
     */
    private static final int[] CODE_LENGTH_LENGTH_SYMBOLS = {0, 7, 3, 2, 1, 15};
    private static final int[] CODE_LENGTH_LENGTH_BITS = {2, 4, 3, 2, 2, 4};

    /**
     * Hybrid-uint candidates, each {split exponent, kept top mantissa bits, kept low bits}, tried
     * per cluster when uintMethod is 4. The cost comparison is strict, so on a tie the entry
     * listed earlier wins.
     */
    private static final int[][] BEST_CONFIGS = {
            {4, 2, 0}, {4, 1, 0}, {4, 2, 1}, {4, 2, 2}, {4, 1, 2},
            {5, 2, 0}, {5, 1, 0}, {5, 2, 1}, {5, 2, 2}, {5, 1, 2},
            {3, 2, 0}, {3, 1, 0}, {3, 2, 1}, {3, 1, 2},
            {4, 1, 3}, {5, 1, 4}, {5, 2, 3},
            {6, 1, 5}, {6, 2, 4},
            {6, 0, 0}, {0, 0, 0}, {2, 0, 1},
            {7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0}, {12, 0, 0}
    };

    /**
     * The smaller candidate set, searched when uintMethod is 2.
     */
    private static final int[][] FAST_CONFIGS = {
            {4, 2, 0}, {4, 1, 2}, {0, 0, 0}, {2, 0, 1}
    };

    /**
     * Context count as the caller sees it, excluding the extra context used for runs.
     */
    private final int numContexts;
    /**
     * Maps each context index, including the extra run context when present, to its cluster.
     */
    private final int[] contextMap;
    private final int numClusters;
    private final boolean prefix;
    /**
     * One hybrid-uint config per cluster, the same configs written into the header.
     */
    private final int[][] configs;
    /**
     * ANS tables per cluster: normalized frequencies summing to 4096, their cumulative starts, and
     * the map from a position in a symbol's range to its alias slot. Entries stay null in prefix
     * mode.
     */
    private final int[][] freq;
    private final int[][] start;
    private final int[][] reverse;
    /**
     * Prefix code lengths and bit patterns per cluster, indexed by symbol. Entries are null in ANS
     * mode, and all zero for a cluster that uses at most one symbol.
     */
    private final int[][] depth;
    private final int[][] codes;
    /**
     * Serialized code description, built once in build and appended by writeHeader.
     */
    private final JxlBitWriter header;
    /**
     * Estimated total in bits: the header bits plus the estimated cost of the tokens the final
     * histograms were counted from.
     */
    private final long cost;
    /**
     * Maps each stream given to build to its run-rewritten copy. The map is null when runs were
     * not applied.
     */
    private final IdentityHashMap<Tokens, Tokens> rewritten;

    /**
     * @param clustering        0 = fast clustering capped at 4 clusters, 1 = fast clustering,
     *                          2 = fast clustering followed by cost-based merging
     * @param uintMethod        1 and 3 pick fixed hybrid-uint configs, 2 and 4 search a small or
     *                          full candidate set, anything else uses the default config
     * @param histogramStrategy how many ANS histogram shifts to try: 0 = three, 1 = even ones, 2 = all
     * @param maxHistograms     cap on the number of clusters
     * @param forcePrefix       always use prefix codes instead of ANS
     * @param runs              try replacing runs of repeated values with LZ77 copies
     */
    public record Params(int clustering, int uintMethod, int histogramStrategy, int maxHistograms,
                         boolean forcePrefix, boolean runs) {

        /**
         * Convenience form that leaves run detection off.
         */
        public Params(int clustering, int uintMethod, int histogramStrategy, int maxHistograms, boolean forcePrefix) {
            this(clustering, uintMethod, histogramStrategy, maxHistograms, forcePrefix, false);
        }

        /**
         * Slowest search: cost-based cluster merging, the full config set, and every ANS shift
         * tried, with runs off.
         */
        public static final Params BEST = new Params(2, 4, 2, 128, false);

        /**
         * Used for coding context maps: a fixed {2,0,1} config and no runs. A context-map encoder
         * therefore keeps one context and never writes a context map of its own.
         */
        static final Params CONTEXT_MAP = new Params(2, 3, 2, 128, false);

        /**
         * The settings for an effort level; modular streams also try runs.
         */
        public static Params forEffort(int effort, boolean modular) {
            // Efforts up to 2 use clustering 0 with the default config. Because clustering 0 also
            // forces prefix codes in build, ANS is never used at these efforts.
            if (effort <= 2) {
                return new Params(0, 0, 0, 128, false, modular);
            }
            // Efforts 3 to 7. For example, effort 5 on a modular stream gives Params(1, 2, 1, 128,
            // false, true), which searches the small config set and the even ANS shifts. Effort 3
            // tries only three shifts.
            if (effort <= 7) {
                return new Params(1, modular && effort >= 5 ? 2 : 0,
                        effort <= 3 ? 0 : 1, 128, false, modular);
            }
            // Efforts of 8 and above search the full config set; effort 9 and beyond also merge
            // clusters by cost and try every shift.
            return new Params(effort >= 9 ? 2 : 1, 4, effort >= 9 ? 2 : 1, 128, false, modular);
        }
    }

    private EntropyEncoder(int numContexts,
                           int[] contextMap,
                           int numClusters,
                           boolean prefix,
                           int[][] configs,
                           int[][] freq,
                           int[][] start,
                           int[][] reverse,
                           int[][] depth,
                           int[][] codes,
                           JxlBitWriter header,
                           long cost,
                           IdentityHashMap<Tokens, Tokens> rewritten) {
        this.numContexts = numContexts;
        this.contextMap = contextMap;
        this.numClusters = numClusters;
        this.prefix = prefix;
        this.configs = configs;
        this.freq = freq;
        this.start = start;
        this.reverse = reverse;
        this.depth = depth;
        this.codes = codes;
        this.header = header;
        this.cost = cost;
        this.rewritten = rewritten;
    }

    /**
     * Wraps one stream as a single-element list.
     */
    public static EntropyEncoder build(Tokens tokens, int numContexts, Params params) {
        return build(List.of(tokens), numContexts, params);
    }

    /**
     * Builds a clustered code over several streams at once, sharing one context map.
     *
     * <p>When {@link Params#runs()} is set and run-length coding pays off, the encoder keeps
     * rewritten copies of the streams and {@link #writeTokens} looks them up by identity.
     */
    public static EntropyEncoder build(List<Tokens> streams, int numContexts, Params params) {
        // At least one context is required, because the single-context path reads histograms[0].
        if (numContexts < 1) {
            throw new IllegalArgumentException("no contexts");
        }

        // Default config used for the first histograms and for run costing. It matches the
        // fallback that chooseConfigs starts from.
        int[] defaultConfig = switch (params.uintMethod()) {
            case 1 -> new int[]{0, 0, 0};
            case 3 -> new int[]{2, 0, 1};
            default -> new int[]{4, 2, 0};
        };
        // First-pass per-context histograms, used for run costing, the prefix/ANS choice and
        // clustering.
        Histogram[] histograms = histograms(streams, numContexts, defaultConfig);

        IdentityHashMap<Tokens, Tokens> rewritten = null;
        // Runs are tried only when requested. A null from runs means the estimated saving fell
        // short, and the streams stay as given.
        if (params.runs()) {
            // run costs are estimated with a one-bit floor per symbol when prefix codes will be used
            List<Tokens> runs = runs(streams, numContexts, histograms, defaultConfig,
                    params.forcePrefix() || params.clustering() == 0);
            if (runs != null) {
                rewritten = new IdentityHashMap<>();
                // Each original stream maps to its rewritten copy in list order, so writeTokens
                // can substitute the copy later.
                for (int i = 0; i < streams.size(); i++) {
                    rewritten.put(streams.get(i), runs.get(i));
                }
                // The rewritten streams carry a token in context numContexts after each length.
                // The context count therefore grows by one, and the histograms are recounted, with
                // length tokens now counted at symbol 224 and above.
                streams = runs;
                numContexts++;
                histograms = histograms(streams, numContexts, defaultConfig);
            }
        }
        long totalTokens = 0;
        for (Tokens stream : streams) {
            totalTokens += stream.size();
        }
        // Prefix codes are used when forced, when all streams together hold fewer than 100 tokens,
        // or with clustering 0. Otherwise they are still used when every context histogram reports
        // an entropy below 1e-5.
        boolean usePrefix = params.forcePrefix() || totalTokens < 100 || params.clustering() == 0;
        if (!usePrefix) {
            boolean allSingleton = true;
            for (Histogram h : histograms) {
                if (h.computeEntropy() >= 1e-5) {
                    allSingleton = false;
                    break;
                }
            }
            usePrefix = allSingleton;
        }

        JxlBitWriter header = new JxlBitWriter(64);
        // The first header bit says whether LZ77 is on, and its parameters follow only in that
        // case.
        header.writeBool(rewritten != null);
        if (rewritten != null) {
            // LZ77 parameters: min_symbol 224, min_length 3, then the length config
            header.writeU32(224, 224, 0, 512, 0, 4096, 0, 8, 15);
            header.writeU32(3, 3, 0, 4, 0, 5, 2, 9, 8);  // min_length = 3
            // The length config is written with a width of 8. Split 0 takes ceilLog2(9) = 4 bits,
            // and the two mantissa fields take ceilLog2(1) = 0 bits each.
            writeConfig(LZ77_LENGTH_CONFIG, header, 8);
        }

        List<Histogram> clustered;
        int[] contextMap;
        // Contexts are clustered, and a context map written, only when there is more than one
        // context. A single context becomes the sole cluster with map {0}. With runs on, even one
        // input context grows to two and goes through clustering.
        if (numContexts > 1) {
            contextMap = new int[numContexts];
            clustered = cluster(params, histograms, contextMap);
            writeContextMap(contextMap, clustered.size(), header);
        } else {
            contextMap = new int[1];
            clustered = new ArrayList<>(List.of(histograms[0]));
        }
        int numClusters = clustered.size();

        // Configs are chosen from the clustered histograms. cheapestConfigs may clear and refill
        // those same histograms, which is one reason for the recount below.
        int[][] configs = chooseConfigs(params, streams, contextMap, clustered, usePrefix, rewritten != null);

        // Every cluster is recounted under its own config, because a value's token depends on the
        // split. logAlpha ends as the smallest width, at least 4, that keeps every token below
        // 2^logAlpha; for example, a largest token of 227 gives 8.
        for (Histogram h : clustered) {
            h.clear();
        }
        int logAlpha = 4;
        for (Tokens stream : streams) {
            for (int i = 0; i < stream.size(); i++) {
                int cluster = contextMap[stream.context(i)];
                int t = symbol(stream, i, configs[cluster]);
                clustered.get(cluster).add(t);
                while (t >= (1 << logAlpha)) {
                    logAlpha++;
                }
            }
        }
        // ANS allows at most 256 symbols (logAlpha 8). Widths below 5 are then raised to 5, the
        // smallest value the two-bit field below can express.
        if (!usePrefix && logAlpha > 8) {
            throw new IllegalStateException("token alphabet too large for ANS");
        }
        logAlpha = Math.max(logAlpha, 5);

        // One bit selects prefix codes. ANS then stores logAlpha - 5 in two bits, covering 5 to 8,
        // while prefix mode sizes the config fields with a width of 15.
        header.write(1, usePrefix ? 1 : 0);
        if (usePrefix) {
            logAlpha = 15;
        } else {
            header.write(2, logAlpha - 5);
        }
        // Config fields are sized from logAlpha. For example, in prefix mode the split exponent
        // takes ceilLog2(16) = 4 bits.
        for (int[] config : configs) {
            writeConfig(config, header, logAlpha);
        }

        int[][] freq = new int[numClusters][];
        int[][] start = new int[numClusters][];
        int[][] reverse = new int[numClusters][];
        int[][] depth = new int[numClusters][];
        int[][] codes = new int[numClusters][];
        long cost = 0;
        if (usePrefix) {
            // All alphabet sizes, each written as size - 1, come before all the codes.
            for (Histogram h : clustered) {
                storeVarLenUint16(h.alphabetSize() - 1, header);
            }
            for (int c = 0; c < numClusters; c++) {
                Histogram h = clustered.get(c);
                int size = h.alphabetSize();
                depth[c] = new int[size];
                codes[c] = new int[size];
                // A cluster with at most one symbol writes no code here, and its depths stay 0, so
                // its tokens cost no symbol bits.
                if (size > 1) {
                    storeHuffmanCode(h.data, size, depth[c], codes[c], header);
                }
                // The estimate is each symbol's count times its code length.
                for (int s = 0; s < size; s++) {
                    cost += (long) h.data[s] * depth[c][s];
                }
            }
        } else {
            for (int c = 0; c < numClusters; c++) {
                Histogram h = clustered.get(c);
                int size = h.alphabetSize();
                // The histogram is trimmed to its alphabet size before normalizing.
                // storeAnsHistogram writes the chosen representation and returns the tables
                // together with its estimated cost.
                int[] counts = Arrays.copyOf(h.data, size);
                AnsResult result = storeAnsHistogram(counts, size, logAlpha, params.histogramStrategy(), header);
                freq[c] = result.freq;
                start[c] = result.start;
                reverse[c] = result.reverse;
                cost += (long) result.cost;
            }
        }
        // Header bits (context map, configs and codes) are added to the data estimate.
        cost += header.bitsWritten();

        // the caller-visible context count excludes the extra context added for runs
        return new EntropyEncoder(rewritten == null ? numContexts : numContexts - 1, contextMap, numClusters,
                usePrefix, configs, freq, start, reverse, depth, codes, header, cost, rewritten);
    }

    /**
     * Builds a fresh histogram per context and fills it with each token's symbol under one shared
     * config; length tokens land at 224 and up whatever the config. Every context index in the
     * streams must be below numContexts.
     */
    private static Histogram[] histograms(List<Tokens> streams, int numContexts, int[] config) {
        Histogram[] histograms = new Histogram[numContexts];
        for (int i = 0; i < numContexts; i++) {
            histograms[i] = new Histogram();
        }
        for (Tokens stream : streams) {
            for (int i = 0; i < stream.size(); i++) {
                histograms[stream.context(i)].add(symbol(stream, i, config));
            }
        }
        return histograms;
    }

    /**
     * Replaces runs of values equal to the preceding one with an LZ77 length token followed by a
     * token in the extra context, where the estimated bits saved exceed the cost of the copy.
     * Returns null when the total saving is too small to be worth it.
     */
    private static List<Tokens> runs(List<Tokens> streams, int numContexts,
                                     Histogram[] histograms, int[] config, boolean prefix) {
        // estimated bits per context per token value from the histogram counts
        float[][] bits = new float[numContexts][];
        // The cost of symbol s in a context is log2(total / count). When prefix codes are
        // expected, the cost is raised to at least one bit, except in a context whose counts all
        // sit on its last symbol. Symbols never seen keep a cost of 0.
        for (int c = 0; c < numContexts; c++) {
            Histogram h = histograms[c];
            bits[c] = new float[h.data.length];
            boolean single = h.alphabetSize() <= 1 || h.data[h.alphabetSize() - 1] == h.total;
            for (int s = 0; s < h.data.length; s++) {
                if (h.data[s] != 0) {
                    float entropy = (float) (StrictMath.log((double) h.total / h.data[s]) / StrictMath.log(2.0));
                    bits[c][s] = prefix && !single ? Math.max(1f, entropy) : entropy;
                }
            }
        }
        // decrease accumulates the estimated bits saved across all streams, and total counts their
        // tokens.
        double decrease = 0;
        long total = 0;
        ArrayList<Tokens> result = new ArrayList<>(streams.size());
        for (Tokens in : streams) {
            int n = in.size();
            total += n;
            // cumulative[k] is the estimated cost of the first k tokens: symbol bits from each
            // token's context plus its raw extra bits. The cost of any span is therefore the
            // difference of two entries.
            float[] cumulative = new float[n + 1];
            for (int i = 0; i < n; i++) {
                int value = in.value(i);
                cumulative[i + 1] = cumulative[i] + bits[in.context(i)][token(value, config)]
                        + extraBits(value, config);
            }
            Tokens out = new Tokens(n);
            for (int i = 0; i < n; i++) {
                // A run starts only after the first token. It counts the following values equal to
                // the value just before, whatever their contexts, up to 2^20.
                int run = 0;
                if (i > 0) {
                    int previous = in.value(i - 1);
                    while (i + run < n && run < 1 << 20 && in.value(i + run) == previous) {
                        run++;
                    }
                }
                if (run == 0) {
                    out.add(in.context(i), in.value(i));
                    continue;
                }
                // The literal cost of the run is compared with a copy estimate of ceilLog2(run -
                // 2) + 1. For example, a run of 10 costs 4 bits as a copy, so it is replaced only
                // if its ten literals were estimated above 4 bits. Runs shorter than 3 always stay
                // literal.
                float cost = cumulative[i + run] - cumulative[i];
                int copyCost = run >= 3 ? ceilLog2(run - 3 + 1) + 1 : 0;
                if (run < 3 || cost <= copyCost) {
                    for (int j = 0; j < run; j++) {
                        out.add(in.context(i + j), in.value(i + j));
                    }
                } else {
                    // A copy is a length token holding run - 3 in the run's first context,
                    // followed by a token of value 1 in the extra context numContexts.
                    out.addLength(in.context(i), run - 3);
                    out.add(numContexts, 1);
                    decrease += cost - copyCost;
                }
                // Skips past the run whichever way it was emitted; the loop's own increment
                // supplies the last step.
                i += run - 1;
            }
            result.add(out);
        }
        // The rewrite is kept only if the saving exceeds 0.2 bits per token plus 16; for 1000
        // tokens that means more than 216 bits.
        return decrease > total * 0.2 + 16 ? result : null;
    }

    /**
     * Length tokens are offset by 224 under the fixed length config, and all others use the given
     * config. For example, a length of 5 becomes symbol 227.
     */
    private static int symbol(Tokens tokens, int index, int[] config) {
        int value = tokens.value(index);
        return tokens.isLength(index) ? 224 + token(value, LZ77_LENGTH_CONFIG) : token(value, config);
    }

    /**
     * The header has to precede the tokens of any stream coded with this encoder.
     */
    public void writeHeader(JxlBitWriter writer) {
        writer.append(header);
    }

    /**
     * Streams given to build are swapped for their rewritten copies by identity. Any other stream
     * is coded as is, so all of its contexts must be covered by contextMap.
     */
    public void writeTokens(Tokens tokens, JxlBitWriter writer) {
        if (rewritten != null) {
            tokens = rewritten.getOrDefault(tokens, tokens);
        }
        int n = tokens.size();
        // In prefix mode, each token in order writes its cluster's code for the symbol and then
        // its raw extra bits. Lengths take their extra-bit count and value from the fixed length
        // config.
        if (prefix) {
            for (int i = 0; i < n; i++) {
                int cluster = contextMap[tokens.context(i)];
                int[] config = tokens.isLength(i) ? LZ77_LENGTH_CONFIG : configs[cluster];
                int value = tokens.value(i);
                int t = symbol(tokens, i, configs[cluster]);
                writer.write(depth[cluster][t], codes[cluster][t]);
                int nbits = extraBits(value, config);
                if (nbits > 0) {
                    writer.write(nbits, extraValue(value, config, nbits));
                }
            }
            return;
        }

        // ANS mode walks the tokens from last to first. Raw bits and 16-bit state words are packed
        // into all, which holds at most 56 bits. When the next piece would overflow it, all is
        // pushed onto chunks; the chunk arrays start at n / 2 + 4 entries, at least 4, and double
        // when full.
        long[] chunks = new long[Math.max(4, n / 2 + 4)];
        byte[] chunkBits = new byte[chunks.length];
        int chunkCount = 0;
        long all = 0;
        int allBits = 0;
        // Encoding starts from state 0x130000.
        int state = 0x130000;
        for (int i = n - 1; i >= 0; i--) {
            int cluster = contextMap[tokens.context(i)];
            int[] config = tokens.isLength(i) ? LZ77_LENGTH_CONFIG : configs[cluster];
            int value = tokens.value(i);
            int t = symbol(tokens, i, configs[cluster]);
            int nbits = extraBits(value, config);
            if (nbits > 0) {
                if (allBits + nbits > 56) {
                    if (chunkCount == chunks.length) {
                        chunks = Arrays.copyOf(chunks, chunkCount * 2);
                        chunkBits = Arrays.copyOf(chunkBits, chunkCount * 2);
                    }
                    chunks[chunkCount] = all;
                    chunkBits[chunkCount++] = (byte) allBits;
                    all = 0;
                    allBits = 0;
                }
                all = (all << nbits) | extraValue(value, config, nbits);
                allBits += nbits;
            }
            // Renormalization: if state >>> 20 >= f, the low 16 bits are emitted and the state
            // shifts down. This keeps state below f * 2^20, so the update's (state / f) << 12
            // still fits in 32 bits. Unsigned division is needed because the state can exceed
            // 2^31.
            int f = freq[cluster][t];
            if ((state >>> 20) >= f) {
                if (allBits + 16 > 56) {
                    if (chunkCount == chunks.length) {
                        chunks = Arrays.copyOf(chunks, chunkCount * 2);
                        chunkBits = Arrays.copyOf(chunkBits, chunkCount * 2);
                    }
                    chunks[chunkCount] = all;
                    chunkBits[chunkCount++] = (byte) allBits;
                    all = 0;
                    allBits = 0;
                }
                all = (all << 16) | (state & 0xffff);
                allBits += 16;
                state >>>= 16;
            }
            // The new state is the quotient times 4096 plus the alias slot stored at start[t] +
            // state mod f. For example, with f = 1024 and state 5000 the quotient is 4, and the
            // lookup is at start[t] + 904.
            state = ((Integer.divideUnsigned(state, f)) << 12)
                    + reverse[cluster][start[cluster][t] + Integer.remainderUnsigned(state, f)];
        }
        // Output order is the final 32-bit state, then the partly filled accumulator, then the
        // chunks newest first, which reverses the order they were collected in.
        writer.write(32, state & 0xffffffffL);
        writer.write(allBits, all);
        for (int i = chunkCount - 1; i >= 0; i--) {
            writer.write(chunkBits[i], chunks[i]);
        }
    }

    /**
     * The hybrid-uint token: values below 2^config[0] map to themselves; larger ones carry their
     * exponent, the config[1] top mantissa bits and the config[2] low bits in the token.
     */
    static int token(int value, int[] config) {
        // Example with config {4,2,0} and value 100: the split is 16, the exponent n is 6 and m is
        // 36, so the token is 16 + (2 << 2) + (36 >>> 4) = 26, leaving 6 - 2 - 0 = 4 raw bits. The
        // comparison is unsigned, so negative ints count as large values.
        int split = 1 << config[0];
        if (Integer.compareUnsigned(value, split) < 0) {
            return value;
        }
        int n = 31 - Integer.numberOfLeadingZeros(value);
        int m = value - (1 << n);
        int msb = config[1];
        int lsb = config[2];
        return split + ((n - config[0]) << (msb + lsb))
                + ((m >>> (n - msb)) << lsb)
                + (m & ((1 << lsb) - 1));
    }

    /**
     * The raw bit count is the exponent minus the kept top and low mantissa bits, and zero below
     * the split.
     */
    static int extraBits(int value, int[] config) {
        if (Integer.compareUnsigned(value, 1 << config[0]) < 0) {
            return 0;
        }
        return 31 - Integer.numberOfLeadingZeros(value) - config[1] - config[2];
    }

    /** The nbits raw bits counted by {@link #extraBits}. */
    private static long extraValue(int value, int[] config, int nbits) {
        // These are the bits between the kept low bits and the kept top bits. For value 100 with
        // {4,2,0} they are 100 & 15 = 4.
        return ((value & 0xffffffffL) >>> config[2]) & ((1L << nbits) - 1);
    }

    /**
     * The split exponent takes ceilLog2(logAlpha + 1) bits, and when it equals logAlpha the
     * mantissa fields are omitted. Otherwise, for example, {4,2,0} at width 8 writes 4 in 4 bits,
     * 2 in ceilLog2(5) = 3 bits and 0 in ceilLog2(3) = 2 bits.
     */
    private static void writeConfig(int[] config, JxlBitWriter writer, int logAlpha) {
        writer.write(ceilLog2(logAlpha + 1), config[0]);
        if (config[0] == logAlpha) {
            return;
        }
        writer.write(ceilLog2(config[0] + 1), config[1]);
        writer.write(ceilLog2(config[0] - config[1] + 1), config[2]);
    }

    /**
     * Returns 0 for x up to 1, and otherwise the bit width of x - 1; for example, 5 gives 3 and 8
     * gives 3.
     */
    private static int ceilLog2(int x) {
        return x <= 1 ? 0 : (32 - Integer.numberOfLeadingZeros(x - 1));
    }

    /**
     * x is expected to be positive; 0 yields -1.
     */
    private static int floorLog2(int x) {
        return 31 - Integer.numberOfLeadingZeros(x);
    }

    private static int[][] chooseConfigs(Params params, List<Tokens> streams,
                                         int[] contextMap, List<Histogram> clustered,
                                         boolean usePrefix, boolean lz77) {
        // Every cluster starts with the default config, and only uintMethod 4 and 2 search beyond
        // it.
        int n = clustered.size();
        int[][] result = new int[n][];
        int[] fallback = switch (params.uintMethod()) {
            case 1 -> new int[]{0, 0, 0};
            case 3 -> new int[]{2, 0, 1};
            default -> new int[]{4, 2, 0};
        };
        Arrays.fill(result, fallback);
        int[][] candidates;
        if (params.uintMethod() == 4) {
            candidates = BEST_CONFIGS;
        } else if (params.uintMethod() == 2) {
            candidates = FAST_CONFIGS;
        } else {
            return result;
        }

        double[] costs = new double[n];
        Arrays.fill(costs, Double.MAX_VALUE);
        // With LZ77, literal tokens must stay below 224, where length symbols begin. Otherwise the
        // limit is 4096 for prefix codes and 256 for ANS.
        int maxAlpha = lz77 ? 224 : (usePrefix ? 4096 : 256);

        long tokens = 0;
        for (Tokens stream : streams) {
            tokens += stream.size();
        }
        // The candidate list is split into bands when ParallelBands judges tokens × candidates
        // large enough. A single band runs inline and refills the clustered histograms directly.
        int bands = ParallelBands.bands(candidates.length, tokens * candidates.length);
        if (bands == 1) {
            cheapestConfigs(candidates, 0, candidates.length, streams, contextMap, clustered,
                    maxAlpha, result, costs);
            return result;
        }

        // per-band private state and output slots, merged in fixed order so task
        // completion order never influences the choice (ties keep the earlier band)
        int[][][] bandResults = new int[bands][][];
        double[][] bandCosts = new double[bands][];
        ParallelBands.run(bands, b -> {
            // Each band gets its own scratch histograms, results and costs, because
            // cheapestConfigs clears and refills the histograms it is given.
            ArrayList<Histogram> scratch = new ArrayList<>(n);
            for (int c = 0; c < n; c++) {
                scratch.add(new Histogram());
            }
            int[][] bandResult = new int[n][];
            Arrays.fill(bandResult, fallback);
            double[] bandCost = new double[n];
            Arrays.fill(bandCost, Double.MAX_VALUE);
            cheapestConfigs(candidates, ParallelBands.start(b, bands, candidates.length),
                    ParallelBands.start(b + 1, bands, candidates.length), streams,
                    contextMap, scratch, maxAlpha, bandResult, bandCost);
            bandResults[b] = bandResult;
            bandCosts[b] = bandCost;
        });
        // The comparison is strict, so the earliest band keeps a tie.
        for (int band = 0; band < bands; band++) {
            for (int c = 0; c < n; c++) {
                if (bandCosts[band][c] < costs[c]) {
                    result[c] = bandResults[band][c];
                    costs[c] = bandCosts[band][c];
                }
            }
        }
        return result;
    }

    /**
     * For each candidate in [from, to), recounts every cluster and charges the estimated ANS
     * histogram cost, the raw extra bits and the config's mantissa field widths. A config is kept
     * for a cluster only when strictly cheaper than the best in costs so far, so earlier
     * candidates win ties.
     */
    private static void cheapestConfigs(int[][] candidates, int from, int to,
                                        List<Tokens> streams, int[] contextMap, List<Histogram> clustered,
                                        int maxAlpha, int[][] result, double[] costs) {
        int n = clustered.size();
        long[] extra = new long[n];
        boolean[] valid = new boolean[n];
        for (int k = from; k < to; k++) {
            int[] config = candidates[k];
            Arrays.fill(valid, true);
            Arrays.fill(extra, 0);
            for (Histogram h : clustered) {
                h.clear();
            }
            for (Tokens stream : streams) {
                for (int i = 0; i < stream.size(); i++) {
                    int cluster = contextMap[stream.context(i)];
                    int value = stream.value(i);
                    // Length tokens always use the fixed length config, so they weigh the same
                    // under every candidate.
                    if (stream.isLength(i)) {
                        clustered.get(cluster).add(symbol(stream, i, config));
                        extra[cluster] += extraBits(value, LZ77_LENGTH_CONFIG);
                    } else {
                        int t = token(value, config);
                        // Any literal token at or beyond maxAlpha rules the candidate out for that
                        // whole cluster.
                        if (t >= maxAlpha) {
                            valid[cluster] = false;
                        } else {
                            extra[cluster] += extraBits(value, config);
                            clustered.get(cluster).add(t);
                        }
                    }
                }
            }
            for (int c = 0; c < n; c++) {
                if (!valid[c]) {
                    continue;
                }
                Histogram h = clustered.get(c);
                double cost = populationCost(h.data, h.alphabetSize()) + extra[c];
                // Adds the widths of the two mantissa fields as writeConfig sizes them from the
                // split.
                cost += ceilLog2(config[0] + 1) + ceilLog2(config[0] - config[1] + 1);
                if (cost < costs[c]) {
                    result[c] = config;
                    costs[c] = cost;
                }
            }
        }
    }

    /**
     * Estimated ANS cost in bits under the three-shift strategy. Alphabets over 256 symbols are
     * priced at Double.MAX_VALUE.
     */
    static double populationCost(int[] counts, int size) {
        if (size > 256) {
            return Double.MAX_VALUE;
        }
        double[] cost = new double[1];
        bestMethod(counts, size, 0, cost);
        return cost[0];
    }

    private static List<Histogram> cluster(Params params, Histogram[] in, int[] symbols) {
        // The cluster cap is the smallest of 128, maxHistograms and the context count, lowered to
        // 4 for clustering 0. symbols receives each context's cluster index.
        int max = Math.min(Math.min(128, params.maxHistograms()), in.length);
        if (params.clustering() == 0) {
            max = Math.min(max, 4);
        }
        ArrayList<Histogram> out = new ArrayList<>();
        fastCluster(in, max, out, symbols);
        if (params.clustering() == 2) {
            mergeByCost(out, symbols);
        }
        // Clusters are renumbered by first use after seeding and any merging.
        reindex(out, symbols);
        return out;
    }

    private static void fastCluster(Histogram[] in, int max, List<Histogram> out, int[] symbols) {
        // max serves as the unassigned marker. Empty contexts go straight to cluster 0 with
        // distance 0, so they never become seeds.
        Arrays.fill(symbols, max);
        double[] dists = new double[in.length];
        Arrays.fill(dists, Double.MAX_VALUE);
        int largest = 0;
        for (int i = 0; i < in.length; i++) {
            if (in[i].total == 0) {
                symbols[i] = 0;
                dists[i] = 0;
            } else {
                in[i].computeEntropy();
                if (in[i].total > in[largest].total) {
                    largest = i;
                }
            }
        }
        // Farthest-first seeding: the context with the largest total seeds cluster 0. After each
        // seed, every unseeded context's distance becomes its minimum to any seed, and the
        // farthest context seeds next. Seeding stops at max clusters or when the farthest is under
        // 48.
        while (out.size() < max) {
            symbols[largest] = out.size();
            out.add(new Histogram(in[largest]));
            dists[largest] = 0;
            largest = 0;
            for (int i = 0; i < in.length; i++) {
                if (dists[i] != 0.0) {
                    dists[i] = Math.min(Histogram.distance(in[i], out.getLast()), dists[i]);
                    if (dists[i] > dists[largest]) {
                        largest = i;
                    }
                }
            }
            if (dists[largest] < 48.0) {
                break;
            }
        }
        // Each context still unassigned joins the nearest cluster, the first one on ties. That
        // cluster absorbs its counts and has computeEntropy run again before the next context is
        // compared.
        for (int i = 0; i < in.length; i++) {
            if (symbols[i] == max) {
                int best = 0;
                double bestDist = Double.MAX_VALUE;
                for (int j = 0; j < out.size(); j++) {
                    double dist = Histogram.distance(in[i], out.get(j));
                    if (dist < bestDist) {
                        best = j;
                        bestDist = dist;
                    }
                }
                out.get(best).add(in[i]);
                out.get(best).computeEntropy();
                symbols[i] = best;
            }
        }
    }

    /**
     * A queued merge of clusters first < second with its cost change, where negative means a
     * saving. version is the larger of the two clusters' versions when queued. The ordering covers
     * all fields, so equal-cost pairs pop with the lowest indices first.
     */
    private record Pair(double cost, int first, int second, int version) implements Comparable<Pair> {
        @Override
        public int compareTo(Pair o) {
            int c = Double.compare(cost, o.cost);
            if (c != 0) {
                return c;
            }
            c = Integer.compare(first, o.first);
            if (c != 0) {
                return c;
            }
            c = Integer.compare(second, o.second);
            return c != 0 ? c : Integer.compare(version, o.version);
        }
    }

    /**
     * Greedy merging: every pair whose merged population cost is below the sum of its separate
     * costs is queued, and the largest saving is applied first. After a merge, the absorbed
     * cluster's version becomes 0 and the survivor gets a fresh, higher version. Queued pairs
     * naming either cluster then fail the version check and are dropped, while new pairs with the
     * survivor are queued.
     */
    private static void mergeByCost(List<Histogram> out, int[] symbols) {
        int n = out.size();
        double[] costOf = new double[n];
        for (int i = 0; i < n; i++) {
            Histogram h = out.get(i);
            costOf[i] = populationCost(h.data, h.alphabetSize());
        }
        int nextVersion = 2;
        int[] version = new int[n];
        Arrays.fill(version, 1);
        int[] renumbering = new int[n];
        // renumbering maps each original cluster to where its counts now live. Every entry
        // pointing at an absorbed cluster is redirected, so chains of merges stay one step deep.
        for (int i = 0; i < n; i++) {
            renumbering[i] = i;
        }
        PriorityQueue<Pair> queue = new PriorityQueue<>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                Histogram merged = new Histogram(out.get(i));
                merged.add(out.get(j));
                double cost = populationCost(merged.data, merged.alphabetSize()) - costOf[i] - costOf[j];
                if (cost < 0.0) {
                    queue.add(new Pair(cost, i, j, Math.max(version[i], version[j])));
                }
            }
        }
        while (!queue.isEmpty()) {
            Pair top = queue.poll();
            int first = top.first();
            int second = top.second();
            if (top.version() != Math.max(version[first], version[second])
                    || version[first] == 0 || version[second] == 0) {
                continue;
            }
            out.get(first).add(out.get(second));
            costOf[first] = populationCost(out.get(first).data, out.get(first).alphabetSize());
            for (int k = 0; k < n; k++) {
                if (renumbering[k] == second) {
                    renumbering[k] = first;
                }
            }
            version[second] = 0;
            version[first] = nextVersion++;
            for (int j = 0; j < n; j++) {
                if (j == first || version[j] == 0) {
                    continue;
                }
                Histogram merged = new Histogram(out.get(first));
                merged.add(out.get(j));
                double cost = populationCost(merged.data, merged.alphabetSize()) - costOf[first] - costOf[j];
                if (cost < 0.0) {
                    queue.add(new Pair(cost, Math.min(first, j), Math.max(first, j),
                            Math.max(version[first], version[j])));
                }
            }
        }
        // Survivors are compacted in order, and symbols are remapped through both tables. For
        // example, if cluster 1 merged into 0 out of {0,1,2}, contexts of 0 and 1 get 0 and
        // contexts of 2 get 1.
        int[] reverseRenumbering = new int[n];
        Arrays.fill(reverseRenumbering, -1);
        ArrayList<Histogram> alive = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (version[i] != 0) {
                reverseRenumbering[i] = alive.size();
                alive.add(out.get(i));
            }
        }
        out.clear();
        out.addAll(alive);
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = reverseRenumbering[renumbering[symbols[i]]];
        }
    }

    /**
     * Renumbers clusters in order of first use over the contexts and drops unreferenced ones. For
     * example, symbols {2,0,2,1} become {0,1,0,2}.
     */
    private static void reindex(List<Histogram> out, int[] symbols) {
        ArrayList<Histogram> tmp = new ArrayList<>(out);
        int[] newIndex = new int[tmp.size()];
        Arrays.fill(newIndex, -1);
        int next = 0;
        out.clear();
        for (int symbol : symbols) {
            if (newIndex[symbol] < 0) {
                newIndex[symbol] = next++;
                out.add(tmp.get(symbol));
            }
        }
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = newIndex[symbols[i]];
        }
    }

    public static void writeContextMap(int[] contextMap, int numClusters, JxlBitWriter writer) {
        // A single cluster uses the simple form with zero-bit entries. Otherwise three encodings
        // are priced by actually encoding them: plain, move-to-front, and fixed-width entries when
        // that width is below 4. The two coded variants use one-context encoders with CONTEXT_MAP
        // params, which do not come back here.
        if (numClusters == 1) {
            writer.write(1, 1);
            writer.write(2, 0);
            return;
        }
        int[] mtf = moveToFront(contextMap);
        // cost both the plain and the move-to-front map with a real encoding of each
        Tokens plain = new Tokens(contextMap.length);
        Tokens moved = new Tokens(contextMap.length);
        for (int i = 0; i < contextMap.length; i++) {
            plain.add(0, contextMap[i]);
            moved.add(0, mtf[i]);
        }
        EntropyEncoder plainCode = EntropyEncoder.build(plain, 1, Params.CONTEXT_MAP);
        EntropyEncoder movedCode = EntropyEncoder.build(moved, 1, Params.CONTEXT_MAP);
        long plainCost = plainCode.header.bitsWritten() + tokenBits(plainCode, plain);
        long movedCost = movedCode.header.bitsWritten() + tokenBits(movedCode, moved);
        // Ties go to the plain map.
        boolean useMtf = movedCost < plainCost;
        // Fixed-width entries take ceilLog2(numClusters) bits each; for 5 clusters that is 3 bits.
        // This form wins only when strictly cheaper than both coded forms.
        int entryBits = ceilLog2(numClusters);
        long simpleCost = (long) entryBits * contextMap.length;
        if (entryBits < 4 && simpleCost < plainCost && simpleCost < movedCost) {
            writer.write(1, 1);
            writer.write(2, entryBits);
            for (int entry : contextMap) {
                writer.write(entryBits, entry);
            }
            return;
        }
        // Coded form: a 0 bit, the move-to-front flag, then the chosen encoder's header and the
        // same Tokens object it was built from.
        writer.write(1, 0);
        writer.write(1, useMtf ? 1 : 0);
        EntropyEncoder code = useMtf ? movedCode : plainCode;
        code.writeHeader(writer);
        code.writeTokens(useMtf ? moved : plain, writer);
    }

    /**
     * Prices a token stream by writing it into a scratch writer.
     */
    private static long tokenBits(EntropyEncoder code, Tokens tokens) {
        JxlBitWriter probe = new JxlBitWriter(64);
        code.writeTokens(tokens, probe);
        return probe.bitsWritten();
    }

    /**
     * Each value is replaced by its current position in a recency list, and the value then moves
     * to the front. For example, {2,2,0} becomes {2,0,1}. Values must be non-negative.
     */
    private static int[] moveToFront(int[] values) {
        int max = 0;
        for (int v : values) {
            max = Math.max(max, v);
        }
        int[] order = new int[max + 1];
        for (int i = 0; i <= max; i++) {
            order[i] = i;
        }
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            int index = 0;
            while (order[index] != values[i]) {
                index++;
            }
            result[i] = index;
            int value = order[index];
            System.arraycopy(order, 0, order, 1, index);
            order[0] = value;
        }
        return result;
    }

    /**
     * Zero is written as one 0 bit. Otherwise a 1 bit, floor log2 in 3 bits, then the bits below
     * the top one; for example, 5 writes 1, then 2, then 1 in 2 bits. Values go up to 255.
     */
    private static void storeVarLenUint8(int n, JxlBitWriter writer) {
        if (n == 0) {
            writer.write(1, 0);
        } else {
            writer.write(1, 1);
            int nbits = floorLog2(n);
            writer.write(3, nbits);
            writer.write(nbits, n - (1 << nbits));
        }
    }

    /**
     * Same layout with a 4-bit exponent, for values up to 65535.
     */
    private static void storeVarLenUint16(int n, JxlBitWriter writer) {
        if (n == 0) {
            writer.write(1, 0);
        } else {
            writer.write(1, 1);
            int nbits = floorLog2(n);
            writer.write(4, nbits);
            writer.write(nbits, n - (1 << nbits));
        }
    }

    /**
     * Per-cluster ANS tables, plus the estimated bit cost of the histogram header and the data.
     */
    private record AnsResult(int[] freq, int[] start, int[] reverse, double cost) {
    }

    private static AnsResult storeAnsHistogram(int[] histogram, int size, int logAlpha, int strategy, JxlBitWriter writer) {
        double[] cost = new double[1];
        // Method 0 means a flat distribution, and method k means shift k - 1; it is chosen from
        // the raw counts.
        int method = bestMethod(histogram, size, strategy, cost);
        int[] counts = histogram.clone();
        long sum = 0;
        for (int c : counts) {
            sum += c;
        }
        // An all-zero histogram is coded as symbol 0 holding all 4096.
        if (sum == 0) {
            counts[0] = 4096;
        }
        int[] omit = new int[1];
        int[] numSymbols = new int[1];
        int[] symbols = new int[4];
        if (method == 0) {
            counts = flat(size);
        } else {
            normalize(counts, omit, size, method - 1, numSymbols, symbols);
        }
        int[][] tables = aliasReverse(counts, size, logAlpha);
        // The flat form is a 0 bit, a 1 bit and size - 1. This differs from the 1 that
        // encodeCounts writes for one or two symbols and the two 0 bits of its general form.
        if (method == 0) {
            writer.write(1, 0);
            writer.write(1, 1);
            storeVarLenUint8(size - 1, writer);
        } else {
            encodeCounts(counts, size, omit[0], numSymbols[0], method - 1, symbols, writer, null);
        }
        // freq always has at least one entry; with size 0 it holds a single 4096.
        int[] freq = Arrays.copyOf(counts, Math.max(1, size));
        if (size == 0) {
            freq[0] = 4096;
        }
        return new AnsResult(freq, tables[0], tables[1], cost[0]);
    }

    /**
     * Spreads 4096 as evenly as possible, giving the first 4096 mod size symbols one extra; for
     * example, size 3 gives 1366, 1365, 1365. size must be positive.
     */
    private static int[] flat(int size) {
        int[] result = new int[size];
        int each = 4096 / size;
        int rest = 4096 % size;
        for (int i = 0; i < size; i++) {
            result[i] = each + (i < rest ? 1 : 0);
        }
        return result;
    }

    private static int[][] aliasReverse(int[] counts, int size, int logAlpha) {
        // The 4096 slots form 2^logAlpha buckets of 4096 >> logAlpha slots each, for example 32
        // buckets of 128 at logAlpha 5. start holds cumulative counts, and reverse maps position
        // start[s] + k to the slot holding symbol s's k-th occurrence. Counts must sum to 4096.
        int tableSize = 1 << logAlpha;
        int logBucket = 12 - logAlpha;
        int bucketSize = 1 << logBucket;
        int[] dist = new int[tableSize];
        System.arraycopy(counts, 0, dist, 0, Math.min(size, counts.length));
        int[] start = new int[tableSize + 1];
        for (int i = 0; i < tableSize; i++) {
            start[i + 1] = start[i] + dist[i];
        }
        int[] reverse = new int[4096];
        // A symbol holding all 4096 gets the identity table, with start zeroed up to and including
        // it.
        for (int i = 0; i < tableSize; i++) {
            if (dist[i] == 4096) {
                for (int k = 0; k < 4096; k++) {
                    reverse[k] = k;
                }
                Arrays.fill(start, 0, i + 1, 0);
                return new int[][]{start, reverse};
            }
        }
        int[] aliasSymbol = new int[tableSize];
        int[] aliasOffset = new int[tableSize];
        int[] aliasCutoff = new int[tableSize];
        int[] underfull = new int[tableSize];
        int[] overfull = new int[tableSize];
        int under = 0, over = 0;
        // Buckets below bucketSize are underfull and those above are overfull. Symbols past size
        // count 0 and default their alias to symbol 0.
        for (int i = 0; i < tableSize; i++) {
            aliasSymbol[i] = i < size ? i : 0;
            aliasCutoff[i] = dist[i];
            if (dist[i] < bucketSize) {
                underfull[under++] = i;
            } else if (dist[i] > bucketSize) {
                overfull[over++] = i;
            }
        }
        // Each step tops up one underfull bucket u from an overfull symbol o. u keeps its own
        // cutoff, its remaining slots alias o from offset aliasOffset[u] (o's reduced cutoff), and
        // o is requeued by its new cutoff. For example, with o at 200 and u at 100 in buckets of
        // 128, o drops to 172, and u's slots 100 to 127 carry o's offsets 172 to 199.
        while (over > 0 && under > 0) {
            int o = overfull[--over];
            int u = underfull[--under];
            int by = bucketSize - aliasCutoff[u];
            aliasCutoff[o] -= by;
            aliasSymbol[u] = o;
            aliasOffset[u] = aliasCutoff[o];
            if (aliasCutoff[o] < bucketSize) {
                underfull[under++] = o;
            } else if (aliasCutoff[o] > bucketSize) {
                overfull[over++] = o;
            }
        }
        // Slot idx lies in bucket idx >> logBucket at position pos. Positions below the cutoff
        // belong to the bucket's own symbol at offset pos, and the rest belong to its alias. Each
        // symbol's offsets cover 0 to count - 1 once, so every used reverse entry is filled
        // exactly once.
        for (int idx = 0; idx < 4096; idx++) {
            int i = idx >>> logBucket;
            int pos = idx & (bucketSize - 1);
            int symbol;
            int offset;
            if (aliasCutoff[i] == bucketSize) {
                symbol = i;
                offset = pos;
            } else if (pos < aliasCutoff[i]) {
                symbol = i;
                offset = pos;
            } else {
                symbol = aliasSymbol[i];
                offset = aliasOffset[i] - aliasCutoff[i] + pos;
            }
            reverse[start[symbol] + offset] = idx;
        }
        return new int[][]{start, reverse};
    }

    private static int populationCountPrecision(int logCount, int shift) {
        // Number of bits of a count kept below its top bit: min(logCount, shift - (12 - logCount)
        // / 2), at least 0. For example, logCount 8 with shift 6 keeps 4.
        int r = Math.min(logCount, shift - ((12 - logCount) >> 1));
        return Math.max(r, 0);
    }

    private static int smallestIncrement(int count, int shift) {
        // Step a count is rounded to: 2 to the power of the dropped low bits. For example, 300
        // (floor log 8) at shift 6 gives 16, and a count of 0 gives 1.
        int bits = count == 0 ? -1 : floorLog2(count);
        int drop = bits - populationCountPrecision(bits, shift);
        return drop < 0 ? 1 : 1 << drop;
    }

    private static boolean rebalance(double[] targets, int maxSymbol, int shift, int[] omit, int[] counts,
                                     boolean minimizeErrorOfSum) {
        // Turns scaled targets into integer counts summing to 4096. Targets strictly between 0 and
        // 1 become 1. discount then shrinks the remaining targets so those forced counts fit, and
        // the method fails if discount is not in (0, 1].
        int sum = 0;
        double sumNonrounded = 0.0;
        int remainderPos = 0;
        int remainderLog = -1;
        for (int n = 0; n < maxSymbol; n++) {
            if (targets[n] > 0 && targets[n] < 1) {
                counts[n] = 1;
                sumNonrounded += targets[n];
                sum += counts[n];
            }
        }
        double discount = (1 << 12) - sum;
        discount /= (1 << 12) - sumNonrounded;
        if (!(discount > 0.0) || discount > 1.0) {
            return false;
        }
        // Each remaining target is scaled, held within 1 to 4095 and rounded down to its step. It
        // is then raised one step if the reference exceeds it by half a step, unless that would
        // reach 4096. The reference is the target itself, or with minimizeErrorOfSum the running
        // unrounded sum minus the counts placed so far, which keeps rounding errors from piling
        // up.
        for (int n = 0; n < maxSymbol; n++) {
            if (targets[n] >= 1.0) {
                sumNonrounded += targets[n];
                counts[n] = (int) (targets[n] * discount);
                if (counts[n] == 0) {
                    counts[n] = 1;
                }
                if (counts[n] == 1 << 12) {
                    counts[n] = (1 << 12) - 1;
                }
                int inc = smallestIncrement(counts[n], shift);
                counts[n] -= counts[n] & (inc - 1);
                int target = minimizeErrorOfSum ? ((int) sumNonrounded - sum) : (int) targets[n];
                if (counts[n] == 0 || (target >= counts[n] + inc / 2 && counts[n] + inc < (1 << 12))) {
                    counts[n] += inc;
                }
                sum += counts[n];
                int countLog = floorLog2(counts[n]);
                if (countLog > remainderLog) {
                    remainderPos = n;
                    remainderLog = countLog;
                }
            }
        }
        // The first symbol with the largest floor log absorbs the difference to 4096 and becomes
        // the omitted entry. The result is false if this leaves its count non-positive.
        counts[remainderPos] -= sum - (1 << 12);
        omit[0] = remainderPos;
        return counts[remainderPos] > 0;
    }

    private static void normalize(int[] counts, int[] omit, int length, int shift, int[] numSymbols, int[] symbols) {
        // Records up to four used symbols, how many symbols are used, and one past the last used
        // symbol. With no symbols the counts are left untouched, and a single symbol gets all
        // 4096.
        long total = 0;
        int maxSymbol = 0;
        int symbolCount = 0;
        for (int n = 0; n < length; n++) {
            total += counts[n];
            if (counts[n] > 0) {
                if (symbolCount < 4) {
                    symbols[symbolCount] = n;
                }
                symbolCount++;
                maxSymbol = n + 1;
            }
        }
        numSymbols[0] = symbolCount;
        if (symbolCount == 0) {
            return;
        }
        if (symbolCount == 1) {
            counts[symbols[0]] = 1 << 12;
            return;
        }
        double norm = 4096.0 / total;
        double[] targets = new double[maxSymbol];
        for (int n = 0; n < maxSymbol; n++) {
            targets[n] = norm * counts[n];
        }
        // The backup is needed because the first rebalance attempt overwrites counts in place; the
        // second attempt uses running-sum rounding, and if both fail an exception is thrown.
        int[] backup = Arrays.copyOf(counts, length);
        if (!rebalance(targets, maxSymbol, shift, omit, counts, false)) {
            System.arraycopy(backup, 0, counts, 0, length);
            if (!rebalance(targets, maxSymbol, shift, omit, counts, true)) {
                throw new IllegalStateException("cannot rebalance an ANS histogram");
            }
        }
    }

    private static long encodeCounts(int[] counts, int alphabetSize, int omitPos, int numSymbols, int shift,
                                     int[] symbols, JxlBitWriter writer, long[] sizeOnly) {
        // Writes a normalized ANS histogram, or only measures it when writer is null, and returns
        // its bit count. With at most two symbols: a 1 bit, then either the empty form or a count
        // bit and the symbol indices, plus the first symbol's 12-bit count when there are two.
        BitSink w = new BitSink(writer);
        if (numSymbols <= 2) {
            w.write(1, 1);
            if (numSymbols == 0) {
                w.write(1, 0);
                w.varLenUint8(0);
            } else {
                w.write(1, numSymbols - 1);
                for (int i = 0; i < numSymbols; i++) {
                    w.varLenUint8(symbols[i]);
                }
            }
            if (numSymbols == 2) {
                w.write(12, counts[symbols[0]]);
            }
            return w.size;
        }
        // The general form starts with two 0 bits.
        w.write(1, 0);
        w.write(1, 0);
        // same[k] holds the length of a run of equal counts starting at k. Runs end at the omitted
        // position and the one after it, at the last entry, and at 255.
        int[] same = new int[alphabetSize];
        for (int i = 1, last = 0; i < alphabetSize; i++) {
            if (counts[i] != counts[last] || i + 1 == alphabetSize || (i - last) >= 255
                    || i == omitPos || i == omitPos + 1) {
                same[last] = i - last;
                last = i + 1;
            }
        }
        int length = 0;
        int[] logCounts = new int[alphabetSize];
        int omitLog = 0;
        // Log codes are 0 for an empty entry and floor log2 + 1 otherwise, and length runs to the
        // last used or omitted entry. The omitted entry's code is the larger of the biggest code
        // after it and one more than any code before it.
        for (int i = 0; i < alphabetSize; i++) {
            if (i == omitPos) {
                length = i + 1;
            } else if (counts[i] > 0) {
                logCounts[i] = floorLog2(counts[i]) + 1;
                length = i + 1;
                if (i < omitPos) {
                    omitLog = Math.max(omitLog, logCounts[i] + 1);
                } else {
                    omitLog = Math.max(omitLog, logCounts[i]);
                }
            }
        }
        logCounts[omitPos] = omitLog;
        // shift + 1 is sent as log one bits, then a 0 bit unless log reaches floorLog2(13) = 3,
        // then its low log bits. Shift 6 gives 3 in 2 bits, a 0 bit, then 3 in 2 bits; shift 12
        // gives 7 in 3 bits, then 5 in 3 bits.
        int upperBoundLog = floorLog2(12 + 1);
        int log = floorLog2(shift + 1);
        w.write(log, (1 << log) - 1);
        if (log != upperBoundLog) {
            w.write(1, 0);
        }
        w.write(log, (1 << log) - 1 & (shift + 1));
        // Number of entries beyond the first three, capped at 255.
        w.varLenUint8(Math.min(length - 3, 255));

        // A run of L > 4 equal counts writes its first log code normally. The next entry writes
        // marker 13 and L - 5 as varLenUint8, covering the remaining L - 1 entries. For example, L
        // = 7 writes one code, then the marker with 2.
        int rep = 13;
        for (int i = 0; i < length; i++) {
            if (i > 0 && same[i - 1] > 4) {
                w.write(LOG_COUNT_BIT_LENGTHS[rep], LOG_COUNT_SYMBOLS[rep]);
                w.varLenUint8(same[i - 1] - 4 - 1);
                i += same[i - 1] - 2;
            } else {
                w.write(LOG_COUNT_BIT_LENGTHS[logCounts[i]], LOG_COUNT_SYMBOLS[logCounts[i]]);
            }
        }
        // The second pass skips the same repeated entries. For log codes above 1, except the
        // omitted entry, it writes the kept bits of the count below its leading one. For example,
        // 288 at shift 6 has log code 9, keeps 4 bits and drops 4, and 288 >> 4 = 18 is written as
        // 2.
        for (int i = 0; i < length; i++) {
            if (i > 0 && same[i - 1] > 4) {
                i += same[i - 1] - 2;
            } else if (logCounts[i] > 1 && i != omitPos) {
                int bitCount = populationCountPrecision(logCounts[i] - 1, shift);
                int drop = logCounts[i] - 1 - bitCount;
                w.write(bitCount, (counts[i] >> drop) - (1L << bitCount));
            }
        }
        return w.size;
    }

    /**
     * Counts bits and forwards them only when a writer is present, so encodeCounts can price a
     * histogram without writing it.
     */
    private static final class BitSink {
        private final JxlBitWriter writer;
        long size;

        BitSink(JxlBitWriter writer) {
            this.writer = writer;
        }

        void write(int count, long value) {
            size += count;
            if (writer != null) {
                writer.write(count, value);
            }
        }

        void varLenUint8(int n) {
            if (n == 0) {
                write(1, 0);
            } else {
                write(1, 1);
                int nbits = floorLog2(n);
                write(3, nbits);
                write(nbits, n - (1 << nbits));
            }
        }
    }

    private static double histoAndDataCost(int[] histogram, int size, int method) {
        // The flat method is priced as 14 bits plus log2(size) bits per token. Other methods use
        // the exact header bits from encodeCounts, plus each symbol's count times max(0, 12 -
        // Histogram.log2 of its normalized count).
        if (method == 0) {
            double flatBits = Math.max(Histogram.log2(size), 0.0);
            long total = 0;
            for (int i = 0; i < size; i++) {
                total += histogram[i];
            }
            return 14.0 + total * flatBits;
        }
        int shift = method - 1;
        int[] counts = Arrays.copyOf(histogram, size);
        int[] omit = new int[1];
        int[] numSymbols = new int[1];
        int[] symbols = new int[4];
        normalize(counts, omit, size, shift, numSymbols, symbols);
        long bits = encodeCounts(counts, size, omit[0], numSymbols[0], shift, symbols, null, null);
        double sum = 0.0;
        for (int i = 0; i < size; i++) {
            if (histogram[i] > 0) {
                sum += histogram[i] * Math.max(0.0, 12.0 - Histogram.log2(counts[i]));
            }
        }
        return bits + sum;
    }

    private static int bestMethod(int[] histogram, int size, int strategy, double[] cost) {
        // Starts from the flat method and keeps a shift only when strictly cheaper, so ties keep
        // flat or the earlier shift. Strategy 0 tries shifts 0, 6 and 12, strategy 1 the even
        // shifts and strategy 2 all thirteen. Returns 0 or shift + 1, with its cost in cost[0].
        int method = 0;
        double best = histoAndDataCost(histogram, size, 0);
        int[] shiftOptions = switch (strategy) {
            case 1 -> new int[]{0, 2, 4, 6, 8, 10, 12};
            case 2 -> new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
            default -> new int[]{0, 6, 12};
        };
        for (int shift : shiftOptions) {
            double c = histoAndDataCost(histogram, size, shift + 1);
            if (c < best) {
                method = shift + 1;
                best = c;
            }
        }
        cost[0] = best;
        return method;
    }

    private static void storeHuffmanCode(int[] histogram, int length, int[] depth, int[] bits, JxlBitWriter writer) {
        // Scans the used symbols, keeping the first four, and stops once a sixth is seen, so count
        // is at most 5.
        int count = 0;
        int[] s4 = new int[4];
        for (int i = 0; i < length; i++) {
            if (histogram[i] != 0) {
                if (count < 4) {
                    s4[count] = i;
                } else if (count > 4) {
                    break;
                }
                count++;
            }
        }
        // maxBits is the bit width of length - 1; for length 20 it is 5.
        int maxBits = 0;
        for (int counter = length - 1; counter != 0; counter >>= 1) {
            maxBits++;
        }
        // A single used symbol writes the value 1 in 4 bits and then the symbol, while its depth
        // and bits stay zero.
        if (count <= 1) {
            writer.write(4, 1);
            writer.write(maxBits, s4[0]);
            return;
        }
        // Code depths are capped at 15.
        HuffmanTree.create(histogram, length, 15, depth);
        HuffmanTree.toCodes(depth, length, bits);
        // Two to four symbols: the value 1 in 2 bits, count - 1 in 2 bits, then the symbols in
        // nondecreasing depth order. Four symbols add one bit saying whether the shallowest depth
        // is 1.
        if (count <= 4) {
            writer.write(2, 1);
            writer.write(2, count - 1);
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    if (depth[s4[j]] < depth[s4[i]]) {
                        int t = s4[j];
                        s4[j] = s4[i];
                        s4[i] = t;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                writer.write(maxBits, s4[i]);
            }
            if (count == 4) {
                writer.write(1, depth[s4[0]] == 1 ? 1 : 0);
            }
        } else {
            // With more than four used symbols the full depth table is written.
            storeHuffmanTree(depth, length, writer);
        }
    }

    private static void storeHuffmanTree(int[] depths, int num, JxlBitWriter writer) {
        // writeTree turns the depths into code-length symbols 0 to 17, with extra values for 16
        // and 17. Those symbols then get their own code, with depths capped at 5.
        int[] tree = new int[2 * num + 16];
        int[] extra = new int[2 * num + 16];
        int size = HuffmanTree.writeTree(depths, num, tree, extra);

        int[] histogram = new int[18];
        for (int i = 0; i < size; i++) {
            histogram[tree[i]]++;
        }

        // numCodes is 1 when only one code-length symbol occurs and 2 when more do.
        int numCodes = 0;
        int code = 0;
        for (int i = 0; i < 18; i++) {
            if (histogram[i] != 0) {
                if (numCodes != 0) {
                    numCodes = 2;
                    break;
                }
                code = i;
                numCodes = 1;
            }
        }
        int[] lengthDepth = new int[18];
        int[] lengthBits = new int[18];
        HuffmanTree.create(histogram, 18, 5, lengthDepth);
        HuffmanTree.toCodes(lengthDepth, 18, lengthBits);

        // With more than one code-length symbol, trailing zero depths in CODE_LENGTH_ORDER are
        // dropped. skip is 2 or 3 when the first two or three in that order are zero, and it is
        // written in 2 bits.
        int toStore = 18;
        if (numCodes > 1) {
            while (toStore > 0 && lengthDepth[CODE_LENGTH_ORDER[toStore - 1]] == 0) {
                toStore--;
            }
        }
        int skip = 0;
        if (lengthDepth[CODE_LENGTH_ORDER[0]] == 0 && lengthDepth[CODE_LENGTH_ORDER[1]] == 0) {
            skip = 2;
            if (lengthDepth[CODE_LENGTH_ORDER[2]] == 0) {
                skip = 3;
            }
        }
        writer.write(2, skip);
        for (int i = skip; i < toStore; i++) {
            int l = lengthDepth[CODE_LENGTH_ORDER[i]];
            writer.write(CODE_LENGTH_LENGTH_BITS[l], CODE_LENGTH_LENGTH_SYMBOLS[l]);
        }
        // A lone code-length symbol is sent with depth 0, so only the extra bits of the tree are
        // written.
        if (numCodes == 1) {
            lengthDepth[code] = 0;
        }
        // Each entry writes its code, then 2 extra bits for symbol 16 or 3 for symbol 17.
        for (int i = 0; i < size; i++) {
            int ix = tree[i];
            writer.write(lengthDepth[ix], lengthBits[ix]);
            if (ix == 16) {
                writer.write(2, extra[i]);
            } else if (ix == 17) {
                writer.write(3, extra[i]);
            }
        }
    }
}
