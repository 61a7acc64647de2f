package org.drasaria.smalt.image.exif;

import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.internal.tiff.Ifd;
import org.drasaria.smalt.internal.tiff.TiffExif;

/**
 * Pixel orientation carried by an EXIF TIFF stream.
 *
 * <p>Every field is treated as untrusted: anything malformed reads as the
 * default orientation.</p>
 */
public final class ExifReader {

    private static final Ifd.Policy POLICY =
            new Ifd.Policy(65535, true, 0, Long.MAX_VALUE);

    /** Returns the orientation of the pixels, or {@link Orientation#NORMAL}. */
    public static Orientation orientation(byte[] tiff) {
        // A null stream has no orientation to read and yields the default.
        if (tiff == null) {
            return Orientation.NORMAL;
        }
        // Any runtime failure from a malformed stream reads as the default rather than reaching
        // the caller.
        try {
            return TiffExif.orientation(tiff, 0);
        } catch (RuntimeException ignored) {
            return Orientation.NORMAL;
        }
    }
}
