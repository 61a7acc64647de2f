/*
 * Turns one segment of a byte array into raw deflate bits, with the array's earlier bytes usable
 * as match history. segment makes a fresh instance; run seeds the hash chains over the history,
 * then a greedy or lazy parser buffers literals and matches in syms and keeps running frequencies.
 * Where distributionChanged sees the symbol mix shift, it snapshots those counts. flushBlock
 * passes the buffered symbols to emitBlock, either directly or through flushSplit, which groups
 * the snapshot segments into blocks by cost. emitBlock calls plan, which fills shared length and
 * header arrays, and then writes whichever of stored, fixed or dynamic form is cheapest through an
 * eight-byte bit accumulator.
 */
package org.drasaria.smalt.image.internal.zlib;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Deflate encoder producing raw deflate blocks for one segment of a stream.
 *
 * <p>Bytes of the buffer that lie before the segment serve as history for
 * matches. Levels 1 to 3 use a greedy hash-chain parser, higher levels a
 * lazy parser. Symbols are buffered while parsing; a block may be split
 * where the symbol distribution changes, and each block is written as
 * stored, fixed or dynamic, whichever is estimated to be smallest.</p>
 *
 * <p>Every call works on a fresh instance that carries all state.</p>
 */
public final class ZlibDeflater {
    /**
     * Eight-byte little-endian view, used by longest to compare eight bytes per step and by put
     * and writeSymbols to store the whole bit accumulator at op; those stores reach bytes past the
     * written data, so out keeps 16 bytes of slack.
     */
    private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(
            long[].class, ByteOrder.LITTLE_ENDIAN);
    /**
     * Four-byte little-endian view used by insert to hash a position; near the end of the segment
     * it reads up to three bytes past it, which the spare bytes demanded by segment cover.
     */
    private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(
            int[].class, ByteOrder.LITTLE_ENDIAN);

    // Match-finder tuning, indexed by compression level 0..9.
    private static final int[] GOOD_MATCH = {0, 4, 4, 4, 4, 8, 8, 8, 32, 32};
    /**
     * In greedy, the longest match whose inner positions are still inserted into the chains; in
     * lazy, no search is made at a position once the held match is already this long.
     */
    private static final int[] LAZY_MATCH = {0, 4, 5, 6, 4, 16, 16, 32, 128, 258};
    /**
     * longest stops walking a chain as soon as a match at least this long is found, capped by the
     * bytes left.
     */
    private static final int[] NICE_MATCH = {0, 8, 16, 32, 16, 32, 128, 128, 258, 258};
    /**
     * Maximum number of chain candidates examined per search; lazy spends a quarter of it once the
     * held match reaches GOOD_MATCH.
     */
    private static final int[] CHAIN_LIMIT = {0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};

    private static final int MAX_MATCH = 258;
    private static final int MIN_MATCH = 3;
    private static final int WINDOW = 32768;
    private static final int WINDOW_MASK = WINDOW - 1;

    /**
     * Flag bit of a buffered symbol: a literal is its byte value 0..255, a match is MATCH |
     * (length - 3) << 15 | (distance - 1), so bits 15..22 hold 0..255 and bits 0..14 hold
     * 0..32767.
     */
    private static final int MATCH = 1 << 30;
    /**
     * Order in which the 19 code-length code lengths are sent; buildHeader trims trailing zero
     * entries in this order but keeps at least four.
     */
    private static final int CL_ORDER[] = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    // RFC 1951 length/distance tables.
    private static final int LEN_BASE[] = new int[29];
    private static final int LEN_EXTRA[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 4, 4, 5, 5, 5, 5, 0};

    /**
     * Maps length minus 3 (0..255) to the length code index 0..28.
     */
    private static final byte[] LEN_CODE = new byte[256];

    private static final int DIST_EXTRA[] = new int[30];

    /**
     * Bases are stored as distance minus one, so code 0 has base 0; writeSymbols subtracts the
     * base from the stored distance - 1 to get the extra-bit value.
     */
    private static final int[] DIST_BASE = new int[30];

    /**
     * Two-level lookup from distance minus one to distance code: values below 256 index it
     * directly, larger ones use 256 + (value >> 7). Example: distance 1000 gives 999, 999 >> 7 =
     * 7, entry 263, code 19, whose base 768 and 8 extra bits cover 768..1023.
     */
    private static final byte[] DIST_CODE = new byte[512];

    private static final int[] FIXED_LIT_LENS = new int[288];

    private static final int[] FIXED_LIT_CODES = new int[288];

    /**
     * Fixed distance codes are the 5-bit code number itself, bit-reversed for
     * least-significant-first output; code 1 becomes 16.
     */
    private static final int[] FIXED_DIST_CODES = new int[30];

    static {
        // Each length code covers 1 << LEN_EXTRA[c] lengths from its base; code 8 has one extra
        // bit and covers lengths 11 and 12.
        int length = MIN_MATCH;

        for (int c = 0; c < 28; c++) {
            LEN_BASE[c] = length;
            for (int e = 0; e < (1 << LEN_EXTRA[c]); e++) {
                LEN_CODE[length - MIN_MATCH + e] = (byte) c;
            }
            length += 1 << LEN_EXTRA[c];
        }

        // The loop ends with length at 259 and gives 258 to code 27 (base 227, five extra bits);
        // code 28 takes 258 alone with no extra bits, so that entry is overwritten.
        LEN_BASE[28] = MAX_MATCH;
        LEN_CODE[255] = 28;

        int distance = 0;

        // The first 16 codes cover distance-minus-one values 0 to 255, one table entry per value.
        for (int c = 0; c < 16; c++) {
            DIST_BASE[c] = distance;
            DIST_EXTRA[c] = c < 4 ? 0 : (c >> 1) - 1;
            for (int e = 0; e < (1 << DIST_EXTRA[c]); e++) {
                DIST_CODE[distance++] = (byte) c;
            }
        }

        // From here distances are counted in steps of 128, matching the 256 + (value >> 7) lookup;
        // 256 becomes 2.
        distance >>= 7;

        for (int c = 16; c < 30; c++) {
            DIST_EXTRA[c] = (c >> 1) - 1;
            DIST_BASE[c] = distance << 7;
            // A code with e extra bits spans 1 << e distances, that is 1 << (e - 7) entries of 128
            // values each.
            for (int e = 0; e < (1 << (DIST_EXTRA[c] - 7)); e++) {
                DIST_CODE[256 + distance++] = (byte) c;
            }
        }

        for (int s = 0; s < 288; s++) {
            FIXED_LIT_LENS[s] = s < 144 ? 8 : s < 256 ? 9 : s < 280 ? 7 : 8;
        }

        assignCodes(FIXED_LIT_LENS, 288, FIXED_LIT_CODES, new int[16]);

        for (int s = 0; s < 30; s++) {
            FIXED_DIST_CODES[s] = Integer.reverse(s) >>> 27;
        }
    }

