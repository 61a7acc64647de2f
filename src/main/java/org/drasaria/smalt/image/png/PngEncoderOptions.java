package org.drasaria.smalt.image.png;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.PixelDensity;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.ProfileColorSpace;
import org.drasaria.smalt.image.color.RenderingIntent;
import org.drasaria.smalt.internal.check.Checks;
import org.drasaria.smalt.internal.tiff.TiffExif;

/**
 * PNG encoder options: compression level, scanline filter, interlacing, color management and metadata.
 *
 * <p>An sRGB rendering intent excludes a color profile, a gamma and chromaticities. A color profile must be
 * an RGB or gray profile.</p>
 */
public final class PngEncoderOptions {
    /**
     * The defaults are built through build(), so they pass the same checks as any other options.
     */
    private static final PngEncoderOptions DEFAULTS = new Builder().build();

    private final int compressionLevel;
    private final PngEncoderOptions.Filter filter;
    private final ColorProfile colorProfile;
    private final boolean interlaced;
    private final Integer significantBits;
    private final RenderingIntent srgbIntent;
    private final Double gamma;
    private final PngChromaticities chromaticities;
    private final PixelDensity density;
    private final byte[] exif;
    private final byte[] xmp;

    private PngEncoderOptions(Builder builder) {
        compressionLevel = builder.compressionLevel;
        filter = builder.filter;
        colorProfile = builder.colorProfile;
        interlaced = builder.interlaced;
        significantBits = builder.significantBits;
        srgbIntent = builder.srgbIntent;
        gamma = builder.gamma;
        chromaticities = builder.chromaticities;
        density = builder.density;
        exif = builder.exif;
        xmp = builder.xmp;
    }

    /**
     * Returns options with the defaults — level 6, adaptive filter, non-interlaced, no color metadata.
     *
     * @return the default options
     */
    public static PngEncoderOptions defaults() {
        return DEFAULTS;
    }

    /**
     * Returns a builder for custom options, starting from the defaults.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder seeded from these options.
     *
     * @return a new builder over these values
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Returns the compression level.
     *
     * @return the level, from {@code 0} (store) to {@code 9} (most compact)
     */
    public int compressionLevel() {
        return compressionLevel;
    }

    /**
     * Returns the scanline filter.
     *
     * @return the filter
     */
    public PngEncoderOptions.Filter filter() {
        return filter;
    }

    /**
     * Returns the embedded ICC color profile, if any.
     *
     * @return the color profile
     */
    public Optional<ColorProfile> colorProfile() {
        return Optional.ofNullable(colorProfile);
    }

    /**
     * Returns whether the image is written Adam7 interlaced rather than row by row.
     *
     * @return {@code true} if the image will be interlaced
     */
    public boolean isInterlaced() {
        return interlaced;
    }

    /**
     * Returns the significant bits per sample written in an {@code sBIT} chunk, if set.
     *
     * @return the significant bits, or empty if not set
     */
    public OptionalInt significantBits() {
        return significantBits == null ? OptionalInt.empty() : OptionalInt.of(significantBits);
    }

    /**
     * Returns the embedded sRGB rendering intent, if any.
     *
     * @return the rendering intent
     */
    public Optional<RenderingIntent> srgbIntent() {
        return Optional.ofNullable(srgbIntent);
    }

    /**
     * Returns the encoding gamma, if any.
     *
     * @return the gamma
     */
    public OptionalDouble gamma() {
        return gamma == null ? OptionalDouble.empty() : OptionalDouble.of(gamma);
    }

    /**
     * Returns the RGB chromaticities, if any.
     *
     * @return the chromaticities
     */
    public Optional<PngChromaticities> chromaticities() {
        return Optional.ofNullable(chromaticities);
    }

    /**
     * Returns the pixel density written in a {@code pHYs} chunk, if set.
     *
     * @return the pixel density
     */
    public Optional<PixelDensity> density() {
        return Optional.ofNullable(density);
    }

    /**
     * Returns a copy of the Exif metadata, if any.
     *
     * @return the Exif data
     */
    public Optional<byte[]> exif() {
        // The array is cloned on each call, so edits to the returned array never reach these
        // options.
        return Optional.ofNullable(exif).map(byte[]::clone);
    }

    /**
     * Returns a copy of the XMP metadata, if any.
     *
     * @return the XMP data
     */
    public Optional<byte[]> xmp() {
        return Optional.ofNullable(xmp).map(byte[]::clone);
    }

