package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.image.jxl.internal.modular.ForwardTransforms;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularEncoder;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Modular frame: channels encoded through the shared MA-tree {@code ModularEncoder}, with palette and channel-RCT
 * tries.
 */
final class ModularFrameEncoder {

	/** Property-decision order. */
	private static final int[] PROPERTY_ORDER = {0, 1, 15, 9, 10, 11, 12, 13, 14, 2, 3, 4, 5, 6, 7, 8};

	/**
	 * Encoded frame as bit sections: LF global (modular global stream), empty LF group sections, an empty HF global
	 * section, then one section per group.
	 */
	static List<JxlBitWriter> encode(List<ModularChannel> input, int colorChannels, int bitDepth, int effort,
									 int logGroupDim) {
		int width = input.get(0).width;
		int height = input.get(0).height;
		// Group side in pixels; for example, logGroupDim 1 gives 256, so a 1000x600 image has 4 *
		// 3 = 12 groups.
		int groupDim = 128 << logGroupDim;
		int numGroups = ceilDiv(width, groupDim) * ceilDiv(height, groupDim);
		// An LF group spans 8x8 groups; at groupDim 256 that is 2048 pixels, so the same 1000x600
		// image has one LF group.
		int numLFGroups = ceilDiv(width, 8 * groupDim) * ceilDiv(height, 8 * groupDim);
		Prepared p = prepare(input, colorChannels, bitDepth, effort, groupDim, numLFGroups);
		// The pixel-times-channel product is formed in long so that large images do not overflow
		// int before nodeLimit sees it.
		int maxNodes = (int) MaTree.nodeLimit((long) width * height * input.size(), numGroups, input.size(), true);
		ModularEncoder.TreeSettings settings =
				treeSettings(effort, p.streams().size(), 0, maxNodes);
		ModularEncoder enc = ModularEncoder.encode(p.streams(), List.of(settings), EntropyEncoder.Params.forEffort(effort, true));
		List<JxlBitWriter> sections = new ArrayList<>();
		JxlBitWriter lfGlobal = new JxlBitWriter(1024);
		lfGlobal.writeBool(true); // all_default
		enc.writeGlobal(lfGlobal);
		enc.writeStream(p.global(), lfGlobal);
		sections.add(lfGlobal);
		// Section positions are fixed: LF global at 0, LF groups at 1..numLFGroups, HF global
		// next, so group g lands at index numLFGroups + 2 + g.
		for (int i = 0; i < numLFGroups; i++)
			sections.add(new JxlBitWriter(16)); // empty LF group streams
		sections.add(new JxlBitWriter(16)); // empty HF global section
		for (int g = 0; g < numGroups; g++) {
			JxlBitWriter b = new JxlBitWriter(1024);
			// A group with no stream still adds a section, left empty, so the indexes above hold.
			p.writeGroup(enc, g, b);
			sections.add(b);
		}
		return sections;
	}

	/** A prepared (transformed) frame: one global stream plus per-group member streams (null → empty section). */
	record Prepared(ModularEncoder.Stream global, ModularEncoder.Stream[] groups) {
		/**
		 * The global stream comes first and null groups are skipped, so a list index is not a
		 * group index.
		 */
		List<ModularEncoder.Stream> streams() {
			List<ModularEncoder.Stream> all = new ArrayList<>();
			all.add(global);
			for (ModularEncoder.Stream g : groups)
				if (g != null) all.add(g);
			return all;
		}

		void writeGroup(ModularEncoder enc, int g, JxlBitWriter b) {
			if (groups[g] != null) enc.writeStream(groups[g], b);
		}
	}

