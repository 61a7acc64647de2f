/*
 * Reads a modular transform from the bit reader, reshapes the channel list for it before sample
 * data are read, and undoes it on the decoded samples. The object built by read stays fixed,
 * except that a squeeze listing no steps gets default steps filled in by applyForward, which
 * inverse later replays. applyForward and inverse share the channel list and its meta-channel
 * count. The palette channel is inserted at index 0 going forward and removed from index 0 when
 * inverting, and squeeze residuals are placed where inverseSqueeze takes them back. RCT is
 * inverted in place, a palette by building new channels, and a squeeze by merging each average
 * channel with its residual.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * One of the three modular transforms — RCT, palette and squeeze — with the shape change it
 * makes to the channel list and its inverse. The forward part only changes channel shapes:
 * RCT keeps them, a palette folds its channels into one index channel plus a palette channel
 * in front, and a squeeze halves its channels and inserts the residual channels.
 */
final class ModularTransform {

    /**
     * Kind codes equal the 2-bit id that read takes; id 2, the squeeze, has no constant and falls
     * to the default branches.
     */
    static final int RCT = 0;
    static final int PALETTE = 1;

    final int kind;
    /**
     * First channel an RCT or palette covers; a squeeze keeps a begin per step and stores 0 here.
     */
    final int beginC;
    // RCT
    final int rctType;
    // palette
    final int numC;
    /**
     * The palette channel is nbDeltas + nbColors wide, so paletteValue reads index i of channel c
     * at c * width + i.
     */
    final int nbColors;
    final int nbDeltas;
    /**
     * Predictor for delta entries in applyDeltas, 0 to 13; 6 selects the weighted predictor.
     */
    final int dPred;
    // squeeze steps: {horizontal, inPlace, beginC, numC}
    private List<int[]> squeezeSteps;

    private ModularTransform(int kind, int beginC, int rctType, int numC, int nbColors,
                             int nbDeltas, int dPred, List<int[]> squeezeSteps) {
        this.kind = kind;
        this.beginC = beginC;
        this.rctType = rctType;
        this.numC = numC;
        this.nbColors = nbColors;
        this.nbDeltas = nbDeltas;
        this.dPred = dPred;
        this.squeezeSteps = squeezeSteps;
    }

    /**
     * Reads the 2-bit id and then that transform's fields; id 3, RCT types above 41 and delta
     * predictors above 13 are rejected, keeping values within what inverseRct and applyDeltas
     * decode.
     */
    static ModularTransform read(JxlBitReader br) {
        int id = br.readBits(2);
        switch (id) {
            case RCT -> {
                int begin = br.readU32(0, 3, 8, 6, 72, 10, 1096, 13);
                int type = br.readU32(6, 0, 0, 2, 2, 4, 10, 6);
                if (type > 41) {
                    throw new MediaException.Malformed("invalid RCT type " + type);
                }
                // An RCT always spans three channels from begin, stored as numC 3.
                return new ModularTransform(RCT, begin, type, 3, 0, 0, 0, null);
            }
            case PALETTE -> {
                int begin = br.readU32(0, 3, 8, 6, 72, 10, 1096, 13);
                int numC = br.readU32(1, 0, 3, 0, 4, 0, 1, 13);
                int nbc = br.readU32(0, 8, 256, 10, 1280, 12, 5376, 16);
                int nbd = br.readU32(0, 0, 1, 8, 257, 10, 1281, 16);
                int dPred = br.readBits(4);
                if (dPred > 13) {
                    throw new MediaException.Malformed("invalid delta palette predictor " + dPred);
                }
                return new ModularTransform(PALETTE, begin, 0, numC, nbc, nbd, dPred, null);
            }
            case 2 -> {
                int count = br.readU32(0, 0, 1, 4, 9, 6, 41, 8);
                // The capacity is capped at 1024 so a large step count does not reserve a large
                // array up front; the list still grows for every step read.
                ArrayList<int[]> steps = new ArrayList<>(Math.min(count, 1024));
                for (int i = 0; i < count; i++) {
                    int horizontal = br.readBool() ? 1 : 0;
                    int inPlace = br.readBool() ? 1 : 0;
                    int begin = br.readU32(0, 3, 8, 6, 72, 10, 1096, 13);
                    int numC = br.readU32(1, 0, 2, 0, 3, 0, 4, 4);
                    steps.add(new int[]{horizontal, inPlace, begin, numC});
                }
                // Zero steps leave an empty list, which applyForward replaces by the steps of
                // defaultSqueeze.
                return new ModularTransform(2, 0, 0, 0, 0, 0, 0, steps);
            }
            default -> throw new MediaException.Malformed("invalid modular transform " + id);
        }
    }

