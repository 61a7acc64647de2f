/*
 * Holds five size caps (edge length, pixel count, frames, channels and buffer bytes), with a
 * shared DEFAULT instance and a nested Builder for custom values. A Builder always starts from a
 * complete set of values, either DEFAULT through builder() or an existing instance through
 * toBuilder(), so callers only set the caps they want to change. Custom instances come only from
 * Builder.build(), which passes each value through Checks.positive, while DEFAULT is created
 * directly by the private constructor. Instances are immutable and compare by value across all
 * five fields.
 */
package org.drasaria.smalt;

import org.drasaria.smalt.internal.check.Checks;

/**
 * Safety caps on image dimensions, pixel count, frames, channels and buffer size.
 * <p>
 * Defaults: {@code maxDimension 16384, maxPixels 134217728, maxFrames 1000000, maxChannels 64,
 * maxBytes 1073741824} (1 GiB).
 */
public final class MediaLimits {
    /** Default limits. */
    public static final MediaLimits DEFAULT = new MediaLimits(
            16_384, 134_217_728L, 1_000_000, 64, 1_073_741_824L
    );

    /** Maximum allowed edge length. */
    private final int maxDimension;
    /** Maximum pixel count. */
    private final long maxPixels;
    /** Maximum frame count. */
    private final int maxFrames;
    /** Maximum channel count. */
    private final int maxChannels;
    /** Maximum buffer size in bytes. */
    private final long maxBytes;

    /**
     * Private, so every instance is either DEFAULT or the result of Builder.build(); no checks run
     * here, and the constructor relies on its two callers for the values it stores.
     */
    private MediaLimits(int maxDimension, long maxPixels, int maxFrames, int maxChannels, long maxBytes) {
        this.maxDimension = maxDimension;
        this.maxPixels = maxPixels;
        this.maxFrames = maxFrames;
        this.maxChannels = maxChannels;
        this.maxBytes = maxBytes;
    }

    /** Returns the default limits. */
    public static MediaLimits defaults() {
        // Returns the shared instance, not a new one; sharing works because every field is final.
        return MediaLimits.DEFAULT;
    }

    public static Builder builder() {
        // Seeds the builder with DEFAULT's values, so builder().maxFrames(10).build() keeps the
        // default dimension, pixel, channel and byte caps and changes only the frame cap.
        return new Builder(MediaLimits.DEFAULT);
    }

    /** Builder pre-filled with these limits. */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public int maxDimension() {
        return this.maxDimension;
    }

    public long maxPixels() {
        return this.maxPixels;
    }

    public int maxFrames() {
        return this.maxFrames;
    }

    public int maxChannels() {
        return this.maxChannels;
    }

    public long maxBytes() {
        return this.maxBytes;
    }

    @Override
    public boolean equals(Object other) {
        // The pattern match rejects null and other types; all five fields must match, and they are
        // the same five that hashCode mixes, which keeps equals and hashCode consistent.
        return other instanceof MediaLimits that && (this.maxDimension == that.maxDimension
                && this.maxPixels == that.maxPixels && this.maxFrames == that.maxFrames
                && this.maxChannels == that.maxChannels && this.maxBytes == that.maxBytes);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with the usual multiplier 31; Long.hashCode
        // reduces each 64-bit cap to an int by combining its upper and lower halves.
        int result = Integer.hashCode(this.maxDimension);
        result = 31 * result + Long.hashCode(this.maxPixels);
        result = 31 * result + Integer.hashCode(this.maxFrames);
        result = 31 * result + Integer.hashCode(this.maxChannels);
        return 31 * result + Long.hashCode(this.maxBytes);
    }

    @Override
    public String toString() {
        return "MediaLimits[maxDimension=" + this.maxDimension + ", maxPixels=" + this.maxPixels
                + ", maxFrames=" + this.maxFrames + ", maxChannels=" + this.maxChannels
                + ", maxBytes=" + this.maxBytes + "]";
    }

    /** Builder for {@link MediaLimits}; values are validated in {@link #build()}. */
    public static final class Builder {
        /**
         * Mutable copies of the five caps; they may hold any value, including zero or negative
         * numbers, until build() is called.
         */
        private int maxDimension;
        private long maxPixels;
        private int maxFrames;
        private int maxChannels;
        private long maxBytes;

        /**
         * Copies every field from the source limits, so later setter calls never alter the
         * instance the builder came from.
         */
        private Builder(MediaLimits limits) {
            this.maxDimension = limits.maxDimension;
            this.maxPixels = limits.maxPixels;
            this.maxFrames = limits.maxFrames;
            this.maxChannels = limits.maxChannels;
            this.maxBytes = limits.maxBytes;
        }

        public Builder maxDimension(int maxDimension) {
            this.maxDimension = maxDimension;
            return this;
        }

        public Builder maxPixels(long maxPixels) {
            this.maxPixels = maxPixels;
            return this;
        }

        public Builder maxFrames(int maxFrames) {
            this.maxFrames = maxFrames;
            return this;
        }

        public Builder maxChannels(int maxChannels) {
            this.maxChannels = maxChannels;
            return this;
        }

        public Builder maxBytes(long maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        public MediaLimits build() {
            // Each cap goes through Checks.positive in constructor-argument order, and only the
            // returned values are stored; no cap is checked against another, so maxPixels is not
            // tied to maxDimension squared.
            return new MediaLimits(
                    Checks.positive("maximum dimension", this.maxDimension),
                    Checks.positive("maximum pixel count", this.maxPixels),
                    Checks.positive("maximum frame count", this.maxFrames),
                    Checks.positive("maximum channel count", this.maxChannels),
                    Checks.positive("maximum buffer size", this.maxBytes)
            );
        }
    }
}
