package org.drasaria.smalt.image;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.drasaria.smalt.internal.io.ByteArrays;

/**
 * An image format smalt can recognise by its leading bytes.
 */
public enum ImageFormat {

    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp"),
    BMP("image/bmp"),
    HEIC("image/heic"),
    AVIF("image/avif"),
    TIFF("image/tiff"),
    ICO("image/vnd.microsoft.icon"),
    /** A Windows animated cursor (`RIFF`/`ACON`). */
    ANI("application/x-navi-animation"),
    JP2("image/jp2"),
    JXL("image/jxl"),
    DNG("image/x-adobe-dng"),
    RAW("image/x-dcraw"),
    PNM("image/x-portable-anymap"),
    /** Truevision TGA. Detection is structural: the format has no signature. */
    TGA("image/x-tga"),
    /** The Quite OK Image format. */
    QOI("image/qoi"),
    /** The Radiance `HDR`/`RGBE` format. */
    HDR("image/vnd.radiance"),
    /** Apple icon container. */
    ICNS("image/icns"),
    /** The working file format of Adobe Photoshop. */
    PSD("image/vnd.adobe.photoshop"),
    /** OpenEXR. */
    EXR("image/x-exr"),
    /** Microsoft JPEG XR / HD Photo. */
    JXR("image/jxr"),
    /** Microsoft DirectDraw Surface. */
    DDS("image/vnd-ms.dds"),
    /** ISO/IEC 21122 JPEG XS. */
    JPEG_XS("image/jxs");

    /** The number of leading bytes that detection needs. */
    public static final int DETECTION_LENGTH = 64;

    private final String mimeType;

    ImageFormat(String mimeType) {
        this.mimeType = mimeType;
    }


    /**
     * Recognises a format from its leading bytes.
     *
     * @param header the leading bytes; only the first {@code length} are read
     * @param length the number of valid bytes in the header
     * @return the format, or empty if the bytes match no known signature
     */
    public static Optional<ImageFormat> detect(byte[] header, int length) {
        Objects.requireNonNull(header, "header");
        // Once the length is within the array, each recognizer checks it before indexing, so a
        // short header is never read past its end.
        if (length < 0 || length > header.length) {
            throw new IndexOutOfBoundsException("length " + length + " is outside 0.." + header.length);
        }
        return Optional.ofNullable(recognize(header, length));
    }

    private static ImageFormat recognize(byte[] header, int length) {
        // Checks run in order and the first match wins. Any reordering can change which format an
        // ambiguous header is given.
        if (length >= 3 && u8(header, 0) == 0xFF && u8(header, 1) == 0xD8 && u8(header, 2) == 0xFF) {
            return JPEG;
        }
        if (length >= 8
            && u8(header, 0) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G'
            && header[4] == 0x0D && header[5] == 0x0A && header[6] == 0x1A && header[7] == 0x0A) {
            return PNG;
        }
        if (length >= 6 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8'
            && (header[4] == '7' || header[4] == '9') && header[5] == 'a') {
            return GIF;
        }
        // WEBP and ANI share the RIFF prefix and differ only in the form type at bytes 8..11;
        // bytes 4..7 are not examined.
        if (length >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
            && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P') {
            return WEBP;
        }
        if (length >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
            && header[8] == 'A' && header[9] == 'C' && header[10] == 'O' && header[11] == 'N') {
            return ANI;
        }
        // BMP ("BM") with at least a full file header, or an OS/2 bitmap array ("BA")
        // whose first member is a BMP
        if (length >= 14 && header[0] == 'B' && header[1] == 'M') {
            return BMP;
        }
        // The "BA" array needs 28 bytes so that the embedded "BM" at offset 14 can be read.
        if (length >= 28 && header[0] == 'B' && header[1] == 'A' && header[14] == 'B' && header[15] == 'M') {
            return BMP;
        }
        // a TIFF header, little- or big-endian, classic or BigTIFF; TIFF-based RAW
        // formats are told apart from plain TIFF by the classification
        if (length >= 4
            && ((header[0] == 'I' && header[1] == 'I' && (header[2] == 42 || header[2] == 43) && header[3] == 0)
                || (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && (header[3] == 42 || header[3] == 43)))) {
            // Any TIFF-shaped header returns here, so none of the later checks ever sees it.
            return RawDetection.classifyTiff(RawDetection.over(header, length));
        }
        if (RawDetection.hasRawSignature(header, length)) {
            return RAW;
        }
        if (isJxl(header, length)) {
            return JXL;
        }
        if (isIcon(header, length)) {
            return ICO;
        }
        if (isJp2(header, length)) {
            return JP2;
        }
        if (isJpegXs(header, length)) {
            return JPEG_XS;
        }

        ImageFormat magic = detectMagic(header, length);
        if (magic != null) {
            return magic;
        }
        // HEIF/AVIF share the `ftyp` box; check before TGA, which has no magic
        ImageFormat heif = detectHeif(header, length);
        if (heif != null) {
            return heif;
        }
        // This is the last resort: any 18 or more bytes that satisfy the structural rules count as
        // TGA, so every signature check has to come first.
        return isTga(header, length) ? TGA : null;
    }

