package org.drasaria.smalt.image;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// The ordered channels forming every pixel of a picture, ending with at most one alpha channel.
///
/// The channels come in the order they occupy within a pixel: the color channels first, then any
/// extra channels.
///
/// @param channels the channels, in pixel order
public record PixelLayout(List<Channel> channels) {
    /// The gray layout.
    public static final PixelLayout GRAY = of(Channel.of(ChannelType.GRAY));

    /// The gray with alpha layout.
    public static final PixelLayout GRAY_ALPHA = GRAY.withChannel(Channel.of(ChannelType.ALPHA));

    /// The RGB layout.
    public static final PixelLayout RGB = of(Channel.of(ChannelType.RED), Channel.of(ChannelType.GREEN),
        Channel.of(ChannelType.BLUE));

    /// The RGB with alpha layout.
    public static final PixelLayout RGBA = RGB.withChannel(Channel.of(ChannelType.ALPHA));

    /// The CMYK layout.
    public static final PixelLayout CMYK = of(Channel.of(ChannelType.CYAN), Channel.of(ChannelType.MAGENTA),
        Channel.of(ChannelType.YELLOW), Channel.of(ChannelType.BLACK));

    /// The CMYK with alpha layout.
    public static final PixelLayout CMYKA = CMYK.withChannel(Channel.of(ChannelType.ALPHA));

    /// Creates a layout from channels given in pixel order.
    ///
    /// @param channels the channels, in pixel order
    public PixelLayout {
        // Takes an immutable copy, so later changes to the caller's list cannot break the checks
        // below; List.copyOf also rejects null elements.
        channels = List.copyOf(channels);
        if (channels.isEmpty()) {
            throw new IllegalArgumentException("a channel layout needs at least one channel");
        }
        // Counts the leading color channels the same way colorChannels() does; the constructor and
        // the accessor must agree on this rule.
        int colors = 0;
        while (colors < channels.size() && channels.get(colors).type().isColor()) {
            colors++;
        }
        // This also rejects a leading alpha channel.
        if (colors == 0) {
            throw new IllegalArgumentException("a channel layout must start with its color channels: " + channels);
        }
        // Rejects leading color channels that form no known color model.
        modelOf(channels, colors);

        // Past the color prefix, only extra channels may follow, and any later color channel is
        // rejected. For example, GRAY then RED fails in modelOf first, while RGB, ALPHA, RED fails
        // here.
        int alphas = 0;
        for (int i = colors; i < channels.size(); i++) {
            ChannelType type = channels.get(i).type();
            if (type.isColor()) {
                throw new IllegalArgumentException("color channel " + type + " follows an extra channel");
            }
            if (type.isAlpha()) {
                alphas++;
            }
        }
        // With at most one alpha channel, the first match found by alphaIndex() is the only one.
        if (alphas > 1) {
            throw new IllegalArgumentException("a channel layout holds at most one alpha channel: " + channels);
        }
    }

    /// Creates a layout from channels given in pixel order.
    ///
    /// @param channels the channels, in pixel order
    /// @return the layout
    public static PixelLayout of(Channel... channels) {
        // List.of rejects a null array or a null channel before the constructor runs.
        return new PixelLayout(List.of(channels));
    }

    /// Creates a layout where each ink is an individually named [ChannelType#INK] channel.
    ///
    /// @param inks the name of each ink, in channel order
    /// @return the layout
    public static PixelLayout ofInks(List<String> inks) {
        // An empty list of inks produces an empty layout, which the constructor rejects.
        ArrayList<Channel> channels = new ArrayList<>(inks.size());
        for (String ink : inks) {
            channels.add(Channel.ofInk(ink));
        }
        return new PixelLayout(channels);
    }

