package org.drasaria.smalt.image.jxl;

import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.ChannelPicture;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorModel;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.jxl.internal.encode.BitWriterChain;
import org.drasaria.smalt.image.jxl.internal.encode.CodestreamWriter;
import org.drasaria.smalt.image.jxl.internal.encode.HeaderWriter;
import org.drasaria.smalt.image.jxl.internal.encode.JxlImageEncoder;
import org.drasaria.smalt.image.jxl.internal.encode.PictureSource;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.internal.io.SharedSegments;
import org.drasaria.smalt.internal.limits.Guards;
import org.drasaria.smalt.internal.task.ParallelBands;
import org.drasaria.smalt.io.MediaSink;

/// Encodes pictures and raw pixel buffers as JPEG XL image files — bare
/// codestreams by default, ISOBMFF containers when
/// {@link JxlEncoderOptions#container()}, EXIF, XMP or a codestream level other
/// than 5 are required
public final class JxlEncoder {

    private JxlEncoder() {
        throw new AssertionError();
    }

    /// Encodes a picture as a JPEG XL image file.
    ///
    /// Lossless options select a modular frame, otherwise a VarDCT frame is written;
    /// CMYK sources are always encoded losslessly. HDR profiles (PQ and HLG with
    /// BT.2020, P3 or BT.709 primaries) travel as the corresponding code-point color
    /// encoding. For VarDCT frames, ICC-tagged sources are linearized through the
    /// requested profile.
    ///
    /// @param picture the picture to encode
    /// @param options the encoding options
    /// @return the encoded file
    public static byte[] encode(Picture picture, JxlEncoderOptions options) {
        BitWriterChain file = file(picture, options);
        // file() has already closed its band scope; conversion to a byte array is guarded on its
        // own.
        return Guards.encoding("JPEG XL image", file::toByteArray);
    }

    /// Encodes a top-down interleaved-alpha RGBA pixel buffer as a JPEG XL image file and
    /// writes it to `sink`. With `hasAlpha` off (`RGBX`) the fourth byte per pixel is
    /// ignored and no alpha channel is written.
    public static void encode(MemorySegment pixels, int width, int height, boolean hasAlpha,
                              JxlEncoderOptions options, MediaSink sink) {
        Objects.requireNonNull(sink, "sink");
        // The sink is checked before any encoding work, so a null sink fails before pixels are
        // read.
        file(pixels, width, height, hasAlpha, options).writeTo(sink);
    }

    // refuse anything beyond 2^30 pixels per side before the encode-side
    // coordinate and buffer math
    private static void checkSize(int width, int height) {
        // 1 << 30 is 1,073,741,824. This bounds each side only; the segment route bounds the
        // product separately.
        if (width > 1 << 30 || height > 1 << 30)
            throw new MediaException.LimitExceeded(
                "JPEG XL image of " + width + "x" + height + " exceeds 2^30 pixels per side");
    }

    /// the picture route: checks the size, decides between lossless and lossy
    /// coding, and hands the shared pipeline a source built from the picture
    private static BitWriterChain file(Picture picture, JxlEncoderOptions options) {
        Objects.requireNonNull(picture, "picture");
        Objects.requireNonNull(options, "options");
        checkSize(picture.width(), picture.height());
        boolean lossless = isLossless(picture, options);
        return file(options, lossless, profile -> PictureSource.of(
            picture, profile, options.orientation().exifCode(), lossless, true));
    }

