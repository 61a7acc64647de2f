/*
 * Converts planar YUV held in 16-bit samples into interleaved four-component RGBA at either 16 or
 * 8 bits per component. Both entry points allocate the output and pass exactly one of two arrays
 * to toPacked. Color descriptions accepted by CicpColor.handles are delegated there; all others go
 * through YuvReader, which turns each row into float RGB on a 0..255 scale that is then scaled to
 * the output maximum and clamped. Rows are split into ParallelBands; the reader's tables are only
 * read, while each band owns its RGB row and chroma scratch.
 */
package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.image.ChromaFormat;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.internal.task.ParallelBands;

/// Conversions from high-bit-depth YUV to packed RGBA.
final class DeepColor {
	/// Converts high-bit-depth YUV to 16-bit RGBA.
	static Rgba16Picture toRgba16(Yuv16Picture picture, ChromaUpsampling upsampling) {
		// The size is multiplied in long, so a large width times height cannot wrap before the
		// check.
		OpChecks.checkArray(4L * picture.width() * picture.height());
		Rgba16Picture out = Rgba16Picture.allocate(picture.width(), picture.height(), picture.hasAlpha());
		toPacked(picture, upsampling, out.pixels(), null, out.stride());
		return out;
	}

	/// Converts high-bit-depth YUV to 8-bit RGBA, rescaling alpha to 8 bits.
	static RgbaPicture toRgba(Yuv16Picture picture, ChromaUpsampling upsampling) {
		OpChecks.checkArray(4L * picture.width() * picture.height());
		RgbaPicture out = RgbaPicture.allocate(picture.width(), picture.height(), picture.hasAlpha());
		toPacked(picture, upsampling, null, out.pixels(), out.stride());
		return out;
	}

	/// Writes RGBA into `out16` when it is non-null, otherwise into `out8`.
	private static void toPacked(Yuv16Picture picture, ChromaUpsampling upsampling,
	                             short[] out16, byte[] out8, int stride) {
		if (CicpColor.handles(picture.color())) {
			CicpColor.toPacked(picture, upsampling, out16, out8, stride);
			return;
		}

		int width = picture.width();
		int height = picture.height();
		YuvReader reader = new YuvReader(picture, upsampling);
		// For 16-bit output, scale is 257, so a float RGB value of 255.0 becomes 65535; for 8-bit
		// output, scale is 1.
		int max = out16 != null ? 65535 : 255;
		float scale = max / 255.0f;
		// Alpha is stored at the picture's depth: at 10 bits alphaMax is 1023.
		int alphaMax = (1 << picture.bitDepth()) - 1;
		int bands = ParallelBands.bands(height, 6L * width * height * Float.BYTES);
		ParallelBands.run(bands, band -> {
			// These buffers are allocated per band because row() writes into them; if bands shared
			// them, their rows would overwrite each other.
			float[] rgb = new float[3 * width];
			float[][] scratch = reader.scratch();
			for (int y = ParallelBands.start(band, bands, height),
					end = ParallelBands.start(band + 1, bands, height); y < end; y++) {
				reader.row(y, rgb, scratch);
				int o = y * stride;
				int alphaY = y * picture.alphaStride();
				for (int x = 0; x < width; x++, o += 4) {
					int r = round(rgb[x] * scale, max);
					int g = round(rgb[width + x] * scale, max);
					int b = round(rgb[2 * width + x] * scale, max);
					// With no alpha plane, every pixel is opaque at max. For example, 10-bit alpha
					// 512 becomes (512 * 255 + 511) / 1023 = 128 for 8-bit output.
					int a = picture.hasAlpha() ? rescale(picture.alpha()[alphaY + x] & 0xffff, alphaMax, max) : max;
					if (out16 != null) {
						out16[o] = (short) r;
						out16[o + 1] = (short) g;
						out16[o + 2] = (short) b;
						out16[o + 3] = (short) a;
					} else {
						out8[o] = (byte) r;
						out8[o + 1] = (byte) g;
						out8[o + 2] = (byte) b;
						out8[o + 3] = (byte) a;
					}
				}
			}
		});
	}