    /// Returns this layout with an extra channel appended.
    ///
    /// @param channel the channel to append
    /// @return the new layout
    public PixelLayout withChannel(Channel channel) {
        Objects.requireNonNull(channel, "channel");
        // Appending builds and revalidates a whole new layout. Adding a color channel after an
        // extra channel, or adding a second alpha channel, therefore throws here.
        ArrayList<Channel> channels = new ArrayList<>(this.channels);
        channels.add(channel);
        return new PixelLayout(channels);
    }

    /// Returns the channel count.
    ///
    /// @return the number of channels in a pixel
    public int count() {
        return channels.size();
    }

    /// Returns the channel at an index.
    ///
    /// @param index the channel index, within [count]
    /// @return the channel
    public Channel channel(int index) {
        return channels.get(index);
    }

    /// Returns the color model implied by the leading color channels.
    ///
    /// @return the color model
    public ColorModel colorModel() {
        // This cannot throw for a constructed layout, because the constructor already ran the same
        // check.
        return modelOf(channels, colorChannels());
    }

    /// Returns the number of leading color channels, those ahead of any extra or alpha channel.
    ///
    /// @return the color channel count
    public int colorChannels() {
        // The result is at least 1 for any constructed layout.
        int i = 0;
        while (i < channels.size() && channels.get(i).type().isColor()) {
            i++;
        }
        return i;
    }

    /// Returns the index of the alpha channel.
    ///
    /// @return the alpha channel index, or `-1` when the layout has no alpha channel
    public int alphaIndex() {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).type().isAlpha()) {
                return i;
            }
        }
        return -1;
    }

    /// Returns whether the layout carries an alpha channel.
    ///
    /// @return `true` when it does
    public boolean hasAlpha() {
        return alphaIndex() >= 0;
    }

    /// Returns whether the alpha channel is premultiplied into its color channels.
    ///
    /// @return `true` when alpha is premultiplied
    public boolean isAlphaPremultiplied() {
        int alpha = alphaIndex();
        // Only PREMULTIPLIED_ALPHA counts as premultiplied; any other alpha type is treated as
        // straight alpha.
        return alpha >= 0 && channels.get(alpha).type() == ChannelType.PREMULTIPLIED_ALPHA;
    }

    /// Derives the color model implied by the leading color channels.
    ///
    /// @param channels the channels, in pixel order
    /// @param colors   the number of leading color channels
    /// @return the color model
    private static ColorModel modelOf(List<Channel> channels, int colors) {
        // The first channel picks the model, and the rest must match it exactly. For example, RED,
        // BLUE, GREEN or a lone RED throws. getFirst() relies on the list being non-empty.
        ColorModel model = switch (channels.getFirst().type()) {
            case GRAY -> colors == 1 ? ColorModel.GRAY : null;
            // Short-circuit evaluation reads get(1) and get(2) only after colors == 3 holds, so
            // the indices are always in range.
            case RED -> colors == 3 && channels.get(1).type() == ChannelType.GREEN
                && channels.get(2).type() == ChannelType.BLUE ? ColorModel.RGB : null;
            case CYAN -> colors == 4 && channels.get(1).type() == ChannelType.MAGENTA
                && channels.get(2).type() == ChannelType.YELLOW && channels.get(3).type() == ChannelType.BLACK
                ? ColorModel.CMYK : null;
            // Any positive number of INK channels forms an ink model.
            case INK -> allInks(channels, colors) ? ColorModel.INK : null;
            default -> null;
        };
        if (model == null) {
            throw new IllegalArgumentException("the color channels "
                + channels.subList(0, colors) + " form no color model");
        }
        return model;
    }

    /// Returns whether the first `colors` channels are all [ChannelType#INK].
    ///
    /// @param channels the channels, in pixel order
    /// @param colors   the number of leading color channels
    /// @return `true` when every leading channel is [ChannelType#INK]
    private static boolean allInks(List<Channel> channels, int colors) {
        for (int i = 0; i < colors; i++) {
            if (channels.get(i).type() != ChannelType.INK) {
                return false;
            }
        }
        return true;
    }
}
