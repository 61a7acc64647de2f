package org.drasaria.smalt.image;

/** Chroma sample position relative to luma. */
public enum ChromaSiting {
    /**
     * -1 marks no siting and matches none of the positioned codes.
     */
    UNSPECIFIED(-1),
    LEFT(0),
    CENTER(1),
    TOP_LEFT(2),
    TOP(3),
    BOTTOM_LEFT(4),
    BOTTOM(5);

    private final int code;

    ChromaSiting(int code) {
        this.code = code;
    }
}
