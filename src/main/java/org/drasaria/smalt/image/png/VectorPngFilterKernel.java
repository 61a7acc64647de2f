/*
 * Reconstructs and applies the PNG byte filters None, Sub, Up, Average and Paeth with the
 * incubating Vector API, and uses scalar loops for each row's first pixel, for tails and for rows
 * too short for a vector step. Unfiltering depends on bytes already rebuilt: the left pixel comes
 * from out and the above pixel from prior. So Sub with distance 1 or 2 uses an in-register prefix
 * sum, and distances of 3 or more step one pixel at a time through 8-lane vectors. The pair
 * methods rebuild two stacked rows in one pass, and the second row uses the first as its prior.
 * The filter methods read only input rows, write residuals to out and return the sum of their
 * absolute signed values. All shared state is static final species, shuffles, masks and constants.
 */
package org.drasaria.smalt.image.png;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.IntVector;
import jdk.incubator.vector.ShortVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorShuffle;
import jdk.incubator.vector.VectorSpecies;

import org.drasaria.smalt.internal.simd.Simd;

final class VectorPngFilterKernel implements PngFilterKernel {

    private static final VectorSpecies<Byte> BYTES = ByteVector.SPECIES_128;
    /**
     * COST_BYTES follows Simd.WIDE, and SHORTS has twice its bit width, so zero-extending
     * COST_LANES bytes gives exactly COST_LANES shorts. INTS has the same bit size as SHORTS, so
     * reinterpretShape packs two short lanes into each int lane. With WIDE set, 16 bytes widen to
     * 16 shorts (256 bits), which read as 8 ints; otherwise 8 bytes give 8 shorts, which read as 4
     * ints.
     */
    private static final VectorSpecies<Byte> COST_BYTES = Simd.WIDE ? ByteVector.SPECIES_128 : ByteVector.SPECIES_64;
    private static final int COST_LANES = COST_BYTES.length();
    private static final VectorSpecies<Short> SHORTS = Simd.WIDE ? ShortVector.SPECIES_256 : ShortVector.SPECIES_128;
    private static final VectorSpecies<Integer> INTS = Simd.WIDE ? IntVector.SPECIES_256 : IntVector.SPECIES_128;
    /**
     * Used only by unfilterUp, where no byte of the row depends on another, so the platform's
     * preferred width can be used.
     */
    private static final VectorSpecies<Byte> WIDE = ByteVector.SPECIES_PREFERRED;
    /**
     * Unfilter loops that depend on the previous pixel load and store 8 bytes but advance by
     * distance, so only lanes below distance are final per step. PIXEL_SHORTS holds the same 8
     * lanes widened to 16 bits for Paeth arithmetic.
     */
    private static final VectorSpecies<Byte> PIXEL = ByteVector.SPECIES_64;
    private static final VectorSpecies<Short> PIXEL_SHORTS = ShortVector.SPECIES_128;
    /**
     * Concrete vector classes for each species, passed to cast so every expression has the exact
     * vector type of its species.
     */
    private static final Class<ByteVector> BYTE16 = vectorClass(BYTES);
    private static final Class<ByteVector> COST_BYTE_VECTOR = vectorClass(COST_BYTES);
    private static final Class<ShortVector> SHORT_VECTOR = vectorClass(SHORTS);
    private static final Class<IntVector> INT_VECTOR = vectorClass(INTS);
    private static final Class<ByteVector> BYTE_WIDE = vectorClass(WIDE);
    private static final Class<ByteVector> BYTE8 = vectorClass(PIXEL);
    private static final Class<ShortVector> SHORT8 = vectorClass(PIXEL_SHORTS);
    private static final ByteVector ZERO_BYTES = ByteVector.zero(BYTES);
    private static final ShortVector ZERO_SHORTS = ShortVector.zero(SHORTS);
    /**
     * Selects the low 16 bits of each int lane when pairs of short sums are reinterpreted as ints.
     */
    private static final IntVector LOW_HALF = IntVector.broadcast(INTS, 0xffff);
    private static final ShortVector THREE = ShortVector.broadcast(SHORTS, 3);
    private static final ShortVector PIXEL_THREE = ShortVector.broadcast(PIXEL_SHORTS, 3);
    private static final ShortVector PIXEL_LOW_BYTE = ShortVector.broadcast(PIXEL_SHORTS, 0xff);
    /**
     * Each UP_n shuffle paired with BELOW_n shifts a vector up by n lanes with zeros filled in:
     * rearranging [a,b,c,d,...] by UP_2 and blending zero under BELOW_2 gives [0,0,a,b,...].
     */
    private static final VectorShuffle<Byte> UP_1 = shift(1);
    private static final VectorMask<Byte> BELOW_1 = below(1);
    private static final VectorShuffle<Byte> UP_2 = shift(2);
    private static final VectorMask<Byte> BELOW_2 = below(2);
    private static final VectorShuffle<Byte> UP_4 = shift(4);
    private static final VectorMask<Byte> BELOW_4 = below(4);
    private static final VectorShuffle<Byte> UP_8 = shift(8);
    private static final VectorMask<Byte> BELOW_8 = below(8);
    /**
     * CARRY_1 makes every lane read lane 15, broadcasting the last prefix sum of a block. CARRY_2
     * alternates lanes 14 and 15, and SEED_1 and SEED_2 do the same from lanes 0 and 0,1.
     */
    private static final VectorShuffle<Byte> CARRY_1 = carry(1, BYTES.length());
    private static final VectorShuffle<Byte> CARRY_2 = carry(2, BYTES.length());
    private static final VectorShuffle<Byte> SEED_1 = carry(1, 0);
    private static final VectorShuffle<Byte> SEED_2 = carry(2, 0);
    private static final VectorShuffle<Byte> RGB_TO_RGBA =
            VectorShuffle.fromValues(BYTES, 0, 1, 2, 0, 3, 4, 5, 0, 6, 7, 8, 0, 9, 10, 11, 0);
    private static final ByteVector OPAQUE = ByteVector.fromArray(
            BYTES,
            new byte[] {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255},
            0);

