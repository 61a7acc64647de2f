package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Modular encoder-side stream transforms: reversible colour transforms (RCT) that decorrelate colour channels,
 * palettes, and a cost estimate used to choose among them.
 */
public final class ForwardTransforms {
  /**
   * Context bucket cutoffs keyed on the largest neighbour difference.
   */
  private static final int[] COST_CUTOFFS = {0, 1, 3, 5, 7, 11, 15, 23, 31, 47, 63, 95, 127, 191, 255, 392, 500};

  /**
   * RCT types to try, in priority order, for RGB (the estimated-best is always applied).
   */
  private static final int[] RCT_ORDER = {0, 6, 5, 10, 26, 40, 12, 19, 8, 4, 9, 15, 16, 17, 32, 33, 2, 1, 3};

  /**
   * Reversible colour transform on the three channels at {@code beginC}; {@code type} is the RCT id, 0 is a no-op.
   */
  public static void rct(ModularEncoder.Stream stream, int beginC, int type) {
    // Type 0 leaves the channels untouched and logs nothing.
    if (type == 0) {
      return;
    }
    ModularChannel first = stream.channels.get(beginC);
    int n = first.width * first.height;
    // Fresh buffers, since transform installs them as the new channel data.
    transform(stream, beginC, type, new int[n], new int[n], new int[n]);
    stream.addRct(beginC, type);
  }

  /**
   * Applies RCT {@code type} to the three channels at {@code beginC}, writing into the given output buffers.
   */
  private static void transform(ModularEncoder.Stream stream, int beginC, int type, int[] out0, int[] out1,
                                int[] out2) {
    List<ModularChannel> channels = stream.channels;
    // type = permutation * 7 + custom. Type 6 is permutation 0 with the YCoCg-style mix; type 40
    // is permutation 5 (inputs 2, 1, 0) with custom 5.
    int permutation = type / 7;
    int custom = type % 7;
    ModularChannel c0 = channels.get(beginC);
    ModularChannel c1 = channels.get(beginC + 1);
    ModularChannel c2 = channels.get(beginC + 2);
    int[][] src = {c0.data, c1.data, c2.data};
    int[] in0 = src[permutation % 3];
    int[] in1 = src[(permutation + 1 + permutation / 3) % 3];
    int[] in2 = src[(permutation + 2 - permutation / 3) % 3];
    int n = c0.width * c0.height;
    int second = custom >> 1;
    int third = custom & 1;
    for (int i = 0; i < n; i++) {
      int r = in0[i];
      int g = in1[i];
      int b = in2[i];
      // Lossless mix with floor shifts. For r=10, g=20, b=4: co=6, tmp=7, cg=13, out0=13.
      if (custom == 6) {
        int co = r - b;
        int tmp = b + (co >> 1);
        int cg = g - tmp;
        out0[i] = tmp + (cg >> 1);
        out1[i] = co;
        out2[i] = cg;
      } else {
        if (second == 1) {
          g -= r;
        } else if (second == 2) {
          g -= (r + b) >> 1;
        }
        if (third != 0) {
          b -= r;
        }
        out0[i] = r;
        out1[i] = g;
        out2[i] = b;
      }
    }
    // New channel objects are installed rather than overwriting the old arrays. searchRct's
    // shallow snapshot depends on this to keep the originals.
    channels.set(beginC, withData(c0, out0));
    channels.set(beginC + 1, withData(c1, out1));
    channels.set(beginC + 2, withData(c2, out2));
  }

  private static ModularChannel withData(ModularChannel c, int[] data) {
    ModularChannel copy = c.copyInfo();
    copy.data = data;
    return copy;
  }

