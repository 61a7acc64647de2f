package org.drasaria.smalt.image.jxl.internal.modular;

/**
 * A single plane of modular image data.
 * <p>
 * A channel's samples are stored as {@code int} regardless of the bit depth.
 */
public final class ModularChannel {

    /** Number of pixels in each row of the plane. */
    public int width;
    /** Number of rows in the plane. */
    public int height;
    /** Horizontal downsampling shift. */
    public int hshift;
    /** Vertical downsampling shift. */
    public int vshift;
    /** Row-major sample data, length {@code width * height}; {@code null} until allocated. */
    public int[] data;

    /**
     * Set on a channel whose stored samples are squeeze residuals.
     */
    public boolean residual;

    public ModularChannel(int width, int height, int hshift, int vshift) {
        this.width = width;
        this.height = height;
        this.hshift = hshift;
        this.vshift = vshift;
    }

    /**
     * @return an empty channel that copies this one's dimensions and shifts but shares no sample data
     */
    public ModularChannel copyInfo() {
        // The residual flag is not carried over, and data stays null until allocate.
        return new ModularChannel(this.width, this.height, this.hshift, this.vshift);
    }

    boolean sameGeometry(ModularChannel o) {
        // Equal sizes with different shifts do not count as the same geometry.
        return this.width == o.width && this.height == o.height && this.hshift == o.hshift && this.vshift == o.vshift;
    }

    /**
     * Allocates zeroed sample storage; no-op if already allocated.
     */
    void allocate() {
        // Existing samples are kept, so repeated calls never discard decoded data.
        if (this.data == null) {
            this.data = new int[this.width * this.height];
        }
    }
}