	/** Applies the effort-gated transforms (global palettes + channel RCT) and the per-group split. */
	static Prepared prepare(List<ModularChannel> input, int colorChannels, int bitDepth, int effort, int groupDim, int numLFGroups) {
		int width = input.get(0).width;
		int height = input.get(0).height;
		int groupsX = ceilDiv(width, groupDim);
		int groupsY = ceilDiv(height, groupDim);
		int numGroups = groupsX * groupsY;
		// A channel percent of 0 below effort 2 is passed as-is; the palette call is made at every
		// effort.
		double channelPercent = effort >= 2 ? 95.0 : 0.0;
		boolean costCheck = effort >= 8;
		ModularEncoder.Stream global = new ModularEncoder.Stream(0, input);
		global.bitDepth(bitDepth);
		ForwardTransforms.tryPalettes(global, bitDepth, 1024, channelPercent, costCheck);
		int nonMeta = global.channels().size() - global.nbMeta();
		// The fixed RCT runs only at effort 4 or lower, on three colour channels of equal size and
		// shifts after the meta channels.
		if (colorChannels == 3 && nonMeta >= 3 && effort <= 4 && sameSize(global, global.nbMeta(), 3))
			ForwardTransforms.rct(global, global.nbMeta(), 6);
		// number of RCT candidates searched, by effort
		int rctTries = switch (effort) {
			case 5 -> 4;
			case 6 -> 5;
			case 7 -> 7;
			case 8 -> 9;
			case 9, 10 -> 19;
			default -> 0;
		};
		ModularEncoder.Stream[] gs = new ModularEncoder.Stream[numGroups];
		// With a single group, every channel stays in the global stream and all group slots stay
		// null, so groups are written as empty sections.
		if (numGroups == 1) {
			if (colorChannels == 3 && global.channels().size() - global.nbMeta() >= 3 && sameSize(global, global.nbMeta(), 3))
				ForwardTransforms.searchRct(global, global.nbMeta(), rctTries);
			return new Prepared(global, gs);
		}
		// channels before the first non-meta channel larger than a group stay global; the rest split into group streams
		List<ModularChannel> all = global.channels();
		// Stays all.size() when no channel exceeds a group; every group then collects nothing and
		// its slot stays null.
		int firstGrouped = all.size();
		for (int i = 0; i < all.size(); i++) {
			ModularChannel c = all.get(i);
			if (i >= global.nbMeta() && (c.width > groupDim || c.height > groupDim)) {
				firstGrouped = i;
				break;
			}
		}
		// Past this point the global stream codes only the channels before firstGrouped; the rest
		// go to group streams.
		global.codeOnly(firstGrouped);
		// Effectively final copy for use inside the lambda.
		int f = firstGrouped;
		ParallelBands.run(numGroups, g -> {
			int gx = g % groupsX, gy = g / groupsX;
			List<ModularChannel> gch = new ArrayList<>();
			for (int i = f; i < all.size(); i++) {
				ModularChannel c = all.get(i);
				// Tiles shrink with the channel's shift; at groupDim 256 and hshift 1, group gx
				// covers 128 columns starting at gx * 128.
				int gw = groupDim >> c.hshift;
				int gh = groupDim >> c.vshift;
				int x0 = gx * gw;
				int y0 = gy * gh;
				// A subsampled or smaller channel can end before this group's origin, so it adds
				// no tile here.
				if (x0 >= c.width || y0 >= c.height) continue;
				int w = Math.min(gw, c.width - x0);
				int h = Math.min(gh, c.height - y0);
				ModularChannel cut = new ModularChannel(w, h, c.hshift, c.vshift);
				cut.data = new int[w * h];
				for (int y = 0; y < h; y++)
					System.arraycopy(c.data, (y0 + y) * c.width + x0, cut.data, y * w, w);
				gch.add(cut);
			}
			if (gch.isEmpty()) return;
			// Each group gets its own stream id offset by g; with one LF group, group 0 has id 21.
			ModularEncoder.Stream st = new ModularEncoder.Stream(1 + 3 * numLFGroups + 1 + 16 + g, gch);
			st.bitDepth(bitDepth);
			if (effort >= 5) ForwardTransforms.tryPalettes(st, bitDepth, 1024, 80.0, costCheck);
			// The per-group RCT search runs only when no non-meta channel stayed global, so the
			// first three grouped channels are the colour ones.
			if (colorChannels == 3 && f == global.nbMeta() && st.channels().size() - st.nbMeta() >= 3 && sameSize(st, st.nbMeta(), 3))
				ForwardTransforms.searchRct(st, st.nbMeta(), rctTries);
			// Each task writes only slot g, so no two tasks share a slot.
			gs[g] = st;
		});
		return new Prepared(global, gs);
	}

	/** True when {@code count} consecutive channels from {@code begin} share one size and shifts. */
	private static boolean sameSize(ModularEncoder.Stream s, int begin, int count) {
		List<ModularChannel> ch = s.channels();
		// Too few channels gives false instead of an index error.
		if (begin + count > ch.size()) return false;
		ModularChannel ref = ch.get(begin);
		for (int i = begin + 1; i < begin + count; i++) {
			ModularChannel c = ch.get(i);
			if (c.width != ref.width || c.height != ref.height
					|| c.hshift != ref.hshift || c.vshift != ref.vshift)
				return false;
		}
		return true;
	}

	/** MA-context tree settings scaled to the effort and stream count. */
	static ModularEncoder.TreeSettings treeSettings(int effort, int numStreams, int firstStream, int maxNodes) {
		if (effort <= 2)
			return ModularEncoder.TreeSettings.fixed(firstStream, 2);
		if (effort == 3)
			return ModularEncoder.TreeSettings.fixed(firstStream, 3);
		// For example, effort 7 gives t = 3 and a node threshold of 82 + 42 = 124.
		int t = 10 - effort; // tree tier: 6 at e4 ... 0 at e10
		// with few streams below e9, property 1 is left out
		List<Integer> order = new ArrayList<>();
		for (int p : PROPERTY_ORDER) order.add(p);
		// The cast makes remove drop the value 1, not the element at index 1.
		if (numStreams < 30 && effort < 9) order.remove((Integer) 1);
		int nprops, maxPropertyValues;
		switch (effort) {
			case 4 -> { nprops = 3; maxPropertyValues = 16; }
			case 5 -> { nprops = 4; maxPropertyValues = 24; }
			case 6 -> { nprops = 5; maxPropertyValues = 32; }
			case 7 -> { nprops = 7; maxPropertyValues = 48; }
			case 8 -> { nprops = 10; maxPropertyValues = 96; }
			case 9, 10 -> { nprops = order.size(); maxPropertyValues = 256; } // all properties
			default -> { nprops = 3; maxPropertyValues = 16; }
		}
		// Clamped because order can hold 15 entries after property 1 is removed.
		int[] props = new int[Math.min(nprops, order.size())];
		for (int i = 0; i < props.length; i++) props[i] = order.get(i);
		// predictor candidates: all 14 at e10 (0<->6 and 1<->5 swapped to the front), otherwise {6, 5}
		int[] predictors;
		if (effort >= 10) {
			predictors = new int[14];
			for (int i = 0; i < 14; i++)
				predictors[i] = i;
			// The swaps keep all 14 predictors distinct, with 6 and 5 first.
			predictors[0] = 6;
			predictors[6] = 0;
			predictors[1] = 5;
			predictors[5] = 1;
		} else
			predictors = new int[]{6, 5};
		return new ModularEncoder.TreeSettings(firstStream,
				0,
				predictors, props, maxPropertyValues,
				82 + 14 * t,
				0.5f, 1.01f, maxNodes);
	}

	static int ceilDiv(int a, int b) {
		return (a + b - 1) / b;
	}
}
