package org.drasaria.smalt.image.jxl.internal.encode;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.drasaria.smalt.io.MediaSink;

/**
 * LSB-first bit writer producing JXL codestream bytes.
 */
public final class JxlBitWriter {

    // Bits are buffered in a 64-bit accumulator and flushed byte-wise.
    private byte[] data;
    private long bits;          // total bits written, including pending
    // pendingCount < 8 between writes; pending holds them in its low bits.
    private long pending;
    /**
     * pendingCount always equals bits & 7, so bits − pendingCount is the flushed length.
     */
    private int pendingCount;

    public JxlBitWriter() { this(256); }

    public JxlBitWriter(int capacity) { this.data = new byte[Math.max(16, capacity)]; }

    /**
     * Writes `value` in `n` bits, LSB-first.
     */
    public void write(int n, long value) {
        // value must have no bits above n, since extra bits would be ORed into later fields. n may
        // be at most 57, so that shifting past up to 7 pending bits stays within 64.
        if (n == 0) return;
        pending |= (value << pendingCount);
        pendingCount += n;
        bits += n;
        while (pendingCount >= 8) {
            put((byte) pending);
            pending >>>= 8;
            pendingCount -= 8;
        }
    }

    private void put(byte b) {
        // The flushed length is a multiple of 8, so this is the index of the next byte.
        int byteIndex = (int) ((bits - pendingCount) >>> 3);
        if (byteIndex >= data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, byteIndex + 16));
        data[byteIndex] = b;
    }

    public void writeBool(boolean bit) { write(1, bit ? 1 : 0); }

    /**
     * Writes a `U32` using up to four (offset, nbits) selectors, choosing the fitting one with the fewest bits.
     */
    public void writeU32(int value, int o0, int u0, int o1, int u1, int o2, int u2, int o3, int u3) {
        int[] offsets = {o0, o1, o2, o3};
        int[] nbits = {u0, u1, u2, u3};
        int best = -1;
        for (int i = 0; i < 4; i++) {
            long rel = (value & 0xFFFFFFFFL) - (offsets[i] & 0xFFFFFFFFL);
            // Ties go to the lower selector. For example, writeEnum(3) picks selector 2 (offset 2,
            // 4 bits) and writes 1.
            if (rel >= 0 && rel < (1L << nbits[i]) && (best < 0 || nbits[i] < nbits[best])) best = i;
        }
        if (best < 0) throw new IllegalArgumentException("value " + value + " has no U32 selector");
        write(2, best);
        write(nbits[best], (value - offsets[best]) & 0xFFFFFFFFL);
    }

    /**
     * Writes a `U64` (2-bit selector followed by its payload).
     */
    public void writeU64(long value) {
        // Values are treated as unsigned: 0; 1–16 in 4 bits; 17–272 in 8 bits; otherwise 12 low
        // bits plus 8-bit groups, each preceded by a 1 bit and ended by a 0 bit.
        if (value == 0L) { write(2, 0); return; }
        if (Long.compareUnsigned(value, 16) <= 0) { write(2, 1); write(4, value - 1); return; }
        if (Long.compareUnsigned(value, 272) <= 0) { write(2, 2); write(8, value - 17); return; }
        // For example, 4096 takes 2 + 12 + 1 + 8 + 1 = 24 bits.
        write(2, 3);
        write(12, value & 0xFFF);
        long rest = value >>> 12;
        int shift = 12;
        while (rest != 0) {
            write(1, 1);
            // After 12 + 6 × 8 = 60 bits only 4 remain, and no end bit follows them.
            if (shift == 60) {                 // final group: 4 bits only
                write(4, rest & 0xF);
                return;
            }
            write(8, rest & 0xFF);
            rest >>>= 8;
            shift += 8;
        }
        write(1, 0);
    }

    /**
     * Writes an enum as U32 with default selectors {0,0,1,0,2,4,18,6}.
     */
    public void writeEnum(int value) { writeU32(value, 0, 0, 1, 0, 2, 4, 18, 6); }

    /**
     * Writes a 16-bit float.
     */
    public void writeF16(float value) { write(16, Float.floatToFloat16(value) & 0xFFFF); }

    /**
     * Pads with zero bits to the next byte boundary.
     */
    public void zeroPadToByte() {
        // With 13 bits written this pads 3; an aligned writer pads nothing.
        int rem = (int) ((8 - (bits & 7)) & 7);
        write(rem, 0);
    }

    /**
     * Appends another finished writer's bits after this writer's current bit position.
     */
    public void append(JxlBitWriter other) {
        // Only other's whole bytes are in its data array; its last partial byte is in pending.
        int otherBytes = (int) (other.bits >>> 3);
        if ((bits & 7) == 0) {
            ensure((int) (bits >>> 3) + otherBytes + 8);
            System.arraycopy(other.data, 0, data, (int) (bits >>> 3), otherBytes);
            bits += 8L * otherBytes;
        } else {
            ensure((int) (bits >>> 3) + otherBytes + 8);
            // When unaligned, each byte is shifted in through write.
            for (int i = 0; i < otherBytes; i++) write(8, other.data[i] & 0xFF);
        }
        int rem = (int) (other.bits & 7);
        if (rem != 0) write(rem, other.pending & ((1L << rem) - 1));
    }

    /**
     * Appends whole bytes; the writer must be byte-aligned.
     */
    public void appendBytes(byte[] bytes, int offset, int count) {
        if ((bits & 7) != 0) throw new IllegalStateException("writer not byte-aligned");
        ensure((int) (bits >>> 3) + count + 8);
        System.arraycopy(bytes, offset, data, (int) (bits >>> 3), count);
        bits += 8L * count;
    }

    private void ensure(int capacity) {
        if (capacity > data.length) data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
    }

    /** @return the number of bits written so far */
    public long bitsWritten() { return bits; }

    /** @return the byte length of the buffered bitstream, including any final partial byte */
    public int byteLength() { return (int) ((bits + 7) >>> 3); }

    public void copyTo(byte[] out, int offset) {
        // out needs byteLength() bytes starting at offset.
        int whole = (int) ((bits - pendingCount) >>> 3);
        System.arraycopy(data, 0, out, offset, whole);
        if (pendingCount > 0) out[offset + whole] = (byte) pending;
    }

    /** Writes the bitstream, including any final partial byte. */
    public void writeTo(MediaSink sink) {
        int whole = (int) ((bits - pendingCount) >>> 3);
        if (whole > 0) sink.write(ByteBuffer.wrap(data, 0, whole));
        if (pendingCount > 0) sink.write(ByteBuffer.wrap(new byte[]{(byte) pending}));
    }
}
