package org.drasaria.smalt.internal.region;

import org.drasaria.smalt.image.ImageDecoderOptions;
import org.drasaria.smalt.image.ops.Region;

/**
 * Validation of and arithmetic on {@link Region}s.
 */
public final class ImageRegions {

    /**
     * Ensures a region lies within an image of the given full size.
     */
    public static void check(Region region, long imageWidth, long imageHeight) {
        // Widened to long so x plus width near Integer.MAX_VALUE cannot wrap to a small value and
        // pass.
        if ((long) region.x() + region.width() > imageWidth
            || (long) region.y() + region.height() > imageHeight) {
            throw new RegionOutsideImageException("region " + region.width() + "x" + region.height()
                + "+" + region.x() + "+" + region.y() + " is outside the "
                + imageWidth + "x" + imageHeight + " image");
        }
    }

    /**
     * Whether the caller set any minimum-size hint on the options.
     */
    public static boolean hinted(ImageDecoderOptions options) {
        return options.minWidth() > 0 || options.minHeight() > 0;
    }

    /**
     * Rescales the options' minimum-size hint from region size to full picture size.
     *
     * @param fullWidth  the full picture width
     * @param fullHeight the full picture height
     */
    public static ImageDecoderOptions scaledHint(
        ImageDecoderOptions options, Region region, int fullWidth, int fullHeight) {
        // Without a hint the same options instance is returned, not a copy.
        if (!hinted(options)) {
            return options;
        }
        return options.toBuilder()
            .minSize(scaledMinimum(options.minWidth(), fullWidth, region.width()),
                scaledMinimum(options.minHeight(), fullHeight, region.height()))
            .build();
    }

    /**
     * {@code ceil(minimum * fullSize / regionSize)}, clamped to {@code int}.
     */
    public static int scaledMinimum(int minimum, int fullSize, int regionSize) {
        // Example: minimum 100, full 1000, region 300 gives ceil(100000 / 300) = 334. The long
        // product avoids overflow; a zero regionSize makes ceilDiv throw ArithmeticException.
        return (int) Math.min(Integer.MAX_VALUE,
            Math.ceilDiv((long) minimum * fullSize, regionSize));
    }

    /**
     * Maps a region given in full-image coordinates onto a picture of {@code
     * pictureWidth}x{@code pictureHeight} standing for a {@code fullWidth}x{@code fullHeight}
     * image (a codec may decode at reduced size).
     *
     * <p>When the picture is the full image the region is returned unchanged; otherwise the
     * region is mapped with outward rounding so no requested pixel is lost, then clamped to
     * the picture.
     */
    public static Region map(Region region, long fullWidth, long fullHeight,
                             int pictureWidth, int pictureHeight) {
        // A full-size decode needs no mapping, so the region comes back as the same instance.
        if (fullWidth == pictureWidth && fullHeight == pictureHeight) {
            return region;
        }
        // Start edges round down and end edges round up. Example: full 1000, picture 500, x 3,
        // width 4 gives x0 = floor(1.5) = 1 and x1 = ceil(3.5) = 4.
        int x0 = (int) Math.floorDiv((long) region.x() * pictureWidth, fullWidth);
        int x1 = (int) Math.ceilDiv(((long) region.x() + region.width()) * pictureWidth, fullWidth);
        int y0 = (int) Math.floorDiv((long) region.y() * pictureHeight, fullHeight);
        int y1 = (int) Math.ceilDiv(((long) region.y() + region.height()) * pictureHeight, fullHeight);
        // Forces a width of at least one pixel. Math.max keeps the clamp bounds ordered, since
        // Math.clamp throws when min exceeds max.
        x1 = Math.clamp(x1, x0 + 1, Math.max(x0 + 1, pictureWidth));
        y1 = Math.clamp(y1, y0 + 1, Math.max(y0 + 1, pictureHeight));
        return new Region(x0, y0, x1 - x0, y1 - y0);
    }
}
