package org.drasaria.smalt.image.jxl.internal.modular;

import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * Parameters of the self-correcting weighted predictor.
 *
 * @param p1  error multiplier of the second sub-predictor
 * @param p2  error multiplier of the third sub-predictor
 * @param p3a multiplier of the NW error in the fourth sub-predictor
 * @param p3b multiplier of the N error in the fourth sub-predictor
 * @param p3c multiplier of the NE error in the fourth sub-predictor
 * @param p3d multiplier of {@code NN - N} in the fourth sub-predictor
 * @param p3e multiplier of {@code NW - W} in the fourth sub-predictor
 * @param w0  base weight of the first sub-predictor
 * @param w1  base weight of the second sub-predictor
 * @param w2  base weight of the third sub-predictor
 * @param w3  base weight of the fourth sub-predictor
 */
public record WpHeader(
        int p1, int p2, int p3a, int p3b, int p3c, int p3d, int p3e,
        int w0, int w1, int w2, int w3
) {

    /**
     * Default parameters, used when the header signals defaults.
     */
    public static final WpHeader DEFAULT =
            new WpHeader(16, 10, 7, 7, 7, 0, 0, 13, 12, 12, 12);

    /**
     * Reads {@link WpHeader}.
     *
     * @param br {@link JxlBitReader}
     * @return {@code WpHeader}
     */
    public static WpHeader read(JxlBitReader br) {
        // A set bit selects DEFAULT, and nothing more is read.
        if (br.readBool()) {
            return DEFAULT;
        } else {
            // Arguments are read left to right in record order: seven 5-bit multipliers (0..31),
            // then four 4-bit weights (0..15).
            return new WpHeader(br.readBits(5), br.readBits(5), br.readBits(5), br.readBits(5),
                    br.readBits(5), br.readBits(5), br.readBits(5), br.readBits(4), br.readBits(4),
                    br.readBits(4), br.readBits(4));
        }
    }
}
