package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.ContentLightLevel;
import org.drasaria.smalt.image.MasteringDisplay;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.Orientation;
import org.drasaria.smalt.image.PixelDensity;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.exif.ExifReader;
import org.drasaria.smalt.image.internal.zlib.Zlib;
import org.drasaria.smalt.internal.io.ByteArrays;
import org.drasaria.smalt.internal.io.ForwardOnlySource;
import org.drasaria.smalt.internal.io.SourceReader;
import org.drasaria.smalt.internal.tiff.TiffExif;
import org.drasaria.smalt.io.MediaSource;

/**
 * Parses the PNG datastream: signature, chunk stream and CRCs.
 *
 * <p>Everything before the first IDAT is read by {@link #readPrelude}. Pixel data then arrives chunk by chunk through
 * {@link #readImageData}, and {@link #finishImageData} completes the chunk in progress. Ancillary metadata is capped at
 * 32 MiB.</p>
 */
final class PngReader {

    /// The `XML:com.adobe.xmp` iTXt keyword in Latin-1, NUL-terminated, ready to compare against chunk bytes.
    private static final byte[] XMP_KEYWORD = "XML:com.adobe.xmp\u0000".getBytes(StandardCharsets.ISO_8859_1);

    /// The cap on metadata chunks and on their decompressed size.
    private static final long MAX_METADATA_SIZE = 32L << 20;

    // Chunk types as big-endian integers.

    private static final int IHDR = 0x49484452;
    private static final int IDAT = 0x49444154;
    private static final int IEND = 0x49454E44;
    private static final int PLTE = 0x504C5445;
    private static final int tRNS = 0x74524E53;
    private static final int acTL = 0x6163544C;
    private static final int cHRM = 0x6348524D;
    private static final int cICP = 0x63494350;
    private static final int gAMA = 0x67414D41;
    private static final int sRGB = 0x73524742;
    private static final int cLLI = 0x634C4C49;
    private static final int cLLi = 0x634C4C69;
    private static final int mDCV = 0x6D444356;
    private static final int mDCv = 0x6D444376;
    private static final int eXIf = 0x65584966;
    private static final int fcTL = 0x6663544C;
    private static final int fdAT = 0x66644154;
    private static final int iCCP = 0x69434350;
    private static final int iTXt = 0x69545874;
    private static final int pHYs = 0x70485973;

    // IHDR color types.

    private static final int COLOR_GRAY = 0;
    private static final int COLOR_TRUECOLOR = 2;
    private static final int COLOR_INDEXED = 3;
    private static final int COLOR_GRAY_ALPHA = 4;

    private final SourceReader in;
    private final MediaLimits limits;
    private final boolean extractProfile;
    private final boolean extractXmp;
    private final CRC32 crc;
    private final byte[] scratch; // chunk type and sequence-number bytes, decoded by ByteArrays

    // The chunk currently open between nextChunk calls.

    /// The current chunk's type, as a big-endian integer.
    private int chunkType;

    private long chunkLength;
    private long chunkRemaining;
    private boolean chunkOpen; // header read and CRC in progress

    /// A chunk is already open and its header has been read: the next [#nextChunk] call returns it.
    private boolean chunkPending;

    // State of pixel-data delivery: nothing, sequential IDAT, or APNG fdAT frames.

    private static final int DATA_NONE = 0;

    private static final int DATA_IDAT = 1;
    private int dataMode;

    /// The next expected APNG sequence number.
    private long nextSequence;

    private PngHeader header;

    // Simple chunks carry at most one instance of each type.

    private int[] palette; // ARGB palette entries, [paletteSize] valid; null: grayscale and truecolor
    private int paletteSize;
    private boolean paletteSeen;
    private int[] transparencyKey; // at bit depth: {gray} or {red, green, blue}
    private boolean transparency;
    private boolean profileSeen;
    private byte[] iccProfile;
    private byte[] exif;
    private byte[] xmp;
    private long gamma; // gAMA value in file units, 0 — the chunk is not present
    private long[] chromaticities; // cHRM values in file units, null — the chunk is not present
    private boolean srgb; // an sRGB chunk with a valid rendering intent is present
    private int[] cicp; // {primaries, transfer, matrix, range}, null — the chunk is not present
    private MasteringDisplay masteringDisplay;
    private ContentLightLevel contentLightLevel;
    private boolean masteringSeen;
    private boolean lightLevelSeen;
    private Orientation orientation;
    private PixelDensity density;
    private boolean densitySeen;

