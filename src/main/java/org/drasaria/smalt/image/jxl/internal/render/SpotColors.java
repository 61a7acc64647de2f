package org.drasaria.smalt.image.jxl.internal.render;

import java.util.List;

import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Spot color blending.
 */
public final class SpotColors {

    /// Whether any spot color extra channel payload is present.
    public static boolean present(ImageHeader image) {
        for (ExtraChannelInfo info : image.extraChannels()) {
            // Only type-2 extra channels that carry spot colour data count.
            if (info.type() == 2 && info.spotColor() != null) {
                return true;
            }
        }
        return false;
    }

    /// Whether a frame's decoded colour planes are linear opsin (ahead of the final transform).
    public static boolean linear(ImageHeader image, FrameHeader frame) {
        return image.xybEncoded()
            && !needsBlending(frame)
            && (!frame.canReference() || frame.saveBeforeCt);
    }

    /// Whether the frame blends over its reference (so it needs stored colour planes to blend into).
    static boolean needsBlending(FrameHeader frame) {
        // Frames that are not normal never blend.
        if (!frame.isNormalFrame()) {
            return false;
        }
        // Every channel must use mode 0 and there must be no crop, or the frame blends.
        boolean replaceAll = frame.blending.mode() == 0;
        for (FrameHeader.BlendingInfo info : frame.ecBlending) {
            replaceAll &= info.mode() == 0;
        }
        return !replaceAll || frame.haveCrop;
    }

    /// Mixes spot color extra channels into the first colorChannels planes, in place.
    public static void mix(float[][] planes, int colorChannels, int length, ImageHeader image) {
        mix(planes, colorChannels, colorChannels, length, image);
    }

    /// Mixes spot color extra channels into the first `colorChannels` planes, in place. `firstExtra` is
    /// the plane index of the first extra channel.
    public static void mix(float[][] planes, int colorChannels, int firstExtra, int length, ImageHeader image) {
        // Only grey or three-channel colour is mixed. Other counts leave the planes unchanged.
        if (colorChannels != 1 && colorChannels != 3) {
            return;
        }
        List<ExtraChannelInfo> infos = image.extraChannels();
        // Extra channels that have no plane after firstExtra are ignored.
        int count = Math.min(infos.size(), planes.length - firstExtra);
        // One chunk per 16384 samples, for example 100000 samples give 6 chunks. At least one
        // chunk is used.
        int chunks = Math.max(1, length >> 14);
        int bands = ParallelBands.bands(chunks, (long) length * colorChannels * count);
        ParallelBands.run(bands, band -> {
            // The long arithmetic avoids overflow. A band's end is the next band's start, so bands
            // cover 0..length without overlap.
            int from = (int) ((long) length * ParallelBands.start(band, bands, chunks) / chunks);
            int to = (int) ((long) length * ParallelBands.start(band + 1, bands, chunks) / chunks);
            // Channels apply in order, each over the result of the earlier ones.
            for (int e = 0; e < count; e++) {
                ExtraChannelInfo info = infos.get(e);
                float[] spot = info.spotColor();
                if (info.type() != 2 || spot == null) {
                    continue;
                }
                float[] weights = planes[firstExtra + e];
                float solidity = spot[3];
                for (int c = 0; c < colorChannels; c++) {
                    float[] plane = planes[c];
                    float color = spot[c];
                    for (int i = from; i < to; i++) {
                        float mix = solidity * weights[i];
                        // A mix of 0 keeps the plane and 1 gives the spot colour. Solidity 0.5 at
                        // weight 1 lands halfway.
                        plane[i] = mix * color + (1.0f - mix) * plane[i];
                    }
                }
            }
        });
    }
}