    @Override
    public boolean equals(Object obj) {
        // Metadata arrays compare by content, enums by identity, and boxed fields with
        // Objects.equals, so an unset field equals only an unset field.
        return obj instanceof PngEncoderOptions options &&
            compressionLevel == options.compressionLevel && filter == options.filter &&
            Objects.equals(colorProfile, options.colorProfile) &&
            interlaced == options.interlaced &&
            Objects.equals(significantBits, options.significantBits) &&
            srgbIntent == options.srgbIntent && Objects.equals(gamma, options.gamma) &&
            Objects.equals(chromaticities, options.chromaticities) &&
            Objects.equals(density, options.density) &&
            Arrays.equals(exif, options.exif) && Arrays.equals(xmp, options.xmp);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the metadata by content, matching equals.
        return Objects.hash(compressionLevel, filter, colorProfile, interlaced, significantBits,
            srgbIntent, gamma, chromaticities, density, Arrays.hashCode(exif), Arrays.hashCode(xmp));
    }

    @Override
    public String toString() {
        // Exif and XMP appear only as byte counts. The profile appears as its description, or
        // "unnamed" without one.
        return "PngEncoderOptions[compressionLevel=" + compressionLevel +
            ", filter=" + filter +
            (colorProfile == null ? "" :
                ", colorProfile=" + colorProfile.description().orElse("unnamed")) +
            (interlaced ? ", interlaced" : "") +
            (significantBits == null ? "" : ", significantBits=" + significantBits) +
            (srgbIntent == null ? "" : ", srgbIntent=" + srgbIntent) +
            (gamma == null ? "" : ", gamma=" + gamma) +
            (chromaticities == null ? "" : ", chromaticities=" + chromaticities) +
            (density == null ? "" : ", density=" + density) +
            (exif == null ? "" : ", exif=" + exif.length + " bytes") +
            (xmp == null ? "" : ", xmp=" + xmp.length + " bytes") + "]";
    }

    static void checkProfile(ColorProfile profile) {
        // A null profile passes. Only RGB and GRAY color spaces are accepted.
        if (profile != null && profile.colorSpace() != ProfileColorSpace.RGB &&
            profile.colorSpace() != ProfileColorSpace.GRAY) {
            throw new MediaException.Unsupported("png " + profile.colorSpace(),
                "PNG holds only RGB and gray ICC profiles, not " + profile.colorSpace());
        }
    }

    /**
     * The scanline filter strategy.
     */
    public enum Filter {
        /**
         * No filtering; scanlines are stored raw.
         */
        NONE,

        /**
         * Each byte subtracts the byte one pixel to its left.
         */
        SUB,

        /**
         * Each byte subtracts the byte directly above.
         */
        UP,

        /**
         * Each byte subtracts the average of its left and upper neighbours.
         */
        AVERAGE,

        /**
         * Each byte subtracts the Paeth predictor of its three neighbours.
         */
        PAETH,

        /**
         * A filter is chosen per scanline.
         */
        ADAPTIVE
    }

    /**
     * A builder for {@link PngEncoderOptions}.
     */
    public static final class Builder {
        private int compressionLevel;
        private PngEncoderOptions.Filter filter;
        private ColorProfile colorProfile;
        private boolean interlaced;
        private Integer significantBits;
        private RenderingIntent srgbIntent;
        private Double gamma;
        private PngChromaticities chromaticities;
        private PixelDensity density;
        private byte[] exif;
        private byte[] xmp;

        private Builder() {
            // Level 6 and adaptive filtering are the defaults; every other field starts unset.
            compressionLevel = 6;
            filter = PngEncoderOptions.Filter.ADAPTIVE;
        }

        /**
         * The builder shares the metadata arrays with the options it was seeded from. The setters
         * replace these arrays with new copies and never write into them, so both keep their
         * contents.
         */
        private Builder(PngEncoderOptions options) {
            compressionLevel = options.compressionLevel;
            filter = options.filter;
            colorProfile = options.colorProfile;
            interlaced = options.interlaced;
            significantBits = options.significantBits;
            srgbIntent = options.srgbIntent;
            gamma = options.gamma;
            chromaticities = options.chromaticities;
            density = options.density;
            exif = options.exif;
            xmp = options.xmp;
        }

        /**
         * Sets the compression level, from {@code 0} (store) to {@code 9} (most compact); checked by
         * {@link #build()}.
         *
         * @param compressionLevel the level
         * @return this builder
         */
        public Builder compressionLevel(int compressionLevel) {
            this.compressionLevel = compressionLevel;
            return this;
        }

        /**
         * Sets the scanline filter.
         *
         * @param filter the filter
         * @return this builder
         */
        public Builder filter(PngEncoderOptions.Filter filter) {
            this.filter = Objects.requireNonNull(filter, "filter");
            return this;
        }