    private byte[] in;
    private byte[] out;
    /**
     * Write index in out; the byte at op already holds the nbits pending bits because every put
     * stores the accumulator there.
     */
    private int op;

    /**
     * Bits not yet committed as a whole byte; nbits stays in 0..7 between writes.
     */
    private long acc;
    private int nbits;

    /**
     * Hash buckets holding the newest position + 1 with that hash, so 0 means empty; sized in run
     * from the input length.
     */
    private int[] head;
    /**
     * Chain links indexed by position modulo the window, each holding the previous position + 1
     * with the same hash; a slot is reused once positions are a window apart.
     */
    private final int[] prev = new int[WINDOW];
    /**
     * 0xFFFFFF makes insert hash three bytes, -1 four bytes.
     */
    private int hashMask;
    private int hashShift;
    /**
     * Start of the best match from the latest longest call that improved on its best; left
     * unchanged otherwise.
     */
    private int matchPos;

    /**
     * Symbols buffered for the current flush range, laid out as described at MATCH; a full buffer
     * forces a block.
     */
    private final int[] syms = new int[32768];
    private int nsyms;

    /**
     * Running frequencies since the last flush; entry 256 stays 0 except while a block is being
     * planned.
     */
    private final int[] litFreq = new int[286];
    private final int[] distFreq = new int[30];
    private final int[] litLens = new int[288];
    private final int[] distLens = new int[32];
    private final int[] litCodes = new int[288];
    private final int[] distCodes = new int[32];
    /**
     * Run-length coded code lengths from buildHeader, each stored as symbol | extra value << 8.
     */
    private final int[] clSyms = new int[320];
    private int clCount;
    private final int[] clFreq = new int[19];
    private final int[] clLens = new int[19];
    private final int[] clCodes = new int[19];
    /**
     * Sort keys for buildLengths: frequency in the high half and symbol in the low bits, so equal
     * frequencies sort by symbol.
     */
    private final long[] keys = new long[320];
    /**
     * Huffman tree scratch: leaves first, then inner nodes in creation order; weight is later
     * reused to hold node depths.
     */
    private final int[] weight = new int[640];
    private final int[] parent = new int[640];
    private final int[] lenCount = new int[17];
    private final int[] nextCode = new int[17];

    /**
     * Class counts since the last boundary (obs, over numObs symbols) and since the last check
     * (newObs, over numNew symbols).
     */
    private final int[] obs = new int[10];
    private final int[] newObs = new int[10];
    private int numObs;
    private int numNew;
    private int observed;

    /**
     * Up to 24 candidate boundaries per flush range: symbol index, input position and cumulative
     * frequency snapshots.
     */
    private final int[] cutSym = new int[24];
    private final int[] cutPos = new int[24];
    private final int[][] cutLit = new int[24][286];
    private final int[][] cutDist = new int[24][30];
    private final int[] seenLit = new int[286];
    private int cuts;

    /**
     * Results of the latest plan call; any later call overwrites them together with the shared
     * length and header arrays.
     */
    private int planLit;
    private int planDist;
    private int planHclen;
    private long planDynamic;
    private long planFixed;
    private long planStored;

    /**
     * Instances come only from segment, one per call.
     */
    private ZlibDeflater() {
    }

    /**
     * Compresses {@code length} bytes of {@code buffer} starting at
     * {@code offset} into raw deflate blocks. Bytes below {@code offset}
     * are used as history for matches. The array must reserve at least
     * 16 bytes past the segment.
     *
     * @param buffer
     *         the data, preceded by its history
     * @param offset
     *         start of the segment inside {@code buffer}
     * @param length
     *         number of segment bytes
     * @param level
     *         negative for the default (6), 0 for stored blocks only,
     *         1..9 otherwise
     * @param adaptive
     *         whether the data is filtered; short matches are then
     *         dropped and a four-byte hash is used at levels above 3
     * @param end
     *         true if this segment ends the deflate stream, so the last
     *         block carries BFINAL; otherwise an empty stored block
     *         byte-aligns the output
     * @return the deflate data
     * @throws IllegalArgumentException
     *         if the buffer lacks the spare bytes
     */
    public static byte[] segment(byte[] buffer, int offset, int length, int level, boolean adaptive, boolean end) {
        // The spare bytes cover insert's four-byte reads past the last positions.
        if (buffer.length < offset + length + 16) {
            throw new IllegalArgumentException("buffer lacks spare bytes");
        }

        // Initial output capacity is half the input plus 1024 bytes; ensure grows it when a block
        // needs more.
        return new ZlibDeflater().run(buffer, offset, length, level < 0 ? 6 : level, adaptive, end, length / 2 + 1024);
    }

