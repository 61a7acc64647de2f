/*
 * Converts one row of luma, chroma and optional alpha bytes into packed RGBA bytes with the
 * incubating Vector API, doing the inner part of the row in fixed-width vector steps and giving
 * the row edges to ScalarColorKernel. yuvToRgba picks one of four chroma layouts by mode, bounds
 * the vector range with vectorEnd, runs the matching loop (full, nearest, fancyH or fancyHV), then
 * has the scalar kernel fill the pixels before and after that range. grayToRgba splits a luma-only
 * row the same way. All lookup vectors, shuffles and the shared opaque alpha row are static
 * constants built once at class load and only read afterwards.
 */
package org.drasaria.smalt.image.ops;

import java.util.Arrays;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.IntVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorShape;
import jdk.incubator.vector.VectorShuffle;
import jdk.incubator.vector.VectorSpecies;

/**
 * Each vector step handles LANES pixels: it loads 8 samples per plane, widens the first LANES of
 * them to ints, computes fixed-point RGB and stores 4 * LANES bytes.
 */
final class VectorColorKernel implements ColorKernel {

    /**
     * Picks 8 int lanes when the platform prefers vectors of at least 256 bits, otherwise 4 lanes;
     * LANES follows from this choice and sets the step of every loop.
     */
    private static final VectorSpecies<Integer> INT_SPECIES = IntVector.SPECIES_PREFERRED.vectorBitSize() >= 256
            ? IntVector.SPECIES_256 : IntVector.SPECIES_128;
    private static final int LANES = INT_SPECIES.length();
    /**
     * Sample loads always read 8 bytes, even with 4 int lanes, where only the first 4 widened
     * bytes are used; this is why every vector range keeps each load start at least 8 bytes before
     * the end of its plane.
     */
    private static final VectorSpecies<Byte> BYTE_SAMPLE_SPECIES = ByteVector.SPECIES_64;
    /**
     * Same bit size as INT_SPECIES, so reinterpreting one packed int vector yields exactly 4 *
     * LANES bytes, one RGBA quad per pixel.
     */
    private static final VectorSpecies<Byte> BYTE_PIXEL_SPECIES = VectorSpecies.of(byte.class,
            VectorShape.forBitSize(INT_SPECIES.vectorBitSize()));
    /**
     * These Class objects are used with cast to give each intermediate result its exact vector
     * type; cast returns the same object after a type check, so values are unchanged.
     */
    private static final Class<IntVector> INT_VECTOR = vectorClass(INT_SPECIES);
    private static final Class<ByteVector> SAMPLE_VECTOR = vectorClass(BYTE_SAMPLE_SPECIES);
    private static final Class<ByteVector> PIXEL_VECTOR = vectorClass(BYTE_PIXEL_SPECIES);
    /**
     * Lane j takes chroma lane j/2, so with 8 lanes the sources are 0,0,1,1,2,2,3,3 and each
     * chroma sample serves two neighbouring pixels.
     */
    private static final VectorShuffle<Integer> DUPLICATE = shuffle(0);
    /**
     * Lane j takes lane j/2 + 1 (1,1,2,2,...); the chroma loads in fancyH and fancyHV start one
     * sample before the one co-sited with the first pixel, so the +1 lands on each pixel's
     * co-sited sample.
     */
    private static final VectorShuffle<Integer> CENTER = shuffle(1);
    /**
     * Even lanes take lane j/2, the sample left of their co-sited one, and odd lanes take j/2 + 2,
     * the sample to its right; with 8 lanes the sources are 0,2,1,3,2,4,3,5.
     */
    private static final VectorShuffle<Integer> NEIGHBOR = shuffle(2);
    private static final VectorShuffle<Integer> EVEN = shuffle(3);
    private static final VectorShuffle<Integer> ODD = shuffle(4);
    private static final VectorMask<Integer> HIGH_HALF = VectorMask.fromLong(INT_SPECIES,
            ((1L << LANES) - 1) & ~((1L << (LANES / 2)) - 1));
    /**
     * Rounding added before the >> 2 in fancyH: 1 for even pixels, 2 for odd ones, so center 100
     * and neighbor 102 give (300+102+1)>>2 = 100 on an even pixel and (300+102+2)>>2 = 101 on an
     * odd one.
     */
    private static final IntVector BIAS_H = IntVector.fromArray(INT_SPECIES, pattern(1, 2), 0);
    /**
     * Rounding added before the >> 4 in fancyHV, whose weights sum to 16: 8 for even pixels and 7
     * for odd ones.
     */
    private static final IntVector BIAS_HV = IntVector.fromArray(INT_SPECIES, pattern(8, 7), 0);
    private static final IntVector ZERO = IntVector.zero(INT_SPECIES);
    private static final IntVector MAX_SAMPLE = IntVector.broadcast(INT_SPECIES, 0xff);
    private static final IntVector LOW_BYTE = IntVector.broadcast(INT_SPECIES, 0x00ff);
    private static final IntVector LOW_HALF = IntVector.broadcast(INT_SPECIES, 0xffff);
    private static final IntVector RED_BLUE = IntVector.broadcast(INT_SPECIES, 0x00ff00ff);
    /**
     * Multiplying a gray value of 0..255 by this copies it into bytes 0, 1 and 2 without carries,
     * e.g. 0x7f * 0x00010101 = 0x007f7f7f.
     */
    private static final IntVector GRAY_BYTES = IntVector.broadcast(INT_SPECIES, 0x00010101);
    /**
     * Shared all-0xff row read as alpha when the caller passes none; alphaSource uses it only when
     * it holds width + 8 bytes, more than any alpha load reaches.
     */
    private static final byte[] OPAQUE = opaque(16_400);
    /**
     * Handles non-standard matrices, the row edges and rows too short for a single vector step.
     */
    private static final ScalarColorKernel SCALAR = new ScalarColorKernel();

