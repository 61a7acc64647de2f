package org.drasaria.smalt.internal.tiff;

/** TIFF field-type element sizes. */
public final class TiffTypes {

    /** Byte size of one TIFF field type ({@code 0} if unknown). */
    public static int size(int type) {
        // Only types 1 to 13, 16 to 18 and 129 have a size. Types 14, 15 and all others give 0.
        return switch (type) {
            case 1, 2, 6, 7, 129 -> 1;
            case 3, 8 -> 2;
            case 4, 9, 11, 13 -> 4;
            case 5, 10, 12, 16, 17, 18 -> 8;
            default -> 0;
        };
    }
}