  /**
   * Tries the three channels at {@code beginC} with the first {@code tries} RCT types of {@code RCT_ORDER} and
   * keeps the one with the lowest estimated cost (type 0, i.e. unchanged, when nothing helps). No-op when
   * {@code tries <= 0}.
   */
  public static void searchRct(ModularEncoder.Stream stream, int beginC, int tries) {
    if (tries <= 0) {
      return;
    }
    // A shallow list copy suffices because transform never writes into the existing channel
    // arrays.
    ArrayList<ModularChannel> saved = new ArrayList<>(stream.channels);
    int best = 0;
    double bestCost = Double.MAX_VALUE;
    ModularChannel first = saved.get(beginC);
    // With tries == 1 only RCT_ORDER[0] (type 0) runs and nothing is written, so empty buffers do.
    int[][] tried = new int[3][tries > 1 ? first.width * first.height : 0];
    // The buffers are reused across candidates. That works because each candidate reads the
    // restored originals.
    for (int k = 0; k < Math.min(tries, RCT_ORDER.length); k++) {
      int type = RCT_ORDER[k];
      if (type != 0) {
        transform(stream, beginC, type, tried[0], tried[1], tried[2]);
      }
      // Scores the whole stream; the other channels add the same amount to every candidate.
      double cost = estimateCost(stream);
      // A strict comparison keeps the earlier type on ties, honouring RCT_ORDER's priority.
      if (cost < bestCost) {
        bestCost = cost;
        best = type;
      }
      if (type != 0) {
        restore(stream, saved);
      }
    }
    // Re-applied with new buffers, since the trial buffers are shared and not kept.
    rct(stream, beginC, best);
  }

  private static void restore(ModularEncoder.Stream stream, List<ModularChannel> saved) {
    stream.channels.clear();
    stream.channels.addAll(saved);
  }

  /**
   * Estimates the coded size (bits) of the stream's channels with a gradient predictor: per channel, the entropy of
   * the residual tokens in each {@link #COST_CUTOFFS} context plus the raw extra bits.
   */
  public static double estimateCost(ModularEncoder.Stream stream) {
    long extra = 0;
    double cost = 0;
    // ctx counts cutoffs above maxDiff, so it ranges 0..16: maxDiff 0 gives 16, maxDiff 600 gives
    // 0.
    int nc = COST_CUTOFFS.length + 1;
    // 128 token slots. The largest token, for v with the top bit set (n=31), is 16 + 27*4 + 3 =
    // 127.
    int[][] histograms = new int[nc][128];
    long[] totals = new long[nc];
    for (ModularChannel ch : stream.channels) {
      if (ch.data == null) {
        continue;
      }
      int height = ch.height;
      // Bands split rows only, so band histograms are disjoint partial counts that simply add up.
      int bands = ParallelBands.bands(height, (long) ch.width * height);
      if (bands == 1) {
        extra += countTokens(ch, 0, height, histograms, totals);
      } else {
        // Each band counts its rows into private histograms; the bands merge before this channel's entropy folds below.
        int[][][] bandHistograms = new int[bands][nc][128];
        long[][] bandTotals = new long[bands][nc];
        long[] bandExtra = new long[bands];
        ParallelBands.run(bands, b -> bandExtra[b] = countTokens(ch, ParallelBands.start(b, bands, height),
          ParallelBands.start(b + 1, bands, height), bandHistograms[b], bandTotals[b]));
        for (int b = 0; b < bands; b++) {
          extra += bandExtra[b];
          for (int c = 0; c < nc; c++) {
            totals[c] += bandTotals[b][c];
            for (int token = 0; token < 128; token++) {
              histograms[c][token] += bandHistograms[b][c][token];
            }
          }
        }
      }
      // Folds each context's histogram into bits before it is reused for the next channel.
      for (int c = 0; c < nc; c++) {
        cost += entropy(histograms[c], totals[c]);
        Arrays.fill(histograms[c], 0);
        totals[c] = 0;
      }
    }
    // Entropy bits of the tokens plus the raw mantissa bits.
    return cost + extra;
  }

  /**
   * Profiles the rows {@code [from, to)} of {@code ch} into {@code histograms}/{@code totals}, returning the raw
   * extra bits (HybridUint mantissas) the coded tokens feed in.
   */
  private static long countTokens(ModularChannel ch, int from, int to, int[][] histograms, long[] totals) {
    long extra = 0;
    int width = ch.width;
    int[] data = ch.data;
    for (int y = from; y < to; y++) {
      int row = y * width;
      for (int x = 0; x < width; x++) {
        int i = row + x;
        long left = x > 0 ? data[i - 1] : (y > 0 ? data[i - width] : 0);
        long top = y > 0 ? data[i - width] : left;
        long topLeft = x > 0 && y > 0 ? data[i - width - 1] : left;
        // Neighbours are held in long so max - min cannot overflow.
        long maxDiff = Math.max(Math.max(left, top), topLeft) - Math.min(Math.min(left, top), topLeft);
        int ctx = 0;
        for (int c : COST_CUTOFFS) {
          if (c > maxDiff) {
            ctx++;
          }
        }
        int res = data[i] - Predictors.gradient((int) top, (int) left, (int) topLeft);
        // Zigzag: 0->0, -1->1, 1->2, -2->3.
        int v = (res << 1) ^ (res >> 31);
        int token;
        // v is compared unsigned because a large negative residual sets its top bit.
        if (Integer.compareUnsigned(v, 16) < 0) {
          token = v;
        } else {
          int n = 31 - Integer.numberOfLeadingZeros(v);
          int m = v - (1 << n);
          // For v=100: n=6, m=36, token = 16 + 8 + 2 = 26, and 4 extra bits are counted.
          token = 16 + ((n - 4) << 2) + (m >>> (n - 2));
          extra += n - 2;
        }
        histograms[ctx][token]++;
        totals[ctx]++;
      }
    }
    return extra;
  }

