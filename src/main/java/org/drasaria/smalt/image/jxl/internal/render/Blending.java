package org.drasaria.smalt.image.jxl.internal.render;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.frame.Patches;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;

/**
 * Frame blending and patch application.
 */
public final class Blending {

    /**
     * Blends a frame over its reference pixels onto a canvas-size image
     *
     * @param frame  the decoded frame
     * @param header frame header (uses the per-channel blending info)
     * @param image  metadata of the image
     * @param refs   reference frames; slots may be {@code null}
     * @return a canvas-sized {@code FrameImage} with blended color and extra planes
     */
    public static FrameImage blendFrame(FrameImage frame,
                                        FrameHeader header,
                                        ImageHeader image,
                                        FrameImage[] refs) {
        int width = image.width();
        int height = image.height();
        int colorChannels = frame.colorChannels;
        int numEc = frame.extraChannels();
        boolean hasAlpha = numEc > 0;

        float[][] planes = new float[colorChannels + numEc][];
        for (int c = 0; c < colorChannels + numEc; c++) {
            FrameHeader.BlendingInfo bi = c < colorChannels
                    ? header.blending : header.ecBlending[c - colorChannels];
            // A null reference slot leaves dst all zeros.
            FrameImage ref = refs[bi.source()];
            // -1 when the mode ignores alpha or the frame has no extra channels.
            int alphaIdx = bi.usesAlpha() && hasAlpha ? bi.alphaChannel() : -1;

            float[] dst = new float[width * height];
            if (ref != null) copyRegion(ref, c, dst, width, height);

            // frame blend modes: 0 replace, 1 add, 2 blend, 4 multiply, otherwise alpha-weighted add
            int mode = switch (bi.mode()) {
                case 0 -> MODE_REPLACE;
                case 1 -> MODE_ADD;
                // With an alpha channel, the alpha plane itself gets alpha-over-alpha compositing
                // and the other planes get the weighted blend. Without alpha, the frame plane
                // replaces the base.
                case 2 -> alphaIdx < 0 ? MODE_REPLACE
                        : (alphaIdx + colorChannels == c ? MODE_ALPHA : MODE_BLEND);
                case 4 -> MODE_MUL;
                // The alpha plane keeps the reference values, while the other planes add the frame
                // pixel scaled by its alpha.
                default -> alphaIdx < 0 ? MODE_ADD
                        : (alphaIdx + colorChannels == c ? MODE_KEEP : MODE_MUL_ADD);
            };

            float[] emitAlpha = null;
            float[] baseAlpha = null;
            if (alphaIdx >= 0) {
                if (ref != null) {
                    // The base alpha is taken from the reference at canvas size. Without a
                    // reference it stays null and reads as 0 in blend.
                    baseAlpha = new float[width * height];
                    copyRegion(ref, colorChannels + alphaIdx, baseAlpha, width, height);
                }
                emitAlpha = frame.planes[colorChannels + alphaIdx];
            }

            boolean alphaPremult = alphaIdx >= 0 && image.extraChannels().get(alphaIdx).alphaAssociated();
            int blendX0 = Math.max(header.x0, 0);
            int blendY0 = Math.max(header.y0, 0);
            // Long math keeps x0 + width from overflowing. Example: with x0 = -5, frame width 20
            // and canvas 10, columns 0..10 are blended from frame column 5.
            int blendX1 = (int) Math.min((long) header.x0 + frame.width, width);
            int blendY1 = (int) Math.min((long) header.y0 + frame.height, height);
            if (blendX1 > blendX0 && blendY1 > blendY0) {
                // The final stride is the canvas width because baseAlpha is canvas-size.
                blend(mode, bi.clamp(), false, alphaPremult,
                        dst, baseAlpha, width, blendX0, blendY0,
                        frame.planes[c], emitAlpha, frame.width, blendX0 - header.x0, blendY0 - header.y0,
                        blendX1 - blendX0, blendY1 - blendY0, width);
            }
            planes[c] = dst;
        }
        FrameImage out = new FrameImage(planes, colorChannels, width, height);
        out.colorTransformed = frame.colorTransformed;
        return out;
    }

    /** Copies a reference plane in its own resolution into a canvas-size plane at the origin. */
    private static void copyRegion(FrameImage ref, int plane, float[] dst, int width, int height) {
        // A plane the reference lacks stays zero.
        if (plane >= ref.planes.length) return;
        int w = Math.min(width, ref.width);
        int h = Math.min(height, ref.height);
        float[] src = ref.planes[plane];
        for (int y = 0; y < h; y++) {
            // Only the top-left overlap is copied. Wider reference rows are cut to the canvas
            // width.
            System.arraycopy(src, y * ref.width, dst, y * width, w);
        }
    }

