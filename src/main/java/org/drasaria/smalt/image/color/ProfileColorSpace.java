/*
 * Enumerates profile data color spaces, each with its channel count, and maps a signature's
 * four-character name to the matching constant.
 */
package org.drasaria.smalt.image.color;

public enum ProfileColorSpace {

    GRAY(1),
    RGB(3),
    CMYK(4),
    CMY(3),
    LAB(3),
    XYZ(3),
    YCBCR(3),
    INK(0),
    OTHER(0);

    /**
     * INK and OTHER carry 0 here, because their count is not fixed by the constant.
     */
    private final int channels;

    ProfileColorSpace(int channels) {
        this.channels = channels;
    }

    static ProfileColorSpace of(int signature) {
        return switch (IccReader.name(signature)) {
            case "GRAY" -> GRAY;
            case "RGB " -> RGB;
            case "CMYK" -> CMYK;
            case "CMY " -> CMY;
            case "Lab " -> LAB;
            case "XYZ " -> XYZ;
            case "YCbr" -> YCBCR;
            // An unlisted name with a positive IccReader.channels count that ends in "CLR" gives
            // INK; any other unlisted name gives OTHER.
            default -> IccReader.channels(signature) > 0
                    && IccReader.name(signature).endsWith("CLR") ? INK : OTHER;
        };
    }
}
