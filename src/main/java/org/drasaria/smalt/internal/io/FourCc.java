/*
 * Turns a packed four-character code into text, taking the most significant byte as the first
 * character.
 */
package org.drasaria.smalt.internal.io;

/**
 * Four-character codes such as ISO BMFF box types.
 */
public final class FourCc {

    private FourCc() {
    }

    /** The four characters of a code read big-endian, one per byte (ISO-8859-1). */
    public static String toString(int code) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            // The shift is 24, 16, 8, then 0, so character i is byte i counted from the top.
            chars[i] = (char) ((code >>> (24 - 8 * i)) & 0xFF);
        }
        return new String(chars);
    }
}