    private byte[] run(byte[] buffer, int offset, int length, int level, boolean adaptive, boolean end, int estimate) {
        in = buffer;
        out = new byte[Math.max(estimate, 256) + 16];
        op = 0;
        int start = offset;
        int stop = offset + length;

        if (level == 0) {
            writeStored(start, stop, end);
        } else {
            // The hash table grows from 2^10 to at most 2^16 entries until it is no smaller than
            // the input up to stop; stop = 5000 gives 2^13.
            int bits = 10;

            while (bits < 16 && (1 << bits) < stop) {
                bits++;
            }

            head = new int[1 << bits];
            // The multiplicative hash keeps as many of the product's highest bits as the table
            // index needs.
            hashShift = 32 - bits;
            // Four-byte hashing at levels 4..6 and, for adaptive data, at 7..9; three bytes at
            // 1..3 and for unfiltered data at 7..9.
            hashMask = level > 3 && (adaptive || level < 7) ? -1 : 0xFFFFFF;

            // Every history byte is inserted so matches may reach before the segment; longest
            // rejects candidates more than WINDOW - 262 back.
            for (int p = 0; p < start; p++) {
                insert(p);
            }

            if (level <= 3) {
                greedy(start, stop, level, end);
            } else {
                lazy(start, stop, level, adaptive, end);
            }
        }

        if (!end) {
            // Stored block empty with BFINAL off, aligning the stream
            // for the next segment to continue it bit for bit.
            ensure(16);
            // Header bits 000, zero padding to a byte, then LEN 0 and its complement NLEN.
            put(0, 3);
            alignAndFlush();
            put(0, 16);
            put(0xFFFF, 16);
        } else {
            // Pads the last partial byte with zeros and moves op past it; without this the copy
            // below would drop those bits.
            alignAndFlush();
        }

        return Arrays.copyOf(out, op);
    }

    /**
     * Pushes p onto the chain for the masked four bytes at p and returns the previous position
     * with that hash, or -1 for an empty bucket. The candidate may be too far back or from a
     * reused ring slot, so callers and longest check distance.
     */
    private int insert(int p) {
        int hash = (((int) INT.get(in, p) & hashMask) * 0x9E3779B1) >>> hashShift;
        int prior = head[hash];
        prev[p & WINDOW_MASK] = prior;
        head[hash] = p + 1;
        return prior - 1;
    }

    /**
     * Walks the chain from cand for a match longer than best, up to maxLen bytes, returning the
     * best length or best itself when nothing beats it. chain caps the candidates examined, and
     * the walk ends early once nice is reached.
     */
    private int longest(int p, int cand, int best, int chain, int nice, int maxLen) {
        byte[] data = in;
        int[] links = prev;

        if (best >= maxLen) {
            return best;
        }
        if (nice > maxLen) {
            nice = maxLen;
        }

        // Oldest position a candidate may have, keeping every distance within WINDOW - 262.
        int floor = p - WINDOW + 262;

        for (; ; ) {
            // A candidate can only beat best if the byte at offset best matches, so that byte and
            // the first byte are checked before a full compare.
            if (data[cand + best] == data[p + best] && data[cand] == data[p]) {
                int k = 0;

                while (k + 8 <= maxLen) {
                    // With a little-endian view, the lowest set bit of the XOR lies in the first
                    // differing byte; 19 trailing zeros mean two more equal bytes.
                    long x = (long) LONG.get(data, cand + k) ^ (long) LONG.get(data, p + k);
                    if (x != 0) {
                        k += Long.numberOfTrailingZeros(x) >>> 3;
                        break;
                    }
                    k += 8;
                }

                // Handles the tail under eight bytes; after a break above, the byte at k differs
                // and this loop ends at once.
                while (k < maxLen && data[cand + k] == data[p + k]) {
                    k++;
                }

                if (k > best) {
                    best = k;
                    matchPos = cand;
                    if (k >= nice) {
                        return best;
                    }
                }
            }

            // next < cand stops the walk when the ring slot now holds a newer position; each step
            // spends one unit of the chain budget.
            int next = links[cand & WINDOW_MASK] - 1;
            if (next >= 0 && next >= floor && next < cand && --chain > 0) {
                cand = next;
            } else {
                return best;
            }
        }
    }

    /**
     * Greedy parse: each position takes the longest match found there, or becomes a literal. chunk
     * marks where the unflushed range begins, base where the stretch since the last cut begins.
     */
    private void greedy(int start, int stop, int level, boolean end) {
        int nice = NICE_MATCH[level];
        int chain = CHAIN_LIMIT[level];
        int maxInsert = LAZY_MATCH[level];
        int chunk = start;
        int base = start;

        for (int p = start; p < stop; ) {
            // p is linked into its own chain before the search, and the returned previous
            // occurrence is where the search starts.
            int cand = insert(p);
            int len = 0;

            if (cand >= 0 && p - cand <= WINDOW - 262) {
                int maxLen = Math.min(MAX_MATCH, stop - p);
                // Starting best at 2 reports only matches of at least three bytes.
                len = longest(p, cand, MIN_MATCH - 1, chain, nice, maxLen);
            }

            if (len >= MIN_MATCH) {
                match(len, p - matchPos);
                // Inner positions of longer matches stay out of the chains, so later searches
                // cannot find matches starting there.
                if (len <= maxInsert) {
                    for (int q = p + 1; q < p + len; q++) {
                        insert(q);
                    }
                }
                p += len;
            } else {
                literal(in[p] & 0xFF);
                p++;
            }

            // A full buffer forces a boundary unless input is done, which the final flush handles.
            // Otherwise distributionChanged, which consumes the batch counts, runs only after 512
            // new symbols, with 10,000 bytes on both sides and room for another cut.
            if (nsyms == syms.length && p < stop) {
                flushBlock(chunk, p, false);
                chunk = p;
                base = p;
            } else if (nsyms - observed >= 512 && p - base >= 10_000 && stop - p >= 10_000 && cuts < 24 && distributionChanged(p - base)) {
                recordCut(p);
                base = p;
            }
        }

        flushBlock(chunk, stop, end);
    }

