package org.drasaria.smalt.image.color;

/**
 * A named-color profile as one lookup: each pixel holds a color index, which selects a row of a table
 * computed once from the pipeline. Indices past the table use its last row. 8-bit buffers take the 8-bit
 * table, 16-bit buffers the 16-bit one.
 */
final class NamedColorEngine implements ColorEngine {

    private final int entries;
    private final int outputs;
    private final short[] table16;
    private final byte[] table8;

    NamedColorEngine(Pipeline chain) {
        // The first stage must be a named-colour stage; any other stage fails the cast.
        int colors = ((Stage.NamedColor) chain.stages().getFirst()).colors();
        entries = Math.min(colors + 1, 65536); // one row per color plus one, capped at the 16-bit index range
        outputs = chain.outputs();
        table16 = new short[entries * outputs];
        table8 = new byte[entries * outputs];
        var in = new int[1];
        var out = new int[outputs];
        for (int i = 0; i < entries; i++) {
            in[0] = i;
            // The index itself is the 16-bit input, so with 10 colours rows 0 to 10 are evaluated.
            chain.evaluate16(in, out);
            for (int j = 0; j < outputs; j++) {
                table16[i * outputs + j] = (short) out[j];
                table8[i * outputs + j] = (byte) ColorMath.wordToByte(out[j]);
            }
        }
    }

    @Override
    public void apply(byte[] src, int offset, int stride, byte[] dst, int dstOffset, int dstStride, int count) {
        for (int i = 0; i < count; i++) {
            // An 8-bit index can only reach row 255; a larger index is held to the last row.
            int index = Math.min(src[offset + i * stride] & 0xff, entries - 1) * outputs;
            System.arraycopy(table8, index, dst, dstOffset + i * dstStride, outputs);
        }
    }

    @Override
    public void apply(short[] src, int offset, int stride, short[] dst, int dstOffset, int dstStride, int count) {
        for (int i = 0; i < count; i++) {
            // The mask reads the index as unsigned, 0 to 65535, which the cap at 65536 rows
            // covers.
            int index = Math.min(src[offset + i * stride] & 0xffff, entries - 1) * outputs;
            System.arraycopy(table16, index, dst, dstOffset + i * dstStride, outputs);
        }
    }
}
