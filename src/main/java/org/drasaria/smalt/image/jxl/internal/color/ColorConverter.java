package org.drasaria.smalt.image.jxl.internal.color;

import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Color space conversion and transfer encoding of decoded planes.
 */
public final class ColorConverter {
  /**
   * BT.709 primaries.
   */
  private static final double[] SRGB_PRIMARIES = new double[]{
          0.639998686, 0.330010138, 0.300003784, 0.600003357, 0.150002046, 0.059997204
  };

  /**
   * The D65 standard illuminant.
   */
  private static final double[] D65 = new double[]{
          0.31270, 0.32900
  };

  /**
   * Determines the target color space of the XYB-to-target transform.
   *
   * RGB and grayscale encodings given without ICC are kept as they are; any
   * other encoding is replaced by a default one of the same kind (grayscale
   * or RGB).
   */
  public static ColorEncoding xybTarget(final ImageHeader image) {
    final ColorEncoding enc = image.colorEncoding();
    if (!enc.wantIcc() && (enc.colorSpace() == 0 || enc.colorSpace() == 1)) {
      return enc;
    }
    final boolean gray = enc.colorSpace() == 1;
    return new ColorEncoding(false, gray ? 1 : 0, 1, null,
        1, null, 8, 0, 1);
  }

  /**
   * Applies the XYB inverse transform followed by the target color space
   * conversion and the target transfer function, in place. The linear callback,
   * if any, runs on the linear samples before they are encoded. Returns the
   * number of color planes written.
   */
  public static int xybToTarget(final float[][] planes,
                                final int length,
                                final ImageHeader image,
                                final ColorEncoding target,
                                final Runnable linear) {
    final ImageHeader.OpsinInverse opsinInverse = image.opsinInverse();
    // With an intensity target of 255 the scale is 1; at 1000 it is 0.255.
    final float itScale = 255.0F / image.toneMapping().intensityTarget();
    final float[] bias = opsinInverse.opsinBias();
    // Subtracting the cube roots here and adding the biases back after cubing sends a zero XYB
    // sample to zero LMS: gl = -cbrt(b0), so gl³ + b0 = 0.
    final float[] cbrt = new float[]{
            (float) StrictMath.cbrt(bias[0]), (float) StrictMath.cbrt(bias[1]), (float) StrictMath.cbrt(bias[2])
    };
    final float[] m = opsinInverse.matrix();
    double[] toTarget = null;

    final boolean gray = target.colorSpace() == 1;
    // Grayscale keeps sRGB primaries, so for it the matrix only adapts the white point.
    final double[] primaries = gray ? SRGB_PRIMARIES : target.primariesXy();
    final double[] white = target.whiteXy();
    // Only primaries code 1 with white point code 1 skips the matrix, and then the opsin output is
    // used as is.
    final boolean sameSpace = !gray && target.primaries() == 1 && target.whitePoint() == 1;
    if (!sameSpace) {
      final double[] toXyz = ColorMath.rgbToXyz(SRGB_PRIMARIES, D65);
      final double[] adapt = ColorMath.adapt(D65, white);
      final double[] fromXyz = ColorMath.invert(ColorMath.rgbToXyz(primaries, white));
      // The product is applied right to left: sRGB to XYZ, then D65 adaptation to the target
      // white, then XYZ to the target primaries.
      toTarget = ColorMath.multiply(fromXyz, ColorMath.multiply(adapt, toXyz));
    }

    final float[] px = planes[0];
    final float[] py = planes[1];
    final float[] pb = planes[2];
    final float[] t = toTarget == null ? null : toFloats(toTarget);
    // One band per 4096 samples at most; small planes stay on a single band.
    final int bands = ParallelBands.bands(Math.max(1, length >> 12), length);
    ParallelBands.run(bands, band -> {
      // The long product keeps length * band from overflowing int, and consecutive bands share
      // their end points, so [0, length) is covered exactly once.
      final int from = (int) ((long) length * band / bands);
      final int to = (int) ((long) length * (band + 1) / bands);
      for (int i = from; i < to; i++) {
        final float gl = py[i] + px[i] - cbrt[0];
        final float gm = py[i] - px[i] - cbrt[1];
        final float gs = pb[i] - cbrt[2];
        final float l = (gl * gl * gl + bias[0]) * itScale;
        final float mm = (gm * gm * gm + bias[1]) * itScale;
        final float s = (gs * gs * gs + bias[2]) * itScale;
        float r = m[0] * l + m[1] * mm + m[2] * s;
        float g = m[3] * l + m[4] * mm + m[5] * s;
        float bl = m[6] * l + m[7] * mm + m[8] * s;
        if (t != null) {
          final float r2 = t[0] * r + t[1] * g + t[2] * bl;
          final float g2 = t[3] * r + t[4] * g + t[5] * bl;
          final float b2 = t[6] * r + t[7] * g + t[8] * bl;
          r = r2;
          g = g2;
          bl = b2;
        }
        // The planes are reused in place: afterwards they hold R, G and B, not X, Y and B.
        px[i] = r;
        py[i] = g;
        pb[i] = bl;
      }
    });

    if (gray) {
      final double[] lum = ColorMath.rgbToXyz(SRGB_PRIMARIES, D65);
      final double[] adapt = ColorMath.multiply(ColorMath.adapt(D65, white), lum);
      // Row 1 of the matrix (entries 3 to 5) holds the Y weights; the gray value is written to
      // plane 0 only.
      final float kr = (float) adapt[3];
      final float kg = (float) adapt[4];
      final float kb = (float) adapt[5];
      for (int i = 0; i < length; i++) {
        px[i] = kr * px[i] + kg * py[i] + kb * pb[i];
      }
      // The callback sees linear values, after the gray mix but before encoding.
      if (linear != null) {
        linear.run();
      }
      encode(new float[][]{px}, 1, length, target,
          image.toneMapping().intensityTarget());
      return 1;
    }

    if (linear != null) {
      linear.run();
    }
    encode(planes, 3, length, target, image.toneMapping().intensityTarget());
    return 3;
  }