    /**
     * Builds the exception for a transform that a bounded decode does not admit.
     */
    static MediaException.Unsupported unbounded(String what) {
        return new MediaException.Unsupported("jpeg xl modular coding",
                "the JPEG XL modular stream holds " + what);
    }

    /**
     * Applies the transform's shape change. Returns the new meta-channel count.
     * {@code bounded} admits only RCT and a palette of image channels without delta entries
     * and with no more colors than its channels have pixels; every squeeze is rejected.
     */
    int applyForward(List<ModularChannel> channels, int nbMeta, boolean bounded) {
        // Each branch checks that the transform's channels exist and share one size and throws
        // Malformed otherwise; the count returned tells the caller how many leading channels are
        // meta channels.
        return switch (kind) {
            case RCT -> {
                // The sum is taken in long so a large beginC cannot wrap past the size check.
                if (beginC + 3L > channels.size()) {
                    throw new MediaException.Malformed("RCT outside the channel list");
                }
                ModularChannel c0 = channels.get(beginC);
                for (int k = beginC + 1; k < beginC + 3; k++) {
                    if (channels.get(k).width != c0.width || channels.get(k).height != c0.height) {
                        throw new MediaException.Malformed("RCT over channels of different sizes");
                    }
                }
                yield nbMeta; // in place — band shapes unchanged
            }
            case PALETTE -> {
                long end = (long) beginC + numC;
                if (end > channels.size()) {
                    throw new MediaException.Malformed("palette outside the channel list");
                }
                int newNbMeta;
                // A palette inside the meta channels swaps its numC channels for the index and the
                // palette, both meta: nbMeta 3, beginC 0 and numC 3 give 2. A palette of image
                // channels only adds the palette in front, so nbMeta 0 gives 1.
                if (beginC < nbMeta) {
                    if (end > nbMeta) {
                        throw new MediaException.Malformed("palette across meta and image channels");
                    }
                    newNbMeta = nbMeta + 2 - numC;
                } else {
                    newNbMeta = nbMeta + 1;
                }
                ModularChannel c0 = channels.get(beginC);
                for (int k = beginC + 1; k < end; k++) {
                    if (channels.get(k).width != c0.width || channels.get(k).height != c0.height) {
                        throw new MediaException.Malformed("palette over channels of different sizes");
                    }
                }
                if (bounded) {
                    if (beginC < nbMeta) {
                        throw unbounded("a palette of meta channels");
                    }
                    if (nbDeltas != 0) {
                        throw unbounded("a palette with delta entries");
                    }
                    // Compared in long so width * height cannot overflow.
                    if (nbColors > (long) c0.width * c0.height) {
                        throw unbounded("a palette with more colors than its channels have pixels");
                    }
                }
                // the first channel becomes the index channel; the palette goes in front
                channels.subList(beginC + 1, (int) end).clear();
                // The palette holds the delta entries and then the colors, nbDeltas + nbColors
                // wide and numC high, one row per channel; shifts of -1 keep the squeeze from
                // scaling it.
                channels.addFirst(new ModularChannel(nbColors + nbDeltas, numC, -1, -1));
                // After addFirst every channel moves up by one, so the index channel sits at
                // beginC + 1; inversePalette removes the palette first and finds it at beginC
                // again.
                yield newNbMeta;
            }
            default -> {
                if (bounded) {
                    throw unbounded("a squeeze transform");
                }
                // The default steps are stored in the field so that inverseSqueeze undoes exactly
                // the steps applied here.
                if (squeezeSteps.isEmpty()) {
                    squeezeSteps = defaultSqueeze(channels, nbMeta);
                }
                int newNbMeta = nbMeta;
                for (int[] step : squeezeSteps) {
                    boolean horizontal = step[0] != 0;
                    boolean inPlace = step[1] != 0;
                    int begin = step[2];
                    long end = (long) begin + step[3];
                    if (end > channels.size()) {
                        throw new MediaException.Malformed("squeeze outside the channel list");
                    }
                    // Meta channels may be squeezed only in place and wholly inside the meta
                    // range; their residuals then follow them and count as meta too.
                    if (begin < newNbMeta) {
                        if (!inPlace || end > newNbMeta) {
                            throw new MediaException.Malformed("invalid squeeze of meta channels");
                        }
                        newNbMeta += step[3];
                    }
                    ArrayList<ModularChannel> residuals = new ArrayList<>(step[3]);
                    for (int k = begin; k < end; k++) {
                        ModularChannel c = channels.get(k);
                        // A channel with a zero side or a shift above 30 cannot be squeezed again.
                        if (c.width == 0 || c.height == 0) {
                            throw new MediaException.Malformed("squeeze of an empty channel");
                        }
                        if (c.hshift > 30 || c.vshift > 30) {
                            throw new MediaException.Malformed("channel squeezed too much");
                        }
                        // The residual copies the channel's info before halving, then takes the
                        // floor half while the channel keeps the ceiling: width 7 gives 4 for the
                        // average and 3 for the residual.
                        ModularChannel residual = c.copyInfo();
                        residual.residual = true;
                        if (horizontal) {
                            int w = c.width;
                            c.width = (w + 1) / 2;
                            residual.width = w / 2;
                            // Negative shifts such as the palette's -1 stay unchanged; the
                            // unsqueeze methods mirror this by decrementing only positive shifts.
                            if (c.hshift >= 0) {
                                c.hshift++;
                                residual.hshift++;
                            }
                        } else {
                            int h = c.height;
                            c.height = (h + 1) / 2;
                            residual.height = h / 2;
                            if (c.vshift >= 0) {
                                c.vshift++;
                                residual.vshift++;
                            }
                        }
                        residuals.add(residual);
                    }
                    // In place, residuals follow the squeezed range; otherwise they go to the
                    // list's end, and inverseSqueeze looks for them in the same place.
                    if (inPlace) {
                        channels.addAll((int) end, residuals);
                    } else {
                        channels.addAll(residuals);
                    }
                }
                yield newNbMeta;
            }
        };
    }

