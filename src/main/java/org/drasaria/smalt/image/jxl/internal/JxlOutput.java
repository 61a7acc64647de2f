package org.drasaria.smalt.image.jxl.internal;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.util.Optional;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.TransferCharacteristics;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.ColorTransform;
import org.drasaria.smalt.image.color.ColorTransformOptions;
import org.drasaria.smalt.image.jxl.internal.color.ColorConverter;
import org.drasaria.smalt.image.jxl.internal.color.ColorMath;
import org.drasaria.smalt.image.jxl.internal.color.IccSynthesizer;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.render.FrameImage;
import org.drasaria.smalt.image.ops.ImageOps;
import org.drasaria.smalt.image.ops.Region;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Bridges the decoded {@link FrameImage} to the rest of the image core: colour conversion, alpha
 * handling (associated alpha is un-premultiplied), and CMYK handling.
 */
public final class JxlOutput {

  /**
   * @param pixels the pixels
   * @param icc    an ICC rendering of the colour, when the image is colour-managed
   * @param profile the colour the pixels are in, or empty when none is known
   */
  public record Conversion(Pixels pixels, Optional<byte[]> icc, Optional<ColorProfile> profile) {
  }

  /**
   * Straight-alpha pixels that can be written out as RGBA8.
   */
  public sealed interface Pixels permits Planes, Deep {

    int width();

    int height();

    boolean hasAlpha();

    /**
     * Writes straight-alpha RGBA8 (byte 0 = R) for the window, with row {@code y}'s first pixel
     * at byte offset {@code y * window.width() * 4}.
     */
    void writeRgba8(Region window, MemorySegment out);
  }

  /**
   * Float colour planes, narrowed to 8 bits straight from the planes, plus the alpha channel.
   *
   * @param alpha straight alpha, or {@code null} when the image has none
   */
  record Planes(float[][] rgb, float[] alpha, int width, int height) implements Pixels {

    @Override
    public boolean hasAlpha() {
      return alpha != null;
    }

    @Override
    public void writeRgba8(Region window, MemorySegment out) {
      int rows = window.height();
      int cols = window.width();
      int bands = ParallelBands.bands(rows, (long) rows * cols * 4);
      ParallelBands.run(bands, band -> {
        // A band ends where the next one starts, so the bands cover every row exactly once.
        int rowEnd = ParallelBands.start(band + 1, bands, rows);
        for (int y = ParallelBands.start(band, bands, rows); y < rowEnd; y++) {
          // idx indexes the full-frame plane, and offset indexes the window-sized output.
          int idx = (window.y() + y) * width + window.x();
          long offset = (long) y * cols * 4;
          for (int end = idx + cols; idx < end; idx++, offset += 4) {
            // The little-endian int puts R in the lowest byte, so byte 0 is R and byte 3 is alpha.
            // The unaligned layout accepts any segment base address.
            out.set(RGBA8, offset,
                    toUnsigned8(rgb[0][idx]) | toUnsigned8(rgb[1][idx]) << 8 | toUnsigned8(rgb[2][idx]) << 16
                            | (alpha == null ? 255 : toUnsigned8(alpha[idx])) << 24);
          }
        }
      });
    }
  }

  /**
   * The deep-colour case: 16-bit RGBA already converted through the target ICC, narrowed to 8
   * bits for encoding.
   */
  record Deep(Rgba16Picture picture) implements Pixels {

    @Override
    public int width() {
      return picture.width();
    }

    @Override
    public int height() {
      return picture.height();
    }

    @Override
    public boolean hasAlpha() {
      return picture.hasAlpha();
    }

    @Override
    public void writeRgba8(Region window, MemorySegment out) {
      short[] px = picture.pixels();
      int stride = picture.stride();
      int row = window.width() * 4;
      int rows = window.height();
      int bands = ParallelBands.bands(rows, (long) rows * row);
      ParallelBands.run(bands, band -> {
        int rowEnd = ParallelBands.start(band + 1, bands, rows);
        for (int y = ParallelBands.start(band, bands, rows); y < rowEnd; y++) {
          // The stride is in shorts, and each pixel takes 4 of them.
          int idx = (window.y() + y) * stride + window.x() * 4;
          long offset = (long) y * row;
          for (int i = 0; i < row; i++) {
            // Rounds 16 bits to 8 by scaling with 255/65535 and adding half the divisor first.
            // 65535 gives 255 and 32768 gives 128. The product is at most 16,711,425, so it fits
            // in an int.
            out.set(ValueLayout.JAVA_BYTE, offset + i, (byte) (((px[idx + i] & 0xffff) * 255 + 32767) / 65535));
          }
        }
      });
    }
  }