    /**
     * Lazy parse: the match found at p - 1 is held (prevLen, prevPos) and emitted only if the
     * search at p finds nothing longer; otherwise byte p - 1 becomes a literal. next is the first
     * input position not yet covered by an emitted symbol.
     */
    private void lazy(int start, int stop, int level, boolean adaptive, boolean end) {
        int nice = NICE_MATCH[level];
        int chain = CHAIN_LIMIT[level];
        int good = GOOD_MATCH[level];
        int maxInsert = LAZY_MATCH[level];
        int chunk = start;
        int base = start;
        int p = start;
        int next = start;
        int prevLen = MIN_MATCH - 1;
        boolean deferred = false;

        while (p < stop) {
            int cand = insert(p);
            // matchPos still belongs to the search at p - 1, so it is captured before the search
            // at p can change it.
            int prevPos = matchPos;
            int len = MIN_MATCH - 1;

            if (cand >= 0 && prevLen < maxInsert && p - cand <= WINDOW - 262) {
                // Once the held match reaches GOOD_MATCH, only a quarter of the chain budget is
                // spent.
                int steps = prevLen >= good ? chain >> 2 : chain;
                int maxLen = Math.min(MAX_MATCH, stop - p);

                // best starts at prevLen, so len equals prevLen unless a strictly longer match
                // exists.
                len = longest(p, cand, prevLen, steps, nice, maxLen);

                // Short matches are dropped on filtered data; three-byte
                // matches further than 4 KiB away are always dropped.
                if (len <= 5 && (adaptive || (len == MIN_MATCH && p - matchPos > 4096))) {
                    len = MIN_MATCH - 1;
                }
            }

            // Example: prevLen 4 at p - 1 and len 4 at p emits the four-byte match from p - 1; q
            // is the byte after it, and p + 1 .. q - 1 are inserted because p already is.
            if (prevLen >= MIN_MATCH && len <= prevLen) {
                match(prevLen, p - 1 - prevPos);
                int q = p - 1 + prevLen;

                for (int i = p + 1; i < q; i++) {
                    insert(i);
                }

                p = q;
                next = q;
                deferred = false;
                prevLen = MIN_MATCH - 1;
            } else if (!deferred) {
                deferred = true;
                prevLen = len;
                p++;
                continue;
            } else {
                // The search at p beat the held match, so byte p - 1 is sent as a literal and the
                // new result is held. Example: 4 at p - 1 and 6 at p give this literal, then the
                // 6-byte match from p once p + 1 finds nothing longer.
                literal(in[p - 1] & 0xFF);
                next = p;
                prevLen = len;
                p++;
            }

            // Boundaries use next rather than p, so each block's byte range matches exactly the
            // symbols buffered for it.
            if (nsyms == syms.length && next < stop) {
                flushBlock(chunk, next, false);
                chunk = next;
                base = next;
            } else if (nsyms - observed >= 512 && next - base >= 10_000 && stop - next >= 10_000 && cuts < 24 && distributionChanged(next - base)) {
                recordCut(next);
                base = next;
            }
        }

        // A position still held at the end is stop - 1; its search had maxLen 1, so it can only be
        // a literal.
        if (deferred) {
            literal(in[stop - 1] & 0xFF);
        }

        flushBlock(chunk, stop, end);
    }

    private void literal(int value) {
        syms[nsyms++] = value;
        litFreq[value]++;
    }

    /**
     * Example: length 10 at distance 1000 stores index 7 and 999, and counts literal/length symbol
     * 264 and distance code 19.
     */
    private void match(int length, int distance) {
        syms[nsyms++] = MATCH | ((length - MIN_MATCH) << 15) | (distance - 1);
        litFreq[257 + LEN_CODE[length - MIN_MATCH]]++;
        int dist = distance - 1;
        distFreq[dist < 256 ? DIST_CODE[dist] : DIST_CODE[256 + (dist >> 7)]]++;
    }

    /**
     * Keeps 16 bytes beyond the requested room for the eight-byte stores; growth at least doubles
     * the array.
     */
    private void ensure(int more) {
        if (out.length - op < more + 16) {
            out = Arrays.copyOf(out, Math.max(out.length * 2, op + more + 16));
        }
    }

    /**
     * Appends the low count bits of value, least significant first; count may reach 32, and with
     * at most 7 bits pending the total fits the long. put never grows out, so callers reserve room
     * with ensure first.
     */
    private void put(int value, int count) {
        acc |= (value & 0xFFFFFFFFL) << nbits;
        nbits += count;
        LONG.set(out, op, acc);
        op += nbits >>> 3;
        acc >>>= nbits & ~7;
        nbits &= 7;
    }

    private void alignAndFlush() {
        if (nbits > 0) {
            ensure(16);
            put(0, 8 - nbits);
        }
    }

    /**
     * Copies the range as stored blocks of at most 65535 bytes; 70000 bytes become 65535 and 4465.
     * The do-while writes one empty block for an empty range.
     */
    private void writeStored(int start, int stop, boolean end) {
        int p = start;

        do {
            int chunk = Math.min(0xFFFF, stop - p);
            boolean last = end && p + chunk == stop;

            ensure(chunk + 16);
            put(last ? 1 : 0, 3);  // BFINAL only on the stream's last block
            alignAndFlush();
            // After alignment nbits is 0, so LEN and NLEN go out as four little-endian bytes
            // (chunk 5 writes 0xFFFA0005), and nothing is left pending, which lets the payload be
            // copied straight to op.
            put(chunk | ((~chunk & 0xFFFF) << 16), 32);
            System.arraycopy(in, p, out, op, chunk);
            op += chunk;
            p += chunk;
        } while (p < stop);
    }

