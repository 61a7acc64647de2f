package org.drasaria.smalt.image.jxl.internal.color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.internal.io.ByteArrays;

/**
 * Builds an ICC profile that expresses a {@link ColorEncoding}, so a decoder that only
 * understands ICC profiles can still render the named encoding.
 */
public final class IccSynthesizer {

	/** The ICC profile connection-space illuminant (PCS), D50. */
	private static final double[] D50 = {0.345669, 0.358496};

	/**
	 * Synthesizes an ICC profile for the given named color encoding.
	 *
	 * @param encoding the named encoding to express
	 * @return a complete ICC profile byte stream
	 */
	public static byte[] synthesize(ColorEncoding encoding) {
		// Only color space 0 (RGB) and 1 (gray) have a profile layout here, so anything else is
		// rejected before any bytes are built.
		int space = encoding.colorSpace();
		if (space != 0 && space != 1) {
			throw new IllegalArgumentException("no ICC profile for color space " + space);
		}

		byte[] header = new byte[128];
		putAscii(header, 4, "jxl ");
		header[8] = 4; // version 4.4
		// 0x40 sets minor version 4 and bugfix 0, which completes version 4.4.
		header[9] = 0x40;
		putAscii(header, 12, "mntr"); // display device
		putAscii(header, 16, space == 0 ? "RGB " : "GRAY");
		putAscii(header, 20, "XYZ ");
		// The creation timestamp is fixed and stored as six big-endian 16-bit fields, so the same
		// encoding always yields identical bytes.
		int[] when = {2023, 4, 22, 0, 0, 0};
		for (int i = 0; i < 6; i++) {
			header[24 + 2 * i] = (byte) (when[i] >>> 8);
			header[25 + 2 * i] = (byte) when[i];
		}
		putAscii(header, 36, "acsp");
		putAscii(header, 40, "APPL");
		// The rendering intent is a 4-byte field starting at 64, and only its low byte is set.
		header[67] = (byte) encoding.renderingIntent();
		// D50 illuminant in the PCS: X 0.9642, Y 1.0, Z 0.8249 (s15Fixed16)
		ByteArrays.put32be(header, 68, 0x0000F6D6);
		ByteArrays.put32be(header, 72, 0x00010000);
		ByteArrays.put32be(header, 76, 0x0000D32D);
		putAscii(header, 80, "jxl ");

		List<Tag> tags = new ArrayList<>();
		tags.add(new Tag(new String[] {"desc"}, mluc(describe(encoding))));
		tags.add(new Tag(new String[] {"cprt"}, mluc("CC0")));

		double[] white = encoding.whiteXy();
		// For gray the identity stays in place and is never read.
		double[] chad = {1, 0, 0, 0, 1, 0, 0, 0, 1}; // identity by default
		if (space == 0) {
			// Matrix profile: wtpt is the D50 PCS white, and chad adapts the
			// encoding's white point to D50.
			tags.add(new Tag(new String[] {"wtpt"}, xyz(0x0000F6D6, 0x00010000, 0x0000D32D)));
			chad = ColorMath.adapt(white, D50);
			byte[] cat = new byte[44];
			putAscii(cat, 0, "sf32");
			for (int i = 0; i < 9; i++) {
				// This converts to s15Fixed16 with round-half-up, e.g. 0.9642 × 65536 = 63189.8 →
				// 63190 (0xF6D6).
				ByteArrays.put32be(cat, 8 + 4 * i, (int) (chad[i] * 65536.0 + 0.5));
			}
			tags.add(new Tag(new String[] {"chad"}, cat));
		} else {
			// Grayscale has no colorants; carry the encoding's white point in wtpt.
			double[] xyz = ColorMath.whiteXyz(white);
			tags.add(new Tag(new String[] {"wtpt"},
				xyz((int) (xyz[0] * 65536.0 + 0.5),
					(int) (xyz[1] * 65536.0 + 0.5),
					(int) (xyz[2] * 65536.0 + 0.5))));
		}

		byte[] trc = transferCurve(encoding);
		// PQ and HLG also advertise their code points in a cicp tag when the
		// primaries have a matching code point.
		if (encoding.transfer() == 16
			|| encoding.transfer() == 18) {
			// Only these primaries get a cicp tag; any other value leaves the tag out.
			int primaries = switch (encoding.primaries()) {
				case 1 -> 1;
				case 9 -> 9;
				case 11 -> 11;
				default -> -1;
			};
			if (primaries > 0) {
				byte[] cicp = new byte[12];
				putAscii(cicp, 0, "cicp");
				cicp[8] = (byte) primaries;
				cicp[9] = (byte) encoding.transfer();
				cicp[10] = 0; // RGB
				cicp[11] = 1; // full range
				tags.add(new Tag(new String[] {"cicp"}, cicp));
			}
		}
		if (space == 0) {
			// This is one tag with three signatures, so assemble writes the curve data once and
			// points all three table rows at it.
			tags.add(new Tag(new String[] {"rTRC", "gTRC", "bTRC"}, trc));
			double[] rgbToXyz = ColorMath.rgbToXyz(encoding.primariesXy(), white);
			// Fold the adaptation matrix into the colorants: E = A·M (both
			// row-major; the columns of E are the XYZ tags).
			double[] e = ColorMath.multiply(chad, rgbToXyz);
			// Column c of E is colorant c, with e[c], e[3 + c] and e[6 + c] as its X, Y and Z.
			for (int c = 0; c < 3; c++) {
				tags.add(new Tag(new String[] {c == 0 ? "rXYZ" : c == 1 ? "gXYZ" : "bXYZ"},
					xyz((int) (e[c] * 65536.0 + 0.5),
						(int) (e[3 + c] * 65536.0 + 0.5),
						(int) (e[6 + c] * 65536.0 + 0.5))));
			}
		} else {
			tags.add(new Tag(new String[] {"kTRC"}, trc));
		}

		return assemble(header, tags);
	}

