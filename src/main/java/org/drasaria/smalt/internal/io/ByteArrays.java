/*
 * Reads and writes 16-, 32- and 64-bit integers at any byte offset of an array through VarHandle
 * views fixed to big- or little-endian order. The unsigned readers widen their result so the top
 * bit is never read as a sign. Each access covers the whole width at the offset, whatever its
 * alignment, and throws IndexOutOfBoundsException if those bytes don't fit in the array.
 */
package org.drasaria.smalt.internal.io;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Reads and writes of fixed-width integers in byte arrays, in either byte order.
 */
public final class ByteArrays {

    /**
     * Built once at class load. Each view reads or writes its type's width in bytes at the given
     * offset.
     */
    private static final VarHandle SHORT_BE = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle SHORT_LE = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT_BE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle INT_LE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle LONG_BE = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle LONG_LE = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    public static int u16be(byte[] data, int offset) {
        // The cast gives a sign-extended short, and the mask undoes that: bytes FF FE read as -2,
        // then 0xFFFE, which is 65534.
        return (short) SHORT_BE.get(data, offset) & 0xFFFF;
    }

    public static int u16le(byte[] data, int offset) {
        return (short) SHORT_LE.get(data, offset) & 0xFFFF;
    }

    /**
     * Chooses the byte order per call, for formats whose order is set by a flag in the data.
     */
    public static int u16(byte[] data, int offset, boolean little) {
        return little ? u16le(data, offset) : u16be(data, offset);
    }

    public static long u32be(byte[] data, int offset) {
        // Bytes FF FF FF FF read as the int -1 and widen to 4294967295.
        return Integer.toUnsignedLong((int) INT_BE.get(data, offset));
    }

    public static long u32le(byte[] data, int offset) {
        return Integer.toUnsignedLong((int) INT_LE.get(data, offset));
    }

    public static long u32(byte[] data, int offset, boolean little) {
        return little ? u32le(data, offset) : u32be(data, offset);
    }

    public static int i32be(byte[] data, int offset) {
        return (int) INT_BE.get(data, offset);
    }

    public static int i32le(byte[] data, int offset) {
        return (int) INT_LE.get(data, offset);
    }

    public static long i64be(byte[] data, int offset) {
        return (long) LONG_BE.get(data, offset);
    }

    public static long i64le(byte[] data, int offset) {
        return (long) LONG_LE.get(data, offset);
    }

    public static void put16be(byte[] data, int offset, int value) {
        // Only the low 16 bits are kept, so a value of 0x12345 writes the bytes 23 45.
        SHORT_BE.set(data, offset, (short) value);
    }

    public static void put32be(byte[] data, int offset, int value) {
        INT_BE.set(data, offset, value);
    }

}
