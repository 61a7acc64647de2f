/*
 * Decodes a sample depth from the bit stream and turns raw samples into values in the nominal
 * range. read consumes a flag, a U32 depth and, for floats, a 4-bit exponent count, and rejects
 * layouts the later arithmetic cannot hold. The resulting record then serves scale for integer
 * samples and toFloat for float samples, whose shifts rely on the limits read enforces.
 */
package org.drasaria.smalt.image.jxl.internal.header;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The sample depth of the colour channels or of one extra channel.
 *
 * @param floatSample   Samples are floating point numbers stored as their bit patterns.
 * @param bitsPerSample The bits of one sample, sign, exponent and mantissa included for floats.
 * @param expBits       The exponent bits of a float sample, 0 for integer samples.
 */
public record BitDepth(boolean floatSample, int bitsPerSample, int expBits) {

    /** 8-bit integer samples, the depth an all-default header implies. */
    public static final BitDepth DEFAULT = new BitDepth(false, 8, 0);

    /** Reads the bit depth bundle. */
    public static BitDepth read(JxlBitReader br) {
        if (!br.readBool()) {
            // Integer samples: 8, 10, 12 or 1 to 64 bits, of which at most 31 are accepted.
            int bits = br.readU32(8, 0, 10, 0, 12, 0, 1, 6);
            // Refusing depths above 31 keeps every integer sample a non-negative int and keeps the
            // shift in scale in range.
            if (bits > 31) {
                throw new MediaException.Malformed("invalid JPEG XL integer sample depth " + bits);
            }
            return new BitDepth(false, bits, 0);
        }
        int bits = br.readU32(32, 0, 16, 0, 24, 0, 1, 6);
        // Exponent bits are stored minus one in 4 bits.
        int exp = 1 + br.readBits(4);
        // One bit is the sign, e.g. 16 bits with 5 exponent bits leave 10 mantissa bits.
        int mantissa = bits - exp - 1;
        // At most a binary32: 2 to 8 exponent bits and 2 to 23 mantissa bits.
        if (exp < 2 || exp > 8 || mantissa < 2 || mantissa > 23) {
            throw new MediaException.Malformed("invalid JPEG XL float sample depth " + bits + " with "
                    + exp + " exponent bits");
        }
        return new BitDepth(true, bits, exp);
    }

    /**
     * The factor that maps an integer sample to the nominal range 0 to 1, {@code 1 / (2^bits - 1)};
     * float samples are already in that range and keep a factor of 1.
     */
    public float scale() {
        // For 8 bits this gives 1 / 255, and the long shift keeps 31 bits from overflowing.
        return floatSample ? 1f : (float) (1.0 / ((1L << bitsPerSample) - 1));
    }

    /**
     * Reads a sample as the bit pattern of a float with {@link #expBits} exponent bits and the
     * remaining bits below the sign as mantissa, IEEE style: biased exponent, subnormals at
     * exponent 0, infinities and NaNs at the all-ones exponent. Bits above the sample are ignored.
     */
    public float toFloat(int sample) {
        // A binary32 layout matches the float's own bits, so no unpacking is needed.
        if (bitsPerSample == 32 && expBits == 8) {
            return Float.intBitsToFloat(sample);
        }
        int mantissaBits = bitsPerSample - expBits - 1;
        int expMax = (1 << expBits) - 1;
        // The bias is half the all-ones exponent, e.g. 5 exponent bits give expMax 31 and bias 15.
        int bias = expMax >> 1;
        boolean negative = ((sample >>> (bitsPerSample - 1)) & 1) != 0;
        // For the 16-bit sample 0x3C00 with 5 exponent bits the exponent is 15 and the mantissa 0,
        // so the normal branch gives scalb(1024, 15 - 15 - 10) = 1.
        int exp = (sample >>> mantissaBits) & expMax;
        int mantissa = sample & ((1 << mantissaBits) - 1);
        float magnitude;
        if (exp == expMax) {
            magnitude = mantissa == 0 ? Float.POSITIVE_INFINITY : Float.NaN;
        } else if (exp == 0) {
            // Subnormal: no implicit leading one, exponent as for the smallest normal.
            magnitude = Math.scalb((float) mantissa, 1 - bias - mantissaBits);
        } else {
            // At most 24 significant bits, so the float holds the mantissa exactly.
            magnitude = Math.scalb((float) ((1 << mantissaBits) | mantissa), exp - bias - mantissaBits);
        }
        return negative ? -magnitude : magnitude;
    }
}