    /**
     * Halves the first image channel's size until both sides are at most 8, alternating horizontal
     * and vertical steps: 20 by 10 gives horizontal, vertical, horizontal and ends at 5 by 5.
     */
    private static List<int[]> defaultSqueeze(List<ModularChannel> channels, int nbMeta) {
        ArrayList<int[]> steps = new ArrayList<>();
        if (nbMeta >= channels.size()) {
            throw new MediaException.Malformed("squeeze without image channels");
        }
        ModularChannel c0 = channels.get(nbMeta);
        int w = c0.width;
        int h = c0.height;
        // With three or more image channels and the second sized like the first, the second and
        // third each get one horizontal and one vertical step first, their residuals appended at
        // the end.
        boolean hasLast = channels.size() - nbMeta >= 3
                && channels.get(nbMeta + 1).width == w && channels.get(nbMeta + 1).height == h;
        if (hasLast) {
            // the second and third image channel get one horizontal and one vertical step first
            steps.add(new int[]{1, 0, nbMeta + 1, 2});
            steps.add(new int[]{0, 0, nbMeta + 1, 2});
        }
        // Counted before any step runs, so the later steps span the original image channels and
        // not the residuals the first two steps append.
        int count = channels.size() - nbMeta;
        // A channel at least as tall as it is wide gets its vertical step first.
        if (h >= w && h > 8) {
            steps.add(new int[]{0, 1, nbMeta, count});
            h = (h + 1) / 2;
        }
        while (w > 8 || h > 8) {
            if (w > 8) {
                steps.add(new int[]{1, 1, nbMeta, count});
                w = (w + 1) / 2;
            }
            if (h > 8) {
                steps.add(new int[]{0, 1, nbMeta, count});
                h = (h + 1) / 2;
            }
        }
        return steps;
    }