    // Remembers the symbol index, input position and cumulative
    // frequencies at a candidate block boundary.
    private void recordCut(int position) {
        cutSym[cuts] = nsyms;
        cutPos[cuts] = position;
        // Cumulative snapshots let segmentCounts derive each segment's counts by subtraction.
        System.arraycopy(litFreq, 0, cutLit[cuts], 0, 286);
        System.arraycopy(distFreq, 0, cutDist[cuts], 0, 30);
        cuts++;
    }

    // Bins the symbols seen since the last check into 10 classes and
    // compares their proportions with those accumulated since the last
    // boundary; a large enough deviation signals a new boundary.
    private boolean distributionChanged(int length) {
        // Literal classes 0..7 come from the byte's top two bits and lowest bit, so 200 falls in
        // class 6; length codes 257..262 form class 8 and 263..285 class 9. Each symbol raises
        // exactly one litFreq entry, so a batch's classes sum to numNew.
        for (int v = 0; v < 256; v++) {
            newObs[((v >> 5) & 6) | (v & 1)] += litFreq[v] - seenLit[v];
        }
        for (int c = 257; c < 286; c++) {
            newObs[c < 263 ? 8 : 9] += litFreq[c] - seenLit[c];
        }
        System.arraycopy(litFreq, 0, seenLit, 0, 286);

        numNew = nsyms - observed;
        observed = nsyms;

        // The first batch after a boundary only seeds obs.
        if (numObs > 0) {
            long score = 0;
            for (int b = 0; b < 10; b++) {
                long expected = (long) obs[b] * numNew;
                long actual = (long) newObs[b] * numObs;
                score += Math.abs(actual - expected);
            }

            // Cross-multiplied to avoid division: dividing by numObs, the summed deviation of the
            // batch's class counts from those expected at the old proportions must reach 100
            // symbols, minus one per 4096 bytes since the boundary. On a change the triggering
            // batch is discarded too.
            if (score + (long) (length / 4096) * numObs >= 100L * numObs) {
                Arrays.fill(obs, 0);
                Arrays.fill(newObs, 0);
                numObs = 0;
                numNew = 0;
                return true;
            }
        }

        for (int b = 0; b < 10; b++) {
            obs[b] += newObs[b];
            newObs[b] = 0;
        }
        numObs += numNew;
        numNew = 0;
        return false;
    }

    /**
     * Emits the symbols covering input start..stop, then resets every per-range counter. An empty
     * range is skipped unless it ends the stream, where a block is still needed to carry BFINAL.
     */
    private void flushBlock(int start, int stop, boolean end) {
        if (nsyms == 0 && !end) {
            return;
        }

        if (cuts == 0) {
            emitBlock(0, nsyms, start, stop, litFreq, distFreq, end);
        } else {
            flushSplit(start, stop, end);
        }

        nsyms = 0;
        observed = 0;
        Arrays.fill(seenLit, 0);
        cuts = 0;
        Arrays.fill(litFreq, 0);
        Arrays.fill(distFreq, 0);
        Arrays.fill(obs, 0);
        Arrays.fill(newObs, 0);
        numObs = 0;
        numNew = 0;
    }

    /**
     * Splits the range at the cuts into cuts + 1 segments; symAt and posAt hold their symbol and
     * input bounds.
     */
    private void flushSplit(int start, int stop, boolean end) {
        int parts = cuts + 1;
        int[] symAt = new int[parts + 1];
        int[] posAt = new int[parts + 1];
        posAt[0] = start;

        for (int k = 0; k < cuts; k++) {
            symAt[k + 1] = cutSym[k];
            posAt[k + 1] = cutPos[k];
        }

        symAt[parts] = nsyms;
        posAt[parts] = stop;

        // Left to right, each segment joins the current block when the
        // estimated cost of the merged block does not exceed the cost of
        // keeping both apart; otherwise it starts a new block.
        int[][] lits = new int[parts][];
        int[][] dists = new int[parts][];
        int[] firstSeg = new int[parts + 1];
        int blocks = 0;

        int[] curLit = new int[286];
        int[] curDist = new int[30];
        segmentCounts(0, curLit, curDist);
        long curCost = estimate(curLit, curDist);
        int[] nxtLit = new int[286];
        int[] nxtDist = new int[30];
        int[] uniLit = new int[286];
        int[] uniDist = new int[30];

        firstSeg[0] = 0;

        for (int b = 1; b < parts; b++) {
            segmentCounts(b, nxtLit, nxtDist);
            long nxtCost = estimate(nxtLit, nxtDist);

            for (int i = 0; i < 286; i++) uniLit[i] = curLit[i] + nxtLit[i];
            for (int i = 0; i < 30; i++) uniDist[i] = curDist[i] + nxtDist[i];

            long uniCost = estimate(uniLit, uniDist);
            if (uniCost <= curCost + nxtCost) {
                System.arraycopy(uniLit, 0, curLit, 0, 286);
                System.arraycopy(uniDist, 0, curDist, 0, 30);
                curCost = uniCost;
            } else {
                lits[blocks] = curLit.clone();
                dists[blocks] = curDist.clone();
                blocks++;
                firstSeg[blocks] = b;
                System.arraycopy(nxtLit, 0, curLit, 0, 286);
                System.arraycopy(nxtDist, 0, curDist, 0, 30);
                curCost = nxtCost;
            }
        }

        lits[blocks] = curLit;
        dists[blocks] = curDist;
        blocks++;
        firstSeg[blocks] = parts;

        if (blocks > 1) {
            // The grouping, chosen by the cheap estimate, is checked against exact plan costs;
            // splitting is kept only when strictly cheaper than one block over the whole range.
            long single = blockCost(litFreq, distFreq, stop - start);
            long split = 0;
            for (int k = 0; k < blocks; k++) {
                split += blockCost(lits[k], dists[k], posAt[firstSeg[k + 1]] - posAt[firstSeg[k]]);
            }
            if (split >= single) {
                blocks = 1;
            }
        }

        if (blocks == 1) {
            emitBlock(0, nsyms, start, stop, litFreq, distFreq, end);
            return;
        }

        for (int k = 0; k < blocks; k++) {
            emitBlock(symAt[firstSeg[k]], symAt[firstSeg[k + 1]], posAt[firstSeg[k]], posAt[firstSeg[k + 1]], lits[k], dists[k], end && k + 1 == blocks);
        }
    }

