/*
 * Converts between the deep-channel picture kinds (8-bit, 16-bit, float) and the packed RGBA and
 * YUV pictures. Packing splits the rows into parallel bands. Each row is widened to int by load,
 * unpremultiplied if the layout says so, mixed from CMYK when needed, rescaled to the target depth
 * and written as four samples per pixel. Depth changes between channel pictures go through
 * convert, which rescales each sample and keeps the layout. Packed inputs are first unpacked by
 * fromRgba or fromRgba16, with YUV turned into RGBA before that, and are then converted again if
 * the depth still differs. Float samples always pass through 16-bit quantization before they
 * become integers.
 */
package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Channel16Picture;
import org.drasaria.smalt.image.Channel8Picture;
import org.drasaria.smalt.image.ChannelFloatPicture;
import org.drasaria.smalt.image.ChannelPicture;
import org.drasaria.smalt.image.ColorModel;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.PixelLayout;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Deep-channel (8/16/float) and CMYK-packed {@link Picture} conversions.
 */
final class ChannelOps {

    /**
     * Converts a channel document to a packed {@code RGBA}/{@code RGB} picture in the given depth, surfacing
     * ink separations as unsupported (they carry no fixed RGB).
     */
    static Picture toPacked(ChannelPicture src, boolean deep16) {
        PixelLayout layout = src.layout();
        ColorModel cm = layout.colorModel();
        // Ink layouts are rejected before anything is allocated, so a failing call leaves no
        // partly written output.
        if (cm == ColorModel.INK) {
            throw new MediaException.Unsupported("ink separations",
                    "converting " + layout.colorChannels() + " ink separations to RGB needs a color profile with the inks' colors");
        }

        int w = src.width();
        int h = src.height();
        int n = src.channelCount();
        // The size check uses four samples per pixel because the packing loop writes four per
        // pixel, even when the source has no alpha.
        OpChecks.checkArray(4L * w * h);
        // Float sources count as 65535 because load quantizes them to 16 bits before any
        // arithmetic.
        int maxSrc = sourceMax(src);
        int maxDst = deep16 ? 65535 : 255;
        int alphaIdx = layout.alphaIndex();
        boolean premul = layout.isAlphaPremultiplied();

        Rgba16Picture d16 = deep16 ? Rgba16Picture.allocate(w, h, layout.hasAlpha()) : null;
        RgbaPicture d8 = deep16 ? null : RgbaPicture.allocate(w, h, layout.hasAlpha());

        // The work estimate given to the band splitter grows with width times height times channel
        // count.
        int bands = ParallelBands.bands(h, 6L * w * h * n);
        ParallelBands.run(bands, b -> {
            // Each band covers the rows from its own start up to the start of the next band.
            int y0 = ParallelBands.start(b, bands, h);
            int y1 = ParallelBands.start(b + 1, bands, h);
            // The row buffer is allocated inside each band, so concurrent bands never share
            // scratch space.
            int[] row = new int[w * n];
            for (int y = y0; y < y1; y++) {
                load(src, y, row);
                // The output index assumes rows packed tightly at width times four, not a separate
                // stride.
                int out = y * w * 4;
                for (int x = 0, s = 0; x < w; x++, s += n, out += 4) {
                    // Without an alpha channel the pixel is treated as fully opaque.
                    // Unpremultiplying by a full-scale alpha gives the sample back unchanged, for
                    // example (v*255+127)/255 = v.
                    int a = alphaIdx >= 0 ? row[s + alphaIdx] : maxSrc;
                    int r;
                    int g;
                    int bl;
                    switch (cm) {
                        // A gray sample is copied into all three color outputs.
                        case GRAY -> {
                            r = rescale(color(row[s], a, premul, maxSrc), maxSrc, maxDst);
                            g = r;
                            bl = r;
                        }

                        case RGB -> {
                            r = rescale(color(row[s], a, premul, maxSrc), maxSrc, maxDst);
                            g = rescale(color(row[s + 1], a, premul, maxSrc), maxSrc, maxDst);
                            bl = rescale(color(row[s + 2], a, premul, maxSrc), maxSrc, maxDst);
                        }

                        // Every model other than GRAY and RGB takes this path, since INK was
                        // rejected above. The key is read from channel 3.
                        default -> { // CMYK
                            // The key is unpremultiplied once and reused for all three inks.
                            int kk = color(row[s + 3], a, premul, maxSrc);
                            // Example at max 255: c=128 and k=64 give ink 127 and den 191, so
                            // (127*191+127)/255 = 95. Zero ink and zero key give 255.
                            r = rescale(cmyk(color(row[s], a, premul, maxSrc), kk, maxSrc), maxSrc, maxDst);
                            g = rescale(cmyk(color(row[s + 1], a, premul, maxSrc), kk, maxSrc), maxSrc, maxDst);
                            bl = rescale(cmyk(color(row[s + 2], a, premul, maxSrc), kk, maxSrc), maxSrc, maxDst);
                        }
                    }
                    // The color samples were unpremultiplied, while alpha is only rescaled. So a
                    // premultiplied source comes out with straight color.
                    int outA = alphaIdx >= 0 ? rescale(a, maxSrc, maxDst) : maxDst;
                    if (deep16) {
                        short[] o = d16.pixels();
                        // Values above 32767 wrap to negative shorts, but the bits are kept.
                        // Readers recover them with a 0xFFFF mask, as load does.
                        o[out] = (short) r;
                        o[out + 1] = (short) g;
                        o[out + 2] = (short) bl;
                        o[out + 3] = (short) outA;
                    } else {
                        byte[] o = d8.pixels();
                        o[out] = (byte) r;
                        o[out + 1] = (byte) g;
                        o[out + 2] = (byte) bl;
                        o[out + 3] = (byte) outA;
                    }
                }
            }
        });
        return deep16 ? d16 : d8;
    }