    /**
     * Signatures of the simpler formats: PNM, QOI, Radiance HDR, ICNS, PSD,
     * OpenEXR, JPEG XR and DDS.
     */
    private static ImageFormat detectMagic(byte[] header, int length) {
        // PNM family: "P", a type character, then whitespace
        if (length >= 3 && header[0] == 'P' && isPnmSpace(header[2])) {
            // Besides 1..7 the type characters F, H, f and h are accepted. Byte 2 must be
            // whitespace.
            switch (header[1]) {
                case '1', '2', '3', '4', '5', '6', '7', 'F', 'H', 'f', 'h' -> {
                    return PNM;
                }
                default -> {
                }
            }
        }
        // QOI: "qoif" plus the rest of the 14-byte header
        if (length >= 14 && header[0] == 'q' && header[1] == 'o' && header[2] == 'i' && header[3] == 'f') {
            // Only four bytes are compared, but 14 are required so that a truncated header is not
            // claimed.
            return QOI;
        }
        // Radiance: "#?" followed by an uppercase program name
        if (length >= 3 && header[0] == '#' && header[1] == '?' && header[2] >= 'A' && header[2] <= 'Z') {
            return HDR;
        }
        // ICNS: "icns" plus a big-endian 32-bit total length that covers at least the
        // 8-byte header itself
        if (length >= 8
            && header[0] == 'i' && header[1] == 'c' && header[2] == 'n' && header[3] == 's'
            && ByteArrays.u32be(header, 4) >= 8) {
            return ICNS;
        }
        // PSD: "8BPS" plus a big-endian version of 1 (PSD) or 2 (PSB)
        if (length >= 6 && header[0] == '8' && header[1] == 'B' && header[2] == 'P' && header[3] == 'S'
            && header[4] == 0 && (header[5] == 1 || header[5] == 2)) {
            return PSD;
        }
        // OpenEXR: the little-endian bytes 0x76, 0x2F, 0x31, 0x01 of the 32-bit magic
        if (length >= 4 && u8(header, 0) == 0x76 && u8(header, 1) == 0x2F && u8(header, 2) == 0x31
            && u8(header, 3) == 0x01) {
            return EXR;
        }
        // JPEG XR: "II" followed by the 0xBC identifier and the version octet { 0x00, 0x01 }
        if (length >= 4 && header[0] == 'I' && header[1] == 'I' && u8(header, 2) == 0xBC
            && (header[3] == 0x00 || header[3] == 0x01)) {
            return JXR;
        }
        // DDS is "DDS " followed by the 32-bit header size 124 (little-endian)
        if (length >= 8 && header[0] == 'D' && header[1] == 'D' && header[2] == 'S' && header[3] == ' '
            && ByteArrays.u32le(header, 4) == 124) {
            return DDS;
        }
        return null;
    }

    private static boolean isPnmSpace(byte value) {
        // A space, or '\t' through '\r' (tab, line feed, vertical tab, form feed, carriage
        // return).
        return value == ' ' || (value >= '\t' && value <= '\r');
    }

