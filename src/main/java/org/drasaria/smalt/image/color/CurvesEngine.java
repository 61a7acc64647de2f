package org.drasaria.smalt.image.color;

/**
 * Executes a pipeline reduced to per-channel curves, through a lookup table with
 * one entry per possible value for each channel.
 */
final class CurvesEngine implements ColorEngine {

    // Exactly one of these is non-null, matching the pixel type of the transform.
    private final byte[][] tables8;
    private final char[][] tables16;

    private CurvesEngine(byte[][] tables8, char[][] tables16) {
        this.tables8 = tables8;
        this.tables16 = tables16;
    }

    /**
     * Summarises a curves-only pipeline as one tabulated curve per channel, by
     * sampling it along a ramp of equal channel values.
     */
    static ToneCurve[] compose(Pipeline pipeline) {
        // The output buffer is sized by the input count, so the pipeline must have as many outputs
        // as inputs.
        final int channels = pipeline.inputs();

        // Every channel gets the same input value; each output is recorded as a word.
        int probes = 4096;
        // Probe i feeds i / 4095, so the ramp hits 0.0 and 1.0 exactly; for example, probe 2048
        // feeds about 0.50012.
        int[][] sampled = new int[channels][probes];
        float[] in = new float[channels];
        float[] out = new float[channels];
        for (int i = 0; i < probes; i++) {
            for (int c = 0; c < channels; c++)
                in[c] = (float) (i / 4095.0);
            pipeline.evaluate(in, out);
            for (int c = 0; c < channels; c++)
                sampled[c][i] = ColorMath.saturateWord(out[c] * 65535.0);
        }

        ToneCurve[] result = new ToneCurve[channels];
        for (int c = 0; c < channels; c++)
            result[c] = ToneCurve.tabulated(sampled[c]);
        return result;
    }

    /**
     * @return whether every channel is mapped to itself.
     */
    static boolean allLinear(ToneCurve[] curves) {
        for (ToneCurve curve : curves) {
            if (!curve.isIdentity()) return false;
        }
        return true;
    }

    static CurvesEngine eightBit(ToneCurve[] curves) {
        byte[][] table = new byte[curves.length][256];
        for (int c = 0; c < curves.length; c++) {
            for (int v = 0; v < 256; v++) {
                // Spread each byte across the word before lookup.
                table[c][v] = (byte) ColorMath.wordToByte(curves[c].evaluate16(v << 8 | v));
            }
        }
        return new CurvesEngine(table, null);
    }

    static CurvesEngine sixteenBit(ToneCurve[] curves) {
        // One char entry for each 16-bit level, which is 128 KiB per channel.
        char[][] table = new char[curves.length][65536];
        for (int c = 0; c < curves.length; c++) {
            for (int v = 0; v < 65536; v++) table[c][v] = (char) curves[c].evaluate16(v);
        }
        return new CurvesEngine(null, table);
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride,
                      byte[] dst, int dstOffset, int dstStride, int count) {
        // This is null on an engine built by sixteenBit, so byte input throws here; the table must
        // match the sample type.
        byte[][] table = tables8;
        int channels = table.length;

        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < channels; c++) {
                // Masking turns the signed byte into an index from 0 to 255.
                dst[d + c] = table[c][src[s + c] & 0xFF];
            }
        }
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride,
                      short[] dst, int dstOffset, int dstStride, int count) {
        char[][] table = tables16;
        int channels = table.length;

        for (int i = 0; i < count; i++) {
            int s = srcOffset + i * srcStride;
            int d = dstOffset + i * dstStride;
            for (int c = 0; c < channels; c++) {
                // The char-to-short cast keeps all 16 bits, so values above 32767 come out as
                // negative shorts with the same bit pattern.
                dst[d + c] = (short) table[c][src[s + c] & 0xFFFF];
            }
        }
    }
}