    static PngFilterKernel create() {
        return new VectorPngFilterKernel();
    }

    /**
     * Unchecked cast of vectorType(), which is declared with a wildcard type.
     */
    private static <E, V> Class<V> vectorClass(VectorSpecies<E> species) {
        return (Class<V>) species.vectorType();
    }

    // Lane i reads lane i - shift; the lanes below the shift are masked off by below(shift).
    private static VectorShuffle<Byte> shift(int shift) {
        // Lanes below shift get index 0 only to stay in range; below(shift) later replaces their
        // values with zero.
        var indexes = new int[BYTES.length()];
        for (int lane = 0; lane < indexes.length; lane++) indexes[lane] = lane >= shift ? lane - shift : 0;
        return VectorShuffle.fromArray(BYTES, indexes, 0);
    }

    private static VectorMask<Byte> below(int shift) {
        var bits = new boolean[BYTES.length()];
        for (int lane = 0; lane < bits.length; lane++) bits[lane] = lane < shift;
        return VectorMask.fromArray(BYTES, bits, 0);
    }

    // Repeats the last `distance` lanes before `base` across the whole vector.
    private static VectorShuffle<Byte> carry(int distance, int base) {
        var indexes = new int[BYTES.length()];
        // A base of 0 reads from lane 0 itself; any other base starts distance lanes before it.
        // carry(2, 16) gives [14,15,14,15,...] and carry(1, 0) gives all zeros.
        int source = base - (base == 0 ? 0 : distance);
        for (int lane = 0; lane < indexes.length; lane++) indexes[lane] = source + lane % distance;
        return VectorShuffle.fromArray(BYTES, indexes, 0);
    }

    @Override
    public void unfilterSub(byte[] raw, int rawOffset, byte[] out, int outOffset, int length, int distance) {
        // Distances 1 and 2 have a dependency chain inside a 16-byte block, so they use prefix
        // sums; larger distances step whole pixels.
        if (distance >= 3) subPixels(raw, rawOffset, out, outOffset, length, distance);
        else if (distance == 2) subPrefix2(raw, rawOffset, out, outOffset, length);
        else subPrefix1(raw, rawOffset, out, outOffset, length);
    }

    private static void subPixels(byte[] raw, int rawOffset, byte[] out, int outOffset, int length, int distance) {
        // The first pixel has no left neighbour, so its bytes are copied unchanged; Math.min
        // handles rows shorter than one pixel.
        int head = Math.min(distance, length);
        System.arraycopy(raw, rawOffset, out, outOffset, head);
        int i = head;
        // Guarantees at least one vector step (i = distance with i + 8 <= length) and that the
        // 8-byte load from out at outOffset stays inside the row.
        if (length >= distance + PIXEL.length()) {
            // Lanes 0..distance-1 hold the first rebuilt pixel. Higher lanes produce sums that are
            // stored but then overwritten by the next step or the scalar tail.
            var left = BYTE8.cast(ByteVector.fromArray(PIXEL, out, outOffset));
            // Each step finalizes only lanes below distance, so this covers every byte only while
            // distance is at most 8. Trace with distance 3 and length 20: steps at i = 3, 6, 9 and
            // 12. The store at 12 writes bytes 12..19, of which only 12..14 are final, and the
            // tail redoes 15..19.
            for (; i + PIXEL.length() <= length; i += distance) {
                left = BYTE8.cast(ByteVector.fromArray(PIXEL, raw, rawOffset + i))
                        .lanewise(VectorOperators.ADD, left);
                BYTE8.cast(left).intoArray(out, outOffset + i);
            }
        }
        // Resumes at the first byte not yet final, reading the left byte that is already rebuilt
        // in out.
        for (; i < length; i++) {
            out[outOffset + i] = (byte) (raw[rawOffset + i] + out[outOffset + i - distance]);
        }
    }

