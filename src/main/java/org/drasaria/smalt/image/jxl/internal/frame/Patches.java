/*
 * Parses a frame's patch dictionary from one entropy-coded stream. It first reads the reference
 * count, capped by frame area, and then, for each reference, a slot, a source rectangle and a
 * target count. Target positions are absolute for the first target and zigzag deltas after it.
 * Each target carries one blend setting for colour and one per extra channel. The stream's final
 * state is checked once every symbol has been read.
 */
package org.drasaria.smalt.image.jxl.internal.frame;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;

/**
 * The patch dictionary of a frame: rectangles copied from reference slots onto the image.
 */
public record Patches(List<PatchRef> refs) {
    /**
     * Per-channel blend: the blend mode, the alpha channel it uses and whether the result is clamped.
     */
    public record Blending(int mode, int alphaChannel, boolean clamp) {
    }

    /**
     * One blending target: a position in the frame plus the per-channel blend modes.
     */
    public record Target(int x, int y, Blending[] blending) {
    }

    /**
     * One patch dictionary entry: the source rectangle stored in reference slot {@code refIndex} and its blend targets.
     */
    public record PatchRef(int refIndex, int x0, int y0, int width, int height, List<Target> targets) {
    }

    /**
     * Reads the patch dictionary.
     */
    public static Patches read(JxlBitReader br, ImageHeader image, FrameHeader frame) {
        // Each target gets numExtra + 1 blend entries: index 0 for colour and one per extra
        // channel.
        int numExtra = image.extraChannels().size();
        List<Integer> alphaChannels = new ArrayList<>();
        for (int i = 0; i < numExtra; i++) {
            if (image.extraChannels().get(i).isAlpha()) {
                alphaChannels.add(i);
            }
        }
        EntropyDecoder decoder = EntropyDecoder.read(br, 10);
        decoder.begin(br);
        // One reference per 16 pixels, capped at 1 << 24; a 1024x1024 frame allows 65536
        // references and four times as many targets.
        long maxRefs = Math.min(1 << 24, (long) frame.width * frame.height / 16);
        long maxPatches = maxRefs * 4;
        // Reading as unsigned makes a value with the top bit set large enough to fail the cap
        // instead of going negative.
        long numRefs = Integer.toUnsignedLong(decoder.readUint(br, 0));
        if (numRefs > maxRefs) {
            throw new MediaException.Malformed("too many patches");
        }
        List<PatchRef> refs = new ArrayList<>((int) numRefs);
        long total = 0;
        for (int r = 0; r < numRefs; r++) {
            int refIndex = decoder.readUint(br, 1);
            if (refIndex < 0 || refIndex >= 4) {
                throw new MediaException.Malformed("patch reference out of range");
            }
            int x0 = decoder.readUint(br, 3);
            int y0 = decoder.readUint(br, 3);
            // If the +1 overflows, the result is non-positive and the check below rejects it.
            int width = decoder.readUint(br, 2) + 1;
            int height = decoder.readUint(br, 2) + 1;
            // The running total spans all references, so the target cap applies to the whole
            // dictionary.
            long count = Integer.toUnsignedLong(decoder.readUint(br, 7)) + 1;
            total += count;
            if (total > maxPatches || x0 < 0 || y0 < 0 || width <= 0 || height <= 0) {
                throw new MediaException.Malformed("too many or invalid patches");
            }
            List<Target> targets = new ArrayList<>((int) count);
            long px = 0;
            long py = 0;
            for (int t = 0; t < count; t++) {
                long x;
                long y;
                if (t == 0) {
                    x = Integer.toUnsignedLong(decoder.readUint(br, 4));
                    y = Integer.toUnsignedLong(decoder.readUint(br, 4));
                } else {
                    // Positions accumulate in long; px and py carry the previous target.
                    x = px + unpackSigned(decoder.readUint(br, 6));
                    y = py + unpackSigned(decoder.readUint(br, 6));
                }
                // Coordinates outside the int range are rejected before the narrowing cast at the
                // end of the loop.
                if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE || y < Integer.MIN_VALUE || y > Integer.MAX_VALUE) {
                    throw new MediaException.Malformed("patch coordinate overflow");
                }
                px = x;
                py = y;
                Blending[] blending = new Blending[numExtra + 1];
                for (int c = 0; c <= numExtra; c++) {
                    int mode = decoder.readUint(br, 5);
                    if (mode < 0 || mode > 7) {
                        throw new MediaException.Malformed("invalid patch blend mode " + mode);
                    }
                    int alpha;
                    // An explicit alpha index is read only for modes 4 and up when two or more
                    // alpha channels exist; otherwise the first alpha channel, or 0 when there is
                    // none, is used.
                    if (mode >= 4 && alphaChannels.size() >= 2) {
                        alpha = decoder.readUint(br, 8);
                    } else {
                        alpha = alphaChannels.isEmpty() ? 0 : alphaChannels.getFirst();
                    }
                    // Short-circuiting means the clamp flag consumes bits only for modes 3 and up.
                    boolean clamp = mode >= 3 && decoder.readUint(br, 9) != 0;
                    // Only modes 4 and up are range-checked, so such a mode is rejected when there
                    // are no extra channels, because the default alpha 0 is then out of range.
                    if (mode >= 4 && (alpha < 0 || alpha >= numExtra)) {
                        throw new MediaException.Malformed("patch alpha channel out of range");
                    }
                    blending[c] = new Blending(mode, alpha, clamp);
                }
                targets.add(new Target((int) x, (int) y, blending));
            }
            refs.add(new PatchRef(refIndex, x0, y0, width, height, targets));
        }
        decoder.checkFinalState();
        return new Patches(refs);
    }

    /**
     * Zigzag decoding: 0→0, 1→-1, 2→1, 3→-2.
     */
    private static int unpackSigned(int value) {
        return (value >>> 1) ^ -(value & 1);
    }
}