    // Integer deflate size model: each occurring symbol costs ~log2(total/
    // freq), extra bits their widths, and a header approximation spends
    // five bits per used symbol plus 60 bits of table overhead.
    private static long estimate(int[] lit, int[] dist) {
        long total = 1;
        int symbols = 1;
        long extra = 0;

        for (int s = 0; s < 286; s++) {
            int f = lit[s];
            if (f != 0) {
                total += f;
                symbols++;
                if (s >= 257) {
                    extra += (long) f * LEN_EXTRA[s - 257];
                }
            }
        }

        long distTotal = 0;
        for (int s = 0; s < 30; s++) {
            int f = dist[s];
            if (f != 0) {
                distTotal += f;
                symbols++;
                extra += (long) f * DIST_EXTRA[s];
            }
        }

        long coded = 0;
        int lt = log2(total);
        for (int s = 0; s < 286; s++) {
            int f = lit[s];
            if (f != 0) {
                // log2 has eight fractional bits, so this adds bits times 256; total 1024 and f
                // 256 give 256 * (2560 - 2048), two bits per symbol.
                coded += (long) f * (lt - log2(f));
            }
        }
        coded += lt;  // the end-of-block symbol

        if (distTotal != 0) {
            int dt = log2(distTotal);
            for (int s = 0; s < 30; s++) {
                int f = dist[s];
                if (f != 0) {
                    coded += (long) f * (dt - log2(f));
                }
            }
        }

        // Coded bits are in 1/256 units; a further 1/64 of them is added
        // as a margin.
        return coded / 256 + coded / 256 / 64 + extra + 5L * symbols + 60;
    }

    // Fixed-point log2 with 8 fractional bits via a 256-entry mantissa table.
    private static final int[] MANTISSA_LOG = new int[256];

    static {
        for (int m = 0; m < 256; m++) {
            // Entry m is 256 * log2(1 + m / 256), rounded.
            MANTISSA_LOG[m] = (int) Math.round(256 * StrictMath.log(1 + m / 256.0) / StrictMath.log(2));
        }
    }

    /**
     * Callers pass only positive values. The top bit index gives the integer part, and the next
     * eight bits index MANTISSA_LOG; values below 256 are shifted left. Example: 1000 has n = 9
     * and mantissa byte 244, giving 2304 + 247 = 2551, about 9.965 * 256.
     */
    private static int log2(long x) {
        int n = 63 - Long.numberOfLeadingZeros(x);
        int m = n >= 8 ? (int) (x >>> (n - 8)) & 0xFF : (int) (x << (8 - n)) & 0xFF;
        return (n << 8) + MANTISSA_LOG[m];
    }

    /**
     * Segment j's counts are its snapshot minus the previous one, with the running totals standing
     * for the segment after the last cut; segment 0 is its snapshot alone because the totals
     * restart at each flush.
     */
    private void segmentCounts(int j, int[] lit, int[] dist) {
        int[] hiLit = j < cuts ? cutLit[j] : litFreq;
        int[] hiDist = j < cuts ? cutDist[j] : distFreq;

        if (j == 0) {
            System.arraycopy(hiLit, 0, lit, 0, 286);
            System.arraycopy(hiDist, 0, dist, 0, 30);
            return;
        }

        int[] loLit = cutLit[j - 1];
        int[] loDist = cutDist[j - 1];

        for (int i = 0; i < 286; i++) lit[i] = hiLit[i] - loLit[i];
        for (int i = 0; i < 30; i++) dist[i] = hiDist[i] - loDist[i];
    }

    /**
     * Exact bits of the cheapest form; end-of-block is counted only while planning and then
     * removed, so the arrays can still be summed. It overwrites the plan state, so emitBlock plans
     * again before writing.
     */
    private long blockCost(int[] lit, int[] dist, int raw) {
        lit[256] = 1;
        plan(lit, dist, raw);
        lit[256] = 0;
        return Math.min(planStored, Math.min(planFixed, planDynamic));
    }

    /**
     * Builds code lengths, drops trailing unused codes (HLIT at least 257, HDIST at least 1),
     * builds the run-length header and prices the three forms; emitBlock writes directly from the
     * arrays this fills.
     */
    private void plan(int[] litF, int[] distF, int raw) {
        buildLengths(litF, 286, 15, litLens);
        buildLengths(distF, 30, 15, distLens);

        int hlit = 286;
        while (hlit > 257 && litLens[hlit - 1] == 0) hlit--;
        int hdist = 30;
        while (hdist > 1 && distLens[hdist - 1] == 0) hdist--;

        long extra = 0;
        long dynamicBits = 0;
        long fixedBits = 0;

        for (int s = 0; s < 286; s++) {
            int f = litF[s];
            if (f == 0) continue;

            dynamicBits += (long) f * litLens[s];
            fixedBits += (long) f * FIXED_LIT_LENS[s];
            if (s >= 257) extra += (long) f * LEN_EXTRA[s - 257];
        }

        for (int s = 0; s < 30; s++) {
            int f = distF[s];
            if (f == 0) continue;

            dynamicBits += (long) f * distLens[s];
            fixedBits += (long) f * 5;
            extra += (long) f * DIST_EXTRA[s];
        }

        // Both coded forms pay the 3-bit block header; the dynamic one adds 14 bits of HLIT, HDIST
        // and HCLEN, 3 bits per sent code-length length, and the coded lengths.
        dynamicBits += extra + 3;
        fixedBits += extra + 3;

        int hclen = buildHeader(hlit, hdist);
        dynamicBits += 14 + 3L * hclen + headerBits();

        planLit = hlit;
        planDist = hdist;
        planHclen = hclen;
        planDynamic = dynamicBits;
        planFixed = fixedBits;
        // Eight bits per byte plus 40 per 65535-byte chunk and 7 for alignment; 1000 bytes give
        // 8000 + 40 + 7 = 8047.
        planStored = 8L * raw + 40L * (raw / 65535 + 1) + 7;
    }