    private static void subPrefix1(byte[] raw, int rawOffset, byte[] out, int outOffset, int length) {
        int head = Math.min(1, length);
        System.arraycopy(raw, rawOffset, out, outOffset, head);
        int i = head;
        // Needs 17 bytes so that the 16-byte carry load from outOffset and at least one full block
        // after the first byte both fit.
        if (length >= BYTES.length() + 1) {
            // SEED_1 broadcasts out[outOffset], the one rebuilt byte, so every lane of the first
            // block adds it.
            var carry = BYTE16.cast(ByteVector.fromArray(BYTES, out, outOffset + i - 1)).rearrange(SEED_1);
            for (; i + BYTES.length() <= length; i += BYTES.length()) {
                // In-register prefix sum over the 16 lanes, then add the carry from the previous block.
                var vector = BYTE16.cast(ByteVector.fromArray(BYTES, raw, rawOffset + i));
                // After the four shift-and-add steps, lane k holds raw[i] + ... + raw[i+k] mod
                // 256. With out[0] = 5 and sixteen raw bytes of 1, the lanes become 1..16, and
                // adding the carry gives 6..21.
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_1).blend(ZERO_BYTES, BELOW_1));
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_2).blend(ZERO_BYTES, BELOW_2));
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_4).blend(ZERO_BYTES, BELOW_4));
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_8).blend(ZERO_BYTES, BELOW_8));
                vector = vector.lanewise(VectorOperators.ADD, carry);
                BYTE16.cast(vector).intoArray(out, outOffset + i);
                // The block's last output, 21 in that trace, is broadcast as the carry for the
                // next 16 bytes.
                carry = vector.rearrange(CARRY_1);
            }
        }
        // Bytes past the last full block are rebuilt one by one from their rebuilt left neighbour.
        for (; i < length; i++) out[outOffset + i] = (byte) (raw[rawOffset + i] + out[outOffset + i - 1]);
    }

    private static void subPrefix2(byte[] raw, int rawOffset, byte[] out, int outOffset, int length) {
        int head = Math.min(2, length);
        System.arraycopy(raw, rawOffset, out, outOffset, head);
        int i = head;
        // Needs 18 bytes: a 16-byte carry load from outOffset plus one full block after the two
        // head bytes.
        if (length >= BYTES.length() + 2) {
            // SEED_2 repeats out[0], out[1] across the lanes, so even lanes add the first byte of
            // the pair and odd lanes add the second.
            var carry = BYTE16.cast(ByteVector.fromArray(BYTES, out, outOffset + i - 2)).rearrange(SEED_2);
            for (; i + BYTES.length() <= length; i += BYTES.length()) {
                var vector = BYTE16.cast(ByteVector.fromArray(BYTES, raw, rawOffset + i));
                // Starting the shifts at 2 keeps each lane's sum to lanes of the same parity,
                // which is the prefix sum along each of the two interleaved byte streams.
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_2).blend(ZERO_BYTES, BELOW_2));
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_4).blend(ZERO_BYTES, BELOW_4));
                vector = vector.lanewise(VectorOperators.ADD, vector.rearrange(UP_8).blend(ZERO_BYTES, BELOW_8));
                vector = vector.lanewise(VectorOperators.ADD, carry);
                BYTE16.cast(vector).intoArray(out, outOffset + i);
                // Lanes 14 and 15 hold the last rebuilt byte of each stream; they seed lanes 0 and
                // 1 of the next block, and the pattern repeats across the vector.
                carry = vector.rearrange(CARRY_2);
            }
        }
        for (; i < length; i++) out[outOffset + i] = (byte) (raw[rawOffset + i] + out[outOffset + i - 2]);
    }

    @Override
    public void unfilterUp(
            byte[] raw, int rawOffset, byte[] out, int outOffset, byte[] prior, int priorOffset, int length) {
        int i = 0;
        // loopBound rounds length down to a multiple of WIDE.length(); the scalar loop covers the
        // rest.
        int bound = WIDE.loopBound(length);
        for (; i < bound; i += WIDE.length()) {
            // Byte lanes wrap mod 256 exactly like the (byte) cast in the scalar tail.
            BYTE_WIDE.cast(BYTE_WIDE.cast(ByteVector.fromArray(WIDE, raw, rawOffset + i))
                    .lanewise(VectorOperators.ADD, ByteVector.fromArray(WIDE, prior, priorOffset + i)))
                    .intoArray(out, outOffset + i);
        }
        for (; i < length; i++) out[outOffset + i] = (byte) (raw[rawOffset + i] + prior[priorOffset + i]);
    }

    @Override
    public void unfilterAverage(
            byte[] raw, int rawOffset, byte[] out, int outOffset, byte[] prior, int priorOffset, int length,
            int distance) {
        // With no left pixel the Average predictor is prior >>> 1; & 0xff reads the byte as
        // unsigned first, so 200 gives 100 rather than a negative value.
        int head = Math.min(distance, length);
        for (int i = 0; i < head; i++) {
            out[outOffset + i] = (byte) (raw[rawOffset + i] + ((prior[priorOffset + i] & 0xff) >>> 1));
        }
        int i = head;
        // Distances 1 and 2 are rebuilt entirely by the scalar tail.
        if (distance >= 3 && length >= distance + PIXEL.length()) {
            var left = BYTE8.cast(ByteVector.fromArray(PIXEL, out, outOffset));
            for (; i + PIXEL.length() <= length; i += distance) {
                // above is the prior-row pixel at i; left is the pixel rebuilt in the previous
                // step.
                var above = BYTE8.cast(ByteVector.fromArray(PIXEL, prior, priorOffset + i));
                // Overflow-free byte average: (x & y) + ((x ^ y) >>> 1).
                var average = above.lanewise(VectorOperators.AND, left)
                        .lanewise(VectorOperators.ADD, BYTE8.cast(above.lanewise(VectorOperators.XOR, left))
                                .lanewise(VectorOperators.LSHR, 1));
                // For 200 and 100 the formula gives 64 + (172 >>> 1) = 150, and LSHR on byte lanes
                // shifts the unsigned 8-bit value. Adding raw wraps mod 256 like the scalar path.
                left = BYTE8.cast(ByteVector.fromArray(PIXEL, raw, rawOffset + i))
                        .lanewise(VectorOperators.ADD, average);
                BYTE8.cast(left).intoArray(out, outOffset + i);
            }
        }
        for (; i < length; i++) {
            // Both neighbours are widened to unsigned ints, so (a + b) >>> 1 cannot overflow
            // before the cast back to byte.
            int a = out[outOffset + i - distance] & 0xff;
            int b = prior[priorOffset + i] & 0xff;
            out[outOffset + i] = (byte) (raw[rawOffset + i] + ((a + b) >>> 1));
        }
    }

    // Paeth predictor written with the 3c - (a + b) threshold instead of the three distances.
    private static int paeth(int a, int b, int c) {
        // Inputs are 0..255, so threshold ranges over -510..765. With a=10, b=20, c=5 the
        // threshold is -15, which is at most low, so high 20 is returned. With c=30 the threshold
        // is 60 and high is at most 60, so low 10 is returned. With c=15 the threshold of 15 lies
        // between low and high, so c is returned.
        int threshold = c * 3 - (a + b);
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        int middle = high <= threshold ? low : c;
        return threshold <= low ? high : middle;
    }

    @Override
    public void unfilterPaeth(
            byte[] raw, int rawOffset, byte[] out, int outOffset, byte[] prior, int priorOffset, int length,
            int distance) {
        // For the first pixel a and c are zero, and paeth(0, b, 0) returns b, so the prior byte
        // alone is added.
        int head = Math.min(distance, length);
        for (int i = 0; i < head; i++) {
            out[outOffset + i] = (byte) (raw[rawOffset + i] + prior[priorOffset + i]);
        }
        int i = head;
        if (distance >= 3 && length >= distance + PIXEL.length()) {
            // Widened to shorts because threshold needs the range -510..765, which a byte cannot
            // hold.
            var left = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, out, outOffset))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
            // corner starts as the prior row's first pixel, the upper-left neighbour of the pixel
            // at i = distance.
            var corner = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, prior, priorOffset))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
            for (; i + PIXEL.length() <= length; i += distance) {
                var above = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, prior, priorOffset + i))
                        .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
                var threshold = PIXEL_THREE.lanewise(VectorOperators.MUL, corner)
                        .lanewise(VectorOperators.SUB, above)
                        .lanewise(VectorOperators.SUB, left);
                var low = above.lanewise(VectorOperators.MIN, left);
                var high = above.lanewise(VectorOperators.MAX, left);
                // blend takes corner where high > threshold and low elsewhere, so lanes follow the
                // scalar paeth's middle choice.
                var middle = low.blend(corner, high.compare(VectorOperators.GT, threshold));
                // Lanes where threshold <= low keep high, matching paeth's final test; the others
                // take middle.
                var predictor = high.blend(middle, threshold.compare(VectorOperators.GT, low));
                // The sum can reach 510, so AND 0xff reduces it mod 256 before S2B narrows it for
                // the store.
                left = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, raw, rawOffset + i))
                                .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0))
                        .lanewise(VectorOperators.ADD, predictor)
                        .lanewise(VectorOperators.AND, PIXEL_LOW_BYTE);
                BYTE8.cast(SHORT8.cast(left).convertShape(VectorOperators.S2B, PIXEL, 0)).intoArray(out, outOffset + i);
                // This step's above pixel is the next step's upper-left; left already holds the
                // next step's left pixel.
                corner = above;
            }
        }
        for (; i < length; i++) {
            int a = out[outOffset + i - distance] & 0xff;
            int b = prior[priorOffset + i] & 0xff;
            int c = prior[priorOffset + i - distance] & 0xff;
            out[outOffset + i] = (byte) (raw[rawOffset + i] + paeth(a, b, c));
        }
    }

    @Override
    public void unfilterAveragePair(
            byte[] raw, int firstOffset, int secondOffset, byte[] first, int firstOut, byte[] second, int secondOut,
            byte[] prior, int priorOffset, int length, int distance) {
        // In the fallback the second call reads first as its prior, so first must be fully rebuilt
        // before it.
        if (distance < 3 || length < distance + PIXEL.length()) {
            unfilterAverage(raw, firstOffset, first, firstOut, prior, priorOffset, length, distance);
            unfilterAverage(raw, secondOffset, second, secondOut, first, firstOut, length, distance);
            return;
        }
        // Within one iteration the second row's head byte reads first[firstOut + i], which was
        // written just above.
        for (int i = 0; i < distance; i++) {
            first[firstOut + i] = (byte) (raw[firstOffset + i] + ((prior[priorOffset + i] & 0xff) >>> 1));
            second[secondOut + i] = (byte) (raw[secondOffset + i] + ((first[firstOut + i] & 0xff) >>> 1));
        }
        // upper and lower hold the left pixel of the first and second rows; lanes at or above
        // distance are not meaningful.
        var upper = BYTE8.cast(ByteVector.fromArray(PIXEL, first, firstOut));
        var lower = BYTE8.cast(ByteVector.fromArray(PIXEL, second, secondOut));
        int i = distance;
        for (; i + PIXEL.length() <= length; i += distance) {
            var above = BYTE8.cast(ByteVector.fromArray(PIXEL, prior, priorOffset + i));
            var aboveAverage = above.lanewise(VectorOperators.AND, upper)
                    .lanewise(VectorOperators.ADD, BYTE8.cast(above.lanewise(VectorOperators.XOR, upper))
                            .lanewise(VectorOperators.LSHR, 1));
            var reconstructed = BYTE8.cast(ByteVector.fromArray(PIXEL, raw, firstOffset + i))
                    .lanewise(VectorOperators.ADD, aboveAverage);
            BYTE8.cast(reconstructed).intoArray(first, firstOut + i);
            // The second row's above pixel is the first row's freshly rebuilt pixel, taken from
            // the register; only its lanes below distance are final, and only those lanes of the
            // result are kept.
            var lowerAverage = reconstructed.lanewise(VectorOperators.AND, lower)
                    .lanewise(VectorOperators.ADD, BYTE8.cast(reconstructed.lanewise(VectorOperators.XOR, lower))
                            .lanewise(VectorOperators.LSHR, 1));
            lower = BYTE8.cast(ByteVector.fromArray(PIXEL, raw, secondOffset + i))
                    .lanewise(VectorOperators.ADD, lowerAverage);
            BYTE8.cast(lower).intoArray(second, secondOut + i);
            // The first row's pixel just built becomes its left pixel for the next step.
            upper = reconstructed;
        }
        // The first row's tail runs to the end before the second row's tail starts, because
        // second-row bytes read first[firstOut + i], and the last vector store left non-final
        // bytes there from tail onward.
        int tail = i;
        for (; i < length; i++) {
            int a = first[firstOut + i - distance] & 0xff;
            first[firstOut + i] = (byte) (raw[firstOffset + i] + ((a + (prior[priorOffset + i] & 0xff)) >>> 1));
        }
        // Restarts at tail for the second row, whose bytes past tail were also stored with
        // non-final lanes.
        for (i = tail; i < length; i++) {
            int a = second[secondOut + i - distance] & 0xff;
            second[secondOut + i] = (byte) (raw[secondOffset + i] + ((a + (first[firstOut + i] & 0xff)) >>> 1));
        }
    }

    @Override
    public void unfilterPaethPair(
            byte[] raw, int firstOffset, int secondOffset, byte[] first, int firstOut, byte[] second, int secondOut,
            byte[] prior, int priorOffset, int length, int distance) {
        // As in the Average pair, the fallback rebuilds first completely before using it as the
        // second row's prior.
        if (distance < 3 || length < distance + PIXEL.length()) {
            unfilterPaeth(raw, firstOffset, first, firstOut, prior, priorOffset, length, distance);
            unfilterPaeth(raw, secondOffset, second, secondOut, first, firstOut, length, distance);
            return;
        }
        // Paeth on a first pixel reduces to adding the above byte, and for the second row that
        // above byte is the first row's just-written byte.
        for (int i = 0; i < distance; i++) {
            first[firstOut + i] = (byte) (raw[firstOffset + i] + prior[priorOffset + i]);
            second[secondOut + i] = (byte) (raw[secondOffset + i] + first[firstOut + i]);
        }
        var upper = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, first, firstOut))
                .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
        // corner is the prior row's first pixel. The second row's upper-left neighbour is upper,
        // the first row's previous pixel, so it needs no variable of its own.
        var corner = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, prior, priorOffset))
                .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
        var lower = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, second, secondOut))
                .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
        int i = distance;
        for (; i + PIXEL.length() <= length; i += distance) {
            var above = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, prior, priorOffset + i))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0));
            // First row: above from prior, left from upper, upper-left from corner, with the same
            // blend order as unfilterPaeth.
            var firstThreshold = PIXEL_THREE.lanewise(VectorOperators.MUL, corner)
                    .lanewise(VectorOperators.SUB, above)
                    .lanewise(VectorOperators.SUB, upper);
            var firstLow = above.lanewise(VectorOperators.MIN, upper);
            var firstHigh = above.lanewise(VectorOperators.MAX, upper);
            var firstMiddle = firstLow.blend(corner, firstHigh.compare(VectorOperators.GT, firstThreshold));
            var firstPredictor = firstHigh.blend(firstMiddle, firstThreshold.compare(VectorOperators.GT, firstLow));
            var reconstructed = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, raw, firstOffset + i))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0))
                    .lanewise(VectorOperators.ADD, firstPredictor)
                    .lanewise(VectorOperators.AND, PIXEL_LOW_BYTE);
            BYTE8.cast(SHORT8.cast(reconstructed).convertShape(VectorOperators.S2B, PIXEL, 0))
                    .intoArray(first, firstOut + i);
            // Second row: above is reconstructed, left is lower and upper-left is upper, which
            // still holds the first row's previous pixel at this point.
            var secondThreshold = PIXEL_THREE.lanewise(VectorOperators.MUL, upper)
                    .lanewise(VectorOperators.SUB, reconstructed)
                    .lanewise(VectorOperators.SUB, lower);
            var secondLow = reconstructed.lanewise(VectorOperators.MIN, lower);
            var secondHigh = reconstructed.lanewise(VectorOperators.MAX, lower);
            var secondMiddle = secondLow.blend(upper, secondHigh.compare(VectorOperators.GT, secondThreshold));
            var secondPredictor = secondHigh.blend(secondMiddle, secondThreshold.compare(VectorOperators.GT, secondLow));
            lower = SHORT8.cast(BYTE8.cast(ByteVector.fromArray(PIXEL, raw, secondOffset + i))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2S, PIXEL_SHORTS, 0))
                    .lanewise(VectorOperators.ADD, secondPredictor)
                    .lanewise(VectorOperators.AND, PIXEL_LOW_BYTE);
            BYTE8.cast(SHORT8.cast(lower).convertShape(VectorOperators.S2B, PIXEL, 0))
                    .intoArray(second, secondOut + i);
            // upper is replaced only after the second row has used it as the upper-left neighbour;
            // updating it earlier would feed the wrong corner.
            upper = reconstructed;
            corner = above;
        }
        int tail = i;
        // The first row is finished before the second row's tail reads first[firstOut + i] and
        // first[firstOut + i - distance].
        for (; i < length; i++) {
            int a = first[firstOut + i - distance] & 0xff;
            int b = prior[priorOffset + i] & 0xff;
            int c = prior[priorOffset + i - distance] & 0xff;
            first[firstOut + i] = (byte) (raw[firstOffset + i] + paeth(a, b, c));
        }
        for (i = tail; i < length; i++) {
            int a = second[secondOut + i - distance] & 0xff;
            int b = first[firstOut + i] & 0xff;
            int c = first[firstOut + i - distance] & 0xff;
            second[secondOut + i] = (byte) (raw[secondOffset + i] + paeth(a, b, c));
        }
    }

    @Override
    public int filterNone(byte[] row, int offset, int length, byte[] out, int outOffset) {
        int sum = 0;
        int i = 0;
        // Each pass of the outer loop covers up to 255 vector steps and then moves the short
        // totals into sum.
        while (i + COST_LANES <= length) {
            // Short lanes are flushed into the int sum every 255 steps so they cannot overflow.
            var accumulator = SHORT_VECTOR.cast(ShortVector.zero(SHORTS));
            // Each lane gains at most 128 per step, so 255 steps reach at most 32640, which fits a
            // signed short.
            for (int steps = 0; steps < 255 && i + COST_LANES <= length; steps++, i += COST_LANES) {
                var vector = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i));
                COST_BYTE_VECTOR.cast(vector).intoArray(out, outOffset + i);
                // ABS of byte -128 stays -128, but zero-extension reads it as 128, matching
                // Math.abs on the scalar path; every other value gives 0..127.
                accumulator = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(vector.lanewise(VectorOperators.ABS))
                                .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0))
                        .lanewise(VectorOperators.ADD, accumulator);
            }
            // Reinterpreting as ints packs two adjacent short lanes into each int. AND LOW_HALF
            // extracts one lane and LSHR 16 the other, both non-negative, and reduceLanes totals
            // them.
            var pairs = INT_VECTOR.cast(SHORT_VECTOR.cast(ZERO_SHORTS.lanewise(VectorOperators.ADD, accumulator))
                    .reinterpretShape(INTS, 0));
            sum += pairs.lanewise(VectorOperators.AND, LOW_HALF)
                    .lanewise(VectorOperators.ADD, pairs.lanewise(VectorOperators.LSHR, 16))
                    .reduceLanes(VectorOperators.ADD);
        }
        // Bytes that do not fill a COST_LANES vector are copied and counted one at a time.
        for (; i < length; i++) {
            byte value = row[offset + i];
            out[outOffset + i] = value;
            sum += Math.abs(value);
        }
        // The result is the sum of |value| over every byte written to out, with each residual read
        // as a signed byte; it is 0 for an empty row.
        return sum;
    }

    @Override
    public int filterSub(byte[] row, int offset, int length, int distance, byte[] out, int outOffset) {
        int sum = 0;
        // The first pixel has no left neighbour, so its residual is the byte itself; skipping it
        // also keeps offset + i - distance non-negative in the vector loop.
        int head = Math.min(distance, length);
        for (int k = 0; k < head; k++) {
            byte value = row[offset + k];
            out[outOffset + k] = value;
            sum += Math.abs(value);
        }
        int i = head;
        while (i + COST_LANES <= length) {
            var accumulator = SHORT_VECTOR.cast(ShortVector.zero(SHORTS));
            for (int steps = 0; steps < 255 && i + COST_LANES <= length; steps++, i += COST_LANES) {
                // Only input bytes are read, so every lane is final and the loop advances a full
                // COST_LANES per step, unlike the unfilter loops.
                var vector = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i))
                        .lanewise(VectorOperators.SUB, ByteVector.fromArray(COST_BYTES, row, offset + i - distance));
                COST_BYTE_VECTOR.cast(vector).intoArray(out, outOffset + i);
                accumulator = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(vector.lanewise(VectorOperators.ABS))
                                .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0))
                        .lanewise(VectorOperators.ADD, accumulator);
            }
            var pairs = INT_VECTOR.cast(SHORT_VECTOR.cast(ZERO_SHORTS.lanewise(VectorOperators.ADD, accumulator))
                    .reinterpretShape(INTS, 0));
            sum += pairs.lanewise(VectorOperators.AND, LOW_HALF)
                    .lanewise(VectorOperators.ADD, pairs.lanewise(VectorOperators.LSHR, 16))
                    .reduceLanes(VectorOperators.ADD);
        }
        for (; i < length; i++) {
            // Subtraction wraps mod 256 through the byte cast, like the byte lanes above.
            byte value = (byte) (row[offset + i] - row[offset + i - distance]);
            out[outOffset + i] = value;
            sum += Math.abs(value);
        }
        return sum;
    }

    @Override
    public int filterUp(byte[] row, int offset, byte[] prior, int priorOffset, int length, byte[] out, int outOffset) {
        int sum = 0;
        int i = 0;
        // Every byte has an above neighbour, so there is no head and vector steps start at 0.
        while (i + COST_LANES <= length) {
            var accumulator = SHORT_VECTOR.cast(ShortVector.zero(SHORTS));
            for (int steps = 0; steps < 255 && i + COST_LANES <= length; steps++, i += COST_LANES) {
                var vector = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i))
                        .lanewise(VectorOperators.SUB, ByteVector.fromArray(COST_BYTES, prior, priorOffset + i));
                COST_BYTE_VECTOR.cast(vector).intoArray(out, outOffset + i);
                accumulator = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(vector.lanewise(VectorOperators.ABS))
                                .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0))
                        .lanewise(VectorOperators.ADD, accumulator);
            }
            var pairs = INT_VECTOR.cast(SHORT_VECTOR.cast(ZERO_SHORTS.lanewise(VectorOperators.ADD, accumulator))
                    .reinterpretShape(INTS, 0));
            sum += pairs.lanewise(VectorOperators.AND, LOW_HALF)
                    .lanewise(VectorOperators.ADD, pairs.lanewise(VectorOperators.LSHR, 16))
                    .reduceLanes(VectorOperators.ADD);
        }
        for (; i < length; i++) {
            byte value = (byte) (row[offset + i] - prior[priorOffset + i]);
            out[outOffset + i] = value;
            sum += Math.abs(value);
        }
        return sum;
    }

    @Override
    public int filterAverage(
            byte[] row, int offset, byte[] prior, int priorOffset, int length, int distance, byte[] out,
            int outOffset) {
        int sum = 0;
        int head = Math.min(distance, length);
        for (int k = 0; k < head; k++) {
            // Without a left pixel the predictor is the unsigned prior byte halved.
            byte value = (byte) (row[offset + k] - ((prior[priorOffset + k] & 0xff) >>> 1));
            out[outOffset + k] = value;
            sum += Math.abs(value);
        }
        int i = head;
        while (i + COST_LANES <= length) {
            var accumulator = SHORT_VECTOR.cast(ShortVector.zero(SHORTS));
            for (int steps = 0; steps < 255 && i + COST_LANES <= length; steps++, i += COST_LANES) {
                var a = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i - distance));
                var b = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, prior, priorOffset + i));
                // Unsigned floor average of left and above without widening, the same trick used
                // by unfilterAverage.
                var average = a.lanewise(VectorOperators.AND, b)
                        .lanewise(VectorOperators.ADD, COST_BYTE_VECTOR.cast(a.lanewise(VectorOperators.XOR, b))
                                .lanewise(VectorOperators.LSHR, 1));
                var vector = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i))
                        .lanewise(VectorOperators.SUB, average);
                COST_BYTE_VECTOR.cast(vector).intoArray(out, outOffset + i);
                accumulator = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(vector.lanewise(VectorOperators.ABS))
                                .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0))
                        .lanewise(VectorOperators.ADD, accumulator);
            }
            var pairs = INT_VECTOR.cast(SHORT_VECTOR.cast(ZERO_SHORTS.lanewise(VectorOperators.ADD, accumulator))
                    .reinterpretShape(INTS, 0));
            sum += pairs.lanewise(VectorOperators.AND, LOW_HALF)
                    .lanewise(VectorOperators.ADD, pairs.lanewise(VectorOperators.LSHR, 16))
                    .reduceLanes(VectorOperators.ADD);
        }
        // Neighbours are widened to unsigned ints, so (a + b) >>> 1 stays within 0..255.
        for (; i < length; i++) {
            int a = row[offset + i - distance] & 0xff;
            int b = prior[priorOffset + i] & 0xff;
            byte value = (byte) (row[offset + i] - ((a + b) >>> 1));
            out[outOffset + i] = value;
            sum += Math.abs(value);
        }
        return sum;
    }

    @Override
    public int filterPaeth(
            byte[] row, int offset, byte[] prior, int priorOffset, int length, int distance, byte[] out,
            int outOffset) {
        int sum = 0;
        int head = Math.min(distance, length);
        for (int k = 0; k < head; k++) {
            // With a and c zero the Paeth predictor is the above byte, so the residual is row
            // minus prior.
            byte value = (byte) (row[offset + k] - prior[priorOffset + k]);
            out[outOffset + k] = value;
            sum += Math.abs(value);
        }
        int i = head;
        while (i + COST_LANES <= length) {
            var accumulator = SHORT_VECTOR.cast(ShortVector.zero(SHORTS));
            for (int steps = 0; steps < 255 && i + COST_LANES <= length; steps++, i += COST_LANES) {
                // a, b and c are widened to unsigned shorts so threshold can hold -510..765.
                var a = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i - distance))
                        .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0));
                var b = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, prior, priorOffset + i))
                        .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0));
                var c = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, prior, priorOffset + i - distance))
                        .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0));
                var threshold = THREE.lanewise(VectorOperators.MUL, c)
                        .lanewise(VectorOperators.SUB, a.lanewise(VectorOperators.ADD, b));
                var low = a.lanewise(VectorOperators.MIN, b);
                var high = a.lanewise(VectorOperators.MAX, b);
                // Here blend takes low where high <= threshold and c elsewhere; this is the same
                // choice as the scalar paeth, with the blend operands in the opposite order to the
                // unfilter loops.
                var middle = c.blend(low, high.compare(VectorOperators.LE, threshold));
                var predictor = middle.blend(high, threshold.compare(VectorOperators.LE, low));
                // predictor lies in 0..255, and S2B keeps its low 8 bits, so 255 becomes byte -1
                // and the subtraction wraps as on the scalar path.
                var narrowed = COST_BYTE_VECTOR.cast(SHORT_VECTOR.cast(predictor)
                        .convertShape(VectorOperators.S2B, COST_BYTES, 0));
                var vector = COST_BYTE_VECTOR.cast(ByteVector.fromArray(COST_BYTES, row, offset + i))
                        .lanewise(VectorOperators.SUB, narrowed);
                COST_BYTE_VECTOR.cast(vector).intoArray(out, outOffset + i);
                accumulator = SHORT_VECTOR.cast(COST_BYTE_VECTOR.cast(vector.lanewise(VectorOperators.ABS))
                                .convertShape(VectorOperators.ZERO_EXTEND_B2S, SHORTS, 0))
                        .lanewise(VectorOperators.ADD, accumulator);
            }
            var pairs = INT_VECTOR.cast(SHORT_VECTOR.cast(ZERO_SHORTS.lanewise(VectorOperators.ADD, accumulator))
                    .reinterpretShape(INTS, 0));
            sum += pairs.lanewise(VectorOperators.AND, LOW_HALF)
                    .lanewise(VectorOperators.ADD, pairs.lanewise(VectorOperators.LSHR, 16))
                    .reduceLanes(VectorOperators.ADD);
        }
        // Scalar residuals for bytes past the last full vector use paeth on the unsigned
        // neighbours.
        for (; i < length; i++) {
            int a = row[offset + i - distance] & 0xff;
            int b = prior[priorOffset + i] & 0xff;
            int c = prior[priorOffset + i - distance] & 0xff;
            byte value = (byte) (row[offset + i] - paeth(a, b, c));
            out[outOffset + i] = value;
            sum += Math.abs(value);
        }
        return sum;
    }
}
