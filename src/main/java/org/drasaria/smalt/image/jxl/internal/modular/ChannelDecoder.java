/*
 * Decodes one modular channel from entropy-coded residuals into a row-major array. decode picks a
 * path from the pruned tree. A single leaf with predictor 0 becomes plain tokens, or one repeated
 * value. A single unscaled gradient leaf takes a tight loop, and other single leaves except
 * predictor 6 use a fixed predictor. Everything else walks the tree for each sample. Every path
 * reads one residual per sample in raster order from the shared bit reader, and uses
 * already-written samples of the same array as neighbours.
 */
package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.Arrays;

import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;

final class ChannelDecoder {
  /**
   * Decodes one channel into {@code data} (row-major, {@code width * height}). {@code prev} holds the already-decoded
   * channels of the group, which feed the tree properties from index 16 on.
   */
  static void decode(JxlBitReader br, EntropyDecoder decoder, MaTree.Pruned tree, WpHeader wp, int[] data, int width,
                     int height, int[][] prev, int distMultiplier) {
    if (width == 0 || height == 0) {
      return;
    }
    if (tree.isLeaf()) {
      // In a leaf node, right holds the predictor id, left the entropy cluster, value the offset
      // and multiplier the residual scale, as decodeGeneral also reads them.
      int predictor = tree.right()[0];
      int cluster = tree.left()[0];
      int offset = tree.value()[0];
      int multiplier = tree.multiplier()[0];
      if (predictor == 0) {
        int token = decoder.singleToken(cluster);
        // A non-negative singleToken makes every sample the same value, so the whole channel is
        // filled without calling readUintClustered.
        if (token >= 0) {
          Arrays.fill(data, 0, width * height, MaTree.unpackSigned(token) * multiplier + offset);
          return;
        }
        for (int i = 0, n = width * height; i < n; i++) {
          data[i] = MaTree.unpackSigned(decoder.readUintClustered(br, cluster, distMultiplier)) * multiplier + offset;
        }
        return;
      }
      if (predictor == 5 && offset == 0 && multiplier == 1) {
        decodeGradient(br, decoder, cluster, data, width, height, distMultiplier);
        return;
      }
      // Predictor 6 needs the weighted predictor, which only decodeGeneral sets up, so such leaves
      // fall through to it.
      if (predictor != 6) {
        decodeSingleLeaf(br, decoder, predictor, cluster, offset, multiplier, data, width, height, distMultiplier);
        return;
      }
    }
    decodeGeneral(br, decoder, tree, wp, data, width, height, prev, distMultiplier);
  }

  /**
   * Fast path for a single leaf with the clamped gradient predictor, no offset and a multiplier of 1. The first row
   * predicts from the left, the first column from above, and every other sample from the clamped gradient.
   */
  private static void decodeGradient(JxlBitReader br, EntropyDecoder decoder, int cluster, int[] data, int width,
                                     int height, int distMultiplier) {
    int w = 0;
    for (int x = 0; x < width; ++x) {
      w += MaTree.unpackSigned(decoder.readUintClustered(br, cluster, distMultiplier));
      data[x] = w;
    }
    for (int y = 1; y < height; ++y) {
      int row = y * width;
      int up = row - width;
      // Each row restarts w from the first column, which predicts from the sample directly above.
      w = MaTree.unpackSigned(decoder.readUintClustered(br, cluster, distMultiplier)) + data[up];
      data[row] = w;
      for (int x = 1; x < width; ++x) {
        w = Predictors.gradient(data[up + x], w, data[up + x - 1])
            + MaTree.unpackSigned(decoder.readUintClustered(br, cluster, distMultiplier));
        data[row + x] = w;
      }
    }
  }

  /**
   * Decodes a single-leaf tree with a fixed, non-weighted predictor: every sample uses the same cluster, offset and
   * multiplier.
   */
  private static void decodeSingleLeaf(JxlBitReader br, EntropyDecoder decoder, int predictor, int cluster, int offset,
                                       int multiplier, int[] data, int width, int height, int distMultiplier) {
    for (int y = 0; y < height; ++y) {
      int row = y * width;
      for (int x = 0; x < width; ++x) {
        int i = row + x;
        // Missing neighbours fall back in a chain: w to the sample above, then 0; n and nw to w;
        // ne to n; nn to n; ww to w; nee to ne. At (0,0) every neighbour is 0.
        int w = x > 0 ? data[i - 1] : (y > 0 ? data[i - width] : 0);
        int n = y > 0 ? data[i - width] : w;
        int nw = x > 0 && y > 0 ? data[i - width - 1] : w;
        int ne = y > 0 && x + 1 < width ? data[i - width + 1] : n;
        int nn = y > 1 ? data[i - 2 * width] : n;
        int ww = x > 1 ? data[i - 2] : w;
        int nee = y > 0 && x + 2 < width ? data[i - width + 2] : ne;
        int pred = Predictors.predict(predictor, n, w, nw, ne, nn, ww, nee);
        int residual = MaTree.unpackSigned(decoder.readUintClustered(br, cluster, distMultiplier));
        data[i] = residual * multiplier + offset + pred;
      }
    }
  }

