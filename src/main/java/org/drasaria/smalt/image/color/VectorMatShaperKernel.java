/*
 * Converts up to 64 three-byte pixels in three passes: each channel byte goes through its input
 * table, the three shaped values are multiplied by a 3x3 fixed-point matrix plus an offset, and
 * each result indexes a byte output table. The matrix pass runs on integer vectors over whole
 * groups of L pixels, and a scalar loop repeats the same arithmetic for the rest, so both give
 * identical results. The passes hand data to each other only through the caller's scratch buffer.
 */
package org.drasaria.smalt.image.color;

import jdk.incubator.vector.IntVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

final class VectorMatShaperKernel implements MatShaperKernel {

    /**
     * 256-bit vectors, 8 int lanes, when the platform prefers at least that width, otherwise
     * 128-bit, 4 lanes.
     */
    private static final VectorSpecies<Integer> I = IntVector.SPECIES_PREFERRED.vectorBitSize() >= 256
            ? IntVector.SPECIES_256 : IntVector.SPECIES_128;
    private static final int L = I.length();

    /**
     * INT_VECTOR.cast is a checked cast to the species' concrete vector class and leaves every
     * value unchanged.
     */
    private static final Class<IntVector> INT_VECTOR = vectorClass(I);

    private VectorMatShaperKernel() {
    }

    static MatShaperKernel create() {
        return new VectorMatShaperKernel();
    }

    private static <E, V> Class<V> vectorClass(VectorSpecies<E> species) {
        return (Class<V>) species.vectorType();
    }

