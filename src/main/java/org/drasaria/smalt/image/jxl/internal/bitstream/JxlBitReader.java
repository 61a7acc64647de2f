package org.drasaria.smalt.image.jxl.internal.bitstream;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

import org.drasaria.smalt.MediaException;

/**
 * Little-endian bit reader for the JPEG XL codestream format.
 *
 * <p>Bits are consumed least-significant first and need not be byte aligned; the fixed and
 * variable-length integer encodings of the format are read on top of that. The reserve is refilled
 * a whole 64-bit word at a time while that many bytes remain, falling back to byte-at-a-time near
 * the end of the data.
 */
public final class JxlBitReader {

    /** Little-endian view of a native {@code long}: the word loads of {@link #refill}. */
    private static final ValueLayout.OfLong LONG_LE =
            ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

    private final MemorySegment data;
    private final int start;
    private final int end;

    /** Absolute byte offset of the next byte to pull in. */
    private int position;
    /** Buffered bits, the next one to be read at bit 0. */
    private long buffer;
    /** Number of valid bits in {@link #buffer}. */
    private int bits;

    /**
     * Reads a codestream slice of a byte array without copying it.
     *
     * @param data the array holding the codestream
     * @param offset absolute byte offset of the codestream within the array
     * @param length number of codestream bytes
     */
    public JxlBitReader(byte[] data, int offset, int length) {
        this(MemorySegment.ofArray(data), offset, length);
    }

    /**
     * Reads a codestream slice of a memory segment.
     *
     * @param data the segment holding the codestream
     * @param offset byte offset of the codestream within the segment
     * @param length number of codestream bytes
     */
    public JxlBitReader(MemorySegment data, int offset, int length) {
        // Written as a subtraction so the check holds without forming offset + length; every index
        // used afterwards lies in [offset, offset + length).
        if (offset < 0 || length < 0 || offset > data.byteSize() - length) {
            throw new IndexOutOfBoundsException("range " + offset + "+" + length + " outside " + data.byteSize());
        }
        this.data = data;
        this.start = offset;
        this.position = offset;
        this.end = offset + length;
    }

    /**
     * Pulls whole bytes into the reserve, a 64-bit word at a time while one fits.
     */
    private void refill() {
        // Fast path: one unaligned 8-byte load, kept only while all 8 bytes lie before the end.
        if (end - position >= 8) {
            long word = data.get(LONG_LE, position);
            // Bytes of the word that do not fit above the current bits are shifted out of the
            // long; they are loaded again on the next refill, because position only counts the
            // bytes that fit.
            buffer |= word << bits;
            // Whole bytes that fit beside the current bits. For bits = 20: (63 - 20) >>> 3 = 5
            // bytes, 40 bits, 60 in all, which equals 20 | 56.
            position += (63 - bits) >>> 3;
            bits |= 56;                      // the code above imports 0 - 7 bytes, for 56 - 63 bits
            return;
        }
        // Near the end, bytes are added one by one while at least 8 bits of room remain. Past the
        // end nothing is added, so later shifts bring in zero bits.
        while (bits <= 56 && position < end) {
            buffer |= (data.get(ValueLayout.JAVA_BYTE, position++) & 0xffL) << bits;
            bits += 8;
        }
    }

    /**
     * Returns the next {@code count} bits without consuming them; past the end of the data the
     * missing bits read as zero.
     */
    public int peek(int count) {
        if (bits < count) {
            refill();
        }
        // count must stay below 64 for the mask; bits above the buffered ones are zero only past
        // the end of the data.
        return (int) (buffer & ((1L << count) - 1));
    }

    /**
     * Advances past {@code count} bits, typically ones already shown by {@link #peek(int)}.
     */
    public void consume(int count) {
        if (bits < count) {
            refill();
            // Unlike peek, consuming beyond the data is an error rather than zero fill.
            if (bits < count) {
                throw truncated();
            }
        }
        buffer >>>= count;
        bits -= count;
    }

    /**
     * Reads {@code count} bits, 0 <= {@code count} <= 31, least significant first.
     */
    public int readBits(int count) {
        if (bits < count) {
            refill();
            if (bits < count) {
                throw truncated();
            }
        }
        // A count of 0 gives a zero mask and returns 0; readU32 relies on this for its
        // constant-only fields such as u0 = 0.
        int value = (int) (buffer & ((1L << count) - 1));
        buffer >>>= count;
        bits -= count;
        return value;
    }

    public boolean readBool() {
        return readBits(1) != 0;
    }

