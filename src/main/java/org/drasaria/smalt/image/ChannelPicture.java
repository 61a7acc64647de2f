package org.drasaria.smalt.image;

/**
 * A picture of interleaved samples described by a {@link PixelLayout}.
 * Implemented per sample type, each with its own array-backed {@code pixels()} accessor.
 */
public sealed interface ChannelPicture extends Picture permits Channel8Picture, Channel16Picture, ChannelFloatPicture {
    /** Layout of the channels. */
    PixelLayout layout();

    /** Number of interleaved channels. */
    int channelCount();

    /** Interleaved stride in samples. */
    int stride();

    /** Bits per sample. */
    int bitDepth();
}
