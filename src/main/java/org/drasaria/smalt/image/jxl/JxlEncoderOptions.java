package org.drasaria.smalt.image.jxl;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.internal.check.Checks;
import org.drasaria.smalt.internal.tiff.TiffExif;

/// Options for encoding a JPEG XL image, fixed at construction.
///
/// ```java
/// JxlEncoderOptions opts = JxlEncoderOptions.builder()
///         .distance(2f)
///         .effort(9)
///         .build();
///
/// byte[] file = JxlEncoder.encode(picture, opts);
/// ```
public final class JxlEncoderOptions {

    /// the largest supported distance
    public static final float MAX_DISTANCE = 25f;

    /// the default distance (`quality` 90)
    public static final float DEFAULT_DISTANCE = 1f;

    /// the default effort
    public static final int DEFAULT_EFFORT = 7;

    /**
     * Both shared instances pass through build() during class initialization. The builder defaults
     * must therefore stay within the ranges build() checks, or the class fails to initialize.
     */
    private static final JxlEncoderOptions DEFAULTS = builder().build();
    private static final JxlEncoderOptions LOSSLESS = builder().lossless(true).build();

    private final boolean lossless;
    private final float distance;
    private final int effort;
    private final ColorProfile colorProfile;
    private final byte[] exif;
    private final byte[] xmp;
    private final Orientation orientation;
    private final boolean container;
    private final int loopCount;

    private JxlEncoderOptions(Builder builder) {
        this.lossless = builder.lossless;
        this.distance = builder.distance;
        this.effort = builder.effort;
        this.colorProfile = builder.colorProfile;
        this.exif = builder.exif;
        this.xmp = builder.xmp;
        this.orientation = builder.orientation;
        this.container = builder.container;
        this.loopCount = builder.loopCount;
    }

    /// the defaults: lossy VarDCT at distance 1 (`quality` 90 equivalent), effort 7,
    /// orientation `NORMAL`, no container
    ///
    /// @return the shared default options
    public static JxlEncoderOptions defaults() {
        return DEFAULTS;
    }

    /// modular lossless encoding, default effort: the bit-exact mode
    ///
    /// @return the shared lossless options
    public static JxlEncoderOptions lossless() {
        return LOSSLESS;
    }

    /// VarDCT lossy encoding at the given distance; values not in
    /// `(0, MAX_DISTANCE]` are rejected at build time
    ///
    /// @param distance the butteraugli distance
    /// @return the options
    public static JxlEncoderOptions ofDistance(float distance) {
        return builder().distance(distance).build();
    }

    /// quality in `[0, 100]`: `100` selects modular lossless, lower values
    /// map to a distance
    ///
    /// @param quality the quality, `100` for lossless
    /// @return the options
    public static JxlEncoderOptions ofQuality(int quality) {
        Checks.inRange("quality", quality, 0, 100);
        // Quality 100 returns the shared LOSSLESS instance, so distanceOf never sees 100; 99 maps
        // to distance 0.19.
        return quality == 100 ? LOSSLESS : builder().distance(distanceOf(quality)).build();
    }

    /// the quality -> distance mapping (quality 90 is distance 1)
    static float distanceOf(int quality) {
        // From quality 30 up the mapping is linear: 90 gives 0.1 + 10 * 0.09 = 1.0, and 30 gives
        // 6.4. Below 30 a quadratic takes over: 29 gives about 6.51 and 0 gives 25, which the min
        // holds at MAX_DISTANCE.
        return quality >= 30 ? 0.1f + (100 - quality) * 0.09f
            : Math.min(MAX_DISTANCE, 0.017666666f * quality * quality
            - 1.15f * quality + 25f);
    }

    /// a builder for custom options
    ///
    /// @return a new builder
    public static Builder builder() {
        return new Builder();
    }

    /// a builder seeded from these options
    ///
    /// @return a new builder over these values
    public Builder toBuilder() {
        return new Builder(this);
    }

    /// @return `true` for modular lossless encoding, `false` for VarDCT lossy
    public boolean isLossless() {
        return lossless;
    }

    /// @return the butteraugli distance used for VarDCT lossy encoding
    public float distance() {
        return distance;
    }

    /// the encoder effort in the `1..10` range: higher efforts spend more time
    /// searching for smaller files, `7` is the default
    ///
    /// @return the effort
    public int effort() {
        return effort;
    }

    /// the requested color profile
    ///
    /// @return the color profile, if any
    public Optional<ColorProfile> colorProfile() {
        return Optional.ofNullable(colorProfile);
    }

    /// the Exif to carry, with its Exif prefix already stripped
    ///
    /// @return a copy of the Exif bytes, if any
    public Optional<byte[]> exif() {
        // A fresh copy is returned on every call, so callers cannot alter the stored bytes.
        return Optional.ofNullable(exif).map(byte[]::clone);
    }

    /// the XMP packet to carry
    ///
    /// @return a copy of the XMP bytes, if any
    public Optional<byte[]> xmp() {
        return Optional.ofNullable(xmp).map(byte[]::clone);
    }

    /// @return the orientation the samples are coded under
    public Orientation orientation() {
        return orientation;
    }

    /// `true` to wrap the codestream into an ISOBMFF container even when no metadata box
    /// requires it
    ///
    /// @return the container flag
    public boolean container() {
        return container;
    }

    /// the animation loop count; `0` by default
    ///
    /// @return the number of loops
    public int loopCount() {
        return loopCount;
    }

