package org.drasaria.smalt.image.jxl.internal.render;

import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.color.ColorConverter;
import org.drasaria.smalt.image.jxl.internal.frame.DecodedFrame;
import org.drasaria.smalt.image.jxl.internal.frame.LfGlobal;
import org.drasaria.smalt.image.jxl.internal.header.BitDepth;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.vardct.HfMetadata;
import org.drasaria.smalt.image.jxl.internal.vardct.VarDctFrame;
import org.drasaria.smalt.internal.limits.LimitChecks;

/**
 * Decoded frame → the final frame at its sample size, through restoration
 * filters, patches, splines, upsampling, noise and colour conversion.
 */
public final class FrameRenderer {

    /**
     * Renders {@code decoded} into a tightly-packed float frame at the frame's
     * sample size ({@link FrameHeader#sampleWidth} × {@link FrameHeader#sampleHeight}).
     */
    public static FrameImage render(
            DecodedFrame decoded,
            ImageHeader image,
            Context context,
            MediaLimits limits
    ) {
        // Colour planes use the colour size; the allocation check below uses the header's full
        // width × height instead.
        FrameHeader frameHeader = decoded.header();
        int width = frameHeader.colorWidth();
        int height = frameHeader.colorHeight();
        int extraCount = image.extraChannels().size();
        // 4 bytes per float, three colour planes plus every extra channel. For example, 1000×1000
        // with one extra channel checks 16,000,000 bytes, before any plane is allocated.
        LimitChecks.checkAllocation(limits, (long) frameHeader.width * frameHeader.height * 4L * (3 + extraCount));

        float[][] color;
        float[][] extras = new float[extraCount][];
        int[] extraHShift = new int[extraCount];
        int[] extraWidthPadded = new int[extraCount];
        int[] extraHeight = new int[extraCount];

        boolean xybModular = false;
        List<ModularChannel> channels = decoded.modular();
        int extraStart = 0;

        if (decoded.varDct() != null) {
            VarDctFrame varDct = decoded.varDct();
            color = new float[3][];
            for (int c = 0; c < 3; c++) {
                float[] plane = varDct.planes()[c];
                int planeWidth = varDct.planeWidth(c);
                // Only an unshifted plane of a non-YCbCr frame is cropped directly. Every YCbCr
                // plane goes through the chroma upsampler, even with zero shifts.
                if (varDct.hshift(c) == 0 && varDct.vshift(c) == 0 && !frameHeader.doYCbCr) {
                    color[c] = crop(plane, planeWidth, width, height); // not subsampled
                } else {
                    color[c] = Upsampler.upsampleChroma(
                            plane, planeWidth, varDct.hshift(c), varDct.vshift(c), width, height);
                }
            }
        } else {
            // A YCbCr frame always takes three colour channels. Otherwise the header's encoded
            // count decides, and extra channels start right after them.
            int colorCount = frameHeader.doYCbCr ? 3 : frameHeader.encodedColorChannels;
            color = new float[colorCount][];
            // Three-channel XYB is dequantized by lfDequant instead of bit-depth scaling. This
            // replaces the array allocated above.
            if (image.xybEncoded() && colorCount == 3) {
                float[] lfDequant = decoded.lfGlobal().lfDequant();
                color = modularXyb(channels, lfDequant, width, height);
                xybModular = true;
            } else {
                for (int c = 0; c < colorCount; c++) {
                    ModularChannel channel = channels.get(c);
                    float[] plane = toFloat(channel, image.bitDepth());
                    if (frameHeader.doYCbCr) {
                        plane = Upsampler.upsampleChroma(
                                plane, channel.width, channel.hshift, channel.vshift, width, height);
                    }
                    color[c] = plane;
                }
            }
            // VarDCT frames leave extraStart at 0, so their modular list is read from index 0 for
            // extras.
            extraStart = colorCount;
        }

        // Extra channels sit after the colour channels.
        for (int i = 0; i < extraCount; i++) {
            ModularChannel channel = channels.get(extraStart + i);
            extras[i] = toFloat(channel, image.extraChannels().get(i).bitDepth());
            // A negative shift counts as no upsampling.
            extraHShift[i] = Math.max(channel.hshift, 0);
            extraWidthPadded[i] = channel.width;
            extraHeight[i] = channel.height;
        }

        // Restoration filters run in the encoded (XYB / YCbCr) domain, on the
        // frame-sized planes, before upsampling.
        int colorCount = color.length;
        if (frameHeader.gaborWeights != null || frameHeader.epf != null) {
            // The filters always take three planes. A single plane is fed as itself plus two
            // clones, so the three arrays stay separate, and only the first comes back.
            float[][] planes = colorCount == 3
                    ? color
                    : new float[][] {color[0], color[0].clone(), color[0].clone()};
            if (frameHeader.gaborWeights != null) {
                RestorationFilters.gaborish(planes, width, height, frameHeader.gaborWeights);
            }
            if (frameHeader.epf != null) {
                float[] sigma = epfSigma(decoded, frameHeader, width, height);
                // This is the sigma grid's row length, matching epfSigma. For example, width 100
                // gives 13 blocks.
                int sigmaWidth = (width + 7) / 8;
                RestorationFilters.epf(planes, width, height, sigma, sigmaWidth, frameHeader.epf);
            }
            color = colorCount == 3 ? planes : new float[][] {planes[0]};
        }

        // Upsample subsampled extra channels to colour resolution. When any extra channel is
        // coarser than the colour, every extra channel takes its whole factor here in one step,
        // straight to the sample size, and skips the colour upsampling below.
        int colorShift = Integer.numberOfTrailingZeros(frameHeader.upsampling);
        boolean earlyExtras = colorShift > 0 && Arrays.stream(extraHShift).anyMatch(s -> s > 0);
        for (int i = 0; i < extraCount; i++) {
            int shift = earlyExtras ? extraHShift[i] + colorShift : extraHShift[i];
            if (shift > 0) {
                float[] up = Upsampler.upsample(extras[i], extraWidthPadded[i],
                        extraHeight[i], shift, image);
                // The upsampler works on the padded grid; crop to colour or sample size.
                extras[i] = earlyExtras
                        ? crop(up, extraWidthPadded[i] << shift,
                                frameHeader.sampleWidth(1), frameHeader.sampleHeight(1))
                        : crop(up, extraWidthPadded[i] << shift, width, height);
            }
        }
        float[][] all = new float[colorCount + extraCount][];
        System.arraycopy(color, 0, all, 0, colorCount);
        System.arraycopy(extras, 0, all, colorCount, extraCount);
        FrameImage image0 = new FrameImage(all, colorCount, width, height);

        // Patches and splines land in the encoded domain, before colour
        // conversion.
        LfGlobal lfGlobal = decoded.lfGlobal();
        if (lfGlobal.patches() != null) {
            Blending.applyPatches(image0, lfGlobal.patches(), context.references(), image);
        }

        // (base_correlation_x, base_correlation_b), with defaults for frames
        // without VarDCT data.
        float correlationX = lfGlobal.varDct() == null ? 0f : lfGlobal.varDct().baseCorrelationX();
        float correlationB = lfGlobal.varDct() == null ? 1f : lfGlobal.varDct().baseCorrelationB();
        if (lfGlobal.splines() != null && colorCount == 3) {
            lfGlobal.splines().render(
                    all[0], all[1], all[2], width, height, correlationX, correlationB);
        }

        // Upsample to the sample size, or crop the colour planes to it.
        int sampleWidth = frameHeader.sampleWidth(1);
        int sampleHeight = frameHeader.sampleHeight(1);
        FrameImage sampled;
        if (frameHeader.upsampling > 1) {
            // For upsampling 4, the shift is 2 and the upsampled grid is width×4 by height×4.
            int shift = Integer.numberOfTrailingZeros(frameHeader.upsampling);
            float[][] upsampled = new float[all.length][];
            for (int c = 0; c < all.length; c++) {
                if (earlyExtras && c >= colorCount) {
                    upsampled[c] = all[c];
                    continue;
                }
                float[] up = Upsampler.upsample(all[c], width, height, shift, image);
                // The upsampled grid is frame size × upsampling; crop it to
                // the sample size.
                upsampled[c] = crop(up, width << shift, sampleWidth, sampleHeight);
            }
            sampled = new FrameImage(upsampled, colorCount, sampleWidth, sampleHeight);
            all = upsampled;
        } else if (width != sampleWidth || height != sampleHeight) {
            float[][] cropped = new float[all.length][];
            for (int c = 0; c < all.length; c++) {
                cropped[c] = crop(all[c], width, sampleWidth, sampleHeight);
            }
            sampled = new FrameImage(cropped, colorCount, sampleWidth, sampleHeight);
            all = cropped;
        } else {
            // No resize: the frame built before patches is used as is.
            sampled = image0;
        }

        // Noise in the encoded domain, at sample resolution.
        if (lfGlobal.noise() != null && colorCount == 3) {
            Noise.apply(
                    all[0], all[1], all[2], sampled.width, sampled.height,
                    frameHeader.groupDim(),
                    context.visibleFrames(), context.invisibleFrames(), lfGlobal.noise(),
                    correlationX, correlationB);
        }

        // Colour conversion, unless the frame is saved before it and is not
        // the last one.
        if (!frameHeader.saveBeforeCt || frameHeader.isLast) {
            sampled = transformColor(sampled, image, frameHeader, context.spotsLinear());
        }

        return sampled;
    }

