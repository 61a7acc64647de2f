package org.drasaria.smalt.image;

/** Meaning of one channel. */
public enum ChannelType {
    GRAY,
    RED,
    GREEN,
    BLUE,
    CYAN,
    MAGENTA,
    YELLOW,
    BLACK,
    /** Generic ink. */
    INK,
    ALPHA,
    /** Alpha pre-multiplied into the colour channels. */
    PREMULTIPLIED_ALPHA,
    SPOT,
    DEPTH,
    SELECTION_MASK,
    THERMAL,
    UNSPECIFIED;

    /** True for colour channels, from {@link #GRAY} through {@link #INK}. */
    public boolean isColor() {
        // Depends on declaration order: every constant declared up to INK counts as colour, so add
        // new colour types before INK and others after it.
        return ordinal() <= INK.ordinal();
    }

    /** True for straight or premultiplied alpha. */
    public boolean isAlpha() {
        return this == ALPHA || this == PREMULTIPLIED_ALPHA;
    }
}
