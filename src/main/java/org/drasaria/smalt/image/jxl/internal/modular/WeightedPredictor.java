/*
 * Predicts each sample of a channel, in raster order, as a weighted mix of four sub-predictions
 * held in fixed point with three fractional bits. Each sub-prediction is weighted by the inverse
 * of its recent error at nearby pixels. Callers must alternate predict, given the current pixel's
 * neighbours, with record, given the true sample. record moves the position on and shifts the
 * error neighbourhood. Errors of the previous row are kept in trueErrRow and subErrRow, and are
 * overwritten column by column as the current row proceeds.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

/**
 * Self-correcting weighted predictor (WP) for modular coding, with per-pixel adaptive weights.
 */
final class WeightedPredictor {

    /**
     * Holds 2^24 / i, so a division by i becomes a multiply and a shift by 24; index 0 is unused.
     */
    private static final int[] DIV_LOOKUP = new int[65];

    static {
        for (int i = 1; i <= 64; i++) {
            DIV_LOOKUP[i] = (1 << 24) / i;
        }
    }

    private final WpHeader wp;
    private final int width;

    private final int[] trueErrRow;
    private final int[] subErrRow;
    private final int[] subErrNwWw = new int[4];
    private final int[] subErrNW = new int[4];
    private final int[] subErrNe = new int[4];

    private final long[] subPred = new long[4];

    private int x;
    private int y;
    private int trueErrW;
    private int trueErrNw;
    private int trueErrN;
    private int trueErrNe;

    /**
     * Scaled by 8, like every sub-prediction.
     */
    long prediction;

    /**
     * The largest-magnitude true error among W, N, NW and NE, with its sign kept.
     */
    int maxError;

    WeightedPredictor(WpHeader wp, int width) {
        this.wp = wp;
        this.width = width;
        trueErrRow = new int[width];
        subErrRow = new int[width * 4];
    }

    void predict(int N, int NW, int NE, int W, int NN) {
        long trueW = trueErrW;
        long trueNW = trueErrNw;
        long trueN = trueErrN;
        long trueNE = trueErrNe;

        long Ns = (long) N << 3;
        long NWs = (long) NW << 3;
        long NEs = (long) NE << 3;
        long Ws = (long) W << 3;
        long NNs = (long) NN << 3;

        subPred[0] = Ws + NEs - Ns;
        subPred[1] = Ns - ((trueW + trueN + trueNE) * wp.p1() >> 5);
        subPred[2] = Ws - ((trueW + trueN + trueNW) * wp.p2() >> 5);
        subPred[3] = Ns - ((trueNW * wp.p3a() + trueN * wp.p3b() + trueNE * wp.p3c() +
                (NNs - Ns) * wp.p3d() + (NWs - Ws) * wp.p3e()) >> 5);

        int w0 = weight(0, wp.w0());
        int w1 = weight(1, wp.w1());
        int w2 = weight(2, wp.w2());
        int w3 = weight(3, wp.w3());

        long weightSum = w0 + (long) w1 + w2 + w3;
        // Each weight is at least 4, so weightSum is at least 16 and logWeight is at least 0.
        // After the shift the weights total at most 31 and at least 12, which keeps them in the
        // table's range. For example, weights 4, 4, 4, 4 give a sum of 16, a shift of 0 and a
        // total of 16.
        int logWeight = 63 - Long.numberOfLeadingZeros(weightSum >>> 4);
        w0 >>>= logWeight;
        w1 >>>= logWeight;
        w2 >>>= logWeight;
        w3 >>>= logWeight;
        int totalWeight = w0 + w1 + w2 + w3;

        // Half the total, minus one, is a rounding offset added before the division.
        long sum = ((long) totalWeight >> 1) - 1;
        sum += subPred[0] * w0 + subPred[1] * w1 + subPred[2] * w2 + subPred[3] * w3;

        long prediction = (sum * DIV_LOOKUP[totalWeight]) >> 24;

        long wpErrs = trueN ^ trueW;
        long inter = trueN ^ trueNW;
        // XOR is negative when signs differ. The clamp applies when the N error's sign differs
        // from W's or NW's, or when all three errors are equal.
        if ((wpErrs | inter) <= 0) {
            long min = Math.min(Ns, Math.min(Ws, NEs));
            long max = Math.max(Ns, Math.max(Ws, NEs));
            prediction = Math.clamp(prediction, min, max);
        }

        this.prediction = prediction;

        long maxError = trueW;
        if (Math.abs(trueN) > Math.abs(maxError)) maxError = trueN;
        if (Math.abs(trueNW) > Math.abs(maxError)) maxError = trueNW;
        if (Math.abs(trueNE) > Math.abs(maxError)) maxError = trueNE;

        this.maxError = (int) maxError;
    }

