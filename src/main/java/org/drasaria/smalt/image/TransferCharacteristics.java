package org.drasaria.smalt.image;

/// A transfer characteristics, by its coded value.
public enum TransferCharacteristics {
    /// The code of a BT.709 transfer characteristics.
    BT709(1),

    /// The code of an unspecified transfer characteristics.
    UNSPECIFIED(2),

    /// The code of a 2.2 gamma transfer characteristics.
    GAMMA22(4),

    /// The code of a 2.8 gamma transfer characteristics.
    GAMMA28(5),

    /// The code of an SMPTE 170M, BT.601, BT.1358, BT.1700, and BT.2020 transfer characteristics.
    SMPTE170M(6),

    /// The code of an SMPTE 240M transfer characteristics.
    SMPTE240M(7),

    /// The code of a linear transfer characteristics.
    LINEAR(8),

    /// The code of a logarithmic transfer characteristics, 100 : 1 range.
    LOG100(9),

    /// The code of a logarithmic transfer characteristics, 100 * sqrt(10) : 1 range.
    LOG316(10),

    /// The code of an IEC 61966-2-4 transfer characteristics.
    IEC61966_2_4(11),

    /// The code of a BT.1361 transfer characteristics.
    BT1361(12),

    /// The code of an IEC 61966-2-1 (sRGB or sYCC) transfer characteristics.
    SRGB(13),

    /// The code of an BT.2020 10-bit system transfer characteristics.
    BT2020_10(14),

    /// The code of a BT.2020 12-bit system transfer characteristics.
    BT2020_12(15),

    /// The code of an SMPTE 2084 transfer characteristics.
    ///
    /// Perceptual Quantization (PQ).
    PQ(16),

    /// The code of an SMPTE 428 transfer characteristics.
    SMPTE428(17),

    /// The code of an ARIB STD-B67 transfer characteristics.
    ///
    /// Hybrid Log-Gamma (HLG).
    HLG(18);

    private final int code;

    TransferCharacteristics(int code) {
        // Each constant's code must stay unique, because of() returns the first constant whose
        // code matches.
        this.code = code;
    }

    /// The transfer characteristics code.
    ///
    /// @return the code, the value coded in the bitstream.
    public int code() {
        return code;
    }

    /// Returns the transfer characteristics of a code.
    ///
    /// @param code the transfer characteristics code.
    /// @return the transfer characteristics, or [#UNSPECIFIED] for an unknown code.
    public static TransferCharacteristics of(int code) {
        // Codes 0, 3 and anything above 18 all map to UNSPECIFIED. An unknown code therefore does
        // not survive of(code).code(), and it becomes indistinguishable from code 2.
        for (TransferCharacteristics transfer : values()) {
            if (transfer.code == code) {
                return transfer;
            }
        }
        return UNSPECIFIED;
    }
}
