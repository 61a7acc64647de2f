/*
 * Parses a frame's table of contents. The section count comes from the frame header, an optional
 * entropy-coded permutation can reorder entries, and the byte-aligned sizes are summed into
 * absolute offsets from the frame start. The end field marks the first byte after all sections.
 */
package org.drasaria.smalt.image.jxl.internal.header;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;
import org.drasaria.smalt.image.jxl.internal.entropy.Permutations;

/**
 * The table of contents of a frame: the resolved byte offsets and sizes of its sections.
 */
public record Toc(long[] offsets, int[] sizes, long end) {

    /** Parses the TOC beginning at {@code br}; {@code frameOffset} is the frame start within the codestream. */
    public static Toc read(JxlBitReader br, FrameHeader header, long frameOffset) {
        return read(br, header, frameOffset, true);
    }

    public static Toc read(JxlBitReader br, FrameHeader header, long frameOffset, boolean permutable) {
        int numGroups = header.numGroups();
        int numPasses = header.numPasses;
        // One entry for a single group and pass; otherwise one, plus the LF groups, plus one, plus
        // groups times passes, so 4 groups, 1 pass and 1 LF group give 7. The count is computed in
        // long so the limit is checked before narrowing.
        long count = numGroups == 1 && numPasses == 1 ? 1
                : 1L + header.numLfGroups() + 1L + (long) numGroups * numPasses;
        if (count > 65536) {
            throw new MediaException.Malformed("too many JPEG XL TOC entries: " + count);
        }
        int entries = (int) count;

        int[] permutation = null;
        if (br.readBool()) {
            // With permutable false, a permuted TOC is rejected rather than decoded; the
            // three-argument overload passes true.
            if (!permutable) {
                throw new MediaException.Unsupported("jpeg xl toc permutation",
                        "the sections of the JPEG XL frame are stored in a permuted order");
            }
            EntropyDecoder decoder = EntropyDecoder.read(br, 8);
            decoder.begin(br);
            permutation = Permutations.read(br, decoder, entries, 0);
            decoder.checkFinalState();
        }

        br.zeroPadToByte();
        int[] rawSizes = new int[entries];
        for (int i = 0; i < entries; i++) {
            rawSizes[i] = br.readU32(0, 10, 1024, 14, 17408, 22, 4_211_712, 30);
        }
        br.zeroPadToByte();

        // Padding leaves the reader on a byte boundary, so the bit position divides into whole
        // bytes. Offsets accumulate in stored order: base 100 with sizes 10 and 20 gives 100, 110
        // and an end of 130.
        long base = frameOffset + br.bitPosition() / 8;
        long[] rawOffsets = new long[entries];
        long acc = base;
        for (int i = 0; i < entries; i++) {
            rawOffsets[i] = acc;
            acc += rawSizes[i] & 0xFFFFFFFFL; // sizes are unsigned and may exceed a positive int
        }

        long[] offsets = new long[entries];
        int[] sizes = new int[entries];
        for (int i = 0; i < entries; i++) {
            // Entry i takes stored section permutation[i], keeping offset and size paired; a size
            // with the top bit set reads as negative here and is rejected.
            int from = permutation == null ? i : permutation[i];
            offsets[i] = rawOffsets[from];
            sizes[i] = rawSizes[from];
            if (sizes[i] < 0) {
                throw new MediaException.Malformed("JPEG XL TOC entry too large");
            }
        }
        return new Toc(offsets, sizes, acc);
    }

    /** Whether the frame is stored as a single section. */
    public boolean single() {
        return sizes.length == 1;
    }
}
