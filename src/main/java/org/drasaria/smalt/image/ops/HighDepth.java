/*
 * Converts between 8-bit and 16-bit sample storage: packed RGBA is narrowed or widened, and planar
 * YUV is widened to a chosen bit depth. Only narrowing is split into ParallelBands; the other
 * conversions run on the calling thread. Each method allocates a fresh output and reads input rows
 * by their stride, while output rows are written width * 4 (or width) entries apart.
 */
package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.image.ChromaFormat;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.drasaria.smalt.internal.task.ParallelBands;

/// Conversions to and from the 16-bit pictures.
final class HighDepth {
	/// Narrows a 16-bit RGBA picture to 8 bits by rounded rescaling.
	static RgbaPicture toEightBit(Rgba16Picture picture) {
		int width = picture.width();
		int height = picture.height();
		OpChecks.checkArray(4L * width * height);
		RgbaPicture out = RgbaPicture.allocate(width, height, picture.hasAlpha());
		short[] in = picture.pixels();
		int inStride = picture.stride();
		byte[] o = out.pixels();
		int bands = ParallelBands.bands(height, 4L * width * height);
		ParallelBands.run(bands, band -> {
			for (int y = ParallelBands.start(band, bands, height),
					end = ParallelBands.start(band + 1, bands, height); y < end; y++) {
				int i = y * inStride;
				int oi = y * width * 4;
				for (int j = 0; j < width * 4; j++) {
					// Rounds to nearest: 0x8080 becomes (32896 * 255 + 32767) / 65535 = 128, and
					// 0xffff becomes 255. The sum stays below 2^31.
					o[oi + j] = (byte) (((in[i + j] & 0xffff) * 255 + 32767) / 65535);
				}
			}
		});
		return out;
	}

	/// Widens an 8-bit RGBA picture to 16-bit by exact bit-replication
	/// (`61 -> 0x3D3D`), the mapping that makes full-scale 255 become `0xffff`.
	static Rgba16Picture toSixteenBit(RgbaPicture picture) {
		int width = picture.width();
		int height = picture.height();
		OpChecks.checkArray(4L * width * height);
		Rgba16Picture out = Rgba16Picture.allocate(width, height, picture.hasAlpha());
		byte[] in = picture.pixels();
		int inStride = picture.stride();
		short[] o = out.pixels();
		for (int y = 0; y < height; y++) {
			int i = y * inStride;
			int oi = y * width * 4;
			for (int j = 0; j < width * 4; j++) {
				// The mask stops bytes of 128 and above from sign-extending before the multiply.
				o[oi + j] = (short) ((in[i + j] & 0xff) * 257);
			}
		}
		return out;
	}

	/// Converts an 8-bit planar picture to 16-bit storage at `bitDepth`: the
	/// samples are shifted left and the alpha plane is rescaled to the new
	/// maximum. The color description carries over unchanged.
	static Yuv16Picture toBitDepth(YuvPicture picture, int bitDepth) {
		int width = picture.width();
		int height = picture.height();
		ChromaFormat format = picture.chromaFormat();
		OpChecks.checkArray((long) width * height);

		Yuv16Picture out = Yuv16Picture.allocate(width, height, format, bitDepth,
				picture.hasAlpha(), picture.color());
		// Color samples are only shifted, so at depth 10 the value 255 becomes 1020, while alpha
		// is rescaled to reach 1023. Depth 8 gives shift 0, which ImageOps.toRgba16 relies on.
		int shift = bitDepth - 8;
		widenPlane(picture.y(), picture.yStride(), out.y(), out.yStride(), width, height, shift);
		if (format.hasChroma()) {
			// The output picture's chroma dimensions bound the copy, and the source planes are
			// read with the same sizes.
			int chromaWidth = out.chromaWidth();
			int chromaHeight = out.chromaHeight();
			widenPlane(picture.u(), picture.uvStride(), out.u(), out.uvStride(), chromaWidth, chromaHeight, shift);
			widenPlane(picture.v(), picture.uvStride(), out.v(), out.uvStride(), chromaWidth, chromaHeight, shift);
		}
		if (picture.hasAlpha()) {
			int max = (1 << bitDepth) - 1;
			byte[] a8 = picture.alpha();
			int alphaStride = picture.alphaStride();
			short[] a16 = out.alpha();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// The output alpha is indexed as width * y, not by a stride. For example, at
					// depth 10, 128 becomes (128 * 1023 + 127) / 255 = 514, and 255 becomes 1023.
					a16[y * width + x] = (short) rescale(a8[y * alphaStride + x] & 0xff, 255, max);
				}
			}
		}
		return out;
	}

	private static int rescale(int value, int maxIn, int maxOut) {
		// Rounded division as in DeepColor.rescale, with the result capped at maxOut.
		return (int) Math.min(maxOut, ((long) value * maxOut + maxIn / 2) / maxIn);
	}

	private static void widenPlane(byte[] src, int srcStride, short[] dst, int dstStride,
	                               int width, int height, int shift) {
		for (int y = 0; y < height; y++) {
			int s = y * srcStride;
			int d = y * dstStride;
			for (int x = 0; x < width; x++) {
				// Masking reads each byte as 0..255 before the shift moves it to the top of the
				// wider range.
				dst[d + x] = (short) ((src[s + x] & 0xff) << shift);
			}
		}
	}
}
