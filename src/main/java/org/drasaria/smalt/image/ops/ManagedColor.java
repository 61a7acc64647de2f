package org.drasaria.smalt.image.ops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.Channel;
import org.drasaria.smalt.image.Channel16Picture;
import org.drasaria.smalt.image.Channel8Picture;
import org.drasaria.smalt.image.ChannelFloatPicture;
import org.drasaria.smalt.image.ChannelPicture;
import org.drasaria.smalt.image.ChannelType;
import org.drasaria.smalt.image.ColorModel;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.PixelLayout;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.drasaria.smalt.image.color.ColorTransform;
import org.drasaria.smalt.image.color.Colorant;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Runs a managed {@link ColorTransform} over a picture. Channel pictures are
 * converted through the channel model, with input channels optionally picked
 * by colorant name; RGBA and YUV pictures are converted in place row by row,
 * or lifted onto the channel model when the target is CMYK or multi-ink.
 * Premultiplied pictures carry the straight colour through the transform and
 * come out premultiplied again.
 */
final class ManagedColor {
    /** Marks a plan that reads the picture's leading colour channels as they are. */
    static final int[] IDENTITY = new int[0];

    /**
     * Converts a picture onto the transform's output profile.
     *
     * @param source    the picture
     * @param transform the pixel transform
     * @return a picture of the target's colour model with the same geometry
     */
    static Picture convert(Picture source, ColorTransform transform) {
        int inChannels = transform.inputChannels();
        int outChannels = transform.outputChannels();
        ColorModel target = targetModel(transform);
        if (source instanceof ChannelPicture channels) {
            // An unreadable colorant table only disables matching by name; positional reading
            // still applies.
            List<Colorant> inputs = readableColorants(transform::inputColorants);
            int[] plan = inputChannels(channels.layout(), inChannels, inputs);
            if (plan == null) {
                throw new IllegalArgumentException("the transform reads " + inChannels + " channels, the picture has "
                        + channels.layout().colorChannels() + " color channels"
                        + (inputs.isEmpty() ? "" : " and no channels named as its colorants"));
            }
            return convertChannels(channels, transform, target, false, plan);
        }
        boolean separation = target == ColorModel.CMYK || target == ColorModel.INK;
        // Allowed: gray or RGB input to gray or RGB output, and RGB input to CMYK or multi-ink. A
        // gray input with a CMYK target is rejected here.
        if ((inChannels != 1 && inChannels != 3) || (outChannels != 1 && outChannels != 3 && !(separation && inChannels == 3))) {
            throw new IllegalArgumentException("a picture converts only from RGB and gray profiles to RGB, gray, "
                    + "CMYK and multi-ink profiles, not " + transform.inputColorSpace()
                    + " to " + transform.outputColorSpace());
        }
        if (separation) {
            // CMYK and multi-ink targets live in the channel model: 8-bit pictures
            // become byte channel pictures, the others 16-bit channel pictures.
            Picture sampleable = switch (source) {
                // 8-bit RGBA and YUV pictures become byte channel pictures; every other picture
                // becomes a 16-bit channel picture.
                case RgbaPicture rgba -> ChannelOps.toChannel8(source);
                case YuvPicture yuv -> ChannelOps.toChannel8(source);
                default -> ChannelOps.toChannel16(source);
            };
            // The lifted picture is read positionally, without matching by name.
            return convertChannels((ChannelPicture) sampleable, transform, target, false, IDENTITY);
        }
        return switch (source) {
            case RgbaPicture pic -> convert8(pic, transform);
            // YUV is first converted to byte RGBA, so the result is an RGBA picture.
            case YuvPicture yuv -> convert8(ImageOps.toRgba(yuv), transform);
            case Rgba16Picture pic -> convert16(pic, transform);
            // Chroma is upsampled with the triangle filter before the transform sees it.
            case Yuv16Picture yuv -> convert16(DeepColor.toRgba16(yuv, ChromaUpsampling.TRIANGLE), transform);
            // Channel pictures return earlier, so this arm is never reached.
            case ChannelPicture ignored -> throw new AssertionError(source);
        };
    }