    /** Converts any {@link Picture} to an 8-bit {@link Channel8Picture}, keeping channel data and rescaling the depth. */
    static Channel8Picture toChannel8(Picture in) {
        // An 8-bit input is returned as the same instance, not a copy.
        return switch (in) {
            case Channel8Picture c -> c;
            case Channel16Picture c -> {
                Channel8Picture dst = allocate8(c.width(), c.height(), c.layout());
                convert(c, dst);
                yield dst;
            }
            case ChannelFloatPicture c -> {
                Channel8Picture dst = allocate8(c.width(), c.height(), c.layout());
                convert(c, dst);
                yield dst;
            }
            case RgbaPicture rgba -> fromRgba(rgba);
            // 16-bit RGBA is first packed at 16 bits and then narrowed by convert, so it gets the
            // same rounding as other 16-to-8 conversions.
            case Rgba16Picture rgba -> toChannel8(fromRgba16(rgba));
            case YuvPicture yuv -> fromRgba(ImageOps.toRgba(yuv));
            // 16-bit YUV is upsampled to full-resolution RGBA with the triangle chroma filter
            // before it is packed.
            case Yuv16Picture yuv -> toChannel8(fromRgba16(DeepColor.toRgba16(yuv, ChromaUpsampling.TRIANGLE)));
        };
    }

    /** Converts any {@link Picture} to a 16-bit {@link Channel16Picture}, keeping channel data and rescaling the depth. */
    static Channel16Picture toChannel16(Picture in) {
        return switch (in) {
            case Channel16Picture c -> c;
            case Channel8Picture c -> {
                Channel16Picture dst = allocate16(c.width(), c.height(), c.layout());
                convert(c, dst);
                yield dst;
            }
            case ChannelFloatPicture c -> {
                Channel16Picture dst = allocate16(c.width(), c.height(), c.layout());
                convert(c, dst);
                yield dst;
            }
            // 8-bit RGBA is packed at 8 bits first and then widened by convert, using v*257.
            case RgbaPicture rgba -> toChannel16(fromRgba(rgba));
            case Rgba16Picture rgba -> fromRgba16(rgba);
            case YuvPicture yuv -> toChannel16(fromRgba(ImageOps.toRgba(yuv)));
            case Yuv16Picture yuv -> fromRgba16(DeepColor.toRgba16(yuv, ChromaUpsampling.TRIANGLE));
        };
    }

    /** Allocates a {@code w × h} {@link ChannelPicture} of the same depth as {@code like} with {@code layout}. */
    static ChannelPicture allocateLike(ChannelPicture like, int w, int h, PixelLayout layout) {
        // The three cases choose the allocator by the depth of like only. The layout and size come
        // from the arguments.
        return switch (like) {
            case Channel8Picture ignored -> allocate8(w, h, layout);
            case Channel16Picture ignored -> allocate16(w, h, layout);
            case ChannelFloatPicture ignored -> allocateFloat(w, h, layout);
        };
    }

    // -- internals ----------------------------------------------------------------

    /** The integer full-scale maximum of a deep-channel source ({@code 255} or {@code 65535}). */
    static int sourceMax(ChannelPicture src) {
        return src instanceof Channel8Picture ? 255 : 65535;
    }

