package org.drasaria.smalt.image;

import java.util.Objects;

/**
 * One channel of a stack: its meaning plus label, e.g. {@code Channel.ofInk("Spot Red")}.
 * The name is free-form and never interpreted.
 */
public record Channel(ChannelType type, String name) {
    public Channel {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(name, "name");
    }

    public static Channel of(ChannelType type) {
        // Uses an empty name because the compact constructor rejects null.
        return new Channel(type, "");
    }

    /**
     * The name is required; null fails in the constructor.
     */
    public static Channel ofInk(String name) {
        return new Channel(ChannelType.INK, name);
    }
}