        /**
         * Sets the ICC color profile embedded in an {@code iCCP} chunk; a high-dynamic-range
         * profile also writes {@code cICP}, {@code mDCV} and {@code cLLI}.
         *
         * @param colorProfile the profile, or {@code null} for none
         * @return this builder
         */
        public Builder colorProfile(ColorProfile colorProfile) {
            this.colorProfile = colorProfile;
            return this;
        }

        /**
         * Sets whether the image is written Adam7 interlaced.
         *
         * @param interlaced {@code true} to interlace
         * @return this builder
         */
        public Builder interlaced(boolean interlaced) {
            this.interlaced = interlaced;
            return this;
        }

        /**
         * Sets the significant bits per sample written in an {@code sBIT} chunk, from {@code 1} to
         * {@code 16}; checked by {@link #build()}.
         *
         * @param significantBits the significant bits
         * @return this builder
         */
        public Builder significantBits(int significantBits) {
            this.significantBits = significantBits;
            return this;
        }

        /**
         * Sets the sRGB rendering intent, written as an {@code sRGB} chunk with the sRGB gamma and
         * chromaticities.
         *
         * @param srgbIntent the intent, or {@code null} for none
         * @return this builder
         */
        public Builder srgbIntent(RenderingIntent srgbIntent) {
            this.srgbIntent = srgbIntent;
            return this;
        }

        /**
         * Sets the encoding gamma written in a {@code gAMA} chunk, such as {@code 0.45455} for
         * 1/2.2; checked by {@link #build()}.
         *
         * @param gamma the gamma
         * @return this builder
         */
        public Builder gamma(double gamma) {
            this.gamma = gamma;
            return this;
        }

        /**
         * Sets the RGB chromaticities written in a {@code cHRM} chunk.
         *
         * @param chromaticities the chromaticities, or {@code null} for none
         * @return this builder
         */
        public Builder chromaticities(PngChromaticities chromaticities) {
            this.chromaticities = chromaticities;
            return this;
        }

        /**
         * Sets the pixel density written in a {@code pHYs} chunk.
         *
         * @param density the density, or {@code null} for none
         * @return this builder
         */
        public Builder density(PixelDensity density) {
            this.density = density;
            return this;
        }

        /**
         * Sets the Exif metadata written in an {@code eXIf} chunk; a leading Exif prefix is
         * stripped, and the bytes are copied.
         *
         * @param exif the Exif bytes, or {@code null} for none
         * @return this builder
         */
        public Builder exif(byte[] exif) {
            // The prefix is stripped first and the result copied, so the stored array is never the
            // caller's array.
            this.exif = exif == null ? null : TiffExif.stripExifPrefix(exif).clone();
            return this;
        }

        /**
         * Sets the XMP packet written in an {@code iTXt} chunk; the bytes are copied.
         *
         * @param xmp the XMP bytes, or {@code null} for none
         * @return this builder
         */
        public Builder xmp(byte[] xmp) {
            this.xmp = xmp == null ? null : xmp.clone();
            return this;
        }

        /**
         * Builds the options.
         *
         * @return the options
         * @throws IllegalArgumentException if the gamma is invalid, or an sRGB intent comes with a color
         *                                  profile, a gamma or chromaticities
         */
        public PngEncoderOptions build() {
            // Levels run from 0 to 9 and significant bits from 1 to 16, both inclusive.
            Checks.inRange("compression level", compressionLevel, 0, 9);

            if (significantBits != null) {
                Checks.inRange("significant bits", significantBits, 1, 16);
            }

            if (gamma != null) {
                // gAMA stores gamma times 100000 as an integer, so 0.45455 becomes 45455. The
                // scaled value must lie between 1 and Integer.MAX_VALUE, and !(gamma > 0) also
                // rejects NaN.
                var scaled = Math.round(gamma * 100_000.);
                if (!(gamma > 0) || scaled < 1 || scaled > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("invalid gamma " + gamma);
                }
            }

            // An intent set alongside any of the three fails, whatever order the setters ran in.
            if (srgbIntent != null && (colorProfile != null || gamma != null || chromaticities != null)) {
                throw new IllegalArgumentException("an sRGB intent writes its own gAMA and cHRM"
                    + " and excludes a color profile");
            }
            checkProfile(colorProfile);
            if (density != null) {
                // Its result is discarded; only a throw from it matters here.
                PngChunkWriter.physicalTerms(density);
            }
            return new PngEncoderOptions(this);
        }
    }
}
