/*
 * Decodes the integers of a JPEG XL entropy-coded stream. The static read parses, in bitstream
 * order, the LZ77 settings, the context map (which may itself be entropy coded through a nested
 * decoder), the choice between prefix codes and ANS, the per-cluster hybrid-integer configurations
 * and then the histograms. The histograms become packed lookup tables: two-level prefix tables or
 * ANS alias tables. A stream is decoded by calling begin, then readUint or readUintClustered for
 * each value, then checkFinalState. The ANS state and LZ77 window change on every read, so each
 * stream decoded alongside others needs its own copy, while the tables are shared and never
 * written after read.
 */
package org.drasaria.smalt.image.jxl.internal.entropy;

import java.util.Arrays;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The entropy decoder of the JPEG XL codestream: a clustered set of prefix codes or ANS
 * distributions, each with its hybrid-integer configuration, optionally with LZ77 copies.
 *
 * <p>{@link #read} parses the histograms; the decoding state (ANS state, LZ77 window) belongs to
 * one instance, and {@link #copy()} gives a fresh state over the same tables for each group.
 */
public final class EntropyDecoder {

    /** The ANS state every stream must end with (and the encoder starts from). */
    private static final int ANS_FINAL_STATE = 0x130000;
    /** log2 of the ANS table size, 4096. */
    private static final int ANS_LOG_TAB_SIZE = 12;
    /** Largest prefix code alphabet the format allows. */
    private static final int MAX_PREFIX_ALPHABET = 1 << 15;
    /** Context maps hold cluster ids below 256. */
    private static final int MAX_CLUSTERS = 256;
    /** LZ77 copies reach back at most this many values. */
    private static final int WINDOW_SIZE = 1 << 20;
    /** Root table width of the two-level prefix code lookup tables. */
    private static final int ROOT_BITS = 8;

    /** Order in which the code length code lengths are stored in a complex prefix code. */
    private static final int[] CODE_LENGTH_ORDER = {
            1, 2, 3, 4, 0, 5, 17, 6, 16, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };
    /** The fixed code of the code length code lengths, indexed by the next 4 bits: value. */
    private static final int[] CODE_LENGTH_VALUE = {0, 4, 3, 2, 0, 4, 3, 1, 0, 4, 3, 2, 0, 4, 3, 5};
    /** The same code: bits taken. */
    private static final int[] CODE_LENGTH_BITS = {2, 2, 2, 3, 2, 2, 2, 4, 2, 2, 2, 3, 2, 2, 2, 4};

    /** Bit lengths of the fixed prefix code of ANS log counts 0..12 and the run symbol 13. */
    private static final int[] LOG_COUNT_LENGTHS = {5, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 6, 7, 7};
    /** Codes (least significant bit first) of the log counts. */
    private static final int[] LOG_COUNT_CODES = {17, 11, 15, 3, 9, 7, 4, 2, 5, 6, 0, 33, 1, 65};
    /** The log count code indexed by the next 7 bits: {@code bits << 8 | symbol}. */
    private static final int[] LOG_COUNT_LUT = new int[128];
    /** Log count of a run of repeated counts. */
    private static final int RLE_SYMBOL = 13;

    /**
     * Distances 0..119 of LZ77 with a distance multiplier: {@code dx, dy} pairs, the distance
     * being {@code dx + multiplier * dy} (at least 1).
     */
    private static final int[] SPECIAL_DISTANCES = {
            0, 1, 1, 0, 1, 1, -1, 1, 0, 2, 2, 0, 1, 2, -1, 2, 2, 1, -2, 1, 2, 2,
            -2, 2, 0, 3, 3, 0, 1, 3, -1, 3, 3, 1, -3, 1, 2, 3, -2, 3, 3, 2, -3, 2,
            0, 4, 4, 0, 1, 4, -1, 4, 4, 1, -4, 1, 3, 3, -3, 3, 2, 4, -2, 4, 4, 2,
            -4, 2, 0, 5, 3, 4, -3, 4, 4, 3, -4, 3, 5, 0, 1, 5, -1, 5, 5, 1, -5, 1,
            2, 5, -2, 5, 5, 2, -5, 2, 4, 4, -4, 4, 3, 5, -3, 5, 5, 3, -5, 3, 0, 6,
            6, 0, 1, 6, -1, 6, 6, 1, -6, 1, 2, 6, -2, 6, 6, 2, -6, 2, 4, 5, -4, 5,
            5, 4, -5, 4, 3, 6, -3, 6, 6, 3, -6, 3, 0, 7, 7, 0, 1, 7, -1, 7, 5, 5,
            -5, 5, 7, 1, -7, 1, 4, 6, -4, 6, 6, 4, -6, 4, 2, 7, -2, 7, 7, 2, -7, 2,
            3, 7, -3, 7, 7, 3, -7, 3, 5, 6, -5, 6, 6, 5, -6, 5, 8, 0, 4, 7, -4, 7,
            7, 4, -7, 4, 8, 1, 8, 2, 6, 6, -6, 6, 8, 3, 5, 7, -5, 7, 7, 5, -7, 5,
            8, 4, 6, 7, -6, 7, 7, 6, -7, 6, 8, 5, 7, 7, -7, 7, 8, 6, 8, 7
    };
    /**
     * SPECIAL_DISTANCES holds one dx, dy pair per distance, so it has twice this many ints.
     */
    private static final int NUM_SPECIAL_DISTANCES = 120;

    static {
        // Codes are read least significant bit first, so a code of length L repeats every 2^L
        // indices; a 3-bit code fills 16 of the 128 entries.
        for (int symbol = 0; symbol < LOG_COUNT_LENGTHS.length; symbol++) {
            int length = LOG_COUNT_LENGTHS[symbol];
            // Every 7-bit index whose low bits equal the code maps to the symbol.
            for (int high = 0; high < 1 << (7 - length); high++) {
                LOG_COUNT_LUT[LOG_COUNT_CODES[symbol] | (high << length)] = (length << 8) | symbol;
            }
        }
    }

    // Tables shared by every copy.

    /** Cluster of every context, with the LZ77 distance context last when LZ77 is on. */
    private final int[] clusters;
    /**
     * True for prefix codes and false for ANS; it selects readPrefix or readAns for every token.
     */
    private final boolean prefix;
    /** Hybrid-integer configuration per cluster: split token, split exponent, msb and lsb bits. */
    private final int[] splitToken;
    private final int[] splitExponent;
    private final int[] msbInToken;
    private final int[] lsbInToken;
    /** Prefix codes: all lookup tables, their start and root width per cluster. */
    private final int[] prefixTable;
    private final int[] prefixStart;
    private final int[] prefixRoot;
    /**
     * ANS alias tables, four ints per bucket ({@code cluster << logAlpha | bucket}): cutoff,
     * offset added to the position past the cutoff, {@code aliasSymbol << 16 | bucket}, {@code
     * aliasFreq << 16 | freq}.
     */
    private final int[] ansTable;
    /**
     * 15 with prefix codes. With ANS it is 5 to 8, and each cluster has 2^logAlpha buckets of 4096
     * / 2^logAlpha slots.
     */
    private final int logAlpha;
    /** The only symbol a cluster can produce, or -1. */
    private final int[] single;
    private final boolean lz77;
    /**
     * Tokens at or above lz77MinSymbol start a copy; lz77MinLength is added to the decoded copy
     * length.
     */
    private final int lz77MinSymbol;
    private final int lz77MinLength;
    /** The LZ77 length configuration: split token, split exponent, msb, lsb. */
    private final int lenSplit;
    private final int lenExponent;
    private final int lenMsb;
    private final int lenLsb;
    /** Cluster of the distance context. */
    private final int lz77Cluster;

    // Per-stream state.

    private int state;
    /**
     * Ring buffer of recent values for LZ77, grown by doubling from 256 slots up to WINDOW_SIZE.
     */
    private int[] window;
    /**
     * The count of values emitted so far; its low 20 bits give the next window slot.
     */
    private long numDecoded;
    /**
     * The window position of the next copied value, and how many values of the current copy
     * remain.
     */
    private long copyPos;
    private long numToCopy;

    private EntropyDecoder(int[] clusters, boolean prefix, int[] splitToken, int[] splitExponent,
                           int[] msbInToken, int[] lsbInToken, int[] prefixTable, int[] prefixStart, int[] prefixRoot,
                           int[] ansTable, int logAlpha, int[] single, boolean lz77, int lz77MinSymbol,
                           int lz77MinLength, int[] lengthConfig) {
        this.clusters = clusters;
        this.prefix = prefix;
        this.splitToken = splitToken;
        this.splitExponent = splitExponent;
        this.msbInToken = msbInToken;
        this.lsbInToken = lsbInToken;
        this.prefixTable = prefixTable;
        this.prefixStart = prefixStart;
        this.prefixRoot = prefixRoot;
        this.ansTable = ansTable;
        this.logAlpha = logAlpha;
        this.single = single;
        this.lz77 = lz77;
        this.lz77MinSymbol = lz77MinSymbol;
        this.lz77MinLength = lz77MinLength;
        this.lenSplit = lengthConfig[0];
        this.lenExponent = lengthConfig[1];
        this.lenMsb = lengthConfig[2];
        this.lenLsb = lengthConfig[3];
        // With LZ77 the context map has one extra entry at its end, the distance context, so its
        // cluster is read from there.
        this.lz77Cluster = lz77 ? clusters[clusters.length - 1] : 0;
        if (lz77) {
            // Only LZ77 streams touch the window.
            window = new int[256];
        }
    }

    /** A fresh decoding state over the tables of {@code other}. */
    private EntropyDecoder(EntropyDecoder other) {
        // The length configuration array is rebuilt from the four fields. Every table is shared,
        // while the state, the counters and the window start fresh.
        this(other.clusters, other.prefix, other.splitToken, other.splitExponent,
                other.msbInToken, other.lsbInToken, other.prefixTable, other.prefixStart, other.prefixRoot,
                other.ansTable, other.logAlpha, other.single, other.lz77, other.lz77MinSymbol,
                other.lz77MinLength, new int[]{other.lenSplit, other.lenExponent, other.lenMsb, other.lenLsb});
    }

    /** Reads the entropy code of {@code contexts} contexts. */
    public static EntropyDecoder read(JxlBitReader br, int contexts) {
        return read(br, contexts, MAX_PREFIX_ALPHABET);
    }

    /**
     * Reads the entropy code of {@code contexts} contexts, rejecting prefix code alphabets larger
     * than {@code maxAlphabet}.
     */
    public static EntropyDecoder read(JxlBitReader br, int contexts, int maxAlphabet) {
        return read(br, contexts, maxAlphabet, false);
    }

    /**
     * noLz77 is set when the stream being read is the entropy code of a context map with at most
     * two entries.
     */
    private static EntropyDecoder read(JxlBitReader br, int contexts, int maxAlphabet, boolean noLz77) {
        boolean lz77 = br.readBool();
        int minSymbol = 0;
        int minLength = 0;
        int[] lengthConfig = {0, 0, 0, 0};
        int numDist = contexts;
        if (lz77) {
            // A context map of at most two entries may not use LZ77 itself, which bounds the
            // nesting of context maps.
            if (noLz77) {
                throw new MediaException.Malformed("LZ77 in a small context map");
            }
            minSymbol = br.readU32(224, 0, 512, 0, 4096, 0, 8, 15);
            minLength = br.readU32(3, 0, 4, 0, 5, 2, 9, 8);
            // The copy length has its own hybrid-integer configuration, read with an 8-bit
            // alphabet, and the distances get one more context.
            lengthConfig = readConfig(br, 8);
            numDist++;
        }
        int[] clusters;
        int numClusters;
        // A lone context needs no map: it is cluster 0, and no bits are read.
        if (numDist > 1) {
            clusters = new int[numDist];
            numClusters = readContextMap(br, clusters);
        } else {
            clusters = new int[1];
            numClusters = 1;
        }

        boolean prefix = br.readBool();
        // ANS alphabets hold 2^(5 + two bits) symbols, so 32 to 256.
        int logAlpha = prefix ? 15 : 5 + br.readBits(2);
        int[] splitToken = new int[numClusters];
        int[] splitExponent = new int[numClusters];
        int[] msb = new int[numClusters];
        int[] lsb = new int[numClusters];
        for (int c = 0; c < numClusters; c++) {
            int[] config = readConfig(br, logAlpha);
            splitToken[c] = config[0];
            splitExponent[c] = config[1];
            msb[c] = config[2];
            lsb[c] = config[3];
        }

        int[] single = new int[numClusters];
        int[] prefixTable = null;
        int[] prefixStart = null;
        int[] prefixRoot = null;
        int[] ansTable = null;
        if (prefix) {
            int limit = Math.min(maxAlphabet, MAX_PREFIX_ALPHABET);
            int[] sizes = new int[numClusters];
            for (int c = 0; c < numClusters; c++) {
                int size = 1;
                if (br.readBool()) {
                    int n = br.readBits(4);
                    // Example: n = 3 with extra bits 5 gives 1 + 8 + 5 = 14 symbols. All sizes are
                    // read before any code lengths.
                    size = 1 + (1 << n) + br.readBits(n);
                }
                if (size > limit) {
                    throw new MediaException.Malformed("prefix code alphabet of " + size + " symbols is too large");
                }
                sizes[c] = size;
            }
            prefixStart = new int[numClusters];
            prefixRoot = new int[numClusters];
            TableBuilder builder = new TableBuilder();
            for (int c = 0; c < numClusters; c++) {
                prefixStart[c] = builder.size;
                // A one-symbol alphabet costs no bits; its table is the bare entry 0.
                if (sizes[c] == 1) {
                    builder.single(0);
                    prefixRoot[c] = 0;
                    single[c] = 0;
                } else {
                    int[] lengths = readPrefixLengths(br, sizes[c]);
                    int root = builder.add(lengths, sizes[c]);
                    prefixRoot[c] = root;
                    // A table of 0 root bits belongs to a one-symbol code.
                    single[c] = root == 0 ? builder.table[prefixStart[c]] & 0xffff : -1;
                }
            }
            prefixTable = builder.table;
        } else {
            // Four ints per bucket and 2^logAlpha buckets per cluster, so cluster c starts at (c
            // << logAlpha) * 4.
            ansTable = new int[(numClusters << logAlpha) * 4];
            for (int c = 0; c < numClusters; c++) {
                int[] freq = readAnsHistogram(br, logAlpha);
                single[c] = buildAlias(freq, logAlpha, ansTable, (c << logAlpha) * 4);
            }
        }
        return new EntropyDecoder(clusters, prefix, splitToken, splitExponent, msb, lsb, prefixTable,
                prefixStart, prefixRoot, ansTable, logAlpha, single, lz77, minSymbol, minLength, lengthConfig);
    }

    /**
     * Reads a context map alone: {@code [0][0]} holds the cluster count and {@code [1]} the
     * cluster of each of the {@code contexts} contexts.
     */
    public static int[][] readClusters(JxlBitReader br, int contexts) {
        int[] map = new int[contexts];
        int count = readContextMap(br, map);
        return new int[][]{{count}, map};
    }

    /** Fills {@code map} with a context map and returns its cluster count. */
    private static int readContextMap(JxlBitReader br, int[] map) {
        if (br.readBool()) {
            // Simple map: a fixed width of 0 to 3 bits per entry.
            int bits = br.readBits(2);
            for (int i = 0; i < map.length; i++) {
                map[i] = br.readBits(bits);
            }
        } else {
            boolean mtf = br.readBool();
            // The nested decoder is read, started and checked like any stream, and its single
            // context is cluster 0.
            EntropyDecoder decoder = read(br, 1, MAX_PREFIX_ALPHABET, map.length <= 2);
            decoder.begin(br);
            for (int i = 0; i < map.length; i++) {
                int value = decoder.readUintClustered(br, 0, 0);
                // The unsigned comparison also rejects hybrid values with bit 31 set, which are
                // negative as int.
                if (Integer.compareUnsigned(value, MAX_CLUSTERS) >= 0) {
                    throw new MediaException.Malformed("invalid cluster id in a context map");
                }
                map[i] = value;
            }
            decoder.checkFinalState();
            if (mtf) {
                inverseMoveToFront(map);
            }
        }
        // Example: the map {0, 2} gives a count of 3 but uses only two clusters, so it is
        // rejected.
        int count = 0;
        for (int value : map) {
            count = Math.max(count, value + 1);
        }
        // Every cluster up to the largest must be used by some context.
        boolean[] seen = new boolean[count];
        int found = 0;
        for (int value : map) {
            if (!seen[value]) {
                seen[value] = true;
                found++;
            }
        }
        if (found != count) {
            throw new MediaException.Malformed("incomplete context map");
        }
        return count;
    }

    private static void inverseMoveToFront(int[] values) {
        int[] order = new int[MAX_CLUSTERS];
        for (int i = 0; i < MAX_CLUSTERS; i++) {
            order[i] = i;
        }
        for (int i = 0; i < values.length; i++) {
            // Each entry is a position in the recency list, and its value moves to the front.
            // Example: {1, 1, 0} decodes to {1, 0, 0}.
            int index = values[i];
            int value = order[index];
            values[i] = value;
            System.arraycopy(order, 0, order, 1, index);
            order[0] = value;
        }
    }

    /**
     * Reads a hybrid-integer configuration: split token, split exponent, msb and lsb counts.
     */
    private static int[] readConfig(JxlBitReader br, int logAlpha) {
        // Field widths shrink with the values already read. Example with logAlpha 8: the exponent
        // takes 4 bits; exponent 4 leaves 3 bits for msb; msb 1 leaves 2 bits for lsb; the split
        // token is then 16.
        int exponent = br.readBits(ceilLog2(logAlpha + 1));
        if (exponent > logAlpha) {
            throw new MediaException.Malformed("invalid hybrid integer split exponent");
        }
        int msb = 0;
        int lsb = 0;
        // An exponent equal to logAlpha puts the split at the alphabet size, so every token is a
        // literal and msb and lsb stay 0.
        if (exponent != logAlpha) {
            msb = br.readBits(ceilLog2(exponent + 1));
            if (msb > exponent) {
                throw new MediaException.Malformed("invalid hybrid integer configuration");
            }
            lsb = br.readBits(ceilLog2(exponent - msb + 1));
            if (msb + lsb > exponent) {
                throw new MediaException.Malformed("invalid hybrid integer configuration");
            }
        }
        return new int[]{1 << exponent, exponent, msb, lsb};
    }

    private static int ceilLog2(int x) {
        // Example: ceilLog2(5) is 3 and ceilLog2(1) is 0.
        return x <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(x - 1);
    }

    /** {@code ceil(log2(x + 1))}: the bits needed to write {@code x}. */
    public static int addLog2Ceil(int x) {
        // Example: 0 needs 0 bits and 4 needs 3.
        return 32 - Integer.numberOfLeadingZeros(x);
    }

    // Prefix codes.

    /** Reads the code lengths of a Brotli-style simple or complex prefix code. */
    private static int[] readPrefixLengths(JxlBitReader br, int size) {
        int[] lengths = new int[size];
        // hskip 1 selects a simple code. The values 0, 2 and 3 instead give how many leading
        // entries of CODE_LENGTH_ORDER are skipped and left at zero.
        int hskip = br.readBits(2);
        if (hskip == 1) {
            // Simple code of 1 to 4 symbols with implied lengths.
            int count = br.readBits(2) + 1;
            // Symbols are written in the bit width of size - 1, which is 4 bits for a 14-symbol
            // alphabet.
            int bits = 32 - Integer.numberOfLeadingZeros(size - 1);
            int[] symbols = new int[4];
            for (int i = 0; i < count; i++) {
                int symbol = br.readBits(bits);
                if (symbol >= size) {
                    throw new MediaException.Malformed("prefix code symbol out of range");
                }
                for (int j = 0; j < i; j++) {
                    if (symbols[j] == symbol) {
                        throw new MediaException.Malformed("repeated prefix code symbol");
                    }
                }
                symbols[i] = symbol;
            }
            switch (count) {
                case 1 -> lengths[symbols[0]] = -1; // marks the zero-bit single symbol
                case 2 -> {
                    lengths[symbols[0]] = 1;
                    lengths[symbols[1]] = 1;
                }
                case 3 -> {
                    lengths[symbols[0]] = 1;
                    lengths[symbols[1]] = 2;
                    lengths[symbols[2]] = 2;
                }
                default -> {
                    // With four symbols, one more bit chooses lengths 1, 2, 3 and 3 over four
                    // lengths of 2.
                    if (br.readBool()) {
                        lengths[symbols[0]] = 1;
                        lengths[symbols[1]] = 2;
                        lengths[symbols[2]] = 3;
                        lengths[symbols[3]] = 3;
                    } else {
                        for (int i = 0; i < 4; i++) {
                            lengths[symbols[i]] = 2;
                        }
                    }
                }
            }
            return lengths;
        }

        // Complex code: first the lengths of the code length code, in their fixed order.
        int[] codeLengthLengths = new int[18];
        // space counts the unused code space in 32nds. A length L takes 32 >> L, so four lengths
        // of 2 fill it exactly and end the loop.
        int space = 32;
        int numCodes = 0;
        for (int i = hskip; i < 18; i++) {
            int index = br.peek(4);
            br.consume(CODE_LENGTH_BITS[index]);
            int length = CODE_LENGTH_VALUE[index];
            codeLengthLengths[CODE_LENGTH_ORDER[i]] = length;
            if (length != 0) {
                space -= 32 >> length;
                numCodes++;
                if (space <= 0) {
                    break;
                }
            }
        }
        // A lone nonzero length is the only case allowed to leave space over; it becomes a
        // zero-bit code.
        if (numCodes != 1 && space != 0) {
            throw new MediaException.Malformed("invalid prefix code length code");
        }
        TableBuilder lengthCode = new TableBuilder();
        int lengthRoot;
        if (numCodes == 1) {
            int only = 0;
            while (codeLengthLengths[only] == 0) {
                only++;
            }
            lengthCode.single(only);
            lengthRoot = 0;
        } else {
            lengthRoot = lengthCode.add(codeLengthLengths, 18);
        }
        int[] lengthTable = lengthCode.table;

        // Then the symbol lengths, with 16 repeating the previous nonzero length and 17 repeating
        // zero.
        int symbol = 0;
        // previous starts at 8, the length that a repeat code 16 copies before any nonzero length
        // has been read.
        int previous = 8;
        int repeat = 0;
        int repeatLength = 0;
        // The space left in the Kraft sum of the symbol lengths, in 2^-15 units, where length L
        // takes 2^(15 - L). The loop stops once the space is full, leaving later symbols at length
        // 0.
        space = 1 << 15;
        while (symbol < size && space > 0) {
            // Each entry gives the bits to consume in its high half and the code, 0 to 17, in its
            // low half.
            int entry = lengthTable[br.peek(lengthRoot)];
            br.consume(entry >>> 16);
            int code = entry & 0xffff;
            if (code < 16) {
                repeat = 0;
                lengths[symbol++] = code;
                if (code != 0) {
                    previous = code;
                    space -= (1 << 15) >> code;
                }
            } else {
                // Code 16 repeats the previous nonzero length, with 2 extra bits; code 17 repeats
                // zero, with 3 extra bits.
                int extraBits = code == 16 ? 2 : 3;
                int newLength = code == 16 ? previous : 0;
                if (repeatLength != newLength) {
                    repeat = 0;
                    repeatLength = newLength;
                }
                // Consecutive repeat codes of the same kind extend one run instead of each adding
                // its own. Example for code 16: extra bits of 1 give 4 repeats; a following 16
                // with bits 0 makes (4 - 2) << 2 + 3 = 11, adding 7 more.
                int oldRepeat = repeat;
                if (repeat > 0) {
                    repeat = (repeat - 2) << extraBits;
                }
                repeat += br.readBits(extraBits) + 3;
                int delta = repeat - oldRepeat;
                if (delta > size - symbol) {
                    throw new MediaException.Malformed("prefix code lengths overrun the alphabet");
                }
                for (int k = 0; k < delta; k++) {
                    lengths[symbol++] = repeatLength;
                }
                if (repeatLength != 0) {
                    space -= delta << (15 - repeatLength);
                }
            }
        }
        // Overshooting leaves space negative, which also fails here.
        if (space != 0) {
            throw new MediaException.Malformed("incomplete prefix code");
        }
        return lengths;
    }

    /**
     * Accumulates two-level lookup tables of canonical prefix codes in one array. Entries are
     * {@code bits << 16 | symbol}; a negative root entry {@code ~(offset << 4 | subBits)} points
     * to a second-level table at {@code offset} from the code's start.
     */
    private static final class TableBuilder {
        /**
         * table grows by doubling. size is the next free entry, where the next code's tables
         * start.
         */
        int[] table = new int[64];
        int size;

        private void ensure(int extra) {
            if (size + extra > table.length) {
                table = Arrays.copyOf(table, Math.max(size + extra, table.length * 2));
            }
        }

        /** Adds a code yielding {@code symbol} without reading any bit. */
        void single(int symbol) {
            // An entry of 0 bits, with the symbol in its low half.
            ensure(1);
            table[size++] = symbol;
        }

        /**
         * Adds the code of {@code lengths} (complete, or a single symbol marked -1) and returns
         * its root width.
         */
        int add(int[] lengths, int count) {
            int maxLength = 0;
            int[] perLength = new int[16];
            for (int i = 0; i < count; i++) {
                int length = lengths[i];
                // A -1 length, the marker of a simple one-symbol code, ends the scan with a bare
                // zero-bit entry.
                if (length < 0) {
                    single(i);
                    return 0;
                }
                perLength[length]++;
                maxLength = Math.max(maxLength, length);
            }
            // Zero lengths are unused symbols and must not shift the canonical codes.
            perLength[0] = 0;
            int[] next = new int[16];
            int code = 0;
            // Canonical codes: next[L] is the first code of length L. Example: lengths {1, 2, 2}
            // give the codes 0, 10 and 11.
            for (int length = 1; length < 16; length++) {
                code = (code + perLength[length - 1]) << 1;
                next[length] = code;
            }
            // Codes longer than 8 bits go to second-level tables; shorter codes need no more root
            // bits than the longest of them.
            int root = Math.min(maxLength, ROOT_BITS);
            int start = size;
            int rootSize = 1 << root;
            ensure(rootSize);
            size += rootSize;
            int[] reversed = new int[count];
            for (int i = 0; i < count; i++) {
                int length = lengths[i];
                if (length != 0) {
                    // Codes are stored bit-reversed because the reader takes bits least
                    // significant first; in the example above, 10 becomes 01.
                    reversed[i] = Integer.reverse(next[length]++) >>> (32 - length);
                }
            }
            if (maxLength > root) {
                // Widest code under each root index decides the size of its second-level table.
                int[] subBits = new int[rootSize];
                for (int i = 0; i < count; i++) {
                    if (lengths[i] > root) {
                        // Codes that share the same low root bits share one second-level table,
                        // sized for the longest of them.
                        int low = reversed[i] & (rootSize - 1);
                        subBits[low] = Math.max(subBits[low], lengths[i] - root);
                    }
                }
                for (int low = 0; low < rootSize; low++) {
                    if (subBits[low] > 0) {
                        int offset = size - start;
                        ensure(1 << subBits[low]);
                        size += 1 << subBits[low];
                        // offset is relative to the code's start, so readPrefix adds prefixStart.
                        // The complement makes pointer entries negative.
                        table[start + low] = ~((offset << 4) | subBits[low]);
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                int length = lengths[i];
                if (length == 0) {
                    continue;
                }
                int rev = reversed[i];
                if (length <= root) {
                    // A code of length L fills every root index whose low L bits match it. In the
                    // {1, 2, 2} example with root 2, symbol 0 takes indices 0 and 2, symbol 1
                    // takes index 1 and symbol 2 takes index 3.
                    for (int k = rev; k < rootSize; k += 1 << length) {
                        table[start + k] = (length << 16) | i;
                    }
                } else {
                    // Recovers the second-level table that this code's low root bits point to.
                    int pointer = ~table[start + (rev & (rootSize - 1))];
                    int sub = start + (pointer >>> 4);
                    int bits = pointer & 15;
                    int rest = length - root;
                    // The root bits are consumed before the second lookup, so these entries record
                    // only the remaining length.
                    for (int k = rev >>> root; k < 1 << bits; k += 1 << rest) {
                        table[sub + k] = (rest << 16) | i;
                    }
                }
            }
            return root;
        }
    }

    // ANS.

    /** Reads one ANS distribution: frequencies summing to 4096 over at most 2^logAlpha symbols. */
    private static int[] readAnsHistogram(JxlBitReader br, int logAlpha) {
        // Three forms, flagged in this order: simple, flat, and general with log-coded counts.
        int tableSize = 1 << logAlpha;
        int[] counts = new int[tableSize];
        if (br.readBool()) {
            // Simple: one symbol with everything, or two sharing it.
            int num = br.readBits(1) + 1;
            int first = readVarLenUint8(br);
            if (first >= tableSize) {
                throw new MediaException.Malformed("ANS symbol out of range");
            }
            if (num == 1) {
                counts[first] = 1 << ANS_LOG_TAB_SIZE;
            } else {
                int second = readVarLenUint8(br);
                if (second >= tableSize || second == first) {
                    throw new MediaException.Malformed("invalid ANS histogram");
                }
                counts[first] = br.readBits(ANS_LOG_TAB_SIZE);
                // Example: a first count of 1000 leaves 3096 for the second.
                counts[second] = (1 << ANS_LOG_TAB_SIZE) - counts[first];
            }
            return counts;
        }
        if (br.readBool()) {
            // Flat: 4096 spread evenly, the first symbols taking the remainder.
            int size = readVarLenUint8(br) + 1;
            if (size > tableSize) {
                throw new MediaException.Malformed("ANS alphabet too large");
            }
            for (int i = 0; i < size; i++) {
                // Example: 3 symbols get 1366, 1365 and 1365.
                counts[i] = (1 << ANS_LOG_TAB_SIZE) / size + (i < (1 << ANS_LOG_TAB_SIZE) % size ? 1 : 0);
            }
            return counts;
        }
        int log = 0;
        while (log < 3 && br.readBool()) {
            log++;
        }
        // Example: log 2 with bits 1 gives shift 4. Shifts above 13 are rejected.
        int shift = (br.readBits(log) | (1 << log)) - 1;
        if (shift > ANS_LOG_TAB_SIZE + 1) {
            throw new MediaException.Malformed("invalid ANS histogram shift");
        }
        int length = readVarLenUint8(br) + 3;
        if (length > tableSize) {
            throw new MediaException.Malformed("ANS alphabet too large");
        }
        int[] logCounts = new int[length];
        int[] same = new int[length];
        int omitLog = -1;
        int omitPos = -1;
        for (int i = 0; i < length; i++) {
            int entry = LOG_COUNT_LUT[br.peek(7)];
            br.consume(entry >>> 8);
            int logCount = entry & 0xff;
            logCounts[i] = logCount;
            if (logCount == RLE_SYMBOL) {
                // The previous count repeats rle + 4 times, starting here.
                int rle = readVarLenUint8(br);
                // same records rle + 5 so the second pass can test it against 0. The skipped
                // positions keep log count 0 and are filled from the run.
                same[i] = rle + 5;
                i += rle + 3;
                continue;
            }
            // The largest log count, taking the first of any tie, is omitted and later receives
            // whatever the others leave of 4096.
            if (logCount > omitLog) {
                omitLog = logCount;
                omitPos = i;
            }
        }
        // An omitted symbol followed by a run would have its still unknown count repeated.
        if (omitPos < 0 || (omitPos + 1 < length && logCounts[omitPos + 1] == RLE_SYMBOL)) {
            throw new MediaException.Malformed("invalid ANS histogram");
        }
        int total = 0;
        int previous = 0;
        int repeats = 0;
        for (int i = 0; i < length; i++) {
            if (same[i] != 0) {
                repeats = same[i] - 1;
                previous = i > 0 ? counts[i - 1] : 0;
            }
            if (repeats > 0) {
                counts[i] = previous;
                repeats--;
            } else {
                // Code 0 means a count of 0, code 1 a count of 1, and a higher code L a count from
                // 2^(L - 1) upward.
                int code = logCounts[i];
                if (i == omitPos || code == 0) {
                    continue;
                }
                if (code == 1) {
                    counts[i] = 1;
                } else {
                    // Example: log code 5 with shift 13 reads 4 extra bits, for a count of 16 to
                    // 31; with shift 0 no bits are read and the count is 16.
                    int bits = populationCountPrecision(code - 1, shift);
                    counts[i] = (1 << (code - 1)) + (br.readBits(bits) << (code - 1 - bits));
                }
            }
            total += counts[i];
        }
        counts[omitPos] = (1 << ANS_LOG_TAB_SIZE) - total;
        // A remainder of zero or less means the other counts already reach or exceed 4096.
        if (counts[omitPos] <= 0) {
            throw new MediaException.Malformed("invalid ANS histogram counts");
        }
        return counts;
    }

    private static int populationCountPrecision(int logCount, int shift) {
        // Lower shifts and smaller counts read fewer precision bits, and the result is clamped at
        // 0.
        int r = Math.min(logCount, shift - ((ANS_LOG_TAB_SIZE - logCount) >> 1));
        return Math.max(r, 0);
    }

    private static int readVarLenUint8(JxlBitReader br) {
        if (!br.readBool()) {
            return 0;
        }
        int n = br.readBits(3);
        // Range 0 to 255: 0 for a clear flag, otherwise 2^n plus n bits. Example: n = 3 with bits
        // 5 gives 13.
        return (1 << n) + br.readBits(n);
    }

    /**
     * Builds the alias table of {@code freq} at {@code base} of {@code table} and returns the
     * only symbol of a one-symbol distribution, or -1.
     */
    private static int buildAlias(int[] freq, int logAlpha, int[] table, int base) {
        int tableSize = 1 << logAlpha;
        // Example: logAlpha 5 gives 32 buckets of 128 slots each.
        int logBucket = ANS_LOG_TAB_SIZE - logAlpha;
        int bucketSize = 1 << logBucket;
        for (int i = 0; i < tableSize; i++) {
            if (freq[i] == 1 << ANS_LOG_TAB_SIZE) {
                // One symbol takes every slot: each bucket yields it at its own position.
                for (int j = 0; j < tableSize; j++) {
                    int e = base + j * 4;
                    table[e] = 0;
                    // With a cutoff of 0, every slot takes the alias. The offset j << logBucket
                    // numbers the slots of bucket j after those of the earlier buckets, spanning 0
                    // to 4095.
                    table[e + 1] = j << logBucket;
                    table[e + 2] = (i << 16) | j;
                    table[e + 3] = (freq[i] << 16) | freq[j];
                }
                return i;
            }
        }
        int[] cutoff = new int[tableSize];
        int[] symbol = new int[tableSize];
        int[] offset = new int[tableSize];
        int[] underfull = new int[tableSize];
        int[] overfull = new int[tableSize];
        int under = 0;
        int over = 0;
        for (int i = 0; i < tableSize; i++) {
            cutoff[i] = freq[i];
            // Buckets hold exactly bucketSize slots, so a symbol above that size must lend slots
            // to symbols below it.
            if (cutoff[i] > bucketSize) {
                overfull[over++] = i;
            } else if (cutoff[i] < bucketSize) {
                underfull[under++] = i;
            }
        }
        // Each underfull bucket takes the rest of its slots from an overfull one.
        while (over > 0 && under > 0) {
            int o = overfull[--over];
            int u = underfull[--under];
            int by = bucketSize - cutoff[u];
            cutoff[o] -= by;
            symbol[u] = o;
            offset[u] = cutoff[o];
            if (cutoff[o] < bucketSize) {
                underfull[under++] = o;
            } else if (cutoff[o] > bucketSize) {
                overfull[over++] = o;
            }
        }
        for (int i = 0; i < tableSize; i++) {
            int e = base + i * 4;
            if (cutoff[i] == bucketSize) {
                // A full bucket never reaches its alias, because every position is below the
                // cutoff.
                table[e] = bucketSize;
                table[e + 1] = 0;
                table[e + 2] = (i << 16) | i;
                table[e + 3] = (freq[i] << 16) | freq[i];
            } else {
                table[e] = cutoff[i];
                // In that example bucket 1 stores offset 64, so readAns turns its positions 64 to
                // 127 into symbol 0's slots 128 to 191, which follow the 128 slots it keeps in
                // bucket 0.
                table[e + 1] = offset[i] - cutoff[i];
                table[e + 2] = (symbol[i] << 16) | i;
                table[e + 3] = (freq[symbol[i]] << 16) | freq[i];
            }
        }
        return -1;
    }

    // Decoding.

    /** Starts a stream: reads the initial ANS state when ANS is used. */
    public void begin(JxlBitReader br) {
        if (!prefix) {
            // The 32-bit initial state comes as two 16-bit reads, low half first. Prefix streams
            // carry no state.
            state = br.readBits(16) | (br.readBits(16) << 16);
        }
    }

    /** Checks that an ANS stream ended in the state it must end with. */
    public void checkFinalState() {
        if (!prefix && state != ANS_FINAL_STATE) {
            throw new MediaException.Malformed("invalid final ANS state in a JPEG XL stream");
        }
    }

    /** A fresh decoding state (ANS state, LZ77 window) over the same tables. */
    public EntropyDecoder copy() {
        return new EntropyDecoder(this);
    }

    /** The cluster of {@code context}. */
    public int cluster(int context) {
        return clusters[context];
    }

    /** The cluster of every context; shared, not to be modified. */
    public int[] clusterMap() {
        return clusters;
    }

    /**
     * The only value {@code cluster} can yield without reading any bits, or -1 when it can yield
     * several or when every value must pass through the LZ77 window.
     */
    public int singleToken(int cluster) {
        int token = single[cluster];
        // Tokens at or above the split need extra bits, and with LZ77 every value must still enter
        // the window, so neither case can skip reading.
        if (lz77 || token < 0 || token >= splitToken[cluster]) {
            return -1;
        }
        return token;
    }

    /** Reads a value in {@code context}, with LZ77 distances not scaled by any row width. */
    public int readUint(JxlBitReader br, int context) {
        return readUintClustered(br, clusters[context], 0);
    }

    /**
     * Reads a value in {@code cluster}; {@code distanceMultiplier} (0 for none) gives the row
     * width that the special LZ77 distances refer to.
     */
    public int readUintClustered(JxlBitReader br, int cluster, int distanceMultiplier) {
        if (!lz77) {
            // Without LZ77 nothing is recorded, so small tokens return directly.
            int token = prefix ? readPrefix(br, cluster) : readAns(br, cluster);
            if (token < splitToken[cluster]) {
                return token;
            }
            return hybrid(br, token, splitToken[cluster], splitExponent[cluster], msbInToken[cluster],
                    lsbInToken[cluster]);
        }
        return readLz77(br, cluster, distanceMultiplier);
    }

    private int readLz77(JxlBitReader br, int cluster, int distanceMultiplier) {
        int value;
        if (numToCopy > 0) {
            // A copy from distance 0 runs level with the output and reads slots not yet grown.
            int slot = (int) (copyPos++ & (WINDOW_SIZE - 1));
            value = slot < window.length ? window[slot] : 0;
            numToCopy--;
        } else {
            int token = prefix ? readPrefix(br, cluster) : readAns(br, cluster);
            if (token >= lz77MinSymbol) {
                // Length and distance come from tokens at or above lz77MinSymbol and from the
                // distance cluster. Both may exceed the int range, hence the unsigned widening.
                long length = Integer.toUnsignedLong(
                        hybrid(br, token - lz77MinSymbol, lenSplit, lenExponent, lenMsb, lenLsb)) + lz77MinLength;
                int c = lz77Cluster;
                int distanceToken = prefix ? readPrefix(br, c) : readAns(br, c);
                long distance = Integer.toUnsignedLong(
                        hybrid(br, distanceToken, splitToken[c], splitExponent[c], msbInToken[c], lsbInToken[c]));
                if (distanceMultiplier == 0) {
                    // Without a multiplier, a decoded 0 is distance 1, the previous value. With a
                    // multiplier, codes below 120 look up a pair in SPECIAL_DISTANCES, never below
                    // distance 1, and codes from 120 on give code - 119.
                    distance++;
                } else if (distance < NUM_SPECIAL_DISTANCES) {
                    int d = (int) distance * 2;
                    distance = Math.max(1, SPECIAL_DISTANCES[d] + (long) distanceMultiplier * SPECIAL_DISTANCES[d + 1]);
                } else {
                    distance -= NUM_SPECIAL_DISTANCES - 1;
                }
                // Clamping to numDecoded keeps the copy within values already emitted, or at 0
                // before any have been.
                distance = Math.min(Math.min(distance, numDecoded), WINDOW_SIZE);
                copyPos = numDecoded - distance;
                // At the very start the distance is 0 and the copy repeats zeros.
                value = window[(int) (copyPos++ & (WINDOW_SIZE - 1))];
                // The first value is emitted now. Example: after 7, a copy of length 3 at distance
                // 1 yields 7, 7, 7, since each copied value is appended before the next is read.
                numToCopy = length - 1;
            } else if (token < splitToken[cluster]) {
                value = token;
            } else {
                value = hybrid(br, token, splitToken[cluster], splitExponent[cluster], msbInToken[cluster],
                        lsbInToken[cluster]);
            }
        }
        // Every value, literal or copied, is appended. Slots rise one at a time, so doubling the
        // window covers each new slot until it reaches WINDOW_SIZE, after which the slots wrap.
        int slot = (int) (numDecoded++ & (WINDOW_SIZE - 1));
        if (slot >= window.length) {
            window = Arrays.copyOf(window, Math.min(WINDOW_SIZE, window.length * 2));
        }
        window[slot] = value;
        return value;
    }

    /** The value of {@code token} at or above the split, with its extra bits. */
    private static int hybrid(JxlBitReader br, int token, int split, int exponent, int msb, int lsb) {
        if (token < split) {
            return token;
        }
        int inToken = msb + lsb;
        // Example with split 16, exponent 4, msb 1 and lsb 0: token 16 reads 3 bits for 16 to 23,
        // token 17 gives 24 to 31, and token 18 reads 4 bits for 32 to 47.
        int n = exponent - inToken + ((token - split) >>> inToken);
        // Values wider than 32 bits are rejected; results of up to 32 bits may come back negative
        // as int.
        if (n + inToken + 1 > 32) {
            throw new MediaException.Malformed("hybrid integer value out of range");
        }
        int low = token & ((1 << lsb) - 1);
        int high = ((token >>> lsb) & ((1 << msb) - 1)) | (1 << msb);
        return (((high << n) | br.readBits(n)) << lsb) | low;
    }

    private int readPrefix(JxlBitReader br, int cluster) {
        int[] table = prefixTable;
        int start = prefixStart[cluster];
        int root = prefixRoot[cluster];
        int entry = table[start + br.peek(root)];
        // A negative root entry points to a second-level table: the root bits are consumed, and
        // the next subBits index that table.
        if (entry < 0) {
            br.consume(root);
            int pointer = ~entry;
            entry = table[start + (pointer >>> 4) + br.peek(pointer & 15)];
        }
        br.consume(entry >>> 16);
        return entry & 0xffff;
    }

    private int readAns(JxlBitReader br, int cluster) {
        int s = state;
        // The low 12 bits pick one of 4096 slots; their high part selects the bucket and their low
        // logBucket bits the position within it.
        int index = s & 0xfff;
        int logBucket = ANS_LOG_TAB_SIZE - logAlpha;
        int e = ((cluster << logAlpha) + (index >>> logBucket)) << 2;
        int pos = index & ((1 << logBucket) - 1);
        int[] table = ansTable;
        int symbol;
        int freq;
        int offset;
        if (pos >= table[e]) {
            offset = table[e + 1] + pos;
            symbol = table[e + 2] >>> 16;
            freq = table[e + 3] >>> 16;
        } else {
            offset = pos;
            symbol = table[e + 2] & 0xffff;
            freq = table[e + 3] & 0xffff;
        }
        // The rANS step: the symbol's frequency times the state's high part, plus the slot's
        // offset within the symbol's range. A state below 2^16 pulls in 16 more bits.
        s = freq * (s >>> 12) + offset;
        if ((s & 0xffff0000) == 0) {
            s = (s << 16) | br.readBits(16);
        }
        state = s;
        return symbol;
    }
}