  private static float[] toFloats(final double[] m) {
    final float[] out = new float[m.length];
    for (int i = 0; i < m.length; i++) {
      out[i] = (float) m[i];
    }
    return out;
  }

  /**
   * Converts YCbCr planes to RGB in place: red is written to {@code cb},
   * green to {@code y} and blue to {@code cr}.
   */
  public static void ycbcrToRgb(final float[] cb, final float[] y, final float[] cr,
                                final int length) {
    for (int i = 0; i < length; i++) {
      // The chroma values are read first because cb is overwritten before the green term needs it.
      final float vcb = cb[i];
      final float vy = y[i] + 0.5019608F;  // 128 / 255
      final float vcr = cr[i];
      cb[i] = Math.fma(vcr, 1.402F, vy);
      y[i] = Math.fma(vcb, -0.34413627F, Math.fma(vcr, -0.71413624F, vy));
      cr[i] = Math.fma(vcb, 1.772F, vy);
    }
  }

  /**
   * Encodes linear samples to the target transfer function in place.
   */
  public static void encode(final float[][] planes,
                            final int channels,
                            final int length,
                            final ColorEncoding target,
                            final float intensityTarget) {
    final int tf = target.transfer();
    if (tf == 8 || tf == 2) {
      return;
    }
    // The HLG OOTF inverse needs three channels, so grayscale skips it.
    if (tf == 18 && channels == 3) {
      final double[] lum = ColorMath.rgbToXyz(target.primariesXy(), target.whiteXy());
      hlgInverseOotf(planes, length,
          (float) lum[3], (float) lum[4], (float) lum[5], intensityTarget);
    }
    // Each plane is split into chunks of about 16K samples that are spread
    // over the worker pool; the work is elementwise, so the result does not
    // depend on the thread count.
    final int chunks = Math.max(1, length >> 14);
    final int bands = ParallelBands.bands(chunks * channels, (long) length * channels * 16L);
    ParallelBands.run(bands, band -> {
      final int from = ParallelBands.start(band, bands, chunks * channels);
      final int to = ParallelBands.start(band + 1, bands, chunks * channels);
      for (int chunk = from; chunk < to; chunk++) {
        // Chunks are numbered plane by plane: with length 40000 there are 2 chunks per plane, and
        // chunk 3 is plane 1, samples 20000 to 40000.
        final float[] plane = planes[chunk / chunks];
        final int start = (int) ((long) (chunk % chunks) * length / chunks);
        final int end = (int) ((long) (chunk % chunks + 1) * length / chunks);
        if (tf == 13) {
          // Vectorized sRGB encoder.
          SrgbKernel.INSTANCE.encode(plane, start, end);
        } else {
          for (int i = start; i < end; i++) {
            plane[i] = fromLinear(plane[i], target, intensityTarget);
          }
        }
      }
    });
  }

  private static void hlgInverseOotf(final float[][] planes,
                                     final int length,
                                     final float lr,
                                     final float lg,
                                     final float lb,
                                     final float intensityTarget) {
    // Near 300 the gamma below is about 1.0 and the exponent about 0, so the multiplier would be
    // about 1.
    if (intensityTarget >= 295F && intensityTarget <= 305F) {
      return;
    }
    // At 1000 the gamma is 1.2 and the exponent is -1/6.
    final double gamma = 1.2 * StrictMath.pow(1.111, StrictMath.log(intensityTarget / 1000.0) / StrictMath.log(2.0));
    final double exponent = (1.0 - gamma) / gamma;
    for (int i = 0; i < length; i++) {
      final float mixed = planes[0][i] * lr + planes[1][i] * lg + planes[2][i] * lb;
      if (mixed <= 0.0F) {
        continue;
      }
      final float mult = (float) StrictMath.pow(mixed, exponent);
      planes[0][i] *= mult;
      planes[1][i] *= mult;
      planes[2][i] *= mult;
    }
  }