    /** Unpacks row {@code y}'s interleaved channels into {@code row}, widened to {@code int} (float quantized to 16 bits). */
    static void load(ChannelPicture src, int y, int[] row) {
        // Rows start at y times the stride, so any padding after a row's width*channels samples is
        // skipped.
        int base = y * src.stride();
        int w = src.width();
        int n = src.channelCount() * w;
        switch (src) {
            case Channel8Picture c -> {
                byte[] s = c.pixels();
                // The masks undo Java's sign extension, so samples land in 0..255 or 0..65535.
                for (int x = 0; x < n; x++) row[x] = s[base + x] & 0xFF;
            }
            case Channel16Picture c -> {
                short[] s = c.pixels();
                for (int x = 0; x < n; x++) row[x] = s[base + x] & 0xFFFF;
            }
            case ChannelFloatPicture c -> {
                float[] s = c.pixels();
                for (int x = 0; x < n; x++) row[x] = quantize16(s[base + x]);
            }
        }
    }

    /** Quantizes a float in {@code [0, 1]} to the 16-bit {@code [0, 65535]} integer domain. */
    static int quantize16(float v) {
        // Example: 0.5 becomes 32767.5, which rounds to 32768. Values at or below 0, or at or
        // above 1, clamp. NaN fails both tests and the int cast turns it into 0.
        double q = v * 65535.0;
        if (q <= 0) return 0;
        if (q >= 65535) return 65535;
        return (int) (q + 0.5);
    }

    /** Unpremultiplies a color by its alpha (rounded), clamped to full scale. */
    static int unpremultiply(int cc, int aa, int max) {
        // Example at max 255: cc=64 and aa=128 give (16320+64)/128 = 128. The long product avoids
        // int overflow at 16 bits. Zero alpha yields 0.
        return aa == 0 ? 0 : (int) Math.min(max, ((long) cc * max + (aa >> 1)) / aa);
    }

    /** Rescales {@code v} from one full-scale maximum to another, rounded. */
    static int rescale(int v, int from, int to) {
        if (from == to) return v;
        // Only the 255/65535 pair is handled. Widening multiplies by 257, so 255 becomes 65535.
        // Narrowing rounds: 32768 becomes (8355840+32767)/65535 = 128.
        return to > from ? v * 257 : (v * 255 + 32767) / 65535;
    }

    /** CMYK → color: {@code round((max - c) * (max - k) / max)}, from the color's ink density and the key density. */
    static int cmyk(int c, int k, int max) {
        // den is what the key leaves, and ink is the complement of the color's density. Their
        // product is divided by max with rounding and is computed in long so 16-bit values cannot
        // overflow.
        int den = max - k;
        int ink = max - c;
        return (int) (((long) ink * den + max / 2) / max);
    }

    private static int color(int v, int a, boolean premul, int max) {
        // Straight-alpha samples pass through untouched.
        return premul ? unpremultiply(v, a, max) : v;
    }

    /** Converts {@code src} into {@code dst} rescaling each channel between depths. */
    private static void convert(ChannelPicture src, ChannelPicture dst) {
        int w = src.width();
        int h = src.height();
        // n counts samples per row. The row start comes from each picture's own stride, because
        // source and destination may pad rows differently.
        int n = w * src.channelCount();
        // The estimate here is lighter than in toPacked, since each sample is only rescaled.
        int bands = ParallelBands.bands(h, 2L * w * h * src.channelCount());
        ParallelBands.run(bands, b -> {
            int y0 = ParallelBands.start(b, bands, h);
            int y1 = ParallelBands.start(b + 1, bands, h);
            for (int y = y0; y < y1; y++) {
                int s = y * src.stride();
                int d = y * dst.stride();
                switch (src) {
                    case Channel8Picture in -> {
                        byte[] sp = in.pixels();
                        // 8 to 16 bits is exact with *257. Otherwise the destination is taken to
                        // be float and gets v/255. Callers only pair differing depths.
                        if (dst instanceof Channel16Picture out16) {
                            short[] o = out16.pixels();
                            for (int x = 0; x < n; x++) o[d + x] = (short) ((sp[s + x] & 0xFF) * 257);
                        } else {
                            float[] o = ((ChannelFloatPicture) dst).pixels();
                            for (int x = 0; x < n; x++) o[d + x] = (sp[s + x] & 0xFF) / 255f;
                        }
                    }
                    case Channel16Picture in -> {
                        short[] sp = in.pixels();
                        if (dst instanceof Channel8Picture out8) {
                            byte[] o = out8.pixels();
                            for (int x = 0; x < n; x++) {
                                int v = sp[s + x] & 0xFFFF;
                                // This uses the same rounding as rescale, so 16-to-8 results match
                                // the packing path.
                                o[d + x] = (byte) ((v * 255 + 32767) / 65535);
                            }
                        } else {
                            float[] o = ((ChannelFloatPicture) dst).pixels();
                            for (int x = 0; x < n; x++) o[d + x] = (sp[s + x] & 0xFFFF) / 65535f;
                        }
                    }
                    case ChannelFloatPicture in -> {
                        float[] sp = in.pixels();
                        if (dst instanceof Channel8Picture out8) {
                            byte[] o = out8.pixels();
                            // Float reaches 8 bits through 16-bit quantization, so 0.5 becomes
                            // 32768 and then 128.
                            for (int x = 0; x < n; x++) o[d + x] = (byte) ((quantize16(sp[s + x]) * 255 + 32767) / 65535);
                        } else {
                            short[] o = ((Channel16Picture) dst).pixels();
                            for (int x = 0; x < n; x++) o[d + x] = (short) quantize16(sp[s + x]);
                        }
                    }
                }
            }
        });
    }

