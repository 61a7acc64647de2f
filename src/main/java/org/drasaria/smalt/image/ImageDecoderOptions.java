package org.drasaria.smalt.image;

import java.util.Objects;
import java.util.Optional;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.ops.Region;
import org.drasaria.smalt.internal.check.Checks;
import org.drasaria.smalt.io.DataReferenceResolver;

/**
 * Options that steer a decoding step.
 */
public final class ImageDecoderOptions {

    /**
     * Defaults: no minimum size (so full size), every flag off, no reference resolution and no
     * region (the whole image). Every builder() starts from this one instance.
     */
    private static final ImageDecoderOptions DEFAULTS = new ImageDecoderOptions(
            MediaLimits.DEFAULT, 0, 0, false, false, false,
            DataReferenceResolver.none(), null, false, false);

    private final MediaLimits limits;
    private final int minWidth;
    private final int minHeight;
    private final boolean highBitDepth;
    private final boolean convertToSrgb;
    private final boolean keepChannels;
    private final DataReferenceResolver dataReferences;
    /**
     * Null means the whole image; region() returns it as an empty Optional and toString prints
     * "whole".
     */
    private final Region region;
    private final boolean exact;
    private final boolean boundedWork;

    private ImageDecoderOptions(MediaLimits limits, int minWidth, int minHeight, boolean highBitDepth,
                                boolean convertToSrgb, boolean keepChannels,
                                DataReferenceResolver dataReferences, Region region,
                                boolean exact, boolean boundedWork) {
        this.limits = limits;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.highBitDepth = highBitDepth;
        this.convertToSrgb = convertToSrgb;
        this.keepChannels = keepChannels;
        this.dataReferences = dataReferences;
        this.region = region;
        this.exact = exact;
        this.boundedWork = boundedWork;
    }

    /// The defaults.
    public static ImageDecoderOptions defaults() {
        // Always returns the same instance. It can be shared because every field is final and
        // nothing mutates it.
        return DEFAULTS;
    }


    /**
     * The defaults with a minimum decode size of {@code minWidth} x
     * {@code minHeight}.
     */
    public static ImageDecoderOptions ofMinimumSize(int minWidth, int minHeight) {
        // A negative size is only rejected when build() runs.
        return builder().minSize(minWidth, minHeight).build();
    }


    /**
     * A builder starting from the defaults.
     */
    public static Builder builder() {
        return new Builder(DEFAULTS);
    }

    /**
     * A builder starting from these options.
     */
    public Builder toBuilder() {
        // The builder copies each field, so changes made through it never reach this instance.
        return new Builder(this);
    }

    /**
     * Resource limits enforced while decoding.
     */
    public MediaLimits limits() {
        return limits;
    }

    /**
     * The smallest acceptable decode width.
     */
    public int minWidth() {
        return minWidth;
    }

    /**
     * The smallest acceptable decode height.
     */
    public int minHeight() {
        return minHeight;
    }

    /**
     * Whether to decode above 8 bits per channel when the source carries it.
     */
    public boolean highBitDepth() {
        return highBitDepth;
    }

    /**
     * Whether the pixels must be converted to sRGB at decode time.
     */
    public boolean convertToSrgb() {
        return convertToSrgb;
    }

    /**
     * Whether the source channels are kept.
     */
    public boolean keepChannels() {
        return keepChannels;
    }

    /**
     * Resolves external data referenced by the image.
     */
    public DataReferenceResolver dataReferences() {
        return dataReferences;
    }

    /**
     * The region of the decoded image to extract, if any.
     */
    public Optional<Region> region() {
        return Optional.ofNullable(region);
    }

    /**
     * Whether the exact flag is set.
     */
    public boolean exact() {
        return exact;
    }

    /**
     * Whether the bounded-work flag is set.
     */
    public boolean boundedWork() {
        return boundedWork;
    }

    /**
     * All ten fields take part. The region is compared with Objects.equals because it may be null.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ImageDecoderOptions that
               && limits.equals(that.limits) && minWidth == that.minWidth
               && minHeight == that.minHeight && highBitDepth == that.highBitDepth
               && convertToSrgb == that.convertToSrgb && keepChannels == that.keepChannels
               && dataReferences.equals(that.dataReferences) && Objects.equals(region, that.region)
               && exact == that.exact && boundedWork == that.boundedWork;
    }

    @Override
    public int hashCode() {
        return Objects.hash(limits, minWidth, minHeight, highBitDepth, convertToSrgb, keepChannels, dataReferences,
                region, exact, boundedWork);
    }

    @Override
    public String toString() {
        return "ImageDecoderOptions[limits=" + limits + ", minWidth=" + minWidth + ", minHeight=" + minHeight
               + ", highBitDepth=" + highBitDepth + ", convertToSrgb=" + convertToSrgb + ", keepChannels="
               + keepChannels + ", dataReferences=" + dataReferences + ", region="
               + (region == null ? "whole" : region) + ", exact=" + exact + ", boundedWork="
               + boundedWork + "]";
    }

    /**
     * A builder seeded from another value.
     */
    public static final class Builder {