    /**
     * Reads one of four fixed-width fields, selected by the next two bits:
     * {@code U32(c0, u0, c1, u1, c2, u2, c3, u3)} yields {@code c0 + bits(u0)} and so on.
     */
    public int readU32(int c0, int u0, int c1, int u1, int c2, int u2, int c3, int u3) {
        // The selector is read first, then the width it names. readEnum's U32(0, 0, 1, 0, 2, 4,
        // 18, 6) yields 0, 1, 2..17 or 18..81.
        return switch (readBits(2)) {
            case 0 -> c0 + readBits(u0);
            case 1 -> c1 + readBits(u1);
            case 2 -> c2 + readBits(u2);
            default -> c3 + readBits(u3);
        };
    }

    /**
     * Reads a {@code U64}: a 2-bit selector picks 0, {@code 1 + bits(4)}, {@code 17 + bits(8)} or
     * a 12-bit value extended by 8-bit groups, each announced by a set bit, with a final 4-bit
     * group at shift 60.
     */
    public long readU64() {
        return switch (readBits(2)) {
            case 0 -> 0;
            // Selector 1 covers 1..16 and selector 2 covers 17..272.
            case 1 -> 1 + readBits(4);
            case 2 -> 17 + readBits(8);
            default -> {
                long value = readBits(12);
                int shift = 12;
                // Groups start at shifts 12, 20, ..., 52. After six 8-bit groups the shift is 60,
                // where only 4 bits remain: 12 + 48 + 4 = 64.
                while (readBits(1) == 1) {
                    if (shift == 60) {
                        // The last group: 4 bits fill the top of the 64-bit value.
                        yield value | ((long) readBits(4) << shift);
                    }
                    value |= (long) readBits(8) << shift;
                    shift += 8;
                }
                yield value;
            }
        };
    }

    /**
     * Reads a half precision float. Denormals are supported; infinities and NaNs are rejected as
     * malformed.
     */
    public float readF16() {
        int v = readBits(16);
        // The half sign bit 15 moves to the float sign bit 31.
        int sign = (v & 0x8000) << 16;
        // Both zeros return here, so -0 keeps its sign.
        if ((v & 0x7FFF) == 0) {
            return Float.intBitsToFloat(sign);
        }
        int mantissa = v & 0x3FF;
        int exponent = (v >>> 10) & 0x1F;
        if (exponent == 0x1F) {
            throw new MediaException.Malformed("infinite or NaN F16 value in a JPEG XL header");
        }
        if (exponent == 0) {
            // Denormal: mantissa * 2^-24.
            float value = (6.103515625e-5f) * (mantissa / 1024.0f);
            return sign != 0 ? -value : value;
        }
        // Rebias from 15 to 127 (add 112) and widen the 10-bit mantissa to 23 bits. 0x3C00:
        // exponent 15 gives 127 << 23, which is 1.0f.
        return Float.intBitsToFloat(sign | ((exponent + 112) << 23) | (mantissa << 13));
    }

    /**
     * Reads an {@code Enum}: a {@code U32(0, 0, 1, 0, 2, 4, 18, 6)}.
     */
    public int readEnum() {
        return readU32(0, 0, 1, 0, 2, 4, 18, 6);
    }

    /**
     * Skips the zero padding up to the next byte boundary (no-op when already aligned). Verifies
     * that padding bits read as zero.
     */
    public void zeroPadToByte() {
        // Bits to the next multiple of 8: at bit position 13 the pad is 3.
        int pad = (int) (-bitPosition() & 7);
        if (pad != 0 && readBits(pad) != 0) {
            throw new MediaException.Malformed("non-zero padding bits in a JPEG XL codestream");
        }
    }

    /**
     * Skips {@code count} bits.
     */
    public void skipBits(long count) {
        // count <= bits <= 64 here, so the int casts are exact.
        if (count <= bits) {
            buffer >>>= (int) count;
            bits -= (int) count;
            return;
        }
        // All buffered bits lie before position, so after dropping them the rest is skipped from
        // position in whole bytes. Unloaded bytes beyond the valid bits in buffer are discarded
        // too.
        long remaining = count - bits;
        buffer = 0;
        bits = 0;
        long bytes = remaining >>> 3;
        if (bytes > end - position) {
            // Left at the end so every later read also fails.
            position = end;
            throw truncated();
        }
        position += (int) bytes;
        int rest = (int) (remaining & 7);
        if (rest != 0) {
            // The sub-byte rest goes through the buffer, leaving the reader mid-byte.
            readBits(rest);
        }
    }

    /**
     * Current bit position relative to the start of the codestream.
     */
    public long bitPosition() {
        // position counts bytes already pulled into the buffer, so the unread buffered bits are
        // subtracted. 8 bytes pulled with 61 bits buffered gives bit 3.
        return (position - start) * 8L - bits;
    }

    /**
     * Bits left before the end of the available data, counting buffered ones.
     */
    public long remainingBits() {
        return (long) (end - position) * 8 + bits;
    }

    private static MediaException.Malformed truncated() {
        return new MediaException.Malformed("truncated JPEG XL codestream");
    }
}
