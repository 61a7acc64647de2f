package org.drasaria.smalt.image.jxl.internal.vardct;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularImage;

/**
 * blocks is row-major, blockWidth 8x8 cells per row. xFromY and bFromY are row-major with cflWidth
 * entries per row.
 */
public record HfMetadata(
	int[] xFromY,
	int[] bFromY,
	int cflWidth,
	int[] blocks,
	int blockWidth,
	int blockHeight,
	float[] epfSigma
) {
	/**
	 * Decodes the HF metadata of one LF group (a Modular image covering this group).
	 * Variable-DCT layout: {@code blocks[i] == 0} not covered, {@code -1} covered by a block that
	 * starts elsewhere, otherwise the low 8 bits are the transform type plus one and the higher bits
	 * the HF multiplier.
	 */
	public static HfMetadata read(JxlBitReader br, FrameHeader frame, int group,
		int width, int height, int globalScale, int bitDepth, MaTree globalTree, MediaLimits limits) {
		int w8 = (width + 7) / 8, h8 = (height + 7) / 8;
		boolean hj = false, vj = false;
		// Upsampling modes 1 and 2 force an even block width; modes 1 and 3 force an even height.
		for (int m : frame.jpegUpsampling) {
			hj |= m == 1 || m == 2;
			vj |= m == 1 || m == 3;
		}
		// Rounds up to even. Example: 5 blocks become 6.
		if (hj) w8 = (w8 + 1) / 2 * 2;
		if (vj) h8 = (h8 + 1) / 2 * 2;
		// Bits needed for the block count; none when there is a single 8x8 block.
		int bits = 32 - Integer.numberOfLeadingZeros(w8 * h8 - 1);
		// With 64 cells, 63 needs 6 bits, so 1 to 64 blocks can be signalled.
		if (w8 * h8 == 1) {
			bits = 0;
		}
		int numBlocks = 1 + br.readBits(bits);
		// One colour-correlation value per 64x64 pixel tile. Example: width 100 gives 2.
		int cfl = (width + 63) / 64, cflH = (height + 63) / 64;

		ArrayList<ModularChannel> out = new ArrayList<>(4);
		out.add(new ModularChannel(cfl, cflH, 0, 0)); // x_from_y
		out.add(new ModularChannel(cfl, cflH, 0, 0)); // b_from_y
		// Row 0 holds the transform type, row 1 the HF multiplier minus one, one column per block.
		out.add(new ModularChannel(numBlocks, 2, 0, 0)); // block_info
		out.add(new ModularChannel(w8, h8, 0, 0)); // sharpness
		ModularImage modular = ModularImage.read(br, out, globalTree, bitDepth, limits, true);
		int maxStream = modular.channels().size();
		modular.decode(br, 1 + 2 * frame.numLfGroups() + group, maxStream);
		List<ModularChannel> decoded = modular.finish();
		int[] xFromY = decoded.get(0).data;
		int[] bFromY = decoded.get(1).data;
		int[] blockInfo = decoded.get(2).data;
		int blockWidth = decoded.get(2).width;
		int[] sharpness = decoded.get(3).data;

		int[] blocks = new int[w8 * h8];
		float[] epfSigma = null;
		FrameHeader.EpfParams epf = frame.epf;
		float base = 0f;
		if (epf != null) {
			epfSigma = new float[w8 * h8];
			// Each block's sigma is this base divided by its HF multiplier, then scaled by the
			// sharpness table.
			base = epf.quantMul() * 65536.0f / globalScale;
		}

		int idx = 0;
		for (int y = 0; y < h8; y++) {
			for (int x = 0; x < w8; x++) {
				// Cells already claimed by an earlier, larger block are skipped. Blocks are read
				// in raster order of their top-left cell.
				if (blocks[y * w8 + x] != 0) {
					continue;
				}
				if (idx >= blockWidth) {
					throw new MediaException.Malformed("varblocks do not fill the LF group");
				}
				int raw = blockInfo[idx];
				if (raw < 0 || raw >= 27) {
					throw new MediaException.Malformed("invalid transform type " + raw);
				}
				int mul = blockInfo[blockWidth + idx] + 1;
				if (mul <= 0 || mul > 1 << 23) {
					throw new MediaException.Malformed("invalid HF multiplier " + mul);
				}
				int bw = TransformType.width(raw), bh = TransformType.height(raw);
				// No block may cross a 32-cell (256-pixel) boundary.
				if (x % 32 + bw > 32 || y % 32 + bh > 32) {
					throw new MediaException.Malformed("varblock across a group border");
				}
				if (x + bw > w8 || y + bh > h8) {
					throw new MediaException.Malformed("varblock outside its LF group");
				}
				float localSigma = epf == null ? 0.0f : base / mul;
				for (int dy = 0; dy < bh; dy++) {
					for (int dx = 0; dx < bw; dx++) {
						int at = (y + dy) * w8 + x + dx;
						if (blocks[at] != 0) {
							throw new MediaException.Malformed("overlapping varblocks");
						}
						// Only the top-left cell stores the type plus one (1 to 27) and the
						// multiplier shifted by 8. The rest of the block is marked -1.
						blocks[at] = dx == 0 && dy == 0 ? (raw + 1) | (mul << 8) : -1;
						if (epfSigma != null) {
							int sharp = sharpness[at];
							// Sharpness indexes the 8-entry sharpness table.
							if (sharp < 0 || sharp >= 8) {
								throw new MediaException.Malformed("invalid EPF sharpness " + sharp);
							}
							epfSigma[at] = localSigma * epf.sharpLut()[sharp];
						}
					}
				}
				idx++;
				// Skips the remaining columns of this block; the loop adds the final 1.
				x += bw - 1;
			}
		}
		return new HfMetadata(xFromY, bFromY, cfl, blocks, w8, h8, epfSigma);
	}

	/** Whether an entry is the top-left of a stored block (rather than 0 or continuation -1). */
	public static boolean isData(int entry) {
		// Zero means not covered and -1 means a continuation cell, so only the top-left cell
		// counts.
		return entry > 0;
	}

	/** Transform type of a block's top-left entry. */
	public static int type(int entry) {
		return (entry & 0xFF) - 1;
	}

	/** HF multiplier of a block's top-left entry. */
	public static int hfMul(int entry) {
		// Unsigned shift, so the low 8 type bits are dropped without sign extension.
		return entry >>> 8;
	}
}