    /// Structural recognition from the 18-byte header, since the format carries
    /// no magic: the size, descriptor, colour map fields and image type must all
    /// be consistent.
    private static boolean isTga(byte[] header, int length) {
        if (length < 18) {
            return false;
        }
        // Header offsets: map type at 1, image type at 2, first map index at 3..4, map length at
        // 5..6, entry size at 7, width at 12..13, height at 14..15, depth at 16, descriptor at 17.
        int mapType = u8(header, 1);
        int imageType = u8(header, 2);
        int mapLength = ByteArrays.u16le(header, 5);
        int entryBits = u8(header, 7);
        int width = ByteArrays.u16le(header, 12);
        int height = ByteArrays.u16le(header, 14);
        int depth = u8(header, 16);
        int descriptor = u8(header, 17);
        // reject empty images, set bits 6..7, and attribute bits above 8 or not below the depth
        if (width == 0 || height == 0 || (descriptor & 0xC0) != 0
            || (descriptor & 0xF) > 8 || (descriptor & 0xF) >= depth) {
            // For example, descriptor 0x08 with depth 32 passes, but the same descriptor with
            // depth 8 fails because 8 is not below 8.
            return false;
        }
        if (mapType == 0) {
            // without a map the map length and first index must be zero, and the entry
            // size zero or a standard depth
            if (mapLength != 0 || ByteArrays.u16le(header, 3) != 0
                || (entryBits != 0 && entryBits != 15 && entryBits != 16 && entryBits != 24 && entryBits != 32)) {
                return false;
            }
        } else if (mapType == 1) {
            // A colour map must be non-empty and use a standard entry size.
            if (mapLength == 0 || (entryBits != 15 && entryBits != 16 && entryBits != 24 && entryBits != 32)) {
                return false;
            }
        } else {
            // Map types other than 0 and 1 are rejected.
            return false;
        }
        // colour-mapped (1, 9) requires a map and 8- or 16-bit indices, true colour (2, 10)
        // a standard depth, grayscale (3, 11) no map and 8 or 16 bits
        return switch (imageType) {
            case 1, 9 -> mapType == 1 && (depth == 8 || depth == 16);
            // True colour does not look at the map type, so it is accepted with or without a map.
            case 2, 10 -> depth == 15 || depth == 16 || depth == 24 || depth == 32;
            case 3, 11 -> mapType == 0 && (depth == 8 || depth == 16);
            default -> false;
        };
    }

    /// A codestream (`0xFF 0x0A`) or a container whose signature box is `JXL `.
    private static boolean isJxl(byte[] header, int length) {
        if (length >= 2 && u8(header, 0) == 0xFF && u8(header, 1) == 0x0A) {
            return true;
        }
        // This is the 12-byte signature box: size 12, type "JXL ", then fixed bytes.
        return length >= 12
               && header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 12
               && header[4] == 'J' && header[5] == 'X' && header[6] == 'L' && header[7] == ' '
               && header[8] == 0x0D && header[9] == 0x0A && u8(header, 10) == 0x87 && header[11] == 0x0A;
    }

    /**
     * A Windows `.ico` or `.cur` file: the 6-byte `ICONDIR` header (reserved 0, type 1
     * or 2, an image count of at least 1) followed by 16-byte `ICONDIRENTRY` records,
     * the first of which must have a size and point past the whole directory.
     */
    private static boolean isIcon(byte[] header, int length) {
        // At least 22 bytes are needed: the 6-byte header plus the first 16-byte entry. Byte 3 is
        // the high byte of the type and must be 0.
        if (length < 6 + 16 || header[0] != 0 || header[1] != 0
            || (header[2] != 1 && header[2] != 2) || header[3] != 0) {
            return false;
        }
        int count = ByteArrays.u16le(header, 4);
        if (count == 0 || header[9] != 0) { // the image count and the first entry's reserved byte
            return false;
        }
        long size = ByteArrays.u32le(header, 6 + 8); // first entry's bytes-in-res
        long offset = ByteArrays.u32le(header, 6 + 12); // first entry's image offset
        // For example, a count of 3 needs an offset of at least 6 + 16 * 3 = 54.
        return size > 0 && offset >= 6L + 16L * count;
    }

