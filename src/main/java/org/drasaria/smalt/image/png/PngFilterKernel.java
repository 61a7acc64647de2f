package org.drasaria.smalt.image.png;

import org.drasaria.smalt.internal.simd.Simd;

// The PNG scan line filters and their reversal
sealed interface PngFilterKernel permits ScalarPngFilterKernel, VectorPngFilterKernel {
    // the implementation chosen for this JVM
    PngFilterKernel INSTANCE = Simd.ENABLED ? VectorPngFilterKernel.create() : new ScalarPngFilterKernel();

    // reconstruct a scan line
    void unfilterSub(byte[] line, int offset, byte[] out, int outOffset, int length, int bpp);

    /**
     * Up reads only the line above, so it takes no bpp. prev holds the already reconstructed prior
     * line.
     */
    void unfilterUp(byte[] line, int offset, byte[] out, int outOffset, byte[] prev, int prevOffset, int length);

    /**
     * bpp is the byte distance to the left neighbour. Per PNG, bytes with no left neighbour use
     * zero in its place.
     */
    void unfilterAverage(byte[] line, int offset, byte[] out, int outOffset, byte[] prev, int prevOffset, int length, int bpp);

    void unfilterPaeth(byte[] line, int offset, byte[] out, int outOffset, byte[] prev, int prevOffset, int length, int bpp);

    // reconstruct two scan lines at once, the pair's second line starting at secondLineOffset in lines
    void unfilterAveragePair(byte[] lines, int firstLineOffset, int secondLineOffset, byte[] first, int firstOffset,
                             byte[] second, int secondOffset, byte[] prev, int prevOffset, int length, int bpp);

    void unfilterPaethPair(byte[] lines, int firstLineOffset, int secondLineOffset, byte[] first, int firstOffset,
                           byte[] second, int secondOffset, byte[] prev, int prevOffset, int length, int bpp);

    // filter a scan line under one filter type
    int filterNone(byte[] bytes, int offset, int length, byte[] out, int outOffset);

    int filterSub(byte[] bytes, int offset, int length, int bpp, byte[] out, int outOffset);

    int filterUp(byte[] bytes, int offset, byte[] up, int upOffset, int length, byte[] out, int outOffset);

    int filterAverage(byte[] bytes, int offset, byte[] up, int upOffset, int length, int bpp, byte[] out, int outOffset);

    /**
     * Paeth predicts from left, above or upper-left, whichever is closest to left + above -
     * upper-left.
     */
    int filterPaeth(byte[] bytes, int offset, byte[] up, int upOffset, int length, int bpp, byte[] out, int outOffset);
}