    /**
     * Writes symbols from..to, covering input start..stop, in the form plan prices lowest; ties go
     * to stored, then fixed.
     */
    private void emitBlock(int from, int to, int start, int stop, int[] litF, int[] distF, boolean end) {
        int raw = stop - start;
        // Room for the stored form plus slack; the coded writers below never call ensure, and a
        // coded form is chosen only when its planned size is below the stored one.
        ensure(raw + 5 * (raw / 65535 + 2) + 64);

        // End-of-block needs a code; the count stays set since these arrays are not reused after
        // the block.
        litF[256] = 1;
        plan(litF, distF, raw);

        int hlit = planLit;
        int hdist = planDist;
        int hclen = planHclen;

        if (planStored <= planDynamic && planStored <= planFixed) {
            writeStored(start, stop, end);
        } else if (planFixed <= planDynamic) {
            // BFINAL in bit 0 with BTYPE 01 above it: 2, or 3 for the last block.
            put(end ? 3 : 2, 3);
            writeSymbols(from, to, FIXED_LIT_LENS, FIXED_LIT_CODES, null, FIXED_DIST_CODES, true);
        } else {
            put((end ? 1 : 0) | 4, 3);
            // HLIT - 257, HDIST - 1 and HCLEN - 4 in 5, 5 and 4 bits.
            put(hlit - 257 | ((hdist - 1) << 5) | ((hclen - 4) << 10), 14);

            for (int i = 0; i < hclen; i++) {
                put(clLens[CL_ORDER[i]], 3);
            }

            // Replays the run-length stream plan built; 16, 17 and 18 carry 2, 3 and 7 extra bits.
            for (int i = 0; i < clCount; i++) {
                int s = clSyms[i] & 0xFF;
                int e = clSyms[i] >>> 8;
                put(clCodes[s], clLens[s]);

                if (s == 16) put(e, 2);
                else if (s == 17) put(e, 3);
                else if (s == 18) put(e, 7);
            }

            assignCodes(litLens, 286, litCodes, nextCode);
            assignCodes(distLens, 30, distCodes, nextCode);
            writeSymbols(from, to, litLens, litCodes, distLens, distCodes, false);
        }
    }

    /**
     * Works on local copies of the bit state, written back at the end. A match adds at most 20
     * length bits and 28 distance bits to under 8 pending ones, so each symbol fits the long
     * before its store.
     */
    private void writeSymbols(int from, int to, int[] litLens, int[] litCodes, int[] distLens, int[] distCodes, boolean fixedDist) {
        int[] slots = syms;
        byte[] buf = out;
        int p = op;
        long bits = acc;
        int n = nbits;

        int[] mCode = new int[MAX_MATCH - MIN_MATCH + 1];
        int[] mLen = new int[MAX_MATCH - MIN_MATCH + 1];

        for (int l = 0; l <= MAX_MATCH - MIN_MATCH; l++) {
            int lc = LEN_CODE[l];
            int ls = 257 + lc;
            int le = LEN_EXTRA[lc];
            // Length code and extra value as one bit string; length 12 is code 265 with extra
            // value 1 placed above the code bits.
            mCode[l] = litCodes[ls] | ((l + MIN_MATCH - LEN_BASE[lc]) << litLens[ls]);
            mLen[l] = litLens[ls] + le;
        }

        for (int k = from; k < to; k++) {
            int s = slots[k];

            if ((s & MATCH) == 0) {
                bits |= (long) litCodes[s] << n;
                n += litLens[s];
            } else {
                int l = (s >>> 15) & 0xFF;
                bits |= (long) mCode[l] << n;
                n += mLen[l];

                int dist = s & 0x7FFF;
                int dc = dist < 256 ? DIST_CODE[dist] : DIST_CODE[256 + (dist >> 7)];
                int de = dist - DIST_BASE[dc];
                // Fixed distance codes are all 5 bits, so distLens is not consulted.
                int dl = fixedDist ? 5 : distLens[dc];
                bits |= ((long) distCodes[dc] | ((long) de << dl)) << n;
                n += dl + DIST_EXTRA[dc];
            }

            LONG.set(buf, p, bits);
            p += n >>> 3;
            bits >>>= n & ~7;
            n &= 7;
        }

        bits |= (long) litCodes[256] << n;
        n += litLens[256];
        LONG.set(buf, p, bits);
        p += n >>> 3;
        bits >>>= n & ~7;
        n &= 7;

        op = p;
        acc = bits;
        nbits = n;
    }