  /**
   * The color profile to mark the picture with: the raw ICC when the image is not XYB-encoded,
   * one synthesized from the colour encoding when it has none, or one synthesized for the XYB
   * target otherwise.
   */
  public static byte[] canvasIcc(ImageHeader header, byte[] icc) {
    if (!header.xybEncoded()) {
      // A missing ICC is synthesized from the header's colour encoding.
      return icc != null ? icc : IccSynthesizer.synthesize(header.colorEncoding());
    }
    return IccSynthesizer.synthesize(ColorConverter.xybTarget(header));
  }

  public static Conversion convert(FrameImage canvas, ImageHeader header, byte[] icc) {
    int w = canvas.width;
    int h = canvas.height;
    int n = w * h;
    int alphaIndex = header.alphaChannel();
    // An alpha index past the canvas's extra channels is treated as no alpha.
    float[] alpha = (alphaIndex >= 0 && alphaIndex < canvas.extraChannels())
                    ? canvas.extra(alphaIndex) : null;
    // This can be true while alpha is null when the channel index is past the canvas extras. The
    // un-premultiply step checks both.
    boolean premultiplied = alphaIndex >= 0 && header.extraChannels().get(alphaIndex).alphaAssociated();

    // Gather the colour as three planes, converting CMYK to sRGB.
    float[][] rgb;
    byte[] outIcc;
    boolean cmyk = isCmyk(header, icc, canvas);
    if (cmyk) {
      rgb = cmykToSrgb(canvas, header, icc);
      outIcc = ColorProfile.srgb().toByteArray();
      // The sRGB result from the CMYK transform is not divided by alpha.
      premultiplied = false;
    } else {
      float[][] p = canvas.planes;
      if (canvas.colorChannels == 1) {
        // Gray fills all three planes with the same array. The un-premultiply step writes into
        // fresh arrays, so that sharing is never written through.
        rgb = new float[][]{p[0], p[0], p[0]};
      } else {
        rgb = new float[][]{p[0], p[1], p[2]};
      }
      outIcc = canvasIcc(header, icc);
    }

    // Associated alpha is stored premultiplied; divide it back out.
    if (premultiplied && alpha != null) {
      float[][] un = new float[3][n];
      for (int i = 0; i < n; i++) {
        float a = alpha[i];
        // Near-zero alpha maps colour to 0 rather than dividing by a tiny value, so fully
        // transparent pixels become black.
        float inv = a > 1e-7f ? 1f / a : 0f;
        for (int c = 0; c < 3; c++) {
          un[c][i] = rgb[c][i] * inv;
        }
      }
      rgb = un;
    }

    boolean xybIcc = header.xybEncoded() && header.colorEncoding().wantIcc() && icc != null;
    Pixels pixels;
    if (xybIcc) {
      // An XYB image carrying its own ICC: convert the linear values to it at 16 bits, falling
      // back to 8-bit sRGB when no transform exists. Colour goes to 16 bits in the wider BT.2020
      // primaries, so that the colours of a wide-gamut ICC outside sRGB are not clamped away.
      Rgba16Picture base = toRgba16(header.isGray() ? rgb : toBt2020(rgb, n), alpha, w, h);
      Rgba16Picture converted = convertLinear(base, header, icc);
      if (converted != null) {
        pixels = new Deep(converted);
        outIcc = icc;
      } else {
        float[][] enc = new float[3][n];
        for (int c = 0; c < 3; c++) {
          for (int i = 0; i < n; i++) {
            enc[c][i] = ColorConverter.fromLinear(rgb[c][i], ColorEncoding.SRGB, 255f);
          }
        }
        pixels = new Planes(enc, alpha, w, h);
        outIcc = ColorProfile.srgb().toByteArray();
      }
    } else {
      pixels = new Planes(rgb, alpha, w, h);
    }
    return new Conversion(pixels, Optional.ofNullable(outIcc),
            profileOf(header, outIcc, cmyk || (xybIcc && outIcc != icc)));
  }