	/**
	 * Rounds to nearest and clamps overshoot from the matrix into range: -3.2 gives 0, and 65540.0
	 * gives 65535.
	 */
	static int round(float value, int max) {
		return Math.clamp(Math.round(value), 0, max);
	}

	static int rescale(int value, int maxIn, int maxOut) {
		// Adding half the input maximum makes the integer division round to nearest; the long
		// product keeps 16-bit values times 65535 from overflowing.
		return maxIn == maxOut ? value : (int) (((long) value * maxOut + (maxIn / 2)) / maxIn);
	}

	/// Per-channel affine mapping from high-bit-depth samples back to the
	/// 8-bit component scale.
	private record Quantization(float[] scale, float[] bias) {
		/**
		 * Full range maps 0..2^depth-1 onto 0..255, with the bias chosen so the offset shifted to
		 * depth decodes exactly to the 8-bit offset. At depth 10 with offset 128, the scale is
		 * 1023/255 and the bias about -1.5, so sample 512 decodes to 128. Limited range divides by
		 * 2^(depth-8), leaving the bias at zero.
		 */
		static Quantization of(ColorMatrix matrix, int depth) {
			float[] scale = new float[3];
			float[] bias = new float[3];
			for (int c = 0; c < 3; c++) {
				if (matrix.range == ColorRange.FULL) {
					scale[c] = (float) (((1 << depth) - 1) / 255.0);
					bias[c] = (float) ((matrix.offsets[c] << (depth - 8))
							- matrix.offsets[c] * (((1 << depth) - 1) / 255.0));
				} else {
					scale[c] = 1 << (depth - 8);
				}
			}
			return new Quantization(scale, bias);
		}

		float decode(int component, int sample) {
			return (sample - bias[component]) / scale[component];
		}
	}

	/// Streams YUV rows as float RGB, interpolating subsampled chroma linearly
	/// unless nearest sampling applies.
	private static final class YuvReader {
		private final Yuv16Picture picture;
		private final Quantization quantization;
		private final ColorMatrix matrix;
		private final float[] inverse;
		private final float grayScale;
		private final boolean nearest;
		private final int[] left;
		private final int[] right;
		private final float[] fraction;