    /**
     * Run-length codes the lengths of hlit literal/length codes followed by hdist distance codes
     * as one sequence, so a run may cross between them; fills clSyms and clFreq and returns HCLEN.
     */
    private int buildHeader(int hlit, int hdist) {
        Arrays.fill(clFreq, 0);
        clCount = 0;
        int total = hlit + hdist;
        int i = 0;

        while (i < total) {
            int v = i < hlit ? litLens[i] : distLens[i - hlit];
            int run = 1;

            while (i + run < total && (i + run < hlit ? litLens[i + run] : distLens[i + run - hlit]) == v) {
                run++;
            }
            i += run;

            // Zero runs: 18 covers 11..138, 17 covers 3..10, and shorter remainders go out as
            // single zeros; 150 zeros become 18 for 138 and 18 for 12.
            if (v == 0) {
                while (run >= 11) {
                    int t = Math.min(run, 138);
                    clSyms[clCount++] = 18 | ((t - 11) << 8);
                    clFreq[18]++;
                    run -= t;
                }
                if (run >= 3) {
                    clSyms[clCount++] = 17 | ((run - 3) << 8);
                    clFreq[17]++;
                    run = 0;
                }
                for (; run > 0; run--) {
                    clSyms[clCount++] = 0;
                    clFreq[0]++;
                }
            } else {
                // Nonzero runs send the length once, then 16 repeats it 3..6 times; eight fives
                // become 5, 16 for six, then 5.
                clSyms[clCount++] = v;
                clFreq[v]++;
                run--;

                while (run >= 3) {
                    int t = Math.min(run, 6);
                    clSyms[clCount++] = 16 | ((t - 3) << 8);
                    clFreq[16]++;
                    run -= t;
                }
                for (; run > 0; run--) {
                    clSyms[clCount++] = v;
                    clFreq[v]++;
                }
            }
        }

        buildLengths(clFreq, 19, 7, clLens);
        assignCodes(clLens, 19, clCodes, nextCode);

        int hclen = 19;
        while (hclen > 4 && clLens[CL_ORDER[hclen - 1]] == 0) hclen--;
        return hclen;
    }

    /**
     * Each run-length symbol's code bits plus the extra bits of 16, 17 and 18.
     */
    private long headerBits() {
        long bits = 0;
        for (int s = 0; s < 19; s++) {
            bits += (long) clFreq[s] * clLens[s];
        }
        return bits + 2L * clFreq[16] + 3L * clFreq[17] + 7L * clFreq[18];
    }

    /**
     * Huffman lengths for count symbols, capped at limit bits. Leaves are sorted by frequency and
     * inner nodes arise in nondecreasing weight, so each merge takes the smaller front of the leaf
     * and inner queues, ties favoring leaves.
     */
    private void buildLengths(int[] freq, int count, int limit, int[] lens) {
        Arrays.fill(lens, 0, count, 0);
        int m = 0;

        for (int s = 0; s < count; s++) {
            if (freq[s] > 0) {
                keys[m++] = ((long) freq[s] << 32) | s;
            }
        }

        // With fewer than two used symbols, the lowest-numbered unused ones are added with weight
        // 1; if only symbol 5 is used, symbols 0 and 5 get one bit each.
        for (int s = 0; m < 2; s++) {
            if (freq[s] == 0) {
                keys[m++] = (1L << 32) | s;
            }
        }

        Arrays.sort(keys, 0, m);

        for (int i = 0; i < m; i++) {
            weight[i] = (int) (keys[i] >>> 32);
        }

        int leaf = 0;
        int inner = m;
        int next = m;

        for (int k = 0; k < m - 1; k++) {
            int a = leaf < m && (inner >= next || weight[leaf] <= weight[inner]) ? leaf++ : inner++;
            int b = leaf < m && (inner >= next || weight[leaf] <= weight[inner]) ? leaf++ : inner++;
            weight[next] = weight[a] + weight[b];
            parent[a] = next;
            parent[b] = next;
            next++;
        }

        int root = next - 1;
        parent[root] = 0;
        weight[root] = 0;
        Arrays.fill(lenCount, 0);

        // weight now holds depth; parents have higher indices, so walking down from the root sets
        // each inner node's depth before its children read it.
        for (int node = root - 1; node >= m; node--) {
            weight[node] = weight[parent[node]] + 1;
        }
        for (int i = 0; i < m; i++) {
            // Leaves deeper than limit are counted at limit, which can overfill the code space.
            lenCount[Math.min(weight[parent[i]] + 1, limit)]++;
        }

        // Kraft sum in units of 2^-limit; a complete code sums to 1 << limit.
        int kraft = 0;
        for (int l = 1; l <= limit; l++) {
            kraft += lenCount[l] << (limit - l);
        }
        // Each step removes a leaf at limit and replaces one at the deepest shorter length l with
        // two at l + 1, lowering the sum by exactly 1 while keeping the leaf count, until the code
        // is complete.
        for (int target = 1 << limit; kraft != target; kraft--) {
            lenCount[limit]--;
            for (int l = limit - 1; l > 0; l--) {
                if (lenCount[l] != 0) {
                    lenCount[l]--;
                    lenCount[l + 1] += 2;
                    break;
                }
            }
        }

        // The longest lengths go to the least frequent symbols, read in sorted key order; the low
        // 16 bits give the symbol.
        for (int l = limit, idx = 0; l > 0; l--) {
            for (int c = lenCount[l]; c > 0; c--) {
                lens[(int) keys[idx++] & 0xFFFF] = l;
            }
        }
    }

    /**
     * Canonical assignment: count codes per length, derive each length's first code, then number
     * symbols in order. Codes are bit-reversed because deflate sends Huffman codes most
     * significant bit first while put emits least significant first. Lengths 2, 1, 3, 3 give 10,
     * 0, 110, 111, stored as 1, 0, 3, 7.
     */
    private static void assignCodes(int[] lens, int count, int[] codes, int[] next) {
        int[] bl = new int[16];

        for (int s = 0; s < count; s++) {
            bl[lens[s]]++;
        }
        bl[0] = 0;

        int code = 0;
        for (int i = 1; i < 16; i++) {
            code = (code + bl[i - 1]) << 1;
            next[i] = code;
        }

        for (int s = 0; s < count; s++) {
            int l = lens[s];
            if (l != 0) {
                codes[s] = Integer.reverse(next[l]++) >>> (32 - l);
            }
        }
    }
}
