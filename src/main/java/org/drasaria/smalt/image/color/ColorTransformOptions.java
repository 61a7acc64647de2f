/*
 * Holds the five settings that steer a colour conversion: rendering intent, black point
 * compensation, black preservation, tone mapping and reference white. Instances are immutable and
 * come either from defaults() or from a Builder seeded with those defaults. All validation happens
 * in Builder.build, which checks the reference white range and rejects black preservation combined
 * with the absolute colorimetric intent. Because ColorTransform uses the options as part of its
 * cache key, equals and hashCode cover all five fields.
 */
package org.drasaria.smalt.image.color;

import java.util.Objects;

import org.drasaria.smalt.internal.check.Checks;

/**
 * Options of a {@link ColorTransform}.
 *
 * @see ColorTransform#create(ColorProfile, ColorProfile, ColorTransformOptions)
 */
public final class ColorTransformOptions {
    /**
     * A single shared instance: defaults() returns this same object every time, and builder()
     * copies from it, so any field left unset keeps these values.
     */
    private static final ColorTransformOptions DEFAULTS = new ColorTransformOptions(
            RenderingIntent.PERCEPTUAL, false, BlackPreservation.NONE, ToneMapping.BT2390, 203.0);

    private final RenderingIntent intent;
    private final boolean blackPointCompensation;
    private final BlackPreservation blackPreservation;
    private final ToneMapping toneMapping;
    private final double referenceWhite;

    /**
     * Performs no checks of its own; only DEFAULTS and Builder.build call it, and build has
     * already validated the values.
     */
    private ColorTransformOptions(RenderingIntent intent, boolean blackPointCompensation,
                                  BlackPreservation blackPreservation, ToneMapping toneMapping,
                                  double referenceWhite) {
        this.intent = intent;
        this.blackPointCompensation = blackPointCompensation;
        this.blackPreservation = blackPreservation;
        this.toneMapping = toneMapping;
        this.referenceWhite = referenceWhite;
    }

    /**
     * {@link RenderingIntent#PERCEPTUAL}, no black point compensation, no black preservation, BT.2390 tone
     * mapping, 203 nits.
     */
    public static ColorTransformOptions defaults() {
        return DEFAULTS;
    }

    public static Builder builder() {
        return new Builder(DEFAULTS);
    }

    public RenderingIntent intent() {
        return intent;
    }

    public boolean blackPointCompensation() {
        return blackPointCompensation;
    }

    public BlackPreservation blackPreservation() {
        return blackPreservation;
    }

    /**
     * The tone mapping for high-dynamic-range conversions.
     */
    public ToneMapping toneMapping() {
        return toneMapping;
    }

    /**
     * The reference white in nits, 203 by default.
     */
    public double referenceWhite() {
        return referenceWhite;
    }

    @Override
    public boolean equals(Object other) {
        // Double.compare treats the doubles by value bits, which agrees with the boxed Double
        // equality that Objects.hash relies on in hashCode.
        return other instanceof ColorTransformOptions that
                && intent == that.intent
                && blackPointCompensation == that.blackPointCompensation
                && blackPreservation == that.blackPreservation
                && toneMapping == that.toneMapping
                && Double.compare(referenceWhite, that.referenceWhite) == 0;
    }

    @Override
    public int hashCode() {
        // Equal options give equal hashes, so two transforms created with separately built but
        // identical options land on the same ColorTransform cache entry.
        return Objects.hash(intent, blackPointCompensation, blackPreservation, toneMapping, referenceWhite);
    }

    @Override
    public String toString() {
        return "ColorTransformOptions["
                + "intent=" + intent
                + ", blackPointCompensation=" + blackPointCompensation
                + ", blackPreservation=" + blackPreservation
                + ", toneMapping=" + toneMapping
                + ", referenceWhite=" + referenceWhite + "]";
    }

    public static final class Builder {
        private RenderingIntent intent;
        private boolean blackPointCompensation;
        private BlackPreservation blackPreservation;
        private ToneMapping toneMapping;
        private double referenceWhite;

        /**
         * Copies every field, so a builder always starts from a complete, valid set; each build()
         * yields a fresh instance and leaves the builder reusable.
         */
        private Builder(ColorTransformOptions options) {
            this.intent = options.intent;
            this.blackPointCompensation = options.blackPointCompensation;
            this.blackPreservation = options.blackPreservation;
            this.toneMapping = options.toneMapping;
            this.referenceWhite = options.referenceWhite;
        }

        /**
         * @see ColorTransformOptions#intent()
         */
        public Builder intent(RenderingIntent intent) {
            this.intent = Objects.requireNonNull(intent, "intent");
            return this;
        }

        /**
         * @see ColorTransformOptions#blackPointCompensation()
         */
        public Builder blackPointCompensation(boolean blackPointCompensation) {
            this.blackPointCompensation = blackPointCompensation;
            return this;
        }

        /**
         * @see ColorTransformOptions#blackPreservation()
         */
        public Builder blackPreservation(BlackPreservation blackPreservation) {
            this.blackPreservation = Objects.requireNonNull(blackPreservation, "blackPreservation");
            return this;
        }

        /**
         * @see ColorTransformOptions#toneMapping()
         */
        public Builder toneMapping(ToneMapping toneMapping) {
            this.toneMapping = Objects.requireNonNull(toneMapping, "toneMapping");
            return this;
        }

        /**
         * @see ColorTransformOptions#referenceWhite()
         */
        public Builder referenceWhite(double referenceWhite) {
            // Not range-checked here; a value such as 0.5 is accepted by this setter and only
            // rejected when build() runs.
            this.referenceWhite = referenceWhite;
            return this;
        }

        public ColorTransformOptions build() {
            // The reference white must lie between 1 and 10 000 nits, so 203 passes and 0.5 or 20
            // 000 throw.
            Checks.inRange("reference white", referenceWhite, 1.0, 10_000.0);
            // Any preservation other than NONE fails with ABSOLUTE_COLORIMETRIC, while NONE is
            // allowed with every intent; ColorTransform later maps NONE, K_ONLY and K_PLANE to
            // codes 0, 1 and 2 for the linker.
            if (blackPreservation != BlackPreservation.NONE
                    && intent == RenderingIntent.ABSOLUTE_COLORIMETRIC) {
                throw new IllegalArgumentException(
                        "black preservation needs the perceptual, relative colorimetric or saturation intent");
            }
            return new ColorTransformOptions(intent, blackPointCompensation, blackPreservation,
                    toneMapping, referenceWhite);
        }
    }
}
