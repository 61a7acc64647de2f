package org.drasaria.smalt.image;

/**
 * The pixels one frame decoded to, in one of several layouts.
 */
public sealed interface Picture permits RgbaPicture, Rgba16Picture, YuvPicture, Yuv16Picture, ChannelPicture {

    /// The frame width, in pixels.
    int width();

    /// The frame height, in pixels.
    int height();

}
