package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;

/// PNG row filter scoring and application helpers.
final class PngFilters {
    /* ----------------- Filter encoding ----------------- */

    /// Returns the byte filter type for a library filter value, or -1 for adaptive filtering.
    static int type(PngEncoderOptions.Filter filter) {
        return switch (filter) {
            case NONE -> 0;
            case SUB -> 1;
            case UP -> 2;
            case AVERAGE -> 3;
            case PAETH -> 4;
            case ADAPTIVE -> -1;
        };
    }

    /// The number of filter types.
    private static final int FILTERS = 5;

    /// Applies one filter type to a scanline and returns its adaptive score.
    static int filter(
            final PngFilterKernel kernel,
            final int type,
            final byte[] row, final int r,
            final byte[] prev, final int p,
            final int rowLength,
            final int bpp,
            final byte[] dst
    ) {
        // Byte 0 of every filtered scanline holds the filter type, so the filtered bytes start at
        // offset 1 and `dst` must hold `rowLength + 1` bytes.
        dst[0] = (byte) type;
        return switch (type) {
            case 0 -> kernel.filterNone(row, r, rowLength, dst, 1);
            case 1 -> kernel.filterSub(row, r, rowLength, bpp, dst, 1);
            case 2 -> kernel.filterUp(row, r, prev, p, rowLength, dst, 1);
            case 3 -> kernel.filterAverage(row, r, prev, p, rowLength, bpp, dst, 1);
            // The default branch catches type 4 and any other value, so callers must pass 0 to 4.
            // Any other value would run Paeth but write that value as the type byte.
            default -> kernel.filterPaeth(row, r, prev, p, rowLength, bpp, dst, 1);
        };
    }

    /// Selects an adaptive filter by comparing candidate scores for one scanline.
    static byte[] filterAdaptive(
            final PngFilterKernel kernel,
            final byte[] row, final int r,
            final byte[] prev, final int p,
            final int rowLength,
            final int bpp,
            final byte[][] candidates
    ) {

        // The strict comparison below means ties keep the lower type. When all scores are equal,
        // NONE (0) wins.
        var best = 0;
        var score = Integer.MAX_VALUE;
        for (int i = 0; i < FILTERS; i++) {
            // Each filter type writes into its own buffer, so `candidates` needs at least five
            // distinct arrays. The array returned is one of them and is overwritten on the next
            // call.
            int sc = filter(kernel, i, row, r, prev, p, rowLength, bpp, candidates[i]);
            if (sc < score) {
                score = sc;
                best = i;
            }
        }
        return candidates[best];
    }

    /* ----------------- MemorySegment API ----------------- */

    /// Applies one filter type to a scanline stored in a memory segment and returns its adaptive score.
    static int filter(
            final int type,
            final MemorySegment row, final long r,
            final MemorySegment prev, final long p,
            final int rowLength,
            final int bpp,
            final byte[] dst
    ) {
        dst[0] = (byte) type;
        return switch (type) {
            case 0 -> ScalarPngFilterKernel.filterNone(row, r, rowLength, dst, 1);
            case 1 -> ScalarPngFilterKernel.filterSub(row, r, rowLength, bpp, dst, 1);
            case 2 -> ScalarPngFilterKernel.filterUp(row, r, prev, p, rowLength, dst, 1);
            case 3 -> ScalarPngFilterKernel.filterAverage(row, r, prev, p, rowLength, bpp, dst, 1);
            default -> ScalarPngFilterKernel.filterPaeth(row, r, prev, p, rowLength, bpp, dst, 1);
        };
    }

    /// Selects an adaptive filter for a scanline stored in a memory segment.
    static byte[] filterAdaptive(
            final MemorySegment row, final long r,
            final MemorySegment prev, final long p,
            final int rowLength,
            final int bpp,
            final byte[][] candidates
    ) {
        var best = 0;
        var score = Integer.MAX_VALUE;
        for (int i = 0; i < FILTERS; i++) {
            // This overload matches the byte-array one but always uses the scalar kernel.
            int sc = filter(i, row, r, prev, p, rowLength, bpp, candidates[i]);
            if (sc < score) {
                score = sc;
                best = i;
            }
        }
        return candidates[best];
    }
}
