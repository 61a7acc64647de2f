package org.drasaria.smalt.image;

import java.util.Arrays;
import java.util.Optional;

import org.drasaria.smalt.image.color.ColorProfile;

/**
 * Decoded picture plus the source metadata kept from the decode
 * (ICC, EXIF, XMP, colour profile, density, orientation).
 */
public record DecodedImage(
    Picture picture, ImageFormat format, Orientation orientation, int sourceWidth, int sourceHeight,
    Optional<byte[]> iccProfile, Optional<byte[]> exif, Optional<byte[]> xmp, Optional<ColorProfile> colorProfile,
    Optional<PixelDensity> density
) {
    /**
     * Compares the picture by identity and the byte array metadata by content,
     * since record equality would compare arrays by reference.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DecodedImage other)) {
            return false;
        }
        // Two decodes of the same bytes are never equal, since pictures compare by identity;
        // colour profile and density use Optional.equals.
        return this.picture == other.picture && this.format == other.format && this.orientation == other.orientation
                && this.sourceWidth == other.sourceWidth && this.sourceHeight == other.sourceHeight
                && sameBytes(this.iccProfile, other.iccProfile)
                && sameBytes(this.exif, other.exif)
                && sameBytes(this.xmp, other.xmp)
                && this.colorProfile.equals(other.colorProfile)
                && this.density.equals(other.density);
    }

    /** Hash consistent with {@link #equals}: picture by identity, arrays by content. */
    @Override
    public int hashCode() {
        int hash = System.identityHashCode(this.picture);
        hash = 31 * hash + this.format.hashCode();
        hash = 31 * hash + this.orientation.hashCode();
        // Source dimensions are stored as given; nothing checks them against the picture size.
        hash = 31 * hash + this.sourceWidth;
        hash = 31 * hash + this.sourceHeight;
        // An empty array and an absent one both add 0, which is allowed because equals still tells
        // them apart.
        hash = 31 * hash + this.iccProfile.map(Arrays::hashCode).orElse(0);
        hash = 31 * hash + this.exif.map(Arrays::hashCode).orElse(0);
        hash = 31 * hash + this.xmp.map(Arrays::hashCode).orElse(0);
        hash = 31 * hash + this.colorProfile.hashCode();
        hash = 31 * hash + this.density.hashCode();
        return hash;
    }

    /** True when both are empty, or both present with equal contents. */
    static boolean sameBytes(Optional<byte[]> left, Optional<byte[]> right) {
        // One empty and one present is unequal, even when the present array has length zero.
        if (left.isEmpty() || right.isEmpty()) {
            return left.isEmpty() && right.isEmpty();
        }
        return Arrays.equals(left.get(), right.get());
    }
}
