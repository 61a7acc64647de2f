package org.drasaria.smalt.image;

/** How the stored channel values map to displayed color. */
public enum ColorModel {
    /** Single intensity channel. */
    GRAY,
    /** Red, green and blue. */
    RGB,
    /** Four inks, {@link ChannelType#CYAN}/{@link ChannelType#MAGENTA}/{@link ChannelType#YELLOW}/{@link ChannelType#BLACK}. */
    CMYK,
    /** General ink set; {@link ChannelType#INK} channels carry user-defined names. */
    INK
}