  /**
   * The colour the picture ended up in, as a profile: sRGB when it was converted there, an
   * explicit colorimetry for a declared HDR encoding, else the parsed ICC, or empty.
   */
  private static Optional<ColorProfile> profileOf(ImageHeader header, byte[] icc, boolean toSrgb) {
    if (toSrgb) {
      return Optional.of(ColorProfile.srgb());
    }
    // When the header asks for an ICC, its enum colour encoding is ignored here.
    ColorEncoding enc = header.colorEncoding().wantIcc() ? null : header.colorEncoding();
    if (enc != null && enc.isHdr()) {
      ColorProfile hdr = hdrProfile(enc);
      if (hdr != null) {
        return Optional.of(hdr);
      }
    }
    if (icc == null) {
      return Optional.empty();
    }
    try {
      return Optional.of(ColorProfile.parse(icc));
    } catch (MediaException | IllegalArgumentException ignored) {
      return Optional.empty();
    }
  }

  /**
   * The profile for a declared PQ or HLG colorimetry, or {@code null} when the white point or
   * primaries have no {@link ColorInfo} equivalent.
   */
  private static ColorProfile hdrProfile(ColorEncoding encoding) {
    if (encoding.whitePoint() != 1) {
      return null;
    }
    // Only primaries codes 1, 9 and 11 map to a ColorPrimaries. Other codes yield no HDR profile.
    ColorPrimaries primaries = switch (encoding.primaries()) {
      case 1 -> ColorPrimaries.BT709;
      case 9 -> ColorPrimaries.BT2020;
      case 11 -> ColorPrimaries.SMPTE432;
      default -> null;
    };
    if (primaries == null) {
      return null;
    }
    // Transfer code 16 selects PQ, and every other code selects HLG.
    TransferCharacteristics transfer =
            encoding.transfer() == 16 ? TransferCharacteristics.PQ : TransferCharacteristics.HLG;
    ColorInfo info = new ColorInfo(MatrixCoefficients.IDENTITY, ColorRange.FULL, primaries, transfer);
    return ColorProfile.of(info);
  }

