package org.drasaria.smalt.image.png;

import org.drasaria.smalt.MediaException;

/// Decoded PNG IHDR fields and helpers for validating and using them.
record PngHeader(
        int width,
        int height,
        int bitDepth,
        int colorType,
        boolean interlaced
) {
    /// Validates PNG IHDR fields and creates a header.
    static PngHeader of(
            final long width,
            final long height,
            final int bitDepth,
            final int colorType,
            final int compression,
            final int filter,
            final int interlace
    ) {

        // Taking the sizes as `long` lets values beyond `int` range be rejected before the casts
        // below.
        if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) {
            throw new MediaException.Malformed("invalid PNG size " + width + "x" + height);
        }
        // These are the PNG bit depths allowed per color type: gray (0) takes 1–16, indexed (3)
        // takes 1–8, and RGB, gray+alpha and RGBA (2, 4, 6) take only 8 or 16.
        var bitDepthValid = switch (colorType) {
            case 0 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16;
            case 3 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            case 2, 4, 6 -> bitDepth == 8 || bitDepth == 16;
            default -> throw new MediaException.Malformed("invalid PNG color type " + colorType);
        };
        if (!bitDepthValid) {
            throw new MediaException.Malformed(
                    "invalid PNG bit depth " + bitDepth +
                    " for color type " + colorType);
        }
        if (compression != 0) throw new MediaException.Malformed("invalid PNG compression method " + compression);
        if (filter != 0) throw new MediaException.Malformed("invalid PNG filter method " + filter);
        if (interlace != 0 && interlace != 1) {
            throw new MediaException.Malformed("invalid PNG interlace method " + interlace);
        }
        return new PngHeader(
                (int) width,
                (int) height,
                bitDepth,
                colorType,
                interlace == 1);
    }

    /// Returns the sample count for the color type.
    /// @return the count, from 1 for gray or indexed to 4 for RGBA
    int channels() {
        return switch (colorType) {
            case 2 -> 3;
            case 4 -> 2;
            case 6 -> 4;
            default -> 1;
        };
    }

    /// Returns the number of bits per pixel.
    int bitsPerPixel() {
        return channels() * bitDepth;
    }

    /// Returns the filter distance in bytes.
    int filterDistance() {
        // This is the byte count of one whole pixel, at least 1. For example, 16-bit RGBA gives 64
        // >> 3 = 8, and 2-bit gray gives 0, which becomes 1.
        return Math.max(1, bitsPerPixel() >> 3);
    }

    /// Returns the unfiltered row length in bytes for the image width.
    long rowBytes(int width) {
        // Bits are rounded up to whole bytes in `long` arithmetic. For example, width 5 at 2 bits
        // per pixel is 10 bits, which takes 2 bytes.
        return ((long) width * bitsPerPixel() + 7) >>> 3;
    }

    /// Returns whether the color type carries an alpha channel (4 or 6).
    boolean hasAlphaChannel() {
        return colorType == 4 || colorType == 6;
    }
}