  private static double entropy(int[] counts, long total) {
    if (total == 0) {
      return 0;
    }
    // Converts natural log to bits.
    double log2e = 1.4426950408889634;
    double inv = 1 / (double) total;
    double sum = 0;
    for (int c : counts) {
      // A context holding a single token costs zero bits.
      if (c != 0 && c != total) {
        sum -= c * StrictMath.log(c * inv) * log2e;
      }
    }
    return sum;
  }

  /**
   * Palette-recolours {@code numC} image channels starting at {@code beginC} into a single index channel plus a
   * {@code numC x N} palette placed first (reserving a meta slot). Returns {@code false} (unchanged) when the image has
   * more than {@code maxColors} distinct colours, in which case it stays direct.
   */
  public static boolean palette(ModularEncoder.Stream stream, int beginC, int numC, int maxColors) {
    // Fewer than two allowed colours, or no channels, cannot form a useful palette.
    if (maxColors < 2 || numC < 1) {
      return false;
    }
    List<ModularChannel> channels = stream.channels;
    ModularChannel first = channels.get(beginC);
    int n = first.width * first.height;

    if (numC == 1) {
      return channelPalette(stream, beginC, maxColors);
    }

    int[][] data = new int[numC][];
    for (int c = 0; c < numC; c++) {
      data[c] = channels.get(beginC + c).data;
    }
    HashMap<ColorKey, int[]> index = new HashMap<>();
    ArrayList<ColorKey> order = new ArrayList<>();
    // One reused probe avoids a key per pixel. Its cached hash must be refreshed after each write,
    // and stored keys get a cloned array because the probe keeps changing.
    ColorKey probe = new ColorKey(new int[numC]);
    for (int i = 0; i < n; i++) {
      for (int c = 0; c < numC; c++) {
        probe.values[c] = data[c][i];
      }
      probe.rehash();
      int[] entry = index.get(probe);
      if (entry == null) {
        // Bails before anything is modified, so false really leaves the stream unchanged.
        if (order.size() >= maxColors) {
          return false;
        }
        ColorKey key = new ColorKey(probe.values.clone());
        key.rehash();
        // entry[0] is the palette index, set after sorting; entry[1] is the use count.
        entry = new int[]{0, 0};
        index.put(key, entry);
        order.add(key);
      }
      entry[1]++;
    }
    if (order.size() <= 1) {
      return false;
    }

    // Orders colours by luma; colours used more than four times sort by negated luma, so they come first.
    if (numC >= 3) {
      // luma reads three values, hence the numC >= 3 guard.
      order.sort((a, b) -> {
        float ay = luma(a.values);
        float by = luma(b.values);
        ay = index.get(a)[1] > 4 ? -ay : ay;
        by = index.get(b)[1] > 4 ? -by : by;
        return Float.compare(ay, by);
      });
    }

    int nbColors = order.size();
    ModularChannel pal = new ModularChannel(nbColors, numC, -1, -1);
    pal.data = new int[nbColors * numC];
    for (int k = 0; k < nbColors; k++) {
      ColorKey key = order.get(k);
      index.get(key)[0] = k;
      for (int c = 0; c < numC; c++) {
        // Palette layout is channel-major: row c holds channel c of all nbColors entries.
        pal.data[c * nbColors + k] = key.values[c];
      }
    }

    int[] indices = new int[n];
    for (int i = 0; i < n; i++) {
      for (int c = 0; c < numC; c++) {
        probe.values[c] = data[c][i];
      }
      probe.rehash();
      indices[i] = index.get(probe)[0];
    }
    ModularChannel replaced = withData(first, indices);
    // The numC channels collapse into one index channel. Prepending the palette shifts all
    // channels by one, and nbMeta++ keeps nbMeta pointing at the first image channel.
    channels.subList(beginC, beginC + numC).clear();
    channels.add(beginC, replaced);
    channels.addFirst(pal);
    stream.addPalette(beginC, numC, nbColors, 0, 0);
    stream.nbMeta++;
    return true;
  }