    /**
     * Inverts the transform, consuming the palette's extra channel and recreating the
     * bands it stands for.
     */
    void inverse(List<ModularChannel> channels, int bitdepth, WpHeader wp) {
        switch (kind) {
            case RCT -> inverseRct(channels);
            case PALETTE -> inversePalette(channels, bitdepth, wp);
            default -> inverseSqueeze(channels);
        }
    }

    private void inverseRct(List<ModularChannel> channels) {
        // rctType packs 7 * permutation + type; 13 gives permutation 1 and type 6, and the limit
        // of 41 keeps the permutation within 0 to 5.
        int permutation = rctType / 7;
        int type = rctType % 7;
        ModularChannel ca = channels.get(beginC);
        ModularChannel cb = channels.get(beginC + 1);
        ModularChannel cc = channels.get(beginC + 2);
        int[] a = ca.data;
        int[] b = cb.data;
        int[] c = cc.data;
        // The sample count comes from the first channel only; applyForward has checked that all
        // three share its size.
        int n = ca.width * ca.height;
        for (int i = 0; i < n; i++) {
            int va = a[i];
            int vb = b[i];
            int vc = c[i];
            int d;
            int e;
            int f;
            // Type 6 undoes a lift in four steps, each using the one before. Other types add the
            // first sample to the third when bit 0 is set, and add to the second by type >> 1: 1
            // adds the first sample, 2 the floored mean of the first and the new third.
            if (type == 6) {
                // YCgCo
                d = va - (vc >> 1);
                e = vc + d;
                f = d - (vb >> 1);
                d = f + vb;
            } else {
                d = va;
                f = vc;
                if ((type & 1) != 0) {
                    f = vc + va;
                }
                e = switch (type >> 1) {
                    case 1 -> vb + va;
                    case 2 -> vb + ((va + f) >> 1);
                    default -> vb;
                };
            }
            a[i] = d;
            b[i] = e;
            c[i] = f;
        }
        // output band j reads permuted channel p[j]
        switch (permutation) {
            // Swapping data arrays keeps each channel's size and shifts; permutation 1 leaves the
            // first channel with the old third's samples, the second with the first's and the
            // third with the second's.
            case 1 -> {
                swap(ca, cb);
                swap(ca, cc);
            }
            case 2 -> {
                swap(ca, cb);
                swap(cb, cc);
            }
            case 3 -> swap(cb, cc);
            case 4 -> swap(ca, cb);
            case 5 -> swap(ca, cc);
            default -> {
            }
        }
    }

    private static void swap(ModularChannel x, ModularChannel y) {
        int[] t = x.data;
        x.data = y.data;
        y.data = t;
    }

    private void inversePalette(List<ModularChannel> channels, int bitdepth, WpHeader wp) {
        // The palette channel is at index 0, where applyForward put it, so removing it brings the
        // index channel back to beginC.
        ModularChannel palette = channels.removeFirst();
        ModularChannel index = channels.get(beginC);
        int width = index.width;
        int height = index.height;
        int size = width * height;
        // Synthetic colors are scaled to at most 24 bits.
        int bd = Math.min(bitdepth, 24);
        int[] indices = index.data;
        int[] pal = palette.data;
        int psize = palette.width;
        ModularChannel[] outputs = new ModularChannel[numC];
        for (int c = 0; c < numC; c++) {
            outputs[c] = new ModularChannel(width, height, index.hshift, index.vshift);
            outputs[c].data = new int[size];
        }
        // With zero width the outputs stay empty and no lookup runs.
        if (width != 0) {
            // With no deltas and predictor 0 each sample is a plain lookup. One channel clamps its
            // index into 0 to psize - 1, while several channels pass indices as they are, so
            // negative or large ones reach paletteValue's synthetic colors.
            if (nbDeltas == 0 && dPred == 0) {
                if (numC == 1) {
                    int[] out = outputs[0].data;
                    for (int i = 0; i < size; i++) {
                        int idx = Math.min(Math.max(indices[i], 0), psize - 1);
                        out[i] = paletteValue(pal, psize, idx, 0, bd);
                    }
                } else {
                    for (int c = 0; c < numC; c++) {
                        int[] out = outputs[c].data;
                        for (int i = 0; i < size; i++) {
                            out[i] = paletteValue(pal, psize, indices[i], c, bd);
                        }
                    }
                }
            } else {
                for (int c = 0; c < numC; c++) {
                    applyDeltas(outputs[c].data, pal, psize, indices, c, width, height, bd, wp);
                }
            }
        }
        // Output 0 takes the index channel's slot and the rest are inserted after it, so numC
        // channels again start at beginC.
        channels.set(beginC, outputs[0]);
        for (int c = 1; c < numC; c++) {
            channels.add(beginC + c, outputs[c]);
        }
    }

