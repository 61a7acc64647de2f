/*
 * Shared shape arithmetic for the three channel picture classes: one method checks a backing array
 * against a width, height and stride, and the other sizes a tightly packed array for allocation.
 */
package org.drasaria.smalt.image;

final class ChannelShapes {
    /** Validates dimensions, padding and backing array of a sample-based channel picture. */
    static void check(int width, int height, int stride, int length, int channels) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        // The number of samples one row of pixels occupies, computed in long so that a wide
        // picture cannot overflow.
        long row = (long) width * channels;
        if (stride < row)
            throw new IllegalArgumentException("stride " + stride + " is smaller than " + row);
        // The last row needs only row samples, not a full stride; for example, width 3 with 4
        // channels, stride 16 and height 2 needs 16 * 1 + 12 = 28 samples.
        if (length < (long) stride * (height - 1) + row)
            throw new IllegalArgumentException("sample array of " + length + " samples is too short");
    }

    /** Tight backing array length of a width-by-height interleaved channel picture. */
    static int tightLength(int width, int height, int channels) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("invalid picture size " + width + "x" + height);
        // Widened to long so that a product such as 65536 * 65536 * 1 is rejected here instead of
        // wrapping around to a small int.
        long size = (long) width * height * channels;
        if (size > 2147483631L)
            throw new IllegalArgumentException(
                "picture size " + width + "x" + height + " with " + channels + " channels is too large"
            );
        return (int) size;
    }
}