  /**
   * Weighted luma used by {@link #palette} to order a group's colours.
   */
  private static float luma(int[] v) {
    float y = 0.299f * v[0] + 0.587f * v[1] + 0.114f * v[2] + 0.1f;
    // The 0.1 bias lets v[3] still scale black, e.g. black with v[3]=255 gives 25.6.
    return v.length > 3 ? y * (1.0f + v[3]) : y;
  }

  /**
   * Channel-index-palettes (single-channel palette) the image channel {@code c} when its distinct-value count is at
   * most {@code maxColors}: the values are mapped to an index channel and a {@code 1 x N} palette is placed first.
   * Returns {@code false} (unchanged) when it has too many distinct values.
   */
  public static boolean channelPalette(ModularEncoder.Stream stream, int c, int maxColors) {
    if (maxColors <= 0) {
      return false;
    }
    ModularChannel channel = stream.channels.get(c);
    int[] data = channel.data;
    int n = channel.width * channel.height;
    if (n == 0) {
      return false;
    }
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int i = 0; i < n; i++) {
      min = Math.min(min, data[i]);
      max = Math.max(max, data[i]);
    }
    // Computed in long: MIN_VALUE..MAX_VALUE spans 2^32.
    long range = (long) max - min + 1;
    HashMap<Integer, Integer> lookup = new HashMap<>();
    int[] palette;
    // Ranges up to 65536 use a bitmap; wider ones use a TreeSet. Both yield an ascending palette.
    if (range <= (1 << 16)) {
      boolean[] used = new boolean[(int) range];
      int count = 0;
      for (int i = 0; i < n; i++) {
        if (!used[data[i] - min]) {
          used[data[i] - min] = true;
          // Stops before any change once the limit is passed.
          if (++count > maxColors) {
            return false;
          }
        }
      }
      palette = new int[count];
      int k = 0;
      for (int i = 0; i < range; i++) {
        if (used[i]) {
          palette[k] = i + min;
          lookup.put(palette[k], k);
          k++;
        }
      }
    } else {
      TreeSet<Integer> set = new TreeSet<>();
      for (int i = 0; i < n; i++) {
        if (set.add(data[i]) && set.size() > maxColors) {
          return false;
        }
      }
      palette = new int[set.size()];
      int k = 0;
      for (int v : set) {
        palette[k] = v;
        lookup.put(v, k++);
      }
    }