    /**
     * Applies patches in place.
     *
     * @param frame   decoded canvas-size frame to overwrite
     * @param patches patch list
     * @param refs    reference frames to copy pixels from
     * @param image   metadata
     */
    public static void applyPatches(FrameImage frame, Patches patches, FrameImage[] refs, ImageHeader image) {
        int colorChannels = frame.colorChannels;
        // Copies of the extra planes, kept for the rectangle each target is about to draw over.
        float[][] saved = new float[frame.planes.length][];
        for (Patches.PatchRef p : patches.refs()) {
            FrameImage ref = refs[p.refIndex()];
            if (ref == null) {
                throw new MediaException.Malformed("patch from an empty reference slot " + p.refIndex());
            }
            if (ref.colorChannels != colorChannels || ref.planes.length != frame.planes.length) {
                throw new MediaException.Malformed("patch reference with a different channel layout");
            }
            for (Patches.Target t : p.targets()) {
                float[][] oldPlanes = frame.planes.clone();
                for (int c = 0; c < frame.planes.length; c++) {
                    // All color planes share blending entry 0, and extra channel i uses entry 1 +
                    // i.
                    Patches.Blending b = c < colorChannels ? t.blending()[0] : t.blending()[1 + c - colorChannels];
                    // patch mode 0: the patch is not drawn
                    if (b.mode() == 0) continue;

                    int x0 = Math.max(t.x(), 0);
                    int y0 = Math.max(t.y(), 0);
                    int x1 = (int) Math.min((long) t.x() + p.width(), frame.width);
                    int y1 = (int) Math.min((long) t.y() + p.height(), frame.height);
                    if (x1 <= x0 || y1 <= y0) continue;

                    int refX0 = x0 - t.x();
                    int refY0 = y0 - t.y();
                    // Long math keeps offset sums from overflowing before the source rectangle is
                    // clipped to the reference.
                    long srcX0 = Math.max((long) p.x0() + refX0, 0);
                    long srcY0 = Math.max((long) p.y0() + refY0, 0);
                    long srcX1 = Math.min((long) p.x0() + refX0 + (x1 - x0), ref.width);
                    long srcY1 = Math.min((long) p.y0() + refY0 + (y1 - y0), ref.height);
                    if (srcX1 <= srcX0 || srcY1 <= srcY0) continue;
                    int w = (int) (srcX1 - srcX0);
                    int h = (int) (srcY1 - srcY0);

                    // patch modes 4 and above use an alpha channel; 5 and 7 swap the base and new pixel
                    boolean alphaType = b.mode() >= 4;
                    int ecIdx = alphaType ? b.alphaChannel() : -1;
                    boolean swap = b.mode() == 5 || b.mode() == 7;
                    int mode = switch (b.mode()) {
                        case 1 -> MODE_REPLACE;
                        case 2 -> MODE_ADD;
                        case 3 -> MODE_MUL;
                        case 4, 5 ->
                                ecIdx + colorChannels == c ? MODE_ALPHA : MODE_BLEND;
                        // For the alpha plane itself, mode 6 keeps the base and mode 7 takes the
                        // reference value.
                        default ->
                                ecIdx + colorChannels == c
                                        ? (swap ? MODE_REPLACE : MODE_KEEP) : MODE_MUL_ADD;
                    };

                    float[] emitAlpha = null;
                    float[] baseAlpha = null;
                    boolean alphaPremult = false;
                    // All planes read the alpha values from before this target was drawn.
                    if (alphaType && ecIdx + colorChannels != c) {
                        // The frame alpha is canvas-size, using stride frame.width. The reference
                        // alpha uses ref.width, matching the fresh indexing.
                        baseAlpha = oldPlanes[colorChannels + ecIdx];
                        emitAlpha = ref.planes[colorChannels + ecIdx];
                        alphaPremult = image.extraChannels().get(ecIdx).alphaAssociated();
                    }
                    if (c >= colorChannels && c + 1 < frame.planes.length) {
                        if (saved[c] == null) saved[c] = new float[frame.planes[c].length];
                        for (int y = y0; y < y0 + h; y++) {
                            System.arraycopy(frame.planes[c], y * frame.width + x0, saved[c], y * frame.width + x0, w);
                        }
                        oldPlanes[c] = saved[c];
                    }
                    blend(mode, b.clamp(), swap, alphaPremult,
                            frame.planes[c], baseAlpha, frame.width, x0, y0,
                            ref.planes[c], emitAlpha, ref.width, (int) srcX0, (int) srcY0, w, h, frame.width);
                }
            }
        }
    }

    private static final int MODE_REPLACE = 0;
    private static final int MODE_ADD = 1;
    private static final int MODE_MUL = 2;
    private static final int MODE_BLEND = 3;
    private static final int MODE_MUL_ADD = 4;
    private static final int MODE_ALPHA = 5;
    /** Leaves the base pixels unchanged. */
    private static final int MODE_KEEP = 6;

