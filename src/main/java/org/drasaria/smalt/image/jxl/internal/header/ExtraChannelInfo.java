/*
 * Parses one extra-channel bundle. A leading true flag gives the default alpha channel. Otherwise
 * the code reads the type, bit depth, subsampling shift and name in that order, then only the
 * fields that type carries. The order of reads must match the bitstream exactly, because each read
 * advances the shared reader. isAlpha and isBlack test the parsed type code.
 */
package org.drasaria.smalt.image.jxl.internal.header;

import java.nio.charset.StandardCharsets;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The description of one extra channel in the image header.
 *
 * @param type            The channel type: 0 alpha, 1 depth, 2 spot colour, 3 selection mask,
 *                        4 black, 5 CFA, 6 thermal, 7 to 14 reserved, 15 unknown, 16 optional.
 * @param bitDepth        The sample depth of the channel.
 * @param dimShift        The channel is subsampled by {@code 1 << dimShift} in both directions.
 * @param name            The channel name, may be empty.
 * @param alphaAssociated An alpha channel whose colour samples are premultiplied by it.
 * @param spotColor       The red, green, blue and solidity of a spot colour channel, else null.
 * @param cfaChannel      The colour filter array channel index of a CFA channel.
 */
public record ExtraChannelInfo(
        int type,
        BitDepth bitDepth,
        int dimShift,
        String name,
        boolean alphaAssociated,
        float[] spotColor,
        int cfaChannel
) {

    /** Reads the extra channel bundle. */
    public static ExtraChannelInfo read(JxlBitReader br) {
        // The all-default form is an unnamed, unassociated 8-bit alpha channel.
        if (br.readBool()) {
            return new ExtraChannelInfo(0, BitDepth.DEFAULT, 0, "", false, null, 0);
        }
        int type = br.readEnum();
        // Any type code above 16 is refused before further fields are read, so later code only
        // sees the codes listed above.
        if (type > 16) {
            throw new MediaException.Malformed("invalid JPEG XL extra channel type " + type);
        }
        BitDepth bitDepth = BitDepth.read(br);
        int dimShift = br.readU32(0, 0, 3, 0, 4, 0, 1, 3);
        String name = readName(br);
        boolean alphaAssociated = false;
        // These keep their defaults unless the type's own case below sets them, so spotColor stays
        // null for every type but 2.
        float[] spotColor = null;
        int cfaChannel = 0;
        // Only alpha, spot colour and CFA channels carry fields of their own.
        switch (type) {
            case 0 -> alphaAssociated = br.readBool();
            case 2 -> {
                // Four half-precision floats, read in the order red, green, blue, solidity.
                spotColor = new float[4];
                for (int i = 0; i < 4; i++) {
                    spotColor[i] = br.readF16();
                }
            }
            // Only a type 5 channel reads this field; every other type leaves it at 0.
            case 5 -> cfaChannel = br.readU32(1, 0, 0, 2, 3, 4, 19, 8);
            default -> {
            }
        }
        return new ExtraChannelInfo(type, bitDepth, dimShift, name, alphaAssociated, spotColor, cfaChannel);
    }

    /** Reads a name field: a byte length, then that many bytes of UTF-8. */
    public static String readName(JxlBitReader br) {
        // At most 48 + 1023 bytes.
        int length = br.readU32(0, 0, 0, 4, 16, 5, 48, 10);
        // The array size is the decoded length, up to the 1071 bytes noted above; a length of 0
        // gives an empty name.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is taken from 8 bits of the reader, so the name costs 8 × length bits.
            bytes[i] = (byte) br.readBits(8);
        }
        // Malformed UTF-8 does not throw here; the String constructor replaces bad sequences with
        // the replacement character.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public boolean isAlpha() {
        return type == 0;
    }

    public boolean isBlack() {
        return type == 4;
    }
}