    int[] indices = new int[n];
    if (range <= (1 << 16)) {
      int[] table = new int[(int) range];
      for (int k = 0; k < palette.length; k++) {
        table[palette[k] - min] = k;
      }
      for (int i = 0; i < n; i++) {
        indices[i] = table[data[i] - min];
      }
    } else {
      for (int i = 0; i < n; i++) {
        indices[i] = lookup.get(data[i]);
      }
    }
    ModularChannel pal = new ModularChannel(palette.length, 1, -1, -1);
    pal.data = palette;
    // The index channel replaces c in place, then the prepended palette moves it to c + 1.
    stream.channels.set(c, withData(channel, indices));
    stream.channels.addFirst(pal);
    stream.addPalette(c, 1, palette.length, 0, 0);
    stream.nbMeta++;
    return true;
  }

  /**
   * Applies the palette transforms: a global palette over all image channels (or all but the last when there are
   * more than three), then per-channel index palettes over the remaining image channels. While {@code costCheck} is
   * {@code true} each step is kept only when the estimated cost does not rise; otherwise each transform is applied
   * whenever it succeeds.
   */
  public static void tryPalettes(ModularEncoder.Stream stream, int bitDepth, int paletteColors, double channelPercent,
                                 boolean costCheck) {
    List<ModularChannel> channels = stream.channels;
    int nbChans = channels.size() - stream.nbMeta;
    if (nbChans <= 0) {
      return;
    }
    ModularChannel image = channels.get(stream.nbMeta);
    double pixels = (double) image.width * image.height;
    // Without cost checks this is only a rough size (0.2 * bitDepth bits per sample) used for the
    // limit.
    double costBefore = costCheck ? estimateCost(stream) : pixels * 0.2 * bitDepth * nbChans;
    int didPalette = 0;

    if (paletteColors != 0) {
      // For 1000x1000, 8-bit, 3 channels: 4.8e6 * 0.0005 + 7812.5 + 128, giving a limit of 10340
      // unless paletteColors is lower.
      int limit = (int) Math.min(costBefore * 0.0005 + pixels / 128.0 + 128.0, paletteColors);
      if (nbChans > 1 && sameSize(stream, stream.nbMeta, nbChans)
          && tryTransform(stream, costCheck, costBefore, () -> palette(stream, stream.nbMeta, nbChans, limit))) {
        didPalette = 1;
      }
      // Falls back to all image channels except the last.
      if (didPalette == 0 && nbChans > 3 && sameSize(stream, stream.nbMeta, nbChans - 1)
          && tryTransform(stream, costCheck, costBefore, () -> palette(stream, stream.nbMeta, nbChans - 1, limit))) {
        didPalette = 1;
      }
    }

    // Per-channel index palettes on the channels left after the global palette, each limited to a share of the
    // channel's value range and compared against the cost estimated before this loop.
    if (channelPercent > 0) {
      // After a global palette, the single index channel at nbMeta is excluded.
      int remaining = channels.size() - stream.nbMeta - didPalette;
      if (remaining > 0 && (didPalette != 0 || !costCheck)) {
        costBefore = costCheck ? estimateCost(stream) : 0;
      }
      for (int i = didPalette; i < remaining + didPalette; i++) {
        // channelPalette increments nbMeta while prepending one channel, so nbMeta + i still
        // reaches the next image channel.
        int index = stream.nbMeta + i;
        if (index >= channels.size()) {
          return;
        }
        ModularChannel ch = channels.get(index);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int k = 0; k < ch.width * ch.height; k++) {
          min = Math.min(min, ch.data[k]);
          max = Math.max(max, ch.data[k]);
        }
        long colors = (long) max - min + 1;
        // For channelPercent 50 and values 0..255 this is 128, capped at pixels / 16.
        int limit = (int) Math.min(pixels / 16.0, channelPercent / 100.0 * colors);
        tryTransform(stream, costCheck, costBefore, () -> channelPalette(stream, index, limit));
      }
    }
  }

  /**
   * Whether {@code count} channels starting at {@code begin} all share one geometry, as the multi-channel palette needs.
   */
  private static boolean sameSize(ModularEncoder.Stream stream, int begin, int count) {
    ModularChannel first = stream.channels.get(begin);
    for (int i = begin + 1; i < begin + count; i++) {
      if (!stream.channels.get(i).sameGeometry(first)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs {@code transform} and keeps it unless {@code costCheck} is {@code true} and it raised the estimate over
   * {@code costBefore}; a rejected transform rolls back the channel list, meta count and the transform log.
   */
  private static boolean tryTransform(ModularEncoder.Stream stream, boolean costCheck, double costBefore,
                                      BooleanSupplier transform) {
    // Snapshots are taken before running; a transform returning false has changed nothing, so no
    // rollback is needed.
    ArrayList<ModularChannel> saved = new ArrayList<>(stream.channels);
    int savedMeta = stream.nbMeta;
    int savedTransforms = stream.transforms.size();
    if (!transform.getAsBoolean()) {
      return false;
    }
    // Equal cost counts as no rise, so the transform is kept.
    if (costCheck && estimateCost(stream) > costBefore) {
      restore(stream, saved);
      stream.nbMeta = savedMeta;
      while (stream.transforms.size() > savedTransforms) {
        stream.transforms.removeLast();
      }
      return false;
    }
    return true;
  }

  /**
   * Keys hash from a cached value: rehash must follow any change to values before a lookup or
   * insert. values is held, not copied.
   */
  private static final class ColorKey {
    final int[] values;
    int hash;

    ColorKey(int[] values) {
      this.values = values;
    }

    void rehash() {
      hash = Arrays.hashCode(values);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ColorKey k && Arrays.equals(values, k.values);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }
}