    private VectorColorKernel() {
    }

    static ColorKernel create() {
        return new VectorColorKernel();
    }

    @SuppressWarnings("unchecked")
    private static <E, V> Class<V> vectorClass(VectorSpecies<E> species) {
        return (Class<V>) species.vectorType();
    }

    /**
     * Builds a lane permutation from the index rule chosen by kind; for kinds 0 to 2 the largest
     * index is LANES/2 + 1, i.e. 3 with 4 lanes and 5 with 8, so every index stays in range.
     */
    private static VectorShuffle<Integer> shuffle(int kind) {
        int[] indexes = new int[LANES];
        for (int j = 0; j < LANES; j++) {
            int source;
            switch (kind) {
                case 0 -> source = j / 2;
                case 1 -> source = j / 2 + 1;
                case 2 -> source = (j & 1) == 0 ? j / 2 : j / 2 + 2;
                case 3 -> source = (2 * j) % LANES;
                default -> source = (2 * j + 1) % LANES;
            }
            indexes[j] = source;
        }
        return VectorShuffle.fromArray(INT_SPECIES, indexes, 0);
    }

    /**
     * Alternating lane values starting with even at lane 0, e.g. pattern(1, 2) with 4 lanes gives
     * 1,2,1,2; this gives even and odd pixels different rounding.
     */
    private static int[] pattern(int even, int odd) {
        int[] values = new int[LANES];
        for (int j = 0; j < LANES; j++) {
            values[j] = (j & 1) == 0 ? even : odd;
        }
        return values;
    }

    private static byte[] opaque(int length) {
        byte[] row = new byte[length];
        Arrays.fill(row, (byte) 0xff);
        return row;
    }

