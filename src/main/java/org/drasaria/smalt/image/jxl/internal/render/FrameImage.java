package org.drasaria.smalt.image.jxl.internal.render;

/**
 * A decoded frame's planes. Color channels come first, followed by the extra channels.
 */
public final class FrameImage {
    public final float[][] planes;

    /** Number of leading color planes. */
    public int colorChannels;

    public final int width;
    public final int height;

    /**
     * Whether the color planes are color-transformed.
     */
    public boolean colorTransformed;

    public FrameImage(float[][] planes, int colorChannels, int width, int height) {
        this.planes = planes;
        this.colorChannels = colorChannels;
        this.width = width;
        this.height = height;
    }

    /**
     * Deep copy: each plane is cloned, so writes to the copy don't reach this frame. The copy also
     * keeps colorTransformed.
     */
    public FrameImage copy() {
        float[][] ps = new float[planes.length][];
        for (int i = 0; i < planes.length; i++) {
            ps[i] = planes[i].clone();
        }
        FrameImage f = new FrameImage(ps, colorChannels, width, height);
        f.colorTransformed = colorTransformed;
        return f;
    }

    /**
     * Planes after the leading color planes. This is zero when there are only color planes.
     */
    public int extraChannels() {
        return planes.length - colorChannels;
    }

    /**
     * Index i counts from the first extra channel, not from plane 0.
     */
    public float[] extra(int i) {
        return planes[colorChannels + i];
    }
}
