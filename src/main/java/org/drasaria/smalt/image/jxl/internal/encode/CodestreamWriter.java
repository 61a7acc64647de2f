package org.drasaria.smalt.image.jxl.internal.encode;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.jxl.internal.header.ImageHeader;

/// Assembles a JPEG XL codestream and its optional ISOBMFF container.
public final class CodestreamWriter {
	/**
	 * A complete 12-byte box (size 12, type "JXL ") that must come first in the file.
	 */
	private static final byte[] SIGNATURE_BOX = new byte[]{
		0x00, 0x00, 0x00, 0x0C, 'J', 'X', 'L', ' ', 0x0D, 0x0A, (byte) 0x87, 0x0A
	};

	/// Writes one frame into the stream: its header, its TOC over the assembled sections, and the
	/// section data.
	public static void writeFrame(BitWriterChain out, HeaderWriter.Frame frame,
								  ImageHeader image, List<JxlBitWriter> sections,
								  int numGroups, int numPasses) {
		JxlBitWriter w = out.tail();
		HeaderWriter.writeFrameHeader(w, frame, image);
		List<JxlBitWriter> emitted;
		// One group and one pass give a single TOC entry, so all sections are merged into one.
		if (numGroups == 1 && numPasses == 1) {
			// a single group and pass collapse into one section covering the whole frame
			JxlBitWriter single = new JxlBitWriter(1024);
			for (JxlBitWriter s : sections) {
				single.append(s);
			}
			single.zeroPadToByte();
			emitted = List.of(single);
		} else {
			for (JxlBitWriter s : sections) {
				// Padding each section to a byte keeps TOC sizes whole and lets link() pass its
				// alignment check.
				s.zeroPadToByte();
			}
			emitted = sections;
		}
		int[] sizes = new int[emitted.size()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = emitted.get(i).byteLength();
		}
		// Sizes are taken after padding and must equal the bytes linked below. writeToc ends
		// byte-aligned, as link() requires of the tail.
		HeaderWriter.writeToc(w, sizes);
		for (JxlBitWriter s : emitted) {
			out.link(s);
		}
	}

	/// The codestream level the image requires: classic bit depth and small dimensions fit
	/// level 5; anything beyond its size or feature limits needs level 10.
	public static int level(ImageHeader image, int iccSize) {
		// Any one condition forces level 10, e.g. a width of 300000 exceeds 1 << 18 = 262144.
		boolean level10 = !image.modular16Bit()
			|| image.width() > 1 << 18 || image.height() > 1 << 18
			|| (long) image.width() * image.height() > 0x1000_0000L
			|| iccSize > 1 << 22
			|| image.extraChannels().size() > 4;
		for (ExtraChannelInfo ch : image.extraChannels()) {
			// An extra channel of type 4 also forces level 10.
			level10 |= ch.type() == 4;
		}
		return level10 ? 10 : 5;
	}

	/// Wraps a codestream in the ISOBMFF container with the signature and the given metadata
	/// boxes. The codestream is linked, not copied, so large streams stream through.
	public static BitWriterChain container(BitWriterChain codestream, byte[] exif, byte[] xmp, int level,
										   byte[] frameIndex, byte[] jbrd) {
		BitWriterChain file = new BitWriterChain(256);
		JxlBitWriter w = file.tail();
		w.appendBytes(SIGNATURE_BOX, 0, SIGNATURE_BOX.length);
		// Major brand, zero minor version, then one compatible brand.
		box(w, "ftyp", new byte[]{'j', 'x', 'l', ' ', 0, 0, 0, 0, 'j', 'x', 'l', ' '});
		if (level == 10) {
			box(w, "jxll", new byte[]{0x0A});
		}
		if (jbrd != null) {
			box(w, "jbrd", jbrd);
		}
		if (exif != null) {
			// The Exif payload starts with a 4-byte zero field, counted in the box size.
			boxHeader(w, "Exif", 4 + exif.length);
			writeInt(w, 0);
			w.appendBytes(exif, 0, exif.length);
		}
		if (xmp != null) {
			box(w, "xml ", xmp);
		}
		if (frameIndex != null) {
			box(w, "jxli", frameIndex);
		}
		// The size is taken before linking; byteLength() throws if the codestream is too large.
		boxHeader(w, "jxlc", codestream.byteLength());
		file.link(codestream);
		return file;
	}

	private static void box(JxlBitWriter w, String type, byte[] payload) {
		boxHeader(w, type, payload.length);
		w.appendBytes(payload, 0, payload.length);
	}

	private static void boxHeader(JxlBitWriter w, String type, long payloadLength) {
		long size = 8 + payloadLength;
		byte[] ascii = type.getBytes(StandardCharsets.US_ASCII);
		// Sizes over 32 bits use size field 1 plus a 64-bit size that includes those extra 8
		// bytes, e.g. payload 0x1_0000_0000 is written as 0x1_0000_0010.
		if (size > 0xFFFF_FFFFL) {
			writeInt(w, 1);
			w.appendBytes(ascii, 0, ascii.length);
			writeInt(w, (int) ((size + 8) >>> 32));
			writeInt(w, (int) (size + 8));
		} else {
			writeInt(w, (int) size);
			w.appendBytes(ascii, 0, ascii.length);
		}
	}

	private static void writeInt(JxlBitWriter w, int v) {
		w.appendBytes(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}, 0, 4);
	}
}
