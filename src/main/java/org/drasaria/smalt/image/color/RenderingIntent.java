package org.drasaria.smalt.image.color;

/**
 * The four rendering intents of the ICC specification.
 */
public enum RenderingIntent {
    PERCEPTUAL, RELATIVE_COLORIMETRIC, SATURATION, ABSOLUTE_COLORIMETRIC;

    /** The intent number recorded in the ICC profile header. */
    int code() {
        return ordinal();
    }
}