    // APNG.

    /// An acTL chunk has been seen.
    private boolean animationControlSeen;

    private boolean animated;
    private int animationFrames;
    private int animationPlays;

    private ApngFrameControl defaultFrameControl; // the fcTL that precedes IDAT

    /// The reason the APNG animation data is unusable, or `null`.
    private String animationError;

    private boolean releasing;

    /// Every chunk must affect the decoded image; set by [#requireExact].
    private boolean exact;

    /// The deepest sample the decoder keeps; deeper images are rejected in exact mode.
    private int exactDepth;

    PngReader(MediaSource source, MediaLimits limits, boolean extractProfile, boolean extractXmp) {
        this.in = new SourceReader(source);
        this.limits = limits;
        this.extractProfile = extractProfile;
        this.extractXmp = extractXmp;
        this.crc = new CRC32();
        this.scratch = new byte[26];
        this.orientation = Orientation.NORMAL;
    }

    /// The IHDR; available after [#readPrelude].
    PngHeader header() {
        return header;
    }

    /// The PLTE entries packed by `PngRowConverter.pack`, with tRNS alpha; `null` for PNGs without a palette.
    int[] palette() {
        return palette;
    }

    /// The number of valid entries in [#palette]; `0` for paletteless PNGs.
    int paletteSize() {
        return paletteSize;
    }

    /// The tRNS transparent color at bit depth; `null` when there is none or transparency comes from palette alpha.
    int[] transparencyKey() {
        return transparencyKey;
    }

    /// Whether the image has an alpha channel or tRNS transparency.
    boolean hasAlpha() {
        return header.hasAlphaChannel() || transparency;
    }

    /// The decompressed ICC profile of the iCCP chunk; `null` when absent or unreadable.
    byte[] iccProfile() {
        return iccProfile;
    }

    /// Exif's Orientation; [Orientation#NORMAL] without the chunk.
    Orientation orientation() {
        return orientation;
    }

    /// The physical pixel density of the pHYs chunk; `null` when absent or invalid.
    PixelDensity density() {
        return density;
    }

    /// The image's color profile; `null` when the image is sRGB.
    ColorProfile colorProfile() {
        // A cICP chunk with the RGB matrix takes precedence, then iCCP, then sRGB, then gAMA and cHRM.
        if (cicp != null && cicp[2] == 0) {
            try {
                ColorInfo info = new ColorInfo(
                        MatrixCoefficients.IDENTITY, // RGB
                        cicp[3] == 1 ? ColorRange.FULL : ColorRange.LIMITED,
                        ColorPrimaries.of(cicp[0]),
                        TransferCharacteristics.of(cicp[1]))
                        .withMasteringDisplay(masteringDisplay)
                        .withContentLightLevel(contentLightLevel);
                if (ColorPrimaries.of(cicp[0]).code() == cicp[0] &&
                        TransferCharacteristics.of(cicp[1]).code() == cicp[1]) // reserved codes are not applied
                {
                    ColorProfile profile = ColorProfile.of(info);
                    return profile.isSrgb() ? null : profile;
                }
            } catch (MediaException _) {
                // an unsupported cICP color space: fall through to the ICC profile
            }
        }
        if (iccProfile != null) {
            try {
                return ColorProfile.parse(iccProfile);
            } catch (MediaException _) {
                // an unparsable ICC profile: fall through
            }
        }
        if (srgb) {
            return null;
        }

        // Values close to sRGB's gamma 1/2.2 and primaries are treated as sRGB.
        double decoding = gamma > 0 && gamma <= 10_000_000 ? 100_000.0 / gamma : 0.0;
        boolean srgbGamma = gamma == 0 || Math.abs(gamma - 45455) <= 500;
        double[] cHrm = null;
        if (chromaticities != null) {
            cHrm = new double[8];
            for (int i = 0; i < cHrm.length; i++) {
                cHrm[i] = chromaticities[i] / 100_000.0;
            }
        }
        // whitepointx whitepointy redx redy greenx greeny bluex bluey
        boolean srgbPrimaries = cHrm == null || isNear(cHrm, new double[]{0.3127, 0.329, 0.64, 0.33, 0.3, 0.6, 0.15, 0.06});
        if (srgbGamma && srgbPrimaries) {
            return null;
        }
        try {
            if (cHrm == null) {
                cHrm = new double[]{0.3127, 0.329, 0.64, 0.33, 0.3, 0.6, 0.15, 0.06};
            }
            Chromaticity white = new Chromaticity(cHrm[0], cHrm[1]);
            Chromaticity red = new Chromaticity(cHrm[2], cHrm[3]);
            Chromaticity green = new Chromaticity(cHrm[4], cHrm[5]);
            Chromaticity blue = new Chromaticity(cHrm[6], cHrm[7]);
            return ColorProfile.rgb(red, green, blue, white, decoding > 0 ? decoding : 2.2);
        } catch (IllegalArgumentException _) {
            return null; // degenerate chromaticities: the image is left untagged
        }
    }

