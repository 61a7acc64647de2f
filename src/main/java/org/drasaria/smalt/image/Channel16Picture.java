/*
 * Wraps a short array of interleaved 16-bit samples together with its width, height, row stride
 * and channel layout. allocate sizes the array through ChannelShapes.tightLength, and the
 * constructor validates the shape with ChannelShapes.check before storing anything, so every
 * instance has a stride of at least width times channels and enough samples for every row.
 */
package org.drasaria.smalt.image;

import java.util.Objects;

/** Interleaved {@code short[]} samples across the layout's count. */
public final class Channel16Picture implements ChannelPicture {
    private final int width;
    private final int height;
    private final int stride;
    private final short[] pixels;
    private final PixelLayout layout;

    /**
     * Private, so allocate is the only caller and the stored array is always the fresh one it
     * creates.
     */
    private Channel16Picture(int width, int height, int stride, short[] pixels, PixelLayout layout) {
        Objects.requireNonNull(pixels, "pixels");
        Objects.requireNonNull(layout, "layout");
        ChannelShapes.check(width, height, stride, pixels.length, layout.count());
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.pixels = pixels;
        this.layout = layout;
    }

    /** Allocates a picture of the given shape with a tight stride. */
    public static Channel16Picture allocate(int width, int height, PixelLayout layout) {
        int length = ChannelShapes.tightLength(width, height, layout.count());
        // The int product width * layout.count() cannot overflow here, because tightLength has
        // already bounded width * height * channels and height is at least 1.
        return new Channel16Picture(width, height, width * layout.count(), new short[length], layout);
    }

    @Override
    public int width() {
        return this.width;
    }

    @Override
    public int height() {
        return this.height;
    }

    @Override
    public PixelLayout layout() {
        return this.layout;
    }

    @Override
    public int channelCount() {
        return this.layout.count();
    }

    @Override
    public int stride() {
        return this.stride;
    }

    @Override
    public int bitDepth() {
        return 16;
    }

    /** Backing interleaved samples; {@code short}s are signed, use {@code (pixel & 0xFFFF)}. */
    public short[] pixels() {
        // Returns the backing array itself, so writes through it change this picture's samples.
        return this.pixels;
    }
}