    /**
     * Negative indices read the delta table, psize to psize + 63 a 4-level color cube, and higher
     * indices a 5-level cube. Any other index reads the stored entry. Channels from 3 on get 0 for
     * every synthetic index.
     */
    private static int paletteValue(int[] palette, int psize, int index, int c, int bd) {
        if (index < 0) {
            if (c >= 3) {
                return 0;
            }
            // Index -1 maps to d 0, -2 to 1 and so on, with d repeating every 143; an odd d and
            // the d + 1 after it share row (d + 1) >> 1, the even one negated.
            int d = -(index + 1);
            d %= 143;
            int result = DELTA_PALETTE[((d + 1) >> 1) * 3 + c];
            if ((d & 1) == 0) {
                result = -result;
            }
            // Above 8 bits the value is multiplied by 2^(bd - 8), 4 at bd 10.
            if (bd > 8) {
                result *= 1 << (bd - 8);
            }
            return result;
        }
        if (index >= psize && index < psize + 64) {
            if (c >= 3) {
                return 0;
            }
            // Channel c takes bits 2c and 2c + 1 of k as a level from 0 to 3, scaled and offset by
            // 2^(bd - 3): at bd 8, k 27 gives 223, 159 and 95 for channels 0, 1 and 2.
            int k = index - psize;
            k >>= c * 2;
            return (int) ((k % 4) * ((1L << bd) - 1) >> 2) + (1 << Math.max(0, bd - 3));
        }
        if (index >= psize + 64) {
            if (c >= 3) {
                return 0;
            }
            // The base-5 digits of k serve channels 0, 1 and 2, and level 4 reaches 2^bd - 1: at
            // bd 8, k 7 gives 127, 63 and 0.
            int k = index - psize - 64;
            if (c == 1) {
                k /= 5;
            } else if (c == 2) {
                k /= 25;
            }
            return (int) ((k % 5) * ((1L << bd) - 1) >> 2);
        }
        // Row c of the palette, delta entries first.
        return palette[c * psize + index];
    }

