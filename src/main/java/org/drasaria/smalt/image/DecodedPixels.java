package org.drasaria.smalt.image;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.drasaria.smalt.image.color.ColorProfile;

/**
 * What decoding a frame measures about it: its dimensions and format, the
 * {@linkplain Orientation orientation}, the size of the source image, the ICC
 * profile and colour characteristics, and the pixel density.
 */
public record DecodedPixels(
        int width,
        int height,
        boolean hasAlpha,
        ImageFormat format,
        Orientation orientation,
        int sourceWidth,
        int sourceHeight,
        Optional<byte[]> iccProfile,
        Optional<ColorProfile> colorProfile,
        Optional<PixelDensity> density
) {

    /**
     * @throws IllegalArgumentException if either the decoded size or the source
     *                                  size is not positive
     */
    public DecodedPixels {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(orientation, "orientation");
        Objects.requireNonNull(iccProfile, "iccProfile");
        Objects.requireNonNull(colorProfile, "colorProfile");
        Objects.requireNonNull(density, "density");
        // The decoded and source sizes are checked on their own; nothing relates them, so a
        // decoded size larger than the source size is accepted.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException(
                    "invalid size " + width + "x" + height + " of a " + sourceWidth + "x" + sourceHeight + " image");
        }
    }

    // the ICC profile is compared by content, not by array identity
    @Override
    public boolean equals(Object other) {
        // Every other component is compared by value; the optional colour profile and density use
        // their own equals.
        return other instanceof DecodedPixels that
               && width == that.width && height == that.height
               && hasAlpha == that.hasAlpha
               && format == that.format && orientation == that.orientation
               && sourceWidth == that.sourceWidth && sourceHeight == that.sourceHeight
               && DecodedImage.sameBytes(iccProfile, that.iccProfile)
               && colorProfile.equals(that.colorProfile)
               && density.equals(that.density);
    }

    /**
     * The ICC bytes are hashed by content through Arrays.hashCode, to match equals: two records
     * whose profiles hold equal bytes in different arrays hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(width, height, hasAlpha, format, orientation, sourceWidth, sourceHeight,
                iccProfile.map(Arrays::hashCode), colorProfile, density);
    }
}
