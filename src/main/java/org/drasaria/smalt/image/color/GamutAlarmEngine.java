/*
 * Runs an inner engine on pixels and overwrites the pixels that a gamut check flags with fixed
 * alarm codes. Both apply methods work in chunks of 64. Each chunk first has its source pixels
 * tested as 16-bit words, then is converted by the inner engine, and then has the alarm copied
 * over every flagged pixel. The flags and check buffers live in per-thread scratch, so calls on
 * different threads do not share them.
 */
package org.drasaria.smalt.image.color;

/**
 * Wraps another engine and substitutes the alarm codes for pixels that fall outside
 * the target device's gamut.
 */
final class GamutAlarmEngine implements ColorEngine {

    private final ColorEngine inner;
    private final GamutCheck gamut;
    private final int inputs;
    private final int outputs;

    /**
     * Alarm colour per output channel, kept both as words and as bytes converted with wordToByte.
     */
    private final short[] alarm16;
    private final byte[] alarm8;

    private final ThreadLocal<Scratch> scratch;

    // Per-thread buffers for checking pixels in chunks of 64.
    private static final class Scratch {

        /**
         * Flags for the current chunk; its length sets the chunk size.
         */
        final boolean[] marked = new boolean[64];
        final int[] words;
        final int[] marker = new int[1];
        final int[][] levels;

        Scratch(GamutCheck gamut) {
            words = new int[gamut.inputs()];
            levels = gamut.scratch();
        }
    }

    GamutAlarmEngine(ColorEngine inner, GamutCheck gamut, int inputs, int outputs, int[] alarm) {
        this.inner = inner;
        this.gamut = gamut;
        this.inputs = inputs;
        this.outputs = outputs;

        this.alarm16 = new short[outputs];
        this.alarm8 = new byte[outputs];
        for (int c = 0; c < outputs; c++) {
            alarm16[c] = (short) alarm[c];
            alarm8[c] = (byte) ColorMath.wordToByte(alarm[c]);
        }

        this.scratch = ThreadLocal.withInitial(() -> new Scratch(gamut));
    }

    @Override
    public void apply(byte[] src, int srcOffset, int srcStride,
                      byte[] dst, int dstOffset, int dstStride, int count) {
        Scratch space = scratch.get();
        boolean[] marked = space.marked;
        int[] words = space.words;

        // Pixels are checked before inner.apply, so the flags reflect the source even when dst
        // overlaps src.
        for (int start = 0; start < count; start += marked.length) {
            int n = Math.min(marked.length, count - start);

            for (int i = 0; i < n; i++) {
                int s = srcOffset + (start + i) * srcStride;
                for (int c = 0; c < inputs; c++) {
                    // Multiplying by 257 widens a byte to the full word range: 255 becomes 65535
                    // and 128 becomes 32896.
                    words[c] = (src[s + c] & 0xFF) * 257;
                }
                marked[i] = gamut.isOutOfGamut(words, space.marker, space.levels);
            }

            inner.apply(src, srcOffset + start * srcStride, srcStride,
                    dst, dstOffset + start * dstStride, dstStride, n);

            for (int i = 0; i < n; i++) {
                if (marked[i]) {
                    // Only the first outputs samples of a flagged pixel are replaced; any further
                    // samples within the stride keep the inner result.
                    System.arraycopy(alarm8, 0, dst, dstOffset + (start + i) * dstStride, outputs);
                }
            }
        }
    }

    @Override
    public void apply(short[] src, int srcOffset, int srcStride,
                      short[] dst, int dstOffset, int dstStride, int count) {
        Scratch space = scratch.get();
        boolean[] marked = space.marked;
        int[] words = space.words;

        for (int start = 0; start < count; start += marked.length) {
            int n = Math.min(marked.length, count - start);

            for (int i = 0; i < n; i++) {
                int s = srcOffset + (start + i) * srcStride;
                for (int c = 0; c < inputs; c++) {
                    // 16-bit samples are already words and go to the check unchanged.
                    words[c] = src[s + c] & 0xFFFF;
                }
                marked[i] = gamut.isOutOfGamut(words, space.marker, space.levels);
            }

            inner.apply(src, srcOffset + start * srcStride, srcStride,
                    dst, dstOffset + start * dstStride, dstStride, n);

            for (int i = 0; i < n; i++) {
                if (marked[i]) {
                    System.arraycopy(alarm16, 0, dst, dstOffset + (start + i) * dstStride, outputs);
                }
            }
        }
    }
}