    /// the segment route: validates the shape and buffer size and hands the
    /// shared pipeline an RGBA source
    private static BitWriterChain file(MemorySegment pixels, int width, int height,
                                       boolean hasAlpha, JxlEncoderOptions options) {
        Objects.requireNonNull(options, "options");
        // Zero or negative sizes are rejected before checkSize, which bounds only from above.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException(
            "image of " + width + "x" + height + " pixels");
        checkSize(width, height);
        // The RGBA buffer takes 4 bytes per pixel, and the product is formed in long so it cannot
        // wrap. For example, 32768 x 16384 needs 2,147,483,648 bytes and is refused here even
        // though each side passes checkSize.
        if (4L * width * height > 2147483631L) throw new MediaException.LimitExceeded(
            "JPEG XL image of " + width + "x" + height + " pixels exceeds the largest Java array");
        SharedSegments.requirePixels(pixels, width, height);
        return file(options, options.isLossless(),
            profile -> PictureSource.ofRgba(pixels, 4L * width, width, height, hasAlpha,
                profile, options.orientation().exifCode(), true));
    }

    /// shared pipeline: resolves the color profile, builds the encoding source,
    /// writes the headers and a lossless or lossy frame, and wraps the codestream
    /// into the container when needed, all within one parallel band scope
    private static BitWriterChain file(JxlEncoderOptions options, boolean lossless,
                                       Function<ColorProfile, JxlImageEncoder.Source> samples) {
        // The band scope spans the whole encode, including container wrapping, and is closed on
        // return or on a thrown exception.
        try (var scope = ParallelBands.operation()) {
            return Guards.encoding("JPEG XL image", () -> {
                var s0 = source(options, samples);
                // The header and its tone mapping come from s0, the source as tagged, even when
                // the lossy frame below is coded from a linearized copy.
                var header = JxlImageEncoder.header(s0, !lossless, null, toneOf(s0.colorEncoding()));
                var out = new BitWriterChain(4096);
                JxlImageEncoder.writeHeaders(out, s0, header);
                if (lossless)
                    JxlImageEncoder.writeLosslessFrame(out, s0, header,
                        new HeaderWriter.Frame(), options.effort());
                else
                    JxlImageEncoder.writeLossyFrame(out, coded(s0, options, false),
                        header, new HeaderWriter.Frame(), options.distance(), options.effort());
                // Wrapping needs both the complete codestream and the header, because the level is
                // derived from the header.
                return wrap(out, header, options);
            });
        }
    }

    /// lossless is implied by the request or by a CMYK source
    static boolean isLossless(Picture picture, JxlEncoderOptions options) {
        // Only a ChannelPicture can force lossless coding; any other picture follows
        // options.isLossless().
        return options.isLossless() || (picture instanceof ChannelPicture c
            && c.layout().colorModel() == ColorModel.CMYK);
    }

    /// an encoding source for an arbitrary picture, with the requested color
    /// profile resolved as in the single-image path
    static JxlImageEncoder.Source source(Picture picture, JxlEncoderOptions options,
                                         boolean lossless, boolean allowGray) {
        return source(options, profile -> PictureSource.of(picture, profile,
            options.orientation().exifCode(), lossless, allowGray));
    }

    /// resolves the requested color profile into the encoding the samples are
    /// tagged with: HDR profiles travel as code points, other profiles are
    /// handed to the sample builder
    private static JxlImageEncoder.Source source(JxlEncoderOptions options,
                                                 Function<ColorProfile, JxlImageEncoder.Source> samples) {
        ColorProfile profile = options.colorProfile().orElse(null);
        ColorEncoding hdr = profile != null ? hdrEncoding(profile) : null;
        // An HDR profile is withheld from the sample builder, which receives null, so the samples
        // are not converted through it. The code-point encoding is attached afterwards instead.
        var source = samples.apply(hdr != null ? null : profile);
        // HDR profiles travel as the corresponding code-point color encoding
        return hdr != null ? withEncoding(source, hdr) : source;
    }

    /// a lossy frame of an ICC-tagged source is linearized through the requested profile
    static JxlImageEncoder.Source coded(JxlImageEncoder.Source source,
                                        JxlEncoderOptions options, boolean lossless) {
        // Lossless frames, and sources without ICC data, are coded as given.
        return !lossless && source.icc() != null
            ? PictureSource.linearized(source, options.colorProfile().orElseThrow())
            : source;
    }

    /// returns the bare codestream, or wraps it into a container with the
    /// options' metadata when the options or the codestream level require it
    static BitWriterChain wrap(BitWriterChain codestream, ImageHeader header,
                               JxlEncoderOptions options) {
        byte[] exif = options.exif().orElse(null);
        byte[] xmp = options.xmp().orElse(null);
        // HDR code-point encodings carry no ICC profile
        Integer iccSize = options.colorProfile()
            .filter(p -> hdrEncoding(p) == null)
            .map(p -> p.toByteArray().length)
            .orElse(0);
        int level = CodestreamWriter.level(header, iccSize);
        // a bare codestream carries neither metadata boxes nor a level other than 5
        if (exif != null || xmp != null || level != 5 || options.container())
            return CodestreamWriter.container(codestream, exif, xmp, level, null, null);
        return codestream;
    }

    /// the shared tone derivation: an ICC-backed encoding keeps the default,
    /// otherwise the code point's transfer fixes the peak luminance
    static ImageHeader.ToneMapping toneOf(ColorEncoding encoding) {
        if (encoding.wantIcc()) return ImageHeader.ToneMapping.DEFAULT;
        return switch (encoding.transfer()) {
            // 16 and 18 are the transfer codes hdrEncoding assigns to PQ and HLG, so these peaks
            // apply exactly to the encodings produced there.
            case 16 -> new ImageHeader.ToneMapping(10_000, 0, false, 0); // PQ peak
            case 18 -> new ImageHeader.ToneMapping(1_000, 0, false, 0); // HLG peak
            default -> ImageHeader.ToneMapping.DEFAULT;
        };
    }

    /// the code-point encoding of an HDR profile (PQ or HLG transfer with BT.2020,
    /// P3 or BT.709 primaries), or `null` when none applies
    static ColorEncoding hdrEncoding(ColorProfile profile) {
        ColorInfo info = profile.colorInfo().orElse(null);
        if (info == null) return null;
        int transfer = switch (info.transfer()) {
            case PQ -> 16;
            case HLG -> 18;
            default -> -1;
        };
        // Unspecified primaries are treated as BT.709 (code 1). Any other primaries give -1 and
        // therefore no code-point encoding.
        int primaries = info.primaries() == ColorPrimaries.BT2020 ? 9
            : info.primaries() == ColorPrimaries.SMPTE432 ? 11
            : info.primaries() == ColorPrimaries.BT709
            || info.primaries() == ColorPrimaries.UNSPECIFIED ? 1 : -1;
        // Any transfer other than PQ or HLG, or unsupported primaries, returns null, so the caller
        // hands the profile to the sample builder unchanged.
        if (transfer < 0 || primaries < 0 || info.transfer() == TransferCharacteristics.UNSPECIFIED)
            return null;
        return new ColorEncoding(false, 0, 1, null, primaries, null, transfer, 0, 0);
    }

    /// the same source recorded under another color encoding, grayscale samples mirrored
    private static JxlImageEncoder.Source withEncoding(JxlImageEncoder.Source s, ColorEncoding encoding) {
        var color = s.color();
        // A single grayscale channel is repeated into three planes so that the source carries
        // color samples under the code-point encoding. The two added planes are clone() results of
        // the first, not the same reference.
        if (color.size() == 1) color = List.of(color.getFirst(), color.getFirst().clone(), color.getFirst().clone());
        return new JxlImageEncoder.Source(s.width(), s.height(), color, s.depth(), s.extra(),
            s.extraInfo(), encoding, null, s.orientation());
    }

}