  /**
   * Fast single-precision approximation of {@code pow}. Not meant for zero or
   * negative bases.
   */
  static float fastPow(final float b, final float e) {
    final int bits = Float.floatToRawIntBits(b);
    // Subtracting the bits of about 2/3 leaves a mantissa in [2/3, 4/3), so m lies in [-1/3, 1/3)
    // for the rational log2 fit.
    final int exponent = (bits - 0x3F2A_AAAB) >> 23;
    final float m = Float.intBitsToFloat(bits - (exponent << 23)) - 1.0F;

    float lp = 0.74245876F;
    lp = lp * m + 1.4287161F;
    lp = lp * m - 1.8503833e-06F;
    float lq = 0.17409343F;
    lq = lq * m + 1.0096718F;
    lq = lq * m + 0.99032813F;
    // x is e * log2(b); the lines after it evaluate 2^x as 2^floor(x) times a rational fit of the
    // fractional part.
    final float x = (lp / lq + exponent) * e;

    final float floor = (float) Math.floor(x);
    // This builds 2^floor directly from exponent bits, so it is valid only while floor + 127 stays
    // within 1..254.
    final float scale = Float.intBitsToFloat((((int) floor) + 127) << 23);
    final float frac = x - floor;

    float num = frac + 10.174907F;
    num = num * frac + 48.86878F;
    num = num * frac + 98.55066F;
    num *= scale;

    float den = frac * 0.21024296F - 0.022232886F;
    den = den * frac - 19.4415F;
    den = den * frac + 98.55067F;

    return num / den;
  }

  /**
   * Approximates the sRGB encoding curve: linear below the threshold, above it
   * a rational polynomial in the square root of the sample.
   */
  static float srgbFromLinear(final float a) {
    if (a <= 0.0031308F) {
      return 12.92F * a;
    }
    final float x = (float) Math.sqrt(a);
    float yp = 0.735263F;
    yp = yp * x + 1.4742053F;
    yp = yp * x + 0.3903843F;
    yp = yp * x + 0.0052872547F;
    yp = yp * x - 0.00051351526F;
    float yq = 0.024248678F;
    yq = yq * x + 0.9258482F;
    yq = yq * x + 1.340817F;
    yq = yq * x + 0.30366755F;
    yq = yq * x + 0.010045196F;
    return yp / yq;
  }

  /**
   * Encodes a single linear sample with the target transfer function.
   */
  public static float fromLinear(final float v,
                                 final ColorEncoding target,
                                 final float intensityTarget) {
    final float a = Math.abs(v);
    final double e;
    switch (target.transfer()) {
      case 0 -> {
        // The stored gamma is divided by 1e7, so 4545455 gives an exponent of about 0.4545.
        // Samples at or below 1e-05 become 0.
        return v <= 1e-05F
            ? 0.0F
            : fastPow(v, (float) (target.gamma() / 1E07));
      }
      case 1 -> {
        // Negative values stay on the linear segment; at 0.018 the two pieces meet at about 0.081.
        return v <= 0.018F
            ? 4.5F * v
            : 1.099F * fastPow(v, 0.45F) - 0.099F;
      }
      case 16 -> {
        // These are the PQ constants; the intensity target scales the sample to nits out of 10000.
        final double y = StrictMath.pow(a * intensityTarget / 10000.0, 0.1593017578125);
        e = StrictMath.pow((0.8359375 + 18.8515625 * y) / (1.0 + 18.6875 * y), 78.84375);
      }
      case 17 -> {
        // The exponent is 1/2.6.
        return v <= 1e-05F
            ? 0.0F
            : fastPow(v, 0.3846154F);
      }
      case 13 -> {
        // Scalar sRGB encoder.
        return ScalarSrgbKernel.encode(v);
      }
      // At a = 1/12 both HLG pieces give 0.5.
      case 18 -> e = a <= 1.0 / 12.0
          ? Math.sqrt(3.0F * a)
          : 0.17883277 * StrictMath.log(12.0F * a - 0.28466892) + 0.55991073;
      default -> e = a;
    }
    // Only PQ, HLG and the default branch mirror negative inputs through the sign; the other cases
    // return before reaching this line.
    return (float) Math.copySign(e, v);
  }
}