    private static boolean isNear(double[] value, double[] reference) {
        for (int i = 0; i < reference.length; i++) {
            if (Math.abs(value[i] - reference[i]) > 1e-3) {
                return false;
            }
        }
        return true;
    }

    /// Reads the signature and all chunks preceding the first IDAT.
    void readPrelude() {
        byte[] signature = new byte[PngChunks.SIGNATURE.length];
        if (in.remaining() < signature.length) {
            throw new MediaException.Malformed("input is too short to be a PNG datastream");
        }
        in.readFully(signature, 0, signature.length);
        if (!Arrays.equals(signature, PngChunks.SIGNATURE)) {
            throw new MediaException.Malformed("missing PNG signature");
        }
        if (!nextChunk() || chunkType != IHDR) {
            throw new MediaException.Malformed("PNG datastream does not start with IHDR");
        }
        if (chunkLength != 13) {
            throw new MediaException.Malformed("IHDR has invalid length " + chunkLength);
        }
        byte[] ihdr = readChunk(true);
        header = PngHeader.of(ByteArrays.u32be(ihdr, 0), ByteArrays.u32be(ihdr, 4),
                ihdr[8] & 0xFF, ihdr[9] & 0xFF, ihdr[10] & 0xFF, ihdr[11] & 0xFF, ihdr[12] & 0xFF);
        if (this.exact && header.bitDepth() > this.exactDepth) {
            throw new MediaException.Unsupported("png sample depth", "the PNG image has samples deeper than the " +
                    this.exactDepth + " bits decoded");
        }

        while (nextChunk()) {
            // In exact mode, only chunks that shape the decoded pixels are accepted.
            if (this.exact && chunkType != IDAT &&
                    chunkType != IHDR &&
                    chunkType != IEND &&
                    chunkType != PLTE &&
                    chunkType != tRNS) {
                throw unused(chunkType);
            }
            switch (chunkType) {
                case IDAT -> {
                    if (header.colorType() == COLOR_INDEXED && palette == null) {
                        throw new MediaException.Malformed("indexed-color PNG has no PLTE chunk");
                    }
                    dataMode = DATA_IDAT;
                    return;
                }
                case PLTE -> {
                    readPalette();
                    if (this.exact && (this.palette == null || this.chunkLength != 3L * this.paletteSize)) {
                        throw unused(chunkType);
                    }
                }
                case tRNS -> {
                    boolean transparencyBefore = this.transparency;
                    readTransparency();
                    if (this.exact && (transparencyBefore || !this.transparency)) {
                        throw unused(chunkType);
                    }
                }
                case gAMA,
                        cHRM,
                        sRGB,
                        cICP -> readColorChunk();
                case mDCV,
                        mDCv,
                        cLLI,
                        cLLi -> readHdrChunk();
                case iCCP -> readProfile();
                case pHYs -> readPhysicalDimensions();
                case eXIf -> readExif();
                case iTXt -> readText();
                case acTL -> readAnimationControl();
                case fcTL -> readDefaultFrameControl();
                case fdAT -> {
                    // fdAT ahead of the first IDAT cannot be attributed to a frame: the still image stands without
                    // animation over it.
                    this.animationError = "fdAT precedes IDAT";
                    skipChunk();
                }
                case IEND -> throw new MediaException.Malformed("PNG datastream has no IDAT chunk");
                case IHDR -> throw new MediaException.Malformed("PNG datastream has a second IHDR");
                default -> skipUnknown();
            }
        }
        throw new MediaException.Malformed("PNG datastream ends before its image data");
    }

