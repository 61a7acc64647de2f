/*
 * Turns the header bundles of a JPEG XL codestream into bits on a JxlBitWriter. writeImageHeader
 * emits the size, the optional metadata fields, bit depth, extra channels and colour encoding,
 * while writeFrameHeader and writeToc emit the per-frame fields that come before the section data.
 * Every field is written in the order a decoder reads it, and most groups are guarded by a flag or
 * an earlier field, so each value written must agree with the conditions the reader evaluates. The
 * methods keep no state; writeSize, writeBitDepth, writeName and writeColorEncoding are shared
 * pieces called from the bundle writers.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.nio.charset.StandardCharsets;

import org.drasaria.smalt.image.jxl.internal.header.BitDepth;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;

/// Serializes the ImageHeader, ColorEncoding and frame header bundles and the frame TOC.
public final class HeaderWriter {
	public static void writeImageHeader(JxlBitWriter w, ImageHeader h) {
		w.write(16, 0x0AFF); // codestream marker
		writeSize(w, h.width(), h.height());
		// When every field equals its default, one true bit replaces the whole metadata body, and
		// a decoder reading it skips straight to the transform-data bit, so these conditions must
		// match the defaults exactly.
		boolean allDefault = h.orientation() == 1
			&& h.intrinsicWidth() == 0 && h.previewWidth() == 0 && h.animation() == null
			&& isDefaultTone(h.toneMapping())
			&& !h.bitDepth().floatSample() && h.bitDepth().bitsPerSample() == 8 && h.modular16Bit()
			&& h.extraChannels().isEmpty() && h.xybEncoded()
			&& isSrgb(h.colorEncoding());
		w.writeBool(allDefault);
		if (!allDefault) {
			// The extra group covers orientation, intrinsic and preview sizes and animation;
			// non-default tone mapping also sets it, because the tone-mapping fields further down
			// are written only inside this group.
			boolean extra = h.orientation() != 1 || h.intrinsicWidth() != 0 || h.previewWidth() != 0
				|| h.animation() != null || !isDefaultTone(h.toneMapping());
			w.writeBool(extra);
			if (extra) {
				// Orientation is stored minus one in three bits, so it must lie between 1 and 8.
				w.write(3, h.orientation() - 1);
				w.writeBool(h.intrinsicWidth() != 0);
				if (h.intrinsicWidth() != 0) {
					writeSize(w, h.intrinsicWidth(), h.intrinsicHeight());
				}
				w.writeBool(h.previewWidth() != 0);
				if (h.previewWidth() != 0) {
					writePreviewSize(w, h.previewWidth(), h.previewHeight());
				}
				w.writeBool(h.animation() != null);
				if (h.animation() != null) {
					ImageHeader.Animation a = h.animation();
					w.writeU32(a.tpsNumerator(), 100, 0, 1000, 0, 1, 10, 1, 30);
					w.writeU32(a.tpsDenominator(), 1, 0, 1001, 0, 1, 8, 1, 10);
					w.writeU32(a.numLoops(), 0, 0, 0, 3, 0, 16, 0, 32);
					w.writeBool(a.haveTimecodes());
				}
			}
			writeBitDepth(w, h.bitDepth());
			w.writeBool(h.modular16Bit());
			w.writeU32(h.extraChannels().size(), 0, 0, 1, 0, 2, 4, 1, 12);
			for (ExtraChannelInfo ch : h.extraChannels()) {
				writeExtraChannel(w, ch);
			}
			w.writeBool(h.xybEncoded());
			writeColorEncoding(w, h.colorEncoding());
			if (extra) {
				ImageHeader.ToneMapping tm = h.toneMapping();
				boolean defaultTone = isDefaultTone(tm);
				w.writeBool(defaultTone);
				if (!defaultTone) {
					w.writeF16(tm.intensityTarget());
					w.writeF16(tm.minNits());
					w.writeBool(tm.relativeToMaxDisplay());
					w.writeF16(tm.linearBelow());
				}
			}
			w.writeU64(0); // no metadata extensions
		}
		w.writeBool(true); // default transform data
	}

	private static boolean isDefaultTone(ImageHeader.ToneMapping tm) {
		return tm.intensityTarget() == 255f && tm.minNits() == 0f
			&& !tm.relativeToMaxDisplay() && tm.linearBelow() == 0f;
	}

	private static boolean isSrgb(ColorEncoding c) {
		return !c.wantIcc() && c.colorSpace() == 0
			&& c.whitePoint() == 1 && c.primaries() == 1
			&& c.transfer() == 13 && c.renderingIntent() == 1;
	}

	static void writeSize(JxlBitWriter w, int width, int height) {
		// A ratio code of 0 means the width is stored explicitly; any other code lets the decoder
		// derive the width from the height. For 1920x1080, ratioOf gives 5 (1080*16/9 = 1920), and
		// since 1080 exceeds 256 the size is not small: the height goes out as U32, then the 3-bit
		// ratio, and no width.
		int ratio = ratioOf(width, height);
		// Small sizes store height/8 - 1 in five bits, so they need multiples of 8 from 8 to 256;
		// the width must meet the same limits only when it is written, that is when the ratio is
		// 0. For 64x64, ratio 1 matches and the height is written as 7.
		boolean small = height % 8 == 0 && height >= 8 && height <= 256
			&& (ratio != 0 || ((width % 8 == 0 && width >= 8 && width <= 256)));
		w.writeBool(small);
		if (small) {
			w.write(5, height / 8 - 1);
		} else {
			w.writeU32(height, 1, 9, 1, 13, 1, 18, 1, 30);
		}
		w.write(3, ratio);
		if (ratio == 0) {
			if (small) {
				w.write(5, width / 8 - 1);
			} else {
				w.writeU32(width, 1, 9, 1, 13, 1, 18, 1, 30);
			}
		}
	}

	private static int ratioOf(int width, int height) {
		// Candidate widths for codes 1 to 7 are truncated by integer division, so the width must
		// equal the truncated product; index 0 is never compared. Height 100 gives 120 for code 2.
		// Long arithmetic keeps height*16 from overflowing.
		long[] w = {0, height, (long) height * 12 / 10, (long) height * 4 / 3, (long) height * 3 / 2,
			(long) height * 16 / 9, (long) height * 5 / 4, (long) height * 2};
		for (int r = 1; r < 8; r++) {
			if (w[r] == width) {
				return r;
			}
		}
		return 0;
	}

	private static void writePreviewSize(JxlBitWriter w, int width, int height) {
		// One flag covers both preview dimensions: when both are multiples of 8 they are stored
		// divided by 8 with their own U32 choices, otherwise they are stored as they are.
		boolean div8 = height % 8 == 0 && width % 8 == 0;
		w.writeBool(div8);
		if (div8) {
			w.writeU32(height / 8, 16, 0, 32, 0, 1, 5, 33, 9);
		} else {
			w.writeU32(height, 1, 6, 65, 8, 321, 10, 1345, 12);
		}
		int ratio = ratioOf(width, height);
		w.write(3, ratio);
		if (ratio == 0) {
			if (div8) {
				w.writeU32(width / 8, 16, 0, 32, 0, 1, 5, 33, 9);
			} else {
				w.writeU32(width, 1, 6, 65, 8, 321, 10, 1345, 12);
			}
		}
	}

	static void writeBitDepth(JxlBitWriter w, BitDepth d) {
		w.writeBool(d.floatSample());
		if (d.floatSample()) {
			w.writeU32(d.bitsPerSample(), 32, 0, 16, 0, 24, 0, 1, 6);
			// Float samples also carry the exponent bit count minus one in four bits, so expBits
			// must lie between 1 and 16.
			w.write(4, d.expBits() - 1);
		} else {
			w.writeU32(d.bitsPerSample(), 8, 0, 10, 0, 12, 0, 1, 6);
		}
	}

	static void writeExtraChannel(JxlBitWriter w, ExtraChannelInfo c) {
		// A type 0 channel with 8 integer bits, no dim shift, an empty name and no association
		// costs one bit and nothing else.
		boolean defaultAlpha = c.type() == 0 && !c.bitDepth().floatSample()
			&& c.bitDepth().bitsPerSample() == 8 && c.dimShift() == 0 && c.name().isEmpty()
			&& !c.alphaAssociated();
		w.writeBool(defaultAlpha);
		if (defaultAlpha) {
			return;
		}
		w.writeEnum(c.type());
		writeBitDepth(w, c.bitDepth());
		w.writeU32(c.dimShift(), 0, 0, 3, 0, 4, 0, 1, 3);
		writeName(w, c.name());
		// Only types 0, 2 and 5 carry a type-specific field; type 2 writes four half floats from
		// spotColor, so that array needs at least four entries.
		switch (c.type()) {
			case 0 -> w.writeBool(c.alphaAssociated());
			case 2 -> {
				for (int i = 0; i < 4; i++) {
					w.writeF16(c.spotColor()[i]);
				}
			}
			case 5 -> w.writeU32(c.cfaChannel(), 1, 0, 0, 2, 3, 4, 19, 8);
			default -> {
			}
		}
	}

	static void writeName(JxlBitWriter w, String name) {
		// The length counts UTF-8 bytes, not characters, and each byte follows in eight bits.
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		w.writeU32(bytes.length, 0, 0, 0, 4, 16, 5, 48, 10);
		for (byte b : bytes) {
			w.write(8, b & 0xFF);
		}
	}

	public static void writeColorEncoding(JxlBitWriter w, ColorEncoding c) {
		boolean allDefault = isSrgb(c);
		w.writeBool(allDefault);
		if (allDefault) {
			return;
		}
		// With an ICC profile, only this flag and the colour space are written; the enumerated
		// fields below are left out.
		w.writeBool(c.wantIcc());
		w.writeEnum(c.colorSpace());
		if (c.wantIcc()) {
			return;
		}
		// Colour space 2 writes neither white point nor primaries, and colour space 1 writes a
		// white point but no primaries; a value of 2 in either field adds its custom xy pairs.
		if (c.colorSpace() != 2) {
			w.writeEnum(c.whitePoint());
			if (c.whitePoint() == 2) {
				writeCustomXy(w, c.white()[0], c.white()[1]);
			}
		}
		if (c.colorSpace() != 2 && c.colorSpace() != 1) {
			w.writeEnum(c.primaries());
			if (c.primaries() == 2) {
				// customPrimaries holds three x,y pairs in order, six doubles in all.
				double[] p = c.customPrimaries();
				for (int i = 0; i < 3; i++) {
					writeCustomXy(w, p[2 * i], p[2 * i + 1]);
				}
			}
		}
		// Transfer 0 means an explicit 24-bit gamma replaces the transfer enum.
		// Color space 2 implies its transfer function, so neither is written.
		if (c.colorSpace() != 2) {
			boolean haveGamma = c.transfer() == 0;
			w.writeBool(haveGamma);
			if (haveGamma) {
				w.write(24, c.gamma());
			} else {
				w.writeEnum(c.transfer());
			}
		}
		w.writeEnum(c.renderingIntent());
	}

	private static void writeCustomXy(JxlBitWriter w, double x, double y) {
		// Coordinates are scaled by one million and rounded before packSigned, so x = 0.3127
		// becomes 312700.
		w.writeU32(Tokens.packSigned((int) Math.round(x * 1_000_000)), 0, 19, 0x80000, 19, 0x100000, 20, 0x200000, 21);
		w.writeU32(Tokens.packSigned((int) Math.round(y * 1_000_000)), 0, 19, 0x80000, 19, 0x100000, 20, 0x200000, 21);
	}

	/// Frame header fields. Each field group is guarded by the active flags and encoding.
	public static final class Frame {
		public int frameType;
		public boolean modular;
		public long flags;
		public boolean doYCbCr;
		public int[] jpegUpsampling = new int[3];
		public int upsampling = 1;
		/**
		 * When null, every extra channel is written with upsampling 1; otherwise it needs one
		 * entry per extra channel of the image.
		 */
		public int[] ecUpsampling;
		public int groupSizeShift = 1;
		public int xQmScale = 3;
		public int bQmScale = 2;
		public int numPasses = 1;
		/**
		 * passShift needs numPasses - 1 entries, and lastPass must have as many entries as
		 * downsample, because only the length of downsample is written as the shared count.
		 */
		public int[] passShift = new int[0];
		public int[] downsample = new int[0];
		public int[] lastPass = new int[0];
		public int lfLevel = 1;
		public boolean haveCrop;
		public int x0;
		public int y0;
		public int width;
		public int height;
		public int blendMode;
		public int blendSource;
		public int blendAlpha;
		public boolean blendClamp;
		/**
		 * When null, each extra channel reuses blendMode.
		 */
		public int[] ecBlendMode;
		public int duration;
		public boolean isLast = true;
		public int saveAsReference;
		public boolean saveBeforeCt;
		public String name = "";
		public boolean gaborish = true;
		public int epfIterations = 2;
	}

	public static void writeFrameHeader(JxlBitWriter w, Frame f, ImageHeader image) {
		int numEc = image.extraChannels().size();
		boolean xyb = image.xybEncoded();
		boolean normal = f.frameType == 0 || f.frameType == 3;
		w.writeBool(false); // all default
		w.write(2, f.frameType);
		w.writeBool(f.modular);
		w.writeU64(f.flags);
		if (!xyb) {
			w.writeBool(f.doYCbCr);
		}
		// With flag bit 0x20 set, the chroma subsampling and all upsampling fields are omitted.
		boolean useLf = (f.flags & 0x20) != 0;
		// doYCbCr is never written for XYB images, so it must be false there or the jpegUpsampling
		// bits would be read as later fields.
		if (f.doYCbCr && !useLf) {
			for (int c = 0; c < 3; c++) {
				w.write(2, f.jpegUpsampling[c]);
			}
		}
		if (!useLf) {
			w.writeU32(f.upsampling, 1, 0, 2, 0, 4, 0, 8, 0);
			for (int i = 0; i < numEc; i++) {
				w.writeU32(f.ecUpsampling == null ? 1 : f.ecUpsampling[i], 1, 0, 2, 0, 4, 0, 8, 0);
			}
		}
		if (f.modular) {
			w.write(2, f.groupSizeShift);
		}
		if (xyb && !f.modular) {
			w.write(3, f.xQmScale);
			w.write(3, f.bQmScale);
		}
		// Frame type 2 has no passes group; for other types the pass details follow only when
		// numPasses is not 1.
		if (f.frameType != 2) {
			w.writeU32(f.numPasses, 1, 0, 2, 0, 3, 0, 4, 3);
			if (f.numPasses != 1) {
				w.writeU32(f.downsample.length, 0, 0, 1, 0, 2, 0, 3, 1);
				for (int i = 0; i < f.numPasses - 1; i++) {
					w.write(2, f.passShift[i]);
				}
				for (int d : f.downsample) {
					w.writeU32(d, 1, 0, 2, 0, 4, 0, 8, 0);
				}
				for (int p : f.lastPass) {
					w.writeU32(p, 0, 0, 1, 0, 2, 0, 0, 3);
				}
			}
		}
		if (f.frameType == 1) {
			w.write(2, f.lfLevel - 1);
		}
		// partial is set only for normal frames whose crop starts past the origin or ends short of
		// the image; on a 100x100 image, a crop at x0 = 10 with width 90 is partial because x0 >
		// 0. Long arithmetic keeps width + x0 from overflowing.
		boolean partial = false;
		if (f.frameType != 1) {
			w.writeBool(f.haveCrop);
			if (f.haveCrop) {
				// Only normal frames (types 0 and 3) store an origin; other cropped frames store
				// only the size.
				if (normal) {
					w.writeU32(Tokens.packSigned(f.x0), 0, 8, 256, 11, 2304, 14, 18688, 30);
					w.writeU32(Tokens.packSigned(f.y0), 0, 8, 256, 11, 2304, 14, 18688, 30);
					partial = f.x0 > 0 || f.y0 > 0 || (long) f.width + f.x0 < image.width()
						|| (long) f.height + f.y0 < image.height();
				}
				w.writeU32(f.width, 0, 8, 256, 11, 2304, 14, 18688, 30);
				w.writeU32(f.height, 0, 8, 256, 11, 2304, 14, 18688, 30);
			}
		}
		if (normal) {
			// Each extra channel gets its own blending bundle, sharing alpha, clamp and source
			// with the colour channels.
			writeBlending(w, f.blendMode, f.blendAlpha, f.blendClamp, f.blendSource, numEc, partial);
			for (int i = 0; i < numEc; i++) {
				int mode = f.ecBlendMode != null ? f.ecBlendMode[i] : f.blendMode;
				writeBlending(w, mode, f.blendAlpha, f.blendClamp, f.blendSource, numEc, partial);
			}
			if (image.animation() != null) {
				w.writeU32(f.duration, 0, 0, 1, 0, 0, 8, 0, 32);
				if (image.animation().haveTimecodes()) {
					w.write(32, 0); // timecode
				}
			}
			w.writeBool(f.isLast);
		}
		// Frames that are not normal never count as last here, so every frame except type 1 that
		// is not both normal and last writes saveAsReference.
		boolean isLast = normal && f.isLast;
		if (f.frameType != 1 && !isLast) {
			w.write(2, f.saveAsReference);
		}
		// saveBeforeCt is written for type 2 frames, or for normal frames that are not last, have
		// zero duration or a save slot, use blend mode 0, and are not partial.
		boolean canReference = !isLast && (f.duration == 0 || f.saveAsReference != 0) && f.frameType != 1;
		if (f.frameType != 1) {
			if (canReference && f.blendMode == 0 && !partial && normal) {
				w.writeBool(f.saveBeforeCt);
			} else if (f.frameType == 2) {
				w.writeBool(f.saveBeforeCt);
			}
		}
		writeName(w, f.name);
		// Gaborish on with two EPF iterations collapses to one true bit; otherwise each choice is
		// spelled out.
		boolean filterDefault = f.gaborish && f.epfIterations == 2;
		w.writeBool(filterDefault);
		if (!filterDefault) {
			w.writeBool(f.gaborish);
			if (f.gaborish) {
				w.writeBool(false); // default custom weights
			}
			w.write(2, f.epfIterations);
			if (f.epfIterations > 0) {
				if (!f.modular) {
					w.writeBool(false); // default sharpness lut
				}
				w.writeBool(false); // default weights
				w.writeBool(false); // default sigma
				if (f.modular) {
					w.writeF16(1.0f); // epf sigma for modular
				}
			}
			w.writeU64(0); // no filter extensions
		}
		w.writeU64(0); // no frame header extensions
	}

	private static void writeBlending(JxlBitWriter w, int mode, int alpha, boolean clamp,
									  int source, int numEc, boolean partial) {
		w.writeU32(mode, 0, 0, 1, 0, 2, 0, 3, 2);
		// The alpha index is written only for modes 2 and 3 with at least one extra channel, clamp
		// applies to those and to mode 4, and the source is needed when the mode is not 0 or the
		// frame is partial.
		boolean withAlpha = numEc > 0 && (mode == 2 || mode == 3);
		if (withAlpha) {
			w.writeU32(alpha, 0, 0, 1, 0, 2, 0, 3, 3);
		}
		if (withAlpha || mode == 4) {
			w.writeBool(clamp);
		}
		if (mode != 0 || partial) {
			w.write(2, source);
		}
	}

	/// Writes a frame's table of contents: the permuted flag, byte alignment, and the entry sizes.
	public static void writeToc(JxlBitWriter w, int[] sizes) {
		w.writeBool(false);
		// Padding before the sizes and again after them leaves the writer on a byte boundary,
		// which BitWriterChain.link requires of the tail before the sections are appended.
		w.zeroPadToByte();
		for (int size : sizes) {
			w.writeU32(size, 0, 10, 1024, 14, 17408, 22, 4211712, 30);
		}
		w.zeroPadToByte();
	}
}