        private MediaLimits limits;
        private int minWidth;
        private int minHeight;
        private boolean highBitDepth;
        private boolean convertToSrgb;
        private boolean keepChannels;
        private DataReferenceResolver dataReferences;
        private Region region;
        private boolean exact;
        private boolean boundedWork;

        /**
         * Field-by-field copy. A new field must also be added here, to the constructor, equals,
         * hashCode and toString, or builders will drop it.
         */
        private Builder(ImageDecoderOptions options) {
            this.limits = options.limits;
            this.minWidth = options.minWidth;
            this.minHeight = options.minHeight;
            this.highBitDepth = options.highBitDepth;
            this.convertToSrgb = options.convertToSrgb;
            this.keepChannels = options.keepChannels;
            this.dataReferences = options.dataReferences;
            this.region = options.region;
            this.exact = options.exact;
            this.boundedWork = options.boundedWork;
        }

        /**
         * Resource limits enforced while decoding.
         */
        public Builder limits(MediaLimits limits) {
            this.limits = Objects.requireNonNull(limits, "limits");
            return this;
        }

        /**
         * Sets the minimum decode size; `0` means the full size.
         */
        public Builder minSize(int minWidth, int minHeight) {
            // No check here; a negative value is rejected only when build() runs.
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            return this;
        }

        /**
         * Decodes at the full source size.
         */
        public Builder fullSize() {
            this.minWidth = 0;
            this.minHeight = 0;
            return this;
        }

        /**
         * Whether to decode above 8 bits per channel when the source carries it.
         */
        public Builder highBitDepth(boolean highBitDepth) {
            this.highBitDepth = highBitDepth;
            return this;
        }

        /**
         * Whether the pixels must be converted to sRGB at decode time.
         */
        public Builder convertToSrgb(boolean convertToSrgb) {
            this.convertToSrgb = convertToSrgb;
            return this;
        }

        /**
         * Whether the source channels are kept.
         */
        public Builder keepChannels(boolean keepChannels) {
            this.keepChannels = keepChannels;
            return this;
        }

        /**
         * Resolves external data referenced by the image.
         */
        public Builder dataReferences(DataReferenceResolver dataReferences) {
            this.dataReferences = Objects.requireNonNull(dataReferences, "dataReferences");
            return this;
        }

        /**
         * References cannot be resolved.
         */
        public Builder noDataReferences() {
            // Resets to the same resolver that the defaults use.
            this.dataReferences = DataReferenceResolver.none();
            return this;
        }

        /**
         * Extracts a region of the decoded image rather than the whole frame.
         */
        public Builder region(Region region) {
            // Null is rejected here; wholeImage() is the way to clear a region.
            this.region = Objects.requireNonNull(region, "region");
            return this;
        }

        /// A region from its components.
        public Builder region(int x, int y, int width, int height) {
            return region(new Region(x, y, width, height));
        }

        /**
         * Decodes the whole image.
         */
        public Builder wholeImage() {
            this.region = null;
            return this;
        }

        /**
         * Sets the exact flag.
         */
        public Builder exact(boolean exact) {
            this.exact = exact;
            return this;
        }

        /**
         * Sets the bounded-work flag.
         */
        public Builder boundedWork(boolean boundedWork) {
            this.boundedWork = boundedWork;
            return this;
        }

        /**
         * Builds the value; a negative minimum width or height is rejected.
         */
        public ImageDecoderOptions build() {
            // Only the minimum sizes are checked at build time; zero passes and means full size.
            // The limits and resolver cannot be null because their setters and the defaults never
            // store null.
            Checks.nonNegative("minimum width", minWidth);
            Checks.nonNegative("minimum height", minHeight);
            return new ImageDecoderOptions(
                    limits, minWidth, minHeight, highBitDepth, convertToSrgb, keepChannels,
                    dataReferences, region, exact, boundedWork);
        }
    }
}