    /// Opens the next chunk and reads its header; `false` at the end of the input.
    boolean nextChunk() {
        if (chunkPending) {
            chunkPending = false;
            return true;
        }
        if (chunkOpen) {
            finishChunk();
        }
        if (in.atEnd()) {
            return false;
        }
        chunkLength = in.u32be();
        in.readFully(scratch, 0, 4);
        chunkType = ByteArrays.i32be(scratch, 0);
        if (chunkLength > Integer.MAX_VALUE) {
            throw new MediaException.Malformed("PNG chunk " + PngChunks.name(chunkType) + " has invalid length "
                    + chunkLength);
        }
        if (!PngChunks.isValidType(chunkType)) {
            throw new MediaException.Malformed("invalid PNG chunk type 0x" + Integer.toHexString(chunkType));
        }
        if (exact && chunkType == IDAT && chunkLength == 0) {
            throw new MediaException.Unsupported("png IDAT", "the PNG datastream has an empty IDAT chunk");
        }
        chunkRemaining = chunkLength;
        chunkOpen = true;
        crc.reset();
        crc.update(scratch, 0, 4); // the CRC covers the type and the data
        return true;
    }

    /// Lets the source drop input as soon as pixel data has been read.
    void releaseWhileReading() {
        releasing = true;
    }

    /// Rejects any chunk whose data the decoded image does not use, and samples deeper than `depth` bits.
    void requireExact(int depth) {
        exact = true;
        exactDepth = depth;
    }

    /// Requires an empty IEND as the next chunk and nothing after it.
    void requireEnd() {
        if (!nextChunk()) {
            throw new MediaException.Unsupported("png iend", "the PNG datastream ends without IEND");
        }
        if (chunkType == IEND && chunkLength == 0) {
            readChunk(true);
            if (!in.atEnd()) {
                throw new MediaException.Unsupported("png trailing data", "the PNG datastream goes on after IEND");
            }
            return;
        }
        throw unused(chunkType);
    }

    /// Rejects a palette whose entries are not all used by the decoded pixels.
    void requirePaletteUsed(MemorySegment pixels) {
        if (palette == null) {
            return;
        }
        PngPalette colors = new PngPalette();
        long count = (long) header.width() * header.height();
        for (long i = 0; i < count && colors.size() < paletteSize; i++) {
            colors.add(pixels.get(PngRowConverter.PIXEL, 4L * i));
        }
        if (colors.size() < paletteSize) {
            throw unused(PLTE);
        }
    }

    /// The rejection of a chunk whose data the decoded image does not use.
    private static MediaException.Unsupported unused(int chunkType) {
        String name = PngChunks.name(chunkType);
        return new MediaException.Unsupported("png " + name, "PNG chunk " + name + " holds data the image does not use");
    }

    /// Reads the current chunk's data and checks its CRC; returns `null` for a non-critical chunk with a bad CRC.
    byte[] readChunk(boolean critical) {
        byte[] data = in.bytes(chunkRemaining, Integer.MAX_VALUE);
        crc.update(data, 0, data.length);
        chunkRemaining = 0;
        chunkOpen = false;
        if (!crcMatches()) {
            if (critical) {
                throw new MediaException.Malformed("CRC mismatch in PNG chunk " + PngChunks.name(chunkType));
            }
            return null;
        }
        return data;
    }

    /// Skips the current chunk's data and CRC in the stream.
    void skipChunk() {
        in.skip(chunkRemaining + 4);
        chunkRemaining = 0;
        chunkOpen = false;
    }

    /// Skips an unused chunk's data and CRC; rejects the chunk when it is critical.
    void skipUnknown() {
        if (PngChunks.isCritical(chunkType)) {
            throw new MediaException.Unsupported("png " + PngChunks.name(chunkType),
                    "unknown critical PNG chunk " + PngChunks.name(chunkType));
        }
        skipChunk();
    }

    /// Reads the rest of the open chunk and its CRC; a mismatch is fatal only for critical and fdAT chunks.
    private void finishChunk() {
        while (chunkRemaining > 0) {
            readChunkData(); // CRC accumulates
        }
        chunkOpen = false;
        if (!crcMatches() && (PngChunks.isCritical(chunkType) || chunkType == fdAT)) {
            throw new MediaException.Malformed("CRC mismatch in PNG chunk " + PngChunks.name(chunkType));
        }
    }

    /// Reads the current chunk's CRC and compares it with the one calculated from the data.
    private boolean crcMatches() {
        return in.u32be() == crc.getValue();
    }

