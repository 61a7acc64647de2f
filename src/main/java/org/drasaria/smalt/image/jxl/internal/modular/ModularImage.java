package org.drasaria.smalt.image.jxl.internal.modular;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;
import org.drasaria.smalt.internal.limits.LimitChecks;

/**
 * A bitstream-level modular image: signalled descriptors, transforms and decode state.
 * A {@link ModularImage#read} call parses the headers and the MA tree; pixel data is
 * decoded via {@link ModularImage#decode}.
 */
public final class ModularImage {
  private final WpHeader wp;
  private final List<ModularTransform> transforms;
  private final MaTree tree;
  private final List<ModularChannel> channels;
  private final int nbMeta;
  private final int bitDepth;

  private ModularImage(WpHeader wp, List<ModularTransform> transforms, MaTree tree,
                       List<ModularChannel> channels, int nbMeta, int bitDepth) {
    this.wp = wp;
    this.transforms = transforms;
    this.tree = tree;
    this.channels = channels;
    this.nbMeta = nbMeta;
    this.bitDepth = bitDepth;
  }

  /**
   * Reads a modular sub-bitstream descriptor; {@code original} are the input channel
   * descriptors, {@code globalTree} an already-decoded global tree.
   * With {@code allocate=false} channel buffers stay unallocated until the streams decode.
   */
  public static ModularImage read(JxlBitReader br, List<ModularChannel> original, MaTree globalTree,
                                  int bitDepth, MediaLimits limits, boolean allocate) {
    return read(br, original, globalTree, bitDepth, limits, allocate, false);
  }

  /**
   * @param bounded for detached modular sub-bitstreams: their own MA tree is forbidden
   *                and their transform count may not exceed the channel count plus one.
   */
  public static ModularImage read(JxlBitReader br, List<ModularChannel> original, MaTree globalTree,
                                  int bitDepth, MediaLimits limits, boolean allocate, boolean bounded) {
    boolean useGlobal = br.readBool();
    if (bounded && !useGlobal) {
      throw ModularTransform.unbounded("a tree of its own");
    }
    WpHeader wp = WpHeader.read(br);
    int count = br.readU32(0, 0, 1, 0, 2, 4, 18, 8);
    // The cap is checked before the list is sized from count.
    if (count > 512) {
      throw new MediaException.Malformed("too many modular transforms: " + count);
    }
    if (bounded && count > original.size() + 1) {
      throw ModularTransform.unbounded(count + " transforms of " + original.size() + " channels");
    }
    ArrayList<ModularTransform> transforms = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      transforms.add(ModularTransform.read(br));
    }

    ArrayList<ModularChannel> channels = new ArrayList<>(original.size() + 4);
    for (ModularChannel channel : original) {
      channels.add(channel.copyInfo());
    }
    int nbMeta = 0;
    for (ModularTransform transform : transforms) {
      // Transforms apply in signalled order and reshape the channel list, with the meta-channel
      // count threaded through each one. Checking after every transform keeps the list from
      // growing past 65536 partway through.
      nbMeta = transform.applyForward(channels, nbMeta, bounded);
      if (channels.size() > 65536) {
        throw new MediaException.Malformed("too many modular channels");
      }
    }

    long samples = 0;
    for (ModularChannel channel : channels) {
      // Summed as long so large channels don't overflow int: 65536 × 65536 is 2^32.
      samples += (long) channel.width * channel.height;
    }
    // Four bytes are budgeted per sample, one int each.
    LimitChecks.checkAllocation(limits, samples * 4);

    MaTree tree;
    if (useGlobal) {
      if (globalTree == null) {
        throw new MediaException.Malformed("modular image uses a missing global tree");
      }
      tree = globalTree;
    } else {
      // The own tree's node budget scales with image size. For example, 100 samples allow 1124
      // nodes, and the budget never exceeds 2^20.
      tree = MaTree.read(br, Math.min(1024 + samples, 1 << 20));
    }

    if (allocate) {
      for (ModularChannel channel : channels) {
        channel.allocate();
      }
    }
    return new ModularImage(wp, transforms, tree, channels, nbMeta, bitDepth);
  }

  public List<ModularChannel> channels() {
    return channels;
  }

  /** Number of leading channels belonging to the global section at the given group dim. */
  public int globalPrefix(int groupDim) {
    int i = 0;
    for (; i < channels.size(); i++) {
      ModularChannel channel = channels.get(i);
      // Meta channels always belong to the prefix. It ends at the first later channel wider or
      // taller than groupDim.
      if (i >= nbMeta && (channel.width > groupDim || channel.height > groupDim)) break;
    }
    return i;
  }

  public void decode(JxlBitReader br, int streamIndex, int end) {
    decode(br, streamIndex, end, new MaTree.Pruned());
  }

  /** Decodes channels {@code [0, end)} reusing {@code pruned} as pruning scratch. */
  public void decode(JxlBitReader br, int streamIndex, int end, MaTree.Pruned pruned) {
    int distMultiplier = 0;
    for (int i = 0; i < end; i++) {
      distMultiplier = Math.max(distMultiplier, channels.get(i).width);
    }
    // A copy is used so the tree's shared decoder state is left untouched across streams.
    EntropyDecoder decoder = tree.decoder().copy();
    decoder.begin(br);
    int[][] prevBuffer = new int[end][];
    for (int i = 0; i < end; i++) {
      ModularChannel channel = channels.get(i);
      // Empty channels read no bits and get no buffer.
      if (channel.width == 0 || channel.height == 0) continue;
      channel.allocate();
      int prevCount = 0;
      // Walks backwards so the nearest non-empty channels of the same geometry come first.
      for (int j = i - 1; j >= 0; j--) {
        ModularChannel other = channels.get(j);
        if (other.width == 0 || other.height == 0) continue;
        if (other.sameGeometry(channel)) prevBuffer[prevCount++] = other.data;
      }
      tree.prune(i, streamIndex, prevCount, pruned);
      // Only the first pruned.maxPrev() channels, the nearest ones, are kept.
      int[][] prev = new int[Math.min(prevCount, pruned.maxPrev())][];
      System.arraycopy(prevBuffer, 0, prev, 0, prev.length);
      ChannelDecoder.decode(br, decoder, pruned, wp, channel.data, channel.width, channel.height,
              prev, distMultiplier);
    }
    decoder.checkFinalState();
  }

  /** Runs the inverse transforms (backwards) and returns the final channel descriptors. */
  public List<ModularChannel> finish() {
    // Runs in reverse signalled order, since each inverse undoes the forward step that was applied
    // last.
    for (int i = transforms.size() - 1; i >= 0; i--) {
      transforms.get(i).inverse(channels, bitDepth, wp);
    }
    for (ModularChannel channel : channels) {
      channel.allocate();
    }
    return channels;
  }
}