    private int weight(int index, int baseWeight) {
        long err = (subErrNwWw[index] + subErrNW[index] + subErrNe[index]) & 0xFFFF_FFFFL;
        long wErr = err + 1;
        wErr = wErr >>> 5;
        // The shift keeps (err >>> shift) + 1 at or below 64. With err = 0 the shift is 0 and the
        // index is 1.
        int shift = wErr == 0 ? 0 : 63 - Long.numberOfLeadingZeros(wErr);
        return 4 + (int) (((long) baseWeight * DIV_LOOKUP[(int) (err >>> shift) + 1]) >>> shift);
    }

    void record(int sample) {
        long sample8 = (long) sample << 3;
        int trueErr = (int) (prediction - sample8);

        // Each sub-prediction's error is rounded back to sample units.
        int err0 = (int) (Math.abs(subPred[0] - sample8) + 3 >>> 3);
        int err1 = (int) (Math.abs(subPred[1] - sample8) + 3 >>> 3);
        int err2 = (int) (Math.abs(subPred[2] - sample8) + 3 >>> 3);
        int err3 = (int) (Math.abs(subPred[3] - sample8) + 3 >>> 3);

        // Column x of the row above is no longer needed once this pixel is done, so it is
        // overwritten here.
        trueErrRow[x] = trueErr;
        int base = x * 4;
        subErrRow[base] = err0;
        subErrRow[base + 1] = err1;
        subErrRow[base + 2] = err2;
        subErrRow[base + 3] = err3;
        x++;

        if (x >= width) {
            y++;
            x = 0;
            trueErrW = 0;
            // At the start of a row W has no error, and both NW and N come from column 0 of the
            // finished row.
            trueErrNw = trueErrN = trueErrRow[0];
            System.arraycopy(subErrRow, 0, subErrNW, 0, 4);
            System.arraycopy(subErrRow, 0, subErrNwWw, 0, 4);
            if (width <= 1) {
                trueErrNe = trueErrN;
                System.arraycopy(subErrNW, 0, subErrNe, 0, 4);
            } else {
                trueErrNe = trueErrRow[1];
                System.arraycopy(subErrRow, 4, subErrNe, 0, 4);
            }
        } else {
            trueErrW = trueErr;
            trueErrNw = trueErrN;
            trueErrN = trueErrNe;
            System.arraycopy(subErrNW, 0, subErrNwWw, 0, 4);
            // For the next pixel this slot becomes N plus the W error just measured. The older sum
            // moves to subErrNwWw, so weight also counts NW and WW.
            subErrNW[0] = subErrNe[0] + err0;
            subErrNW[1] = subErrNe[1] + err1;
            subErrNW[2] = subErrNe[2] + err2;
            subErrNW[3] = subErrNe[3] + err3;
            // At the last column NE falls back to N.
            if (x + 1 >= width) {
                trueErrNe = trueErrN;
                System.arraycopy(subErrNW, 0, subErrNe, 0, 4);
            } else if (y != 0) {
                trueErrNe = trueErrRow[x + 1];
                System.arraycopy(subErrRow, (x + 1) * 4, subErrNe, 0, 4);
            }
        }
    }
}
