/*
 * Enumerates ICC profile device classes; of() maps a class signature's four-character name to its
 * constant, and any name not listed gives OTHER.
 */
package org.drasaria.smalt.image.color;

public enum ProfileClass {

    INPUT,
    DISPLAY,
    OUTPUT,
    DEVICE_LINK,
    COLOR_SPACE,
    ABSTRACT,
    NAMED_COLOR,
    OTHER;

    static ProfileClass of(int signature) {
        // The names are compared exactly, including case.
        return switch (IccReader.name(signature)) {
            case "scnr" -> INPUT;
            case "mntr" -> DISPLAY;
            case "prtr" -> OUTPUT;
            case "link" -> DEVICE_LINK;
            case "spac" -> COLOR_SPACE;
            case "abst" -> ABSTRACT;
            case "nmcl" -> NAMED_COLOR;
            default -> OTHER;
        };
    }
}