    /// A JPEG XS codestream (`0xFF 0x10 0xFF 0x50`) or a container whose signature
    /// box is `JXS `.
    private static boolean isJpegXs(byte[] header, int length) {
        if (length >= 4 && u8(header, 0) == 0xFF && u8(header, 1) == 0x10
            && u8(header, 2) == 0xFF && u8(header, 3) == 0x50) {
            return true;
        }
        return length >= 12
               && header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 12
               && header[4] == 'J' && header[5] == 'X' && header[6] == 'S' && header[7] == ' '
               && header[8] == 0x0D && header[9] == 0x0A && u8(header, 10) == 0x87 && header[11] == 0x0A;
    }

    /**
     * A bare JPEG 2000 codestream or a JPEG 2000 container that is not Motion
     * JPEG 2000.
     */
    private static boolean isJp2(byte[] header, int length) {
        if (length >= 4 && u8(header, 0) == 0xFF && u8(header, 1) == 0x4F
            && u8(header, 2) == 0xFF && u8(header, 3) == 0x51) {
            return true;
        }
        boolean signature = length >= 12
                            && header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 12
                            && header[4] == 'j' && header[5] == 'P' && header[6] == ' ' && header[7] == ' '
                            && header[8] == 0x0D && header[9] == 0x0A
                            && u8(header, 10) == 0x87 && header[11] == 0x0A;
        if (!signature) {
            return false;
        }
        // the Motion JPEG 2000 brands "mjp2" and "mj2s" are excluded
        if (length >= 24 && header[16] == 'f' && header[17] == 't' && header[18] == 'y' && header[19] == 'p'
            && header[20] == 'm' && header[21] == 'j'
            && ((header[22] == 'p' && header[23] == '2') || (header[22] == '2' && header[23] == 's'))) {
            return false;
        }
        return true;
    }

    /**
     * Detects an ISOBMFF container by its `ftyp` box, scanning the compatible-brand
     * list as well as the major brand.
     */
    private static ImageFormat detectHeif(byte[] header, int length) {
        // At least 16 bytes are needed: box size, "ftyp", major brand and minor version.
        if (length < 4 + 4 + 8 || header[4] != 'f' || header[5] != 't' || header[6] != 'y' || header[7] != 'p') {
            return null;
        }
        // "crx " as the major brand is a Canon CR3
        if (header[8] == 'c' && header[9] == 'r' && header[10] == 'x' && header[11] == ' ') {
            return RAW;
        }
        long boxSize = ByteArrays.u32be(header, 0);
        // A box size below 16 (including 0 and 1) is ignored and the scan runs to the header
        // length. Otherwise the scan stops at the smaller of the two. For example, size 24 with 64
        // bytes scans offsets 8, 16 and 20.
        int end = (int) Math.min(length, boxSize < 16 ? (long) length : boxSize);
        ImageFormat match = null;
        for (int offset = 8; offset + 4 <= end; offset += 4) {
            if (offset == 12) {
                continue; // the minor version, not a brand
            }
            String brand = new String(header, offset, 4, StandardCharsets.ISO_8859_1);
            switch (brand) {
                // An AVIF brand returns at once wherever it appears, while HEIF brands are only
                // recorded. A major brand "mif1" with a compatible "avif" therefore yields AVIF.
                case "avif", "avis" -> {
                    return AVIF;
                }
                case "heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "mif2", "msf1",
                     "miaf", "avci", "avcs", "jpeg", "jpgs", "j2ki", "j2is" -> match = HEIC;
                default -> {
                    // only the brands above qualify as a HEIF image; anything else is skipped
                }
            }
        }
        return match;
    }

    private static int u8(byte[] data, int offset) {
        // Java bytes are signed, so masking is needed for comparisons such as 0xFF to match;
        // (byte) 0xFF on its own reads as -1.
        return data[offset] & 0xFF;
    }

}