    /// Reads the current chunk's remaining data into a view and folds it into the CRC.
    private MemorySegment readChunkData() {
        MemorySegment view = in.view((int) Math.min(Integer.MAX_VALUE, chunkRemaining));
        crc.update(view.asByteBuffer());
        chunkRemaining -= view.byteSize();
        return view;
    }

    /// Checks an APNG sequence number against the expected one and advances it.
    void checkSequence(long sequence) {
        if (sequence != nextSequence) {
            throw new MediaException.Malformed(
                    "APNG sequence number " + sequence + " where " + nextSequence + " was expected");
        }
        nextSequence += 1;
    }

    /// Returns the next view of frame pixel data: the IDAT of a still image or APNG frame 0, or the next fdAT of the
    /// APNG frame's stream, or {@link MemorySegment#NULL} after the last one. Multiple IDAT chunks decode as one stream;
    /// additional frames are valid only in {@code fdAT} chunks.
    MemorySegment readImageData() {
        for (;;) {
            if (dataMode == DATA_NONE) {
                return MemorySegment.NULL;
            }
            if (chunkOpen && chunkRemaining > 0) {
                MemorySegment view = readChunkData();
                if (releasing) {
                    ForwardOnlySource.release(in.source(), in.position());
                }
                return view;
            }
            if (!nextChunk()) {
                dataMode = DATA_NONE;
                return MemorySegment.NULL;
            }
            if (dataMode == DATA_IDAT) {
                if (chunkType == IDAT) {
                    continue;
                }
                stopBefore(); // next chunk not IDAT
                return MemorySegment.NULL;
            }
            switch (chunkType) {
                case fdAT -> {
                    if (chunkLength < 4) {
                        throw new MediaException.Malformed(
                                "fdAT chunk of " + chunkLength + " bytes has no sequence number");
                    }
                    in.readFully(scratch, 0, 4);
                    crc.update(scratch, 0, 4);
                    chunkRemaining -= 4;
                    checkSequence(ByteArrays.u32be(scratch, 0));
                }
                case IDAT -> throw new MediaException.Malformed("IDAT chunk follows APNG frame data");
                case fcTL, IEND -> {
                    stopBefore();
                    return MemorySegment.NULL;
                }
                default -> {
                    // other chunks between frame data are skipped
                    skipUnknown();
                }
            }
        }
    }

    /// Leaves the chunk just opened for the next [#nextChunk] call and ends pixel data.
    private void stopBefore() {
        chunkPending = true;
        dataMode = DATA_NONE;
    }

    /// Ends pixel data, finishing the chunk in progress unless it is pending.
    void finishImageData() {
        if (chunkOpen && !chunkPending) {
            finishChunk();
        }
        dataMode = DATA_NONE;
    }

    private void readPalette() {
        if (paletteSeen) {
            throw new MediaException.Malformed("PNG datastream has a second PLTE");
        }
        paletteSeen = true;
        int colorType = header.colorType();
        if (colorType == COLOR_GRAY || colorType == COLOR_GRAY_ALPHA) {
            // grayscale images ignore a palette
            skipChunk();
            return;
        }
        if (chunkLength == 0 || chunkLength % 3 != 0 || chunkLength > 3 * 256) {
            if (colorType == COLOR_INDEXED) {
                throw new MediaException.Malformed("PLTE has invalid length " + chunkLength);
            }
            skipChunk(); // an invalid palette of a truecolor PNG is advisory
            return;
        }
        byte[] data = readChunk(true);
        if (colorType != COLOR_INDEXED) {
            return; // a truecolor palette is only a suggestion
        }
        int entries = Math.min(data.length / 3, 1 << header.bitDepth());
        int[] result = new int[256];
        for (int i = 0; i < entries; i++) {
            result[i] = PngRowConverter.pack(data[i * 3], data[i * 3 + 1], data[i * 3 + 2], 255);
        }
        palette = result;
        paletteSize = entries;
    }

