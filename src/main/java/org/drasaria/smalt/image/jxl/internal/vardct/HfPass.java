package org.drasaria.smalt.image.jxl.internal.vardct;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;
import org.drasaria.smalt.image.jxl.internal.entropy.Permutations;

/**
 * Per-pass HF data: the per-order-id coefficient scan orders (natural or signalled as
 * permutations) and the entropy decoder for the HF coefficients (495 contexts per preset and
 * block cluster).
 */
public final class HfPass {

    /** The (width, height) block dimensions of the 13 coefficient orders. */
    private static final int[] BLOCK_SIZES = {8, 8, 8, 8, 16, 16, 32, 32, 16, 8, 32, 8, 32, 16,
            64, 64, 64, 32, 128, 128, 128, 64, 256, 256, 256, 128};

    /** Per-order-id natural lane orders, derived on first use. */
    private static final int[][] NATURAL = new int[13][];
    private static final VarHandle NATURAL_SLOT =
            MethodHandles.arrayElementVarHandle(int[][].class);
    private static final Object NATURAL_LOCK = new Object();

    private final int[][][] orders;
    private final EntropyDecoder decoder;

    private HfPass(int[][][] orders, EntropyDecoder decoder) {
        this.orders = orders;
        this.decoder = decoder;
    }

    /**
     * Reads a pass: the used custom coefficient orders, then the HF entropy decoder.
     *
     * @param numPresets the number of HF presets
     * @param numBlockClusters the number of block-context clusters of the context map
     */
    public static HfPass read(JxlBitReader br, int numPresets, int numBlockClusters) {
        // One bit per coefficient-order id (13 bits); zero means every order keeps its natural
        // order and no order decoder is read.
        int used = br.readU32(95, 0, 19, 0, 0, 0, 0, 13);

        int[][][] orders = new int[13][][];
        if (used != 0) {
            // A single 8-context decoder is shared by every signalled permutation of this pass.
            EntropyDecoder orderedDecoder = EntropyDecoder.read(br, 8);
            orderedDecoder.begin(br);
            for (int order = 0; order < 13; order++) {
                if ((used & (1 << order)) != 0) {
                    // For example, order 0 is 8×8 = 64 lanes and order 12 is 256×128 = 32768.
                    int size = BLOCK_SIZES[order * 2] * BLOCK_SIZES[order * 2 + 1];
                    int[] natural = natural(order);
                    orders[order] = new int[3][];
                    for (int c = 0; c < 3; c++) {
                        int[] permutation = Permutations.read(
                                br, orderedDecoder, size, size / 64);
                        int[] out = new int[size];
                        for (int i = 0; i < size; i++) {
                            // Permutation entries index the natural order, so the custom order
                            // keeps the packed x | y << 16 lane form.
                            out[i] = natural[permutation[i]];
                        }
                        orders[order][c] = out;
                    }
                }
            }
            // Checked once, after all permutations, because the decoder's state spans all of them.
            orderedDecoder.checkFinalState();
        }

        // Computed in long so a large product cannot wrap before the 1 << 24 (16777216) cap is
        // applied.
        long contexts = 495L * numPresets * numBlockClusters;
        if (contexts > (1 << 24)) throw new MediaException.Malformed("too many HF contexts");
        EntropyDecoder hfDecoder = EntropyDecoder.read(br, (int) contexts);
        return new HfPass(orders, hfDecoder);
    }

    /** The coefficient order for {@code order}-id and channel {@code channel}. */
    public int[] order(int order, int channel) {
        int[][] custom = this.orders[order];
        // A null slot means the order was not signalled. The natural array is shared by all
        // callers and channels, so it must not be modified.
        return custom != null ? custom[channel] : natural(order);
    }

    public EntropyDecoder decoder() {
        return this.decoder;
    }

    /** The natural lane order for one order-id, computed once and cached. */
    static int[] natural(int order) {
        // Double-checked publication: the release store after building the array makes a non-null
        // acquire read see it fully filled.
        int[] cached = (int[]) NATURAL_SLOT.getAcquire(NATURAL, order);
        if (cached != null) return cached;
        synchronized (NATURAL_LOCK) {
            cached = (int[]) NATURAL_SLOT.getAcquire(NATURAL, order);
            if (cached == null) {
                cached = computeNatural(BLOCK_SIZES[order * 2], BLOCK_SIZES[order * 2 + 1]);
                NATURAL_SLOT.setRelease(NATURAL, order, cached);
            }
            return cached;
        }
    }

    /**
     * The natural lane order, each entry packed as {@code x | y << 16}: first the
     * lowest-frequency {@code lbw×lbh} positions in raster order, then the remaining
     * coefficients by anti-diagonal in alternating directions.
     */
    private static int[] computeNatural(int bw, int bh) {
        int[] out = new int[bw * bh];
        // Every size pair has width >= height, so yScale is 1, 2 or 4.
        int yScale = bw / bh;
        int lbw = bw / 8;
        int lbh = bh / 8;
        int idx = 0;
        // For example, 32×16 gives lbw 4 and lbh 2, so the first 8 entries are the 4×2 raster
        // corner.
        for (; idx < lbw * lbh; idx++) out[idx] = (idx % lbw) | ((idx / lbw) << 16);
        // Walks the anti-diagonals of a bw×bw square; margin clips each diagonal to the square
        // once dist exceeds bw.
        for (int dist = 1; dist < 2 * bw; dist++) {
            int margin = Math.max(dist - bw, 0);
            for (int order = margin; order < dist - margin; order++) {
                int x;
                int y;
                if (dist % 2 == 1) {
                    x = order;
                    y = dist - 1 - order;
                } else {
                    x = dist - 1 - order;
                    y = order;
                }
                // Skips the corner already emitted, then keeps every yScale-th row and compresses
                // it. That leaves exactly bw*bh - lbw*lbh further entries.
                if ((x >= lbw || y >= lbw) && (y % yScale) == 0) {
                    out[idx++] = x | ((y / yScale) << 16);
                }
            }
        }
        return out;
    }

}
