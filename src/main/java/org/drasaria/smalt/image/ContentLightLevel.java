package org.drasaria.smalt.image;

/**
 * Content light levels of the image; both values must lie in {@code 0..65535}.
 *
 * @param maxContentLightLevel      - MaxCLL, candela per square metre.
 * @param maxFrameAverageLightLevel - MaxFALL, candela per square metre.
 */
public record ContentLightLevel(int maxContentLightLevel, int maxFrameAverageLightLevel) {
    public ContentLightLevel {
        // Bounds are inclusive, so 0 and 65535 are accepted; anything outside the unsigned 16-bit
        // range is rejected.
        if (maxContentLightLevel < 0 || maxContentLightLevel > 65535 || maxFrameAverageLightLevel < 0 || maxFrameAverageLightLevel > 65535)
            throw new IllegalArgumentException(
                    "invalid content light level " + maxContentLightLevel + "/" + maxFrameAverageLightLevel
            );
    }
}