  private static void decodeGeneral(JxlBitReader br, EntropyDecoder decoder, MaTree.Pruned tree, WpHeader wp,
                                    int[] data, int width, int height, int[][] prev, int distMultiplier) {
    int[] property = tree.property();
    int[] value = tree.value();
    int[] left = tree.left();
    int[] right = tree.right();
    int[] multiplier = tree.multiplier();
    // The tree may name more previous channels than the group supplies; props is sized from the
    // tree, so properties for absent channels stay 0.
    int maxPrev = Math.min(tree.maxPrev(), prev.length);
    int[] props = new int[16 + 4 * Math.max(tree.maxPrev(), 0)];
    WeightedPredictor weighted = tree.usesWeighted() ? new WeightedPredictor(wp, width) : null;
    boolean lookup = tree.gradientLookup();
    for (int y = 0; y < height; ++y) {
      int row = y * width;
      // Resetting prevGrad at each row start makes property 8 equal w at x = 0.
      int prevGrad = 0;
      props[2] = y;
      for (int x = 0; x < width; ++x) {
        int i = row + x;
        int w = x > 0 ? data[i - 1] : (y > 0 ? data[i - width] : 0);
        int n = y > 0 ? data[i - width] : w;
        int nw = x > 0 && y > 0 ? data[i - width - 1] : w;
        int ne = y > 0 && x + 1 < width ? data[i - width + 1] : n;
        int nn = y > 1 ? data[i - 2 * width] : n;
        int ww = x > 1 ? data[i - 2] : w;
        int nee = y > 0 && x + 2 < width ? data[i - width + 2] : ne;
        if (weighted != null) {
          weighted.predict(n, nw, ne, w, nn);
          // props[15] is only written when the weighted predictor runs; otherwise it keeps its
          // initial 0.
          props[15] = weighted.maxError;
        }
        int grad = w - nw + n;
        props[3] = x;
        props[4] = Math.abs(n);
        props[5] = Math.abs(w);
        props[6] = n;
        props[7] = w;
        props[8] = w - prevGrad;
        props[9] = lookup ? Predictors.lookupGradient(n, w, nw) : grad;
        props[10] = w - nw;
        props[11] = nw - n;
        props[12] = n - ne;
        props[13] = n - nn;
        props[14] = w - ww;
        for (int k = 0; k < maxPrev; ++k) {
          int[] channel = prev[k];
          int c = channel[i];
          int g;
          // g is a clamped-gradient guess of the previous channel at this position, with the same
          // edge rules as decodeGradient. Properties base+2 and base+3 hold how far that channel
          // strayed from it, with the absolute difference taken in long before the cast.
          if (x == 0 && y == 0) {
            g = 0;
          } else if (x == 0) {
            g = channel[i - width];
          } else if (y == 0) {
            g = channel[i - 1];
          } else {
            g = Predictors.gradient(channel[i - width], channel[i - 1], channel[i - width - 1]);
          }
          int base = 16 + 4 * k;
          props[base] = Math.abs(c);
          props[base + 1] = c;
          props[base + 2] = (int) Math.abs((long) c - g);
          props[base + 3] = c - g;
        }
        int node = 0;
        // A negative property marks a leaf. A property above the node's threshold goes left: with
        // threshold 0 and props[p] = 3, node becomes left[node].
        while (property[node] >= 0) {
          int v;
          int p = property[node];
          v = p < props.length ? props[p] : 0;
          node = v > value[node] ? left[node] : right[node];
        }
        // The weighted prediction is in eighths and is rounded here: 13 gives (13 + 3) >> 3 = 2.
        int pred = right[node] == 6 ? (int) ((weighted.prediction + 3L) >> 3) :
            Predictors.predict(right[node], n, w, nw, ne, nn, ww, nee);
        int residual = MaTree.unpackSigned(decoder.readUintClustered(br, left[node], distMultiplier));
        int sample = residual * multiplier[node] + value[node] + pred;
        data[i] = sample;
        // The decoded sample must be recorded before the next position so the weighted predictor's
        // error state matches it.
        if (weighted != null) {
          weighted.record(sample);
        }
        // The next sample's property 8 is its w minus this sample's grad.
        prevGrad = grad;
      }
    }
  }
}