		YuvReader(Yuv16Picture picture, ChromaUpsampling upsampling) {
			this.picture = picture;
			matrix = ColorMatrix.of(picture.color());
			quantization = Quantization.of(matrix, picture.bitDepth());
			inverse = new float[9];
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					inverse[3 * r + c] = (float) matrix.inverse[r][c];
				}
			}
			// Gray pictures skip the inverse matrix: luma minus its offset is multiplied by this
			// factor.
			grayScale = (float) (255.0 / matrix.scales[0]);
			ChromaFormat format = picture.chromaFormat();
			// Horizontally subsampled chroma that is at most two columns wide is sampled nearest,
			// the same case ImageOps.yuvToRgba sends to its mode 1.
			nearest = upsampling == ChromaUpsampling.NEAREST
					|| (format.shiftX() == 1 && picture.chromaWidth() <= 2);
			int width = picture.width();
			left = new int[width];
			right = new int[width];
			fraction = new float[width];
			if (format.hasChroma()) {
				int chromaWidth = picture.chromaWidth();
				for (int x = 0; x < width; x++) {
					if (nearest || format.shiftX() == 0) {
						// Clamping to the last column covers odd widths: with shift 1, width 5 and
						// chroma width 3, x = 4 reads column 2.
						left[x] = right[x] = Math.min(x >> format.shiftX(), chromaWidth - 1);
						continue;
					}
					// Chroma samples sit at the center of each group of 2^shiftX luma pixels. With
					// shift 1: x=0 gives -0.25, so fraction 0 on column 0; x=1 gives 0.25 between
					// columns 0 and 1; x=3 gives 1.25 between columns 1 and 2. The right neighbour
					// is clamped at the last column.
					double position = (x + 0.5) / (1 << format.shiftX()) - 0.5;
					int cell = (int) Math.floor(position);
					left[x] = Math.clamp(cell, 0, chromaWidth - 1);
					right[x] = Math.min(chromaWidth - 1, left[x] + 1);
					fraction[x] = position < 0 ? 0.0f : (float) (position - cell);
				}
			}
		}

		/**
		 * Size is at least 1 so a picture without chroma still gets valid arrays.
		 */
		float[][] scratch() {
			int length = Math.max(1, picture.chromaWidth());
			return new float[][]{new float[length], new float[length]};
		}

		/**
		 * Writes R, G and B as three consecutive planes of width floats each in rgb.
		 */
		void row(int y, float[] rgb, float[][] scratch) {
			int width = picture.width();
			short[] luma = picture.y();
			int yRow = y * picture.yStride();
			ChromaFormat format = picture.chromaFormat();
			int offsetY = matrix.offsets[0];

			if (!format.hasChroma()) {
				for (int x = 0; x < width; x++) {
					float gray = (quantization.decode(0, luma[yRow + x] & 0xffff) - offsetY) * grayScale;
					rgb[x] = gray;
					rgb[width + x] = gray;
					rgb[2 * width + x] = gray;
				}
				return;
			}

			int chromaHeight = picture.chromaHeight();
			int top;
			int bottom;
			float weight;
			// The vertical choice uses the same centered formula as the horizontal tables,
			// computed once per row.
			if (nearest || format.shiftY() == 0) {
				top = bottom = Math.min(y >> format.shiftY(), chromaHeight - 1);
				weight = 0;
			} else {
				double position = (y + 0.5) / (1 << format.shiftY()) - 0.5;
				int cell = (int) Math.floor(position);
				top = Math.clamp(cell, 0, chromaHeight - 1);
				bottom = Math.min(chromaHeight - 1, top + 1);
				weight = position < 0 ? 0.0f : (float) (position - cell);
			}

			float[] cb = scratch[0];
			float[] cr = scratch[1];
			int uvStride = picture.uvStride();
			short[] u = picture.u();
			short[] v = picture.v();
			int offsetU = matrix.offsets[1];
			int offsetV = matrix.offsets[2];
			// The two chroma rows are blended vertically once per chroma column, so the per-pixel
			// loop below interpolates only horizontally.
			for (int x = 0; x < picture.chromaWidth(); x++) {
				float u0 = quantization.decode(1, u[top * uvStride + x] & 0xffff);
				float u1 = quantization.decode(1, u[bottom * uvStride + x] & 0xffff);
				float v0 = quantization.decode(2, v[top * uvStride + x] & 0xffff);
				float v1 = quantization.decode(2, v[bottom * uvStride + x] & 0xffff);
				cb[x] = (u0 + (u1 - u0) * weight) - offsetU;
				cr[x] = (v0 + (v1 - v0) * weight) - offsetV;
			}

			float[] m = inverse;
			for (int x = 0; x < width; x++) {
				float y0 = quantization.decode(0, luma[yRow + x] & 0xffff) - offsetY;
				int l = left[x];
				int r = right[x];
				float f = fraction[x];
				float cbX = cb[l] + (cb[r] - cb[l]) * f;
				float crX = cr[l] + (cr[r] - cr[l]) * f;
				// The 3x3 inverse is row-major and applies to luma and chroma with their offsets
				// already removed.
				rgb[x] = m[0] * y0 + m[1] * cbX + m[2] * crX;
				rgb[width + x] = m[3] * y0 + m[4] * cbX + m[5] * crX;
				rgb[2 * width + x] = m[6] * y0 + m[7] * cbX + m[8] * crX;
			}
		}
	}
}