    private void readTransparency() {
        if (transparency || chunkLength > 256) { // PLTE has at most 256 colors
            // a repeated or oversized tRNS is ignored
            skipChunk();
            return;
        }
        int colorType = header.colorType();
        if (colorType == COLOR_INDEXED && palette == null) {
            skipChunk(); // tRNS before PLTE is ignored
            return;
        }
        byte[] data = readChunk(false);
        if (data == null) {
            return; // a transparent color is visual, not crucial
        }
        int bitDepth = header.bitDepth();
        int maxValue = (1 << bitDepth) - 1;
        switch (colorType) {
            case COLOR_GRAY -> {
                if (data.length == 2) {
                    int gray = ByteArrays.u16be(data, 0);
                    if (gray <= maxValue) { // a key beyond the bit depth is ignored
                        transparencyKey = new int[]{gray};
                        transparency = true;
                    }
                }
            }
            case COLOR_TRUECOLOR -> {
                if (data.length == 6) {
                    int red = ByteArrays.u16be(data, 0);
                    int green = ByteArrays.u16be(data, 2);
                    int blue = ByteArrays.u16be(data, 4);
                    if (red <= maxValue && green <= maxValue && blue <= maxValue) {
                        transparencyKey = new int[]{red, green, blue};
                        transparency = true;
                    }
                }
            }
            case COLOR_INDEXED -> {
                // Entries beyond tRNS stay opaque; a tRNS longer than the palette is ignored.
                if (data.length > 0 && data.length <= paletteSize) {
                    for (int i = 0; i < data.length; i++) {
                        palette[i] = (palette[i] & 0x00FF_FFFF) | ((data[i] & 0xFF) << 24);
                    }
                    transparency = true;
                }
            }
            default -> {
                // color types with an alpha channel ignore tRNS
            }
        }
    }

    /// Reads gAMA, cHRM, sRGB or cICP; a repeat, one after PLTE or one of the wrong length is skipped.
    private void readColorChunk() {
        int expected = switch (chunkType) {
            case cHRM -> 32;
            case gAMA -> 4;
            case sRGB -> 1;
            default -> 4;
        };
        boolean seen = switch (chunkType) {
            case gAMA -> gamma != 0;
            case cHRM -> chromaticities != null;
            case sRGB -> srgb;
            default -> cicp != null;
        };
        if (seen || paletteSeen || chunkLength != expected) {
            skipChunk();
            return;
        }
        byte[] data = readChunk(false);
        if (data == null) {
            return;
        }
        switch (chunkType) {
            case gAMA -> gamma = ByteArrays.u32be(data, 0);
            case cHRM -> {
                long[] values = new long[8];
                for (int i = 0; i < 8; i++) {
                    values[i] = ByteArrays.u32be(data, i * 4);
                }
                chromaticities = values;
            }
            case sRGB -> srgb = (data[0] & 0xFF) <= 3; // rendering intents 0 to 3
            default -> cicp = new int[]{data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF};
        }
    }

    /// Applies only before PLTE like the other color chunks; a repeat or a chunk after PLTE is skipped.
    private void readHdrChunk() {
        boolean display = chunkType == mDCV || chunkType == mDCv;
        if ((display ? masteringSeen : lightLevelSeen) ||
                paletteSeen ||
                chunkLength != (display ? 24 : 8)) {
            skipChunk();
            return;
        }
        byte[] data = readChunk(false);
        if (data == null) {
            return; // metadata: losing it beats losing the image
        }
        if (display) {
            masteringSeen = true;
            Chromaticity[] primaries = new Chromaticity[4];
            for (int i = 0; i < 4; i++) { // red, green, blue, white in 0.00002 units
                primaries[i] = new Chromaticity(
                        ByteArrays.u16be(data, i * 4) / 50_000.0,
                        ByteArrays.u16be(data, i * 4 + 2) / 50_000.0);
            }
            masteringDisplay = new MasteringDisplay(
                    primaries[0], primaries[1], primaries[2], primaries[3],
                    ByteArrays.u32be(data, 16) / 10_000.0,
                    ByteArrays.u32be(data, 20) / 10_000.0);
        } else {
            lightLevelSeen = true;
            contentLightLevel = new ContentLightLevel(candelas(ByteArrays.u32be(data, 0)),
                    candelas(ByteArrays.u32be(data, 4))); // MaxCLL and MaxFALL, in 0.0001 cd/m²
        }
    }

    private static int candelas(long value) {
        return (int) Math.min(0xFFFF, (value + 5_000) / 10_000);
    }

    private void readProfile() {
        if (profileSeen || paletteSeen || !extractProfile || chunkLength > MAX_METADATA_SIZE) {
            skipChunk();
            return;
        }
        profileSeen = true;
        byte[] data = readChunk(false);
        if (data == null) {
            return;
        }

        int nameEnd = -1;
        for (int i = 0; i < Math.min(data.length, 80); i++) {
            if (data[i] == 0) {
                nameEnd = i;
                break;
            }
        }
        if (nameEnd < 1 || nameEnd + 2 > data.length || data[nameEnd + 1] != 0) {
            return; // advisory: the profile is lost
        }
        this.iccProfile = Zlib.inflate(data, nameEnd + 2,
                data.length - nameEnd - 2, (int) Math.min(MAX_METADATA_SIZE, limits.maxBytes()));
    }