    /**
     * buffer is scratch space of six 64-entry planes. Planes 0, 64 and 128 hold the shaped red, green
     * and blue inputs, and 192, 256 and 320 hold the matrix results. So count must not exceed 64,
     * and buffer needs 384 entries.
     */
    @Override
    public void apply(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride,
                      int count, Tables t, int[] buffer) {
        int[] red = t.red();
        int[] green = t.green();
        int[] blue = t.blue();

        // Each pixel is three consecutive channel bytes, srcStride apart, read unsigned as indexes
        // 0 to 255.
        int s = srcOffset;
        for (int i = 0; i < count; i++) {
            buffer[i] = red[src[s] & 0xFF];
            buffer[64 + i] = green[src[s + 1] & 0xFF];
            buffer[128 + i] = blue[src[s + 2] & 0xFF];
            s += srcStride;
        }

        // matrix is row-major with 14 fractional bits, so 16384 stands for 1.0; offset is added on
        // the same scale.
        int[] m = t.matrix();
        int[] o = t.offset();

        IntVector m00 = INT_VECTOR.cast(IntVector.broadcast(I, m[0]));
        IntVector m01 = INT_VECTOR.cast(IntVector.broadcast(I, m[1]));
        IntVector m02 = INT_VECTOR.cast(IntVector.broadcast(I, m[2]));
        IntVector m10 = INT_VECTOR.cast(IntVector.broadcast(I, m[3]));
        IntVector m11 = INT_VECTOR.cast(IntVector.broadcast(I, m[4]));
        IntVector m12 = INT_VECTOR.cast(IntVector.broadcast(I, m[5]));
        IntVector m20 = INT_VECTOR.cast(IntVector.broadcast(I, m[6]));
        IntVector m21 = INT_VECTOR.cast(IntVector.broadcast(I, m[7]));
        IntVector m22 = INT_VECTOR.cast(IntVector.broadcast(I, m[8]));

        // 0x2000 is half of 2^14, folded in so the shift by 14 rounds to nearest. Example: m00 =
        // 16384 with other coefficients and offset 0 maps x = 10000 to (163840000 + 8192) >> 14 =
        // 10000.
        IntVector k0 = INT_VECTOR.cast(IntVector.broadcast(I, o[0] + 0x2000));
        IntVector k1 = INT_VECTOR.cast(IntVector.broadcast(I, o[1] + 0x2000));
        IntVector k2 = INT_VECTOR.cast(IntVector.broadcast(I, o[2] + 0x2000));

        IntVector zero = INT_VECTOR.cast(IntVector.zero(I));
        // Results are clamped to 0..16384, so each output table needs 16385 entries.
        IntVector limit = INT_VECTOR.cast(IntVector.broadcast(I, 16384));

        // count rounded down to a multiple of L; count 61 with 8 lanes gives 56 vector pixels and
        // a 5-pixel tail.
        int bound = count - count % L;
        for (int i = 0; i < bound; i += L) {
            IntVector x = INT_VECTOR.cast(IntVector.fromArray(I, buffer, i));
            IntVector y = INT_VECTOR.cast(IntVector.fromArray(I, buffer, 64 + i));
            IntVector z = INT_VECTOR.cast(IntVector.fromArray(I, buffer, 128 + i));

            // ASHR keeps the sign, so a negative sum stays negative until MAX with zero clamps it.
            IntVector l0 = INT_VECTOR.cast(x.lanewise(VectorOperators.MUL, m00)
                            .lanewise(VectorOperators.ADD, y.lanewise(VectorOperators.MUL, m01))
                            .lanewise(VectorOperators.ADD, z.lanewise(VectorOperators.MUL, m02))
                            .lanewise(VectorOperators.ADD, k0))
                    .lanewise(VectorOperators.ASHR, 14)
                    .lanewise(VectorOperators.MAX, zero)
                    .lanewise(VectorOperators.MIN, limit);
            IntVector l1 = INT_VECTOR.cast(x.lanewise(VectorOperators.MUL, m10)
                            .lanewise(VectorOperators.ADD, y.lanewise(VectorOperators.MUL, m11))
                            .lanewise(VectorOperators.ADD, z.lanewise(VectorOperators.MUL, m12))
                            .lanewise(VectorOperators.ADD, k1))
                    .lanewise(VectorOperators.ASHR, 14)
                    .lanewise(VectorOperators.MAX, zero)
                    .lanewise(VectorOperators.MIN, limit);
            IntVector l2 = INT_VECTOR.cast(x.lanewise(VectorOperators.MUL, m20)
                            .lanewise(VectorOperators.ADD, y.lanewise(VectorOperators.MUL, m21))
                            .lanewise(VectorOperators.ADD, z.lanewise(VectorOperators.MUL, m22))
                            .lanewise(VectorOperators.ADD, k2))
                    .lanewise(VectorOperators.ASHR, 14)
                    .lanewise(VectorOperators.MAX, zero)
                    .lanewise(VectorOperators.MIN, limit);

            INT_VECTOR.cast(l0).intoArray(buffer, 192 + i);
            INT_VECTOR.cast(l1).intoArray(buffer, 256 + i);
            INT_VECTOR.cast(l2).intoArray(buffer, 320 + i);
        }

        // Same arithmetic as the vector loop, for the pixels left over.
        for (int i = bound; i < count; i++) {
            int x = buffer[i];
            int y = buffer[64 + i];
            int z = buffer[128 + i];
            buffer[192 + i] = Math.min(Math.max((m[0] * x + m[1] * y + m[2] * z + o[0] + 0x2000) >> 14, 0), 16384);
            buffer[256 + i] = Math.min(Math.max((m[3] * x + m[4] * y + m[5] * z + o[1] + 0x2000) >> 14, 0), 16384);
            buffer[320 + i] = Math.min(Math.max((m[6] * x + m[7] * y + m[8] * z + o[2] + 0x2000) >> 14, 0), 16384);
        }

        byte[] rt = t.redOut();
        byte[] gt = t.greenOut();
        byte[] bt = t.blueOut();
        // Writes three bytes per pixel at dstStride spacing; any other bytes of a destination
        // pixel are left untouched.
        int d = dstOffset;
        for (int i = 0; i < count; i++) {
            dst[d] = rt[buffer[192 + i]];
            dst[d + 1] = gt[buffer[256 + i]];
            dst[d + 2] = bt[buffer[320 + i]];
            d += dstStride;
        }
    }
}