	private record Tag(String[] signatures, byte[] data) {}

	/**
	 * The layout is a 128-byte header, a 4-byte tag count, 12 bytes per signature row, then the
	 * tag data. For example, 9 rows give a 112-byte table, so data starts at 240.
	 */
	private static byte[] assemble(byte[] header, List<Tag> tags) {
		int rows = 0;
		for (Tag t : tags) {
			rows += t.signatures.length;
		}
		int tableSize = 4 + 12 * rows;

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		int next = 128 + tableSize;
		for (Tag t : tags) {
			// Offsets are final here because the table size was fixed by counting rows first.
			int offset = next + body.size();
			for (String signature : t.signatures) {
				table.writeBytes(signature.getBytes(StandardCharsets.ISO_8859_1));
				table.writeBytes(intBytes(offset));
				table.writeBytes(intBytes(t.data.length));
			}
			body.writeBytes(t.data);
			// Each data block is padded to a 4-byte boundary so the next tag starts aligned, and
			// the padding is not counted in the tag's size.
			while (body.size() % 4 != 0) {
				body.write(0);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header);
		out.writeBytes(intBytes(rows));
		out.writeBytes(table.toByteArray());
		out.writeBytes(body.toByteArray());
		byte[] icc = out.toByteArray();
		// The profile size field at offset 0 can only be written once the whole stream exists.
		ByteArrays.put32be(icc, 0, icc.length);
		return icc;
	}

	private static byte[] transferCurve(ColorEncoding encoding) {
		return switch (encoding.transfer()) {
			case 0 -> {
				// gamma() is read as unsigned and scaled by 1e7, and this yields its reciprocal in
				// s15Fixed16, rounded to nearest. For example, 4545455 gives 655360000000 /
				// 4545455 ≈ 144179 ≈ 2.2 × 65536.
				long g = encoding.gamma() & 0xFFFFFFFFL;
				yield para(0, (int) ((655360000000L + g / 2L) / g));
			}
			case 1 -> para(3, 145636, 59632, 5904, 14564, 5308);
			// A curv with count 0 is the identity curve, so the output stays linear.
			case 8 -> curv();
			case 16 -> curv(pqTable(4096));
			// DCI-P3 uses a pure power law with gamma 2.6.
			case 17 -> para(0, 170394);
			case 18 -> curv(hlgTable(4096));
			// Every other transfer code gets the curve that describe labels SRG.
			default -> para(3, 157286, 62119, 3417, 5072, 2651);
		};
	}

	/** The ST 2084 EOTF mapped to a uniform table. */
	private static int[] pqTable(int size) {
		int[] table = new int[size];
		double m1 = 2610.0 / 16384.0;
		double m2 = 2523.0 / 4096.0 * 128.0;
		double c1 = 3424.0 / 4096.0;
		double c2 = 2413.0 / 4096.0 * 32.0;
		double c3 = 2392.0 / 4096.0 * 32.0;
		for (int i = 0; i < size; i++) {
			// v spans 0 to 1 inclusive, so size must be at least 2. At v = 1, p = 1 and the ratio
			// is 0.1640625 / 0.1640625 = 1, giving 65535.
			double v = (double) i / (size - 1);
			// StrictMath keeps the tables, and so the profile bytes, identical on every JVM.
			double p = StrictMath.pow(v, 1.0 / m2);
			// The max keeps codes below c1 at zero instead of raising a negative base to a
			// fractional power.
			double linear = StrictMath.pow(Math.max(p - c1, 0.0) / (c2 - c3 * p), 1.0 / m1);
			table[i] = (int) Math.min(65535, Math.max(0, linear * 65535.0));
		}
		return table;
	}

	/** The HLG inverse OETF mapped to a uniform table. */
	private static int[] hlgTable(int size) {
		int[] table = new int[size];
		double a = 0.17883277;
		double b = 0.28466892;
		double c = 0.5599107;
		for (int i = 0; i < size; i++) {
			double v = (double) i / (size - 1);
			// Both pieces give 1/12 at v = 0.5, and at v = 1 the exponential branch gives (11.7153
			// + 0.2847) / 12 ≈ 1.
			double linear = v <= 0.5 ? v * v / 3.0 : (StrictMath.exp((v - c) / a) + b) / 12.0;
			// Clamping keeps every entry within the 16-bit range that curv writes.
			table[i] = (int) Math.min(65535, Math.max(0, linear * 65535.0));
		}
		return table;
	}

	/** An ICC parametric curve with s15Fixed16 parameters; type 0 takes g, type 3 takes g, a, b, c, d. */
	private static byte[] para(int func, int... params) {
		byte[] data = new byte[12 + 4 * params.length];
		putAscii(data, 0, "para");
		// The function type is a 16-bit big-endian field, and bytes 10–11 stay zero as reserved.
		data[8] = (byte) (func >>> 8);
		data[9] = (byte) func;
		for (int i = 0; i < params.length; i++) {
			ByteArrays.put32be(data, 12 + 4 * i, params[i]);
		}
		return data;
	}

	private static byte[] curv(int... table) {
		byte[] data = new byte[12 + 2 * table.length];
		putAscii(data, 0, "curv");
		ByteArrays.put32be(data, 8, table.length);
		for (int i = 0; i < table.length; i++) {
			data[12 + 2 * i] = (byte) (table[i] >>> 8);
			data[13 + 2 * i] = (byte) table[i];
		}
		return data;
	}

	private static byte[] xyz(int x, int y, int z) {
		byte[] data = new byte[20];
		putAscii(data, 0, "XYZ ");
		ByteArrays.put32be(data, 8, x);
		ByteArrays.put32be(data, 12, y);
		ByteArrays.put32be(data, 16, z);
		return data;
	}

	private static byte[] mluc(String text) {
		byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
		// A 16-byte mluc header plus one 12-byte record puts the string at offset 28.
		byte[] data = new byte[28 + utf16.length];
		putAscii(data, 0, "mluc");
		ByteArrays.put32be(data, 8, 1);
		ByteArrays.put32be(data, 12, 12);
		putAscii(data, 16, "enUS");
		ByteArrays.put32be(data, 20, utf16.length);
		ByteArrays.put32be(data, 24, 28);
		System.arraycopy(utf16, 0, data, 28, utf16.length);
		return data;
	}

	/** A short human-readable name for the encoding. */
	private static String describe(ColorEncoding enc) {
		String space = enc.colorSpace() == 1 ? "Gra" : "RGB";
		String white = switch (enc.whitePoint()) {
			case 2 -> "Cst";
			case 10 -> "EER";
			case 11 -> "DCI";
			default -> "D65";
		};
		String primaries = switch (enc.primaries()) {
			case 2 -> "Cst";
			case 9 -> "202";
			case 11 -> "DCI";
			default -> "SRG";
		};
		String intent = switch (enc.renderingIntent()) {
			case 0 -> "Per";
			case 2 -> "Sat";
			case 3 -> "Abs";
			default -> "Rel";
		};
		String tf = switch (enc.transfer()) {
			// The gamma is shown unscaled, e.g. 4545455 prints as g0.4545455.
			case 0 -> "g" + enc.gamma() / 1e7;
			case 1 -> "709";
			case 8 -> "Lin";
			case 16 -> "PeQ";
			case 17 -> "DCI";
			case 18 -> "HLG";
			default -> "SRG";
		};
		return enc.colorSpace() == 1
			? space + "_" + white + "_" + intent + "_" + tf
			: space + "_" + white + "_" + primaries + "_" + intent + "_" + tf;
	}

	/**
	 * Only each char's low byte is written, so callers pass ASCII signatures.
	 */
	private static void putAscii(byte[] data, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			data[offset + i] = (byte) text.charAt(i);
		}
	}

	private static byte[] intBytes(int value) {
		byte[] b = new byte[4];
		ByteArrays.put32be(b, 0, value);
		return b;
	}
}
