package org.drasaria.smalt.image;

/** Whether color values span the full code range or the limited (studio) range. */
public enum ColorRange {
    /** Limited (studio) range. */
    LIMITED,
    /** Full code range. */
    FULL
}
