/*
 * Holds the decoded fields of an fcTL chunk body. Five unsigned 32-bit fields, two 16-bit delay
 * fields and two single-byte fields are read big-endian from offsets 0 to 25.
 */
package org.drasaria.smalt.image.png;

import org.drasaria.smalt.internal.io.ByteArrays;

/// The fields of an `fcTL` frame control chunk.
record ApngFrameControl(
    long sequence, long width, long height, long x, long y,
    int delayNumerator, int delayDenominator, int dispose, int blend
) {
    /**
     * `body` must be at least 26 bytes long, or reading index 24 or 25 throws.
     */
    static ApngFrameControl parse(byte[] body) {
        return new ApngFrameControl(
            ByteArrays.u32be(body, 0), ByteArrays.u32be(body, 4), ByteArrays.u32be(body, 8),
            ByteArrays.u32be(body, 12), ByteArrays.u32be(body, 16),
            ByteArrays.u16be(body, 20), ByteArrays.u16be(body, 22),
            body[24] & 0xFF, body[25] & 0xFF);
    }
}