    /**
     * Blends the fresh image rows ({@code fresh}, stride {@code freshRowStride}, starting at
     * {@code (freshX, freshY)}) into the base image ({@code base}, stride {@code baseRowStride}, starting
     * at {@code (baseX, baseY)}) over a {@code w} by {@code h} region, in place.
     *
     * @param mode            internal blend mode
     * @param clamp           whether alpha and multiplier values are clamped to [0, 1]
     * @param swap            true for a REV mode: blend mode roles of the base and new pixel are
     *                        interchanged
     * @param alphaPremult    whether the alpha channel is alphaAssociated
     * @param base            base image rows
     * @param baseAlpha       base image alpha, may be null
     * @param baseRowStride   stride of base image
     * @param baseX           where to start on base X axis
     * @param baseY           where to start on base Y axis
     * @param fresh           fresh image rows
     * @param freshAlpha      fresh image alpha, may be null
     * @param freshRowStride  stride of fresh image
     * @param freshX          where to start on fresh X axis
     * @param freshY          where to start on fresh Y axis
     * @param w               width of the region where to apply blending
     * @param h               height of the region where to apply blending
     * @param alphaRowStride  stride of base image alpha
     */
    private static void blend(int mode,
                              boolean clamp,
                              boolean swap,
                              boolean alphaPremult,
                              float[] base, float[] baseAlpha, int baseRowStride, int baseX, int baseY,
                              float[] fresh, float[] freshAlpha, int freshRowStride, int freshX, int freshY,
                              int w, int h, int alphaRowStride) {
        // Without a fresh alpha, the weighted modes fall back to their unweighted forms.
        if (mode == MODE_BLEND && freshAlpha == null) mode = MODE_REPLACE;
        if (mode == MODE_MUL_ADD && freshAlpha == null) mode = MODE_ADD;

        for (int y = 0; y < h; y++) {
            int bBase = (baseY + y) * baseRowStride + baseX;
            // Alpha rows have their own stride, separate from the base rows.
            int aBase = (baseY + y) * alphaRowStride + baseX;
            int mRow = (freshY + y) * freshRowStride + freshX;
            for (int x = 0; x < w; x++) {
                int o = bBase + x;
                int m = mRow + x;
                // MODE_KEEP has no case, so the base stays as it is.
                switch (mode) {
                    case MODE_REPLACE -> base[o] = fresh[m];
                    case MODE_ADD -> base[o] = base[o] + fresh[m];
                    case MODE_MUL -> {
                        float oc = fresh[m];
                        if (clamp) oc = Math.clamp(oc, 0, 1);
                        base[o] = base[o] * oc;
                    }
                    case MODE_BLEND -> {
                        float oc;
                        float nc;
                        float oa;
                        float na;
                        if (swap) {
                            oc = fresh[m];
                            nc = base[o];
                            oa = freshAlpha[m];
                            na = baseAlpha == null ? 0f : baseAlpha[aBase + x];
                        } else {
                            oc = base[o];
                            nc = fresh[m];
                            oa = baseAlpha == null ? 0f : baseAlpha[aBase + x];
                            na = freshAlpha[m];
                        }
                        // Clamping applies only to the new alpha or multiplier, never to the old
                        // alpha.
                        if (clamp) na = Math.clamp(na, 0, 1);
                        if (alphaPremult) {
                            base[o] = nc + oc * (1 - na);
                        } else {
                            float newRev = 1 - na;
                            // The composite alpha is 1 - (1 - na)(1 - oa). With na 0.5, oa 1, nc 1
                            // and oc 0, it is 1, so the result is 0.5.
                            float mixed = 1 - newRev * (1 - oa);
                            // A zero composite alpha yields 0 instead of dividing by zero.
                            float recip = mixed > 0 ? 1 / mixed : 0f;
                            base[o] = (na * nc + oa * oc * newRev) * recip;
                        }
                    }
                    case MODE_MUL_ADD -> {
                        float oc = swap ? fresh[m] : base[o];
                        float nc = swap ? base[o] : fresh[m];
                        float nca = swap
                                ? (baseAlpha == null ? 0f : baseAlpha[aBase + x])
                                : freshAlpha[m];
                        if (clamp) nca = Math.clamp(nca, 0, 1);
                        base[o] = oc + nca * nc;
                    }
                    case MODE_ALPHA -> {
                        // compositing the new alpha over the old alpha
                        float oldAlpha = base[o];
                        float newAlpha = fresh[m];
                        if (swap) {
                            float t = oldAlpha;
                            oldAlpha = newAlpha;
                            newAlpha = t;
                        }
                        if (clamp) newAlpha = Math.clamp(newAlpha, 0, 1);
                        base[o] = oldAlpha + newAlpha * (1 - oldAlpha);
                    }
                }
            }
        }
    }
}