    /**
     * Plans which picture channels feed the transform: {@link #IDENTITY} when
     * the leading colour channels map onto the input as they are, or the
     * picture channels, in input order, whose names match the transform's
     * input colorant names. {@code null} when the picture and the profile
     * cannot be related.
     */
    static int[] inputChannels(PixelLayout layout, int inChannels, List<Colorant> inputColorants) {
        int colorChannels = layout.colorChannels();
        ColorModel model = layout.colorModel();
        // With equal counts, names are consulted only on ink and CMYK pictures, and spot channels
        // are never eligible.
        if (inChannels == colorChannels) {
            // Ink/CMYK pictures resolve by name first; a match that lines up
            // with the leading channels stays IDENTITY.
            if (model == ColorModel.INK || model == ColorModel.CMYK) {
                int[] byName = byName(layout, inputColorants, false);
                // A name match equal to 0, 1, 2… collapses to IDENTITY so the caller reads in
                // place without gathering.
                if (byName != null && !isLeading(byName)) {
                    return byName;
                }
            }
            return IDENTITY;
        }
        // A larger input is gathered by name from colour and spot channels,
        // but never on RGB or gray pictures.
        if (inChannels < colorChannels || model == ColorModel.RGB || model == ColorModel.GRAY) {
            return null;
        }
        int[] matched = byName(layout, inputColorants, true);
        if (matched == null) {
            return null;
        }
        // Every colour channel of the picture must be read.
        int colour = 0;
        for (int index : matched) {
            colour += index < colorChannels ? 1 : 0;
        }
        return colour == colorChannels ? matched : null;
    }

    /**
     * The transform's input colorant names matched against the picture's
     * channels, by exactly one channel each, case-insensitively after
     * stripping whitespace; {@code null} when there are no names or a name is
     * blank, matches no channel, matches several or reuses a channel. Colour
     * channels are always eligible; spot channels only when
     * {@code eligibleSpots}.
     */
    private static int[] byName(PixelLayout layout, List<Colorant> names, boolean eligibleSpots) {
        if (names.isEmpty()) {
            return null;
        }
        int[] indexes = new int[names.size()];
        // Sized over all channels, since spot channels may be matched too.
        boolean[] used = new boolean[layout.count()];
        for (int i = 0; i < indexes.length; i++) {
            String name = names.get(i).name().strip();
            if (name.isEmpty()) {
                return null;
            }
            int match = -1;
            for (int c = 0; c < layout.count(); c++) {
                var channel = layout.channel(c);
                // Both sides are stripped and compared case-insensitively, so "CYAN" matches a
                // cyan channel.
                if ((channel.type().isColor() || (eligibleSpots && channel.type() == ChannelType.SPOT))
                        && name.equalsIgnoreCase(channelName(channel))) {
                    // A name matching two eligible channels is ambiguous and fails the whole plan.
                    if (match >= 0) {
                        return null;
                    }
                    match = c;
                }
            }
            // A used channel rejects a second name that resolves to it.
            if (match < 0 || used[match]) {
                return null;
            }
            used[match] = true;
            indexes[i] = match;
        }
        return indexes;
    }

    /**
     * The channel's name for matching: the {@link ChannelType#CYAN} to
     * {@link ChannelType#BLACK} types name themselves, other channels use
     * their stripped name.
     */
    private static String channelName(Channel channel) {
        return switch (channel.type()) {
            case CYAN -> "Cyan";
            case MAGENTA -> "Magenta";
            case YELLOW -> "Yellow";
            case BLACK -> "Black";
            default -> channel.name().strip();
        };
    }