    private void readPhysicalDimensions() {
        if (densitySeen || chunkLength != 9) {
            densitySeen = true;
            skipChunk();
            return;
        }
        densitySeen = true;
        byte[] data = readChunk(false);
        if (data == null) {
            return;
        }
        long pixelsPerUnitX = ByteArrays.u32be(data, 0);
        long pixelsPerUnitY = ByteArrays.u32be(data, 4);
        int unit = data[8] & 0xFF;
        // Zero, oversized or unknown-unit values are ignored.
        if (pixelsPerUnitX == 0 || pixelsPerUnitY == 0 ||
                pixelsPerUnitX > Integer.MAX_VALUE || pixelsPerUnitY > Integer.MAX_VALUE || unit > 1) {
            return;
        }
        density = unit == 1
                ? PixelDensity.ofDotsPerMeter(pixelsPerUnitX, pixelsPerUnitY)
                : PixelDensity.ofAspectRatio(pixelsPerUnitX, pixelsPerUnitY);
    }

    private void readExif() {
        if (exif != null || chunkLength > Math.min(MAX_METADATA_SIZE, limits.maxBytes())) {
            skipChunk();
            return;
        }
        byte[] data = readChunk(false);
        if (data == null) {
            return;
        }
        byte[] tiff = TiffExif.stripExifPrefix(data);
        boolean little = tiff.length >= 8 && tiff[0] == 'I' && tiff[1] == 'I';
        boolean big = tiff.length >= 8 && tiff[0] == 'M' && tiff[1] == 'M';
        if ((little || big) && ByteArrays.u16(tiff, 2, little) == 42) {
            exif = tiff;
            orientation = ExifReader.orientation(tiff);
        }
    }

    private void readText() {
        if (!extractXmp || xmp != null || chunkLength > Math.min(MAX_METADATA_SIZE, limits.maxBytes())) {
            skipChunk();
            return;
        }
        byte[] data = readChunk(false);
        if (data == null || data.length < XMP_KEYWORD.length + 2) {
            return;
        }
        for (int i = 0; i < XMP_KEYWORD.length; i++) {
            if (data[i] != XMP_KEYWORD[i]) {
                return;
            }
        }
        int position = XMP_KEYWORD.length;
        boolean compressed = data[position] == 1;
        if (data[position] > 1 || data[position + 1] != 0) {
            return; // unknown compression method
        }
        position += 2;
        // language and keyword translation, each NUL-terminated.
        for (int field = 0; field < 2; field++) {
            while (position < data.length && data[position] != 0) {
                position++;
            }
            if (position >= data.length) {
                return;
            }
            position++;
        }
        int bound = (int) Math.min(MAX_METADATA_SIZE, limits.maxBytes());
        xmp = compressed
                ? Zlib.inflate(data, position, data.length - position, bound)
                : Arrays.copyOfRange(data, position, data.length);
    }

    private void readAnimationControl() {
        if (animationControlSeen) {
            animationError = "more than one acTL";
            skipChunk();
            return;
        }
        animationControlSeen = true;
        if (chunkLength != 8) {
            skipChunk();
            return;
        }
        byte[] data = readChunk(false);
        if (data == null) {
            return;
        }
        long frames = ByteArrays.u32be(data, 0);
        long plays = ByteArrays.u32be(data, 4);
        if (frames == 0 || frames > Integer.MAX_VALUE) {
            return; // an invalid frame count disables animation
        }
        animated = true;
        animationFrames = (int) frames;
        animationPlays = (int) Math.min(plays, Integer.MAX_VALUE); // plays == 0 means infinite looping
    }

    private void readDefaultFrameControl() {
        if (defaultFrameControl != null) {
            animationError = "more than one fcTL precedes IDAT";
            skipChunk();
            return;
        }
        if (chunkLength != 26) {
            animationError = "fcTL has invalid length " + chunkLength;
            skipChunk();
            return;
        }
        byte[] data = readChunk(false);
        if (data == null) {
            animationError = "CRC mismatch in fcTL";
            return;
        }
        defaultFrameControl = ApngFrameControl.parse(data);
    }
}