    /** Packs an {@link RgbaPicture} into a new 8-bit document, dropping the alpha plane when there is none. */
    private static Channel8Picture fromRgba(RgbaPicture rgba) {
        int w = rgba.width();
        int h = rgba.height();
        boolean alpha = rgba.hasAlpha();
        int n = alpha ? 4 : 3;
        // The size check runs before allocation, so dimensions that are too large fail without
        // allocating.
        OpChecks.checkArray((long) w * h * n);
        Channel8Picture dst = Channel8Picture.allocate(w, h, alpha ? PixelLayout.RGBA : PixelLayout.RGB);
        byte[] s = rgba.pixels();
        byte[] o = dst.pixels();
        for (int y = 0; y < h; y++) {
            int si = y * rgba.stride();
            int di = y * dst.stride();
            if (alpha) {
                // With alpha the source row already holds four interleaved samples, so the whole
                // row is copied in one call.
                System.arraycopy(s, si, o, di, w * 4);
            } else {
                // Without alpha the fourth sample of each source pixel is skipped, and three
                // samples are written per pixel.
                for (int x = 0; x < w; x++, si += 4, di += 3) {
                    o[di] = s[si];
                    o[di + 1] = s[si + 1];
                    o[di + 2] = s[si + 2];
                }
            }
        }
        return dst;
    }

    /** Packs an {@link Rgba16Picture} into a new 16-bit document, dropping the alpha plane when there is none. */
    private static Channel16Picture fromRgba16(Rgba16Picture rgba) {
        int w = rgba.width();
        int h = rgba.height();
        boolean alpha = rgba.hasAlpha();
        int n = alpha ? 4 : 3;
        OpChecks.checkArray((long) w * h * n);
        Channel16Picture dst = Channel16Picture.allocate(w, h, alpha ? PixelLayout.RGBA : PixelLayout.RGB);
        short[] s = rgba.pixels();
        short[] o = dst.pixels();
        for (int y = 0; y < h; y++) {
            int si = y * rgba.stride();
            int di = y * dst.stride();
            if (alpha) {
                // The 16-bit path mirrors fromRgba: rows with alpha are copied whole.
                System.arraycopy(s, si, o, di, w * 4);
            } else {
                for (int x = 0; x < w; x++, si += 4, di += 3) {
                    o[di] = s[si];
                    o[di + 1] = s[si + 1];
                    o[di + 2] = s[si + 2];
                }
            }
        }
        return dst;
    }

    private static Channel8Picture allocate8(int w, int h, PixelLayout layout) {
        // The size check multiplies by the layout's count in long before allocating, which keeps
        // large dimensions from overflowing int.
        OpChecks.checkArray((long) w * h * layout.count());
        return Channel8Picture.allocate(w, h, layout);
    }

    private static Channel16Picture allocate16(int w, int h, PixelLayout layout) {
        OpChecks.checkArray((long) w * h * layout.count());
        return Channel16Picture.allocate(w, h, layout);
    }

    private static ChannelFloatPicture allocateFloat(int w, int h, PixelLayout layout) {
        OpChecks.checkArray((long) w * h * layout.count());
        return ChannelFloatPicture.allocate(w, h, layout);
    }
}