    /**
     * Returns the caller's alpha plane, or an opaque row when alpha is null; callers pair that
     * fallback with offset 0 because it starts at its own index 0.
     */
    private static byte[] alphaSource(byte[] alpha, int width) {
        if (alpha != null) {
            return alpha;
        }
        // Only rows wider than 16,392 pixels need a fresh opaque row per call.
        return width + 8 <= OPAQUE.length ? OPAQUE : opaque(width + 8);
    }

    /**
     * Returns the exclusive end of a loop stepping by LANES from start, chosen so the last step
     * begins at or before lastStart; returns start, giving no steps, when lastStart < start.
     * Callers pass as lastStart the largest pixel at which every 8-byte load still fits.
     */
    private static int vectorEnd(int start, int lastStart) {
        if (lastStart < start) {
            return start;
        }
        // Example with 8 lanes: start 2 and lastStart 20 give 2 + (18/8 + 1) * 8 = 26, so steps
        // begin at 2, 10 and 18, all at or below 20, and pixels 2..25 are vectorized.
        return start + (((lastStart - start) / LANES) + 1) * LANES;
    }

    /**
     * Converts one row of width pixels: mode 0 reads one chroma sample per pixel, mode 1 repeats
     * each chroma sample for two pixels, mode 2 blends each pixel's chroma with a horizontal
     * neighbor, and mode 3 also blends with the chroma row at farOff. With m.standard true, any
     * other mode throws before any pixel is written.
     */
    @Override
    public void yuvToRgba(byte[] y, int yOff, byte[] u, byte[] v, int cOff, int farOff, byte[] alpha,
                          int aOff, byte[] dst, int dOff, int width, int mode, ColorMatrix m) {
        // The vector loops read only ir[0], ir[2], ig[1], ig[2], ib[1] and ik[], so a matrix with
        // standard false sends the whole row to the scalar path.
        if (!m.standard) {
            SCALAR.yuvToRgbaRange(y, yOff, u, v, cOff, farOff, alpha, aOff, dst, dOff, width, mode, m,
                    0, width);
            return;
        }

        // Chroma samples per row, rounded up: width 7 gives 4.
        int chromaWidth = (width + 1) >> 1;
        byte[] alphaBytes = alphaSource(alpha, width);
        // Offset 0 pairs with the opaque fallback row; the scalar calls below still receive the
        // caller's alpha and aOff.
        int alphaOffset = alpha == null ? 0 : aOff;
        int start;
        int end;
        switch (mode) {
            case 0 -> {
                start = 0;
                // Each step loads 8 bytes of luma, chroma and alpha at x, so the last start is
                // width - 8.
                end = vectorEnd(0, width - 8);
                full(y, yOff, u, v, cOff, alphaBytes, alphaOffset, dst, dOff, m, end);
            }
            case 1 -> {
                start = 0;
                // Chroma is read at x/2 and needs 8 bytes there, so x/2 must stay at or below
                // chromaWidth - 8; width 40 gives chromaWidth 20 and limit min(32, 24) = 24.
                end = vectorEnd(0, Math.min(width - 8, 2 * (chromaWidth - 8)));
                nearest(y, yOff, u, v, cOff, alphaBytes, alphaOffset, dst, dOff, m, end);
            }
            case 2 -> {
                start = 2;
                // Starts at pixel 2 because pixel 0 would need chroma index -1 as its left
                // neighbor; chroma loads begin at x/2 - 1, and x/2 - 1 + 8 <= chromaWidth gives x
                // <= 2 * (chromaWidth - 7).
                end = vectorEnd(2, Math.min(width - 8, 2 * (chromaWidth - 7)));
                fancyH(y, yOff, u, v, cOff, alphaBytes, alphaOffset, dst, dOff, m, end);
            }
            case 3 -> {
                start = 2;
                // Same bounds as mode 2; the far chroma row is read at the same indexes as the
                // near one.
                end = vectorEnd(2, Math.min(width - 8, 2 * (chromaWidth - 7)));
                fancyHV(y, yOff, u, v, cOff, farOff, alphaBytes, alphaOffset, dst, dOff, m, end);
            }
            default -> throw new IllegalArgumentException("unknown chroma mode " + mode);
        }
        // end equals start only when no whole vector step fits, e.g. width below 8 in modes 0 and
        // 1; the loop above then ran zero times and the scalar kernel converts the whole row.
        if (end <= start) {
            SCALAR.yuvToRgbaRange(y, yOff, u, v, cOff, farOff, alpha, aOff, dst, dOff, width, mode, m,
                    0, width);
            return;
        }
        // The scalar kernel fills the head 0..start (empty in modes 0 and 1, pixels 0 and 1 in
        // modes 2 and 3) and then the tail end..width, which the vector loop left unwritten.
        SCALAR.yuvToRgbaRange(y, yOff, u, v, cOff, farOff, alpha, aOff, dst, dOff, width, mode, m,
                0, start);
        SCALAR.yuvToRgbaRange(y, yOff, u, v, cOff, farOff, alpha, aOff, dst, dOff, width, mode, m,
                end, width);
    }

