package org.drasaria.smalt.internal.limits;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;

/**
 * Validation of decoder inputs against a {@link MediaLimits}.
 *
 * <p>All checks throw {@link MediaException} subclasses. The allocation check is additionally
 * capped just under {@code Integer.MAX_VALUE}, so an allocation too large for an array fails as a
 * {@link MediaException} rather than an {@link OutOfMemoryError}.
 */
public final class LimitChecks {

    /**
     * Limits with every bound at its maximum.
     */
    public static final MediaLimits UNLIMITED = MediaLimits.builder()
        .maxDimension(Integer.MAX_VALUE)
        .maxPixels(Long.MAX_VALUE)
        .maxFrames(Integer.MAX_VALUE)
        .maxChannels(Integer.MAX_VALUE)
        .maxBytes(Long.MAX_VALUE)
        .build();

    /**
     * Validates picture dimensions.
     *
     * @throws MediaException.Malformed       when the dimensions are not positive
     * @throws MediaException.LimitExceeded when the dimensions exceed a limit
     */
    public static void checkPicture(MediaLimits limits, int width, int height) {
        // Non-positive sides are reported as malformed before any limit, so a zero or negative
        // size is never called a limit breach.
        if (width <= 0 || height <= 0) {
            throw new MediaException.Malformed("invalid picture size " + width + "x" + height);
        }
        if (width > limits.maxDimension() || height > limits.maxDimension()) {
            throw new MediaException.LimitExceeded(
                "picture size " + width + "x" + height
                    + " exceeds the " + limits.maxDimension() + " pixel side limit");
        }
        // Widened to long so the area cannot wrap; 65536x65536 is 4294967296, which would overflow
        // int before the comparison.
        if ((long) width * height > limits.maxPixels()) {
            throw new MediaException.LimitExceeded(
                "picture size " + width + "x" + height
                    + " exceeds the " + limits.maxPixels() + " pixel area limit");
        }
    }

    /**
     * Validates a frame count.
     */
    public static void checkFrames(MediaLimits limits, long frames) {
        // No lower bound: zero or negative counts pass this check.
        if (frames > limits.maxFrames()) {
            throw new MediaException.LimitExceeded(
                "frame count " + frames + " exceeds the " + limits.maxFrames() + " frame limit");
        }
    }

    /**
     * Validates a channel count.
     *
     * @throws MediaException.Malformed       when the count is not positive
     * @throws MediaException.LimitExceeded when the count exceeds the channel limit
     */
    public static void checkChannels(MediaLimits limits, int channels) {
        // Zero or negative counts are malformed input, checked before the limit.
        if (channels <= 0) {
            throw new MediaException.Malformed("invalid channel count " + channels);
        }
        if (channels > limits.maxChannels()) {
            throw new MediaException.LimitExceeded(
                "channel count " + channels + " exceeds the " + limits.maxChannels() + " channel limit");
        }
    }

    /**
     * Validates the size of an allocation.
     *
     * @throws MediaException.Malformed       when the size is negative
     * @throws MediaException.LimitExceeded when the size exceeds a limit or what arrays permit
     */
    public static void checkAllocation(MediaLimits limits, long bytes) {
        if (bytes < 0) {
            throw new MediaException.Malformed("negative allocation size " + bytes);
        }
        // The array cap applies even under UNLIMITED, so a size no Java array can hold fails here
        // instead of at allocation time.
        if (bytes > limits.maxBytes() || bytes > Integer.MAX_VALUE - 16L) {
            throw new MediaException.LimitExceeded(
                "allocation of " + bytes + " bytes exceeds the " + limits.maxBytes() + " byte limit");
        }
    }
}