    /**
     * Applies the YCbCr / XYB colour transform to a frame's planes.
     * Idempotent — an already transformed frame is returned as is.
     */
    public static FrameImage transformColor(FrameImage sampled, ImageHeader image, FrameHeader frameHeader, boolean spotsLinear) {
        // The flag makes repeated calls return at once without converting twice.
        if (sampled.colorTransformed) {
            return sampled;
        }
        int sampleSize = sampled.width * sampled.height;
        FrameImage result = sampled;
        if (frameHeader.doYCbCr) {
            ColorConverter.ycbcrToRgb(sampled.planes[0], sampled.planes[1], sampled.planes[2], sampleSize);
            if (image.isGray()) {
                result = reduceToGray(sampled, 1); // Y holds luminance
            }
        } else if (image.xybEncoded() && sampled.colorChannels == 3) {
            ColorEncoding target = ColorConverter.xybTarget(image);
            boolean gray = target.colorSpace() == 1;
            // Spot colours are mixed inside the conversion only when spotsLinear; otherwise the
            // converter gets null.
            java.lang.Runnable preppedSpots = spotsLinear
                    ? () -> SpotColors.mix(sampled.planes, gray ? 1 : 3, 3, sampleSize, image)
                    : null;
            int channels = ColorConverter.xybToTarget(sampled.planes, sampleSize, image, target, preppedSpots);
            if (channels == 1) {
                // gray target: keep only the first colour plane
                result = reduceToGray(sampled, 0);
            }
        }
        // The flag is set on whichever frame is returned, including a freshly reduced one.
        result.colorTransformed = true;
        return result;
    }