    @Override
    public boolean equals(Object o) {
        // Float.compare matches the boxed Float hashing used in hashCode, so equal options always
        // hash alike.
        return o instanceof JxlEncoderOptions that
            && lossless == that.lossless
            && Float.compare(distance, that.distance) == 0
            && effort == that.effort
            && Objects.equals(colorProfile, that.colorProfile)
            && Arrays.equals(exif, that.exif)
            && Arrays.equals(xmp, that.xmp)
            && orientation == that.orientation
            && container == that.container
            && loopCount == that.loopCount;
    }

    @Override
    public int hashCode() {
        // Arrays are hashed by content, apart from Objects.hash, which would hash them by
        // identity. This keeps hashCode consistent with the Arrays.equals checks in equals.
        int h = Objects.hash(lossless, distance, effort, colorProfile, orientation, container, loopCount);
        h = 31 * h + Arrays.hashCode(exif);
        return 31 * h + Arrays.hashCode(xmp);
    }

    @Override
    public String toString() {
        return "JxlEncoderOptions[lossless=" + lossless
            + ", distance=" + distance
            + ", effort=" + effort
            + ", colorProfile=" + (colorProfile != null)
            + ", exif=" + (exif != null ? exif.length : 0)
            + ", xmp=" + (xmp != null ? xmp.length : 0)
            + ", orientation=" + orientation
            + ", container=" + container
            + ", loopCount=" + loopCount + "]";
    }

    /// builds one {@link JxlEncoderOptions} value
    public static final class Builder {

        private boolean lossless;
        private float distance = DEFAULT_DISTANCE;
        private int effort = DEFAULT_EFFORT;
        private ColorProfile colorProfile;
        private byte[] exif;
        private byte[] xmp;
        private Orientation orientation = Orientation.NORMAL;
        private boolean container;
        private int loopCount;

        private Builder() {
        }

        /**
         * The builder shares the stored arrays with the options it was seeded from. The setters
         * replace these arrays with new copies and never write into them, so both objects keep
         * their contents.
         */
        private Builder(JxlEncoderOptions options) {
            this.lossless = options.lossless;
            this.distance = options.distance;
            this.effort = options.effort;
            this.colorProfile = options.colorProfile;
            this.exif = options.exif;
            this.xmp = options.xmp;
            this.orientation = options.orientation;
            this.container = options.container;
            this.loopCount = options.loopCount;
        }

        /// modular lossless encoding when set; distance is ignored then
        ///
        /// @param lossless whether to encode losslessly
        /// @return this builder
        public Builder lossless(boolean lossless) {
            this.lossless = lossless;
            return this;
        }

        /// the butteraugli distance, in `(0, MAX_DISTANCE]`
        ///
        /// @param distance the distance
        /// @return this builder
        public Builder distance(float distance) {
            // The value is stored unchecked; an out-of-range distance fails only in build().
            this.distance = distance;
            return this;
        }

        /// the encoder effort in `1..10`; higher efforts search more for smaller files
        ///
        /// @param effort the effort
        /// @return this builder
        public Builder effort(int effort) {
            this.effort = effort;
            return this;
        }

        /// sets the color profile
        ///
        /// @param colorProfile the profile
        /// @return this builder
        public Builder colorProfile(ColorProfile colorProfile) {
            this.colorProfile = Objects.requireNonNull(colorProfile, "colorProfile");
            return this;
        }

        /// clears the color profile
        ///
        /// @return this builder
        public Builder noColorProfile() {
            this.colorProfile = null;
            return this;
        }

        /// sets the Exif to carry; the Exif prefix is stripped, and the
        /// bytes are copied
        ///
        /// @param exif the Exif bytes
        /// @return this builder
        public Builder exif(byte[] exif) {
            // The prefix is stripped first and the result copied, so the stored array is never the
            // caller's array.
            this.exif = TiffExif.stripExifPrefix(Objects.requireNonNull(exif, "exif")).clone();
            return this;
        }

        /// clears the Exif
        ///
        /// @return this builder
        public Builder noExif() {
            this.exif = null;
            return this;
        }

        /// sets the XMP packet to carry; the bytes are copied
        ///
        /// @param xmp the XMP bytes
        /// @return this builder
        public Builder xmp(byte[] xmp) {
            this.xmp = Objects.requireNonNull(xmp, "xmp").clone();
            return this;
        }

        /// clears the XMP
        ///
        /// @return this builder
        public Builder noXmp() {
            this.xmp = null;
            return this;
        }

        /// the orientation the samples are coded under
        ///
        /// @param orientation the orientation
        /// @return this builder
        public Builder orientation(Orientation orientation) {
            this.orientation = Objects.requireNonNull(orientation, "orientation");
            return this;
        }

        /// `true` to wrap the output into an ISOBMFF container even when no metadata
        /// box requires it
        ///
        /// @param container the container flag
        /// @return this builder
        public Builder container(boolean container) {
            this.container = container;
            return this;
        }

        /// the number of times an animation replays (`num_loops`)
        ///
        /// @param loopCount the loop count
        /// @return this builder
        public Builder loopCount(int loopCount) {
            this.loopCount = loopCount;
            return this;
        }

        /// builds the options
        ///
        /// @return the options
        /// @throws IllegalArgumentException when a value is out of range
        public JxlEncoderOptions build() {
            // Written as !(distance > 0) so that NaN is rejected along with zero and negatives.
            // The distance is checked even when lossless is set.
            if (!(distance > 0) || distance > MAX_DISTANCE)
                throw new IllegalArgumentException(
                    "distance " + distance + " is not in (0, " + MAX_DISTANCE + "]");
            // Effort outside 1..10 fails here, not in its setter.
            Checks.inRange("effort", effort, 1, 10);
            // Zero is the default loop count; only negative counts are refused.
            if (loopCount < 0)
                throw new IllegalArgumentException("negative loop count " + loopCount);
            return new JxlEncoderOptions(this);
        }
    }
}