    /**
     * Rebuilds one channel of a delta palette: indices below {@code nbDeltas} add the
     * channel's prediction to the palette entry, the others take the entry as is.
     */
    private void applyDeltas(int[] data, int[] palette, int psize, int[] indices, int c,
                             int width, int height, int bd, WpHeader wp) {
        // Each call builds a fresh weighted predictor, so every channel starts from new state;
        // every sample, delta or not, is recorded into it.
        WeightedPredictor weighted = dPred == 6 ? new WeightedPredictor(wp, width) : null;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int idx = row + x;
                int entry = paletteValue(palette, psize, indices[idx], c, bd);
                // When nbDeltas is zero or more, negative indices also fall below it, so synthetic
                // delta entries are added to a prediction as well.
                boolean delta = indices[idx] < nbDeltas;
                // neighbours, falling back to nearer ones at the edges
                int w = x > 0 ? data[idx - 1] : y > 0 ? data[idx - width] : 0;
                // At x 0 the west neighbour takes the sample above, and at the origin both west
                // and north are 0; the other neighbours fall back to w, n or ne the same way.
                int n = y > 0 ? data[idx - width] : w;
                if (weighted != null) {
                    int nw = x > 0 && y > 0 ? data[idx - width - 1] : w;
                    int ne = y > 0 && x + 1 < width ? data[idx - width + 1] : n;
                    int nn = y > 1 ? data[idx - 2 * width] : n;
                    // predict runs before the sample is known and record after it is stored.
                    // Adding 3 and shifting right by 3 turns prediction 21 into 3 and 20 into 2
                    // before the entry is added.
                    weighted.predict(n, nw, ne, w, nn);
                    // the weighted prediction carries three fractional bits
                    int sample = delta ? (int) (weighted.prediction + 3L >> 3) + entry : entry;
                    data[idx] = sample;
                    weighted.record(sample);
                } else if (delta) {
                    int nw = x > 0 && y > 0 ? data[idx - width - 1] : w;
                    int ne = y > 0 && x + 1 < width ? data[idx - width + 1] : n;
                    int nn = y > 1 ? data[idx - 2 * width] : n;
                    int ww = x > 1 ? data[idx - 2] : w;
                    int nee = y > 0 && x + 2 < width ? data[idx - width + 2] : ne;
                    data[idx] = Predictors.predict(dPred, n, w, nw, ne, nn, ww, nee) + entry;
                } else {
                    data[idx] = entry;
                }
            }
        }
    }

    private void inverseSqueeze(List<ModularChannel> channels) {
        // Steps are undone last first: each step's residuals then sit right after its range or at
        // the list's end, because the residuals of later steps are already gone.
        for (int s = squeezeSteps.size() - 1; s >= 0; s--) {
            int[] step = squeezeSteps.get(s);
            boolean horizontal = step[0] != 0;
            boolean inPlace = step[1] != 0;
            int begin = step[2];
            int count = step[3];
            int end = begin + count;
            List<ModularChannel> residuals;
            if (inPlace) {
                // The residuals are copied before clearing, since the subList view is backed by
                // the list.
                List<ModularChannel> view = channels.subList(end, end + count);
                residuals = new ArrayList<>(view);
                view.clear();
            } else {
                List<ModularChannel> view = channels.subList(channels.size() - count, channels.size());
                residuals = new ArrayList<>(view);
                view.clear();
            }
            for (int i = 0; i < count; i++) {
                ModularChannel avg = channels.get(begin + i);
                ModularChannel residual = residuals.get(i);
                ModularChannel merged = horizontal
                        ? unsqueezeHorizontal(avg, residual)
                        : unsqueezeVertical(avg, residual);
                channels.set(begin + i, merged);
            }
        }
    }

    private static ModularChannel unsqueezeHorizontal(ModularChannel avg, ModularChannel residual) {
        // The output width is the sum of both halves; a positive hshift drops by one, mirroring
        // applyForward.
        int width = avg.width + residual.width;
        int height = avg.height;
        ModularChannel out = new ModularChannel(width, height,
                avg.hshift > 0 ? avg.hshift - 1 : avg.hshift, avg.vshift);
        out.data = new int[width * height];
        int avgWidth = avg.width;
        int resWidth = residual.width;
        int[] a = avg.data;
        int[] r = residual.data;
        int[] o = out.data;
        for (int y = 0; y < height; y++) {
            int avgRow = y * avgWidth;
            int resRow = y * resWidth;
            int outRow = y * width;
            // left starts equal to the first average, so the first tendency sees a flat left side;
            // after that it is the last second sample, and next repeats current past the last
            // average.
            int current = a[avgRow];
            int left = current;
            for (int x = 0; x < resWidth; x++) {
                int next = x + 1 < avgWidth ? a[avgRow + x + 1] : current;
                int diff = r[resRow + x] + tendency(left, current, next);
                // diff / 2 truncates toward zero; with current 10 and diff 5 the pair is 12 and 7.
                int first = current + diff / 2;
                int second = first - diff;
                o[outRow + 2 * x] = first;
                o[outRow + 2 * x + 1] = second;
                current = next;
                left = second;
            }
            // An odd width leaves one average without a residual, and it is copied to the last
            // column.
            if ((width & 1) != 0) {
                o[outRow + width - 1] = a[avgRow + avgWidth - 1];
            }
        }
        return out;
    }

    /**
     * Rebuilds each column as unsqueezeHorizontal rebuilds each row; the residual has the
     * average's width, so both are indexed with width.
     */
    private static ModularChannel unsqueezeVertical(ModularChannel avg, ModularChannel residual) {
        int width = avg.width;
        int height = avg.height + residual.height;
        ModularChannel out = new ModularChannel(width, height,
                avg.hshift, avg.vshift > 0 ? avg.vshift - 1 : avg.vshift);
        out.data = new int[width * height];
        int avgHeight = avg.height;
        int resHeight = residual.height;
        int[] a = avg.data;
        int[] r = residual.data;
        int[] o = out.data;
        for (int x = 0; x < width; x++) {
            int current = a[x];
            int top = current;
            for (int y = 0; y < resHeight; y++) {
                int next = y + 1 < avgHeight ? a[(y + 1) * width + x] : current;
                int diff = r[y * width + x] + tendency(top, current, next);
                int first = current + diff / 2;
                int second = first - diff;
                o[2 * y * width + x] = first;
                o[(2 * y + 1) * width + x] = second;
                current = next;
                top = second;
            }
            if ((height & 1) != 0) {
                o[(height - 1) * width + x] = a[(avgHeight - 1) * width + x];
            }
        }
        return out;
    }

    /** The horizontal/vertical tendency correction of the squeeze. */
    static int tendency(int a, int b, int c) {
        // For a monotone run the estimate is (4a - 3c - b ± 6) / 12, truncated, then limited by
        // twice the steps a - b and b - c; 10, 6, 0 gives 40 / 12 = 3, which is within both
        // limits. Flat runs give 0, and runs that are not monotone return 0 directly.
        if (a >= b && b >= c) {
            int x = (4 * a - 3 * c - b + 6) / 12;
            if (x - (x & 1) > 2 * (a - b)) {
                x = 2 * (a - b) + 1;
            }
            if (x + (x & 1) > 2 * (b - c)) {
                x = 2 * (b - c);
            }
            return x;
        }
        if (a <= b && b <= c) {
            int x = (4 * a - 3 * c - b - 6) / 12;
            if (x + (x & 1) < 2 * (a - b)) {
                x = 2 * (a - b) - 1;
            }
            if (x - (x & 1) < 2 * (b - c)) {
                x = 2 * (b - c);
            }
            return x;
        }
        return 0;
    }

    /** Delta palette entries, three per row. */
    private static final int[] DELTA_PALETTE = {
            0, 0, 0, 4, 4, 4, 11, 0, 0, 0, 0, -13, 0, -12, 0, -10, -10, -10, -18, -18,
            -18, -27, -27, -27, -18, -18, 0, 0, 0, -32, -32, 0, 0, -37, -37, -37, 0,
            -32, -32, 24, 24, 45, 50, 50, 50, -45, -24, -24, -24, -45, -45, 0, -24,
            -24, -34, -34, 0, -24, 0, -24, -45, -45, -24, 64, 64, 64, -32, 0, -32, 0,
            -32, 0, -32, 0, 32, -24, -45, -24, 45, 24, 45, 24, -24, -45, -45, -24,
            24, 80, 80, 80, 64, 0, 0, 0, 0, -64, 0, -64, -64, -24, -24, 45, 96, 96,
            96, 64, 64, 0, 45, -24, -24, 34, -34, 0, 112, 112, 112, 24, -45, -45,
            45, 45, -24, 0, -32, 32, 24, -24, 45, 0, 96, 96, 45, -24, 24, 24,
            -45, -24, -24, -45, 24, 0, -64, 0, 96, 0, 0, 128, 128, 128, 64, 0,
            64, 144, 144, 144, 96, 96, 0, -36, -36, 36, 45, -24, -45, 45, -45, -24,
            0, 0, -96, 0, 128, 128, 0, 96, 0, 45, 24, -45, -128, 0, 0, 24,
            -45, 24, -45, 24, -45, 64, 0, -64, 64, -64, -64, 96, 0, 96, 45, -45,
            24, 24, 45, -45, 64, 64, -64, 128, 128, 0, 0, 0, -128, -24, 45, -45
    };
}