    // Drops from 3 colour planes to 1, keeping the input's other planes.
    private static FrameImage reduceToGray(FrameImage image, int keep) {
        // Expects the three colour planes first. For example, 3 colour planes plus 1 extra (4
        // planes) becomes 2 planes.
        float[][] reduced = new float[image.planes.length - 2][];
        reduced[0] = image.planes[keep];
        System.arraycopy(image.planes, 3, reduced, 1, image.planes.length - 3);
        return new FrameImage(reduced, 1, image.width, image.height);
    }

    // Modular XYB: channels stored as Y, X and B relative to Y; dequantized
    // into X, Y, B planes.
    private static float[][] modularXyb(List<ModularChannel> channels, float[] lfDequant, int width, int height) {
        int[] yc = channels.get(0).data;
        int[] xc = channels.get(1).data;
        int[] bc = channels.get(2).data;
        int size = width * height;
        float[] x = new float[size];
        float[] y = new float[size];
        float[] b = new float[size];
        // Each modular XYB channel is scaled by its lfDequant entry over 128.
        float scaleX = lfDequant[0] / 128f;
        float scaleY = lfDequant[1] / 128f;
        float scaleB = lfDequant[2] / 128f;
        for (int i = 0; i < size; i++) {
            int yV = yc[i];
            // B is stored relative to Y. The sum is taken in long and clamped to the int range, so
            // it saturates instead of wrapping.
            int bV = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) bc[i] + yV));
            x[i] = xc[i] * scaleX;
            y[i] = yV * scaleY;
            b[i] = bV * scaleB;
        }
        return new float[][] {x, y, b};
    }

    private static float[] toFloat(ModularChannel channel, BitDepth bitDepth) {
        int[] samples = channel.data;
        // Sized from the channel's dimensions; data must hold at least width × height samples.
        float[] out = new float[channel.width * channel.height];
        if (!bitDepth.floatSample()) {
            float scale = bitDepth.scale();
            for (int i = 0; i < out.length; i++) out[i] = samples[i] * scale;
        } else {
            for (int i = 0; i < out.length; i++) out[i] = bitDepth.toFloat(samples[i]);
        }
        return out;
    }

    static float[] crop(float[] plane, int srcWidth, int width, int height) {
        // Returns the same array when nothing needs cutting, so the result may alias the input.
        // Otherwise srcWidth must be at least width.
        if (srcWidth == width && plane.length == width * height) return plane;
        float[] out = new float[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(plane, y * srcWidth, out, y * width, width);
        }
        return out;
    }

    // Per-8x8 EPF sigma: the modular default everywhere, overwritten for
    // VarDCT frames by each LF group's own sigma values.

    private static float[] epfSigma(DecodedFrame decoded, FrameHeader frameHeader, int width, int height) {
        // Block counts round up. For example, 100×50 gives a 13×7 sigma grid.
        int sigmaWidth = (width + 7) / 8;
        int sigmaHeight = (height + 7) / 8;
        float[] sigma = new float[sigmaWidth * sigmaHeight];
        Arrays.fill(sigma, frameHeader.epf.sigmaForModular());
        VarDctFrame varDct = decoded.varDct();
        if (varDct == null) {
            return sigma; // modular: no per-block sigma
        }
        int perRow = frameHeader.lfGroupsPerRow();
        int groupDim = frameHeader.groupDim();
        for (int lfGroup = 0; lfGroup < frameHeader.numLfGroups(); lfGroup++) {
            HfMetadata meta = varDct.hfMetadata(lfGroup);
            // LF groups without sigma keep the modular default.
            if (meta == null || meta.epfSigma() == null) {
                continue;
            }
            // Origins are in sigma-block units: an LF group covers groupDim blocks per side here.
            // For example, with 3 groups per row, group 4 starts at (groupDim, groupDim).
            int originX = (lfGroup % perRow) * groupDim;
            int originY = (lfGroup / perRow) * groupDim;
            // Clips the last group column and row to the sigma grid's edge.
            int groupSigmaWidth = Math.min(meta.blockWidth(), sigmaWidth - originX);
            int groupSigmaHeight = Math.min(meta.blockHeight(), sigmaHeight - originY);
            for (int y = 0; y < groupSigmaHeight; y++) {
                System.arraycopy(meta.epfSigma(), y * meta.blockWidth(), sigma, (originY + y) * sigmaWidth + originX,
                        groupSigmaWidth);
            }
        }
        return sigma;
    }

    /**
     * Decoder-wide rendering facts about one frame, gathered by the caller.
     *
     * @param references      the reference slots as they stand before this
     *                        frame
     * @param spotsLinear     whether spot colours are mixed during the XYB
     *                        conversion
     */
    public record Context(
            FrameImage[] references,
            long visibleFrames,
            long invisibleFrames,
            boolean spotsLinear) {}

}