  /**
   * Whether the ICC declares a {@code CMYK} colour space and a black extra channel provides the
   * 4th ink channel.
   */
  private static boolean isCmyk(ImageHeader header, byte[] icc, FrameImage canvas) {
    if (icc == null || icc.length < 20 || header.xybEncoded() || canvas.colorChannels != 3) {
      return false;
    }
    // In the ICC header, bytes 16 to 19 hold the data colour space signature. The length check
    // above keeps these reads in range.
    if (icc[16] != 'C' || icc[17] != 'M' || icc[18] != 'Y' || icc[19] != 'K') {
      return false;
    }
    for (ExtraChannelInfo info : header.extraChannels()) {
      if (info.isBlack()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts the decoded CMYK (with its black channel) through the embedded profile to sRGB. The
   * decoded inks are inverted before the transform.
   */
  private static float[][] cmykToSrgb(FrameImage canvas, ImageHeader header, byte[] icc) {
    int kIndex = -1;
    for (int e = 0; e < header.extraChannels().size(); e++) {
      if (header.extraChannels().get(e).isBlack()) {
        kIndex = e;
        break;
      }
    }
    int n = canvas.width * canvas.height;
    short[] cmyk = new short[n * 4];
    // kIndex is not -1 here, because this runs only after isCmyk found a black channel.
    float[] k = canvas.extra(kIndex);
    for (int i = 0; i < n; i++) {
      // Each ink is inverted, 1 - v, before it goes to the profile transform.
      cmyk[4 * i] = toUnsigned16(1f - canvas.planes[0][i]);
      cmyk[4 * i + 1] = toUnsigned16(1f - canvas.planes[1][i]);
      cmyk[4 * i + 2] = toUnsigned16(1f - canvas.planes[2][i]);
      cmyk[4 * i + 3] = toUnsigned16(1f - k[i]);
    }

    ColorTransform transform;
    try {
      transform = ColorTransform.create(ColorProfile.parse(icc), ColorProfile.srgb());
    } catch (IllegalArgumentException e) {
      // The profile errors surface as an unsupported-format failure for jxl.
      throw new MediaException.Unsupported("jxl", "CMYK profile cannot be applied: " + e.getMessage());
    }
    short[] out = new short[n * 3];
    // The input is 4 shorts per pixel and the output is 3, over n pixels.
    transform.transform(cmyk, 0, 4, out, 0, 3, n);

    float[][] rgb = new float[3][n];
    for (int i = 0; i < n; i++) {
      for (int c = 0; c < 3; c++) {
        rgb[c][i] = (out[3 * i + c] & 0xffff) / 65535f;
      }
    }
    return rgb;
  }

  /**
   * Converts a linear RGBA16 picture (values in [0,1]) to {@code icc} at 16 bits, using the
   * tone-mapping intensity target (clamped to [1, 10000]) as the reference white. Returns
   * {@code null} when no conversion is possible, so the caller can fall back to an 8-bit sRGB
   * conversion.
   */
  private static Rgba16Picture convertLinear(Rgba16Picture linear, ImageHeader header, byte[] icc) {
    try {
      ColorProfile profile = ColorProfile.parse(icc);
      // Linear working space: gray, or BT.2020 primaries with a D65 white point.
      ColorPrimaries bt2020 = ColorPrimaries.BT2020;
      ColorProfile source = header.isGray() ? ColorProfile.gray(1.0)
              : ColorProfile.rgb(bt2020.red().orElseThrow(), bt2020.green().orElseThrow(),
                      bt2020.blue().orElseThrow(), new Chromaticity(0.3127, 0.329), 1.0);
      // The intensity target is clamped to [1, 10000] nits. For example, 0 becomes 1, 255 stays
      // 255 and 20000 becomes 10000.
      double whiteNits = Math.min(Math.max(header.toneMapping().intensityTarget(), 1.0), 10000.0);
      ColorTransformOptions options = ColorTransformOptions.builder()
              .referenceWhite(whiteNits)
              .build();
      Picture out = ImageOps.convertColor(linear, source, profile, options);
      // Any picture type other than Rgba16Picture counts as no conversion, so the caller takes the
      // 8-bit fallback.
      return out instanceof Rgba16Picture rgba ? rgba : null;
    } catch (MediaException | IllegalArgumentException ignored) {
      return null;
    }
  }

  /** Linear sRGB planes as linear BT.2020, both with a D65 white point. */
  private static float[][] toBt2020(float[][] rgb, int n) {
    double[] d65 = ColorEncoding.SRGB.whiteXy();
    double[] bt2020 = {0.708, 0.292, 0.170, 0.797, 0.131, 0.046};
    double[] m = ColorMath.multiply(
            ColorMath.invert(ColorMath.rgbToXyz(bt2020, d65)),
            ColorMath.rgbToXyz(ColorEncoding.SRGB.primariesXy(), d65));
    float[][] out = new float[3][n];
    for (int i = 0; i < n; i++) {
      float r = rgb[0][i], g = rgb[1][i], b = rgb[2][i];
      for (int c = 0; c < 3; c++) {
        out[c][i] = (float) (m[3 * c] * r + m[3 * c + 1] * g + m[3 * c + 2] * b);
      }
    }
    return out;
  }

  private static final ValueLayout.OfInt RGBA8 =
          ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

  private static short toUnsigned16(float value) {
    float v = value * 65535f + 0.5f;
    // NaN and negative inputs fail the v > 0 test and map to 0, and values above 1 clamp to 65535.
    // For example, 0.5 gives 32768.
    return !(v > 0) ? 0 : (short) Math.min((int) v, 65535);
  }

  private static int toUnsigned8(float value) {
    float v = value * 255f + 0.5f;
    // Same rounding as toUnsigned16 at 8 bits. 0.5 gives 128, NaN or negatives give 0, and
    // anything past 1 gives 255.
    return !(v > 0) ? 0 : Math.min((int) v, 255);
  }

  public static Rgba16Picture toRgba16(float[][] rgb, float[] alpha, int w, int h) {
    int n = w * h;
    short[] pixels = new short[n * 4];
    int bands = ParallelBands.bands(h, (long) n * 4);
    ParallelBands.run(bands, band -> {
      // Bands split rows, and multiplying by w turns row bounds into pixel indices.
      int end = ParallelBands.start(band + 1, bands, h) * w;
      for (int i = ParallelBands.start(band, bands, h) * w; i < end; i++) {
        pixels[4 * i] = toUnsigned16(rgb[0][i]);
        pixels[4 * i + 1] = toUnsigned16(rgb[1][i]);
        pixels[4 * i + 2] = toUnsigned16(rgb[2][i]);
        // With no alpha, every pixel is written fully opaque.
        pixels[4 * i + 3] = alpha == null ? (short) 0xffff : toUnsigned16(alpha[i]);
      }
    });
    // The stride is w * 4 shorts, so rows are packed with no padding.
    return Rgba16Picture.of(w, h, w * 4, pixels, alpha != null);
  }
}
