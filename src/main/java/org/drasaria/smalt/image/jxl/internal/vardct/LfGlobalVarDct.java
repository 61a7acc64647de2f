package org.drasaria.smalt.image.jxl.internal.vardct;

import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;

/**
 * VarDCT part of {@code LfGlobal}: the global scale and quantizer, the LF and HF
 * thresholds, the block-context map clustering and the colour-correlation constants.
 *
 * @param globalScale the global quantization scale
 * @param quantLf the LF quantizer
 * @param qfThresholds the HF quantization-field thresholds
 * @param lfThresholds the per-channel LF thresholds
 * @param blockContextMap the block-context map
 * @param numBlockClusters the number of block-context clusters
 * @param colorFactor the colour correlation factor
 * @param baseCorrelationX the base X-from-Y factor
 * @param baseCorrelationB the base B-from-Y factor
 * @param xFactorLf the X LF correlation factor (raw 8-bit)
 * @param bFactorLf the B LF correlation factor (raw 8-bit)
 */
public record LfGlobalVarDct(
        int globalScale,
        int quantLf,
        int[] qfThresholds,
        int[][] lfThresholds,
        int[] blockContextMap,
        int numBlockClusters,
        int colorFactor,
        float baseCorrelationX,
        float baseCorrelationB,
        int xFactorLf,
        int bFactorLf) {

    /** The default block-context map, with 15 clusters. */
    private static final int[] DEFAULT_CONTEXT_MAP = {
            0, 1, 2, 2, 3, 3, 4, 5, 6, 6, 6, 6, 6,
            7, 8, 9, 9, 10, 11, 12, 13, 14, 14, 14, 14, 14,
            7, 8, 9, 9, 10, 11, 12, 13, 14, 14, 14, 14, 14
    };

    public static LfGlobalVarDct read(JxlBitReader br) {
        int globalScale = br.readU32(1, 11, 2049, 11, 4097, 12, 8193, 16);
        int quantLf = br.readU32(16, 0, 1, 5, 1, 8, 1, 16);

        int[][] lf = {new int[0], new int[0], new int[0]};
        int[] qf;
        int[] map;
        int clusters;
        // All-default flag: no LF or HF thresholds, and the fixed 39-entry map with 15 clusters.
        if (br.readBool()) {
            qf = new int[0];
            map = DEFAULT_CONTEXT_MAP;
            clusters = 15;
        } else {
            int bsize = 1;
            for (int c = 0; c < 3; c++) {
                int count = br.readBits(4);
                // Each of the three lists holds up to 15 thresholds, so there are count+1 buckets
                // per list. bsize is their product, up to 16^4 = 65536.
                bsize *= count + 1;
                lf[c] = new int[count];
                for (int i = 0; i < count; i++) {
                    // Threshold values are signed, stored zigzag-coded.
                    lf[c][i] = unpackSigned(br.readU32(0, 4, 16, 8, 272, 16, 65808, 32));
                }
            }
            int qfCount = br.readBits(4);
            bsize *= qfCount + 1;
            qf = new int[qfCount];
            for (int i = 0; i < qfCount; i++) {
                // Offset by 1, so every HF threshold is at least 1.
                qf[i] = 1 + br.readU32(0, 2, 4, 3, 12, 5, 44, 8);
            }
            // 39 = 3 channels × 13 order ids per bucket combination, the same length as the
            // default map.
            int[][] clustering = EntropyDecoder.readClusters(br, bsize * 39);
            // The cluster count is carried in clustering[0][0] and the map in clustering[1].
            clusters = clustering[0][0];
            map = clustering[1];
        }

        // Defaults used when the flag reports all-default colour correlation.
        int colorFactor = 84;
        float baseX = 0f;
        float baseB = 1f;
        int xFactor = 128;
        int bFactor = 128;
        if (!br.readBool()) {
            colorFactor = br.readU32(84, 0, 256, 0, 2, 8, 258, 16);
            baseX = br.readF16();
            baseB = br.readF16();
            xFactor = br.readBits(8);
            bFactor = br.readBits(8);
        }

        return new LfGlobalVarDct(globalScale, quantLf, qf, lf, map, clusters,
                colorFactor, baseX, baseB, xFactor, bFactor);
    }

    /** The unsigned-to-signed zigzag mapping. */
    private static int unpackSigned(int value) {
        // Zigzag decoding: for example, 0→0, 1→-1, 2→1, 3→-2.
        return (value >>> 1) ^ -(value & 1);
    }

}