    /**
     * Mode 0, one chroma sample per pixel at cOff + x. Each step computes R = Y*ir0 + Cr*ir2 +
     * ik0, G = Y*ir0 + Cb*ig1 + Cr*ig2 + ik1 and B = Y*ir0 + Cb*ib1 + ik2 in fixed point with 16
     * fractional bits, then shifts right 16 and clamps to 0..255.
     */
    private static void full(byte[] y, int yOff, byte[] u, byte[] v, int cOff, byte[] alpha,
                             int aOff, byte[] dst, int dOff, ColorMatrix m, int end) {
        IntVector ir0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[0]));
        IntVector ir2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[2]));
        IntVector ig1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[1]));
        IntVector ig2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[2]));
        IntVector ib1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ib[1]));
        IntVector ik0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[0]));
        IntVector ik1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[1]));
        IntVector ik2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[2]));

        for (int x = 0; x < end; x += LANES) {
            // Zero-extension keeps samples in 0..255; sign extension would turn bytes above 0x7f
            // into negatives.
            IntVector luma = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, y, yOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector cb = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, u, cOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector cr = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, v, cOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            // alpha is never null here, since yuvToRgba passes the opaque row in its place.
            IntVector opacity = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, alpha, aOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            // Luma term shared by all three channels.
            IntVector scaled = luma.lanewise(VectorOperators.MUL, ir0);
            // ASHR floors negative sums before the clamp: a sum of -70000 becomes -2 and then 0,
            // and 17,000,000 becomes 259 and then 255.
            IntVector red = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ir2))
                            .lanewise(VectorOperators.ADD, ik0))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector green = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ig1))
                            .lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ig2))
                            .lanewise(VectorOperators.ADD, ik1))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector blue = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ib1))
                            .lanewise(VectorOperators.ADD, ik2))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            // Red fills bits 0-7, green 8-15, blue 16-23 and alpha 24-31; each channel is already
            // within 0..255, so the ORs never overlap.
            IntVector packed = red.lanewise(VectorOperators.OR, INT_VECTOR.cast(green).lanewise(VectorOperators.LSHL, 8))
                    .lanewise(VectorOperators.OR, INT_VECTOR.cast(blue).lanewise(VectorOperators.LSHL, 16))
                    .lanewise(VectorOperators.OR, opacity.lanewise(VectorOperators.LSHL, 24));
            // The Vector API reinterprets lanes in little-endian byte order, so each int is stored
            // as the bytes R, G, B, A at dst[dOff + 4 * pixel].
            PIXEL_VECTOR.cast(INT_VECTOR.cast(packed).reinterpretShape(BYTE_PIXEL_SPECIES, 0))
                    .intoArray(dst, dOff + 4 * x);
        }
    }

    /**
     * Mode 1: same color math as full, but chroma is loaded at cOff + x/2 and only chroma lanes 0
     * to LANES/2 - 1 are used, each duplicated across a pixel pair.
     */
    private static void nearest(byte[] y, int yOff, byte[] u, byte[] v, int cOff, byte[] alpha,
                                int aOff, byte[] dst, int dOff, ColorMatrix m, int end) {
        IntVector ir0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[0]));
        IntVector ir2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[2]));
        IntVector ig1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[1]));
        IntVector ig2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[2]));
        IntVector ib1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ib[1]));
        IntVector ik0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[0]));
        IntVector ik1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[1]));
        IntVector ik2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[2]));

        for (int x = 0; x < end; x += LANES) {
            // x steps from 0 by an even LANES, so x/2 is exact and pixel x + j uses chroma sample
            // x/2 + j/2.
            int chromaIndex = cOff + (x >> 1);
            IntVector luma = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, y, yOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector cb = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, u, chromaIndex))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0))
                    .rearrange(DUPLICATE);
            IntVector cr = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, v, chromaIndex))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0))
                    .rearrange(DUPLICATE);
            IntVector opacity = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, alpha, aOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector scaled = luma.lanewise(VectorOperators.MUL, ir0);
            IntVector red = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ir2))
                            .lanewise(VectorOperators.ADD, ik0))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector green = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ig1))
                            .lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ig2))
                            .lanewise(VectorOperators.ADD, ik1))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector blue = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ib1))
                            .lanewise(VectorOperators.ADD, ik2))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector packed = red.lanewise(VectorOperators.OR, INT_VECTOR.cast(green).lanewise(VectorOperators.LSHL, 8))
                    .lanewise(VectorOperators.OR, INT_VECTOR.cast(blue).lanewise(VectorOperators.LSHL, 16))
                    .lanewise(VectorOperators.OR, opacity.lanewise(VectorOperators.LSHL, 24));
            PIXEL_VECTOR.cast(INT_VECTOR.cast(packed).reinterpretShape(BYTE_PIXEL_SPECIES, 0))
                    .intoArray(dst, dOff + 4 * x);
        }
    }

    /**
     * Mode 2: each pixel's chroma is (3 * co-sited sample + neighbor + rounding) >> 2, taking the
     * left neighbor for even pixels and the right one for odd pixels.
     */
    private static void fancyH(byte[] y, int yOff, byte[] u, byte[] v, int cOff, byte[] alpha,
                               int aOff, byte[] dst, int dOff, ColorMatrix m, int end) {
        IntVector ir0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[0]));
        IntVector ir2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[2]));
        IntVector ig1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[1]));
        IntVector ig2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[2]));
        IntVector ib1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ib[1]));
        IntVector ik0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[0]));
        IntVector ik1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[1]));
        IntVector ik2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[2]));

        for (int x = 2; x < end; x += LANES) {
            // One sample before pixel x's co-sited chroma, so lane 0 holds its left neighbor; x is
            // always even here, being 2 plus multiples of LANES.
            int chromaIndex = cOff + (x >> 1) - 1;
            IntVector su = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, u, chromaIndex))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector sv = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, v, chromaIndex))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector centerU = su.rearrange(CENTER);
            IntVector centerV = sv.rearrange(CENTER);
            // centerU + (centerU << 1) is 3 * center; with su = 90, 100, 110 at lanes 0..2, pixel
            // x gives (300+90+1)>>2 = 97 and pixel x+1 gives (300+110+2)>>2 = 103.
            IntVector cb = INT_VECTOR.cast(centerU.lanewise(VectorOperators.ADD,
                            INT_VECTOR.cast(centerU).lanewise(VectorOperators.LSHL, 1))
                            .lanewise(VectorOperators.ADD, su.rearrange(NEIGHBOR))
                            .lanewise(VectorOperators.ADD, BIAS_H))
                    .lanewise(VectorOperators.ASHR, 2);
            IntVector cr = INT_VECTOR.cast(centerV.lanewise(VectorOperators.ADD,
                            INT_VECTOR.cast(centerV).lanewise(VectorOperators.LSHL, 1))
                            .lanewise(VectorOperators.ADD, sv.rearrange(NEIGHBOR))
                            .lanewise(VectorOperators.ADD, BIAS_H))
                    .lanewise(VectorOperators.ASHR, 2);
            // Luma and alpha are read at x exactly as in full mode; only chroma is resampled.
            IntVector luma = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, y, yOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector opacity = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, alpha, aOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector scaled = luma.lanewise(VectorOperators.MUL, ir0);
            IntVector red = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ir2))
                            .lanewise(VectorOperators.ADD, ik0))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector green = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ig1))
                            .lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ig2))
                            .lanewise(VectorOperators.ADD, ik1))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector blue = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ib1))
                            .lanewise(VectorOperators.ADD, ik2))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector packed = red.lanewise(VectorOperators.OR, INT_VECTOR.cast(green).lanewise(VectorOperators.LSHL, 8))
                    .lanewise(VectorOperators.OR, INT_VECTOR.cast(blue).lanewise(VectorOperators.LSHL, 16))
                    .lanewise(VectorOperators.OR, opacity.lanewise(VectorOperators.LSHL, 24));
            PIXEL_VECTOR.cast(INT_VECTOR.cast(packed).reinterpretShape(BYTE_PIXEL_SPECIES, 0))
                    .intoArray(dst, dOff + 4 * x);
        }
    }

    /**
     * Mode 3: first blends vertically, 3 * the row at cOff plus the row at farOff, then blends
     * those sums horizontally as fancyH does, giving weights 9, 3, 3 and 1 that sum to 16, hence
     * BIAS_HV and >> 4.
     */
    private static void fancyHV(byte[] y, int yOff, byte[] u, byte[] v, int cOff, int farOff,
                                byte[] alpha, int aOff, byte[] dst, int dOff, ColorMatrix m, int end) {
        IntVector ir0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[0]));
        IntVector ir2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ir[2]));
        IntVector ig1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[1]));
        IntVector ig2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ig[2]));
        IntVector ib1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ib[1]));
        IntVector ik0 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[0]));
        IntVector ik1 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[1]));
        IntVector ik2 = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.ik[2]));

        for (int x = 2; x < end; x += LANES) {
            // Relative index, unlike fancyH, because it is added to both cOff and farOff; farOff
            // addresses the second chroma row within the same u and v arrays.
            int chromaIndex = (x >> 1) - 1;
            IntVector nearU = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, u, cOff + chromaIndex))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector nearV = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, v, cOff + chromaIndex))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            // Vertical sums range over 0..1020, so the horizontal step peaks at 3*1020 + 1020 + 8
            // = 4088, which >> 4 gives 255, far from int overflow.
            IntVector su = nearU.lanewise(VectorOperators.ADD, nearU.lanewise(VectorOperators.LSHL, 1))
                    .lanewise(VectorOperators.ADD, INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, u, farOff + chromaIndex))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0)));
            IntVector sv = nearV.lanewise(VectorOperators.ADD, nearV.lanewise(VectorOperators.LSHL, 1))
                    .lanewise(VectorOperators.ADD, INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, v, farOff + chromaIndex))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0)));
            IntVector centerU = su.rearrange(CENTER);
            IntVector centerV = sv.rearrange(CENTER);
            // Near row 100 and far row 120 everywhere give su = 420 and cb = (1260+420+8)>>4 =
            // 105.
            IntVector cb = INT_VECTOR.cast(centerU.lanewise(VectorOperators.ADD,
                            INT_VECTOR.cast(centerU).lanewise(VectorOperators.LSHL, 1))
                            .lanewise(VectorOperators.ADD, su.rearrange(NEIGHBOR))
                            .lanewise(VectorOperators.ADD, BIAS_HV))
                    .lanewise(VectorOperators.ASHR, 4);
            IntVector cr = INT_VECTOR.cast(centerV.lanewise(VectorOperators.ADD,
                            INT_VECTOR.cast(centerV).lanewise(VectorOperators.LSHL, 1))
                            .lanewise(VectorOperators.ADD, sv.rearrange(NEIGHBOR))
                            .lanewise(VectorOperators.ADD, BIAS_HV))
                    .lanewise(VectorOperators.ASHR, 4);
            IntVector luma = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, y, yOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector opacity = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, alpha, aOff + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector scaled = luma.lanewise(VectorOperators.MUL, ir0);
            IntVector red = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ir2))
                            .lanewise(VectorOperators.ADD, ik0))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector green = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ig1))
                            .lanewise(VectorOperators.ADD, cr.lanewise(VectorOperators.MUL, ig2))
                            .lanewise(VectorOperators.ADD, ik1))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector blue = INT_VECTOR.cast(scaled.lanewise(VectorOperators.ADD, cb.lanewise(VectorOperators.MUL, ib1))
                            .lanewise(VectorOperators.ADD, ik2))
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector packed = red.lanewise(VectorOperators.OR, INT_VECTOR.cast(green).lanewise(VectorOperators.LSHL, 8))
                    .lanewise(VectorOperators.OR, INT_VECTOR.cast(blue).lanewise(VectorOperators.LSHL, 16))
                    .lanewise(VectorOperators.OR, opacity.lanewise(VectorOperators.LSHL, 24));
            PIXEL_VECTOR.cast(INT_VECTOR.cast(packed).reinterpretShape(BYTE_PIXEL_SPECIES, 0))
                    .intoArray(dst, dOff + 4 * x);
        }
    }

    /**
     * Luma-only conversion: clamp((Y * grayScale + grayConstant) >> 16) is written to R, G and B,
     * with alpha from the plane or 0xff.
     */
    @Override
    public void grayToRgba(byte[] y, int yOff, byte[] alpha, int aOff, byte[] dst,
                           int dOff, int width, ColorMatrix m) {
        // Width below 8 gives end 0, so the loop is skipped and the scalar call below converts the
        // whole row.
        int end = vectorEnd(0, width - 8);
        byte[] alphaBytes = alphaSource(alpha, width);
        int alphaOffset = alpha == null ? 0 : aOff;
        IntVector scale = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.grayScale));
        IntVector constant = INT_VECTOR.cast(IntVector.broadcast(INT_SPECIES, m.grayConstant));

        for (int x = 0; x < end; x += LANES) {
            IntVector gray = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, y, yOff + x))
                            .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0))
                    .lanewise(VectorOperators.MUL, scale)
                    .lanewise(VectorOperators.ADD, constant)
                    .lanewise(VectorOperators.ASHR, 16)
                    .lanewise(VectorOperators.MAX, ZERO).lanewise(VectorOperators.MIN, MAX_SAMPLE);
            IntVector opacity = INT_VECTOR.cast(SAMPLE_VECTOR.cast(ByteVector.fromArray(BYTE_SAMPLE_SPECIES, alphaBytes, alphaOffset + x))
                    .convertShape(VectorOperators.ZERO_EXTEND_B2I, INT_SPECIES, 0));
            IntVector packed = gray.lanewise(VectorOperators.MUL, GRAY_BYTES)
                    .lanewise(VectorOperators.OR, opacity.lanewise(VectorOperators.LSHL, 24));
            PIXEL_VECTOR.cast(INT_VECTOR.cast(packed).reinterpretShape(BYTE_PIXEL_SPECIES, 0))
                    .intoArray(dst, dOff + 4 * x);
        }
        // Converts pixels end..width, which the loop left unwritten; it receives the caller's
        // alpha, not the opaque fallback.
        SCALAR.grayToRgbaRange(y, yOff, alpha, aOff, dst, dOff, m, end, width);
    }
}
