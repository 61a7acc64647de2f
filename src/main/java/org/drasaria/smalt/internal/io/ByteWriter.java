/*
 * Appends big-endian integers and byte ranges to an array that grows on demand. The size counts
 * the bytes written so far. The buffer() method gives the live array, whose bytes past size are
 * not data and which is replaced whenever it grows. The toByteArray method returns a copy trimmed
 * to size.
 */
package org.drasaria.smalt.internal.io;

import java.util.Arrays;

/**
 * A growable byte buffer for building headers.
 */
public final class ByteWriter {

    private byte[] buffer;

    private int size;

    private final int[] open = new int[16];

    public ByteWriter(int initialCapacity) {
        buffer = new byte[Math.max(16, initialCapacity)];
    }

    public int size() {
        return size;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    public byte[] buffer() {
        return buffer;
    }

    private void ensure(int extra) {
        // The sum is taken in long so that a large extra can't wrap to a negative int.
        long needed = (long) size + extra;
        if (needed > buffer.length) {
            // Stay below the largest array size the VM allows
            if (needed > Integer.MAX_VALUE - 8) {
                throw new IllegalStateException("header larger than " + (Integer.MAX_VALUE - 8) + " bytes");
            }
            // Doubles the array, or grows it to exactly what is needed if that is more. With 16
            // bytes, size 14 and 4 more bytes needed, the array becomes 32.
            buffer = Arrays.copyOf(buffer, (int) Math.max(needed, Math.min(Integer.MAX_VALUE - 8, 2L * buffer.length)));
        }
    }

    public void u32be(long value) {
        ensure(4);
        // Writes the low 32 bits, most significant byte first. Any higher bits of the value are
        // dropped.
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[size++] = (byte) (value >>> shift);
        }
    }

    public void bytes(byte[] data) {
        bytes(data, 0, data.length);
    }

    public void bytes(byte[] data, int offset, int length) {
        // Space is ensured first. A bad range then throws in arraycopy, before size changes.
        ensure(length);
        System.arraycopy(data, offset, buffer, size, length);
        size += length;
    }

}