    /** Whether the plan is the identity run {@code 0, 1, 2…}. */
    private static boolean isLeading(int[] plan) {
        for (int i = 0; i < plan.length; i++) {
            if (plan[i] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * The transform's colorants, or an empty list when the table is
     * malformed: an unreadable table means names cannot match, not that the
     * conversion must fail.
     */
    private static List<Colorant> readableColorants(Supplier<List<Colorant>> names) {
        try {
            // Only malformed tables are absorbed; any other failure propagates.
            return names.get();
        } catch (MediaException.Malformed ignored) {
            return List.of();
        }
    }

    /**
     * Converts a channel picture: the transform's input is read from the
     * channel plan, and every trailing channel not consumed by the plan is
     * carried over verbatim. Premultiplied pixels are unmultiplied before the
     * transform and, unless {@code resurrect}, remultiplied after.
     */
    private static ChannelPicture convertChannels(ChannelPicture pic, ColorTransform transform,
                                                  ColorModel target, boolean resurrect, int[] plan) {
        // targetModel yields null for output spaces no picture model fits.
        if (target == null) {
            throw new IllegalArgumentException("a picture converts only to RGB, gray, CMYK and multi-ink profiles, not "
                    + transform.outputColorSpace());
        }
        PixelLayout in = pic.layout();
        int n = in.colorChannels();
        // IDENTITY is compared by reference; any other empty array is treated as a gather plan.
        int[] srcOf = plan == IDENTITY ? null : plan;
        int inChannels = transform.inputChannels();
        boolean[] consumed = new boolean[in.count()];
        // The leading colour channels always count as read, even when the plan gathers others, so
        // they are dropped rather than carried into the output.
        Arrays.fill(consumed, 0, n, true);
        if (srcOf != null) {
            for (int src : srcOf) {
                consumed[src] = true;
            }
        }
        PixelLayout base = switch (target) {
            case GRAY -> PixelLayout.GRAY;
            case RGB -> PixelLayout.RGB;
            case CMYK -> PixelLayout.CMYK;
            default -> PixelLayout.ofInks(inkNames(transform));
        };
        // Trailing channels the plan does not read ride over verbatim.
        ArrayList<Channel> channelList = new ArrayList<>(base.channels());
        int alpha = in.alphaIndex();
        int alphaInBase = -1;
        ArrayList<Integer> trailingList = new ArrayList<>();
        for (int c = n; c < in.count(); c++) {
            if (!consumed[c]) {
                if (c == alpha) {
                    // The alpha position is recorded in the output layout; it stays -1 when alpha
                    // is absent or read by the plan.
                    alphaInBase = channelList.size();
                }
                trailingList.add(c);
                channelList.add(in.channel(c));
            }
        }
        int alphaIndex = alphaInBase;
        boolean sourcePremultiplied = in.isAlphaPremultiplied();
        boolean wasPremultiplied = sourcePremultiplied && !resurrect;
        // Resurrected pixels stay straight, so their alpha is no longer
        // marked premultiplied.
        if (sourcePremultiplied && resurrect) {
            channelList.set(alphaIndex, Channel.of(ChannelType.ALPHA));
        }
        int[] trailing = new int[trailingList.size()];
        for (int i = 0; i < trailing.length; i++) {
            trailing[i] = trailingList.get(i);
        }
        PixelLayout out = new PixelLayout(channelList);
        int width = pic.width();
        int height = pic.height();
        // Multiplied in long so the size check sees the true count, not an overflowed int.
        OpChecks.checkArray((long) width * height * out.count());
        ChannelPicture result = ChannelOps.allocateLike(pic, width, height, out);
        int inStride = in.count();
        int outStride = out.count();
        int colorCount = base.count();

        // Work is estimated at 24 units per pixel, computed in long so large pictures cannot
        // overflow int; 4000×3000 gives 288,000,000.
        int bands = ParallelBands.bands(height, (long) width * height * 24);
        ParallelBands.run(bands, band -> {
            // A band covers the rows from its own start up to the next band's start.
            int begin = ParallelBands.start(band, bands, height);
            int end = ParallelBands.start(band + 1, bands, height);
            // Every band carries its own scratch: premultiplied pixels are
            // unmultiplied before they enter the transform.
            byte[] pre8 = sourcePremultiplied && pic instanceof Channel8Picture ? new byte[width * inStride] : null;
            short[] pre16 = sourcePremultiplied && pic instanceof Channel16Picture ? new short[width * inStride] : null;
            float[] preFloat = sourcePremultiplied && pic instanceof ChannelFloatPicture ? new float[width * inStride] : null;
            // Planned sources are gathered into the transform's packed input rows.
            byte[] gather8 = srcOf != null && pic instanceof Channel8Picture ? new byte[width * inChannels] : null;
            short[] gather16 = srcOf != null && pic instanceof Channel16Picture ? new short[width * inChannels] : null;
            float[] gatherFloat = srcOf != null && pic instanceof ChannelFloatPicture ? new float[width * inChannels] : null;

            for (int y = begin; y < end; y++) {
                int srcOffset = y * pic.stride();
                int dstOffset = y * result.stride();
                switch (pic) {
                    case Channel8Picture srcPic -> {
                        byte[] srcPixels = srcPic.pixels();
                        byte[] dstPixels = ((Channel8Picture) result).pixels();
                        byte[] src = srcPixels;
                        int srcStart = srcOffset;
                        int srcStep = inStride;
                        if (sourcePremultiplied) {
                            // The scratch holds only this row, so reading restarts at 0 while the
                            // pixel step stays the input stride.
                            src = straightRow8(srcPixels, srcOffset, width, inStride, n, alpha, pre8);
                            srcStart = 0;
                        }
                        if (srcOf != null) {
                            for (int x = 0; x < width; x++) {
                                for (int c = 0; c < inChannels; c++) {
                                    // Gathered spot channels come from the scratch unchanged,
                                    // because only the leading n colour channels are unmultiplied
                                    // there.
                                    gather8[x * inChannels + c] = src[srcStart + x * inStride + srcOf[c]];
                                }
                            }
                            src = gather8;
                            srcStart = 0;
                            srcStep = inChannels;
                        }
                        // The transform writes colour with the output stride, leaving each pixel's
                        // trailing slots for the copy below.
                        transform.transform(src, srcStart, srcStep, dstPixels, dstOffset, outStride, width);
                        // Trailing channels come from the stored pixels, not the scratch, so they
                        // keep their original values after the base colour channels.
                        for (int x = 0; trailing.length > 0 && x < width; x++) {
                            for (int i = 0; i < trailing.length; i++) {
                                dstPixels[dstOffset + x * outStride + colorCount + i] = srcPixels[srcOffset + x * inStride + trailing[i]];
                            }
                        }
                        // The colour of a premultiplied picture comes out
                        // premultiplied again.
                        if (wasPremultiplied) {
                            for (int x = 0; x < width; x++) {
                                int px = dstOffset + x * outStride;
                                int a = dstPixels[px + alphaIndex] & 0xFF;
                                for (int c = 0; c < colorCount; c++) {
                                    // Rounds to nearest: 200 at alpha 128 gives (25600 + 127) /
                                    // 255 = 100.
                                    dstPixels[px + c] = (byte) (((dstPixels[px + c] & 0xFF) * a + 127) / 255);
                                }
                            }
                        }
                    }
                    case Channel16Picture srcPic -> {
                        short[] srcPixels = srcPic.pixels();
                        short[] dstPixels = ((Channel16Picture) result).pixels();
                        short[] src = srcPixels;
                        int srcStart = srcOffset;
                        int srcStep = inStride;
                        if (sourcePremultiplied) {
                            src = straightRow16(srcPixels, srcOffset, width, inStride, n, alpha, pre16);
                            srcStart = 0;
                        }
                        if (srcOf != null) {
                            for (int x = 0; x < width; x++) {
                                for (int c = 0; c < inChannels; c++) {
                                    gather16[x * inChannels + c] = src[srcStart + x * inStride + srcOf[c]];
                                }
                            }
                            src = gather16;
                            srcStart = 0;
                            srcStep = inChannels;
                        }
                        transform.transform(src, srcStart, srcStep, dstPixels, dstOffset, outStride, width);
                        for (int x = 0; trailing.length > 0 && x < width; x++) {
                            for (int i = 0; i < trailing.length; i++) {
                                dstPixels[dstOffset + x * outStride + colorCount + i] = srcPixels[srcOffset + x * inStride + trailing[i]];
                            }
                        }
                        if (wasPremultiplied) {
                            for (int x = 0; x < width; x++) {
                                int px = dstOffset + x * outStride;
                                int a = dstPixels[px + alphaIndex] & 0xFFFF;
                                for (int c = 0; c < colorCount; c++) {
                                    // Widened to long because 65535 × 65535 = 4,294,836,225
                                    // overflows int; 65535 at alpha 32768 gives 32768.
                                    dstPixels[px + c] = (short) (((long) (dstPixels[px + c] & 0xFFFF) * a + 32767) / 65535);
                                }
                            }
                        }
                    }
                    case ChannelFloatPicture srcPic -> {
                        float[] srcPixels = srcPic.pixels();
                        float[] dstPixels = ((ChannelFloatPicture) result).pixels();
                        float[] src = srcPixels;
                        int srcStart = srcOffset;
                        int srcStep = inStride;
                        if (sourcePremultiplied) {
                            src = straightRowFloat(srcPixels, srcOffset, width, inStride, n, alpha, preFloat);
                            srcStart = 0;
                        }
                        if (srcOf != null) {
                            for (int x = 0; x < width; x++) {
                                for (int c = 0; c < inChannels; c++) {
                                    gatherFloat[x * inChannels + c] = src[srcStart + x * inStride + srcOf[c]];
                                }
                            }
                            src = gatherFloat;
                            srcStart = 0;
                            srcStep = inChannels;
                        }
                        transform.transform(src, srcStart, srcStep, dstPixels, dstOffset, outStride, width);
                        for (int x = 0; trailing.length > 0 && x < width; x++) {
                            for (int i = 0; i < trailing.length; i++) {
                                dstPixels[dstOffset + x * outStride + colorCount + i] = srcPixels[srcOffset + x * inStride + trailing[i]];
                            }
                        }
                        if (wasPremultiplied) {
                            for (int x = 0; x < width; x++) {
                                int px = dstOffset + x * outStride;
                                float a = dstPixels[px + alphaIndex];
                                for (int c = 0; c < colorCount; c++) {
                                    // Float samples are remultiplied without rounding.
                                    dstPixels[px + c] *= a;
                                }
                            }
                        }
                    }
                }
            }
        });
        return result;
    }

    /**
     * The output ink names from the transform's output colorants, or empty
     * names when it has none.
     */
    private static List<String> inkNames(ColorTransform transform) {
        List<Colorant> outputs = readableColorants(transform::outputColorants);
        ArrayList<String> names = new ArrayList<>(transform.outputChannels());
        for (int i = 0; i < transform.outputChannels(); i++) {
            // Empty names are used when the table is empty or unreadable.
            names.add(outputs.isEmpty() ? "" : outputs.get(i).name());
        }
        return names;
    }

    /**
     * Copies one row into the scratch buffer with its colour samples
     * unmultiplied by their alpha; the other channels are copied as they are.
     */
    private static byte[] straightRow8(byte[] pixels, int srcOffset, int width, int stride, int n, int alphaIndex,
                                       byte[] scratch) {
        // The whole row is copied, so non-colour channels reach the transform unchanged.
        System.arraycopy(pixels, srcOffset, scratch, 0, width * stride);
        // s advances one pixel at a time; the scratch holds exactly width × stride samples.
        for (int s = 0; s < width * stride; s += stride) {
            int a = scratch[s + alphaIndex] & 0xFF;
            for (int c = 0; c < n; c++) {
                scratch[s + c] = (byte) ChannelOps.unpremultiply(scratch[s + c] & 0xFF, a, 0xFF);
            }
        }
        return scratch;
    }

    /**
     * As {@link #straightRow8} for a 16-bit picture.
     */
    private static short[] straightRow16(short[] pixels, int srcOffset, int width, int stride, int n, int alphaIndex,
                                         short[] scratch) {
        System.arraycopy(pixels, srcOffset, scratch, 0, width * stride);
        for (int s = 0; s < width * stride; s += stride) {
            int a = scratch[s + alphaIndex] & 0xFFFF;
            for (int c = 0; c < n; c++) {
                scratch[s + c] = (short) ChannelOps.unpremultiply(scratch[s + c] & 0xFFFF, a, 0xFFFF);
            }
        }
        return scratch;
    }

    /**
     * As {@link #straightRow8} for a float picture: colour divided by the
     * alpha value, zero where alpha is not positive.
     */
    private static float[] straightRowFloat(float[] pixels, int srcOffset, int width, int stride, int n, int alphaIndex,
                                            float[] scratch) {
        System.arraycopy(pixels, srcOffset, scratch, 0, width * stride);
        for (int s = 0; s < width * stride; s += stride) {
            float a = scratch[s + alphaIndex];
            for (int c = 0; c < n; c++) {
                // Alpha of zero or below yields zero colour instead of dividing by it.
                scratch[s + c] = a > 0 ? scratch[s + c] / a : 0;
            }
        }
        return scratch;
    }

    /**
     * The colour model of the transform's output colour space, or
     * {@code null} when no picture model fits it.
     */
    private static ColorModel targetModel(ColorTransform transform) {
        return switch (transform.outputColorSpace()) {
            case GRAY -> ColorModel.GRAY;
            case RGB -> ColorModel.RGB;
            case CMYK -> ColorModel.CMYK;
            case INK -> ColorModel.INK;
            default -> null;
        };
    }

    /**
     * Converts a byte RGBA picture in place per row, keeping the alpha flag; gray output is spread
     * across the three colour lanes.
     */
    private static Picture convert8(RgbaPicture pic, ColorTransform transform) {
        int width = pic.width();
        int height = pic.height();
        // Four samples per pixel.
        OpChecks.checkArray(4L * width * height);
        RgbaPicture result = RgbaPicture.allocate(width, height, pic.hasAlpha());
        byte[] src = pic.pixels();
        byte[] dst = result.pixels();
        boolean gray = transform.outputChannels() == 1;
        int bands = ParallelBands.bands(height, (long) width * height * 24);
        ParallelBands.run(bands, band -> {
            int begin = ParallelBands.start(band, bands, height);
            int end = ParallelBands.start(band + 1, bands, height);
            for (int y = begin; y < end; y++) {
                int offset = y * result.stride();
                // The alpha lane is kept from this copy, because the transform only rewrites
                // colour lanes.
                System.arraycopy(src, y * pic.stride(), dst, offset, 4 * width);
                // The row is copied first, then colour is converted in place.
                transform.transform(dst, offset, 4, dst, offset, 4, width);
                if (gray) {
                    // Replicate the gray output into the second and third lanes.
                    for (int x = 0; x < width; x++) {
                        // Gray output lands in lane 0.
                        byte g = dst[offset + 4 * x];
                        dst[offset + 4 * x + 1] = g;
                        dst[offset + 4 * x + 2] = g;
                    }
                }
            }
        });
        return result;
    }

    /**
     * As convert8 for a 16-bit RGBA picture.
     */
    private static Rgba16Picture convert16(Rgba16Picture pic, ColorTransform transform) {
        int width = pic.width();
        int height = pic.height();
        OpChecks.checkArray(4L * width * height);
        Rgba16Picture result = Rgba16Picture.allocate(width, height, pic.hasAlpha());
        short[] src = pic.pixels();
        short[] dst = result.pixels();
        boolean gray = transform.outputChannels() == 1;
        int bands = ParallelBands.bands(height, (long) width * height * 24);
        ParallelBands.run(bands, band -> {
            int begin = ParallelBands.start(band, bands, height);
            int end = ParallelBands.start(band + 1, bands, height);
            for (int y = begin; y < end; y++) {
                int offset = y * result.stride();
                System.arraycopy(src, y * pic.stride(), dst, offset, 4 * width);
                transform.transform(dst, offset, 4, dst, offset, 4, width);
                if (gray) {
                    for (int x = 0; x < width; x++) {
                        short g = dst[offset + 4 * x];
                        dst[offset + 4 * x + 1] = g;
                        dst[offset + 4 * x + 2] = g;
                    }
                }
            }
        });
        return result;
    }
}
