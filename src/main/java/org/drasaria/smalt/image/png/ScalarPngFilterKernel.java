/*
 * Implements PNG's five row filters in both directions with plain per-byte loops. Unfilter methods
 * rebuild a row as filtered byte plus a predictor from the left byte (bpp back in the row being
 * rebuilt), the byte above and the byte above-left, wrapped to 8 bits. Filter methods subtract the
 * same predictor computed from raw bytes, write the result and return a cost sum so a caller can
 * compare filters. Instance methods work on byte arrays for PngFilterKernel, while same-named
 * static overloads keep rows in MemorySegments. The pair methods rebuild two rows in sequence, the
 * second using the first as its row above.
 */
package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Portable scalar implementation of PNG row filtering and unfiltering, on byte arrays and on
 * memory segments.
 */
final class ScalarPngFilterKernel implements PngFilterKernel {

    /** The Paeth predictor: whichever of {@code a}, {@code b}, {@code c} lies closest to {@code a + b - c}. */
    static int paeth(int a, int b, int c) {
        // Ties favour a, then b, then c. E.g. a=10, b=20, c=15 gives p=15, pa=5, pb=5, pc=0, so c
        // wins.
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) {
            return a;
        }
        return pb <= pc ? b : c;
    }

    /** Cost of one filtered byte for the minimum-sum-of-absolute-differences heuristic. */
    static int cost(byte filtered) {
        // The byte is read as signed, so residuals near zero on either side are cheap: 0xFE (-2)
        // costs 2, while 0x80 costs the maximum 128.
        return Math.abs(filtered);
    }

    @Override
    public void unfilterSub(byte[] src, int s, byte[] dst, int d, int n, int bpp) {
        // The first bpp bytes have no left neighbour, which PNG treats as 0; min guards rows
        // shorter than bpp.
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            dst[d + i] = src[s + i];
        }
        for (int i = warm; i < n; i++) {
            // The left byte comes from dst, the reconstructed value, so the loop must run left to
            // right; the byte cast wraps the sum mod 256.
            dst[d + i] = (byte) (src[s + i] + dst[d + i - bpp]);
        }
    }

    @Override
    public void unfilterUp(byte[] src, int s, byte[] dst, int d, byte[] up, int u, int n) {
        for (int i = 0; i < n; i++) {
            dst[d + i] = (byte) (src[s + i] + up[u + i]);
        }
    }

    @Override
    public void unfilterAverage(byte[] src, int s, byte[] dst, int d, byte[] up, int u, int n, int bpp) {
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            // With no left byte, the prediction is the unsigned up byte halved.
            dst[d + i] = (byte) (src[s + i] + ((up[u + i] & 0xFF) >>> 1));
        }
        for (int i = warm; i < n; i++) {
            int a = dst[d + i - bpp] & 0xFF;
            int b = up[u + i] & 0xFF;
            // Both neighbours are made unsigned before adding, so e.g. a=200, b=100 averages to
            // 150 instead of a wrapped value.
            dst[d + i] = (byte) (src[s + i] + ((a + b) >>> 1));
        }
    }

    @Override
    public void unfilterPaeth(byte[] src, int s, byte[] dst, int d, byte[] up, int u, int n, int bpp) {
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            // With a and c both 0, paeth(0, b, 0) returns b in every case, so these bytes reduce
            // to the Up filter.
            dst[d + i] = (byte) (src[s + i] + up[u + i]);
        }
        for (int i = warm; i < n; i++) {
            dst[d + i] = (byte) (src[s + i] + paeth(dst[d + i - bpp] & 0xFF, up[u + i] & 0xFF, up[u + i - bpp] & 0xFF));
        }
    }

    @Override
    public void unfilterAveragePair(byte[] src, int s, int s2, byte[] dst, int d, byte[] dst2, int d2,
                                    byte[] up, int u, int n, int bpp) {
        // Order matters: the second call reads the first row's freshly rebuilt bytes in dst as its
        // row above.
        unfilterAverage(src, s, dst, d, up, u, n, bpp);
        unfilterAverage(src, s2, dst2, d2, dst, d, n, bpp);
    }

    @Override
    public void unfilterPaethPair(byte[] src, int s, int s2, byte[] dst, int d, byte[] dst2, int d2,
                                  byte[] up, int u, int n, int bpp) {
        // Same ordering as the Average pair: row two is predicted from row one's output.
        unfilterPaeth(src, s, dst, d, up, u, n, bpp);
        unfilterPaeth(src, s2, dst2, d2, dst, d, n, bpp);
    }

    /**
     * Filtered bytes come from an array; reconstructed bytes go into dst and are read back from it
     * as left neighbours, at long byte offsets.
     */
    static void unfilterSub(byte[] src, int s, MemorySegment dst, long d, int n, int bpp) {
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            dst.set(ValueLayout.JAVA_BYTE, d + i, src[s + i]);
        }
        for (int i = warm; i < n; i++) {
            dst.set(ValueLayout.JAVA_BYTE, d + i, (byte) (src[s + i] + dst.get(ValueLayout.JAVA_BYTE, d + i - bpp)));
        }
    }

    static void unfilterUp(byte[] src, int s, MemorySegment dst, long d, MemorySegment up, long u, int n) {
        for (int i = 0; i < n; i++) {
            dst.set(ValueLayout.JAVA_BYTE, d + i, (byte) (src[s + i] + up.get(ValueLayout.JAVA_BYTE, u + i)));
        }
    }

    static void unfilterAverage(byte[] src, int s, MemorySegment dst, long d, MemorySegment up, long u, int n, int bpp) {
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            int b = up.get(ValueLayout.JAVA_BYTE, u + i) & 0xFF;
            dst.set(ValueLayout.JAVA_BYTE, d + i, (byte) (src[s + i] + (b >>> 1)));
        }
        for (int i = warm; i < n; i++) {
            int a = dst.get(ValueLayout.JAVA_BYTE, d + i - bpp) & 0xFF;
            int b = up.get(ValueLayout.JAVA_BYTE, u + i) & 0xFF;
            dst.set(ValueLayout.JAVA_BYTE, d + i, (byte) (src[s + i] + ((a + b) >>> 1)));
        }
    }

    static void unfilterPaeth(byte[] src, int s, MemorySegment dst, long d, MemorySegment up, long u, int n, int bpp) {
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            dst.set(ValueLayout.JAVA_BYTE, d + i, (byte) (src[s + i] + up.get(ValueLayout.JAVA_BYTE, u + i)));
        }
        for (int i = warm; i < n; i++) {
            // The left byte comes from the segment being rebuilt; the above and above-left bytes
            // come from up.
            int a = dst.get(ValueLayout.JAVA_BYTE, d + i - bpp) & 0xFF;
            int b = up.get(ValueLayout.JAVA_BYTE, u + i) & 0xFF;
            int c = up.get(ValueLayout.JAVA_BYTE, u + i - bpp) & 0xFF;
            dst.set(ValueLayout.JAVA_BYTE, d + i, (byte) (src[s + i] + paeth(a, b, c)));
        }
    }

    @Override
    public int filterNone(byte[] src, int s, int n, byte[] dst, int d) {
        // None copies bytes unchanged, so its score is the sum of the raw bytes read as signed.
        int score = 0;
        for (int i = 0; i < n; i++) {
            byte out = src[s + i];
            dst[d + i] = out;
            score += cost(out);
        }
        return score;
    }

    @Override
    public int filterSub(byte[] src, int s, int n, int bpp, byte[] dst, int d) {
        int score = 0;
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            byte out = src[s + i];
            dst[d + i] = out;
            score += cost(out);
        }
        for (int i = warm; i < n; i++) {
            // Filtering subtracts the raw left byte taken from src, while unfilterSub adds the
            // reconstructed one, so the two round-trip exactly mod 256.
            byte out = (byte) (src[s + i] - src[s + i - bpp]);
            dst[d + i] = out;
            score += cost(out);
        }
        return score;
    }

    @Override
    public int filterUp(byte[] src, int s, byte[] up, int u, int n, byte[] dst, int d) {
        int score = 0;
        for (int i = 0; i < n; i++) {
            byte out = (byte) (src[s + i] - up[u + i]);
            dst[d + i] = out;
            score += cost(out);
        }
        return score;
    }

    @Override
    public int filterAverage(byte[] src, int s, byte[] up, int u, int n, int bpp, byte[] dst, int d) {
        int score = 0;
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            byte out = (byte) (src[s + i] - ((up[u + i] & 0xFF) >>> 1));
            dst[d + i] = out;
            score += cost(out);
        }
        for (int i = warm; i < n; i++) {
            // The left byte comes from the unfiltered src row, matching the value unfilterAverage
            // will have rebuilt at that point.
            int a = src[s + i - bpp] & 0xFF;
            int b = up[u + i] & 0xFF;
            byte out = (byte) (src[s + i] - ((a + b) >>> 1));
            dst[d + i] = out;
            score += cost(out);
        }
        return score;
    }

    @Override
    public int filterPaeth(byte[] src, int s, byte[] up, int u, int n, int bpp, byte[] dst, int d) {
        int score = 0;
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            byte out = (byte) (src[s + i] - up[u + i]);
            dst[d + i] = out;
            score += cost(out);
        }
        for (int i = warm; i < n; i++) {
            // Same predictor as unfilterPaeth, fed from the raw rows instead of reconstructed
            // output.
            byte out = (byte) (src[s + i] - paeth(src[s + i - bpp] & 0xFF, up[u + i] & 0xFF, up[u + i - bpp] & 0xFF));
            dst[d + i] = out;
            score += cost(out);
        }
        return score;
    }

    /**
     * These static overloads read the row to filter, and the row above, from memory segments,
     * while still writing filtered bytes into an array and returning the same cost sum.
     */
    static int filterNone(MemorySegment src, long s, int n, byte[] dst, int d) {
        int score = 0;
        for (int i = 0; i < n; i++) {
            byte out = src.get(ValueLayout.JAVA_BYTE, s + i);
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        return score;
    }

    static int filterSub(MemorySegment src, long s, int n, int bpp, byte[] dst, int d) {
        int score = 0;
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            byte out = src.get(ValueLayout.JAVA_BYTE, s + i);
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        for (int i = warm; i < n; i++) {
            byte out = (byte) (src.get(ValueLayout.JAVA_BYTE, s + i) - src.get(ValueLayout.JAVA_BYTE, s + i - bpp));
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        return score;
    }

    static int filterUp(MemorySegment src, long s, MemorySegment up, long u, int n, byte[] dst, int d) {
        int score = 0;
        for (int i = 0; i < n; i++) {
            byte out = (byte) (src.get(ValueLayout.JAVA_BYTE, s + i) - up.get(ValueLayout.JAVA_BYTE, u + i));
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        return score;
    }

    static int filterAverage(MemorySegment src, long s, MemorySegment up, long u, int n, int bpp,
                             byte[] dst, int d) {
        int score = 0;
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            int b = up.get(ValueLayout.JAVA_BYTE, u + i) & 0xFF;
            byte out = (byte) (src.get(ValueLayout.JAVA_BYTE, s + i) - (b >>> 1));
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        for (int i = warm; i < n; i++) {
            int a = src.get(ValueLayout.JAVA_BYTE, s + i - bpp) & 0xFF;
            int b = up.get(ValueLayout.JAVA_BYTE, u + i) & 0xFF;
            byte out = (byte) (src.get(ValueLayout.JAVA_BYTE, s + i) - ((a + b) >>> 1));
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        return score;
    }

    static int filterPaeth(MemorySegment src, long s, MemorySegment up, long u, int n, int bpp,
                           byte[] dst, int d) {
        int score = 0;
        int warm = Math.min(bpp, n);
        for (int i = 0; i < warm; i++) {
            byte out = (byte) (src.get(ValueLayout.JAVA_BYTE, s + i) - up.get(ValueLayout.JAVA_BYTE, u + i));
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        for (int i = warm; i < n; i++) {
            int a = src.get(ValueLayout.JAVA_BYTE, s + i - bpp) & 0xFF;
            int b = up.get(ValueLayout.JAVA_BYTE, u + i) & 0xFF;
            int c = up.get(ValueLayout.JAVA_BYTE, u + i - bpp) & 0xFF;
            byte out = (byte) (src.get(ValueLayout.JAVA_BYTE, s + i) - ScalarPngFilterKernel.paeth(a, b, c));
            dst[d + i] = out;
            score += ScalarPngFilterKernel.cost(out);
        }
        return score;
    }
}
